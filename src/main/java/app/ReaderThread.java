/*
 * Loops reading one frame after another from the socket's stream and passes each payload, wrapped
 * in a PacketBuffer, to the handler registered for its code, holding that handler's lock during
 * the call. The loop ends when the connection no longer names this thread as its reader or when
 * the stream fails. A failure drops the connection only while this thread is still current, so a
 * reader left over from an earlier link exits quietly.
 */
package app;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads frames [int length][byte code][payload] while it is the connection's reader and hands each
 * payload to the handler registered for its code.
 */
public final class ReaderThread extends lib.Thread
{
    private final Connection2 owner;
    private final DataInputStream in;

    public ReaderThread(Connection2 owner, DataInputStream in)
    {
        this.owner = owner;
        this.in = in;
    }

    public final void run()
    {
        try
        {
            // The connection's drop clears its reader field, which ends this loop after the frame
            // being handled.
            while(owner.isCurrent(this))
            {
                // The length counts the code byte too, so the payload is one byte shorter: a
                // length of 5 means a code and 4 payload bytes.
                byte payload[] = new byte[in.readInt() - 1];
                int code = in.readUnsignedByte();
                in.readFully(payload);
                Callback handler = (Callback) owner.handlers.get(code);
                // Frames with no registered handler are logged under code 24 with the code as
                // value and otherwise dropped.
                if(handler == null)
                    owner.log.report((short)2, (short)24, null, code);
                else
                    synchronized(handler)
                    {
                        handler.handleMessage(code, new PacketBuffer(payload));
                    }
            }
        }
        catch(IOException e)
        {
            if(owner.isCurrent(this))
            {
                Connection2.dropConnection(owner, this);
                owner.log.logError((short)64, null, e);
            }
        }
        try
        {
            // The stream is closed whether the loop ended normally or by failure.
            in.close();
        }
        catch(IOException e) { }
    }
}
