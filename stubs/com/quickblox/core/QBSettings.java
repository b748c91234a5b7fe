// Stand-in for QuickBlox's QBSettings: the in-memory server (com.quickblox.QBServer) needs no
// application keys nor domains, so these settings are accepted and not used.
package com.quickblox.core;

public class QBSettings {
    private static final QBSettings INSTANCE = new QBSettings();

    public static QBSettings getInstance() { return INSTANCE; }

    public void fastConfigInit(String appId, String authKey, String authSecret) {}

    public void setServerApiDomain(String domain) {}

    public void setContentBucketName(String bucket) {}

    public void setChatServerDomain(String domain) {}

    public void setTurnServerDomain(String domain) {}
}
