package com.fenlebex.alecto_thermo_hygro_hesdo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherListsTheAdvertisedSensors() {
        MainActivity activity = AndroidHost.start().get();
        StandInSensor first = new StandInSensor("C4:7C:8D:6A:00:01");
        first.measure(21.5f, 45, 4.5f);
        StandInSensor second = new StandInSensor("C4:7C:8D:6A:00:02");
        second.measure(-3.2f, 78, 999f);
        first.advertise();
        second.advertise();
        AndroidHost.idle(1);

        String[] rows = AndroidHost.listRows(activity).split("\n");
        assertEquals(6, rows.length);
        assertEquals("21.5 °C 45 %", rows[1]);
        assertEquals("4.5 °C", rows[2]);
        assertEquals("-3.2 °C 78 %", rows[4]);
        // The second sensor's probe value 999 is the no-sensor marker, shown as --.-.
        assertEquals("--.- °C", rows[5]);
    }
}
