/*
 * Static helpers for a driver app: accent stripping, decimal rounding and card-commission math,
 * battery, charging and screen checks, SMS sending with result toasts, a local notification, and
 * QuickBlox writes to the current driver's "Driver" custom object. The class keeps no state of its
 * own. The three update methods read the object id from UserController.staticDriver, so that must
 * be set before they run. getMontoTotal is where aumentarComision and dosDecimales combine.
 */
package com.galnenix.ttappdriver.operations;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBSettings;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.galnenix.ttappdriver.R;
import com.galnenix.ttappdriver.activities.Refactor.UserController;

import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Utilidades {

    public static String stripAccents(String s) {
        if (s == null) {
            return null;
        }
        // Each character found in the accented list is swapped for the character at the same index
        // in the plain list, so "Ñandú" becomes "Nandu"; other characters are left as they are.
        char[] array = s.toCharArray();

        for (int index = 0; index < array.length; index++) {
            int pos = "ÁáÉéÍíÓóÚúÑñÜü".indexOf(array[index]);
            if (pos > -1) {
                array[index] = "AaEeIiOoUuNnUu".charAt(pos);
            }
        }
        return new String(array);
    }

    public static float dosDecimales(float f) {
        // US symbols make the formatted text use '.' as the decimal point, which Float.valueOf
        // needs to parse it back. The format uses DecimalFormat's default half-even rounding, so
        // 3.14159 becomes "3.14", then 3.14.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat twoDForm = new DecimalFormat("#.##",otherSymbols);
        return Float.valueOf(twoDForm.format(f));
    }

    public static double dosDecimales(double f) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat twoDForm = new DecimalFormat("#.##",otherSymbols);
        return Double.valueOf(twoDForm.format(f));
    }

    /**
     * Multiplies in double, then casts the result to float, so "100" gives 100 * 1.029 + 2.5 =
     * 105.4. Input that is not numeric throws NumberFormatException.
     */
    public static float aumentarComision(String montoString){
        float mondtoFloat = Float.valueOf(montoString);
        return (float) (mondtoFloat * 1.029 + 2.5);
    }

    public static String redondearCuatroDecimales(String stValor){
        // The default locale is used here, so a locale with a comma decimal separator gives
        // "1,2346". The replace at the end turns that into "1.2346". The pattern has no grouping,
        // so a comma can only be the decimal separator.
        DecimalFormat df = new DecimalFormat("#.####");
        df.setRoundingMode(RoundingMode.HALF_UP);
        // The input is parsed as a float, so precision beyond about seven significant digits is
        // lost before rounding.
        float f = Float.parseFloat(stValor);
        return df.format(f).replace(",",".");
    }

    public static String redondearCuatroDecimales(double dValor){
        DecimalFormat df = new DecimalFormat("#.####");
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(dValor).replace(",",".");
    }

    public static double redondearDoubleCuatroDecimales(double dValor){
        DecimalFormat df = new DecimalFormat("#.####");
        df.setRoundingMode(RoundingMode.HALF_UP);
        // Formats and parses back so the double keeps at most four half-up decimals, for example
        // 2.71828 gives 2.7183.
        double doubleResult = Double.parseDouble(df.format(dValor).replace(",","."));
        return doubleResult;
    }

    public static void sendSMS(final Context context, String numero, String mensaje){
        String SENT = "SMS_SENT";
        String DELIVERED = "SMS_DELIVERED";

        // Both PendingIntents use request code 0 but different actions, so they stay distinct
        // broadcasts.
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
                new Intent(SENT), 0);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0,
                new Intent(DELIVERED), 0);

//---when the SMS has been sent---
        context.getApplicationContext().registerReceiver(new BroadcastReceiver(){
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                context.getApplicationContext().unregisterReceiver(this);
                // Only success shows a toast; the listed error codes are only logged, and any
                // other code is ignored.
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        Toast.makeText(context, "SMS enviado",
                                Toast.LENGTH_SHORT).show();
                        Log.i("SMS", "SMS Enviado");
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Log.i("SMS", "Falla genérica al enviar");
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Log.i("SMS", "No hay servicio");
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Log.i("SMS", "PDU nulo");
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Log.i("SMS", "Radio apagada");
                        break;
                }
            }
        }, new IntentFilter(SENT));

