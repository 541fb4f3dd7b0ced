/*
 * Exercises the settings page and the help screen of the started app. It covers edit, cancel and
 * save through the options menu, the restore buttons that ask for confirmation first, and the help
 * activity started from the settings page. Saved values are checked both in
 * MainActivity.einstellung and by reading the settings file back through the activity's helper.
 * The default locale is JVM-wide and the help test changes it, so tearDown sets it back to US.
 */
package de.solvitix.taxa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

/** Settings page and help. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    Host host = new Host();
    MainActivity a;
    FragmentEinstellungen e;

    @After
    public void tearDown() {
        Host.reset();
        Locale.setDefault(Locale.US);
    }

    private void open() {
        a = host.start();
        for (int i = 1; i <= 4; i++) host.page(i);
        e = MainActivity.fEinstellungen;
    }

    /**
     * Reads data/einstellungen.ser under rootpath, so the checks see the file and not the
     * in-memory settings.
     */
    private ExtEinstellungen saved() throws Exception {
        return (ExtEinstellungen) a.helper.loadData(a.rootpath + "/data/einstellungen.ser");
    }

    private void answerYes() {
        // Confirms the latest dialog; each caller checks that nothing changed before this click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void editCancelRefusedCheckAndSave() throws Exception {
        a = host.start();
        // straight from the meter, so the pager shows the page before its view exists
        host.page(4);
        e = MainActivity.fEinstellungen;
        assertEquals("300", e.accuracy.getText().toString());
        assertEquals("10", e.maintimeout.getText().toString());
        // The fields are disabled in display mode and enabled by the edit item; cancel brings back
        // the stored 300 in place of the typed 50.
        assertFalse(e.accuracy.isEnabled());
        shadowOf(a).clickMenuItem(R.id.action_bearbeiten);
        assertTrue(e.accuracy.isEnabled());
        e.accuracy.setText("50");
        shadowOf(a).clickMenuItem(R.id.action_abbruch);
        assertEquals("300", e.accuracy.getText().toString());

        shadowOf(a).clickMenuItem(R.id.action_bearbeiten);
        e.gpstimeout.setText("11");
        // A GPS timeout of 11 is refused with message015 and the setting keeps 2000, while 5 is
        // saved as 5000, so the form takes seconds and stores milliseconds.
        shadowOf(a).clickMenuItem(R.id.action_speichern);
        assertEquals(a.getString(R.string.message015),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(2000, MainActivity.einstellung.gpsTimeout);

        e.gpstimeout.setText("5");
        e.korrsatz.setText("-5");
        e.hud.setChecked(true);
        // This save passes and leaves edit mode, which disables the fields again.
        shadowOf(a).clickMenuItem(R.id.action_speichern);
        assertFalse(e.accuracy.isEnabled());
        assertEquals(5000, saved().gpsTimeout);
        assertEquals(-5, saved().korrsatz);
        assertTrue(saved().hud);
    }

    @Test
    public void restoreButtonsAskFirstAndDefaultTariffsOnlyInFrei() throws Exception {
        open();
        MainActivity.einstellung.korrsatz = 7;
        // The restore button only asks; korrsatz stays 7 until the answer is yes, then both the
        // setting and the form show 0.
        a.findViewById(R.id.initEinstellung).performClick();
        assertEquals(7, MainActivity.einstellung.korrsatz);
        answerYes();
        assertEquals(0, MainActivity.einstellung.korrsatz);
        assertEquals("0", e.korrsatz.getText().toString());

        // One tariff is deleted first so that a restore shows as the list growing from 3 back to
        // 4.
        TaxameterService.tarifedit = MainActivity.tarifliste.get(1);
        a.helper.loeTarif(TaxameterService.tarifedit);
        TaxameterService.modus = "FAHRT";
        a.findViewById(R.id.initTarif).performClick();
        // In FAHRT the restore is refused with message034 after the yes and the list stays at 3;
        // in FREI it goes through.
        answerYes();
        assertEquals(a.getString(R.string.message034),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(3, MainActivity.tarifliste.size());
        TaxameterService.modus = "FREI";
        a.findViewById(R.id.initTarif).performClick();
        answerYes();
        assertEquals(4, MainActivity.tarifliste.size());
    }

    @Test
    public void helpPageFollowsSystemLanguage() {
        open();
        // The help button starts ShowHelp. The same intent is then built under two default
        // locales: German loads hilfe-ger.html and French falls back to hilfe.html.
        a.findViewById(R.id.anleitung).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(ShowHelp.class.getName(), intent.getComponent().getClassName());
        Locale.setDefault(Locale.GERMANY);
        ShowHelp de = Robolectric.buildActivity(ShowHelp.class, intent).setup().get();
        assertEquals("file:///android_asset/hilfe-ger.html", shadowOf((WebView) de.findViewById(R.id.hilfetext)).getLastLoadedUrl());
        Locale.setDefault(Locale.FRANCE);
        ShowHelp fr = Robolectric.buildActivity(ShowHelp.class, intent).setup().get();
        assertEquals("file:///android_asset/hilfe.html", shadowOf((WebView) fr.findViewById(R.id.hilfetext)).getLastLoadedUrl());
    }
}
