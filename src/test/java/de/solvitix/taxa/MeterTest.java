/*
 * Drives the meter page of the started app under Robolectric: each test starts the activity
 * through a Host, brings GPS fixes in, clicks the mode and tariff buttons, and checks the page's
 * views and the static state of MainActivity and TaxameterService. That static state outlives a
 * single test method, so every test ends with Host.reset in tearDown. Time passes through
 * Host.waitTicks and Host.idle, and the long-press checks add real sleeps, so the order of clicks,
 * sleeps and idles is what each assertion depends on.
 */
package de.solvitix.taxa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeterTest {
    Host host = new Host();

    /**
     * Runs after every test, pass or fail, because the asserted mode, tariff and dialog sit in
     * static fields.
     */
    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void meterPageWaitsForGpsThenShowsFare() {
        MainActivity a = host.start();
        // Kept in a local because the service's static field is cleared once a fix arrives, as
        // checked below.
        FragmentWaitForGPS wait = TaxameterService.waitforgpsDialog;
        assertTrue(wait.getDialog().isShowing());
        // Before any fix the wait-for-GPS dialog is showing; after warmUp it is both gone from the
        // service and removed from the activity.
        host.warmUp(0);
        assertNull(TaxameterService.waitforgpsDialog);
        assertFalse(wait.isAdded());
        Host.waitTicks(2);
        FragmentTaxameter f = MainActivity.fTaxameter;
        // A fresh start in FREI on the first tariff shows zero fare and surcharge, tariff number 1
        // and its name Stadt.
        assertEquals("0.00", f.fahrpreis.getText().toString());
        assertEquals("0.00", f.zuschlag.getText().toString());
        assertEquals("1", f.tarif.getText().toString());
        assertEquals("Stadt", f.tariftxt.getText().toString());
        assertEquals("FREI", f.modus.getText().toString());
        assertNotNull(f.fahrpreis.getTypeface());
        // The fare display uses its own typeface rather than the platform default.
        assertNotEquals(android.graphics.Typeface.DEFAULT, f.fahrpreis.getTypeface());
        // Visibilities are collected over four rounds of a fix and one tick: the GPS symbol is
        // always visible, while the drive symbol is seen both visible and invisible, so it changes
        // between ticks.
        java.util.Set<Integer> gps = new java.util.HashSet<>(), drive = new java.util.HashSet<>();
        for (int i = 0; i < 4; i++) {
            host.fix(0, 5);
            Host.waitTicks(1);
            gps.add(f.gpsSymbol.getVisibility());
            drive.add(f.driveSymbol.getVisibility());
        }
        assertEquals(java.util.Set.of(View.VISIBLE), gps);
        assertEquals(java.util.Set.of(View.VISIBLE, View.INVISIBLE), drive);
        // Switching on the hud setting mirrors the page vertically: scaleY goes from 1 to -1
        // within one tick.
        assertEquals(1f, f.view.getScaleY(), 0f);
        MainActivity.einstellung.hud = true;
        Host.waitTicks(1);
        assertEquals(-1f, f.view.getScaleY(), 0f);
    }

    @Test
    public void waitForGpsButtonClosesApp() {
        MainActivity a = host.start();
        // The stop button inside the wait-for-GPS dialog finishes the activity even before any fix
        // has come in.
        Button stop = TaxameterService.waitforgpsDialog.getDialog().findViewById(R.id.stopApp);
        stop.performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void modeButtonCyclesOnlyWithFixAndClicks() {
        MainActivity a = host.start();
        // Key sound is off first, so the first mode change can be checked to play nothing.
        MainActivity.einstellung.tastenton = false;
        View modus = MainActivity.fTaxameter.modusButton;
        // Without a fix the click leaves the mode at FREI; once there is a fix the cycle runs
        // FREI, FAHRT, KASSE and then back to FAHRT rather than FREI.
        modus.performClick();
        assertEquals("FREI", TaxameterService.modus);
        host.warmUp(0);
        modus.performClick();
        assertEquals("FAHRT", TaxameterService.modus);
        assertFalse(a.mp.isPlaying());
        // With tastenton on, a mode click starts the activity's media player.
        MainActivity.einstellung.tastenton = true;
        modus.performClick();
        assertEquals("KASSE", TaxameterService.modus);
        assertTrue(a.mp.isPlaying());
        modus.performClick();
        assertEquals("FAHRT", TaxameterService.modus);
    }

    @Test
    public void tariffButtonStepsThroughActiveTariffsAndEndsTripInKasse() throws Exception {
        MainActivity a = host.start();
        host.warmUp(0);
        View tarif = MainActivity.fTaxameter.tarifButton;
        // A short click steps forward through the active tariffs only: Stadt, Nacht, Flughafen and
        // back to Stadt, passing over Großraum, which the list page shows as inactive.
        tarif.performClick();
        assertEquals("Nacht", TaxameterService.tarifrunning.tarifname);
        tarif.performClick();
        assertEquals("Flughafen", TaxameterService.tarifrunning.tarifname);
        tarif.performClick();
        assertEquals("Stadt", TaxameterService.tarifrunning.tarifname);

        // A long press steps backwards on its own: the first step has come by 250 ms and the next
        // by 750 ms, going from Stadt to Flughafen and then to Nacht.
        tarif.performLongClick();
        Thread.sleep(250);
        Host.idle();
        assertEquals("Flughafen", TaxameterService.tarifrunning.tarifname);
        Thread.sleep(500);
        Host.idle();
        assertEquals("Nacht", TaxameterService.tarifrunning.tarifname);
        // After ACTION_UP no further step happens during the next 600 ms, so Nacht stays.
        tarif.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        Thread.sleep(600);
        Host.idle();
        assertEquals("Nacht", TaxameterService.tarifrunning.tarifname);
        // the pager takes the touch over: a cancel ends the steps as a release does
        tarif.performLongClick();
        Thread.sleep(250);
        Host.idle();
        assertEquals("Stadt", TaxameterService.tarifrunning.tarifname);
        tarif.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_CANCEL, 0, 0, 0));
        Thread.sleep(600);
        Host.idle();
        assertEquals("Stadt", TaxameterService.tarifrunning.tarifname);

        // The first click enters FAHRT; the distance is set directly so there is something to
        // clear, and the second click gives KASSE.
        MainActivity.fTaxameter.modusButton.performClick();
        TaxameterService.gesamtgpsDist = 500;
        MainActivity.fTaxameter.modusButton.performClick();
        assertEquals("KASSE", TaxameterService.modus);
        // A tariff click in KASSE ends the trip instead of stepping: the mode goes to FREI, the
        // tariff stays Stadt, and the distance and the fare string are zeroed.
        tarif.performClick();
        assertEquals("FREI", TaxameterService.modus);
        assertEquals("Stadt", TaxameterService.tarifrunning.tarifname);
        assertEquals(0, TaxameterService.gesamtgpsDist, 0);
        assertEquals("0.00", TaxameterService.preis);
    }
}
