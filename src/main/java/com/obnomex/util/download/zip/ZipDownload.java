package com.obnomex.util.download.zip;

/**
 * A running or queued download of one {@link ZipDir}.
 */
public interface ZipDownload {

    void addDownloadCompletedListener(ZipDownloadCompletedListener listener);

    void addListener(ZipDownloadListener listener);

    /** Cancels the download and drops what was downloaded. */
    void cancel();

    /** Progress 0..{@link #getProgressMax()}. */
    int getProgress();

    int getProgressMax();

    ZipDir getZipDir();

    void removeDownloadCompletedListener(ZipDownloadCompletedListener listener);

    void removeListener(ZipDownloadListener listener);

    void setListener(ZipDownloadListener listener);

    boolean startDownload();

    /** Stops the download and keeps the partial file for a later resume. */
    void stop();
}
