/*
 * Common contract for a chat session: send a QuickBlox message over XMPP, and release the
 * session's resources when finished.
 */
package com.galnenix.ttappdriver.core;

import com.quickblox.chat.model.QBChatMessage;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

public interface ChatManager {
    void sendMessage(QBChatMessage message) throws XMPPException, SmackException.NotConnectedException;
    void release() throws XMPPException;
}
