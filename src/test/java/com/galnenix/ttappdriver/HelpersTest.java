/*
 * Drives the app's helper classes under Robolectric and checks what they leave behind. Each test
 * first calls Host.bringUp to reset the endpoint and QuickBlox replacements and UserController's
 * static fields. The asynchronous helpers report back through listeners that fill a one-slot
 * array, which take() polls on the main looper. The chat, dialog and screen tests read their
 * results from QBServer, ShadowDialog and the activity shadows.
 */
package com.galnenix.ttappdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galnenix.ttappdriver.activities.LoginActivity;
import com.galnenix.ttappdriver.activities.MainActivity;
import com.galnenix.ttappdriver.activities.Promos;
import com.galnenix.ttappdriver.activities.Refactor.FatalErrorActivity;
import com.galnenix.ttappdriver.activities.Refactor.UserController;
import com.galnenix.ttappdriver.conekta.Client;
import com.galnenix.ttappdriver.conekta.CreateCard;
import com.galnenix.ttappdriver.conekta.Customer;
import com.galnenix.ttappdriver.conekta.Payment;
import com.galnenix.ttappdriver.conekta.TripCancelation;
import com.galnenix.ttappdriver.conekta.TripReservation;
import com.galnenix.ttappdriver.customobjects.adapter.NoteListAdapter;
import com.galnenix.ttappdriver.messages.App;
import com.galnenix.ttappdriver.objects.ConektaClientFromJSON;
import com.galnenix.ttappdriver.objects.DriverInfo;
import com.galnenix.ttappdriver.objects.GoogleDirectionsHelper;
import com.galnenix.ttappdriver.objects.UserInfo;
import com.galnenix.ttappdriver.operations.StateInfoManager;
import com.galnenix.ttappdriver.user.helper.DataHolder;
import com.google.android.gms.maps.model.LatLng;
import com.quickblox.QBServer;
import com.quickblox.chat.QBChatService;
import com.quickblox.messages.model.QBEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The helpers other screens call, through the app's own code and the replacements. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void stateInfoManagerSavesAndRestoresTheDriver() throws Exception {
        Context ctx = Host.bringUp();
        // With no driver, guardarEstado returns false and writes nothing, so the DriverJSON
        // preference is still absent afterwards.
        assertFalse(StateInfoManager.guardarEstado(ctx)); // staticDriver null: "null" is too short
        assertNull(com.galnenix.ttappdriver.activities.App.getStringSharedPreference(ctx, "DriverJSON"));
        UserController.staticDriver = new DriverInfo(RulesTest.co("Driver", "Nombre", "Ana", "Placas", "ABC-123",
                "Ganancia", "10.5/2/3/15.5"));
        // The driver has no equals method to compare with, so its toString form serves as the
        // fingerprint that recuperarEstado must reproduce.
        String saved = UserController.staticDriver.toString();
        assertTrue(StateInfoManager.guardarEstado(ctx));
        UserController.staticDriver = null;
        // Clearing the static driver before the second save shows that a refused save leaves the
        // earlier JSON in place for recuperarEstado to read.
        assertFalse(StateInfoManager.guardarEstado(ctx)); // refused, the saved driver stays
        assertTrue(StateInfoManager.recuperarEstado(ctx));
        assertEquals(saved, UserController.staticDriver.toString());
    }

    @Test
    public void userInfoKeepsTheSignedInPassenger() throws Exception {
        Context ctx = Host.bringUp();
        // A second UserInfo built on the same context must read back the values saveUser stored,
        // rather than the first object's fields.
        UserInfo user = new UserInfo(ctx);
        user.setUserId("1001");
        user.setLogin("pasajera1");
        user.setPassword("clave1");
        user.saveUser();
        user = new UserInfo(ctx);
        assertEquals(Arrays.asList("1001", "pasajera1", "clave1"), Arrays.asList(user.getUserId(), user.getLogin(), user.getPassword()));
        user.clear(); // the profile file emptied: the App preferences' copy remains
        assertEquals("1001", new UserInfo(ctx).getUserId());
    }

    /** Waits for the listener to fill the box, then empties it for the next answer. */
    static <T> T take(T[] box) throws InterruptedException {
        // Host.waitFor idles the main looper and sleeps 20 ms per round, for at most 750 rounds
        // (about 15 s). If no answer arrives in that time, the loop ends and take returns null.
        Host.waitFor(() -> box[0] != null);
        T answer = box[0];
        // Emptying the slot lets the next request's reply be told apart from this one when several
        // calls share the box.
        box[0] = null;
        return answer;
    }

    @Test
    public void conektaCustomerCardAndPayment() throws Exception {
        Host.bringUp();
        // Every listener below writes to this one slot, so each take() must come before the next
        // request is made.
        JSONObject[] got = new JSONObject[1];
        Customer customer = new Customer();
        // Both the create and the download listeners are registered on the same Customer before
        // the static create call sends the request.
        customer.onCreateCustomerListener(r -> got[0] = r);
        customer.onDownloadConektaClientListener(r -> got[0] = r);
        Customer.create(new Client("Łucja Núñez", "ana@correo.example", "5512345678"));
        new Customer().onDownloadConektaClientListener(r -> got[0] = r); // another screen's, before the reply
        JSONObject created = take(got);
        String id = created.getString("id");
        assertEquals("Łucja Núñez", created.getString("name"));
        CreateCard card = new CreateCard();
        card.onCreateCreateCardListener(r -> got[0] = r);
        card.create("tok_prueba", id);
        JSONObject added = take(got);
        assertEquals(id, added.getString("customer_id"));
        // download is static; the Customer built next is created after the request has been sent,
        // and the reply is still picked up.
        Customer.download(id);
        new Customer();
        JSONObject found = take(got);
        // Adding a card is expected to make it the customer's default, so the card id comes back
        // as default_card_id.
        assertEquals(added.getString("id"), found.getString("default_card_id"));
        found.remove("phone"); // a customer who gave no phone
        // Without the phone key the JSON can still be read into a ConektaClientFromJSON. The
        // default card comes through, while the card list stays empty.
        ConektaClientFromJSON client = new ConektaClientFromJSON(found);
        assertEquals(added.getString("id"), client.getDefault_card());
        assertTrue(client.getCards().isEmpty());

        Payment payment = new Payment();
        payment.onCreatePaymentListener(r -> got[0] = r);
        String charge = "{\"clientId\":\"" + id + "\",\"monto\":105.4}";
        payment.create(charge);
        // The replacement server answers unpaid until setPaymentPaid(true). The same charge body
        // is then sent again, and the second reply is paid.
        assertFalse(take(got).getBoolean("paid"));
        endpoints.EndpointServer.setPaymentPaid(true);
        payment.create(charge);
        assertTrue(take(got).getBoolean("paid"));
    }

    @Test
    public void conektaTripReservationThenCancelation() throws Exception {
        Host.bringUp();
        String[] got = new String[1];
        TripReservation reservation = new TripReservation();
        reservation.onCreateTripReservationListener(r -> got[0] = r);
        // The replies reach the listeners as raw strings, so each one is parsed into a JSONObject
        // before it is checked.
        reservation.create("{\"tripID\":\"trip42\",\"monto\":80}");
        assertEquals("Reservado", new JSONObject(take(got)).getString("status"));
        TripCancelation cancelation = new TripCancelation();
        cancelation.onCreateTripCancelationListener(r -> got[0] = r);
        // The cancelation body carries no monto. The 80 in its answer can therefore only come from
        // the reservation stored under trip42.
        cancelation.create("{\"tripID\":\"trip42\",\"motivo\":\"pasajero\"}");
        JSONObject answer = new JSONObject(take(got));
        assertEquals("Cancelado", answer.getString("status"));
        assertEquals(80, answer.getInt("monto")); // the same reservation
    }

    @Test
    public void directionsHelperGivesMinutesAndAmount() throws Exception {
        Host.bringUp();
        GoogleDirectionsHelper helper = new GoogleDirectionsHelper();
        // 0.09° of latitude ≈ 10 km: 1201 s at 30 km/h, "20 mins"
        helper.doGoogleDirectionsRequest(new LatLng(19.40, -99.13), new LatLng(19.49, -99.13));
        // Zero means no answer yet, so the loop runs until the request has filled in the estimate.
        Host.waitFor(() -> helper.getTiempoEstimado() != 0);
        assertEquals(20, helper.getTiempoEstimado());
        // The amount is eight times the minutes in both cases: 20 minutes give 160, and 100
        // minutes give 800.
        assertEquals(160, helper.getMontoEstimado());
        GoogleDirectionsHelper longer = new GoogleDirectionsHelper();
        longer.doGoogleDirectionsRequest(new LatLng(19.40, -99.13), new LatLng(19.85, -99.13)); // ≈ 50 km: "1 hour 40 mins"
        Host.waitFor(() -> longer.getTiempoEstimado() != 0);
        // "1 hour 40 mins" becomes 60 + 40 = 100 minutes, so hours are counted as well as minutes.
        assertEquals(100, longer.getTiempoEstimado());
        assertEquals(800, longer.getMontoEstimado());
    }

    @Test
    public void noteListAdapterShowsDataHolderRows() {
        Context ctx = RuntimeEnvironment.getApplication();
        DataHolder holder = DataHolder.getDataHolder();
        // DataHolder is a singleton that keeps its notes across tests. Counts and positions are
        // therefore measured from the size it had on entry.
        int first = holder.getNoteListSize();
        // Of the eleven arguments, the first three do not appear in the row; the row shows the
        // other eight in order.
        holder.addNote("t", "s", "d", "Ana", "Ruiz", "Paz", "ana1", "pw1", "ana@x.example", "551", "10");
        holder.addNote("t", "s", "d", "Luis", "Mora", "Gil", "luis2", "pw2", "luis@x.example", "552", "20");
        NoteListAdapter adapter = new NoteListAdapter(ctx);
        assertEquals(first + 2, adapter.getCount());
        FrameLayout parent = new FrameLayout(ctx);
        View row = adapter.getView(first, null, parent);
        assertEquals("Ana Ruiz Paz ana1 pw1 ana@x.example 551 10", texts(row));
        // Passing the row back as convertView must return that same view with the second note's
        // texts written over the first's.
        assertEquals(row, adapter.getView(first + 1, row, parent)); // a recycled row is rewritten
        assertEquals("Luis Mora Gil luis2 pw2 luis@x.example 552 20", texts(row));
    }

    /**
     * Joins the texts of the row's eight fields with single spaces. trim drops the leading space,
     * and a missing id ends in a NullPointerException.
     */
    private static String texts(View row) {
        int[] ids = {R.id.note_textview, R.id.status_textview, R.id.textView2, R.id.textView4, R.id.textView6,
                R.id.textView8, R.id.textView10, R.id.textView12};
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            sb.append(' ').append(((TextView) row.findViewById(id)).getText());
        }
        return sb.toString().trim();
    }

    @Test
    public void passengerSelectDriverGoesByPrivateChatAndPush() throws Exception {
        Host.bringUp();
        int passenger = QBServer.addUser("pasajero1", "clave1");
        int driver = QBServer.addUser("chofer9", "clave9");
        App app = (App) RuntimeEnvironment.getApplication();
        // Ids go in as strings, and the chat is not logged in at this point.
        app.sendPassengerSelectDriverMessages("trip7", "" + passenger, "" + driver);
        Host.idle();
        assertTrue(QBServer.privateMessages(driver).isEmpty()); // chat not logged in: only the push
        // The push goes to the driver alone and carries the selection keyword, even though no
        // private message could be sent.
        QBEvent push = QBServer.events().get(0);
        assertEquals(Collections.singletonList(driver), new ArrayList<>(push.getUserIds()));
        assertTrue(push.getMessage().contains("HasSidoSeleccionado"));

        RulesTest.chatLogin("pasajero1", "clave1");
        app.sendPassengerSelectDriverMessages("trip7", "" + passenger, "" + driver);
        Host.idle();
        List<String> sent = QBServer.privateMessages(driver);
        // The room name is the app id, "_", the trip id, then the driver and passenger ids with no
        // separator. The message must name it with the "@muc." suffix.
        String room = com.galnenix.ttappdriver.activities.App.QB_APP_ID_Str + "_trip7" + driver + passenger;
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).startsWith("{HasSidoSeleccionado") && sent.get(0).contains(room + "@muc."));
        // One push per call is expected, so the two calls leave two events, and only the logged-in
        // call adds a private message.
        assertEquals(2, QBServer.events().size());
    }

    @Test
    public void generalDialogShowsItsTextAndContinuarLogsIntoTheChat() throws Exception {
        Host.bringUp();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        App app = (App) RuntimeEnvironment.getApplication();
        // The dialog is built on this activity, which is why it is set as the app's context before
        // mostrarDialogoGeneral.
        app.setContexto(activity);
        app.mostrarDialogoGeneral("Se perdió la conexión con el chat");
        // Host.dialog gives the visible texts one per line: the message first, then the button.
        assertEquals("Se perdió la conexión con el chat\nContinuar\n", Host.dialog());
        app.USER_INFO.setUserId(""); // no user id yet: the checker's login can't start
        app.startSessionCheckHandler();
        // With an empty user id the checker does not begin a chat login, so isLoggingToChat stays
        // false.
        assertFalse(app.isLoggingToChat);
        app.USER_INFO.setUserId("" + QBServer.addUser("pasajero1", "clave1"));
        app.USER_INFO.setUsernameCompleto("pasajero1");
        app.USER_INFO.setPasswordCompleto("clave1");
        // Host.click presses the button and idles the looper, so the login and the hiding of the
        // loading dialog have both finished by the next check.
        Host.click("Continuar");
        assertTrue(QBChatService.getInstance().isLoggedIn());
        assertFalse(app.dialogLoading.isShowing());
    }

    @Test
    public void passengerSideTripRoomAndSound() throws Exception {
        Host.bringUp();
        QBServer.addUser("pasajero1", "clave1");
        int driver = QBServer.addUser("chofer9", "clave9");
        RulesTest.chatLogin("pasajero1", "clave1");
        // The no-op executor drops every AsyncTask, so the join below must succeed without the
        // manager's background work.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the manager's background task has not run yet
        App app = (App) RuntimeEnvironment.getApplication();
        app.createTripGroupChatManager();
        String room = "app_5e07@muc.chat.quickblox.com";
        app.joinToTripGroupChat(room);
        Host.idle();
        // Host.idle after the join lets the joined state settle before it is checked.
        assertTrue(app.groupChatManagerImplTrip.isChatRoomJoined());
        QBServer.sendRoomMessage(room, driver, "Tapp Tapp! Tu taxi ha llegado"); // reaches no listener
        Host.idle();
        app.setOnTrip(true, "" + driver); // no slot holds that passenger
        assertTrue(app.getOnTrip());
        MediaPlayer[] player = new MediaPlayer[1];
        // The create listener catches the MediaPlayer made by playSoundOfMessage. Host.bringUp
        // registered the raw sounds' media info so that the player can start.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        app.playSoundOfMessage(App.Enum_MessageType.kAskForTripMessageType, app);
        assertTrue(player[0].isPlaying());
    }

    @Test
    public void promosOpensOnlyAfterImagesArray() throws Exception {
        // Without the images array, building Promos throws. This test does not call Host.bringUp,
        // so the app's promo state is the fresh one.
        assertThrows(RuntimeException.class, () -> Robolectric.buildActivity(Promos.class).setup());
        ((App) RuntimeEnvironment.getApplication()).initializePromoImagesArray(3);
        Promos promos = Robolectric.buildActivity(Promos.class).setup().get();
        Field images = Promos.class.getDeclaredField("imagesArray");
        images.setAccessible(true);
        // imagesArray is private and is read through reflection. Its size has to match the count
        // given to initializePromoImagesArray.
        assertEquals(3, ((List<?>) images.get(promos)).size());
    }

    @Test
    public void fatalErrorGoesBackToMainThenLogin() throws Exception {
        Host.bringUp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On setup MainActivity starts a screen for a result. Cancelling it is what makes
        // MainActivity start FatalErrorActivity next.
        ShadowActivity.IntentForResult splash = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(splash.intent, Activity.RESULT_CANCELED, null); // a cancelled screen
        Host.idle();
        FatalErrorActivity fatal = Host.next(main, FatalErrorActivity.class);
        // The restart button finishes the error screen with RESULT_OK, and its result extra
        // "activity" holds STATE_DO_NOTHING.
        fatal.findViewById(R.id.btnRestart).performClick();
        assertTrue(fatal.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(fatal).getResultCode());
        assertEquals(com.galnenix.ttappdriver.activities.App.STATE_DO_NOTHING, shadowOf(fatal).getResultIntent().getIntExtra("activity", -1));
        Host.back(main, fatal);
        // Host.next throws an AssertionError unless the next screen started for a result is
        // LoginActivity.
        Host.next(main, LoginActivity.class);
    }
}
