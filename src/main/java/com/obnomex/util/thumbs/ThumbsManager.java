package com.obnomex.util.thumbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads images into ImageViews on worker threads: downloaded once into the cache folder (larger
 * files than the download limit are refused), decoded scaled down to the RAM limit.
 */
public class ThumbsManager {

    /** Read by init. */
    public static int DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB = 500;
    public static int DEFAULT_MAX_RAM_PER_BITMAP_KB = 2000;

    /** Told on the main thread when a load has ended; the view shows the image if it loaded. */
    public interface LoadListener {
        void onThumbLoaded(ImageView view);
    }

    private static ThumbsManager sInstance;

    private final File mCacheDir;
    private final long mMaxFileBytes = DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB * 1024L;
    private final long mMaxBitmapBytes = DEFAULT_MAX_RAM_PER_BITMAP_KB * 1024L;
    private final OkHttpClient mClient = new OkHttpClient();
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private ThumbsManager(File cacheDir) {
        mCacheDir = cacheDir;
    }

    /** Throws while init has not run. */
    public static ThumbsManager get() {
        if (sInstance == null) {
            throw new IllegalStateException("ThumbsManager not initialised");
        }
        return sInstance;
    }

    public static void init(Context context, File cacheDir) {
        sInstance = new ThumbsManager(new File(cacheDir != null ? cacheDir : context.getCacheDir(), "thumbs"));
    }

    /** key names the cached file; a view given a newer key meanwhile keeps that one. */
    public void loadImage(final Fragment fragment, final String url, final String key, final ImageView view,
                          final LoadListener listener) {
        view.setTag(key);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // a local file (file: URL) is decoded where it is
                final Bitmap bitmap = load(url, url.startsWith("file:") ? new File(Uri.parse(url).getPath())
                        : new File(mCacheDir, Integer.toHexString(key.hashCode())));
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (key.equals(view.getTag()) && fragment.isAdded()) {
                            view.setImageBitmap(bitmap);
                            listener.onThumbLoaded(view);
                        }
                    }
                });
            }
        });
    }

    private Bitmap load(String url, File file) {
        try {
            if (!file.exists()) {
                try (Response response = mClient.newCall(new Request.Builder().url(url).build()).execute()) {
                    byte[] data = response.body().bytes();
                    if (!response.isSuccessful() || data.length > mMaxFileBytes) {
                        return null;
                    }
                    // the system may clear the cache folder at any time
                    mCacheDir.mkdirs();
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(data);
                    }
                }
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while ((long) (options.outWidth / options.inSampleSize) * (options.outHeight / options.inSampleSize) * 4 > mMaxBitmapBytes) {
                options.inSampleSize *= 2;
            }
            return BitmapFactory.decodeFile(file.getPath(), options);
        } catch (Exception e) {
            return null;
        }
    }
}