//---when the SMS has been delivered---
        context.getApplicationContext().registerReceiver(new BroadcastReceiver(){
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                context.getApplicationContext().unregisterReceiver(this);
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        Toast.makeText(context, "SMS entregado",
                                Toast.LENGTH_SHORT).show();
                        Log.i("SMS", "SMS entregado");
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.i("SMS", "SMS no entregado");
                        break;
                }
            }
        }, new IntentFilter(DELIVERED));

        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(numero, null, mensaje, sentPI, deliveredPI);
    }

    /**
     * Builds a partial Driver object that carries only AvailableStatus and the driver's id, so
     * only that field is sent. The update is asynchronous, and both outcomes are only logged;
     * callers get no result back.
     */
    public static void updateQBAvailability(final String status){
        final HashMap<String, Object> fields = new HashMap<String, Object>();
        fields.put("AvailableStatus", status);
        QBCustomObject driverCO = new QBCustomObject();
        driverCO.setClassName("Driver");
        driverCO.setFields(fields);
        driverCO.setCustomObjectId(UserController.staticDriver.getCustomObjectID());

        QBCustomObjects.updateObject(driverCO, new QBEntityCallback<QBCustomObject>() {
            @Override
            public void onSuccess(QBCustomObject qbCustomObject, Bundle bundle) {
                Log.i("QBUpdate", "Estado actualizado a "+status);
            }

            @Override
            public void onSuccess() {
                Log.i("QBUpdate", "Estado actualizado a "+status);
            }

            @Override
            public void onError(List<String> list) {
                Log.i("QBUpdate", "No se pudo actualizar el estado: "+list.toString());
            }
        });
    }

    /**
     * Sets the API, content bucket, chat and TURN hosts on the QuickBlox settings singleton, which
     * the SDK calls here then use.
     */
    public static void setQBDomains() {
        QBSettings.getInstance().setServerApiDomain("api.rides-backend.example");
        QBSettings.getInstance().setContentBucketName("qb-rides-s3");
        QBSettings.getInstance().setChatServerDomain("chat.rides-backend.example");
        QBSettings.getInstance().setTurnServerDomain("turnserver.quickblox.com");
    }

    /**
     * Works like updateQBAvailability but writes the boolean ModeSMS field.
     */
    public static void updateSMSMode(final boolean smsMode){
        final HashMap<String, Object> fields = new HashMap<String, Object>();
        fields.put("ModeSMS", smsMode);
        QBCustomObject driverCO = new QBCustomObject();
        driverCO.setClassName("Driver");
        driverCO.setFields(fields);
        driverCO.setCustomObjectId(UserController.staticDriver.getCustomObjectID());

        QBCustomObjects.updateObject(driverCO, new QBEntityCallback<QBCustomObject>() {
            @Override
            public void onSuccess(QBCustomObject qbCustomObject, Bundle bundle) {
                Log.i("QBUpdate", "ModeSMS actualizado a "+smsMode);
            }

            @Override
            public void onSuccess() {
                Log.i("QBUpdate", "ModeSMS actualizado a "+smsMode);
            }

            @Override
            public void onError(List<String> list) {
                Log.i("QBUpdate", "No se pudo actualizar el ModeSMS: "+list.toString());
            }
        });
    }

    /**
     * Works like updateQBAvailability but writes RandomSecurityKey, which usually comes from
     * generateRandomKey.
     */
    public static void updateRandomKey(final int randomKey){
        final HashMap<String, Object> fields = new HashMap<String, Object>();
        fields.put("RandomSecurityKey", randomKey);
        QBCustomObject driverCO = new QBCustomObject();
        driverCO.setClassName("Driver");
        driverCO.setFields(fields);
        driverCO.setCustomObjectId(UserController.staticDriver.getCustomObjectID());
        QBCustomObjects.updateObject(driverCO, new QBEntityCallback<QBCustomObject>() {
            @Override
            public void onSuccess(QBCustomObject qbCustomObject, Bundle bundle) {
                Log.i("QBUpdate", "Nueva llave fijada");
            }

            @Override
            public void onSuccess() {
                Log.i("QBUpdate", "Nueva llave fijada");
            }

            @Override
            public void onError(List<String> list) {
                Log.i("QBUpdate", "No fue posible actualizar la llave: "+list.toString());
            }
        });
    }

    public static int getBatteryStatus(Context mContext){
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver with the sticky battery action returns the last battery
        // broadcast without registering anything.
        Intent batteryStatus = mContext.registerReceiver(null, ifilter);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Level is divided by scale as a float, then scaled to a percent and truncated, so level
        // 150 with scale 200 gives 75.
        float batteryPct = level / (float)scale;

        int batteryLevel = (int) (batteryPct * 100);

        Log.i("Utilidades", "Battery Power: "+batteryLevel+"%");

        return batteryLevel;
    }

    public static boolean isCharging(Context mContext){
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = mContext.registerReceiver(null, ifilter);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging, so a plugged-in phone at 100% still returns true.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
        return isCharging;
    }

    public static long getTimeStamp(){
        // Whole seconds since the epoch; integer division drops the milliseconds.
        long timeStamp = System.currentTimeMillis()/1000;
        return timeStamp;
    }

    /**
     * paymentType must not be null, since a switch on a null String throws NullPointerException.
     */
    public static float getMontoTotal(String paymentType, float monto){
        float montoTotal = 0;
        switch (paymentType) {
            case "Efectivo":
                montoTotal = monto;
                break;
            case "Prepago":
                montoTotal = monto;
                break;
            case "TCTD":
                // Card payments add the commission, then round to two decimals, so 100 gives
                // 105.4. The float goes through a string because aumentarComision takes text.
                montoTotal = dosDecimales(aumentarComision(monto + ""));
                break;
            default:
                // Unknown payment types are charged like cash
                montoTotal = monto;
                break;
        }
        return montoTotal;
    }

    public static boolean isScreenOn(Context mContext){
        boolean screenOn = false;
        // From API 20 on, any display whose state is not STATE_OFF counts as on, including doze
        // states. Older versions ask PowerManager instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    screenOn = true;
                }
            }
        }else {
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            screenOn = pm.isScreenOn();
        }

        return screenOn;
    }

    public static int generateRandomKey() {
        // nextInt(899999) yields 0 to 899998, so the key always has six digits, from 100000 to
        // 999998.
        int randomNum = new SecureRandom().nextInt(899999) + 100000;
        return randomNum;
    }

    public static String extractFromCustomObject(QBCustomObject customObject, String key) {
        // String.valueOf turns a missing key or a null value into the text "null". The check below
        // then maps that, "(null)" in any case, and blank text to null. Other values come back as
        // their string form, for example a boolean as "true".
        String result = String.valueOf(customObject.getFields().get(key));
        if (result != null && (result.toLowerCase().compareTo("null") == 0 || result.toLowerCase().compareTo("(null)") == 0 || result.trim().isEmpty())) {
            result = null;
        }
        return result;
    }

    public static void showNotification(Context mContext, String message) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentTitle("TappTaxi")
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_HIGH);
        // A fixed id means each call replaces the notification already shown instead of adding
        // another. Auto-cancel removes it when it is tapped.
        int mNotificationId = 2;
        NotificationManager mNotifyMgr =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }

}
