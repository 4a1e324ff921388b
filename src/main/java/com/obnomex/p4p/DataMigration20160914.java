package com.obnomex.p4p;

import java.io.File;

/**
 * Where app versions from before 2016-09-14 kept their data.
 */
public class DataMigration20160914 {

    private static final DataMigration20160914 sInstance = new DataMigration20160914();

    public static DataMigration20160914 get() {
        return sInstance;
    }

    /**
     * The path of the push storage written by older versions (same key, file "GCMPushManager" in
     * the app's files folder), for CryptedStorage.loadFrom; null when there is none.
     */
    public String loadOldPushManagerCryptedStorage() {
        File old = new File(App.get().getFilesDir(), "GCMPushManager");
        return old.exists() ? old.getPath() : null;
    }
}
