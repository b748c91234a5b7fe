// Stand-in for QuickBlox's QBSubscription: a device's push subscription.
package com.quickblox.messages.model;

public class QBSubscription {
    private final Integer id;
    private final QBDevice device;

    public QBSubscription(Integer id, String deviceId) {
        this.id = id;
        this.device = new QBDevice(deviceId);
    }

    public Integer getId() { return id; }

    public QBDevice getDevice() { return device; }
}
