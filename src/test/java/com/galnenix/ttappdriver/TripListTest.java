/*
 * Exercises DriverTripList after a real login through StartFlowTest.login: the availability
 * switch, the profile drawer and its dialogs, logout, turn-off, broadcast messages and the battery
 * checks. Assertions compare the switch with the first Driver record in QBServer so that screen
 * and server agree. Messages arrive as broadcasts that use MESSAGE_DRIVER_TRIP_LIST as both the
 * action and the extra key. Host.battery, Host.later and PowerConnectionReceiver supply battery
 * state and passing time. setUp only brings up and seeds; online() adds the device location, so a
 * test that skips it has none.
 */
package com.galnenix.ttappdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;

import com.galnenix.ttappdriver.activities.App;
import com.galnenix.ttappdriver.activities.DriverTripList;
import com.galnenix.ttappdriver.activities.LoginActivity;
import com.galnenix.ttappdriver.activities.MainActivity;
import com.galnenix.ttappdriver.operations.PowerConnectionReceiver;
import com.quickblox.QBServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/** The availability switch, the drawer and its dialogs, logout, turn-off, messages. */
@RunWith(RobolectricTestRunner.class)
public class TripListTest {

    /**
     * Set by online() or by the test itself, after login has reached the trip list.
     */
    private MainActivity main;
    private DriverTripList list;
    private Switch status;

    @Before
    public void setUp() throws Exception {
        Host.bringUp();
        Host.seed();
    }

    private void online() {
        // Places the device, logs in as the seeded driver and keeps the switch, so the driver
        // starts out online.
        Host.deviceAt(19.4326, -99.1332);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = StartFlowTest.login(main, "chofer1", "secreto1", DriverTripList.class);
        status = list.findViewById(R.id.switchStatus);
    }

    private static Map<String, Object> driver() {
        // Tests take the first Driver record as the seeded driver; it is read again on each call
        // so that assertions see the latest updates.
        return QBServer.records("Driver").get(0);
    }

    private void say(String message) {
        // The same constant serves as action and extra key. The looper is idled after sending so
        // the list's receiver has run before any assertion.
        Intent intent = new Intent(App.MESSAGE_DRIVER_TRIP_LIST);
        intent.putExtra(App.MESSAGE_DRIVER_TRIP_LIST, message);
        list.sendBroadcast(intent);
        Host.idle();
    }

    @Test
    public void theSwitchPutsTheDriverAvailableAndBusy() throws Exception {
        // Right after login the switch is on, the record reads Disponible, and a Location string
        // is stored.
        online();
        assertTrue(status.isChecked());
        assertEquals("Libre", status.getText().toString());
        assertEquals("Disponible", driver().get("AvailableStatus"));
        assertEquals("19.4326,-69.1332", driver().get("Location"));

        // Going busy stores NoDisponible, saves the last log type and the disconnect start time,
        // and appends entries with causa CM/status C and causa DM/status D to a file in the files
        // dir named after today's yyyyMMdd date.
        status.performClick();
        Host.idle();
        assertFalse(status.isChecked());
        assertEquals("Ocupado", status.getText().toString());
        assertEquals("NoDisponible", driver().get("AvailableStatus"));
        assertEquals("Tiempo en espera", App.getStringSharedPreference(list, App.LAST_TYPE_LOG));
        assertNotNull(App.getStringSharedPreference(list, App.START_DISCONNECTED_TIME));
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String log = new String(Files.readAllBytes(new File(list.getFilesDir(), today).toPath()));
        assertTrue(log.contains("\"causa\":\"CM\",\"status\":\"C\""));
        assertTrue(log.contains("\"causa\":\"DM\",\"status\":\"D\""));

        // A second click puts the driver back to Disponible.
        status.performClick();
        Host.idle();
        assertTrue(status.isChecked());
        assertEquals("Disponible", driver().get("AvailableStatus"));
    }

    @Test
    public void withoutALocationTheSwitchGoesBack() {
        // AvailableStatus is saved as NoDisponible and the device is never placed. The click tries
        // to go online, but with no location the switch falls back to off and the record keeps
        // NoDisponible with no Location.
        App.saveSharedPreference(org.robolectric.RuntimeEnvironment.getApplication(), "AvailableStatus", "NoDisponible");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = StartFlowTest.login(main, "chofer1", "secreto1", DriverTripList.class);
        status = list.findViewById(R.id.switchStatus);
        status.performClick();
        Host.idle();
        assertFalse(status.isChecked());
        assertEquals("NoDisponible", driver().get("AvailableStatus"));
        assertNull(driver().get("Location"));
    }

