package com.obnomex.pdf;

import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.download.zip.ZipDownloadCompletedListener;

/**
 * Downloads of a document's per-page parts (PPD). The app loads whole issues only, so only the
 * listener type that zip downloads keep strongly is here.
 */
public class PdfPPDService {

    public static class PPDPartsDownload implements ZipDownloadCompletedListener {

        @Override
        public void onZipDownloadCompleted(ZipDownload dl) {
        }
    }
}
