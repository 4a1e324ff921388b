/*
 * Callback for a zip download that has finished, receiving that download.
 */
package com.obnomex.util.download.zip;

public interface ZipDownloadCompletedListener {

    void onZipDownloadCompleted(ZipDownload dl);
}
