/*
 * Sends a caller-built JSON cancellation request and hands the raw reply text to a
 * CreateTripCancelation listener.
 */
package com.galnenix.ttappdriver.conekta;

import android.app.Activity;

public class TripCancelation {

    private Activity activity;

    private CreateTripCancelation listener = null;

    public interface CreateTripCancelation{
        void onCreateTripCancelationReady(String result);
    }

    public void onCreateTripCancelationListener(CreateTripCancelation lis){
        listener = lis;
    }

    public TripCancelation(){

    }

    public TripCancelation(Activity act){
        activity = act;
    }

    /**
     * jsonparam must parse as a JSON object, since Connection parses it before sending.
     */
    public void create(String jsonparam){

        String endPoint = "https://api.rides.example/pv2/cancelar";

        String jsonString = jsonparam;
        Connection connection = new Connection();

        connection.onRequestListener(new Connection.Request() {
            @Override
            public void onRequestReady(String data) {

                // The text is not parsed, so on failure the listener receives Connection's
                // "Excepción: " message instead of JSON.
                listener.onCreateTripCancelationReady(data);
            }
        });

        connection.requestURLConnect(jsonString, endPoint);

    }
}
