// Stand-in for the Google Mobile Ads SDK (not served here; an ad service is not rebuilt).
// Only the members that the app calls; no network and no ad content.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/** An ad request; it only keeps the test devices that were added. */
public class AdRequest {
    final List<String> testDevices;

    AdRequest(List<String> testDevices) {
        this.testDevices = testDevices;
    }

    public static class Builder {
        private final List<String> testDevices = new ArrayList<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new ArrayList<>(testDevices));
        }
    }
}
