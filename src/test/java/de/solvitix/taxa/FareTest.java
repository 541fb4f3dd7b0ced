/*
 * The tests drive metering with Host.fix GPS fixes and waitTicks timer ticks, then check distance,
 * fare, waiting time, grace period and the filters on incoming fixes. Fares are in hundredths and
 * are shown through df2nk after dividing by 100.
 */
package de.solvitix.taxa;

import static org.junit.Assert.*;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Fixes from the location manager metered by the service that the app started. */
@RunWith(RobolectricTestRunner.class)
public class FareTest {
    Host host = new Host();

    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void drivingMetersDistanceAndFare() {
        host.start();
        TaxameterService s = MainActivity.mTaxameterService;
        host.warmUp(10);
        Host.waitTicks(1);
        MainActivity.fTaxameter.modusButton.performClick();
        // Each fix at 10 m/s moves the position 10 m north, so six fixes give about 60 m, checked
        // with a 3 m tolerance.
        for (int i = 0; i < 6; i++) {
            host.fix(10, 5);
            Host.waitTicks(2);
        }
        assertEquals(60, TaxameterService.gesamtgpsDist, 3);
        assertTrue(s.finalDist >= 55);
        Tarif stadt = TaxameterService.tarifrunning;
        // The fare is 390 plus 230 per kilometre, rounded down to tens: a finalDist of 58 gives
        // 230*58/1000 = 13, which rounds to 10, so 400.
        assertEquals(390 + (230 * (long) s.finalDist / 1000) / 10 * 10, (long) TaxameterService.fahrpreis);
        assertEquals(0, TaxameterService.gesamtwartezeit);
        assertEquals(MainActivity.df2nk.format(TaxameterService.fahrpreis / 100), TaxameterService.preis);
        // A second mode click adds the running tariff's zuschlag to the shown price; the tariff
        // button then returns to FREI, keeping fahrpreis but showing 0.00.
        MainActivity.fTaxameter.modusButton.performClick();
        Host.waitTicks(1);
        assertEquals(MainActivity.df2nk.format((TaxameterService.fahrpreis + stadt.zuschlag) / 100), TaxameterService.preis);
        MainActivity.fTaxameter.tarifButton.performClick();
        Host.waitTicks(1);
        assertEquals("FREI", TaxameterService.modus);
        assertTrue(TaxameterService.fahrpreis > 0);
        assertEquals("0.00", TaxameterService.preis);
    }

    @Test
    public void warmUpOfOneFixMetersFromTheFirstFix() {
        host.launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.idle();
        // anzfirstfix is set before serve creates the service, so the warm-up takes one fix.
        MainActivity.einstellung.anzfirstfix = 1;
        // as an earlier service's timeout leaves it
        TaxameterService.modus = "FAHRT";
        host.serve();
        for (int i = 0; i < 2; i++) {
            host.fix(10, 5);
            Host.waitTicks(2);
        }
        assertTrue(MainActivity.mTaxameterService.finalDist > 10);
    }

    @Test
    public void standingCountsWaitingTimeAndOldGpsIsInvalid() {
        host.start();
        TaxameterService s = MainActivity.mTaxameterService;
        host.warmUp(0);
        MainActivity.fTaxameter.modusButton.performClick();
        Host.waitTicks(2);
        // Standing after the warm-up counts waiting time; four more ticks without a fix make
        // validGPS false.
        assertTrue(s.validGPS);
        assertTrue(TaxameterService.gesamtwartezeit >= 500);
        assertEquals(0, s.finalDist, 0);
        Host.waitTicks(4);
        assertFalse(s.validGPS);
        // Waiting adds 3800 per hour to 390: 3000 ms gives 3800*3000/3600000 = 3, which rounds
        // down to 0, so the fare stays 390.
        assertEquals(390 + 3800 * TaxameterService.gesamtwartezeit / 3600000 / 10 * 10, (long) TaxameterService.fahrpreis);
    }

    @Test
    public void gracePeriodDelaysWaitingTimeAndParallelCountsWhileDriving() {
        host.start();
        host.warmUp(0);
        // With a grace time of 2, no waiting is counted at first, but it is later. A driving fix
        // ends the grace period, and waiting grows while driving only once wartezeitmodus is
        // "parallel".
        TaxameterService.tarifrunning.karrenzzeit = 2;
        MainActivity.fTaxameter.modusButton.performClick();
        Host.waitTicks(2);
        assertTrue(TaxameterService.karenzzeitaktiv);
        assertEquals(0, TaxameterService.gesamtwartezeit);
        Host.waitTicks(4);
        assertTrue(TaxameterService.gesamtwartezeit > 0);

        host.fix(10, 5);
        Host.waitTicks(2);
        assertFalse(TaxameterService.karenzzeitaktiv);
        long wartezeit = TaxameterService.gesamtwartezeit;
        host.fix(10, 5);
        Host.waitTicks(2);
        assertEquals(wartezeit, TaxameterService.gesamtwartezeit);
        TaxameterService.tarifrunning.wartezeitmodus = "parallel";
        host.fix(10, 5);
        Host.waitTicks(2);
        assertTrue(TaxameterService.gesamtwartezeit > wartezeit);
    }

    @Test
    public void fixFilters() throws Exception {
        host.start();
        TaxameterService s = MainActivity.mTaxameterService;
        for (int i = 0; i < 3; i++) host.fix(0, 5);
        // A fix with accuracy 500 clears gpsFix and validGPS until the next accurate fix; a fix
        // with accuracy 400 leaves the speed at 0.
        host.fix(0, 500);
        assertFalse(TaxameterService.gpsFix);
        assertFalse(s.validGPS);
        host.fix(0, 5);
        assertTrue(TaxameterService.gpsFix);
        host.fix(2, 400);
        assertEquals(0, s.neuGPS.getSpeed(), 0);

        Thread.sleep(300);
        host.fix(5, 5);
        assertEquals(5, s.neuGPS.getSpeed(), 0);
        Thread.sleep(300);
        // A jump from 5 to 30 m/s keeps the previous speed of 5.
        host.fix(30, 5);
        assertEquals(5, s.neuGPS.getSpeed(), 0);

        // korrsatz 10 adds 10 percent, so a fix at 10 m/s reads 11.
        MainActivity.einstellung.korrsatz = 10;
        Thread.sleep(500);
        host.fix(10, 5);
        assertEquals(11, s.neuGPS.getSpeed(), 0.001);
    }
}
