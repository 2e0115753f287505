/*
 * MIDlet entry point that builds a GameEngine on the first startApp and passes itself as all five
 * of the engine's collaborators. It serves the engine platform services: app properties, bundled
 * resources, record-store loading and saving, dialing and URL opening, and factories for settings,
 * handshake and canvas. Several of those methods pass on or call listener, so setListeners needs
 * to run before them. The static initializer registers class id 0 with Static and sets
 * resourceClass, which every resource getter loads through.
 */
package app;

import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import lib.Canvas;
import javax.microedition.lcdui.Display;
import lib.MIDlet;

public class MainMidlet extends MIDlet
    implements Callback
{
    protected GameEngine engine;
    protected Callback listener;
    private Callback canvasListener;
    private Canvas canvas;
    /**
     * Class whose getResourceAsStream loads the bundled files; Static.clears(0) nulls it and
     * Static.cinitclones(0) restores it.
     */
    static Class resourceClass;

    public MainMidlet()
    {
        engine = null;
        listener = null;
        canvasListener = null;
    }

    public void onNotify(int code, String message, int param1, Event ev1, Event ev2, Event ev3)
    {
    }

    public void onVisibility(boolean visible)
    {
    }

    public final boolean deleteStore(String id)
    {
        return StoreHelper.deleteStore(id);
    }

    /**
     * The application attribute wins; the system property is read only when the attribute is
     * absent.
     */
    public final String getProperty(String name)
    {
        String s;
        if((s = getAppProperty(name)) == null)
            s = System.getProperty(name);
        return s;
    }

    public final String getVersion()
    {
        return getProperty("MIDlet-Version");
    }

    public void onSignal(int signo, short si_code, int resolved[], short flags, byte auth, short state, long ts)
    {
    }

    /**
     * The array always has two entries, and an entry is null if that resource is not bundled.
     */
    public final InputStream[] getManifests()
    {
        return new InputStream[] {
            resourceClass.getResourceAsStream("/r.mf"), resourceClass.getResourceAsStream("/rb.mf")
        };
    }

    /**
     * Returns 2 only for the exact value "HalfKeyboard"; any other value, or a missing property,
     * gives 0.
     */
    public final int getKeyboardType()
    {
        int i;
        if("HalfKeyboard".equals(getProperty("com.nokia.keyboard.type")))
            i = 2;
        else
            i = 0;
        return i;
    }

    /**
     * Only 101 and 102 select an image; any other type returns null.
     */
    public final InputStream getImage(int type)
    {
        InputStream inputstream = null;
        if(type == 101)
            inputstream = resourceClass.getResourceAsStream("/l.jpg");
        else
        if(type == 102)
            inputstream = resourceClass.getResourceAsStream("/r.jpg");
        return inputstream;
    }

    public final InputStream getPropertiesStream()
    {
        return resourceClass.getResourceAsStream("/p");
    }

    public final void setListeners(Callback listener, Callback canvasListener)
    {
        this.listener = listener;
        this.canvasListener = canvasListener;
    }

    /**
     * The platformRequest result is passed as both flags; ConnectionNotFoundException is reported
     * as false, false with the exception.
     */
    public final void dial(String to, Callback cb)
    {
        try
        {
            boolean flag = platformRequest("tel:" + to);
            cb.onDialResult(flag, flag, null);
        }
        catch(ConnectionNotFoundException e)
        {
            cb.onDialResult(false, false, e);
        }
    }

    public final Settings createSettings()
    {
        return new Settings(listener);
    }

    /**
     * Returns null when the store is not available, so callers must handle a null handshake.
     */
    public final Callback createHandshake(Callback platform, CacheObserver observer, Callback cache)
    {
        StoreHelper store = new StoreHelper(listener);
        Handshake handshake = null;
        if(store.isAvailable())
        {
            handshake = new Handshake(listener, platform, store, observer, cache);
        }
        return handshake;
    }

    /**
     * The canvas is kept for getCanvas, which returns null until this has been called.
     */
    public final Callback createCanvas(Callback cache, Callback connection)
    {
        canvas = new GameCanvas2(canvasListener, listener, cache, Display.getDisplay(this), connection);
        return (Callback)canvas;
    }

    /**
     * The second flag is true when the request succeeded or exitOnSuccess is set; for example a
     * false result with exitOnSuccess true reports (false, true, null), and any exception keeps
     * exitOnSuccess but reports failure.
     */
    public final void openUrl(String url, boolean exitOnSuccess, Callback cb)
    {
        try {
            boolean flag1 = platformRequest(url);
            cb.onUrlResult(flag1, flag1 || exitOnSuccess, null);
        } catch(Exception e)
        {
            cb.onUrlResult(false, exitOnSuccess, e);
        }
    }

    /**
     * Only record 1 is read; a missing store returns null with nothing logged, while an empty
     * store or a read error returns null and the store is deleted after closing.
     */
    public final byte[] loadRecord(String id)
    {
        byte data[] = null;
        try
        {
            RecordStore store = lib.RecordStore.apenRecordStore(id, false);
            try
            {
                if(store.getNumRecords() > 0)
                    data = store.getRecord(1);
            }
            catch(RecordStoreException e)
            {
                listener.logError((short)38, null, e);
            }
            StoreHelper.closeStore(listener, store);
            if(data == null)
                StoreHelper.deleteStore(id);
        }
        catch(RecordStoreNotFoundException e)
        {
        }
        catch(RecordStoreException exception)
        {
            listener.logError((short)38, null, exception);
        }
        return data;
    }

    public void onChange(boolean gained, boolean hasAudio, int width, int height, int x, int y, Event e)
    {
    }

    public void exit()
    {
        notifyDestroyed();
    }

    public void onShow()
    {
    }

    /**
     * Record 1 holds the callback's buffer slice, added when the store is empty and overwritten
     * otherwise; if opening fails nothing is deleted, but after a failed write the store is closed
     * and then deleted.
     */
    public final boolean saveRecord(String id, Callback cb)
    {
        RecordStore store;
        try
        {
            store = lib.RecordStore.apenRecordStore(id, true);
        }
        catch(RecordStoreException e)
        {
            listener.logError((short)75, null, e);
            return false;
        }
        boolean flag = false;
        byte data[] = cb.getBuffer();
        int offset = cb.getOffset();
        int length = cb.getLength();
        try
        {
            if(store.getNumRecords() == 0)
                store.addRecord(data, offset, length);
            else
                store.setRecord(1, data, offset, length);
            flag = true;
        }
        catch(RecordStoreException e)
        {
            listener.logError((short)75, null, e);
        }
        StoreHelper.closeStore(listener, store);
        if(!flag)
            StoreHelper.deleteStore(id);
        return flag;
    }

    protected void destroyApp(boolean flag)
    {
        // If startApp has not run yet there is no engine to destroy.
        if(engine != null)
            engine.destroy();
    }

    protected final Canvas getCanvas()
    {
        return canvas;
    }

    protected void pauseApp()
    {
    }

    /**
     * The engine is built once, so a later startApp, for example after a pause, calls start on the
     * same engine again.
     */
    protected void startApp()
    {
        if(engine == null)
            engine = new GameEngine(this, this, this, this, this);
        engine.start();
    }

    public static void cinitclone()
    {
        resourceClass = Runtime.getRuntime().getClass();
    }

    static {
        // Registration comes before cinitclone so that Static knows about id 0.
        Static.regClass(0);
        cinitclone();
    }
}