    @Test
    public void theDrawerShowsTheProfileEarningsAndInvitation() {
        // The drawer shows the seeded profile fields. The earnings dialog shows 0.0 for every
        // payment type and for the total. The invitation dialog lists the driver's user_id, and
        // clicking it copies that id to the clipboard.
        online();
        list.findViewById(R.id.btn_perfil).performClick();
        String drawer = Host.screen(list);
        assertTrue(drawer.contains("Juan\nPérez López\nsecreto1\nchofer1@correo.example\nLIC-0001\n5551234567\nABC-123\nTsuru 2015\nNissan"));

        list.findViewById(R.id.relativeGanancia).performClick();
        assertTrue(Host.dialog().contains("Efectivo: 0.0\nPrepago: 0.0\nTarjeta: 0.0\nGanancia total: 0.0"));
        Host.click("Aceptar");

        list.findViewById(R.id.relativeLayoutInvitar).performClick();
        String userId = String.valueOf(driver().get("user_id"));
        Host.click(userId);
        ClipboardManager clipboard = (ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(userId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        list.findViewById(R.id.ibt_info).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Host.click("Aceptar");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void logoutPutsTheDriverBusyDropsThePushSubscriptionAndGoesToLogin() {
        // A push subscription for this device is added first so that logout has one to remove.
        QBServer.addSubscription(Host.DEVICE_ID);
        online();
        list.findViewById(R.id.btn_perfil).performClick();
        // The first update fails, so logout shows its retry dialog and the screen stays open.
        // Reintentar then completes it: busy status, no subscriptions, username cleared, the
        // screen finishing, and MainActivity opening login.
        QBServer.failUpdates(1);
        list.findViewById(R.id.RelativeLayoutCerrarSesion).performClick();
        Host.idle();
        assertTrue(Host.dialog().contains("No se pudo cerrar sesión correctamente"));
        assertFalse(list.isFinishing());
        Host.click("Reintentar");
        assertEquals("NoDisponible", driver().get("AvailableStatus"));
        assertTrue(QBServer.subscriptions().isEmpty());
        assertNull(App.getStringSharedPreference(list, App.USERNAME));
        assertTrue(list.isFinishing());
        Host.back(main, list);
        Host.next(main, LoginActivity.class);
    }

    @Test
    public void turnOffAsksThenPutsTheDriverBusyAndCloses() {
        online();
        // Choosing Apagar asks for confirmation; accepting sets the driver busy and finishes the
        // screen.
        Host.press(list, "Apagar");
        assertTrue(Host.dialog().contains("¿Está seguro que desea cerrar la aplicación?"));
        Host.click("Aceptar");
        assertEquals("NoDisponible", driver().get("AvailableStatus"));
        assertTrue(list.isFinishing());
    }

    @Test
    public void theListAnswersItsMessages() {
        online();
        // NoInternet shows a progress dialog, turns the switch off and posts one notification;
        // Reconnected dismisses the dialog and turns the switch back on.
        say("NoInternet");
        assertEquals("Revisa tu conexión a internet...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertFalse(status.isChecked());
        NotificationManager notifications = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());

        say("Reconnected");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(status.isChecked());

        // LowBattery at 9% unplugged turns the switch off and warns; BatteryOk at 60% charging
        // puts the driver online again on the server too.
        Host.battery(9, false);
        say("LowBattery");
        assertFalse(status.isChecked());
        assertTrue(Host.dialog().contains("Batería baja"));
        Host.battery(60, true);
        say("BatteryOk");
        assertTrue(status.isChecked());
        assertEquals("Disponible", driver().get("AvailableStatus"));

        // time_out explains that the session expired; after Aceptar the screen finishes with
        // STATE_DO_NOTHING as its result.
        say("time_out");
        assertTrue(Host.dialog().contains("Tu sesión ha expirado, te crearemos una sesión nueva."));
        Host.click("Aceptar");
        assertTrue(list.isFinishing());
        assertEquals(App.STATE_DO_NOTHING, shadowOf(list).getResultIntent().getIntExtra("activity", -1));

        // Once the list is destroyed, a low battery found after Host.later(21) must not raise the
        // warning, so the periodic check ends with the screen.
        Host.destroy(list);
        Host.battery(5, false);
        Host.later(21);
        assertFalse(Host.dialog().contains("Batería baja"));
    }

    @Test
    public void powerEventsAndThePeriodicCheckTellTheBattery() {
        online();
        // A power-disconnect event at 5% shows the level in a toast, turns the driver busy and
        // warns; a connect event at 50% turns the switch back on.
        Host.battery(5, false);
        new PowerConnectionReceiver().onReceive(list, new Intent(Intent.ACTION_POWER_DISCONNECTED));
        Host.idle();
        assertTrue(ShadowToast.showedToast("Nivel de batería: 5%"));
        assertFalse(status.isChecked());
        assertTrue(Host.dialog().contains("Batería baja"));
        assertEquals("NoDisponible", driver().get("AvailableStatus"));

        Host.battery(50, true);
        new PowerConnectionReceiver().onReceive(list, new Intent(Intent.ACTION_POWER_CONNECTED));
        Host.idle();
        assertTrue(status.isChecked());

        // With no power event at all, advancing time with Host.later(21) lets the periodic check
        // find 8% and turn the driver busy.
        Host.battery(8, false);
        Host.later(21);
        assertFalse(status.isChecked());
        assertTrue(Host.dialog().contains("Batería baja"));
    }
}
