// Stand-in for QuickBlox's QBGroupChat: a room on the in-memory server (com.quickblox.QBServer);
// while joined, messages other users send to the room reach its listeners.
package com.quickblox.chat;

import com.quickblox.QBServer;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.QBEntityCallback;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.DiscussionHistory;

public class QBGroupChat extends QBChat<QBGroupChat> {
    private final QBChatService service;
    private final String roomJid;
    volatile boolean joined;

    QBGroupChat(QBChatService service, String roomJid) {
        this.service = service;
        this.roomJid = roomJid;
    }

    /**
     * The history is ignored, so no past room messages arrive on join, unlike the real room, which
     * sends them as the history asks.
     */
    public void join(DiscussionHistory history, QBEntityCallback<Void> callback) {
        if (!service.isLoggedIn()) {
            QBServer.fail(callback, "Not logged in chat");
            return;
        }
        joined = true;
        QBServer.answer(callback);
    }

    public boolean isJoined() { return joined; }

    public void leave() throws XMPPException, SmackException.NotConnectedException {
        if (!service.isLoggedIn()) throw new SmackException.NotConnectedException();
        joined = false;
    }

    @Override
    public void sendMessage(QBChatMessage message) throws XMPPException, SmackException.NotConnectedException {
        if (!service.isLoggedIn()) throw new SmackException.NotConnectedException();
        if (!joined) throw new IllegalStateException("You must join the room before sending messages");
        QBServer.sendRoomMessage(roomJid, service.getUserId(), message.getBody());
    }
}
