/*
 * Downloads the archive of one ZIP directory on an AsyncTask, resuming a partial file with HTTP
 * Range requests, then extracts it into the directory, including any .zip entries it contains, and
 * reports progress on a 0–1000 scale. startDownload moves the directory through its numeric
 * statuses and starts the task. doInBackground runs the download and then the unpack and returns a
 * result code, which onPostExecute turns into listener callbacks, EV events and a release back to
 * ZipDlManager. Network state arrives through the evNetworkMonitorStatusUpdate event into a shared
 * flag; the worker waits on this object's monitor while the flag is false, and uiEvent wakes it.
 * stop() keeps partial data and cancel() marks it for purging, but stop() is ignored once
 * unpacking has begun.
 */
package com.obnomex.util.download.zip;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Download of all files from a single ZIP directory
 */
public class ZipDownloadTask extends AsyncTask<Void, Integer, Integer> implements ZipDownload, EvReceiver {

    /**
     * The 1000 progress units are split as 900 for the download and 100 for unpacking, so half of
     * a download reports 450 and the end of unpacking reports 1000.
     */
    private static final int MAX_PROGRESS_DOWNLOAD_ZIP = 900;
    private static final int MAX_PROGRESS_UNZIP = 100;
    /**
     * MAX_PROGRESS is sent as the maximum with every listener update and returned by
     * getProgressMax.
     */
    private static final int MAX_PROGRESS = (MAX_PROGRESS_DOWNLOAD_ZIP + MAX_PROGRESS_UNZIP);

    private ZipDir mZipDir;
    /**
     * A single listener held strongly and set through setListener; it is notified before the
     * weakly held listener set.
     */
    private ZipDownloadListener mListener;
    /**
     * Listeners are weak keys, so an entry disappears once nothing else references the listener;
     * the values are unused.
     */
    private WeakHashMap<ZipDownloadListener, Void> mListeners;
    /**
     * Weak keys as well, except for the entries whose value is the listener itself (see
     * addDownloadCompletedListener).
     */
    private WeakHashMap<ZipDownloadCompletedListener, Object> mDownloadCompletedListeners;

    /**
     * Written by the worker thread and read by getProgress and the UI callbacks; onProgressUpdate
     * reports this field rather than the value it was passed.
     */
    private int mCurrProgress;
    /**
     * Starts at -1 so that the first progress update always passes the duplicate check in
     * onProgressUpdate.
     */
    protected int mLastReportedProgress = -1;
    private ZipDlManager mZipDlManager;

    /**
     * Chooses in startDownload between starting only when at the head of the manager's queue and
     * starting at once.
     */
    private boolean mQueued;
    /**
     * Set by cancel() and cleared by stop(); it decides whether a failed download deletes the
     * directory's files.
     */
    private boolean mCanceledWithPurge = false;

    /**
     * Start time and file lengths before and after the download, used only for the log line in
     * onPostExecute.
     */
    private long mStartDownloadTime;
    private long mInitialFileRange;
    private long mFinalFileRange;

    /**
     * Set when unpacking begins; from then on stop() returns without doing anything.
     */
    private AtomicBoolean mUnzipInProgress = new AtomicBoolean(false);
    /**
     * Written by onPreExecute and uiEvent and read by the worker between chunks and in
     * blockOnNetworkConditions.
     */
    private AtomicBoolean mNetworkProperForDownload = new AtomicBoolean(false);

    ZipDownloadTask(ZipDlManager dlMan, ZipDir dir, boolean queued) {
        mListeners = new WeakHashMap<>();
        mDownloadCompletedListeners = new WeakHashMap<>();
        mZipDlManager = dlMan;
        mZipDir = dir;
        mQueued = queued;
        // Progress is seeded from the directory with the download share as the scale, so listeners
        // get a value in onPreExecute before any byte is read.
        mCurrProgress = dir.getDownloadProgress(MAX_PROGRESS_DOWNLOAD_ZIP);
    }


    /**
     * The branch is chosen by comparing downloaded and expected bytes; unpack callers pass 1 and 1
     * to force the second branch. Example: 30 MB of 120 MB gives 30*900/120 = 225. While unpacking
     * with subzips, 300 of 600 bytes gives 300*50/600 + 900 = 925; without subzips the span is
     * 100, giving 950.
     */
    private int calcProgress(long downloadedBytes, long expectedFilesize, long extractedBytes, long zipEntrySize, boolean extractingSubzips) {
        if (downloadedBytes < expectedFilesize) {
            //downloading zip file
            return (int) (downloadedBytes * MAX_PROGRESS_DOWNLOAD_ZIP / expectedFilesize);
        } else {
            //unpacking
            //if extracting subzips, the unpacking of the main zip only covers the first half of the range above MAX_PROGRESS_DOWNLOAD_ZIP
            int maxExtract = extractingSubzips ? (MAX_PROGRESS - MAX_PROGRESS_DOWNLOAD_ZIP) / 2 : MAX_PROGRESS - MAX_PROGRESS_DOWNLOAD_ZIP;
            return (int) ((extractedBytes * maxExtract / zipEntrySize) + MAX_PROGRESS_DOWNLOAD_ZIP);
        }
    }

