/*
 * Drives the driver app's start path under Robolectric against the QBServer replacement. Each test
 * brings up the replacements, seeds them and places the device, then builds MainActivity, which
 * opens SplashActivity first. Tests move from screen to screen with Host.next, and use Host.back
 * to return from a finished screen to MainActivity, which then opens the next one. Between steps,
 * QBServer state is changed to steer splash and login into their outcomes: a published version,
 * extra users, driver fields and failing queries. The static login helper is shared with
 * TripListTest.
 */
package com.galnenix.ttappdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.galnenix.ttappdriver.activities.App;
import com.galnenix.ttappdriver.activities.DriverTripList;
import com.galnenix.ttappdriver.activities.LoginActivity;
import com.galnenix.ttappdriver.activities.MainActivity;
import com.galnenix.ttappdriver.activities.SplashActivity;
import com.quickblox.QBServer;
import com.quickblox.chat.QBChatService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Splash, its buttons, login, resume. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    /**
     * MainActivity under test, set by splash() or by the test itself; later steps pass it to
     * Host.next and Host.back as the screen that opens the others.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Every test starts from freshly brought-up replacements with the seed data, and with the
        // device at the same coordinates; seeding runs after bring-up.
        Host.bringUp();
        Host.seed();
        Host.deviceAt(19.4326, -99.1332);
    }

    /**
     * Builds MainActivity, takes the SplashActivity it opens, and idles the looper so the splash
     * has acted on the server's answer before the test inspects it.
     */
    private SplashActivity splash() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SplashActivity splash = Host.next(main, SplashActivity.class);
        Host.idle();
        return splash;
    }

    /**
     * Overwrites AndroidDriverVersion on the first AppInfo record, found by its _id. The splash
     * compares this value with the app's own version, shown on screen as 1.0. It needs at least
     * one AppInfo record, otherwise get(0) throws.
     */
    private static void publishVersion(String version) {
        Map<String, Object> info = QBServer.records("AppInfo").get(0);
        Map<String, Object> fields = new HashMap<>();
        fields.put("AndroidDriverVersion", version);
        QBServer.updateRecord("AppInfo", (String) info.get("_id"), fields);
    }

    /** Logs in from the login screen and returns the screen that MainActivity opens next. */
    static <T extends Activity> T login(MainActivity main, String user, String password, Class<T> expected) {
        // The splash is dismissed first because MainActivity opens login only after the splash has
        // come back.
        SplashActivity splash = Host.next(main, SplashActivity.class);
        Host.back(main, splash);
        LoginActivity login = Host.next(main, LoginActivity.class);
        ((EditText) login.findViewById(R.id.txtUsername)).setText(user);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        // The click runs the login. Host.back then returns its result to MainActivity, whose next
        // screen is the trip list on success or a new LoginActivity on failure, which is what the
        // expected class names.
        login.findViewById(R.id.btnLogin).performClick();
        Host.back(main, login);
        return Host.next(main, expected);
    }

    @Test
    public void splashWithTheSameVersionGoesOnToLogin() {
        // With the seeded version unchanged, the splash finishes on its own, its result carries
        // STATE_DO_NOTHING under "activity", and MainActivity goes on to login.
        SplashActivity splash = splash();
        assertTrue(splash.isFinishing());
        assertEquals(App.STATE_DO_NOTHING, shadowOf(splash).getResultIntent().getIntExtra("activity", -1));
        Host.back(main, splash);
        LoginActivity login = Host.next(main, LoginActivity.class);
        assertTrue(Host.screen(login).contains("Iniciar sesión"));
    }

    @Test
    public void splashWithANewerVersionOffersTheReloadButtonThatOpensTheStore() {
        // Publishing 2.5 against 1.0 keeps the splash open with the reload button visible;
        // clicking it starts a market intent for the app's package, read back through
        // Host.started.
        publishVersion("2.5");
        SplashActivity splash = splash();
        assertFalse(splash.isFinishing());
        assertTrue(Host.screen(splash).contains("Version: 1.0\nNueva versión disponible"));
        View reload = splash.findViewById(R.id.btnReloadButton);
        assertEquals(View.VISIBLE, reload.getVisibility());
        reload.performClick();
        Host.idle();
        Intent market = Host.started(splash);
        assertEquals("market://details?id=com.galnenix.ttappdriver", market.getDataString());
    }

    @Test
    public void splashWithoutServerInfoSaysItCouldNotConnect() {
        // Resetting the server leaves no AppInfo to read, so the splash stays open, shows the
        // connection toast and offers reload.
        QBServer.reset();
        SplashActivity splash = splash();
        assertFalse(splash.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No fue posible conectarse al servidor"));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.btnReloadButton).getVisibility());
    }

    @Test
    public void splashInfoDialogOpensAndCloses() {
        // A newer version keeps the splash open, so its info button stays reachable.
        publishVersion("2.5");
        SplashActivity splash = splash();
        splash.findViewById(R.id.ibt_show_info).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Host.click("Aceptar");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loginReachesTheTripListWithTheDriverOnline() {
        // A good login saves the trip-list state and username, writes the device id into the
        // driver's VerificationUserNumber, and the password appears in no log line.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DriverTripList list = login(main, "chofer1", "secreto1", DriverTripList.class);
        assertEquals(App.STATE_DRIVER_TRIP_LIST, App.getIntSharedPreference(main, App.STATE));
        assertEquals("chofer1", App.getStringSharedPreference(main, App.USERNAME));
        Map<String, Object> driver = QBServer.records("Driver").get(0);
        assertEquals(Host.DEVICE_ID, driver.get("VerificationUserNumber"));
        assertTrue(Host.screen(list).contains("Libre"));
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("secreto1")));
    }

    @Test
    public void theChatDroppingRightAfterItsLoginIsOvercomeOnReconnection() {
        // Same steps as login(), but the result is handed to MainActivity by hand so the test can
        // stop between the login and the chat's answer.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.back(main, Host.next(main, SplashActivity.class));
        LoginActivity login = Host.next(main, LoginActivity.class);
        ((EditText) login.findViewById(R.id.txtUsername)).setText("chofer1");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("secreto1");
        login.findViewById(R.id.btnLogin).performClick();
        shadowOf(main).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // Runs main-looper tasks one at a time, at most 500, until the chat reports it is logged
        // in, so the drop below lands just after that point.
        for (int i = 0; i < 500 && !QBChatService.getInstance().isLoggedIn(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        QBServer.dropChatConnection(); // before the chat login's answer is handled
        Host.idle();
        // Once the connection is restored and the looper idles, the flow must still reach the trip
        // list.
        QBServer.restoreChatConnection();
        Host.idle();
        Host.next(main, DriverTripList.class);
    }

    @Test
    public void wrongPasswordUnknownDriverAndOtherDeviceGoBackToLogin() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Four failures in turn, each from a new MainActivity: wrong password, a user with no
        // driver record, a driver bound to another device id, and an unreadable Driver table. Each
        // one comes back to LoginActivity with its own toast, and a wrong password leaves no saved
        // username.
        login(main, "chofer1", "equivocada", LoginActivity.class);
        assertEquals("No logramos iniciar su sesión, por favor revise sus datos.", ShadowToast.getTextOfLatestToast());
        assertNull(App.getStringSharedPreference(main, App.USERNAME));

        QBServer.addUser("sinchofer", "clave");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        login(main, "sinchofer", "clave", LoginActivity.class);
        assertEquals("Las credenciales no son válidas", ShadowToast.getTextOfLatestToast());

        Map<String, Object> fields = new HashMap<>();
        fields.put("VerificationUserNumber", "otro-telefono");
        QBServer.updateRecord("Driver", (String) QBServer.records("Driver").get(0).get("_id"), fields);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        login(main, "chofer1", "secreto1", LoginActivity.class);
        assertEquals("No logramos iniciar su sesión por un error en el dispositivo.", ShadowToast.getTextOfLatestToast());

        QBServer.failQueries("Driver"); // the driver can't be read
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        login(main, "chofer1", "secreto1", LoginActivity.class);
        assertEquals("No logramos iniciar su sesión, por favor revise sus datos.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSavedStatusSkipsLogin() {
        // Saved trip-list state and credentials make MainActivity, after the splash, restore the
        // session behind a progress dialog and go straight to the trip list with no login screen.
        App.saveSharedPreference(RuntimeEnvironment.getApplication(), App.STATE, App.STATE_DRIVER_TRIP_LIST);
        App.saveSharedPreference(RuntimeEnvironment.getApplication(), App.USERNAME, "chofer1");
        App.saveSharedPreference(RuntimeEnvironment.getApplication(), App.PASSWORD, "secreto1");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SplashActivity splash = Host.next(main, SplashActivity.class);
        Host.back(main, splash);
        assertEquals("Recuperando tu información...",
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        Host.next(main, DriverTripList.class);
    }
}
