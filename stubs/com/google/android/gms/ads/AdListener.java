// Stand-in for the Google Mobile Ads SDK (not served here; an ad service is not rebuilt).
// Only the members that the app calls; no network and no ad content.
package com.google.android.gms.ads;

/** Callbacks of a banner; every one does nothing unless overridden. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }
}
