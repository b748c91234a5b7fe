package com.galnenix.ttappdriver.activities.Refactor;

import com.google.android.gms.maps.model.LatLng;

/**
 * Dirección de un viaje: el texto completo y sus coordenadas, que TripInfo asigna aparte desde
 * el campo "lat,lng" del viaje (el texto no se interpreta).
 */
public class TripAddress {
    private String completeAddress;
    private double lat;
    private double lng;

    public TripAddress(String completeAddress) {
        this.completeAddress = completeAddress;
    }

    public String getCompleteAddress() {
        return completeAddress;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }
}
