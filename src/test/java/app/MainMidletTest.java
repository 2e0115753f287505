/*
 * Checks MainMidlet's life cycle, record store helpers, properties, resources and platform
 * requests on the shared emulated MIDlet from Emu and, where a restart matters, on a second
 * MainMidlet started beside it. Result records what a dial or URL callback got, and bytes wraps an
 * array with a length of the test's choosing for saveRecord.
 */
package app;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class MainMidletTest
{
    /** Records what a result callback got: ok, exit, error. */
    static final class Result implements Callback
    {
        /**
         * Overwritten by each call, so only the latest result is read.
         */
        Object got[];

        public void onDialResult(boolean ok, boolean exit, Exception e)
        {
            got = new Object[] { ok, exit, e };
        }

        public void onUrlResult(boolean ok, boolean exit, Exception e)
        {
            got = new Object[] { ok, exit, e };
        }
    }

    /**
     * The length need not match the array; one test passes Integer.MAX_VALUE to make a save fail.
     */
    static Callback bytes(final byte b[], final int length)
    {
        return new Callback() {
            public byte[] getBuffer() { return b; }
            public int getLength() { return length; }
        };
    }

    /** Another MainMidlet in the emulator, started as a restarted MIDlet would be. */
    static MIDletAccess start() throws Exception
    {
        Emu.midlet();
        final MainMidlet m[] = new MainMidlet[1];
        Thread t = new Thread(() -> m[0] = new MainMidlet());
        t.start();
        // join also makes m[0], written on the other thread, visible here.
        t.join();
        MIDletAccess access = MIDletBridge.getMIDletAccess(m[0]);
        access.startApp();
        return access;
    }

    @Test
    public void startPauseAndDestroy() throws Exception
    {
        MIDletAccess access = start();
        MainMidlet m = (MainMidlet) access.midlet;
        GameEngine engine = m.engine;
        // State 2 is connected; pausing and resuming must keep the same engine and connection.
        Emu.await(() -> engine.connection.getState() == 2);
        access.pauseApp();
        access.startApp();
        assertSame(engine, m.engine);
        Emu.await(() -> m.getCanvas() == Display.getDisplay(m).getCurrent());
        assertEquals(2, engine.connection.getState());
        // Destroying closes the connection: state 0 and no writer.
        access.destroyApp(true);
        assertEquals(0, engine.connection.getState());
        assertNull(engine.connection.writer);
    }

    @Test
    public void remoteEntriesComeFromTheRecordStoreAfterARestart() throws Exception
    {
        Emu.midlet();
        // the canvas draws the server's entries and stores both: 48/6 [type][mid][seq] reports each
        for(int stored = 0; stored < 2; )
            if(Emu.server.next(48, 5000)[3] == 6)
                stored++;
        while(Emu.server.next(9, 200) != null);
        CacheManager cache = ((MainMidlet) start().midlet).engine.cache;
        // its canvas draws them again, from the store
        Emu.await(() -> cache.getEntryData(1, (byte) 1) != null && cache.getEntryData(2, (byte) 1) != null);
        // No 9 request within half a second: the entries did not come from the server.
        assertNull(Emu.server.next(9, 500));
    }

    @Test
    public void recordOneIsAddedThenOverwritten() throws Exception
    {
        MainMidlet m = Emu.midlet();
        assertTrue(m.saveRecord("t", bytes("one".getBytes(), 3)));
        assertTrue(m.saveRecord("t", bytes("two!".getBytes(), 4)));
        assertEquals("two!", new String(m.loadRecord("t")));
        javax.microedition.rms.RecordStore s = lib.RecordStore.apenRecordStore("t", false);
        // Two saves leave a single record, the second overwriting the first.
        assertEquals(1, s.getNumRecords());
        s.closeRecordStore();
    }

    @Test
    public void missingEmptyAndFailedStoresGiveNull() throws Exception
    {
        MainMidlet m = Emu.midlet();
        assertNull(m.loadRecord("none"));
        lib.RecordStore.apenRecordStore("empty", true).closeRecordStore();
        assertNull(m.loadRecord("empty"));
        assertFalse(StoreHelper.deleteStore("empty"));
        assertTrue(m.saveRecord("f", bytes("x".getBytes(), 1)));
        // more than the store has room for
        assertFalse(m.saveRecord("f", bytes(new byte[1], Integer.MAX_VALUE)));
        assertNull(m.loadRecord("f"));
        assertFalse(StoreHelper.deleteStore("f"));
    }

    @Test
    public void propertiesAndResources() throws Exception
    {
        MainMidlet m = Emu.midlet();
        System.setProperty("App-Server-Port", "1");
        System.setProperty("app.only.system", "s");
        // The descriptor's port wins over a system property of the same name, while a name set
        // only as a system property is still found.
        assertEquals("" + Emu.server.port(), m.getProperty("App-Server-Port"));
        assertEquals("s", m.getProperty("app.only.system"));
        assertNull(m.getProperty("app.unset"));
        assertEquals("1.0", m.getVersion());
        assertEquals(0, m.getKeyboardType());
        System.setProperty("com.nokia.keyboard.type", "FullKeyboard");
        // FullKeyboard gives 0, like no property at all; HalfKeyboard gives 2. Clearing the
        // property keeps other tests on the default.
        assertEquals(0, m.getKeyboardType());
        System.setProperty("com.nokia.keyboard.type", "HalfKeyboard");
        assertEquals(2, m.getKeyboardType());
        System.clearProperty("com.nokia.keyboard.type");
        assertEquals(2, m.getManifests().length);
        assertNotNull(m.getManifests()[0]);
        assertNotNull(m.getManifests()[1]);
        assertNotNull(m.getImage(101));
        assertNotNull(m.getImage(102));
        // Images 101 and 102 exist, 103 does not.
        assertNull(m.getImage(103));
        assertNotNull(m.getPropertiesStream());
    }

    @Test
    public void dialAndOpenUrlReportThePlatformRequest() throws Exception
    {
        MainMidlet m = Emu.midlet();
        Result r = new Result();
        Emu.answer = Boolean.TRUE;
        m.dial("123", r);
        assertEquals("tel:123", Emu.request);
        // dial prefixes tel:, and a true answer reports ok and exit with no error.
        assertArrayEquals(new Object[] { true, true, null }, r.got);
        m.openUrl("http://example.org/", false, r);
        assertEquals("http://example.org/", Emu.request);
        assertArrayEquals(new Object[] { true, true, null }, r.got);
        Emu.answer = Boolean.FALSE;
        m.openUrl("http://example.org/", true, r);
        // A false answer gives ok false, exit true and no error.
        assertArrayEquals(new Object[] { false, true, null }, r.got);
        ConnectionNotFoundException e = new ConnectionNotFoundException();
        Emu.answer = e;
        m.dial("123", r);
        // When the request throws, dial reports exit false with the exception, and openUrl's exit
        // follows its boolean argument.
        assertArrayEquals(new Object[] { false, false, e }, r.got);
        m.openUrl("http://example.org/", true, r);
        assertArrayEquals(new Object[] { false, true, e }, r.got);
        m.openUrl("http://example.org/", false, r);
        assertArrayEquals(new Object[] { false, false, e }, r.got);
        // Restored so later platform requests succeed.
        Emu.answer = Boolean.TRUE;
    }
}
