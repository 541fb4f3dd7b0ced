/*
 * Covers the run-time data page, the service's stop after a timeout, and the service's record and
 * replay modes. Fixes come in through host.fix and time passes through Host.waitTicks. The page's
 * text is compared with values the service holds, such as finalDist and the running tariff's
 * prices formatted with df2nk. The record and replay tests set their flag on the service before it
 * sees fixes, and the replay file is written under external storage before the start.
 */
package de.solvitix.taxa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Environment;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

/** Run-time data page, service timeout, recording and replay. */
@RunWith(RobolectricTestRunner.class)
public class TripTest {
    Host host = new Host();

    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void runTimeDataPageShowsCountersResetsAndStops() {
        MainActivity a = host.start();
        // In FAHRT, three fixes show accuracy 5.0, speed 36 and distance 30. This fits 10 m/s,
        // which is 36 km/h, and 10 m per fix.
        host.warmUp(10);
        Host.waitTicks(1);
        MainActivity.fTaxameter.modusButton.performClick();
        FragmentDetaildaten d = (FragmentDetaildaten) host.page(1);
        for (int i = 0; i < 3; i++) {
            host.fix(10, 5);
            Host.waitTicks(2);
        }
        assertTrue(((android.widget.TextView) d.view.findViewById(R.id.detailversion)).getText().toString().contains("Free"));
        assertEquals("5.0", d.genauigkeit.getText().toString());
        assertEquals("36", d.gpsspeed.getText().toString());
        assertEquals("30", d.gpsentfernung.getText().toString());
        assertEquals("" + (long) MainActivity.mTaxameterService.finalDist, d.kalkentfernung.getText().toString());
        // No waiting time has built up, and the karenz field shows ft_nichtaktiv.
        assertEquals("0", d.wartezeit.getText().toString());
        assertEquals(a.getString(R.string.ft_nichtaktiv), d.karenzzeit.getText().toString());
        // The total shown is base price plus distance price; there is no waiting price, and the
        // surcharge stays out of it.
        long gesamt = TaxameterService.tarifrunning.grundpreis + TaxameterService.tarifrunning.streckenpreis;
        assertEquals(MainActivity.df2nk.format(gesamt / 100.0), d.gespreis.getText().toString());

        // Five ticks without a fix turn the accuracy label and the speed red; one new fix turns
        // the accuracy label white again.
        Host.waitTicks(5);
        assertEquals(Color.RED, d.ftgenauigkeit.getCurrentTextColor());
        assertEquals(Color.RED, d.gpsspeed.getCurrentTextColor());
        host.fix(10, 5);
        Host.waitTicks(2);
        assertEquals(Color.WHITE, d.ftgenauigkeit.getCurrentTextColor());

        MainActivity.fTaxameter.modusButton.performClick();
        assertEquals("KASSE", TaxameterService.modus);
        ((Button) d.view.findViewById(R.id.reset)).performClick();
        assertEquals(0, TaxameterService.gesamtgpsDist, 0);
        Host.waitTicks(1);
        assertEquals("0", d.gpsentfernung.getText().toString());
        assertEquals("0", d.kalkentfernung.getText().toString());
        Tarif t = TaxameterService.tarifrunning;
        assertEquals(MainActivity.df2nk.format(t.grundpreis / 100.0), d.streckenpreis.getText().toString());
        assertEquals(MainActivity.df2nk.format((t.grundpreis + t.zuschlag) / 100.0), d.gespreis.getText().toString());

        ((Button) d.view.findViewById(R.id.stop)).performClick();
        assertEquals("FREI", TaxameterService.modus);
        assertFalse(a.mServiceBound);
        assertNotNull(shadowOf(host.app).getNextStoppedService());
    }

    @Test
    public void serviceAndAppStopAfterServiceTimeoutInBackground() {
        MainActivity a = host.start();
        TaxameterService s = MainActivity.mTaxameterService;
        host.warmUp(0);
        // The 1000 ms timeout doesn't finish the app during three ticks in the foreground. After
        // pause and stop, four ticks finish the activity, the service stops itself, and gpsFix is
        // cleared.
        MainActivity.einstellung.servicetimeout = 1000;
        Host.waitTicks(3);
        assertFalse(a.isFinishing());
        host.ac.pause().stop();
        Host.waitTicks(4);
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertFalse(TaxameterService.gpsFix);
    }

    @Test
    public void serviceRestartedWithoutTheAppStopsItselfCleanly() {
        // A service created with no activity stops itself, and after destroy running is false.
        host.sc.create();
        assertTrue(shadowOf(host.sc.get()).isStoppedBySelf());
        host.sc.destroy();
        assertFalse(TaxameterService.running);
    }

    @Test
    public void recordingWritesOneLinePerFixPair() throws Exception {
        MainActivity a = host.start();
        // record is set before any fix. Destroy leaves exactly one file named rec with date and
        // time digits, holding two lines, the second with nine semicolon-separated fields.
        host.sc.get().record = true;
        host.warmUp(0);
        host.fix(0, 5);
        host.sc.destroy();
        File[] records = new File(a.rootpath + "/records").listFiles();
        assertEquals(1, records.length);
        assertTrue(records[0].getName().matches("rec\\d{8}_\\d{6}\\.txt"));
        List<String> lines = Files.readAllLines(records[0].toPath());
        assertEquals(2, lines.size());
        assertEquals(9, lines.get(1).split(";").length);
    }

    @Test
    public void replayFeedsRecordedFixesAtTheirPace() throws Exception {
        // Eight lines whose first field rises by 200 from 1000 to 2400 and whose eighth field
        // rises by 0.0001, ending at 50.0007.
        File dir = new File(Environment.getExternalStorageDirectory(), "taxameter/records");
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, "data.txt"))) {
            for (int i = 0; i < 8; i++) {
                w.write((1000 + i * 200) + ";5.0;10.0;50.0;8.0;5.0;10.0;" + (50.0 + i * 0.0001) + ";8.0\r\n");
            }
        }
        // replay is set before the start, and the start then comes up directly in FAHRT.
        host.sc.get().replay = true;
        long t0 = System.currentTimeMillis();
        host.start();
        TaxameterService s = MainActivity.mTaxameterService;
        assertEquals("FAHRT", TaxameterService.modus);
        Host.waitTicks(5);
        assertTrue(TaxameterService.gpsFix);
        assertEquals(50.0007, s.neuGPS.getLatitude(), 1e-9);
        // The latest fix arrives at least 1400 ms after the start, the span from the first line's
        // 1000 to the last line's 2400, so fixes are fed at their recorded pace.
        assertTrue(s.lastgpsevent - t0 >= 1400);
        assertTrue(TaxameterService.gesamtgpsDist > 0);
    }
}
