/*
 * Runs one connection attempt for a Connection2 owner on its own thread, guarded by a 40-second
 * timer whose expiry calls onClose. The owner's connect lock and connect-thread slot let only one
 * attempt register. run, onClose and connect each recheck isActive under that lock, so whichever
 * of completion, timeout or permission denial comes first wins and the others do nothing. On
 * success the opened handle gets a reader and a writer thread and the owner moves to state 2. On
 * failure the state returns to 0 and the observer gets onDisconnected.
 */
package app;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ConnectThread extends lib.Thread
    implements Callback
{

    public final void run()
    {
        int handle;
        // The null test and the claim share one lock, so two threads cannot both pass the check.
        synchronized(Connection2.getConnectLock(owner))
        {
            if(Connection2.getConnectThread(owner) != null)
                return;
            Connection2.setConnectThread(owner, this);
            // guard the connect attempt with a 40 second timer
            timerId = owner.timer.schedule(this, 40000L);
            handle = -1;
        }
        try
        {
            // connect returns -1 when open throws SecurityException, and any other exception is
            // swallowed here, so in both cases handle stays -1.
            handle = connect();
            // Skipped when connect throws, so handle stays -1 and is handled as a failure below.
            owner.timer.cancel(timerId);
        }
        catch(Exception e)
        {
        }
        synchronized(Connection2.getConnectLock(owner))
        {
            // If the timeout or a state change has already removed this thread, the result is
            // dropped and a handle opened meanwhile is closed.
            if(isActive())
            {
                if(handle == -1)
                {
                    boolean flag = false;
                    // isActive is checked again under stateLock so that only the thread that
                    // actually moves state from 1 to 0 calls onDisconnected, and it does so after
                    // releasing stateLock.
                    synchronized(owner.stateLock)
                    {
                        if(isActive())
                        {
                            owner.setState(0);
                            flag = true;
                        }
                    }
                    if(flag)
                        owner.observer.onDisconnected(!owner.isClosing(), owner.getStatus());
                } else
                {
                    // The handle is stored on the owner first because both streams are opened
                    // through getHandle.
                    Connection2.setHandle(owner, handle);
                    DataInputStream datainputstream = null;
                    try
                    {
                        datainputstream = owner.transport.openInputStream(Connection2.getHandle(owner));
                        OutputStream outputstream = owner.transport.openOutputStream(Connection2.getHandle(owner));
                        owner.reader = new ReaderThread(owner, datainputstream);
                        owner.writer = new WriterThread(owner, outputstream);
                        owner.setState(2);
                        owner.reader.start();
                        owner.writer.start();
                    }
                    catch(IOException ioexception)
                    {
                        // If openOutputStream throws, the input stream is already open and is
                        // closed here.
                        if(datainputstream != null)
                            try
                            {
                                datainputstream.close();
                            }
                            catch(IOException ioexception1) { }
                        owner.log.logError((short)41, null, ioexception);
                        owner.setState(0);
                        owner.observer.onDisconnected(!owner.isClosing(), owner.getStatus());
                    }
                }
                // Clearing the slot lets a later attempt register, and it makes a late timer
                // callback fail the check in onClose.
                Connection2.setConnectThread(owner, null);
            } else
            if(handle != -1)
                owner.transport.close(handle);
        }
    }

    /**
     * Timer callback that acts only if this thread still holds the slot and the id matches the
     * timer it scheduled, so a stale timer is ignored; afterwards run sees isActive false and
     * closes any handle it later obtains.
     */
    public final void onClose(int id)
    {
        synchronized(Connection2.getConnectLock(owner))
        {
            if(Connection2.getConnectThread(owner) == this && id == timerId)
            {
                Connection2.setConnectThread(owner, null);
                owner.setState(0);
                owner.observer.onDisconnected(!owner.isClosing(), owner.getStatus());
            }
        }
    }

    /**
     * True while this thread is registered and the owner is still in state 1.
     */
    private boolean isActive()
    {
        return Connection2.getConnectThread(owner) == this && owner.getState() == 1;
    }

    /**
     * Announces onConnecting, then opens the transport with the owner's host, port and option
     * mode; on a SecurityException it logs, and if still active frees the slot, sets state 0 and
     * reports onPermissionDenied when reconnecting, otherwise onDisconnected(false, ...), leaving
     * run nothing further to do.
     */
    private int connect()
    {
        owner.observer.onConnecting();
        int handle = -1;
        try
        {
            handle = owner.transport.open(Connection2.getHost(owner), Connection2.getPort(owner), owner.getOptions().mode);
            owner.onConnected();
        }
        catch(SecurityException securityexception)
        {
            owner.log.logEvent((short)5, (short)129, securityexception.getMessage());
            synchronized(Connection2.getConnectLock(owner))
            {
                if(isActive())
                {
                    Connection2.setConnectThread(owner, null);
                    owner.setState(0);
                    if(Connection2.isReconnecting(owner))
                        owner.observer.onPermissionDenied();
                    else
                        owner.observer.onDisconnected(false, owner.getStatus());
                }
            }
        }
        return handle;
    }

    private ConnectThread(Connection2 connection2, byte byte0)
    {
        owner = connection2;
    }

    ConnectThread(Connection2 connection2)
    {
        this(connection2, (byte)0);
    }

    final Connection2 owner;
    /**
     * Id returned by timer.schedule, used for cancel and compared in onClose.
     */
    int timerId;
}
