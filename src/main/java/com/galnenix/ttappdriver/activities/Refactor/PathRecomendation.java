/*
 * Fetches a route between two coordinates through GoogleDirectionsConnector, decodes the first
 * route's overview polyline into LatLng points and posts them to the PathRequester on the main
 * thread, tagged with the type given at construction. An empty or failed response is only logged,
 * and drawPath is then never called.
 */
package com.galnenix.ttappdriver.activities.Refactor;

import android.os.Handler;
import android.os.Looper;

import com.galnenix.ttappdriver.activities.Logger;
import com.galnenix.ttappdriver.objects.GoogleDirectionsConnector;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pide a Google Directions la ruta entre dos puntos y entrega sus puntos al requester.
 */
public class PathRecomendation {
    /**
     * Not read here; the chosen value is passed back unchanged in drawPath so that one requester
     * can tell the two routes apart.
     */
    public static final int ORIGIN_TO_DESTINY = 0;
    public static final int DRIVER_TO_PASSENGER = 1;

    private PathRequester requester;
    private int type;

    public PathRecomendation(PathRequester requester, int type) {
        this.requester = requester;
        this.type = type;
    }

    public void execute(double lat1, double lng1, double lat2, double lng2) {
        GoogleDirectionsConnector connector = new GoogleDirectionsConnector();
        // The listener is registered before create because create can call it immediately when
        // building the request fails.
        connector.onCreateGoogleDirectionsConnectorListener(new GoogleDirectionsConnector.CreateGoogleDirectionsConnector() {
            @Override
            public void onCreateGoogleDirectionsConnectorReady(JSONObject respuesta) {
                JSONArray rutas = respuesta.optJSONArray("routes");
                if (rutas == null || rutas.length() == 0) {
                    Logger.logMessage(PathRecomendation.class, "No se obtuvo la ruta: " + respuesta);
                    return;
                }
                final List<LatLng> puntos = decodificar(rutas.optJSONObject(0).optJSONObject("overview_polyline").optString("points"));
                // Posting to the main looper makes drawPath run on the UI thread, whatever thread
                // delivered the response.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        requester.drawPath(puntos, type);
                    }
                });
            }
        });
        connector.create("{}", new LatLng(lat1, lng1), new LatLng(lat2, lng2), "");
    }

    // Algoritmo estándar de polilíneas codificadas de Google (precisión 1e-5).
    private static List<LatLng> decodificar(String codigo) {
        List<LatLng> puntos = new ArrayList<LatLng>();
        int indice = 0, lat = 0, lng = 0;
        while (indice < codigo.length()) {
            int[] valor = new int[2];
            for (int k = 0; k < 2; k++) {
                int b, shift = 0, result = 0;
                do {
                    // Each char minus 63 gives five data bits plus a continuation flag 0x20, and
                    // chunks are OR-ed lowest first; for example 'A' (65) gives 2 with no
                    // continuation.
                    b = codigo.charAt(indice++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // The low bit carries the sign: 2 becomes 1, while '@' gives 1, which becomes ~0 =
                // -1.
                valor[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += valor[0];
            lng += valor[1];
            // Values are deltas from the previous point, summed and then scaled by 1e5, so "A@"
            // alone gives (0.00001, -0.00001); an empty string gives an empty list.
            puntos.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return puntos;
    }
}
