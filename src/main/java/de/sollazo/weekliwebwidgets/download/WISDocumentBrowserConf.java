/*
 * Holds the look of a download bar and the status texts, as strings and integer sizes, plus a flag
 * for opening a stored document. The flag decides whether the viewer activity loads offline.
 * Callers fill it through setters after the no-argument constructor and pass it inside an intent
 * as a Parcelable. writeToParcel flattens the fifteen values in a fixed order and the Parcel
 * constructor reads them back in that same order, so both methods must change together.
 */
package de.sollazo.weekliwebwidgets.download;

import android.os.Parcel;
import android.os.Parcelable;

public class WISDocumentBrowserConf implements Parcelable {

    /**
     * Backs getDownloadBarBackground and setDownloadBarBackground; only the accessors reach it.
     */
    private String DownloadBarBackground;
    private String downloadBarTitle;
    private String downloadBarTitleColor;
    /**
     * The three size fields are plain ints and stay 0 until a setter runs.
     */
    private int downloadBarTitleSize;
    private String downloadBarProgressColor;
    private int downloadBarProgressSize;
    private String downloadBarCancel;
    private String downloadBarCancelColor;
    private int downloadBarCancelSize;
    private String downloadBarLineColor;

    /**
     * Status messages, null until set, carried unchanged through the parcel.
     */
    private String downloadFailedText;
    private String downloadCancelledText;
    private String downloadFinishText;
    private String webContentFailedText;

    /**
     * The false default holds only for objects from the no-argument constructor; the Parcel
     * constructor overwrites it with the stored value.
     */
    private boolean loadOfflineDocumentOnOpenDocumentViewer = false;


    /**
     * Leaves every string null and every size 0, so each value the consumer needs must be set
     * explicitly.
     */
    public WISDocumentBrowserConf() {
    }

    public String getDownloadBarBackground(){ return DownloadBarBackground; }
    public String getDownloadBarCancel() {
        return downloadBarCancel;
    }
    public String getDownloadBarCancelColor() {
        return downloadBarCancelColor;
    }
    public int getDownloadBarCancelSize() {
        return downloadBarCancelSize;
    }
    public String getDownloadBarLineColor() {
        return downloadBarLineColor;
    }
    public String getDownloadBarProgressColor() {
        return downloadBarProgressColor;
    }
    public int getDownloadBarProgressSize() {
        return downloadBarProgressSize;
    }
    public String getDownloadBarTitle() {
        return downloadBarTitle;
    }
    public String getDownloadBarTitleColor() {
        return downloadBarTitleColor;
    }
    public int getDownloadBarTitleSize() {
        return downloadBarTitleSize;
    }

    public String getDownloadCancelledText() {
        return downloadCancelledText;
    }
    public String getDownloadFailedText() {
        return downloadFailedText;
    }
    public String getDownloadFinishText() {
        return downloadFinishText;
    }
    public String getWebContentFailedText() {
        return webContentFailedText;
    }


    public boolean isLoadOfflineDocumentOnOpenDocumentViewer() {
        return loadOfflineDocumentOnOpenDocumentViewer;
    }

    /**
     * The parameter is lower case while the field is capitalised, so the assignment needs no this
     * qualifier.
     */
    public void setDownloadBarBackground(String downloadBarBackground){ DownloadBarBackground = downloadBarBackground; }
    public void setDownloadBarCancel(String downloadBarCancel) {
        this.downloadBarCancel = downloadBarCancel;
    }
    public void setDownloadBarCancelColor(String downloadBarCancelColor) {
        this.downloadBarCancelColor = downloadBarCancelColor;
    }
    public void setDownloadBarCancelSize(int downloadBarCancelSize) {
        this.downloadBarCancelSize = downloadBarCancelSize;
    }
    public void setDownloadBarLineColor(String downloadBarLineColor) {
        this.downloadBarLineColor = downloadBarLineColor;
    }
    public void setDownloadBarProgressColor(String downloadBarProgressColor) {
        this.downloadBarProgressColor = downloadBarProgressColor;
    }
    public void setDownloadBarProgressSize(int downloadBarProgressSize) {
        this.downloadBarProgressSize = downloadBarProgressSize;
    }
    public void setDownloadBarTitle(String downloadBarTitle) {
        this.downloadBarTitle = downloadBarTitle;
    }
    public void setDownloadBarTitleColor(String downloadBarTitleColor) {
        this.downloadBarTitleColor = downloadBarTitleColor;
    }
    public void setDownloadBarTitleSize(int downloadBarTitleSize) {
        this.downloadBarTitleSize = downloadBarTitleSize;
    }

