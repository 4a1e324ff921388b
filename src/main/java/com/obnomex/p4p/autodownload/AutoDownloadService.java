package com.obnomex.p4p.autodownload;

import com.obnomex.epaper.BaseApp;
import com.obnomex.p4p.App;
import com.obnomex.util.FLog;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDlManager;

import java.util.Map;

/**
 * Pushes on the app's auto-download channel start the download of the issue they announce.
 */
public class AutoDownloadService {

    /**
     * An auto-download push has the app's auto-download channel under "channel" and the id
     * under "docId": its download is queued and true returned. Any other push gives false.
     */
    public static boolean processPush(Map<String, String> data) {
        String channel = BaseApp.get().getPushAutoDownloadChannel();
        if (channel == null || !channel.equals(data.get("channel"))) {
            return false;
        }
        try {
            long id = Long.parseLong(data.get("docId"));
            ZipDlManager.get().download(new ZipDir(App.get().getState().getMainJSON().getDocumentById(id)), true);
        } catch (Exception e) {
            FLog.log("AutoDownloadService", "auto-download failed: " + e);
        }
        return true;
    }
}
