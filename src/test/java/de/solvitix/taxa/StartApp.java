package de.solvitix.taxa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as its users start it (README: mvn -q test -Dtest=StartApp):
 * the launcher opens MainActivity, a new user answers the warning with OK, the app sets up its
 * files, tariffs and service, and a short drive of GPS fixes comes in through the location
 * manager. Prints what the meter page shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() {
        Host host = new Host();
        host.start();
        host.warmUp(0);
        Host.waitTicks(1);
        FragmentTaxameter meter = MainActivity.fTaxameter;
        show("with a GPS fix", meter);
        meter.modusButton.performClick();
        for (int i = 1; i <= 12; i++) {
            host.fix(Math.min(2 * i, 12), 5);
            Host.waitTicks(2);
        }
        show("after 12 s of driving", meter);
        meter.modusButton.performClick();
        Host.waitTicks(2);
        show("at the end of the trip", meter);
        Host.reset();
    }

    private static void show(String when, FragmentTaxameter meter) {
        System.out.println("Meter " + when + ": mode " + meter.modus.getText() + ", fare " + meter.fahrpreis.getText()
                + ", surcharge " + meter.zuschlag.getText() + ", tariff " + meter.tarif.getText() + " "
                + meter.tariftxt.getText());
    }
}
