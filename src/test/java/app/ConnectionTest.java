/*
 * Exercises Connection2's connect thread, writer and timeout against Engine, which plays timer,
 * socket and observer and records what happens as text events. Tests start a connection, wait with
 * Emu.await for events, and read getState, seen as 0 after a drop, 1 while a connect is pending
 * and 2 once connected. One test runs the emulated MIDlet and checks the canvas's offline drawing.
 */
package app;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.*;

public class ConnectionTest
{
    /** The connection's timer, transport and observer, recording what happens to it. */
    static final class Engine implements Callback
    {
        final Vector events = new Vector();
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        /**
         * The input stream reads from this pipe; nothing writes to it, so the reader gets no data.
         */
        final PipedOutputStream toReader = new PipedOutputStream();
        /**
         * Volatile because the writer thread reads it while the test thread sets it.
         */
        volatile boolean failWrites;
        RuntimeException openError;
        CountDownLatch openGate;
        Callback timerTarget;
        long timerDelay;

        public String getProperty(String name)
        {
            return name.equals("App-Server-Port") ? "1" : "server";
        }

        public int schedule(Callback target, long delay)
        {
            timerTarget = target;
            timerDelay = delay;
            // Every timer gets id 7; the timeout test fires onClose with 6 and 7 to show that only
            // the scheduled id counts.
            return 7;
        }

        public int open(String host, int port, int mode)
        {
            events.addElement("open " + host + ":" + port);
            try
            {
                // The gate holds the connect thread inside open while the test checks what happens
                // meanwhile.
                if(openGate != null)
                    openGate.await();
            }
            catch(InterruptedException e) { }
            if(openError != null)
                throw openError;
            // Handle 0 for every socket.
            return 0;
        }

        public DataInputStream openInputStream(int handle) throws IOException
        {
            return new DataInputStream(new PipedInputStream(toReader));
        }

        public OutputStream openOutputStream(int handle)
        {
            return new OutputStream() {
                public void write(int b) throws IOException
                {
                    if(failWrites)
                        throw new IOException("broken");
                    sent.write(b);
                }
            };
        }

        public void close(int handle)
        {
            events.addElement("close");
        }

        public void onDisconnected(boolean retry, int status)
        {
            events.addElement("disconnected " + retry + " " + status);
        }

        public void onPermissionDenied()
        {
            events.addElement("denied");
        }
    }

    static Callback message(Connection2 c, int type, int value)
    {
        Callback b = new PacketBuffer(16);
        c.beginMessage((byte) type, b);
        // beginMessage writes the type byte and a 4-byte int follows, so each message is 5 bytes
        // before framing.
        b.writeInt(value);
        return b;
    }

    /** Whether the screen shows "offline": black pixels at the bottom left of the canvas. */
    static boolean offline()
    {
        Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int px[] = new int[40 * 40];
        // Reads a 40x40 square at the bottom left of the display image; any pixel whose RGB bits
        // are all zero counts.
        screen.getRGB(px, 0, 40, 0, screen.getHeight() - 40, 40, 40);
        for(int p : px)
            if((p & 0xffffff) == 0)
                return true;
        return false;
    }

    @Test
    public void theCanvasShowsOfflineOnceTheLinkDrops() throws Exception
    {
        MainMidlet m = Emu.midlet();
        Emu.await(() -> m.engine.cache.getEntryData(2, (byte) 1) != null);
        // the canvas has drawn the entries, online
        Thread.sleep(500);
        // Half a second lets the canvas paint the entries before the online check.
        assertFalse(offline());
        // the socket closes under the reader, as when the server goes away
        m.engine.close(Connection2.getHandle(m.engine.connection));
        Emu.await(() -> offline());
    }

    @Test
    public void writerSendsQueuedFramesAndDropsTheLinkOnAWriteError() throws Exception
    {
        Engine e = new Engine();
        Connection2 c = new Connection2(e, e, new Settings(e));
        c.enqueue(message(c, 9, 258));
        c.connect();
        Emu.await(() -> e.sent.size() == 9);
        // The frame queued before connect goes out once connected: a 4-byte length 5, then type 9
        // and the int 258 as 0, 0, 1, 2.
        assertArrayEquals(new byte[] { 0, 0, 0, 5, 9, 0, 0, 1, 2 }, e.sent.toByteArray());
        // Connecting schedules a 40000 ms timer.
        assertEquals(40000L, e.timerDelay);
        assertEquals("open server:1", e.events.elementAt(0));
        e.failWrites = true;
        c.enqueue(message(c, 3, 1));
        // The failed write closes the socket and reports a retryable drop with status 0, leaving
        // state 0.
        Emu.await(() -> e.events.size() == 3);
        assertEquals(0, c.getState());
        assertEquals("close", e.events.elementAt(1));
        assertEquals("disconnected true 0", e.events.elementAt(2));
    }

    @Test
    public void oneConnectThreadAtATimeAndTheTimeout() throws Exception
    {
        Engine e = new Engine();
        e.openGate = new CountDownLatch(1);
        Connection2 c = new Connection2(e, e, new Settings(e));
        c.connect();
        Emu.await(() -> e.events.size() == 1);
        // A second ConnectThread, run on the test thread, returns without opening while the first
        // waits in open.
        new ConnectThread(c).run();
        assertEquals(1, e.events.size());
        // Timer 6 is not the scheduled one, so the pending state 1 is kept; timer 7 then drops the
        // attempt.
        e.timerTarget.onClose(6);
        assertEquals(1, c.getState());
        e.timerTarget.onClose(7);
        assertEquals(0, c.getState());
        assertEquals("disconnected true 0", e.events.elementAt(1));
        // the late result of the timed out attempt is dropped, its socket closed
        e.openGate.countDown();
        Emu.await(() -> e.events.size() == 3);
        assertEquals("close", e.events.elementAt(2));
        assertNull(c.writer);
    }

    @Test
    public void refusedAndDeniedConnectionsAreReported() throws Exception
    {
        Engine e = new Engine();
        Connection2 c = new Connection2(e, e, new Settings(e));
        e.openError = new IllegalStateException("refused");
        c.connect();
        // A refused open (IllegalStateException) reports a drop with retry true.
        Emu.await(() -> e.events.size() == 2);
        assertEquals("disconnected true 0", e.events.elementAt(1));
        e.openError = new SecurityException();
        c.connect();
        // A SecurityException before any connection reports retry false and no denial.
        Emu.await(() -> e.events.size() == 4);
        assertEquals("disconnected false 0", e.events.elementAt(3));
        // once connected, a later denial is a permission error
        e.openError = null;
        c.connect();
        // the connect thread has started the reader and writer and let go of the connection
        Emu.await(() -> c.getState() == 2 && Connection2.getConnectThread(c) == null);
        c.close();
        e.openError = new SecurityException();
        c.connect();
        Emu.await(() -> e.events.contains("denied"));
        // After a connection has existed the denial goes to onPermissionDenied and the state ends
        // at 0.
        assertEquals(0, c.getState());
    }
}
