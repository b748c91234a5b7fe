/*
 * Reacts to a broadcast by reading the battery percentage, showing it in a toast, and relaying a
 * "LowBattery" or "BatteryOk" message to the trip list screen through another broadcast. A level
 * below the minimum always sends "LowBattery". An adequate level is relayed only while the app is
 * in the foreground and is otherwise just logged.
 */
package com.galnenix.ttappdriver.operations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.galnenix.ttappdriver.activities.App;
import com.galnenix.ttappdriver.activities.DriverTripList;
import com.galnenix.ttappdriver.activities.Logger;

public class PowerConnectionReceiver extends BroadcastReceiver {

    private int minBattery = App.MIN_BATTERY;
    private String TAG = "PowerConnectionReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        //Obtiene la información actual de la batería
        int currentBattery = Utilidades.getBatteryStatus(context);
        Toast.makeText(context, "Nivel de batería: " + currentBattery + "%", Toast.LENGTH_SHORT).show();
        Log.i(TAG,"Nivel de batería: " + currentBattery);
        // Strict comparison: a level equal to the minimum counts as adequate.
        if(currentBattery < minBattery){
            //Enviar broadcast que realice el apagado del switch
            sendBroadcastToTripList(context, "LowBattery");

        }else{
            if (App.isInForeground(context)){
                //Enviar broadcast al DriverTripList indicando que el switch debe estar activo
                sendBroadcastToTripList(context, "BatteryOk");
            }else{
                Logger.logMessage(DriverTripList.class, "La aplicación está en background, no se moverá el switch");
            }
        }
    }

    /**
     * The action and the extra key share the same constant, so a receiver filtering on that action
     * reads the message under the same name.
     */
    private void sendBroadcastToTripList(Context context, String message){
        Log.i(TAG, "Enviando broadcast con mensaje: " + message);
        Intent intent = new Intent();
        intent.putExtra(App.MESSAGE_DRIVER_TRIP_LIST, message);
        intent.setAction(App.MESSAGE_DRIVER_TRIP_LIST);
        context.sendBroadcast(intent);
    }
}
