/*
 * Stand-in for Google Mobile Ads (play-services-ads; the version with ads.interstitial is not
 * served here): a full-screen ad. None ever loads: load() never calls its callback back, so no
 * instance exists to show.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public abstract class InterstitialAd {

    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback callback) {
    }

    public abstract void show(Activity activity);
}
