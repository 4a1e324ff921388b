package com.obnomex.util.download.zip;

import com.obnomex.p4p.App;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Starts zip downloads. Queued downloads run one after another on {@link #executor}; each
 * finished download releases its slot and starts the next.
 */
public class ZipDlManager {

    public static boolean DBG = false;

    static final Executor executor = Executors.newSingleThreadExecutor();

    private static ZipDlManager sInstance;

    private final List<ZipDownloadTask> mTasks = new ArrayList<>();
    private ZipDir mCurrDownload;

    public static synchronized ZipDlManager get() {
        if (sInstance == null) {
            sInstance = new ZipDlManager();
        }
        return sInstance;
    }

    /**
     * Starts the download of dir, or returns the one already under way for the same zip.
     * A queued download waits until those before it are done.
     */
    public synchronized ZipDownload download(ZipDir dir, boolean queued) {
        for (ZipDownloadTask task : mTasks) {
            if (task.getZipDir().getEvQueueZipDirEvent().equals(dir.getEvQueueZipDirEvent())) {
                return task;
            }
        }
        ZipDownloadTask task = new ZipDownloadTask(this, dir, queued);
        mTasks.add(task);
        if (!task.startDownload()) {
            mTasks.remove(task);
        }
        return task;
    }

    /** Downloads are not tied to a visible screen: a push may start one in the background. */
    public boolean isActive() {
        return true;
    }

    public static boolean isStorageAvailable() {
        return App.get().getFilesDir().getUsableSpace() > 0;
    }

    /** 0 for the download that runs next. */
    public synchronized int getQueuePosition(ZipDir dir) {
        for (int i = 0; i < mTasks.size(); i++) {
            if (mTasks.get(i).getZipDir() == dir) {
                return i;
            }
        }
        return -1;
    }

    public synchronized void setCurrDownload(ZipDir dir) {
        mCurrDownload = dir;
    }

    /** Called when a download has ended: starts the next one in the queue. */
    public synchronized void release(ZipDownloadTask task) {
        mTasks.remove(task);
        if (!mTasks.isEmpty()) {
            mTasks.get(0).startDownload();
        }
    }

    public static boolean deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteDir(f);
            }
        }
        return dir.delete();
    }
}
