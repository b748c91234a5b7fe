/*
 * Robolectric tests that drive the driver app through whole trips against fake servers, checking
 * the Trip record, the chat room's messages, dialogs, toasts and the map. setUp brings the server
 * up, makes the seeded driver a Sedan, places the device at the origin and logs in, which leaves
 * list as the trip list. passengerSelects must run first in every test: it writes the Trip, sends
 * the passenger's select message and sets monitor to the trip screen, which all other helpers
 * read. Then the tests move the device, let time pass, click buttons and broadcast messages to the
 * screen. JUnit makes a new instance per test, so the fields, including unit, start afresh each
 * time.
 */
package com.galnenix.ttappdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.galnenix.ttappdriver.activities.App;
import com.galnenix.ttappdriver.activities.DriverMapMonitor;
import com.galnenix.ttappdriver.activities.DriverTripList;
import com.galnenix.ttappdriver.activities.MainActivity;
import com.galnenix.ttappdriver.activities.Refactor.UserController;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.quickblox.QBServer;
import com.quickblox.messages.model.QBEvent;

import endpoints.EndpointServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** A trip handed over by chat, its steps, its cancellation and the trip screen. */
@RunWith(RobolectricTestRunner.class)
public class TripTest {

    /**
     * The trip's origin. fixNearTheOrigin puts the device 0.01° of latitude (about 1.1 km) north
     * of it, and arrival is accepted there.
     */
    static final double ORIGIN_LAT = 19.4326;
    static final double ORIGIN_LON = -99.1332;
    /**
     * The toast shown when finishing fails; finish() stops waiting on it or on the finished
     * dialog.
     */
    static final String NOT_FINISHED = "No ha sido posible finalizar el viaje, revise su conexión a Internet";

    private MainActivity main;
    private DriverTripList list;
    private DriverMapMonitor monitor;
    private int passenger;
    /**
     * Id of the Trip record that passengerSelects creates; tripField and the message suffix checks
     * read it.
     */
    private String trip;
    /**
     * The trip's chat room name; toPassenger and sent read the messages in this room.
     */
    private String room;
    /**
     * Set before passengerSelects to give the Trip a TipoEjecutivo; left null, the field is not
     * written.
     */
    private String unit;

    @Before
    public void setUp() throws Exception {
        Host.bringUp();
        Host.seed();
        // Every test's driver is a Sedan, so a Trip whose unit is "Sedan" matches it.
        QBServer.updateRecord("Driver", (String) QBServer.records("Driver").get(0).get("_id"), Map.of("TipoEjecutivo", "Sedan"));
        Host.deviceAt(ORIGIN_LAT, ORIGIN_LON);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = StartFlowTest.login(main, "chofer1", "secreto1", DriverTripList.class);
    }

    /** The passenger's side: a Trip record and messages.App's private message that selects the driver. */
    private void passengerSelects(String payment) {
        passenger = QBServer.addUser("pasajera", "clave");
        Map<String, Object> p = new HashMap<>();
        p.put("Email", "pasajera@correo.example");
        p.put("Credito", "100");
        // Credito starts at 100, so the prepaid penalty test expects 100 − 35 = 65.00 afterwards.
        String passengerRecord = QBServer.putRecord("Passenger", passenger, p);
        // The first Driver record's user id, used for the room name and the select message.
        int driverId = (Integer) QBServer.records("Driver").get(0).get("user_id");
        Map<String, Object> t = new HashMap<>();
        t.put("PassengerID", String.valueOf(passenger));
        t.put("Origen", ORIGIN_LAT + "," + ORIGIN_LON);
        t.put("Destino", "19.4400,-99.1500");
        t.put("DireccionOrigen", "Origen Calle Uno 10, Centro");
        t.put("DireccionDestino", "Destino Avenida Dos 20, Roma");
        t.put("FormaPago", payment);
        t.put("MontoEstimado", "120");
        t.put("PassengerCOID", passengerRecord);
        t.put("PassengerCredit", "100");
        t.put("PassengerMovil", "5559876543");
        t.put("ConectasClient", "cus_1");
        t.put("ConectaId", "card_1");
        if (unit != null) {
            t.put("TipoEjecutivo", unit);
        }
        trip = QBServer.putRecord("Trip", passenger, t);
        room = App.QB_APP_ID_Str + "_" + trip + driverId + passenger + "@muc.chat.quickblox.com";
        Map<String, Object> chat = new HashMap<>();
        chat.put("PrivateGroupChat", room);
        // The Trip carries the same room name that the tests read messages from.
        QBServer.updateRecord("Trip", trip, chat);
        ((com.galnenix.ttappdriver.messages.App) main.getApplication())
                .sendPassengerSelectDriverMessages(trip, String.valueOf(passenger), String.valueOf(driverId));
        Host.idle();
        // The select message must close the trip list before the trip screen is taken from main.
        assertTrue(list.isFinishing());
        Host.back(main, list);
        monitor = Host.next(main, DriverMapMonitor.class);
    }

