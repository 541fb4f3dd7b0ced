package de.solvitix.taxa;

import static org.junit.Assert.*;

import org.junit.Test;

/** The fare rules that metering rests on. */
public class TarifTest {

    private static Tarif tarif() {
        Tarif t = new Tarif();
        t.grundpreis = 400;
        t.kmstart = new long[] {0, 5000};
        t.kmpreis = new long[] {200, 150};
        t.kmtaktung = 50;
        t.wartepreis = 3000;
        t.wartetaktung = 30;
        t.minspeed = 36;
        return t;
    }

    @Test
    public void priceAddsBandedDistanceAndWaitingRoundedDownToTheirSteps() {
        Tarif t = tarif();
        assertEquals(400, t.getPreis(0, 0));
        assertEquals(400 + 600, t.getPreis(3000, 0));
        // 200*5 + 150*2.1 = 1315, stepped to 1300; 3000 per hour for 2 min = 100, stepped to 90
        assertEquals(400 + 1300 + 90, t.getPreis(7100, 120000));
        assertEquals(1300, t.streckenpreis);
        assertEquals(90, t.wartezeitpreis);
        // a step of 0, as a new Tarif has it, leaves the prices unrounded
        t.kmtaktung = 0;
        t.wartetaktung = 0;
        assertEquals(400 + 1315 + 100, t.getPreis(7100, 120000));
    }

    @Test
    public void minimumSpeedByMode() {
        Tarif t = tarif();
        assertEquals(10f, t.getMinSpeed(0), 0.001f);
        t.minspeedmodus = "auto";
        assertEquals(3000f / 200 / 3.6f, t.getMinSpeed(1000), 0.001f);
        assertEquals(3000f / 150 / 3.6f, t.getMinSpeed(6000), 0.001f);
        t.minspeedmodus = "aus";
        assertEquals(-1f, t.getMinSpeed(0), 0f);
    }
}
