/*
 * Runs on its own thread. It opens a socket to the IdleConnection's address, hands the new input
 * and output streams to attach, starts a ConnectionReader and then calls the listener's
 * onConnected. If anything fails, it passes a "Connection failed: " message with the exception
 * text to prefs.readRecord and calls onConnectFailed instead.
 */
package app.ui;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class ConnectTask implements Runnable
{
    private final IdleConnection connection;

    ConnectTask( IdleConnection connection )
    {
        this.connection = connection;
    }

    public final void run()
    {
        // The streams are cleared before the open, so a failed attempt leaves no streams from an
        // earlier attempt on the connection.
        this.connection.outputStream = null;
        this.connection.inputStream = null;

        try
        {
            this.connection.stream = ( SocketConnection )Connector.open( this.connection.address );
            this.connection.attach( this.connection.stream.openInputStream(),
                    this.connection.stream.openOutputStream() );
            // The reader starts only after attach, so it reads the new streams; the connection is
            // passed as both arguments.
            this.connection.readerThread = new ConnectionReader( this.connection, this.connection );
            this.connection.readerThread.start();
            this.connection.listener.onConnected( this.connection );
            return;
        }
        catch ( IOException e )
        {
            this.connection.prefs.readRecord( ( new StringBuffer() ).append( "Connection failed: " ).append(
                    e.getMessage() ).toString() );
            this.connection.listener.onConnectFailed();
        }
        catch ( Exception e )
        {
            // Any other exception, such as a ClassCastException when the opened connection is not
            // a SocketConnection, gets the same message and callback.
            this.connection.prefs.readRecord( ( new StringBuffer() ).append( "Connection failed: " ).append(
                    e.getMessage() ).toString() );
            this.connection.listener.onConnectFailed();
        }
    }
}
