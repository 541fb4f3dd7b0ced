/*
 * Checks the validation on saving the tariff detail page and the settings page: open moves the
 * pager to the page and turns on edit mode, and refused reloads the form, breaks one field and
 * saves. Each broken field must bring an alert with exactly its own message and must leave the
 * activity in edit mode. After the refusals the running tariff and the settings must be unchanged.
 * Each test then ends with a valid save and checks how the entered text is turned into the stored
 * values.
 */
package de.solvitix.taxa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The plausibility checks before a tariff or the settings are saved: each refuses with its message. */
@RunWith(RobolectricTestRunner.class)
public class PlausiTest {
    Host host = new Host();
    MainActivity a;

    @After
    public void tearDown() {
        Host.reset();
    }

    /**
     * Every page from 1 up to the target is visited in turn, and the edit menu item is clicked
     * afterwards so it applies to the page now shown.
     */
    private void open(int page) {
        a = host.start();
        for (int i = 1; i <= page; i++) host.page(i);
        shadowOf(a).clickMenuItem(R.id.action_bearbeiten);
    }

    /** Starts from the stored values, applies the fault, saves, and expects the refusal. */
    private void refused(Runnable displayData, Runnable fault, int message) {
        // Cleared so the latest dialog can only come from this save; a save that passed leaves it
        // null, and the assertNotNull then fails naming the expected message.
        ShadowAlertDialog.reset();
        // Reloading first means faults from earlier calls don't stack, so every fault is tried on
        // otherwise stored values.
        displayData.run();
        fault.run();
        shadowOf(a).clickMenuItem(R.id.action_speichern);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no refusal for " + a.getString(message), dialog);
        assertEquals(a.getString(message), shadowOf(dialog).getMessage().toString());
        // anzeigeModus false means the page stayed in edit mode after the refusal.
        assertFalse(a.anzeigeModus);
    }

    @Test
    public void tariffChecks() {
        open(3);
        FragmentTarifdetail d = MainActivity.fTarifdetail;
        Runnable show = d::displayData;
        refused(show, () -> d.detname.setText(""), R.string.message007);
        refused(show, () -> d.aktiv.setChecked(false), R.string.message001);
        refused(show, () -> d.detgrundpreis.setText(""), R.string.message006);
        refused(show, () -> d.detzuschlag.setText(""), R.string.message008);
        // Both changes go into one save, and this pair of karenz time 5 with the second
        // waiting-time mode is answered with message017.
        refused(show, () -> { d.detkarrenzzeit.setText("5"); d.wartezeitmodus.setSelection(1); }, R.string.message017);
        refused(show, () -> d.detwartetakt.setText("0,009"), R.string.message024);
        refused(show, () -> d.detkmtaktung.setText("0"), R.string.message018);
        refused(show, () -> d.detpreisab1.setText(""), R.string.message026);
        refused(show, () -> d.detkmab1.setText(""), R.string.message028);
        // A second band starting at km 0 is refused with message027, the same message a third band
        // starting below the second one gets further down.
        refused(show, () -> d.detkmab2.setText("0"), R.string.message027);
        refused(show, () -> d.detpreisab2.setText(""), R.string.message026);
        refused(show, () -> d.detkmab2.setText(""), R.string.message028);
        // With the second band emptied, an entry in the third band is refused with message010
        // rather than a per-field message.
        refused(show, () -> { d.detkmab2.setText(""); d.detpreisab2.setText(""); d.detkmab3.setText("9000"); }, R.string.message010);
        // The third band starting at 4000 lies below the second band's start of 5000, as the saved
        // kmstart below shows.
        refused(show, () -> { d.detkmab3.setText("4000"); d.detpreisab3.setText("1,50"); }, R.string.message027);
        // None of the refused saves changed the running tariff.
        assertEquals("Stadt", TaxameterService.tarifrunning.tarifname);

        d.displayData();
        // The third band is entered as km 9000 and price 1,50 and is stored as kmstart 9000 and
        // kmpreis 150, which is the price multiplied by 100. Speed mode index 2 is stored as aus
        // and waiting mode index 1 as parallel.
        d.detkmab3.setText("9000");
        d.detpreisab3.setText("1,50");
        d.speedmodus.setSelection(2);
        d.wartezeitmodus.setSelection(1);
        shadowOf(a).clickMenuItem(R.id.action_speichern);
        assertTrue(a.anzeigeModus);
        assertArrayEquals(new long[] {0, 5000, 9000}, TaxameterService.tarifrunning.kmstart);
        assertArrayEquals(new long[] {230, 200, 150}, TaxameterService.tarifrunning.kmpreis);
        assertEquals("aus", TaxameterService.tarifrunning.minspeedmodus);
        assertEquals("parallel", TaxameterService.tarifrunning.wartezeitmodus);
    }

    @Test
    public void settingsChecks() {
        open(4);
        FragmentEinstellungen e = MainActivity.fEinstellungen;
        Runnable show = e::displayData;
        refused(show, () -> e.accuracy.setText(""), R.string.message013);
        // Accuracy must be present and inside its bounds: 0.7 is refused as too small and 501 as
        // too large.
        refused(show, () -> e.accuracy.setText("0.7"), R.string.message011);
        refused(show, () -> e.accuracy.setText("501"), R.string.message012);
        refused(show, () -> e.anzfirstfix.setText(""), R.string.message005);
        refused(show, () -> e.anzfirstfix.setText("0"), R.string.message003);
        refused(show, () -> e.anzfirstfix.setText("21"), R.string.message004);
        refused(show, () -> e.gpstimeout.setText(""), R.string.message016);
        refused(show, () -> e.gpstimeout.setText("0"), R.string.message014);
        refused(show, () -> e.maintimeout.setText(""), R.string.message023);
        refused(show, () -> e.maintimeout.setText("61"), R.string.message022);
        refused(show, () -> e.korrsatz.setText(""), R.string.message021);
        refused(show, () -> e.korrsatz.setText("101"), R.string.message019);
        refused(show, () -> e.korrsatz.setText("-51"), R.string.message020);
        // The refusals left maxAccuracy at its stored 300.
        assertEquals(300f, MainActivity.einstellung.maxAccuracy, 0f);

        e.displayData();
        // 500.9 is accepted and stored as 500, so the fraction is dropped. A maintimeout of 0 is
        // accepted where 61 was refused, and the value lands in servicetimeout.
        e.accuracy.setText("500.9");
        e.maintimeout.setText("0");
        shadowOf(a).clickMenuItem(R.id.action_speichern);
        assertTrue(a.anzeigeModus);
        assertEquals(500f, MainActivity.einstellung.maxAccuracy, 0f);
        assertEquals(0, MainActivity.einstellung.servicetimeout);
    }
}
