package app;

import java.util.Vector;

/**
 * The link to the server: state 0 idle, 1 connecting, 2 connected. A ConnectThread opens it,
 * then a ReaderThread hands each frame to the handler registered for its code and a WriterThread
 * sends the queued messages. Frames are [int length][byte code][payload], length counting code
 * and payload.
 */
public final class Connection2 implements Callback
{
    /** The timer, transport and observer (the engine). */
    final Callback timer, transport, observer;
    final Callback log;
    final Object stateLock = new Object();
    final Object sendLock = new Object();
    final Object flushLock = new Object();
    private final Object connectLock = new Object();
    private final Object timeLock = new Object();
    /** Handlers of received frames by code. */
    final IntSparseArray handlers = new IntSparseArray();
    private final Vector queue = new Vector();
    private final Settings options;
    ReaderThread reader;
    WriterThread writer;
    private ConnectThread connectThread;
    private int handle = -1;
    private int state;
    private boolean closing;
    private boolean reconnecting;
    private long nextKeepAlive;

    public Connection2(Callback engine, Callback log, Settings options)
    {
        timer = transport = observer = engine;
        this.log = log;
        this.options = options;
    }

    /**
     * Starts a connect thread unless the link is connecting or connected.
     */
    public final void connect()
    {
        synchronized(stateLock)
        {
            // Only works from idle; a call while connecting or connected does nothing.
            if(state != 0)
                return;
            closing = false;
            state = 1;
        }
        // state is already 1, so a concurrent connect returns before reaching this line.
        new ConnectThread(this).start();
    }

    /**
     * Ends the link for good; queued messages stay queued.
     */
    public final void close()
    {
        // Once closing is set, a later dropConnection reports retry false.
        closing = true;
        synchronized(stateLock)
        {
            if(state == 2)
                drop();
            state = 0;
        }
    }

    public final void beginMessage(byte type, Callback buf)
    {
        // Placeholder length, filled in by enqueue.
        buf.writeInt(0);
        buf.writeByte(type);
    }

    /**
     * Queues a message begun with beginMessage, setting its length first.
     */
    public final void enqueue(Callback buf)
    {
        byte b[] = buf.getBuffer();
        // The length excludes its own 4 bytes. A 1-byte code plus 10 payload bytes is 15 bytes
        // held, so the length is 11.
        int n = buf.getLength() - 4;
        b[0] = (byte)(n >> 24);
        b[1] = (byte)(n >> 16);
        b[2] = (byte)(n >> 8);
        b[3] = (byte)n;
        synchronized(sendLock)
        {
            queue.addElement(buf);
            sendLock.notifyAll();
        }
    }

    final Callback nextMessage(int maxLength, Thread thread)
    {
        synchronized(sendLock)
        {
            // Only the current reader or writer may take messages. A head message longer than
            // maxLength stays queued, and the ones behind it wait.
            if(!isCurrent(thread) || queue.isEmpty()
                || ((Callback) queue.firstElement()).getLength() > maxLength)
                return null;
            Callback buf = (Callback) queue.firstElement();
            queue.removeElementAt(0);
            return buf;
        }
    }

    final boolean isCurrent(Thread thread)
    {
        // drop clears both fields, so threads from an old link stop being current.
        return thread != null && (thread == writer || thread == reader);
    }

    /**
     * The writer waits while there is nothing to send.
     */
    final boolean isSuspended()
    {
        return queue.isEmpty();
    }

    public final int getState()
    {
        return state;
    }

    final void setState(int s)
    {
        synchronized(stateLock)
        {
            state = s;
        }
    }

    /**
     * Messages still waiting to be sent.
     */
    final int getStatus()
    {
        return queue.size();
    }

    final boolean isClosing()
    {
        return closing;
    }

    final Settings getOptions()
    {
        return options;
    }

    public final void onConnected()
    {
        // From here on, every connect counts as a reconnect.
        reconnecting = true;
        observer.onConnected();
    }

    /** Ends the current link: reader and writer stop, the socket closes. Call under stateLock. */
    private void drop()
    {
        // Cleared first so that the old threads stop at their next isCurrent check.
        reader = null;
        writer = null;
        transport.close(handle);
        synchronized(sendLock)
        {
            // Wakes a writer waiting on sendLock so it finds it is no longer current.
            sendLock.notifyAll();
        }
    }

    static void dropConnection(Connection2 c, Thread thread)
    {
        synchronized(c.stateLock)
        {
            // A stale thread's late failure is ignored.
            if(!c.isCurrent(thread))
                return;
            c.drop();
            c.state = 0;
        }
        // Runs outside stateLock; retry is true unless close was called.
        c.observer.onDisconnected(!c.closing, c.getStatus());
    }

    static Object getConnectLock(Connection2 c)
    {
        return c.connectLock;
    }

    static ConnectThread getConnectThread(Connection2 c)
    {
        return c.connectThread;
    }

    static void setConnectThread(Connection2 c, ConnectThread t)
    {
        c.connectThread = t;
    }

    static int getHandle(Connection2 c)
    {
        return c.handle;
    }

    static void setHandle(Connection2 c, int h)
    {
        c.handle = h;
    }

    static String getHost(Connection2 c)
    {
        return c.options.host;
    }

    static int getPort(Connection2 c)
    {
        return c.options.port;
    }

    static boolean isReconnecting(Connection2 c)
    {
        return c.reconnecting;
    }

    static Object getTimeLock(Connection2 c)
    {
        return c.timeLock;
    }

    static long getKeepAliveInterval(Connection2 c)
    {
        // Fixed at 30 seconds.
        return 30000L;
    }

    static void setNextKeepAlive(Connection2 c, long t)
    {
        c.nextKeepAlive = t;
    }
}
