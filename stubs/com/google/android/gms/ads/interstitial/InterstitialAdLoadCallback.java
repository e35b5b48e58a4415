/*
 * Stand-in for Google Mobile Ads (play-services-ads; the version with ads.interstitial is not
 * served here): told when an interstitial has loaded, which with the stand-in never happens.
 */
package com.google.android.gms.ads.interstitial;

public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }
}