    /**
     * Covers the upper half of the unpack span, 950 to 1000. Example: 100 of 400 bytes gives
     * 100*50/400 + 900 + 50 = 962.
     */
    private int calcSubZipsProgres(long bytesWriten, long zipEntrySize) {
        int maxExtract = (MAX_PROGRESS - MAX_PROGRESS_DOWNLOAD_ZIP) / 2;
        return (int) ((bytesWriten * maxExtract / zipEntrySize) + MAX_PROGRESS_DOWNLOAD_ZIP + maxExtract);
    }

    @Override
    public void addDownloadCompletedListener(ZipDownloadCompletedListener listener) {
        // Null is ignored instead of being stored as a key.
        if (listener == null) {
            return;
        }
        synchronized (mDownloadCompletedListeners) {
            // Using the listener as its own value gives the map a strong reference to the key, so
            // by WeakHashMap's rules these listeners stay registered until removed even if nothing
            // else holds them; other listeners are dropped once unreachable.
            if (listener instanceof PdfPPDService.PPDPartsDownload) {
                mDownloadCompletedListeners.put(listener, listener);
            } else {
                mDownloadCompletedListeners.put(listener, null);
            }
        }
    }

    @Override
    public synchronized void addListener(ZipDownloadListener listener) {
        // Locks the map on top of this object's monitor, because the callback loops lock only the
        // map.
        synchronized (mListeners) {
            mListeners.put(listener, null);
        }
    }

