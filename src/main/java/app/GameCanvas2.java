/*
 * Paints the scene on a white background under the cache's lock: the current chunk's entries, or
 * the built-in entry 101 before any chunk arrives, plus an "offline" note while the connection is
 * not in state 2. Each cache and chunk notification only swaps the chunk or asks for a repaint, so
 * all drawing happens in paint. Entries not yet loaded are skipped and appear on the repaint that
 * follows their loading.
 */
package app;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen: the chunk the server sent last, each of its entries drawn at its origin once the
 * cache has loaded it; before any chunk, the built-in entry 101.
 */
public final class GameCanvas2 extends lib.Canvas implements Callback, CacheObserver
{
    private final Callback listener;
    private final Callback log;
    private final CacheManager cache;
    private final Display display;
    private final Connection2 connection;
    private Chunk chunk;

    public GameCanvas2(Callback listener, Callback log, Callback cache, Display display, Callback connection)
    {
        this.listener = listener;
        this.log = log;
        this.cache = (CacheManager) cache;
        this.display = display;
        this.connection = (Connection2) connection;
    }

    public final void onShow()
    {
        display.setCurrent(this);
    }

    protected final void paint(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        // The reader thread holds the cache's lock while the cache handles a frame, so painting
        // under the same lock never sees a chunk or entry half updated.
        synchronized(cache)
        {
            if(chunk == null)
                draw(g, 101, cache.requestEntry(101));
            else
                for(int i = 0; i < chunk.ids.size(); i++)
                    draw(g, chunk.ids.get(i), cache.requestEntry(chunk.ids.get(i)));
        }
        // State 2 is connected; connecting and idle both count as offline here.
        if(connection.getState() != 2)
        {
            g.setColor(0);
            // The text is anchored at its bottom-left corner, so a y of getHeight() puts it on the
            // last rows of the screen.
            g.drawString("offline", 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    private void draw(Graphics g, int mid, Callback e)
    {
        // A null entry is not loaded yet; it is skipped and drawn on the repaint that
        // onEntryLoaded asks for.
        if(e == null)
            return;
        try
        {
            // The image is decoded afresh from the entry's bytes on every paint, using the first
            // dataCapacity() bytes.
            Image image = Image.createImage(e.getData(), 0, e.dataCapacity());
            g.drawImage(image, e.getOriginX(), e.getOriginY(), Graphics.TOP | Graphics.LEFT);
        }
        catch(IllegalArgumentException ex)
        {
            // Data that does not decode is logged under code 30 with the entry id, and the
            // remaining entries are still drawn.
            log.reportError((short)30, "" + mid, ex);
        }
    }

    protected final void showNotify()
    {
        listener.onVisibility(true);
    }

    protected final void hideNotify()
    {
        listener.onVisibility(false);
    }

    public final void onChunk(int mid, Chunk c, boolean wait, boolean touchable)
    {
        // Clearing the old chunk's flag first lets the cache evict it, while the new chunk is
        // protected from eviction.
        if(chunk != null)
            chunk.inUse = false;
        c.inUse = true;
        chunk = c;
        repaint();
    }

    /**
     * Data for a chunk no longer cached: ask for the whole chunk again.
     */
    public final void onChunkData(int mid, Callback buf)
    {
        cache.findChunk(mid, true);
    }

    public final void onEntryLoaded(int mid)
    {
        repaint();
    }

    public final void onChunkUpdated(int mid)
    {
        repaint();
    }

    public final void onAssetsChanged()
    {
        repaint();
    }

    public final void onEntryRemoved(int mid)
    {
        repaint();
    }
}
