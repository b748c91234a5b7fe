// Stand-in for QuickBlox's QBPushType: the push service.
package com.quickblox.messages.model;

public enum QBPushType { GCM, APNS }
