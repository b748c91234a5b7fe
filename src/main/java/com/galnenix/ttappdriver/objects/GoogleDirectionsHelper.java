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


    public boolean doGoogleDirectionsRequest(LatLng origen,LatLng destino){
        googleConnector=new GoogleDirectionsConnector();


        final boolean[] requestSuccesful = {false};

        googleConnector.onCreateGoogleDirectionsConnectorListener(new GoogleDirectionsConnector.CreateGoogleDirectionsConnector() {
            @Override
            public void onCreateGoogleDirectionsConnectorReady(JSONObject jsonObjectResponse) {
                Log.i("JSON", "JSON Recibido: " + jsonObjectResponse);
                try {

                    sTiempo=jsonObjectResponse.getJSONArray("routes")
                            .getJSONObject(0)
                            .getJSONArray("legs")
                            .getJSONObject(0)
                            .getJSONObject("duration")
                            .getString("text");
                    Log.i("JSON",sTiempo);
                    calcularMonto();
                    requestSuccesful[0] =true;

                } catch (JSONException e) {
                    e.printStackTrace();
                    requestSuccesful[0] =false;
                }

            }
        });

        String keyPrueba="{\n" +
                "  \"description\": \"nothing\"\n" +
                "}";


        googleConnector.create(keyPrueba,origen,destino,"");
        return requestSuccesful[0];
    }

    private void calcularMonto(){
        int tarifa=8;

        if (sTiempo != null && !sTiempo.isEmpty()){
            String[]valuesTiempo=sTiempo.split(" ");
            tiempoEstimado=Integer.parseInt(valuesTiempo[0]);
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
