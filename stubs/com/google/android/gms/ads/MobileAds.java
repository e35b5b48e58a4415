/*
 * Stand-in for Google Mobile Ads (play-services-ads; the version with ads.interstitial is not
 * served here): there is no ad service to start.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context) {
    }
}