    public void setDownloadCancelledText(String downloadCancelledText) {
        this.downloadCancelledText = downloadCancelledText;
    }
    public void setDownloadFailedText(String downloadFailedText) {
        this.downloadFailedText = downloadFailedText;
    }
    public void setDownloadFinishText(String downloadFinishText) {
        this.downloadFinishText = downloadFinishText;
    }

    public void setLoadOfflineDocumentOnOpenDocumentViewer(boolean loadOfflineDocumentOnOpenDocumentViewer) {
        this.loadOfflineDocumentOnOpenDocumentViewer = loadOfflineDocumentOnOpenDocumentViewer;
    }

    public void setWebContentFailedText(String webContentFailedText) {
        this.webContentFailedText = webContentFailedText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString also accepts null, and readString then returns null, so unset texts survive
        // the round trip.
        dest.writeString(DownloadBarBackground);
        dest.writeString(downloadBarTitle);
        dest.writeString(downloadBarTitleColor);
        dest.writeInt(downloadBarTitleSize);
        dest.writeString(downloadBarProgressColor);
        dest.writeInt(downloadBarProgressSize);
        dest.writeString(downloadBarCancel);
        dest.writeString(downloadBarCancelColor);
        dest.writeInt(downloadBarCancelSize);
        dest.writeString(downloadBarLineColor);
        dest.writeString(downloadFailedText);
        dest.writeString(downloadCancelledText);
        dest.writeString(downloadFinishText);
        dest.writeString(webContentFailedText);
        // A Parcel has no plain boolean write here, so the flag travels as 1 or 0.
        dest.writeInt(loadOfflineDocumentOnOpenDocumentViewer ? 1 : 0);
    }

    /**
     * Android finds this public static field by its CREATOR name when rebuilding the object, for
     * example in getParcelableExtra and getParcelable in the activity.
     */
    public static final Creator<WISDocumentBrowserConf> CREATOR = new Creator<WISDocumentBrowserConf>() {
        @Override
        public WISDocumentBrowserConf createFromParcel(Parcel in) {
            return new WISDocumentBrowserConf(in);
        }

        @Override
        public WISDocumentBrowserConf[] newArray(int size) {
            // Returns an array whose entries are all null, for the framework to fill.
            return new WISDocumentBrowserConf[size];
        }
    };

    protected WISDocumentBrowserConf(Parcel in) {
        // Reads mirror writeToParcel line for line: string, string, string, int, and so on.
        // Reading, say, the title size before the title color would misplace both values.
        DownloadBarBackground = in.readString();
        downloadBarTitle = in.readString();
        downloadBarTitleColor = in.readString();
        downloadBarTitleSize = in.readInt();
        downloadBarProgressColor = in.readString();
        downloadBarProgressSize = in.readInt();
        downloadBarCancel = in.readString();
        downloadBarCancelColor = in.readString();
        downloadBarCancelSize = in.readInt();
        downloadBarLineColor = in.readString();
        downloadFailedText= in.readString();
        downloadCancelledText = in.readString();
        downloadFinishText = in.readString();
        webContentFailedText = in.readString();
        // Only 1 gives true; any other stored int reads as false.
        loadOfflineDocumentOnOpenDocumentViewer = in.readInt() == 1;
    }
}
