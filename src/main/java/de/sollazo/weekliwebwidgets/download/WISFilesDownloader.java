/*
 * Downloads a list of files over HTTP into one folder on a background thread while a modal dialog
 * shows a progress bar and a Cancel button. download shows the dialog on the UI thread, then a new
 * thread fetches the files in order, posting the count done after each. At the end it dismisses
 * the dialog and reports cancel, finish or an error status to the listener on the UI thread.
 * setRootDirectory and setOnDownloadListener must be called before download.
 */
package de.sollazo.weekliwebwidgets.download;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import de.sollazo.weekliwebwidgets.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the files of a document into the root directory on a worker thread, with a progress
 * bar that can cancel it. Error status: 1 the server refused a file, 2 storage error,
 * 3 no connection.
 */
public class WISFilesDownloader {
    private static final OkHttpClient client = new OkHttpClient();

    private final FragmentActivity activity;
    private String rootDirectory;
    private WISDocumentBrowserConf conf;
    private OnDownload listener;
    /**
     * Written by the Cancel button on the UI thread and read by the worker between files, hence
     * volatile.
     */
    private volatile boolean cancelled;
    private AlertDialog dialog;
    private ProgressBar progressBar;

    public WISFilesDownloader(FragmentManager fragmentManager, FragmentActivity activity) {
        this.activity = activity;
    }

    public void setRootDirectory(String rootDirectory) {
        this.rootDirectory = rootDirectory;
    }

    /**
     * @param conf download bar appearance (downloadBar* fields), null for the default
     */
    public void progressStyle(WISDocumentBrowserConf conf) {
        this.conf = conf;
    }

    public void setOnDownloadListener(OnDownload listener) {
        this.listener = listener;
    }

    public void download(final ArrayList<WISDownloaderConf> files) {
        // When download runs on the UI thread this executes at once; otherwise it is queued ahead
        // of every post of the worker, so the dialog and progressBar exist when those run.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(files.size());
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File root = new File(rootDirectory);
                // Checked before any fetch: an empty list gives 1, and a folder that is missing
                // and cannot be made gives 2, so e.g. zero files end in onError(1).
                int status = files.isEmpty() ? 1 : !root.isDirectory() && !root.mkdirs() ? 2 : 0;
                // Stops at the first nonzero status or after a cancel; cancel is seen only between
                // files, so the file being fetched still completes.
                for (int i = 0; status == 0 && !cancelled && i < files.size(); i++) {
                    status = fetch(files.get(i), root);
                    // A failed file is counted too, since the count is posted after every fetch.
                    final int done = i + 1;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(done);
                        }
                    });
                }
                final int result = status;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        // A cancel wins over the result, even when every file had already arrived.
                        if (cancelled) {
                            listener.onCancel();
                        } else if (result == 0) {
                            listener.onFinish();
                        } else {
                            listener.onError(result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The whole body is read into memory before the disk is touched, and a file of the same name
     * is overwritten; the result is 1 for a non-2xx answer, 3 for a failed connection or malformed
     * url, and 2 when writing fails.
     */
    private int fetch(WISDownloaderConf file, File root) {
        final byte[] data;
        try (Response response = client.newCall(new Request.Builder().url(file.url).build()).execute()) {
            if (!response.isSuccessful()) {
                return 1;
            }
            data = response.body().bytes();
        } catch (IOException | IllegalArgumentException exc) {
            return 3;
        }
        try (FileOutputStream out = new FileOutputStream(new File(root, file.fileName))) {
            out.write(data);
            return 0;
        } catch (IOException exc) {
            return 2;
        }
    }

    private void showProgress(int max) {
        // Without a conf a default one is used; each null color or text and each size of zero or
        // less falls back to the built-in value.
        final WISDocumentBrowserConf c = conf != null ? conf : new WISDocumentBrowserConf();
        final LinearLayout bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setPadding(dp(16), dp(16), dp(16), dp(8));
        bar.setBackgroundColor(color(c.getDownloadBarBackground(), Color.WHITE));

        final TextView title = new TextView(activity);
        title.setText(c.getDownloadBarTitle() != null ? c.getDownloadBarTitle() : activity.getString(R.string.download_progress));
        title.setTextColor(color(c.getDownloadBarTitleColor(), Color.DKGRAY));
        title.setTextSize(size(c.getDownloadBarTitleSize(), 16));
        bar.addView(title);

        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(max);
        progressBar.setProgressTintList(ColorStateList.valueOf(color(c.getDownloadBarProgressColor(), Color.rgb(0, 90, 160))));
        bar.addView(progressBar, LinearLayout.LayoutParams.MATCH_PARENT, dp(size(c.getDownloadBarProgressSize(), 8)));

        final View line = new View(activity);
        line.setBackgroundColor(color(c.getDownloadBarLineColor(), Color.LTGRAY));
        bar.addView(line, LinearLayout.LayoutParams.MATCH_PARENT, dp(1));

        final Button cancel = new Button(activity);
        cancel.setText(c.getDownloadBarCancel() != null ? c.getDownloadBarCancel() : activity.getString(android.R.string.cancel));
        cancel.setTextColor(color(c.getDownloadBarCancelColor(), Color.DKGRAY));
        cancel.setTextSize(size(c.getDownloadBarCancelSize(), 14));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelled = true;
            }
        });
        bar.addView(cancel);

        // Not cancelable, so back or outside taps cannot hide it; it closes only when the worker
        // finishes.
        dialog = new AlertDialog.Builder(activity).setView(bar).setCancelable(false).show();
    }

    private static int color(String value, int fallback) {
        // Color.parseColor accepts forms like "#RRGGBB" and throws IllegalArgumentException for
        // unknown text.
        return value != null ? Color.parseColor(value) : fallback;
    }

    private static int size(int value, int fallback) {
        return value > 0 ? value : fallback;
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels, e.g. 8 dp at density 2.0 gives 16.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }

    /**
     * Callbacks arrive on the UI thread after the dialog is dismissed; onError gets status 1, 2 or
     * 3.
     */
    public interface OnDownload {
        void onFinish();

        void onCancel();

        void onPause();

        void onError(int downloadStatus);
    }
}
