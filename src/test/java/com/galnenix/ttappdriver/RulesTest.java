/*
 * Pins down the rules that the screens and services depend on: state-to-screen mapping, trip and
 * driver parsing from QuickBlox records and JSON, amount and rounding helpers, time logs kept in
 * shared preferences, the battery threshold, request failures, and the chat managers' edge cases.
 * The helpers co() and chatLogin() are shared with HelpersTest. The tests that touch the
 * replacements start from Host.bringUp, and the time tests also need UserController's static
 * context, which timeContext() sets.
 */
package com.galnenix.ttappdriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static java.util.Collections.singletonList;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.galnenix.ttappdriver.activities.App;
import com.galnenix.ttappdriver.activities.DriverMapMonitor;
import com.galnenix.ttappdriver.activities.DriverTripList;
import com.galnenix.ttappdriver.activities.LoginActivity;
import com.galnenix.ttappdriver.activities.MainActivity;
import com.galnenix.ttappdriver.activities.SplashActivity;
import com.galnenix.ttappdriver.activities.Refactor.FatalErrorActivity;
import com.galnenix.ttappdriver.activities.Refactor.UserController;
import com.galnenix.ttappdriver.conekta.Connection;
import com.galnenix.ttappdriver.core.GroupChatManagerImpl;
import com.galnenix.ttappdriver.core.PrivateChatManagerImpl;
import com.galnenix.ttappdriver.objects.DriverInfo;
import com.galnenix.ttappdriver.objects.TripInfo;
import com.galnenix.ttappdriver.operations.PowerConnectionReceiver;
import com.galnenix.ttappdriver.operations.Utilidades;
import com.quickblox.QBServer;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.users.model.QBUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The rules, branches and error paths that the screens and services rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void stateNamesAndScreens() {
        // Only some state codes have names. 24 and -1 both fall through to "Desconocido", as do
        // any codes without one.
        assertEquals(Arrays.asList("STATE_MAIN", "STATE_DRIVER_MAP_MONITOR", "STATE_ERROR", "Desconocido", "Desconocido"),
                Arrays.asList(App.getStateName(0), App.getStateName(20), App.getStateName(23), App.getStateName(24),
                        App.getStateName(-1)));
        int[] states = {0, 1, 3, 19, 20, 2, 17, 22, 23, -1};
        Class<?>[] screens = {MainActivity.class, SplashActivity.class, LoginActivity.class, DriverTripList.class,
                DriverMapMonitor.class};
        for (int i = 0; i < states.length; i++) {
            // The first five codes map to their own screens, and the rest, including 2, 17, 22, 23
            // and -1, map to FatalErrorActivity. In the loop, i < 5 picks which expectation
            // applies.
            assertEquals(i < 5 ? screens[i] : FatalErrorActivity.class, App.getClassNameByState(states[i]));
        }
    }

    /** A record with these fields (name, value, ...), as the QuickBlox replacement hands it. */
    static QBCustomObject co(String cls, Object... kv) {
        // Builds the record from alternating key/value arguments. An odd count fails with an index
        // error, and a non-String key fails the cast. Each record gets id "5e07" and user 1001,
        // and createdAt equal to updatedAt.
        QBCustomObject co = new QBCustomObject(cls, "5e07");
        for (int i = 0; i < kv.length; i += 2) {
            co.getFields().put((String) kv[i], kv[i + 1]);
        }
        co.setUserId(1001);
        co.setCreatedAt(new Date());
        co.setUpdatedAt(co.getCreatedAt());
        return co;
    }

    private static QBCustomObject trip(String tipoEjecutivo) {
        // Origen and Destino are "lat,lng" texts, which TripInfo has to split into the coordinates
        // checked below.
        return co("Trip", "Origen", "19.4326,-99.1332", "Destino", "19.5,-99.25", "DireccionOrigen", "Zócalo",
                "TipoEjecutivo", tipoEjecutivo);
    }

    @Test
    public void tripFromCustomObject() {
        TripInfo t = new TripInfo(trip("Van"));
        assertArrayEquals(new double[]{19.4326, -99.1332, 19.5, -99.25}, new double[]{t.getStartAddress().getLat(),
                t.getStartAddress().getLng(), t.getFinishAddress().getLat(), t.getFinishAddress().getLng()}, 1e-9);
        // A unit type of "Van" gives the Ejecutivo service and keeps the unit type. "Tradicional"
        // and a missing value both give Tradicional with no unit type.
        assertEquals("Ejecutivo", t.getServiceType());
        assertEquals("Van", t.getUnitType());
        for (String tipo : new String[]{"Tradicional", null}) {
            t = new TripInfo(trip(tipo));
            assertEquals("Tradicional", t.getServiceType());
            assertNull(t.getUnitType());
        }
    }

    @Test
    public void tripFromJsonNeedsEveryRequiredKey() throws Exception {
        // PassengerID is put as the number 1001 but must come back as the string "1001"; every
        // other required key gets the text "x".
        JSONObject json = new JSONObject().put("_id", "5e07").put("PassengerID", 1001).put("CalificacionViaje", 4);
        for (String k : ("ComentarioViaje ConectaId ConectasClient Origen Destino DireccionOrigen DireccionDestino FechaInicial"
                + " FechaTaxiLlego FechaAbordaje FechaFinal FormaPago LIARules Monto MontoEstimado PassengerCOID PassengerCredit"
                + " PassengerName PassengerMovil PrivateGroupChat ReporteDePasajero RutaViaje StatusFinalizacion TotalDistance").split(" ")) {
            json.put(k, "x");
        }
        TripInfo t = new TripInfo(json.put("Monto", "80")); // no ValidacionPagado yet: optional
        assertEquals("5e07", t.getTripID());
        assertEquals("1001", t.getPassengerID());
        assertNull(t.getDriverID()); // optional, absent
        assertEquals("x", t.getTotalDistance());
        TripInfo partial = new TripInfo();
        partial.setMonto("95");
        // autoComplete takes the partial trip's Monto, "95", over "80". Its rating of 0 counts as
        // unset, so the rating of 4 is kept.
        t.autoComplete(partial); // its unset rating (0) leaves this one's
        assertEquals(4, t.getCalificacionViaje());
        assertEquals("95", t.getMonto());
        json.remove("Destino");
        // Losing one required key such as Destino is enough to make the JSON constructor throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new TripInfo(json));
        // Destino is restored so that only the non-numeric PassengerID "uno" is left to cause the
        // second IllegalArgumentException.
        json.put("Destino", "x").put("PassengerID", "uno");
        assertThrows(IllegalArgumentException.class, () -> new TripInfo(json));
    }

    @Test
    public void driverGananciaSplitsIntoFourEarnings() {
        QBCustomObject co = co("Driver", "Ganancia", "120.5/30/45.25/195.75");
        DriverInfo d = new DriverInfo(co);
        // The four slash-separated parts map in order to cash, prepaid, TCTD and total.
        assertArrayEquals(new double[]{120.5, 30, 45.25, 195.75},
                new double[]{d.getGananciaEfectivo(), d.getGananciaPrepago(), d.getGananciaTCTD(), d.getGananciaTotal()}, 0);
        for (String parts : new String[]{"10.5/2", "10.5/2/3"}) { // the parts missing read 0
            d = new DriverInfo(co("Driver", "Ganancia", parts));
            // "10.5/2/3" yields a total of 0, so the fourth part is read as given and not summed
            // from the first three.
            assertArrayEquals(new double[]{10.5, 2, parts.endsWith("/3") ? 3 : 0, 0},
                    new double[]{d.getGananciaEfectivo(), d.getGananciaPrepago(), d.getGananciaTCTD(), d.getGananciaTotal()}, 0);
        }
        for (String old : new String[]{"500", null}) {
            co.getFields().put("Ganancia", old);
            d = new DriverInfo(co);
            // A single number or a null Ganancia leaves all four earnings at 0, so their sum is 0.
            assertEquals(0, d.getGananciaEfectivo() + d.getGananciaPrepago() + d.getGananciaTCTD() + d.getGananciaTotal(), 0);
        }
    }

    @Test
    public void montoTotalAddsCommissionOnlyForCard() {
        assertEquals(105.4f, Utilidades.aumentarComision("100"), 1e-4);
        assertEquals(105.4f, Utilidades.getMontoTotal("TCTD", 100f), 0);
        // Only "TCTD" has the commission added, and the result is rounded to two decimals. The
        // loop below checks that the other payment forms return the amount unchanged.
        assertEquals(61.46f, Utilidades.getMontoTotal("TCTD", 57.3f), 0); // 61.4617 to 2 decimals
        for (String other : new String[]{"Efectivo", "Prepago", "Vales"}) {
            assertEquals(57.3f, Utilidades.getMontoTotal(other, 57.3f), 0);
        }
        // A non-numeric amount is not caught; aumentarComision passes the NumberFormatException to
        // the caller.
        assertThrows(NumberFormatException.class, () -> Utilidades.aumentarComision("cien"));
    }

    @Test
    public void extractFromCustomObjectGivesNullForEmptyTexts() {
        QBCustomObject co = co("Driver", "a", "null", "b", "(NULL)", "c", "  ", "d", null, "e", "Ana", "f", 7);
        for (String k : new String[]{"a", "b", "c", "d", "missing"}) {
            // The texts "null" and "(NULL)", blank text, a null value and a missing key all come
            // back as null. The key is used as the failure message.
            assertNull(k, Utilidades.extractFromCustomObject(co, k));
        }
        assertEquals("Ana", Utilidades.extractFromCustomObject(co, "e"));
        // Non-text values are returned in their string form, so the integer 7 gives "7".
        assertEquals("7", Utilidades.extractFromCustomObject(co, "f"));
    }

    @Test
    public void roundingHelpers() {
        Locale before = Locale.getDefault();
        try {
            // Under a comma-decimal default locale the four-decimal results must still use a dot,
            // so the rounding cannot depend on the default locale. The finally block puts the
            // locale back for later tests.
            Locale.setDefault(Locale.GERMANY); // a comma-decimal device
            assertEquals(1.46f, Utilidades.dosDecimales(1.456f), 0);
            assertEquals(2.0, Utilidades.dosDecimales(2.0), 0);
            // 0.03125 is exact in binary: HALF_UP gives 0.0313 (HALF_EVEN would give 0.0312)
            assertEquals("0.0313", Utilidades.redondearCuatroDecimales(0.03125));
            assertEquals("0.0313", Utilidades.redondearCuatroDecimales("0.03125"));
            assertEquals(0.0313, Utilidades.redondearDoubleCuatroDecimales(0.03125), 0);
        } finally {
            Locale.setDefault(before);
        }
    }

    private static Context timeContext() throws Exception {
        Host.bringUp();
        // get() builds the activity without running its lifecycle. It is used only as a Context
        // for preferences and for UserController.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        new UserController(main); // sets UserController's static context
        return main;
    }

    @Test
    public void saveStartHourRefusesAStartOfTheSameKind() throws Exception {
        Context ctx = timeContext();
        App.saveSharedPreference(ctx, App.LAST_TYPE_LOG, "Tiempo desconectado");
        // With "Tiempo desconectado" as the last log, this start hour is refused and nothing is
        // stored under its key.
        UserController.saveStartHour("Hora en que se puso disponible");
        assertNull(App.getStringSharedPreference(ctx, "Hora en que se puso disponible"));
        App.saveSharedPreference(ctx, App.LAST_TYPE_LOG, "Tiempo en espera");
        UserController.saveStartHour("hora en que se desconectó manualmente");
        assertNull(App.getStringSharedPreference(ctx, "hora en que se desconectó manualmente"));
        // With "Tiempo en espera" as the last log, this start is accepted and stored as
        // "dd/MM/yyyy HH:mm:ss.SSS" text, the same pattern updateTime reads back.
        UserController.saveStartHour("Hora en que se puso disponible");
        String saved = App.getStringSharedPreference(ctx, "Hora en que se puso disponible");
        assertTrue(saved, saved.matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
    }

    @Test
    public void updateTimeAddsTheElapsedTimeOnlyWhenTheLastLogDiffers() throws Exception {
        Context ctx = timeContext();
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
        // The trip started 90 s ago and 1000 ms were already logged. The new total should
        // therefore be about 1000 + 90000 = 91000 ms; the upper bound of 100000 leaves room for a
        // slow run.
        App.saveSharedPreference(ctx, "Hora en que empezó el viaje", f.format(new Date(System.currentTimeMillis() - 90_000)));
        App.saveSharedPreference(ctx, "Tiempo en viaje", 1000L);
        App.saveSharedPreference(ctx, App.LAST_TYPE_LOG, "Tiempo en espera");
        UserController.updateTime("Tiempo en viaje");
        long total = App.getLongSharedPreference(ctx, "Tiempo en viaje");
        assertTrue("" + total, total >= 91_000 && total < 100_000);
        // After adding time, updateTime records its kind as the last log, which is why the
        // repeated call below adds nothing.
        assertEquals("Tiempo en viaje", App.getStringSharedPreference(ctx, App.LAST_TYPE_LOG));
        UserController.updateTime("Tiempo en viaje"); // same kind as the last log: nothing added
        assertEquals(total, App.getLongSharedPreference(ctx, "Tiempo en viaje"));
        App.removeSharedPreference(ctx, App.LAST_TYPE_LOG);
        UserController.updateTime("Tiempo en espera"); // no last log: nothing added, log stored
        // A long preference that was never written reads as 0, so this shows that no time was
        // added when there was no last log.
        assertEquals(0, App.getLongSharedPreference(ctx, "Tiempo en espera"));
        assertEquals("Tiempo en espera", App.getStringSharedPreference(ctx, App.LAST_TYPE_LOG));
    }

    @Test
    public void executiveAmountByUnitWithMinimum() throws Exception {
        // Only get() is called, so the activity has no lifecycle and its private fields are set
        // directly through reflection.
        DriverMapMonitor monitor = Robolectric.buildActivity(DriverMapMonitor.class).get(); // default "10/11/14/1-75/90/120/1"
        Field driver = DriverMapMonitor.class.getDeclaredField("driver"), monto = DriverMapMonitor.class.getDeclaredField("monto");
        driver.setAccessible(true);
        monto.setAccessible(true);
        Object[][] cases = {{"Sedan", 3, 75f}, {"Sedan", 12, 120f}, {"Van", 9, 99f}, {"Suv", 5, 120f}, {"Top", 100, 100f}};
        for (Object[] c : cases) {
            driver.set(monitor, new DriverInfo(co("Driver", "TipoEjecutivo", c[0])));
            // Each case sets the driver's unit type, passes the count to calcularMonto and reads
            // the private monto. The unit type and count together are the failure message.
            monitor.calcularMonto((Integer) c[1]);
            assertEquals(c[0] + " " + c[1], (Float) c[2], monto.getFloat(monitor), 0);
        }
    }

    private static List<String> tripListMessages(Application app) {
        List<String> out = new ArrayList<>();
        // Collects the text of every trip-list broadcast. The broadcasts are then cleared, so each
        // call sees only what was sent since the last one.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (App.MESSAGE_DRIVER_TRIP_LIST.equals(i.getAction())) {
                out.add(i.getStringExtra(App.MESSAGE_DRIVER_TRIP_LIST));
            }
        }
        shadowOf(app).clearBroadcastIntents();
        return out;
    }

    private static void battery(Application app, int level) {
        // The level is set as a sticky broadcast and the receiver is then called directly, so it
        // reads that level synchronously.
        Host.battery(level, true);
        new PowerConnectionReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
    }

    @Test
    public void batteryThresholdIsTenPercent() {
        Application app = RuntimeEnvironment.getApplication();
        App.setIsInForeground(app, false);
        // 9 percent counts as low even in the background, so LowBattery is sent there. 10 percent
        // is not low.
        battery(app, 9);
        assertEquals(singletonList("LowBattery"), tripListMessages(app));
        battery(app, 10);
        assertTrue(tripListMessages(app).isEmpty()); // in background: the switch is left alone
        App.setIsInForeground(app, true);
        // In the foreground, 10 percent yields BatteryOk. The same level in the background sent
        // nothing.
        battery(app, 10);
        assertEquals(singletonList("BatteryOk"), tripListMessages(app));
    }

    private static String answer(String url) throws Exception {
        String[] got = new String[1];
        Connection c = new Connection();
        // The response, or the failure text, reaches the listener as a string, and take waits for
        // it on the main looper.
        c.onRequestListener(d -> got[0] = d);
        c.requestURLConnect("{\"tripID\":\"5e07\"}", url);
        return HelpersTest.take(got);
    }

    @Test
    public void connectionAnswersExcepcionOnFailure() throws Exception {
        Host.bringUp();
        // A 404 from a known host and an unresolvable .invalid host both come back as a string
        // starting with "Excepción: " instead of an exception.
        assertTrue(answer("https://api.rides.example/pv2/desconocida").startsWith("Excepción: ")); // HTTP 404
        assertTrue(answer("https://sin-nombre.rides.invalid/pv2/reservar").startsWith("Excepción: ")); // no host
        String[] got = new String[1];
        Connection c = new Connection();
        c.onRequestListener(d -> got[0] = d);
        c.requestConekta(new ArrayList<>(), "https://sin-nombre.rides.invalid/pv2/ttpmoves/addcus"); // the form request too
        assertTrue(HelpersTest.take(got).startsWith("Excepción: "));
    }

    static void chatLogin(String login, String password) {
        QBUser u = new QBUser();
        u.setLogin(login);
        u.setPassword(password);
        // The null callback means the caller does not wait for the result; the tests idle the
        // looper or check the state afterwards.
        QBChatService.getInstance().login(u, null);
    }

    @Test
    public void groupChatWithoutARoomSendsNothing() throws Exception {
        Host.bringUp();
        QBServer.addUser("chofer9", "clave9");
        String room = "app_5e07@muc.chat.quickblox.com";
        // The message listener is a no-op because these checks look only at what the room
        // replacement received.
        GroupChatManagerImpl g = new GroupChatManagerImpl(QBChatService.getInstance().getGroupChatManager(), m -> { });
        QBChatMessage m = new QBChatMessage();
        m.setBody("Ya llegué");
        // Sending with no room, and releasing or leaving before any join, must not throw. The
        // group also stays not joined.
        g.sendMessage(m); // no room: only logged
        g.release();
        g.leaveChatRoom();
        assertFalse(g.isChatRoomJoined());
        QBEntityCallbackImpl<Void> cb = new QBEntityCallbackImpl<>();
        // The same callback object is reused for both joins. The first fails because the chat is
        // not logged in.
        g.joinGroupChat(room, cb); // chat not logged in: the join fails
        Host.idle();
        assertFalse(g.isChatRoomJoined());
        g.sendMessage(m); // room held but not joined: swallowed
        assertTrue(QBServer.roomMessages(room).isEmpty());
        chatLogin("chofer9", "clave9");
        g.joinGroupChat(room, cb);
        Host.idle();
        g.sendMessage(m);
        // Only the send made after a successful join reaches the room, so the list holds one
        // message.
        assertEquals(singletonList("Ya llegué"), QBServer.roomMessages(room));
    }

    @Test
    public void privateChatRequestKeywordWinsOverSelection() throws Exception {
        Host.bringUp();
        int driver = QBServer.addUser("chofer9", "clave9");
        int passenger = QBServer.addUser("pasajero1", "clave1");
        chatLogin("chofer9", "clave9");
        List<String> shown = new ArrayList<>(), retrieved = new ArrayList<>();
        // The subclass records showMessage and retrieveMessage calls instead of showing anything,
        // and it is never started as an activity.
        DriverTripList list = new DriverTripList() { // records what the trip list is handed
            @Override public void showMessage(String message) { shown.add(message); }

            @Override public void retrieveMessage(String msg) { retrieved.add(msg); }
        };
        com.galnenix.ttappdriver.messages.App app = (com.galnenix.ttappdriver.messages.App) RuntimeEnvironment.getApplication();
        // A manager released before any message has to stay deaf. Otherwise every message below
        // would be counted twice.
        new PrivateChatManagerImpl(list, app).release(); // released before any chat: hears nothing
        PrivateChatManagerImpl first = new PrivateChatManagerImpl(list, app);
        QBServer.sendPrivateMessage(passenger, driver, "{ServicioSolicitado\n\n:\"sala\",Nota:\"seleccionado\"}");
        Host.idle();
        // The newlines are stripped. Because the message has the ServicioSolicitado keyword, it is
        // shown even though its text also contains "seleccionado".
        assertEquals(singletonList("{ServicioSolicitado:\"sala\",Nota:\"seleccionado\"}"), shown);
        assertTrue(retrieved.isEmpty());
        assertFalse(app.getOnTrip());
        String selected = "{HasSidoSeleccionado\n\n:\"" + App.QB_APP_ID_Str + "_5e07" + driver + passenger + "@muc.chat.quickblox.com\"}";
        QBServer.sendPrivateMessage(passenger, driver, selected);
        Host.idle();
        // The selection arrives with the newlines removed. It is handed to retrieveMessage, and
        // the app is marked as on a trip.
        assertEquals(singletonList(selected.replace("\n", "")), retrieved);
        assertTrue(app.getOnTrip());
        QBServer.sendPrivateMessage(passenger, driver, selected); // already on a trip: not shown again
        Host.idle();
        // After three messages there are two shown and one retrieved, so the repeated selection
        // during a trip is not retrieved again.
        assertEquals(2, shown.size());
        assertEquals(1, retrieved.size());
        first.release();
        app.setOnTrip(false);
        // After the first manager is released and the trip flag cleared, a manager built for this
        // passenger's chat hands the selection to retrieveMessage again.
        new PrivateChatManagerImpl(list, passenger); // built for that passenger's chat
        QBServer.sendPrivateMessage(passenger, driver, selected);
        Host.idle();
        assertEquals(2, retrieved.size());
    }
}
