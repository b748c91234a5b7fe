/*
 * Robolectric tests that run the driver app with the QBServer and Host test helpers. They cover
 * location upload by UpdateLocationService, the periodic random security key, switching to SMS
 * mode when the chat connection drops and back on reconnection, and upload of the previous
 * connection log. Each test starts from the same seeded server and device position and logs in
 * through the real MainActivity when it needs a session. It then advances time with Host.idle and
 * Host.later and checks server records, shared preferences, sent SMS and logs.
 */
package com.galnenix.ttappdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.widget.Switch;

import com.android.internal.telephony.GsmAlphabet;
import com.galnenix.ttappdriver.activities.App;
import com.galnenix.ttappdriver.activities.DriverTripList;
import com.galnenix.ttappdriver.activities.MainActivity;
import com.galnenix.ttappdriver.activities.Refactor.UserController;
import com.galnenix.ttappdriver.messages.SMSReceiver;
import com.galnenix.ttappdriver.operations.UpdateLocationService;
import com.quickblox.QBServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The location service, the random key, SMS mode, reconnection and the connection log. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private MainActivity main;
    private DriverTripList list;

    @Before
    public void setUp() throws Exception {
        Host.bringUp();
        Host.seed();
        Host.deviceAt(19.4326, -99.1332);
    }

    /**
     * Builds MainActivity through its full lifecycle and logs in, expecting DriverTripList; tests
     * that need records or preferences in place at login set them before calling this.
     */
    private void online() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = StartFlowTest.login(main, "chofer1", "secreto1", DriverTripList.class);
    }

    /**
     * The tests assume the seeded server holds a single driver, and each call reads it fresh.
     */
    private static Map<String, Object> driver() {
        return QBServer.records("Driver").get(0);
    }

    /** An incoming SMS as the radio hands it over: one GSM SMS-DELIVER PDU. */
    private static Intent sms(String text) throws Exception {
        // The header bytes are fixed and only the text varies, packed in GSM 7-bit. The "pdus" and
        // "format" extras are what Telephony.Sms.Intents.getMessagesFromIntent reads, so
        // SMSReceiver parses this intent as it would a radio delivery.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[] {0x00, 0x04, 0x04, (byte) 0x81, 0x55, 0x05, 0x00, 0x00});
        pdu.write(new byte[] {0x62, 0x21, 0x61, 0x01, 0x00, 0x00, 0x00});
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(text));
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", new Object[] {pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        return intent;
    }

    /**
     * The intent data carries user, password and driver record id, separated by slashes, and
     * handleIntent runs the service's work synchronously. After the device moves, advancing 30
     * seconds must bring a second upload without a new intent.
     */
    @Test
    public void theLocationServiceUploadsTheDriversMoves() {
        String coid = (String) driver().get("_id");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateLocationService.class);
        intent.setData(Uri.parse("chofer1/secreto1/" + coid));
        Robolectric.buildIntentService(UpdateLocationService.class, intent).create().handleIntent();
        Host.idle();
        assertEquals("19.4326,-69.1332", driver().get("Location"));
        Host.deviceAt(19.5, -99.2);
        Host.later(30);
        assertEquals("19.5000,-69.2000", driver().get("Location"));
    }

    /**
     * The trip is linked as the driver's last trip before login. No key exists right after login;
     * one appears after 20 seconds with six digits (100000 to 999999). After another 20 seconds
     * the server again matches the local key, so each new key is uploaded.
     */
    @Test
    public void theRandomKeyChangesEvery20Seconds() {
        Map<String, Object> trip = new HashMap<>();
        trip.put("Origen", "19.4326,-99.1332");
        trip.put("Destino", "19.44,-99.15");
        trip.put("FechaFinal", "2026/12/15 10:00:00");
        Map<String, Object> lastTrip = new HashMap<>();
        lastTrip.put("Trip_ID", QBServer.putRecord("Trip", 0, trip));
        QBServer.updateRecord("Driver", (String) driver().get("_id"), lastTrip);
        online();
        assertNull(driver().get("RandomSecurityKey"));
        Host.later(20);
        int key = (Integer) driver().get("RandomSecurityKey");
        assertEquals(key, UserController.staticDriver.getRandomKey());
        assertTrue(key >= 100000 && key <= 999999);
        Host.later(20);
        assertEquals(UserController.staticDriver.getRandomKey(), driver().get("RandomSecurityKey"));
    }

    @Test
    public void withoutChatTheDriverGoesToSmsModeAndBackOnReconnection() throws Exception {
        online();
        Switch status = list.findViewById(R.id.switchStatus);
        // Losing the chat must switch the driver to SMS mode and turn the online switch off.
        QBServer.dropChatConnection();
        Host.idle();
        assertTrue(UserController.smsMode);
        assertFalse(status.isChecked());
        Host.later(20);
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5550000", sent.getDestinationAddress());
        // The payload is comma-separated: a tag, the driver's user_id, a third field that is not
        // checked, then the current random key.
        String[] parts = sent.getText().split(",");
        assertEquals("TappTaxiSMSDriverOFF", parts[0]);
        assertEquals(String.valueOf(driver().get("user_id")), parts[1]);
        assertEquals(String.valueOf(UserController.staticDriver.getRandomKey()), parts[3]);
        for (String result : new String[] {"SMS_SENT", "SMS_DELIVERED"}) { // the SMS's reports: their receivers go
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(result));
            Host.idle();
            assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(result)));
        }

        int passenger = QBServer.addUser("pasajera", "clave");
        Map<String, Object> trip = new HashMap<>();
        trip.put("PassengerID", String.valueOf(passenger));
        trip.put("Origen", "19.4326,-99.1332");
        trip.put("Destino", "19.44,-99.15");
        String tripId = QBServer.putRecord("Trip", passenger, trip);
        // The text follows the selection message format, with room name, passenger id and trip id;
        // receiving it must assign that trip to the driver while the chat is still down. The list
        // activity serves as the receiver's context.
        new SMSReceiver().onReceive(list, sms("HasSidoSeleccionado\"sala_" + tripId + "@muc,PassengedID:" + passenger
                + ",tripId:" + tripId + "\""));
        Host.idle();
        assertEquals(tripId, driver().get("Trip_ID"));

        QBServer.restoreChatConnection();
        Host.idle();
        assertFalse(UserController.smsMode);
        assertEquals(false, driver().get("ModeSMS"));
        ShadowLog.clear();
        // Sixteen seconds covers exactly one 15-second period, so exactly one ping log is expected
        // after the clear.
        Host.later(16);
        assertEquals(1, ShadowLog.getLogsForTag("PingManager").size()); // one chat check every 15 s
    }

    /**
     * The file's name becomes Fecha and its text becomes LogFileAsString. Stored times are in
     * milliseconds and are reported in seconds: connected = (60000 waiting + 30000 on trip) / 1000
     * = 90, disconnected = 10000 / 1000 = 10, trip = 30000 / 1000 = 30. After the upload, the
     * waiting time is reset to 0.
     */
    @Test
    public void yesterdaysConnectionLogIsUploaded() throws Exception {
        File yesterday = new File(RuntimeEnvironment.getApplication().getFilesDir(), "20200101");
        try (FileWriter w = new FileWriter(yesterday)) {
            w.write("{\"causa\":\"CM\",\"status\":\"C\",\"hora\":\"08:00:00\"}\n");
        }
        App.saveSharedPreference(RuntimeEnvironment.getApplication(), App.LAST_FILE_NAME, yesterday.getAbsolutePath());
        App.saveSharedPreference(RuntimeEnvironment.getApplication(), App.TRIP_WAITING_TIME, 60000L);
        App.saveSharedPreference(RuntimeEnvironment.getApplication(), App.ON_TRIP_TIME, 30000L);
        App.saveSharedPreference(RuntimeEnvironment.getApplication(), App.DISCONNECTED_TIME, 10000L);
        online();
        List<Map<String, Object>> logs = QBServer.records("LogConexiones");
        assertEquals(1, logs.size());
        assertEquals("20200101", logs.get(0).get("Fecha"));
        assertEquals("90", logs.get(0).get("TiempoConectado"));
        assertEquals("10", logs.get(0).get("TiempoDesconectado"));
        assertEquals("30", logs.get(0).get("TiempoViaje"));
        assertTrue(((String) logs.get(0).get("LogFileAsString")).contains("\"hora\":\"08:00:00\""));
        assertEquals(0L, App.getLongSharedPreference(list, App.TRIP_WAITING_TIME));
    }
}