    /**
     * Synchronized so that wait() releases this object's monitor and uiEvent can enter and notify.
     * On API 10 and below it does not wait: an unsuitable network stops the task at once.
     * Otherwise it waits in 5-second slices, so the flag is rechecked even without a notify. Any
     * Throwable, including the InterruptedException raised by cancel(true), ends the wait
     * silently, and the caller's own cancel checks take over.
     */
    protected synchronized void blockOnNetworkConditions() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            if (!mNetworkProperForDownload.get()) {
                stop();
            }
        } else {
            Log.e("DlManager", "blockOnNetworkConditions - enter");
            try {
                while (!mNetworkProperForDownload.get()) {
                    wait(5000);
                }
            } catch (Throwable ignored) {
            }
            Log.e("DlManager", "blockOnNetworkConditions - exit");
        }
    }

    @Override
    public void cancel() {
        // The purge flag is set before cancel(true) so that the worker's catch block, which checks
        // isCancelledWithPurge, sees it and deletes the directory's files.
        mCanceledWithPurge = true;
        cancel(true);
    }

    @Override
    public int getProgress() {
        // The latest value on the 0 to MAX_PROGRESS scale.
        return mCurrProgress;
    }

    @Override
    public ZipDir getZipDir() {
        return mZipDir;
    }

    public boolean isCancelledWithPurge() {
        return mCanceledWithPurge;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground. It subscribes to network events and seeds
        // the flag, so the first blockOnNetworkConditions works with a current value. It then
        // sends the initial progress.
        EV.register("evNetworkMonitorStatusUpdate", this);
        mNetworkProperForDownload.set(NetworkMonitor.get().isNetworkProperForDownload());

        if (mListener != null) {
            mListener.onZipDownloadProgressUpdate(this, mCurrProgress, MAX_PROGRESS);
        }
        synchronized (mListeners) {
            // Keys are copied to a list before the callbacks run. A callback may then remove
            // itself, since the lock is reentrant on the same thread, without breaking the
            // iteration over the live key set.
            List<ZipDownloadListener> propagationList = new ArrayList<>();
            for (ZipDownloadListener l : mListeners.keySet()) {
                propagationList.add(l);
            }

            for (ZipDownloadListener l : propagationList) {
                l.onZipDownloadProgressUpdate(this, mCurrProgress, MAX_PROGRESS);
            }
        }
    }

    @Override
    public void removeDownloadCompletedListener(ZipDownloadCompletedListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (mDownloadCompletedListeners) {
            // Removing a listener that is not registered does nothing.
            if (mDownloadCompletedListeners.keySet().contains(listener)) {
                mDownloadCompletedListeners.remove(listener);
            }
        }
    }

    @Override
    public void removeListener(ZipDownloadListener listener) {
        synchronized (mListeners) {
            if (mListeners.keySet().contains(listener)) {
                mListeners.remove(listener);
            }
        }
    }

    @Override
    public synchronized void setListener(ZipDownloadListener l) {
        mListener = l;
    }

    @Override
    public synchronized boolean startDownload() {
        if (isCancelled()) {
            //already finished and canceled    ( cancel called after finish )
            EV.post(mZipDir.getEvQueueZipDirEvent(), mZipDir);
            return false;
        }

        // Status 1 means a run is already under way, so it only re-announces the directory.
        if (mZipDir.getStatus() == 1) {        //already started....
            EV.post(mZipDir.getEvQueueZipDirEvent(), mZipDir);
            return true;
        }


        if (mZipDlManager.isActive() && ZipDlManager.isStorageAvailable()) {
            if (mQueued) {
                if (ZipDlManager.DBG) {
                    Log.d("DlManager", "Start queued download of " + mZipDir.getUrl());
                }
                // Starts only at queue position 0 and only while the AsyncTask is still PENDING,
                // since an AsyncTask can be executed only once; any other case marks the directory
                // as waiting.
                if (mZipDlManager.getQueuePosition(mZipDir) == 0 && getStatus() == Status.PENDING) {
                    mZipDir.setStatus(1);    //running
                    // API 10 and below use execute; newer versions run on the manager's shared
                    // executor.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                        execute(new Void[]{null});
                    } else {
                        executeOnExecutor(ZipDlManager.executor, new Void[]{null});
                    }
                } else {
                    mZipDir.setStatus(2);    //waiting in queue
                }
            } else {
                if (ZipDlManager.DBG) {
                    Log.d("DlManager", "Start direct download of " + mZipDir.getUrl());
                }
                // The direct path records this directory as the manager's current download. If the
                // task has already run and the directory is not running, the task is cancelled
                // with purge.
                if (getStatus() == Status.PENDING) {
                    mZipDir.setStatus(1);    //running
                    mZipDlManager.setCurrDownload(mZipDir);
                    execute(new Void[]{null});
                } else if (mZipDir.getStatus() != 1) {
                    cancel();
                }
            }
            EV.post(mZipDir.getEvQueueZipDirEvent(), mZipDir);
            return true;
        }
        return false;
    }

    @Override
    public void stop() {
        // stop() is ignored during unpacking. Otherwise it clears the purge flag, so the worker's
        // failure handling keeps the partial file for a later Range resume, sets the directory
        // idle and releases this task from the manager.
        if (mUnzipInProgress.get()) {
            return;
        }                //in case the user/builder calls the stop() after the download is ok but unpack in progress ( unstoppable )
        mCanceledWithPurge = false;
        cancel(true);
        mZipDir.setStatus(0);    //idle
        EV.post(mZipDir.getEvQueueZipDirEvent(), mZipDir);
        mZipDlManager.release(this);
    }


    @Override
    public boolean uiEvent(String eventId, Object o) {

        //check if download is finished
        if (getStatus() == Status.FINISHED) {
            return false;
        }

        boolean ret = false;

        if (eventId.equals("evNetworkMonitorStatusUpdate")) {
            boolean prevStatus = mNetworkProperForDownload.get();
            boolean mustWake = false;
            // The flag is refreshed on every network event, but the worker is woken only on a
            // change from unsuitable to suitable; the notify takes this object's monitor, which
            // the waiting worker has released.
            boolean properForDownload = NetworkMonitor.get().isNetworkProperForDownload();
            mNetworkProperForDownload.set(properForDownload);
            Log.e("DlManager", "ZipDownload - new network state proper for download: " + properForDownload);
            ret = true;
            if (!prevStatus && properForDownload) {
                mustWake = true;
            }
            if (mustWake) {
                synchronized (this) {
                    this.notify();
                }
            }

        }

        return ret;
    }


    @Override
    protected Integer doInBackground(Void... params) {
        // Result codes: 3 for success, 1 for cancelled, -1 for failure or no usable URL, -2 for an
        // inactive manager and -3 for missing storage.
        int ret = -1;
        long downloadedBytes = 0;
        long totalDownloadedBytes = 0;
        long MIN_BYTES_TO_INFORM_PROGRESS = 0;

        InputStream fr = null;
        FileOutputStream fout = null;
        long fileSize = 0;
        long finalFilesize = 0;
        File f = null;

        //Periodically check whether we need to take action under these network conditions.
        blockOnNetworkConditions();
        int maxRetryTimes = 3;
        // A 128 KB buffer shared by the download loop and both unpack passes.
        byte buf[] = new byte[128 * 1024];
        long lastProgressUpdateTime = 0;
        int zeroProgressRetries = 0;
        f = mZipDir.getZipFile();

        // The length of the partial file on disk is the resume offset for the first Range request.
        fileSize = f.length();
        mInitialFileRange = fileSize;
        mStartDownloadTime = System.currentTimeMillis();
        // 0 means the size is unknown. The 0.5% progress threshold is taken from this value:
        // 200,000,000 bytes gives 1,000,000, and an unknown size gives 0, so every chunk passes
        // the size test.
        finalFilesize = mZipDir.getZipSize();

        if (finalFilesize == 0) {
            fileSize = 0;
        }    //no size. just download. valid case

        //inform about the progress after each 0.5% of the expected size
        MIN_BYTES_TO_INFORM_PROGRESS = (finalFilesize * 5) / 1000;

        //DOWNLOAD FILE

        mZipDir.setLastDownloadError("DOWNLOAD FAILED");
        // The error text names the current stage and is cleared only on success, so a failure
        // leaves the stage name. When the file already holds the expected size (for example 50 MB
        // on disk and 50 MB expected), the download is skipped and the file goes straight to
        // unpacking.
        if (fileSize < finalFilesize || finalFilesize == 0) {                    //reset download for complete files without size check ;   will re-download automatically on these cases
            try {
                int currUrlIdx = 0;

                // Without a list of alternatives, the single URL of the directory is the only
                // candidate.
                String[] urls = mZipDir.getMultipleUrls();

                if (urls == null) {
                    urls = new String[]{mZipDir.getUrl()};
                }
                String url = mZipDir.getUrl();
                String finalUrl = null;

                // Marks that a secure request has already failed once; the URL is then retried
                // with an extra query flag.
                boolean akamaiUrlFailed = false;

                do {

                    try {
                        // selectUrl switches the directory to the candidate at this index, which
                        // getUrl then returns.
                        mZipDir.selectUrl(currUrlIdx);
                        url = mZipDir.getUrl();

                        mZipDir.ensureDir();

                        if (!f.exists()) {
                            f.createNewFile();
                        }

                        if (mZipDir.isSecureDownload()) {
                            url = url.replace("http://", "https://");

                            String UDID = Settings.get().getUDID();
                            String APPID = Settings.get().getAppId();
                            String SSOID = Settings.get().getP4PSsoId();

                            // Joins UDID with ?, with nothing after a trailing ? or &, or with &
                            // after existing parameters, so h/a.zip?x=1 gets &UDID=.
                            if (!url.contains("?")) {
                                url += "?UDID=" + UDID;
                            } else {
                                if (url.endsWith("?") || url.endsWith("&")) {
                                    url += "UDID=" + UDID;
                                } else {
                                    url += "&UDID=" + UDID;
                                }
                            }

                            url += "&APPID=" + APPID;
                            url += "&SSOID=" + (SSOID == null ? "" : SSOID);

                            if (akamaiUrlFailed) {
                                url += "&AKAMAIFAILED=1";
                            }
                        }

                        // The URL actually requested is stored on the directory, and finalUrl is
                        // reused by the retry requests below.
                        mZipDir.setFinalDownloadUrl(url);
                        finalUrl = url;
                        Request.Builder requestBuilder = new Request.Builder()
                                .url(finalUrl);
                        requestBuilder.header("User-Agent", C.get.getHttpUserAgent());
                        // The Range header is sent only when resuming; 4,000,000 bytes on disk
                        // gives "bytes=4000000-".
                        if (fileSize > 0) {
                            if (ZipDlManager.DBG) {
                                Log.d("DlManager", "Starting download with range from " + fileSize + " for:\n" + f.getParentFile().getName());
                            }
                            requestBuilder.header("Range", "bytes=" + (fileSize) + "-");
                        } else {
                            if (ZipDlManager.DBG) {
                                Log.d("DlManager", "Starting download for:\n" + f.getParentFile().getName());
                            }

                        }

                        Request request = requestBuilder.build();
                        OkHttpClient authorizedOkHttpClient = HttpHelper.getAuthorizedHttpClient(C.get.HTTP_USERNAME, C.get.HTTP_PASSWORD);
                        // Waits for a suitable network before each connection attempt.
                        blockOnNetworkConditions();
                        Response response = authorizedOkHttpClient.newCall(request).execute();
                        int responseCode = response.code();
                        // A 204 on a secure download sets the index to urls.length, so the loop
                        // ends without a stream and the method returns -1, or -2 if the manager is
                        // inactive.
                        if (mZipDir.isSecureDownload() && responseCode == 204) {
                            currUrlIdx = urls.length;
                            finalUrl = url;
                            response.close();
                        } else if (responseCode < 400) {
                            // response.request() reflects any redirects OkHttp followed, so
                            // retries go straight to the final address.
                            finalUrl = response.request().url().toString();
                            // A server that ignores the Range header sends the whole file, which
                            // then replaces the partial data.
                            if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
                                fileSize = 0;
                            }
                            // The response length is used only when the directory had no size;
                            // when it is unknown (-1), progress is scaled against 10 MB.
                            if (finalFilesize == 0) {
                                finalFilesize = response.body().contentLength();
                            }
                            if (finalFilesize < 0) {
                                finalFilesize = 10 * 1024 * 1024;    //10 MB
                            }

                            if (ZipDlManager.DBG) {
                                Log.d("DlManager", "ResponseStatus:" + response.code() + " " + response.message() + " for:\n" + f.getParentFile().getName());
                            }
                            fr = response.body().byteStream();
                        } else {
                            //secure downloads retry the same URL once, flagged as failed
                            if (!akamaiUrlFailed && mZipDir.isSecureDownload()) {
                                akamaiUrlFailed = true;
                                // The decrement offsets the increment after the catch, so the same
                                // index is tried once more with the flag appended.
                                currUrlIdx--;
                            }
                            response.body().close();
                            // Caught by the catch just below, which logs it; the loop then moves
                            // to the next URL.
                            throw new Exception("Bad HTTP response-" + responseCode + " " + response.message());
                        }
                    } catch (Throwable t) {
                        if (ZipDlManager.DBG) {
                            Log.e("DlManager", "Error in URL selecting loop(" + currUrlIdx + ")", t);
                        }
                    }

                    currUrlIdx++;
                } while (fr == null && currUrlIdx < urls.length);    // while more zip URLs available

                // No stream after all candidates. The finally block still runs, and nothing is
                // cleaned up on this path.
                if (fr == null) {
                    if (mZipDlManager.isActive()) {
                        return -1;    //no zip found
                    }
                    return -2;    //minimized screen
                }

                // downloadedBytes counts bytes since the last progress report;
                // totalDownloadedBytes is the absolute position in the file.
                downloadedBytes = 0;    //for progress
                totalDownloadedBytes = fileSize;    //continue after the already downloaded part

                int br = 0;

                // Initial progress includes the resumed part: 4,000,000 of 10,000,000 bytes gives
                // 360.
                publishProgress(mCurrProgress = calcProgress(totalDownloadedBytes, finalFilesize, 0, 1, false));    //start download

                lastProgressUpdateTime = System.currentTimeMillis();
                EV.post(mZipDir.getEvQueueZipDirEvent(), mZipDir);

                // When resuming, the file is opened in append mode so new bytes follow the partial
                // data that the Range request resumed from; otherwise it is written anew.
                fout = new FileOutputStream(f, fileSize > 0);

                boolean done = false;
                boolean retry = false;
                // Each attempt records its absolute start position, which the retry rule compares
                // against.
                long startRange = downloadedBytes;
                while (!done) {
                    try {

                        if (ZipDlManager.DBG) {
                            Log.d("DlManager", "Start dl-loop with startRange:" + startRange + " fileRange: " + totalDownloadedBytes);
                        }
                        startRange = totalDownloadedBytes;

                        // The first read uses InputStream.read; later reads go through
                        // FilesUtil.readStreamToFillBuffer.
                        br = fr.read(buf);

                        while (br > 0) {
                            fout.write(buf, 0, br);


                            downloadedBytes += br;    //write = download progress
                            totalDownloadedBytes += br;
                            // Publishes when more than the threshold has arrived since the last
                            // report, or when the file is complete, and at most once every 333 ms.
                            if ((downloadedBytes > MIN_BYTES_TO_INFORM_PROGRESS || totalDownloadedBytes == finalFilesize) && (System.currentTimeMillis() - lastProgressUpdateTime) > 333) {
                                lastProgressUpdateTime = System.currentTimeMillis();
                                publishProgress(mCurrProgress = calcProgress(totalDownloadedBytes, finalFilesize, 0, 1, false));
                                downloadedBytes = 0;
                            }
                            try {
                                // A 5 ms pause after every chunk.
                                Thread.sleep(5);
                            } catch (Exception e2) {

                            }

                            // Cancellation is checked after each chunk; the bare Exception is
                            // rethrown by the catch, so a cancel is never retried.
                            if (isCancelled() || isCancelledWithPurge()) {
                                throw new Exception();
                            }
                            // A network that is no longer suitable raises an IOException and is
                            // handled like a read failure; the reconnect then blocks in
                            // blockOnNetworkConditions.
                            if (mNetworkProperForDownload.get()) {
                                br = FilesUtil.readStreamToFillBuffer(fr, buf);
                            } else {
                                throw new IOException("break on network conditions");
                            }
                        }
                        // A read of 0 or -1 ends the inner loop as a normal end of stream.
                        retry = false;
                    } catch (Throwable throwable) {
                        if (isCancelled() || isCancelledWithPurge()) {
                            throw new Exception();
                        }

                        //retry after progress, or a limited number of times without progress
                        retry = (totalDownloadedBytes - startRange) > 128 * 1024;
                        // Example: an attempt that moved 300 KB retries and resets the counter;
                        // one that moved 10 KB retries only while the counter is below 3, so the
                        // fourth such failure in a row rethrows and ends the download.
                        if (retry) {
                            zeroProgressRetries = 0;
                        } else if (zeroProgressRetries < maxRetryTimes) {
                            zeroProgressRetries++;
                            retry = true;
                        }

                        if (ZipDlManager.DBG) {
                            Log.e("DlManager", "Ex in dl-loop; retry=" + retry + " zeroProgressRetryCount=" + zeroProgressRetries, throwable);
                        }
                        try {
                            // The stream is closed and nulled so that a new response stream can
                            // replace it and the finally block does not reuse it.
                            fr.close();
                        } catch (Exception ignore) {
                        }
                        fr = null;
                        if (!retry) {
                            throw throwable;
                        }
                    }

                    // Polls for an active network every 2 s for up to 120 s, then pauses 2 s
                    // before reconnecting.
                    if (retry) {
                        long startRetry = System.currentTimeMillis();
                        boolean isNetworkConnected = NetworkMonitor.get().isNetworkActive();
                        while (!isNetworkConnected) {
                            if (System.currentTimeMillis() - startRetry < 120000) {
                                if (ZipDlManager.DBG) {
                                    Log.d("DlManager", "No network..");
                                }
                                try {
                                    Thread.sleep(2000);
                                } catch (Throwable tuu) {
                                }
                                isNetworkConnected = NetworkMonitor.get().isNetworkActive();
                            } else {
                                break;
                            }
                        }
                        try {
                            Thread.sleep(2000);
                        } catch (Throwable tuu) {
                        }
                        int rCode = 0;
                        okhttp3.Response response = null;
                        // The do-while makes at least one attempt and repeats until any HTTP code
                        // (100 or above) arrives or 120 s have passed since startRetry. That
                        // window includes the network wait, so after a long outage only one
                        // attempt may be made.
                        do {
                            blockOnNetworkConditions();
                            if (this.isCancelled()) {
                                throw new IOException("cancelled");
                            }

                            try {
                                Request.Builder requestBuilder = new Request.Builder()
                                        .url(finalUrl);
                                requestBuilder.header("User-Agent", C.get.getHttpUserAgent());
                                if (ZipDlManager.DBG) {
                                    Log.d("DlManager", "Retry download after " + ((totalDownloadedBytes - startRange) / (128 * 1024)) + " min parts downloaded at last try, range: " + totalDownloadedBytes + " for:\n" + f.getParentFile().getName() + "");
                                }
                                // The resume offset is the absolute position reached so far.
                                requestBuilder.header("Range", "bytes=" + (totalDownloadedBytes) + "-");

                                Request request = requestBuilder.build();
                                OkHttpClient authorizedOkHttpClient = HttpHelper.getAuthorizedHttpClient(C.get.HTTP_USERNAME, C.get.HTTP_PASSWORD);

                                response = authorizedOkHttpClient.newCall(request).execute();
                                rCode = response.code();
                            } catch (Throwable t) {
                                if (ZipDlManager.DBG) {
                                    long estimatedConnectionTime = System.currentTimeMillis() - startRetry;
                                    Log.e("DlManager", "Error reconnecting; time reconnecting=" + estimatedConnectionTime, t);
                                }
                                try {
                                    Thread.sleep(2000);
                                } catch (Throwable tuu) {
                                }
                            }
                        } while (rCode < 100 && (System.currentTimeMillis() - startRetry) < 120000);

                        // A missing response or a code of 400 or above throws to the outer catch,
                        // which ends the download.
                        if (response != null && rCode < 400) {
                            if (ZipDlManager.DBG) {
                                Log.d("DlManager", "Retry status:" + rCode + " " + response.message() + " for:\n" + f.getParentFile().getName());
                            }
                            br = 0;
                            // A full answer to the Range request replaces the partial data.
                            if (rCode != HttpURLConnection.HTTP_PARTIAL) {
                                // The file is reopened without append, which truncates it, and
                                // counting restarts at 0 to match the full body.
                                fout.close();
                                fout = new FileOutputStream(f);
                                totalDownloadedBytes = 0;
                            }
                            fr = response.body().byteStream();    //try re-connect
                        } else {
                            throw new Exception("Bad HTTP response-" + rCode + " " + (response == null ? "" : response.message()));
                        }
                    }
                    // The download is done: both streams are closed, and the outer loop ends.
                    if (!retry) {
                        try {
                            fout.close();
                        } catch (Exception ignore) {
                        }
                        try {
                            fr.close();
                        } catch (Exception ignore) {
                        }
                        done = true;
                    }
                }
                // Recorded only for the size in the completion log.
                mFinalFileRange = totalDownloadedBytes;
            } catch (Throwable e) {
                if (ZipDlManager.DBG) {
                    Log.e("DlManager", "Error downloading zip", e);
                }
                // On any download failure, whether cancel, storage, inactive manager or other
                // error, the directory is cleaned up. Only a plain stop() keeps the partial data.
                if (!isCancelled() || isCancelledWithPurge()) {
                    mZipDir.cleanUp();
                }
                // A cancel is checked before storage and manager state, so a cancelled task always
                // returns 1.
                if (isCancelled()) {
                    ret = 1;
                    return ret;
                }

                if (!ZipDlManager.isStorageAvailable()) {
                    ret = -3;
                    return ret; // no SD card
                }

                if (!mZipDlManager.isActive()) {
                    ret = -2;
                    return ret;
                }    //minimized screen
                ret = -1;
                return ret;
            } finally {
                // Runs on every exit from the download block, including the early returns.
                if (fout != null) {
                    try {
                        fout.close();
                    } catch (Exception ignore) {
                    }
                }
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (Exception ignore) {
                    }
                }
            }
        }        // if zip was not downloaded completely

        //UNPACK
        mZipDir.setLastDownloadError("OPEN ZIP FILE");
        // From here on stop() is ignored; only cancel() can still end the task.
        mUnzipInProgress.set(true);
        ZipFile zip = null;
        ZipEntry entry = null;
        Enumeration<? extends ZipEntry> zipEntries = null;


        byte[] readbuf = buf;
        // Paths of .zip entries in the main archive, unpacked in a second stage after the main
        // extraction.
        Vector<String> subzipNames = new Vector<String>(5);
        File zipFile = f;
        try {
            zip = new ZipFile(zipFile);
            zipEntries = zip.entries();
            mZipDir.setLastDownloadError("UNZIP FILE");
            ZipEntry zentry = null;

            long zipEntrySize = 0;

            // The first pass creates directories, adds up the sizes of file entries as the
            // progress total, and collects the names of .zip entries.
            while (zipEntries.hasMoreElements()) {
                zentry = zipEntries.nextElement();

                if (zentry.isDirectory()) {

                    File dir = new File(mZipDir.getDir(), zentry.getName());

                    // An entry path must resolve to a location under the directory; a name such as
                    // ../x resolves outside it and throws a SecurityException, which the final
                    // catch turns into -1 and deletion of the directory.
                    if (!dir.getCanonicalPath().startsWith(mZipDir.getDir().getCanonicalPath() + File.separator)) {
                        throw new SecurityException("zt");
                    }
                    if (!dir.isDirectory()) {
                        dir.mkdirs();
                    }
                } else {
                    if (zentry.getName().endsWith(".zip")) {
                        subzipNames.add(zentry.getName());
                    }
                    zipEntrySize += zentry.getSize();
                }
            }

            // A fresh enumeration for the extraction pass; the loop stops between entries once
            // cancelled.
            zipEntries = zip.entries();
            long currTimeMili = 0;
            long totProgress = 0;
            while (zipEntries.hasMoreElements() && !isCancelled()) {
                entry = zipEntries.nextElement();

                if (!entry.isDirectory()) {
                    File entryFile = new File(mZipDir.getDir(), entry.getName());

                    if (!entryFile.getCanonicalPath().startsWith(mZipDir.getDir().getCanonicalPath() + File.separator)) {
                        throw new SecurityException("zt");
                    }
                    if (!entryFile.getParentFile().isDirectory()) {
                        entryFile.getParentFile().mkdirs();
                    }

                    // An existing file at the entry's path is overwritten.
                    FileOutputStream fo = new FileOutputStream(entryFile);
                    InputStream zis = zip.getInputStream(entry);
                    int l = zis.read(readbuf);

                    while (l > 0 && !isCancelled()) {
                        fo.write(readbuf, 0, l);
                        totProgress += l;        //write = unpack progress

                        // The 1, 1 arguments select the unpack branch of calcProgress, and the
                        // subzip flag halves its span.
                        mCurrProgress = calcProgress(1, 1, totProgress, zipEntrySize, subzipNames.size() > 0);

                        // currTimeMili starts at 0, so the first chunk always publishes; after
                        // that, updates are at least 100 ms apart.
                        if (System.currentTimeMillis() - currTimeMili > 100) {
                            publishProgress(mCurrProgress);
                            currTimeMili = System.currentTimeMillis();
                        }

                        l = zis.read(readbuf);
                    }
                    fo.close();
                    zis.close();
                }
            }
            zip.close();
            // Without subzips, the archive is deleted and the error text cleared only when not
            // cancelled; a cancel returns 1 and keeps the archive.
            if (subzipNames.size() == 0) {
                if (!isCancelled()) {
                    new File("" + f).delete();
                    mZipDir.setLastDownloadError(null);
                    ret = 3;
                } else {
                    ret = 1;
                }
            } else {

                Vector<ZipFile> zipFiles = new Vector<ZipFile>(5);
                ZipFile subzip = null;
                long bytesToExtract = 0;

                // Each .zip entry has already been written in the pass above, so it is opened from
                // its extracted location. Its directories are created, and its file sizes form the
                // total for calcSubZipsProgres.
                for (String name : subzipNames) {
                    File subzippedFile = new File(mZipDir.getDir(), name);
                    subzip = new ZipFile(subzippedFile);
                    zipFiles.add(subzip);
                    for (Enumeration<? extends ZipEntry> e = subzip.entries(); e.hasMoreElements(); ) {
                        ZipEntry subzipEntry = e.nextElement();
                        if (subzipEntry.isDirectory()) {
                            File subzipDir = new File(mZipDir.getDir(), subzipEntry.getName());
                            if (!subzipDir.getCanonicalPath().startsWith(mZipDir.getDir().getCanonicalPath() + File.separator)) {
                                throw new SecurityException("zt");
                            }
                            if (!subzipDir.isDirectory()) {
                                subzipDir.mkdirs();
                            }
                        } else {
                            bytesToExtract += subzipEntry.getSize();
                        }
                    }

                }

                long bytesWriten = 0;

                // Subzip entries are extracted relative to the directory root, not below the
                // subzip's own folder.
                for (ZipFile zipx : zipFiles) {
                    for (Enumeration<? extends ZipEntry> e = zipx.entries(); e.hasMoreElements() && !isCancelled(); ) {
                        entry = e.nextElement();
                        if (!entry.isDirectory()) {
                            File entryFile = new File(mZipDir.getDir(), entry.getName());

                            if (!entryFile.getCanonicalPath().startsWith(mZipDir.getDir().getCanonicalPath() + File.separator)) {
                                throw new SecurityException("zt");
                            }

                            if (!entryFile.getParentFile().isDirectory()) {
                                entryFile.getParentFile().mkdirs();
                            }

                            FileOutputStream fo = new FileOutputStream(entryFile);
                            InputStream zis = zipx.getInputStream(entry);
                            int l = zis.read(readbuf);

                            while (l > 0 && !isCancelled()) {
                                fo.write(readbuf, 0, l);
                                bytesWriten += l;        //write = unpack progress

                                // Progress now moves through the 950 to 1000 band against the
                                // combined size of all subzips.
                                mCurrProgress = calcSubZipsProgres(bytesWriten, bytesToExtract);

                                if (System.currentTimeMillis() - currTimeMili > 100) {
                                    publishProgress(mCurrProgress);
                                    currTimeMili = System.currentTimeMillis();
                                }
                                l = zis.read(readbuf);
                            }
                            fo.close();
                            zis.close();
                            // A .zip found inside a subzip is unpacked by FilesUtil.zipFileUnpack
                            // into a folder under the root named after the file with dots
                            // replaced: maps.v2.zip becomes maps_v2_zip.
                            if (entryFile.getName().endsWith(".zip")) {
                                FilesUtil.zipFileUnpack(entryFile, new File(mZipDir.getDir(), entryFile.getName().replace('.', '_')), true);
                            }
                        }
                    }
                    zipx.close();
                }

                // Extracted subzip archives are deleted only after every subzip has been
                // processed.
                for (String name : subzipNames) {
                    File subzippedFile = new File(mZipDir.getDir(), name);
                    subzippedFile.delete();
                }

                if (!isCancelled()) {
                    zipFile.delete();
                    mZipDir.setLastDownloadError(null);
                    ret = 3;
                } else {
                    ret = 1;
                }
            }
        } catch (Throwable e) {
            // Cancel returns 1. Missing storage returns -3 and leaves the files. Any other failure
            // deletes the parent directory of the downloaded archive and returns -1.
            if (isCancelled()) {
                ret = 1;
            } else {
                if (!ZipDlManager.isStorageAvailable()) {
                    ret = -3;
                    if (ZipDlManager.DBG) {
                        Log.e("DlManager", "Error unpacking zip ( SDCARD problem )", e);
                    }
                    return ret;
                } else {
                    ret = -1;
                    if (ZipDlManager.DBG) {
                        Log.e("DlManager", "Error unpacking zip", e);
                    }
                    try {
                        //clear and free up the download dir
                        File dir = zipFile.getParentFile();
                        ZipDlManager.deleteDir(dir);
                    } catch (Throwable ttt) {
                    }
                    ret = -1;
                }
            }
        }
        return ret;
    }


    @Override
    protected void onPostExecute(Integer result) {
        // ret is 1 only when isCancelled() is true, and AsyncTask then calls onCancelled instead
        // of this method, so result here is 3 or a negative error code.
        long downloadedBytes = mFinalFileRange - mInitialFileRange;
        long timeTaken = System.currentTimeMillis() - mStartDownloadTime;
        Log.i("DlManager", TextUtils.formatSizeToMB(downloadedBytes) + " downloaded(" + (result < 0 ? "INCOMPLETE" : "COMPLETE") + ") in " + timeTaken + "ms");
        // Error path: the direct listener, then the weak listeners, get onZipDownloadError,
        // followed by the queue event and evZipDirDlError.
        if (result < 0) {
            if (mListener != null) {
                mListener.onZipDownloadError(this, result);
            }
            synchronized (mListeners) {
                List<ZipDownloadListener> propagationList = new ArrayList<>();
                for (ZipDownloadListener l : mListeners.keySet()) {
                    propagationList.add(l);
                }

                for (ZipDownloadListener l : propagationList) {
                    l.onZipDownloadError(this, result);
                }
            }

            EV.post(mZipDir.getEvQueueZipDirEvent(), mZipDir);
            EV.post("evZipDirDlError", mZipDir);
        } else {
            // Success path: status 3, a final progress update and the completion listeners, then
            // evZipDirReady.
            mZipDir.setLastDownloadError(null);
            mZipDir.setStatus(3);    //completed
            if (mListener != null) {
                mListener.onZipDownloadProgressUpdate(this, mCurrProgress, MAX_PROGRESS);
            }
            synchronized (mListeners) {
                List<ZipDownloadListener> propagationList = new ArrayList<>();
                for (ZipDownloadListener l : mListeners.keySet()) {
                    propagationList.add(l);
                }

                for (ZipDownloadListener l : propagationList) {
                    l.onZipDownloadProgressUpdate(this, mCurrProgress, MAX_PROGRESS);
                }
            }
            synchronized (mDownloadCompletedListeners) {
                List<ZipDownloadCompletedListener> propagationList = new ArrayList<>();
                for (ZipDownloadCompletedListener l : mDownloadCompletedListeners.keySet()) {
                    propagationList.add(l);
                }

                for (ZipDownloadCompletedListener l : propagationList) {
                    l.onZipDownloadCompleted(this);
                }
            }
            EV.post(mZipDir.getEvQueueZipDirEvent(), mZipDir);
            EV.post("evZipDirReady", mZipDir);
        }

        // The manager is released on both paths so it can move on.
        mZipDlManager.release(this);
    }

    @Override
    protected synchronized void onProgressUpdate(Integer... progress) {
        // The passed value is read but the field is reported, which may be newer than what was
        // published. Equal consecutive values are skipped.
        int arg = 0;
        if (progress.length > 0) {
            arg = progress[0];
        }
        if (mCurrProgress == mLastReportedProgress) return;
        mLastReportedProgress = mCurrProgress;
        if (mListener != null) {
            mListener.onZipDownloadProgressUpdate(this, mCurrProgress, MAX_PROGRESS);
        }
        synchronized (mListeners) {
            List<ZipDownloadListener> propagationList = new ArrayList<ZipDownloadListener>();
            for (ZipDownloadListener l : mListeners.keySet()) {
                propagationList.add(l);
            }

            for (ZipDownloadListener l : propagationList) {
                l.onZipDownloadProgressUpdate(this, mCurrProgress, MAX_PROGRESS);
            }
        }

        // Every reported change also posts the directory's queue event.
        EV.post(mZipDir.getEvQueueZipDirEvent(), mZipDir);
    }


    //    progress   ( 0 -MAX_PROGRESS )

    @Override
    public int getProgressMax() {
        // The maximum that goes with getProgress.
        return MAX_PROGRESS;
    }
}
