import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** Persistent storage for application settings. */
class SettingsStore {
    /** Packed settings flags, see the accessors below for the layout */
    private static final byte[] flags = {0, 1, 1};

    /** Default URL stored on first launch */
    private static String levelUrl = "http://wap.levels.example/msoko/";
    /** Open record store, null while closed */
    private static RecordStore store = null;
    
    private SettingsStore() {
    }

    /** Open the settings store, creating it on first use */
    private static void openStore() throws RecordStoreException {
        if (store == null) {
            store = RecordStore.openRecordStore("RSset", true);
        }
        if (store.getNumRecords() == 0) {
            // Record 1 holds three flag bytes: index 0 is vibration, 1 is sound and 2 is color,
            // defaulting to off, on and on. Record 2 holds the URL.
            store.addRecord(SettingsStore.flags, 0, 3);
            // saveUrl opens the store again. With one record present, it adds record 2 without
            // recursing, then closes the store.
            SettingsStore.saveUrl(SettingsStore.levelUrl);
            // saveUrl closed the store, open it again for the caller
            SettingsStore.openStore();
        }
    }

    /** Release the settings store */
    private static void closeStore() throws RecordStoreException {
        if (store != null) {
            store.closeRecordStore();
            store = null;
        }
    }

    /** Read a single settings flag */
    private static byte readFlag(int pos) throws RecordStoreException {
        // Each read opens and closes the store, so store is null again afterwards.
        SettingsStore.openStore();
        byte result = 0;
        byte[] rd = store.getRecord(1);
        if (rd != null) {
            result = rd[pos];
        }
        SettingsStore.closeStore();
        return result;
    }

    /** Write a single settings flag */
    private static void writeFlag(int pos, byte value) throws RecordStoreException {
        SettingsStore.openStore();
        byte[] rd = store.getRecord(1);
        // setRecord writes exactly three bytes, so pos must be 0, 1 or 2.
        rd[pos] = value;
        store.setRecord(1, rd, 0, 3);
        SettingsStore.closeStore();
    }

    static boolean isSoundOn() {
        try {
            // Record 1, pos 2
            return readFlag(1) == 1;
        } catch (Exception ex) {
            return false;
        }
    }

    // Off by default
    static boolean isVibraOn() {
        try {
            // Record 1, pos 1
            return readFlag(0) == 1;
        } catch( Exception ex ) {
            return false;
        }
    }

    static boolean isColorOn() {
        try {
            // Record 1, pos 3
            return readFlag(2) == 1;
        } catch (Exception ex) {
            // Defaults to color
            return true;
        }
    }

    static void setSoundOn(boolean enabled) {
        byte value = enabled ? (byte)1 : (byte)0;
        try {
            // Record 1, pos 2
            writeFlag(1, value);
        } catch (Exception ex) {
        }
    }

    static void setVibraOn(boolean enabled) {
        byte value = enabled ? (byte)1 : (byte) 0;
        try {
            // Record 1, pos 1
            writeFlag(0, value);
        } catch( Exception ex ) {
        }
    }

    static void setColorOn(boolean enabled) {
        byte value = enabled ? (byte)1 : (byte)0;
        try {
            // Record 1, pos 3
            writeFlag(2, value);
        } catch (Exception ex) {
        }
    }

    static void saveUrl(String url) {
        try {
            SettingsStore.openStore();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(outputStream);
            dataOut.writeUTF(url);
            dataOut.flush();
            byte[] buffer = outputStream.toByteArray();
            dataOut.close();
            outputStream.close();
            // A single record means the URL record doesn't exist yet. Otherwise record 2 is
            // overwritten.
            if (store.getNumRecords() == 1) {
                store.addRecord(buffer, 0, buffer.length);
            } else {
                store.setRecord(2, buffer, 0, buffer.length);
            }
            SettingsStore.closeStore();
        } catch (Exception ex) {
        }
    }

    static String loadUrl() {
        String url;
        try {
            SettingsStore.openStore();
            byte[] buffer = store.getRecord(2);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
            DataInputStream dataIn = new DataInputStream(inputStream);
            url = dataIn.readUTF();
            SettingsStore.closeStore();
        } catch (Exception ex) {
            // Any failure, such as a missing record 2, returns the default URL.
            url = levelUrl;
        }
        return url;
    }

    /** Reset all settings to their defaults */
    static void resetSettings() {
        SettingsStore.setSoundOn(true);
        // Vibration is off by default
        SettingsStore.setVibraOn(false);
        // Color is only used on color displays
        SettingsStore.setColorOn(true);
        // Default URL
        SettingsStore.saveUrl(levelUrl);
    }
}
