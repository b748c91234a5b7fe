package com.galnenix.ttappdriver.activities.Refactor;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Recibe los puntos de una ruta calculada por PathRecomendation.
 */
public interface PathRequester {
    void drawPath(List<LatLng> puntos, int recommendationPathType);
}
