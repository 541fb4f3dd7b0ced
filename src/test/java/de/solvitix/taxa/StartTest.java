package de.solvitix.taxa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    Host host = new Host();

    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void firstStartRunsSetupAfterWarning() {
        MainActivity a = host.start();
        System.out.println("rootpath=" + a.rootpath + " time=" + System.currentTimeMillis());
        assertTrue(new File(a.rootpath + "/records").isDirectory());
        assertTrue(new File(a.rootpath + "/data/einstellungen.ser").isFile());
        assertTrue(new File(a.rootpath + "/data/tarifdaten.ser").isFile());
        assertNotNull(MainActivity.einstellung);
        assertEquals(4, MainActivity.tarifliste.size());
        assertSame(MainActivity.tarifliste.get(0), TaxameterService.tarifrunning);
        assertTrue(a.mServiceBound);
        assertTrue(TaxameterService.running);
        assertEquals(5, a.viewPager.getAdapter().getCount());
    }
}
