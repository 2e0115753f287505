package app;

import javax.microedition.io.Connector;

/**
 * Where the server is: the descriptor properties App-Server-Host and App-Server-Port.
 */
public final class Settings
{
    final String host;
    final int port;
    /** Connector mode the socket is opened in. */
    final int mode = Connector.READ_WRITE;

    public Settings(Callback platform)
    {
        host = platform.getProperty("App-Server-Host");
        String p = platform.getProperty("App-Server-Port");
        // A missing port gives 0, and a non-numeric one throws NumberFormatException.
        port = p == null ? 0 : Integer.parseInt(p.trim());
    }
}
