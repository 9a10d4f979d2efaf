package com.fenlebex.alecto_thermo_hygro_hesdo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: the launcher activity under Robolectric, two stand-in sensors advertising; prints
 * what the list rows show and saves a screenshot of the main screen as target/main-screen.png.
 * Run it with README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = AndroidHost.start().get();
        StandInSensor kitchen = new StandInSensor("C4:7C:8D:6A:00:01");
        kitchen.measure(21.5f, 45, 4.5f);
        StandInSensor garden = new StandInSensor("C4:7C:8D:6A:00:02");
        garden.measure(-3.2f, 78, 999f);
        for (int second = 0; second < 3; second++) {
            kitchen.advertise();
            garden.advertise();
            AndroidHost.idle(1);
        }
        System.out.println("List rows:\n" + AndroidHost.listRows(activity));
        File screenshot = new File("target/main-screen.png");
        AndroidHost.screenshot(activity, screenshot);
        System.out.println("Screenshot: " + screenshot.getAbsolutePath());
    }
}
