// Stand-in for the Google Mobile Ads SDK (not served here; an ad service is not rebuilt).
// Only the members that the app calls; no network and no ad content.
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdError{code=" + code + ", message=" + message + "}";
    }
}
