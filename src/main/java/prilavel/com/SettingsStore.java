/*
 * Keeps five setting bytes in a record store named SettingDb followed by Config.appName, stored as
 * record 1. The constructor opens or creates the store. load either seeds record 1 from the
 * current Config values or reads it back, then copies the five bytes into Config. save copies
 * Config into the array and overwrites record 1, so load has to run first on a fresh store. close
 * releases the store.
 */
package prilavel.com;

import javax.microedition.rms.RecordStore;

public final class SettingsStore {
    private final String storeName;

    private RecordStore store;
    private byte[] settings;

    public SettingsStore(Porseman porseman) {
        storeName = "SettingDb" + Config.appName;
        // The byte order is font size, colour theme, font type, slider level and sound mode, and
        // load, save and Config use the same order.
        settings = new byte[]{0, 0, 0, 0, 0};

        try {
            store = RecordStore.openRecordStore(storeName, true);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private boolean writeRecord(byte[] data, int recordId) {
        try {
            store.setRecord(recordId, data, 0, data.length);
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    private byte[] readRecord(int recordId) {
        try {
            return store.getRecord(recordId);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public final void load() {
        try {
            int recordCount = store.getNumRecords();
            // On an empty store, the current Config values become the stored defaults.
            if (recordCount == 0) {
                settings[0] = Config.fontSize;
                settings[1] = Config.colorTheme;
                settings[2] = Config.fontType;
                settings[3] = Config.sliderLevel;
                settings[4] = Config.soundMode;

                // Record ids start at 1, so this first record is the one that readRecord(1) and
                // writeRecord(..., 1) use later.
                store.addRecord(settings, 0, settings.length);
            } else {
                settings = readRecord(1);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // On the first run this writes the same values back. Otherwise the stored bytes replace
        // the current Config.
        Config.fontSize = settings[0];
        Config.colorTheme = settings[1];
        Config.fontType = settings[2];
        Config.sliderLevel = settings[3];
        Config.soundMode = settings[4];
    }

    public final void save() {
        settings[0] = Config.fontSize;
        settings[1] = Config.colorTheme;
        settings[2] = Config.fontType;
        settings[3] = Config.sliderLevel;
        settings[4] = Config.soundMode;

        // The result is ignored. setRecord fails and is only logged if record 1 does not exist
        // yet.
        writeRecord(settings, 1);
    }

    public final void close() {
        try {
            store.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
