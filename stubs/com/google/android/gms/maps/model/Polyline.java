// Stand-in for Google Maps' Polyline: a line kept in its map's list until remove().
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Polyline> map;
    private final List<LatLng> points;
    private int color;

    // La crea GoogleMap.addPolyline con una copia de los puntos: se agrega a la lista del mapa
    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.map = map;
        points = new ArrayList<>(options.points);
        color = options.color;
        map.add(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void remove() {
        map.remove(this);
    }
}
