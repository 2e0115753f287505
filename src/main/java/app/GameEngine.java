/*
 * Builds the parts in a fixed order: the connection with the platform's settings, the cache, which
 * loads its contents and is then registered as the handler for each frame code it lists, the
 * canvas, the cache's remote store, and finally the canvas as the cache's peer. start connects and
 * shows the canvas; destroy closes the link and stops the timer. The engine serves the connection
 * as its timer (java.util.Timer tasks keyed by int id), as its transport (sockets kept in a Vector
 * and addressed by index) and as its observer, which greets the server on connect and repaints on
 * disconnect.
 */
package app;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Joins the MIDlet's parts: the connection to the server, the cache fed by the frames of the codes
 * it registers, its remote store and the canvas drawing what it has loaded. The engine is also the
 * connection's timer, transport (sockets by handle) and observer.
 */
public final class GameEngine implements Callback
{
    private final Callback platform;
    final Connection2 connection;
    final CacheManager cache;
    final GameCanvas2 canvas;
    private final Timer timer = new Timer();
    private final Hashtable tasks = new Hashtable();
    private final Vector sockets = new Vector();
    private int lastTimerId;

    public GameEngine(Callback platform, Callback log, Callback memory, Callback source, Callback store)
    {
        this.platform = platform;
        platform.setListeners(log, platform);
        connection = new Connection2(this, log, platform.createSettings());
        cache = new CacheManager(log, connection, memory, source);
        // Loading happens before the type codes are registered, so no frame reaches the cache
        // before it holds its stored contents.
        cache.loadAll();
        IntList types = new IntList();
        cache.registerTypes(types);
        for(int i = 0; i < types.size(); i++)
            connection.handlers.put(types.get(i), cache);
        canvas = (GameCanvas2) platform.createCanvas(cache, connection);
        cache.setRemote(platform.createHandshake(store, canvas, cache));
        // The peer is set last, after the canvas and the remote store both exist.
        cache.peer = canvas;
    }

    public final void start()
    {
        connection.connect();
        canvas.onShow();
    }

    public final void destroy()
    {
        connection.close();
        // Cancelling the Timer discards every pending task and ends its background thread;
        // schedule cannot be used after this.
        timer.cancel();
    }

    /**
     * Introduces the client once the socket is open; the message waits in the queue for the writer.
     */
    public final void onConnected()
    {
        // The screen size goes as shorts taken from the canvas, with the keyboard type from the
        // platform.
        cache.sendConfig(0, platform.getKeyboardType(), 0, (short) canvas.getWidth(), (short) canvas.getHeight(), 0);
    }

    /**
     * The link is down: the canvas draws "offline" again.
     */
    public final void onDisconnected(boolean retry, int status)
    {
        canvas.repaint();
    }

    public final int schedule(final Callback target, long delay)
    {
        synchronized(tasks)
        {
            // Ids start at 1 and only increase, so an id is never handed out twice.
            final int id = ++lastTimerId;
            TimerTask task = new TimerTask() {
                public void run()
                {
                    // The entry is removed before the target is called, so a cancel of an id that
                    // has already fired finds nothing and does nothing.
                    tasks.remove(new Integer(id));
                    target.onClose(id);
                }
            };
            tasks.put(new Integer(id), task);
            timer.schedule(task, delay);
            return id;
        }
    }

    public final void cancel(int id)
    {
        TimerTask task = (TimerTask) tasks.remove(new Integer(id));
        if(task != null)
            task.cancel();
    }

    public final int open(String host, int port, int mode)
    {
        StreamConnection c;
        try
        {
            c = (StreamConnection) Connector.open("socket://" + host + ":" + port, mode, true);
        }
        catch(IOException e)
        {
            throw new IllegalStateException(e.toString());
        }
        synchronized(sockets)
        {
            sockets.addElement(c);
            // The handle is the socket's index in the Vector; sockets are only ever appended,
            // never removed, so a handle stays valid after close.
            return sockets.size() - 1;
        }
    }

    public final DataInputStream openInputStream(int handle) throws IOException
    {
        return ((StreamConnection) sockets.elementAt(handle)).openDataInputStream();
    }

    public final OutputStream openOutputStream(int handle) throws IOException
    {
        return ((StreamConnection) sockets.elementAt(handle)).openOutputStream();
    }

    public final void close(int handle)
    {
        // Failures while closing are ignored, so dropping a link never throws.
        try
        {
            ((StreamConnection) sockets.elementAt(handle)).close();
        }
        catch(IOException e) { }
    }
}
