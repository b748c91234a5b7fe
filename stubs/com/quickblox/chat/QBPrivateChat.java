// Stand-in for QuickBlox's QBPrivateChat: a one-to-one chat with a participant, through the
// in-memory server (com.quickblox.QBServer).
package com.quickblox.chat;

import com.quickblox.QBServer;
import com.quickblox.chat.model.QBChatMessage;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

public class QBPrivateChat extends QBChat<QBPrivateChat> {
    private final QBChatService service;
    private final int participant;

    QBPrivateChat(QBChatService service, int participant) {
        this.service = service;
        this.participant = participant;
    }

    public Integer getParticipant() { return participant; }

    @Override
    public void sendMessage(QBChatMessage message) throws XMPPException, SmackException.NotConnectedException {
        // Only the body goes to the in-memory server, not over XMPP as in QuickBlox, so the
        // message's custom properties do not reach the participant.
        if (!service.isLoggedIn()) throw new SmackException.NotConnectedException();
        QBServer.sendPrivateMessage(service.getUserId(), participant, message.getBody());
    }
}