    /** The device's next fix reaches the trip screen, which asks for the route to the passenger. */
    private void fixNearTheOrigin() throws InterruptedException {
        Host.deviceAt(ORIGIN_LAT + 0.01, ORIGIN_LON);
        // Two polylines are the wait's end here; after an earlier map click the map test waits for
        // three instead.
        Host.waitFor(() -> map().getPolylines().size() == 2);
    }

    /** The server's Trip has the step's date from minutes ago; the screen reads it on reconnecting, then opens again. */
    private void reopen(String step, int minutesAgo) {
        // 60000L makes the product a long, so minutesAgo × 60000 is done in long arithmetic; 10
        // minutes puts the step 600000 ms in the past.
        QBServer.updateRecord("Trip", trip, Map.of(step, new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() - minutesAgo * 60000L))));
        say("Reconnected");
        // monitor now refers to a newly built screen that reads the updated Trip, not the one that
        // received Reconnected.
        monitor = Robolectric.buildActivity(DriverMapMonitor.class).setup().get();
        Host.idle();
    }

    private GoogleMap map() {
        return ((MapFragment) monitor.getFragmentManager().findFragmentById(R.id.fragment_mapa_mapa)).getMap();
    }

    private String text(int id) {
        return ((TextView) monitor.findViewById(id)).getText().toString();
    }

    private Object tripField(String name) {
        return QBServer.getRecord("Trip", trip).get(name);
    }

    private List<String> toPassenger() {
        return QBServer.roomMessages(room);
    }

    /** The last message sent into the trip's room that starts with the prefix. */
    private String sent(String prefix) {
        String found = null;
        for (String m : toPassenger()) {
            // Each match overwrites the previous one, so the last wins; for ["A1", "B", "A2"] and
            // prefix "A" the result is "A2", and it is null when nothing matches.
            found = m.startsWith(prefix) ? m : found;
        }
        return found;
    }

    private void say(String message) {
        Intent intent = new Intent(App.MESSAGE_DRIVER_MAP_MONITOR);
        // The message travels as an extra under the same key as the action; idling lets the
        // screen's receiver run before the caller asserts.
        intent.putExtra(App.MESSAGE_DRIVER_MAP_MONITOR, message);
        monitor.sendBroadcast(intent);
        Host.idle();
    }

    private void enterado() {
        // Closes the new-trip alert; the location test shows that location messages to the
        // passenger start only after this click.
        Host.click("Enterado");
    }

    @Test
    public void aTripHandedOverByChatOpensTheTripScreen() throws Exception {
        passengerSelects("Efectivo");
        // Selecting the driver writes the trip id into the Driver record's Trip_ID.
        assertEquals(trip, QBServer.records("Driver").get(0).get("Trip_ID"));
        assertEquals(App.STATE_DRIVER_MAP_MONITOR, App.getIntSharedPreference(main, App.STATE));
        // MontoEstimado "120" is shown as a double, 120.0, followed by FormaPago on the next line.
        assertEquals("Monto: 120.0\nEfectivo", text(R.id.txtMonto));
        List<String> titles = new ArrayList<>();
        for (Marker m : map().getMarkers()) {
            titles.add(m.getTitle());
        }
        assertEquals(List.of("ORIGEN", "DESTINO"), titles);
        fixNearTheOrigin();
        // The first device fix adds a third marker after ORIGEN and DESTINO.
        assertEquals("Mi Ubicacion", map().getMarkers().get(2).getTitle());

        assertTrue(Host.dialog().contains("Ha recibido una solicitud de viaje"));
        Vibrator vibrator = (Vibrator) monitor.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        enterado();
        assertTrue(App.getBooleanSharedPreference(monitor, App.NEW_TRIP_ALERT_READ));
        // After Enterado the driver's travel state is 2; finishing or a passenger cancel brings it
        // back to 0.
        assertEquals(2, UserController.staticDriver.getTravelState());
    }

    @Test
    public void arriveOnlyNearTheOriginThenBoard() throws Exception {
        passengerSelects("Efectivo");
        enterado();
        fixNearTheOrigin();
        // 0.1° of latitude north of the origin, about 11 km, which is too far for arrival.
        Host.deviceAt(19.5326, -99.1332);
        // Lets a 15-second tick pass so the screen takes the new fix before the click.
        Host.later(15);
        monitor.findViewById(R.id.Button03).performClick();
        assertEquals("No estás suficientemente cerca del usuario", ShadowToast.getTextOfLatestToast());
        // A refused arrival writes no arrival date.
        assertNull(tripField("FechaTaxiLlego"));

        Host.deviceAt(ORIGIN_LAT + 0.01, ORIGIN_LON);
        Host.later(15);
        monitor.findViewById(R.id.Button03).performClick();
        Host.idle();
        assertNotNull(tripField("FechaTaxiLlego"));
        // The arrival message ends with "," followed by the trip id.
        assertTrue(sent("Tapp Tapp! Tu taxi ha llegado").endsWith("," + trip));
        QBEvent push = QBServer.events().get(QBServer.events().size() - 1);
        // The last push goes to the passenger alone; its user id list prints as just that id.
        assertEquals(String.valueOf(passenger), push.getUserIds().toString());
        // The cancel countdown starts at five minutes and reads 4:59 by the time it is checked.
        assertEquals("4:59", text(R.id.txtCancelTimer));
        assertEquals(View.VISIBLE, monitor.findViewById(R.id.Button01).getVisibility());

        monitor.findViewById(R.id.Button01).performClick();
        Host.idle();
        assertNotNull(tripField("FechaAbordaje"));
        assertTrue(sent("PassengerOnBoard").endsWith("," + trip));
        assertEquals(View.VISIBLE, monitor.findViewById(R.id.Button02).getVisibility());
    }

    private void finish() throws Exception {
        // Arrive, board, finish, then confirm; the device must already be near the origin or the
        // arrival click is refused.
        monitor.findViewById(R.id.Button03).performClick();
        monitor.findViewById(R.id.Button01).performClick();
        Host.idle();
        monitor.findViewById(R.id.Button02).performClick();
        Host.click("Aceptar");
        // Either outcome ends the wait, so the failing-service test can use the same helper.
        Host.waitFor(() -> Host.dialog().contains("El viaje ha finalizado") || ShadowToast.showedToast(NOT_FINISHED));
    }

    @Test
    public void aReopenedExecutiveTripCancelsAfterTheWaitAndBillsItsRideMinutes() throws Exception {
        unit = "Sedan";
        passengerSelects("Efectivo");
        enterado();
        fixNearTheOrigin();
        Host.later(15);
        monitor.findViewById(R.id.Button03).performClick();
        // An arrival date 10 minutes old is past the five-minute wait, so the timer shows 0:00 and
        // cancelling is allowed at once.
        reopen("FechaTaxiLlego", 10);
        assertEquals("0:00", text(R.id.txtCancelTimer));
        monitor.findViewById(R.id.Button04).performClick();
        assertTrue(Host.dialog().contains("Está seguro que desea cancelar el viaje"));
        Host.click("No");
        monitor.findViewById(R.id.Button01).performClick();
        Host.idle();
        // A boarding date 20 minutes old; the $200.0 to process comes from these ride minutes for
        // a Sedan, not from the estimated 120.
        reopen("FechaAbordaje", 20);
        monitor.findViewById(R.id.Button02).performClick();
        assertTrue(Host.dialog().contains("Monto a Procesar: $200.0"));
    }

    @Test
    public void whenTheFinishServiceFailsTheDriverCanFinishAgain() throws Exception {
        EndpointServer.setFinishFails(true);
        passengerSelects("Efectivo");
        enterado();
        fixNearTheOrigin();
        Host.later(15);
        finish();
        assertTrue(ShadowToast.showedToast(NOT_FINISHED));
        // No dialog remains after the failure, so the finish button can be used again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        EndpointServer.setFinishFails(false);
        // Without this reset, the old failure toast would end the second finish's wait at once.
        ShadowToast.reset();
        finish();
        assertEquals("Pagado", tripField("ValidacionPagado"));
    }

    @Test
    public void aCashTripFinishesBackToTheTripListWithItsEarnings() throws Exception {
        // Ganancia reads cash/prepaid/card/total, as the earnings dialog at the end shows.
        QBServer.updateRecord("Driver", (String) QBServer.records("Driver").get(0).get("_id"),
                Map.of("Ganancia", "150.5/20.0/30.0/200.5"));
        passengerSelects("Efectivo");
        enterado();
        fixNearTheOrigin();
        Host.later(15);
        // a zone where it is now 18:xx, so a 12-hour clock would write 06
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((30 - LocalTime.now(ZoneOffset.UTC).getHour()) % 24 - 12)));
        finish();
        assertEquals("Pagado", tripField("ValidacionPagado"));
        // The first 13 characters, "dd/MM/yyyy HH", must give the 24-hour hour, 18, rather than
        // 06.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH").format(new Date()), ((String) tripField("FechaFinal")).substring(0, 13));
        // Null restores the system's default zone for the remaining steps.
        TimeZone.setDefault(null);
        Host.click("Aceptar");
        Host.click("Aceptar");
        assertTrue(monitor.isFinishing());
        // The screen's result carries the next state under "activity"; the close_window test
        // expects STATE_DO_NOTHING instead.
        assertEquals(App.STATE_FINISHED_TRAVEL, shadowOf(monitor).getResultIntent().getIntExtra("activity", -1));
        Host.back(main, monitor);
        // The finished message holds the trip id between commas.
        assertTrue(sent("El viaje ha finalizado.").contains("," + trip + ","));
        assertEquals(0, UserController.staticDriver.getTravelState());
        list = Host.next(main, DriverTripList.class);
        // The 120 cash fare is added to cash (150.5 + 120 = 270.5) and to the total (200.5 + 120 =
        // 320.5); prepaid and card are unchanged.
        assertEquals("270.5/20.0/30.0/320.5", QBServer.records("Driver").get(0).get("Ganancia"));
        list.findViewById(R.id.btn_perfil).performClick();
        assertEquals("320.5", ((TextView) list.findViewById(R.id.txtGananciaItem)).getText().toString());
        list.findViewById(R.id.relativeGanancia).performClick();
        assertTrue(Host.dialog().contains("Efectivo: 270.5\nPrepago: 20.0\nTarjeta: 30.0\nGanancia total: 320.5"));

        Host.destroy(monitor);
        ShadowLog.clear();
        Host.later(30);
        // Once the screen is destroyed, 30 seconds of ticks must log nothing containing "HANDLER".
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("HANDLER")));
    }

    /** A cash trip ends while its earnings can't be read; the trip list comes back all the same. */
    private void finishWithUnreadableEarnings(String failingQueries) throws Exception {
        passengerSelects("Efectivo");
        enterado();
        fixNearTheOrigin();
        Host.later(15);
        finish();
        Host.click("Aceptar");
        Host.click("Aceptar");
        // A Ganancia with two parts instead of four, written just before the return to the trip
        // list.
        QBServer.updateRecord("Driver", (String) QBServer.records("Driver").get(0).get("_id"), Map.of("Ganancia", "9.5/9.5"));
        // null leaves every query working; "Driver" is passed by the failed-earnings test.
        QBServer.failQueries(failingQueries);
        Host.back(main, monitor);
        assertEquals(0, UserController.staticDriver.getTravelState());
        Host.next(main, DriverTripList.class);
    }

    @Test
    public void aTwoPartGananciaAtTheEndStillReturnsToTheTripList() throws Exception {
        finishWithUnreadableEarnings(null);
        // The four earnings must add up to exactly 9.5 + 9.5 = 19.0, since the delta is 0.
        assertEquals(9.5 + 9.5, UserController.staticDriver.getGananciaEfectivo() + UserController.staticDriver.getGananciaPrepago()
                + UserController.staticDriver.getGananciaTCTD() + UserController.staticDriver.getGananciaTotal(), 0);
    }

    @Test
    public void aFailedEarningsQueryAtTheEndStillReturnsToTheTripList() throws Exception {
        finishWithUnreadableEarnings("Driver");
    }

    @Test
    public void anUnpaidCardTripEndsPending() throws Exception {
        passengerSelects("TCTD");
        enterado();
        fixNearTheOrigin();
        Host.later(15);
        finish();
        assertTrue(ShadowToast.showedToast("Hubo un problema al procesar el pago"));
        assertEquals("Pendiente", tripField("ValidacionPagado"));
        assertEquals(125.98, ((Number) tripField("MontoFinal")).doubleValue(), 0.001);
    }

    @Test
    public void aPaidCardTripEndsPaid() throws Exception {
        EndpointServer.setPaymentPaid(true);
        passengerSelects("TCTD");
        enterado();
        fixNearTheOrigin();
        Host.later(15);
        finish();
        assertEquals("Pagado", tripField("ValidacionPagado"));
    }

    /** Arrives, lets the countdown run out and cancels; the passenger's penalty is pending. */
    private void cancelAfterTheCountdown(String payment) throws Exception {
        passengerSelects(payment);
        enterado();
        fixNearTheOrigin();
        Host.later(15);
        monitor.findViewById(R.id.Button03).performClick();
        Host.idle();
        // The cancel button stays hidden while the countdown runs.
        assertEquals(View.INVISIBLE, monitor.findViewById(R.id.Button04).getVisibility());
        // 305 seconds is past the 300-second countdown.
        Host.later(305);
        assertEquals("0:00", text(R.id.txtCancelTimer));
        monitor.findViewById(R.id.Button04).performClick();
        Host.click("Si");
        // A cancel by the driver is recorded as CancelarOperador, together with an end date.
        assertEquals("CancelarOperador", tripField("StatusFinalizacion"));
        assertNotNull(tripField("FechaFinal"));
        assertTrue(sent("DriverCancelTrip").endsWith("," + trip));
        assertTrue(Host.dialog().contains("Cancelación exitosa"));
        Host.click("Continuar");
    }

    @Test
    public void afterTheCountdownTheDriverCancelsAndThePrepaidPassengerIsPenalised() throws Exception {
        cancelAfterTheCountdown("Prepago");
        assertTrue(ShadowToast.showedToast("La cancelación del viaje ha sido registrada"));
        assertEquals("Pagado", tripField("ValidacionPagado"));

        Host.click("será registrada la penalización", "Continuar");
        // The 35 penalty is taken from the passenger's credit of 100.
        assertEquals("65.00", QBServer.records("Passenger").get(0).get("Credito"));
        // The penalty counts as prepaid earnings and as the total.
        assertEquals("0.0/35.0/0.0/35.0", QBServer.records("Driver").get(0).get("Ganancia"));
    }

    @Test
    public void theCardPassengersPenaltyIsChargedThenTheTripFinishes() throws Exception {
        cancelAfterTheCountdown("TCTD");
        Host.click("será registrada la penalización", "Continuar");
        // The wait lasts until the charge attempt writes a final amount above the 35 penalty.
        Host.waitFor(() -> ((Number) tripField("MontoFinal")).doubleValue() > 35);
        assertTrue(ShadowToast.showedToast("Hubo un problema al procesar el pago"));
        assertTrue(Host.dialog().contains("El viaje ha finalizado"));
        assertEquals("CancelarOperador", tripField("StatusFinalizacion"));
        assertEquals("Pendiente", tripField("ValidacionPagado"));
        assertEquals(35.0, ((Number) tripField("Monto")).doubleValue(), 0.001);
        assertEquals(38.51, ((Number) tripField("MontoFinal")).doubleValue(), 0.001);
        // A penalty that remains Pendiente adds nothing to the driver's earnings.
        assertEquals("0.0/0.0/0.0/0.0", QBServer.records("Driver").get(0).get("Ganancia"));
    }

    @Test
    public void theTripScreenButtons() throws Exception {
        passengerSelects("Efectivo");
        enterado();
        fixNearTheOrigin();
        monitor.findViewById(R.id.buttonCall).performClick();
        Intent call = Host.started(monitor);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes to the Trip's PassengerMovil.
        assertEquals("tel:5559876543", call.getDataString());

        monitor.findViewById(R.id.btnDestino).performClick();
        assertEquals(View.VISIBLE, monitor.findViewById(R.id.nav_drawer).getVisibility());
        // The drawer shows the phone number, the payment method and the destination, whose address
        // is split at its comma.
        assertTrue(Host.screen(monitor).contains("5559876543\nEfectivo\nDestino:  Avenida Dos 20\n Roma\n"));
        // Opening the drawer centres the camera on the destination's latitude, 19.44.
        assertEquals(19.44, map().getCameraPosition().target.latitude, 1e-9);
        monitor.findViewById(R.id.btnVerOrigen).performClick();
        assertEquals("Origen:  Calle Uno 10\n Centro", text(R.id.txtAddress));
        assertEquals(ORIGIN_LAT, map().getCameraPosition().target.latitude, 1e-9);
        monitor.findViewById(R.id.exitNav).performClick();
        assertEquals(View.GONE, monitor.findViewById(R.id.nav_drawer).getVisibility());
        assertEquals(View.VISIBLE, monitor.findViewById(R.id.Button03).getVisibility());

        monitor.findViewById(R.id.btn_perfil).performClick();
        assertTrue(Host.dialog().contains("¿Desea llamar al Centro de Atención a Cliente de TappTaxi?"));
    }

    @Test
    public void theMapClickAndTheLocationWorkBeforeAndAfterTheRoutesAreDrawn() throws Exception {
        passengerSelects("Efectivo");
        enterado();
        // A map click before any route is drawn already turns traffic on.
        map().performMapClick(null);
        assertTrue(map().isTrafficEnabled());
        Host.later(15);
        // Before the first fix there is no route, so the suggested route sent to the passenger is
        // empty.
        assertTrue(sent("{\"Header\":\"DriverSendLocation\"").contains("\"RutaSugerida\":[]"));
        Host.deviceAt(ORIGIN_LAT + 0.01, ORIGIN_LON);
        Host.waitFor(() -> map().getPolylines().size() == 3);
        map().performMapClick(null);
        assertTrue(map().isTrafficEnabled());
        map().performMapClick(null);
        assertFalse(map().isTrafficEnabled());
    }

    @Test
    public void theLocationGoesToThePassengerEvery15SecondsAfterEnterado() throws Exception {
        passengerSelects("Efectivo");
        fixNearTheOrigin();
        Host.later(15);
        // A tick before Enterado sends nothing to the passenger's room.
        assertTrue(toPassenger().isEmpty());
        enterado();
        Host.later(15);
        // Each 15-second tick after Enterado adds exactly one location message.
        assertEquals(1, toPassenger().size());
        assertTrue(toPassenger().get(0).startsWith("{\"Header\":\"DriverSendLocation\",\"Nombre\":\"Juan\""));
        assertTrue(toPassenger().get(0).contains("\"RutaSugerida\":[{"));
        Host.later(15);
        assertEquals(2, toPassenger().size());
    }

    @Test
    public void theTripScreenAnswersItsMessages() throws Exception {
        passengerSelects("Efectivo");
        enterado();
        fixNearTheOrigin();
        say("NoInternet");
        assertTrue(Host.dialog().contains("No tienes conexión a internet"));

        Map<String, Object> cancelled = new HashMap<>();
        cancelled.put("FechaFinal", "2026/12/16 10:00:00");
        QBServer.updateRecord("Trip", trip, cancelled);
        say("Reconnected");
        // Any FechaFinal found on reconnecting makes the screen report a cancel by the passenger.
        assertTrue(Host.dialog().contains("El pasajero ha cancelado el viaje, no se registrará ninguna penalización"));

        say("close_window");
        assertTrue(monitor.isFinishing());
        assertEquals(App.STATE_DO_NOTHING, shadowOf(monitor).getResultIntent().getIntExtra("activity", -1));
    }

    @Test
    public void thePassengerCancels() throws Exception {
        passengerSelects("Efectivo");
        enterado();
        fixNearTheOrigin();
        QBServer.sendPrivateMessage(passenger, (Integer) QBServer.records("Driver").get(0).get("user_id"),
                "Viaje cancelado," + trip);
        Host.idle();
        assertEquals(0, UserController.staticDriver.getTravelState());
        assertTrue(Host.dialog().contains("El pasajero ha cancelado el viaje, no se registrará ninguna penalización"));
    }
}
