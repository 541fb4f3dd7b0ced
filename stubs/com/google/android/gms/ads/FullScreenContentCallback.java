// Stand-in for the Google Mobile Ads SDK (not served here; an ad service is not rebuilt).
// Only the members that the app calls; no network and no ad content.
package com.google.android.gms.ads;

/** Callbacks of a full-screen ad; every one does nothing unless overridden. */
public abstract class FullScreenContentCallback {
    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdClicked() {
    }

    public void onAdImpression() {
    }
}
