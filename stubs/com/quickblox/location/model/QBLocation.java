// Stand-in for QuickBlox's QBLocation: a position with a status text.
package com.quickblox.location.model;

public class QBLocation {
    private final double latitude;
    private final double longitude;
    private final String status;

    public QBLocation(double latitude, double longitude, String status) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.status = status;
    }
}
