package lib;

/**
 * The platform's Thread, shared by both MIDlets of the suite.
 */
public class Thread extends java.lang.Thread
{
    public Thread()
    {
    }

    public Thread(Runnable target)
    {
        super(target);
    }

    /**
     * The running thread, when it was started as a lib.Thread; null otherwise.
     */
    public static Thread CurrentThread()
    {
        java.lang.Thread t = java.lang.Thread.currentThread();
        return t instanceof Thread ? (Thread) t : null;
    }
}
