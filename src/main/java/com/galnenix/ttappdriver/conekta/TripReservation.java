/*
 * Sends a caller-built JSON reservation request, logs the reply, and hands the raw text to a
 * CreateTripReservation listener.
 */
package com.galnenix.ttappdriver.conekta;

import android.app.Activity;

import com.galnenix.ttappdriver.activities.Logger;

public class TripReservation {

    private Activity activity;

    private CreateTripReservation listener = null;

    public interface CreateTripReservation{
        void onCreateTripReservationReady(String result);
    }

    public void onCreateTripReservationListener(CreateTripReservation lis){
        listener = lis;
    }

    public TripReservation(){

    }

    public TripReservation(Activity act){
        activity = act;
    }

    /**
     * jsonparam must parse as a JSON object because Connection parses it before sending; the
     * listener must be registered before the reply arrives.
     */
    public void create(String jsonparam){

        String endPoint = "https://api.rides.example/pv2/reservar";

        String jsonString = jsonparam;

        Connection connection = new Connection();

        connection.onRequestListener(new Connection.Request() {
            @Override
            public void onRequestReady(String data) {
                Logger.logMessage(TripReservation.class,"Los datos regresados por TripReservation son:"+data);
                // The reply is not parsed, so a failure arrives as Connection's "Excepción: " text
                // rather than JSON.
                listener.onCreateTripReservationReady(data);
            }
        });

        connection.requestURLConnect(jsonString, endPoint);

    }
}
