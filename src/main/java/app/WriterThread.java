/*
 * Writes the owner's queued outgoing messages to the output stream for as long as the owner still
 * treats this thread as current. Each pass waits on sendLock while the owner is suspended, then
 * drains nextMessage, flushing after every write. An empty queue wakes the threads waiting on
 * flushLock. After a drain or a failed write, the next keep-alive time is pushed forward, and when
 * the loop ends the stream is closed.
 */
package app;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public final class WriterThread extends lib.Thread
{

    public final void run()
    {
        // The captured thread is what isCurrent and nextMessage compare against the owner's
        // current writer.
        thread = lib.Thread.CurrentThread();
        while(owner.isCurrent(thread)) 
        {
            synchronized(owner.sendLock)
            {
                if(owner.isSuspended())
                    try
                    {
                        // An interrupt is ignored, and the outer loop rechecks both conditions
                        // after waking.
                        owner.sendLock.wait();
                    }
                    catch(InterruptedException interruptedexception) { }
            }
            if(owner.isCurrent(thread) && !owner.isSuspended())
            {
                // send queued messages until the queue is empty or a write fails
                while(true)
                {
                    Callback message;
                    if((message = owner.nextMessage(Integer.MAX_VALUE, thread)) != null)
                    {
                        try
                        {
                            out.write(message.getBuffer(), message.getOffset(), message.getLength());
                            out.flush();
                            continue;
                        }
                        catch(IOException ioexception)
                        {
                            // Only a writer that is still current drops the connection and logs,
                            // tagging timeouts (InterruptedIOException) as "INTERRUPTED"; any
                            // other Throwable silently ends this drain.
                            if(owner.isCurrent(thread))
                            {
                                Connection2.dropConnection(owner, thread);
                                String s = ioexception instanceof InterruptedIOException ? "INTERRUPTED" : "";
                                owner.log.logError((short)65, s, ioexception);
                            }
                        }
                        catch(Throwable throwable) { }
                    } else
                    {
                        synchronized(owner.flushLock)
                        {
                            owner.flushLock.notifyAll();
                        }
                    }
                    // For example, with a 30000 ms interval, the next keep-alive falls 30000 ms
                    // after the last write activity.
                    synchronized(Connection2.getTimeLock(owner))
                    {
                        Connection2.setNextKeepAlive(owner, System.currentTimeMillis() + Connection2.getKeepAliveInterval(owner));
                    }
                    break;
                }
            }
        }
        try
        {
            out.close();
        }
        catch(IOException ioexception1) { }
    }

    public WriterThread(Connection2 connection2, OutputStream outputstream)
    {
        owner = connection2;
        out = outputstream;
    }

    private final Connection2 owner;
    private final OutputStream out;
    private lib.Thread thread;
}
