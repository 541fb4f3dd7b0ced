// Stand-in for the Google Mobile Ads SDK (not served here; an ad service is not rebuilt).
// Only the members that the app calls; no network and no ad content.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
