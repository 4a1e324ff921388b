package com.obnomex.util.download.zip;

public interface ZipDownloadListener {

    void onZipDownloadProgressUpdate(ZipDownload dl, int progress, int max);

    /** error: -1 failed, -2 manager inactive, -3 no storage. */
    void onZipDownloadError(ZipDownload dl, int error);
}
