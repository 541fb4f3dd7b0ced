package de.solvitix.taxa;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.AlertDialog;

/**
 * The host's part under Robolectric, what a phone does by itself: permissions granted as a user
 * would, the service created when the app starts it and its binder handed to bindService, the
 * click sound known to the media shadow, GPS fixes through the location manager. The app's
 * static state lives as long as the JVM, so a new host first clears what an earlier run left.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<TaxameterService> sc = Robolectric.buildService(TaxameterService.class);
    final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    static Host last;
    ActivityController<MainActivity> ac;
    MainActivity activity;
    double lat = 50.0, lon = 8.0;

    Host() {
        reset();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TaxameterService.class), sc.get().onBind(null));
    }

    /** Starts MainActivity as the launcher does. */
    MainActivity launch() {
        ac = Robolectric.buildActivity(MainActivity.class).setup();
        activity = ac.get();
        last = this;
        idle();
        return activity;
    }

    /** Launches; on a first run the warning is answered with OK; the service the app starts is created. */
    MainActivity start() {
        launch();
        AlertDialog warnung = ShadowAlertDialog.getLatestAlertDialog();
        if (warnung != null && warnung.isShowing()) {
            warnung.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            idle();
        }
        serve();
        return activity;
    }

    /** Creates the service once the app has started it, as the system does. */
    void serve() {
        Intent started = shadowOf(app).peekNextStartedService();
        if (started != null && sc.get().service == null) sc.create();
        idle();
    }

    /** One GPS fix, moved north by the distance that speed covers in one second. */
    void fix(float speed, float accuracy) {
        lat += speed / 111_195.0;
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(speed);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        idle();
    }

    /** Enough good fixes to end the warm-up (anzfirstfix) and give the first processed one. */
    void warmUp(float speed) {
        for (int i = 0; i < MainActivity.einstellung.anzfirstfix; i++) fix(speed, 5);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the service's and the pages' 500 ms timers, handling what they post. */
    static void waitTicks(int n) {
        for (int i = 0; i < n; i++) {
            try {
                Thread.sleep(520);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }

    Fragment page(int position) {
        activity.viewPager.setCurrentItem(position, false);
        idle();
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    /** Stops the timers and threads that an earlier start left running, and clears static state. */
    static void reset() {
        if (last != null && !last.activity.isDestroyed()) last.ac.pause().stop().destroy();
        last = null;
        if (MainActivity.mTaxameterService != null) MainActivity.mTaxameterService.stopAll();
        TaxameterService.runReplay = false;
        MainActivity.stopWerbeTimer();
        if (FragmentTaxameter.clicktimer != null) FragmentTaxameter.clicktimer.cancel();
        FragmentTaxameter.clicktimer = null;
        MainActivity.main = null;
        MainActivity.nextwerbung = null;
        MainActivity.imHintergrund = false;
        MainActivity.mTaxameterService = null;
        MainActivity.tarifliste = null;
        MainActivity.einstellung = null;
        MainActivity.interstitialAd = null;
        MainActivity.fTaxameter = null;
        MainActivity.fDetaildaten = null;
        MainActivity.fTarifübersicht = null;
        MainActivity.fTarifdetail = null;
        MainActivity.fEinstellungen = null;
        MainActivity.FragmentTaxametervisible = false;
        MainActivity.FragmentDetaildatenvisible = false;
        MainActivity.FragmentTarifübersichtvisible = false;
        MainActivity.FragmentTarifdetailvisible = false;
        MainActivity.FragmentEinstellungenvisible = false;
        MainActivity.lastTimeCanceledStatusBar = 0;
        TaxameterService.modus = "FREI";
        TaxameterService.gpsFix = false;
        TaxameterService.running = false;
        TaxameterService.tarif_index_running = 0;
        TaxameterService.tarif_index_edit = 0;
        TaxameterService.tarifrunning = null;
        TaxameterService.tarifedit = null;
        TaxameterService.waitforgpsDialog = null;
        TaxameterService.mainInBackgroundSince = 0L;
        new Helper().initData();
    }
}
