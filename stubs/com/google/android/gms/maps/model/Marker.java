// Stand-in for Google Maps' Marker: a marker kept in its map's list until remove().
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> map;
    private final LatLng position;
    private final String title;

    // La crea GoogleMap.addMarker: se agrega a la lista de marcadores del mapa
    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        position = options.position;
        title = options.title;
        map.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void remove() {
        map.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{" + title + " " + position + "}";
    }
}
