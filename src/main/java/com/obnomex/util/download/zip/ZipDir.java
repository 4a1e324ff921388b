package com.obnomex.util.download.zip;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;

import java.io.File;

/**
 * One remote zip (with its mirrors) and the folder under the app's storage it unpacks into.
 * Status: 0 idle, 1 running, 2 waiting in the queue, 3 completed.
 */
public class ZipDir {

    private final long mId;
    private final String[] mUrls;
    private String mUrl;
    private final long mZipSize;
    private final boolean mSecure;
    private final File mDir;
    private volatile int mStatus;
    private volatile String mLastDownloadError;
    private volatile String mFinalDownloadUrl;

    public ZipDir(PdfDocument doc) {
        mId = doc.getId();
        mUrl = doc.getZipUrl();
        String[] mirrors = doc.getMirrorUrls();
        if (mirrors != null) {
            mUrls = new String[mirrors.length + 1];
            mUrls[0] = mUrl;
            System.arraycopy(mirrors, 0, mUrls, 1, mirrors.length);
        } else {
            mUrls = null;
        }
        mZipSize = doc.getZipSize();
        mSecure = doc.isSecure();
        mDir = new File(App.get().getFilesDir(), "issues/" + mId);
    }

    /** The unpack target. */
    public File getDir() {
        return mDir;
    }

    /** The partial or complete download; it lies in the target folder until unpacked. */
    public File getZipFile() {
        return new File(mDir, mId + ".zip");
    }

    /** True when the zip was downloaded and unpacked completely. */
    public boolean isUnpacked() {
        return mDir.isDirectory() && !getZipFile().exists();
    }

    public void ensureDir() {
        mDir.mkdirs();
    }

    /** Drops the partial download. */
    public void cleanUp() {
        ZipDlManager.deleteDir(mDir);
    }

    public int getDownloadProgress(int max) {
        return mZipSize > 0 ? (int) (getZipFile().length() * max / mZipSize) : 0;
    }

    public String getEvQueueZipDirEvent() {
        return "evZipDir" + mId;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public String getUrl() {
        return mUrl;
    }

    /** The zip URL followed by its mirrors, or null without mirrors. */
    public String[] getMultipleUrls() {
        return mUrls;
    }

    public void selectUrl(int index) {
        if (mUrls != null && index >= 0 && index < mUrls.length) {
            mUrl = mUrls[index];
        }
    }

    public long getZipSize() {
        return mZipSize;
    }

    public boolean isSecureDownload() {
        return mSecure;
    }

    public void setLastDownloadError(String error) {
        mLastDownloadError = error;
    }

    public void setFinalDownloadUrl(String url) {
        mFinalDownloadUrl = url;
    }
}
