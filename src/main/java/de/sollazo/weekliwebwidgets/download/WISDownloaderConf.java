package de.sollazo.weekliwebwidgets.download;

/**
 * One file to download: its URL and its file name in the root directory.
 */
public class WISDownloaderConf {
    final String url;
    final String fileName;

    public WISDownloaderConf(String url, String fileName) {
        this.url = url;
        this.fileName = fileName;
    }
}
