/*
 * Stand-in for Google Mobile Ads (play-services-ads; the version with ads.interstitial is not
 * served here): an ad request, which the stand-in never sends.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
