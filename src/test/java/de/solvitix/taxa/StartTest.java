/*
 * Follows the app through its starts: the first launch with its warning, a settings file that
 * can't be read, a missing location permission, the back key, and GPS switched off. Each test
 * creates the activity through a Host and checks the dialogs, started activities and services that
 * Robolectric records, and the static fields of MainActivity and TaxameterService. A second start
 * within one test uses a new Host after the first activity was destroyed or Host.reset ran.
 * ShadowAlertDialog.reset is called where needed so that an earlier dialog isn't taken for a new
 * one.
 */
package de.solvitix.taxa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    Host host = new Host();

    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void firstStartWarnsThenSetsUpAndSecondStartSkipsWarning() {
        // launch stops at the warning: until the user answers, no settings are loaded and no
        // service is started.
        MainActivity a = host.launch();
        AlertDialog warnung = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.warnung), shadowOf(warnung).getMessage().toString());
        assertNull(MainActivity.einstellung);
        assertNull(shadowOf(host.app).peekNextStartedService());

        // The neutral button accepts the warning. Only then are the records and data folders and
        // both .ser files created, the four default tariffs loaded, and the first of them made the
        // running tariff.
        warnung.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertTrue(new File(a.rootpath + "/records").isDirectory());
        assertTrue(new File(a.rootpath + "/data/einstellungen.ser").isFile());
        assertTrue(new File(a.rootpath + "/data/tarifdaten.ser").isFile());
        assertEquals(4, MainActivity.einstellung.anzfirstfix);
        assertEquals(4, MainActivity.tarifliste.size());
        assertSame(MainActivity.tarifliste.get(0), TaxameterService.tarifrunning);
        // After serve the activity is bound and holds the service instance, the service is
        // running, and the pager has five pages.
        host.serve();
        assertTrue(a.mServiceBound);
        assertSame(host.sc.get(), MainActivity.mTaxameterService);
        assertTrue(TaxameterService.running);
        assertEquals(5, a.viewPager.getAdapter().getCount());

        // The first activity is torn down before the second launch, which finds the stored files
        // and shows no warning.
        host.ac.pause().stop().destroy();
        Host second = new Host();
        ShadowAlertDialog.reset();
        MainActivity b = second.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(MainActivity.einstellung);
        second.serve();
        assertTrue(TaxameterService.running);
    }

    @Test
    public void unreadableSettingsFileGivesTheDefaultsWithAMessage() throws Exception {
        File data = new File(host.app.getFilesDir(), "data");
        data.mkdirs();
        // The settings file holds bytes that are not a stored settings object; the start falls
        // back to the defaults (4 first fixes, accuracy 300) and reports message025.
        Files.write(new File(data, "einstellungen.ser").toPath(), "kein Zip".getBytes());
        MainActivity a = host.start();
        assertEquals(4, MainActivity.einstellung.anzfirstfix);
        assertEquals(300f, MainActivity.einstellung.maxAccuracy, 0f);
        assertEquals(a.getString(R.string.message025),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void startWaitsForTheLocationPermissionAndAsksAgainIfRefused() {
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Both location permissions are denied, so the start stops before the pager is built.
        shadowOf(host.app).denyPermissions(location);
        MainActivity a = host.start();
        assertNull(a.viewPager);
        Object request = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(location, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Both permissions denied in the result brings an alert; its neutral button asks again,
        // which shows up as a new permission request object.
        a.onRequestPermissionsResult(4712, location, refused);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("There are missing permissions", shadowOf(again).getMessage().toString());
        again.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertNotSame(request, shadowOf(a).getLastRequestedPermission());

        shadowOf(host.app).grantPermissions(location);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // Once the permissions are granted, the same result callback finishes the start.
        a.onRequestPermissionsResult(4712, location, granted);
        host.serve();
        assertEquals(5, a.viewPager.getAdapter().getCount());
        assertTrue(TaxameterService.running);
    }

    @Test
    public void backKeyLeavesOnSecondPressOrAtOnce() {
        MainActivity a = host.start();
        // With verlassen on, the first back press only shows a toast and the second one finishes;
        // with it off, one press finishes at once.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.ft_beendenerneut), ShadowToast.getTextOfLatestToast());
        a.onBackPressed();
        assertTrue(a.isFinishing());

        Host.reset();
        Host second = new Host();
        MainActivity b = second.start();
        MainActivity.einstellung.verlassen = false;
        b.onBackPressed();
        assertTrue(b.isFinishing());
    }

    @Test
    public void gpsSwitchedOffOffersLocationSettings() {
        // The GPS provider is off before the start: an alert offers the location settings, and its
        // positive button starts the system location settings screen.
        shadowOf(host.lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity a = host.start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.ft_gpsnichtinitialisiert), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next.getAction());
    }
}
