/*
 * Each test starts the app through Host and checks one ad path: the interstitial kept or replaced
 * depending on MainActivity.nextwerbung, the banner following the service's showAds flag, and the
 * werbetimer opening WerbeFenster. tearDown resets static state, because these flags and timers
 * outlive a single test.
 */
package de.solvitix.taxa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The free version's ads, through the ad service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    Host host = new Host();

    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void interstitialLoadedAtStartShownAfterItsPeriodAndReloaded() {
        MainActivity a = host.start();
        InterstitialAd first = MainActivity.interstitialAd;
        assertNotNull(first);
        // warmUp(0) feeds the warm-up fixes while standing; while nextwerbung still lies ahead, a
        // mode click must leave the same interstitial instance in place.
        host.warmUp(0);
        MainActivity.fTaxameter.modusButton.performClick();
        Host.idle();
        assertSame(first, MainActivity.interstitialAd);

        // the two minutes since the start have passed
        MainActivity.nextwerbung = System.currentTimeMillis() - 1;
        MainActivity.fTaxameter.tarifButton.performClick();
        Host.idle();
        assertNotSame(first, MainActivity.interstitialAd);
        // After the ad is shown, nextwerbung must move about one period ahead, and the 1000 ms
        // slack covers the time spent before this check.
        assertTrue(MainActivity.nextwerbung > System.currentTimeMillis() + a.period - 1000);
    }

    @Test
    public void bannerShowsWhenTheServiceSaysYes() {
        host.start();
        View banner = MainActivity.fTaxameter.adView;
        // One 520 ms tick lets the 500 ms timers run once; with showAds still unset, the banner
        // stays GONE.
        Host.waitTicks(1);
        assertEquals(View.GONE, banner.getVisibility());
        MainActivity.mTaxameterService.showAds = true;
        Host.waitTicks(1);
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void adTimerOpensTheAdWindowWhichClosesOnTouchAndRearmsTheTimer() throws Exception {
        MainActivity a = host.start();
        assertNotNull(MainActivity.werbetimer);
        // The werbetimer needs real time to pass, so the test waits 11 seconds and then skips
        // other started activities until it reaches the WerbeFenster intent.
        Thread.sleep(11_000);
        Host.idle();
        Intent intent = shadowOf(a).getNextStartedActivity();
        while (intent != null && !WerbeFenster.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(a).getNextStartedActivity();
        }
        assertNotNull(intent);

        WerbeFenster w = Robolectric.buildActivity(WerbeFenster.class, intent).setup().get();
        assertNull(MainActivity.werbetimer);
        assertTrue(MainActivity.erstwerbungerzeugt);
        // A single ACTION_DOWN must close the window and arm a new werbetimer.
        long now = SystemClock.uptimeMillis();
        w.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(w.isFinishing());
        assertNotNull(MainActivity.werbetimer);
    }
}
