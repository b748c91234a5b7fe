package com.galnenix.ttappdriver;

import com.galnenix.ttappdriver.activities.LoginActivity;
import com.galnenix.ttappdriver.activities.MainActivity;
import com.galnenix.ttappdriver.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): brings up the replacements with the seed data, launches the manifest's
 * launcher and prints each screen that comes up with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host.bringUp();
        Host.seed();
        Host.deviceAt(19.4326, -99.1332);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SplashActivity splash = Host.next(main, SplashActivity.class);
        System.out.println("== SplashActivity\n" + Host.screen(splash));
        Host.waitFor(splash::isFinishing);
        Host.back(main, splash);
        LoginActivity login = Host.next(main, LoginActivity.class);
        System.out.println("== LoginActivity\n" + Host.screen(login));
    }
}
