/*
 * Builds a Google Directions GET URL from two coordinates and an optional key, fetches it in an
 * AsyncTask and hands the parsed JSON to the one registered listener. A failed fetch or a non-JSON
 * body reaches the listener as an empty JSONObject, not as an exception, so the listener must
 * check for missing fields.
 */
package com.galnenix.ttappdriver.objects;

import android.os.AsyncTask;

import com.galnenix.ttappdriver.activities.Logger;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Pide a Google Directions la ruta entre dos puntos. El listener recibe la respuesta como
 * JSONObject en el hilo principal, o un objeto vacío si la respuesta no es JSON o falla la petición.
 */
public class GoogleDirectionsConnector {

    /**
     * Must be set through onCreateGoogleDirectionsConnectorListener before create, because both
     * the error path and onPostExecute call it with no null check.
     */
    private CreateGoogleDirectionsConnector listener = null;

    public interface CreateGoogleDirectionsConnector {
        void onCreateGoogleDirectionsConnectorReady(JSONObject result);
    }

    public void onCreateGoogleDirectionsConnectorListener(CreateGoogleDirectionsConnector lis) {
        listener = lis;
    }

    /**
     * json solo se registra en el log: Directions se consulta con GET.
     */
    public void create(String json, LatLng origen, LatLng destino, String key) {
        Logger.logMessage(GoogleDirectionsConnector.class, "Directions create: " + json);
        try {
            // Each point is sent as "lat,lng" URL-encoded, so 19.4326,-99.1332 becomes
            // 19.4326%2C-99.1332; a null key is sent as an empty key parameter.
            final String endPoint = "https://maps.googleapis.com/maps/api/directions/json"
                    + "?origin=" + URLEncoder.encode(origen.latitude + "," + origen.longitude, "UTF-8")
                    + "&destination=" + URLEncoder.encode(destino.latitude + "," + destino.longitude, "UTF-8")
                    + "&key=" + URLEncoder.encode(key == null ? "" : key, "UTF-8");
            // Returns at once; the result arrives later through onPostExecute.
            new TaskDirections().execute(endPoint);
        } catch (Exception e) {
            Logger.logMessage(GoogleDirectionsConnector.class, "Error:" + e);
            // This path calls the listener synchronously on the caller's thread, before create
            // returns.
            listener.onCreateGoogleDirectionsConnectorReady(new JSONObject());
        }
    }

    private class TaskDirections extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... endPoint) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(endPoint[0]).openConnection();
                // Connecting and reading may each take at most 10 seconds before an exception
                // falls into the catch below.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                // HttpURLConnection throws here for 4xx and 5xx statuses, so error bodies are
                // never read.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line).append('\n');
                }
                reader.close();
                return result.toString();
            } catch (Exception e) {
                Logger.logMessage(GoogleDirectionsConnector.class, "Error:" + e);
                // This text is not JSON, so onPostExecute turns it into an empty object.
                return "Excepción: " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String data) {
            JSONObject param;
            try {
                param = new JSONObject(data);
            } catch (Exception e) {
                param = new JSONObject();
            }
            listener.onCreateGoogleDirectionsConnectorReady(param);
        }
    }
}
