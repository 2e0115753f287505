package lib;

import javax.microedition.rms.RecordStoreException;

/**
 * Record stores of the suite's MIDlets, kept apart by a one-letter prefix on each store name:
 * 'a' for the app MIDlet, 'b' for the chat MIDlet.
 */
public final class RecordStore
{
    /**
     * Only static openers and deleters; never instantiated.
     */
    private RecordStore()
    {
    }

    /**
     * The prefixed name must still fit the platform's 32-character limit, so name is at most 31
     * characters.
     */
    public static javax.microedition.rms.RecordStore apenRecordStore(String name, boolean create)
        throws RecordStoreException
    {
        return javax.microedition.rms.RecordStore.openRecordStore("a" + name, create);
    }

    public static javax.microedition.rms.RecordStore bpenRecordStore(String name, boolean create)
        throws RecordStoreException
    {
        return javax.microedition.rms.RecordStore.openRecordStore("b" + name, create);
    }

    /**
     * Deletes only 'b' stores; an 'a' store of the same name stays.
     */
    public static void beleteRecordStore(String name) throws RecordStoreException
    {
        javax.microedition.rms.RecordStore.deleteRecordStore("b" + name);
    }
}
