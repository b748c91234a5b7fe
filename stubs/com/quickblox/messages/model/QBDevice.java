// Stand-in for QuickBlox's QBDevice: the device of a push subscription.
package com.quickblox.messages.model;

public class QBDevice {
    private final String id;

    public QBDevice(String id) { this.id = id; }

    public String getId() { return id; }
}
