/*
 * Asks GoogleDirectionsConnector for a route between two coordinates and reads the duration text
 * of the first leg of the first route. It converts that text to minutes and multiplies by a fixed
 * rate of 8 to get an estimated amount. Both results are kept in fields, so the getters show the
 * values from the last successful parse.
 */
package com.galnenix.ttappdriver.objects;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Esta clase sirve de intermediario entre connectors y activities
 * */
public class GoogleDirectionsHelper {

    private GoogleDirectionsConnector googleConnector;
    private String sTiempo;
    private int tiempoEstimado=0;
    private int montoEstimado=0;


    /**
     * Each call replaces the connector and registers a new listener before calling create.
     */
    public boolean doGoogleDirectionsRequest(LatLng origen,LatLng destino){
        googleConnector=new GoogleDirectionsConnector();


        // The one-element array lets the anonymous listener record the outcome that this method
        // returns. The method returns whatever the array holds once create returns, which is false
        // unless the listener has already set it.
        final boolean[] requestSuccesful = {false};

        googleConnector.onCreateGoogleDirectionsConnectorListener(new GoogleDirectionsConnector.CreateGoogleDirectionsConnector() {
            @Override
            public void onCreateGoogleDirectionsConnectorReady(JSONObject jsonObjectResponse) {
                Log.i("JSON", "JSON Recibido: " + jsonObjectResponse);
                try {

                    // Any missing key, empty array or non-text duration throws JSONException.
                    // calcularMonto may throw NumberFormatException on this text. Either exception
                    // leads to the catch, which reports failure.
                    sTiempo=jsonObjectResponse.getJSONArray("routes")
                            .getJSONObject(0)
                            .getJSONArray("legs")
                            .getJSONObject(0)
                            .getJSONObject("duration")
                            .getString("text");
                    Log.i("JSON",sTiempo);
                    calcularMonto();
                    requestSuccesful[0] =true;

                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                    requestSuccesful[0] =false;
                }

            }
        });

        String jsonPrueba="{\n" +
                "  \"description\": \"nothing\"\n" +
                "}";


        googleConnector.create(jsonPrueba,origen,destino,"");
        return requestSuccesful[0];
    }

    private void calcularMonto(){
        int tarifa=8;

        if (sTiempo != null && !sTiempo.isEmpty()){
            // El texto va en pares número-unidad, p. ej. "1 hour 5 mins" o "1 day 2 hours"
            String[]valuesTiempo=sTiempo.split(" ");
            int minutos = 0;
            // Reads the tokens as number–unit pairs. For example, "1 hour 5 mins" splits into four
            // tokens: 1×60 + 5×1 = 65 minutes, and 65×8 gives an amount of 520. A unit starting
            // with "day" counts 1440 minutes. Any other unit, or a trailing number without a unit,
            // counts as plain minutes.
            for (int i = 0; i < valuesTiempo.length; i += 2) {
                String unidad = i + 1 < valuesTiempo.length ? valuesTiempo[i + 1] : "";
                minutos += Integer.parseInt(valuesTiempo[i]) * (unidad.startsWith("day") ? 1440 : unidad.startsWith("hour") ? 60 : 1);
            }
            // When the text is null or empty, neither field changes and the previous estimates
            // remain.
            tiempoEstimado=minutos;
            montoEstimado = tiempoEstimado * tarifa;
        }
    }

    public int getTiempoEstimado(){
        return tiempoEstimado;
    }

    public int getMontoEstimado() {
        return montoEstimado;
    }
}
