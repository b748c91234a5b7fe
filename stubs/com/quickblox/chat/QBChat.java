// Stand-in for QuickBlox's QBChat: common base of rooms and private chats (message listeners).
package com.quickblox.chat;

import com.quickblox.QBServer;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.model.QBChatMessage;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class QBChat<T extends QBChat<T>> {
    private final Set<QBMessageListener<T>> listeners = new CopyOnWriteArraySet<>();

    public void addMessageListener(QBMessageListener<T> listener) {
        if (listener != null) listeners.add(listener);
    }

    public void removeMessageListener(QBMessageListener<T> listener) { listeners.remove(listener); }

    public abstract void sendMessage(QBChatMessage message) throws XMPPException, SmackException.NotConnectedException;

    /** Stand-in helper: hands an incoming message to the listeners on the main looper. */
    public void deliver(final QBChatMessage message) { QBServer.post(() -> dispatch(message)); }

    @SuppressWarnings("unchecked")
    void dispatch(QBChatMessage message) {
        for (QBMessageListener<T> l : listeners) l.processMessage((T) this, message);
    }
}
