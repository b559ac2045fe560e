import javax.microedition.rms.RecordStore;

/**
 * Utility class to persist game data using RMS.
 * Only supports one record store, which is managed by this class.
 */
public final class SaveManager {

    private static RecordStore store;
    private static String storeName = "RecordStoreManager";
    private static boolean opened = false;

    /**
     * Initializes a record store with given name.
     * Before calling load or save, one needs to call this method.
     * @param name
     * Name of the store. Maximum name length is 32 chars, so don't exceed.
     * @throws java.lang.Exception
     */
    public static void open(String name) throws Exception {
        // Only the first open takes effect. Later calls keep the first name, even when an earlier
        // attempt failed.
        if (!opened) {
            opened = true;
            storeName = name;
            try {
                store = RecordStore.openRecordStore(storeName, true);
                if(store.getNumRecords() < 1) {
                    // This makes sure record 1 exists, because save and load always use record id
                    // 1. A new store hands out id 1 for its first record.
                    store.addRecord(null, 0, 0);
                }
                // The store is closed after every operation, so no handle stays open between
                // calls.
                store.closeRecordStore();
            } catch (Exception ex) {
                store = null;
                throw ex; // Store couldnt open.
            }
        }
    }

    /**
     * Saves a byte array to record store.
     * @param data
     * Bytes array to be saved to store.
     * @throws java.lang.Exception
     * Any error from the store operation calls, e.g. a
     * <b>RecordStoreFullException</b>.
     */
    public static void save(byte[] data) throws Exception {
        if (!opened) {
            return;
        }
        try {
            store = RecordStore.openRecordStore(storeName, false);
            // This replaces the whole content of record 1.
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception ex) {
            // A store left open by a failed setRecord is closed before the reference is dropped.
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception closeEx) {
            }
            store = null;
            throw ex;
        }
    }

    /**
     * Loads a byte array from record store, and returns it.
     * @return Byte array data, or null if the store was not opened.
     * @throws java.lang.Exception
     * Exception is thrown, when store cannot be accessed.
     */
    public static byte[] load() throws Exception {
        if (!opened) {
            return null;
        }
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            // Before the first save, record 1 holds no data, so this returns null.
            data = store.getRecord(1);
            store.closeRecordStore();
        } catch (Exception ex) {
            throw ex;
        }
        return data;
    }
    // End of static class SaveManager.
}
