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
        connector.onCreateGoogleDirectionsConnectorListener(new GoogleDirectionsConnector.CreateGoogleDirectionsConnector() {
            @Override
            public void onCreateGoogleDirectionsConnectorReady(JSONObject respuesta) {
                List<LatLng> leidos;
                try {
                    leidos = leerPuntos(respuesta);
                } catch (Exception e) {
                    leidos = new ArrayList<LatLng>();
                }
                final List<LatLng> puntos = leidos;
                if (puntos.isEmpty()) {
                    Logger.logMessage(PathRecomendation.class, "No se obtuvo la ruta: " + respuesta);
                    return;
                }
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

    // Puntos de overview_polyline de la primera ruta; si no viene, los inicios y fines de sus pasos.
    private static List<LatLng> leerPuntos(JSONObject respuesta) {
        List<LatLng> puntos = new ArrayList<LatLng>();
        JSONArray rutas = respuesta.optJSONArray("routes");
        JSONObject ruta = rutas == null ? null : rutas.optJSONObject(0);
        if (ruta == null) {
            return puntos;
        }
        JSONObject overview = ruta.optJSONObject("overview_polyline");
        if (overview != null && overview.optString("points", "").length() > 0) {
            return decodificar(overview.optString("points"));
        }
        JSONArray legs = ruta.optJSONArray("legs");
        for (int i = 0; legs != null && i < legs.length(); i++) {
            JSONArray steps = legs.optJSONObject(i).optJSONArray("steps");
            for (int j = 0; steps != null && j < steps.length(); j++) {
                JSONObject step = steps.optJSONObject(j);
                if (puntos.isEmpty()) {
                    agregar(puntos, step.optJSONObject("start_location"));
                }
                agregar(puntos, step.optJSONObject("end_location"));
            }
        }
        return puntos;
    }

    private static void agregar(List<LatLng> puntos, JSONObject ubicacion) {
        if (ubicacion != null) {
            puntos.add(new LatLng(ubicacion.optDouble("lat"), ubicacion.optDouble("lng")));
        }
    }

    // Algoritmo estándar de polilíneas codificadas de Google (precisión 1e-5).
    private static List<LatLng> decodificar(String codigo) {
        List<LatLng> puntos = new ArrayList<LatLng>();
        int indice = 0, lat = 0, lng = 0;
        while (indice < codigo.length()) {
            int[] valor = new int[2];
            int k = 0;
            for (; k < 2 && indice < codigo.length(); k++) {
                int b, shift = 0, result = 0;
                do {
                    b = codigo.charAt(indice++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20 && indice < codigo.length());
                valor[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            if (k < 2) {
                break;
            }
            lat += valor[0];
            lng += valor[1];
            puntos.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return puntos;
    }
}
