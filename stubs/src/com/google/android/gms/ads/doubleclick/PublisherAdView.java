// Stand-in for Google Mobile Ads (play-services-ads < 20):
// com.google.android.gms.ads.doubleclick.PublisherAdView. There is no ad server here, so every
// loadAd ends in onAdFailedToLoad(3), "no fill", posted to the main thread.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends FrameLayout {

    private static final int ERROR_CODE_NO_FILL = 3;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdListener mAdListener;

    public PublisherAdView(Context context) {
        super(context);
    }

    /**
     * Sizes and the unit id are ignored, since no ad is ever fetched.
     */
    public void setAdSizes(AdSize... adSizes) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void setManualImpressionsEnabled(boolean enabled) {
    }

    public void loadAd(PublisherAdRequest request) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /**
     * No impression is sent anywhere.
     */
    public void recordManualImpression() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        mAdListener = null;
        mHandler.removeCallbacksAndMessages(null);
    }
}
