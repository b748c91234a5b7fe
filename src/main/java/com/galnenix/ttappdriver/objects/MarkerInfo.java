/*
 * Mutable holder for the data behind one map marker: a driver's login and numeric id, a coordinate
 * pair, an amount, a location id and an index. It has only getters and setters with no validation
 * or conversion. Every numeric field therefore reads 0 and the login reads null until its setter
 * is called.
 */
package com.galnenix.ttappdriver.objects;

public class MarkerInfo {
    private String driverLogin;
    private int driverId;
    private double latitud;
    private double longitud;
    /**
     * Stored as the double it is given, with no rounding applied here.
     */
    private double monto;
    private int locationId;
    private int driverIndex;

    public String getDriverLogin() {
        return driverLogin;
    }

    public int getDriverId() {
        return driverId;
    }

    public double getLatitud() {
        return latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public double getMonto() {
        return monto;
    }

    public int getLocationId() {
        return locationId;
    }

    public int getDriverIndex() {
        return driverIndex;
    }

    public void setDriverLogin(String aDriverLogin) {
        driverLogin = aDriverLogin;
    }

    public void setDriverId(int aDriverId) {
        driverId = aDriverId;
    }

    public void setLatitud(double aLatitud) {
        latitud = aLatitud;
    }

    public void setLongitud(double aLongitud) {
        longitud = aLongitud;
    }

    public void setMonto(double aMonto) {
        monto = aMonto;
    }

    public void setLocationId(int aLocationId) {
        locationId = aLocationId;
    }

    public void setDriverIndex(int aDriverIndex) {
        driverIndex = aDriverIndex;
    }
}
