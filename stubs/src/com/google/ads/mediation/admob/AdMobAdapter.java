// Stand-in for Google Mobile Ads (play-services-ads < 20): com.google.ads.mediation.admob.AdMobAdapter.
// Only its class object is used, as the key of a network-extras bundle.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
