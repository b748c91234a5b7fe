// Stand-in for QuickBlox's QBPingManager: the ping succeeds while the chat is logged in.
package com.quickblox.chat;

import com.quickblox.QBServer;
import com.quickblox.core.QBEntityCallback;

public class QBPingManager {
    private final QBChatService service;

    QBPingManager(QBChatService service) { this.service = service; }

    public void pingServer(QBEntityCallback<Void> callback) {
        if (service.isLoggedIn()) QBServer.answer(callback);
        else QBServer.fail(callback, "Ping failed: not connected");
    }
}
