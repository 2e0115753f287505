/*
 * Does the record store chores, prefixing store names with 'a' when deleting them and logging
 * failures under code 38. isAvailable checks that a store can be opened at all.
 */
package app;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Record store chores of the app MIDlet (stores named with its 'a' prefix).
 */
public final class StoreHelper
{
    private final Callback log;

    public StoreHelper(Callback log)
    {
        this.log = log;
    }

    /**
     * Whether record stores can be opened at all.
     */
    public final boolean isAvailable()
    {
        try
        {
            // Creates or opens the store "h" and closes it at once; only the ability to open one
            // is tested.
            closeStore(log, lib.RecordStore.apenRecordStore("h", true));
            return true;
        }
        catch(RecordStoreException e)
        {
            log.logError((short)38, null, e);
            return false;
        }
    }

    public static void closeStore(Callback log, RecordStore store)
    {
        try
        {
            store.closeRecordStore();
        }
        catch(RecordStoreException e)
        {
            log.logError((short)38, null, e);
        }
    }

    public static boolean deleteStore(String id)
    {
        try
        {
            // The 'a' prefix is added here, so callers pass names without it.
            RecordStore.deleteRecordStore("a" + id);
            return true;
        }
        catch(RecordStoreException e)
        {
            // Any failure, including a store that does not exist, yields false.
            return false;
        }
    }
}
