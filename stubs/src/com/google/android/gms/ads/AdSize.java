// Stand-in for Google Mobile Ads (play-services-ads < 20): com.google.android.gms.ads.AdSize.
package com.google.android.gms.ads;

public final class AdSize {

    public AdSize(int width, int height) {
    }
}
