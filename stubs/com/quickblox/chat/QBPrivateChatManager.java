// Stand-in for QuickBlox's QBPrivateChatManager: the private chats of this device, one per
// participant; a message from a new participant opens a chat (createdLocally false).
package com.quickblox.chat;

import com.quickblox.QBServer;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.listeners.QBPrivateChatManagerListener;
import com.quickblox.chat.model.QBChatMessage;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class QBPrivateChatManager {
    private final QBChatService service;
    private final Map<Integer, QBPrivateChat> chats = new ConcurrentHashMap<>();
    private final Set<QBPrivateChatManagerListener> listeners = new CopyOnWriteArraySet<>();

    QBPrivateChatManager(QBChatService service) { this.service = service; }

    public QBPrivateChat getChat(int participantId) { return chats.get(participantId); }

    public QBPrivateChat createChat(int participantId, QBMessageListener<QBPrivateChat> listener) {
        QBPrivateChat chat = chats.get(participantId);
        if (chat != null) {
            chat.addMessageListener(listener);
            return chat;
        }
        return open(participantId, listener, true);
    }

    public void addPrivateChatManagerListener(QBPrivateChatManagerListener listener) { listeners.add(listener); }

    public void removePrivateChatManagerListener(QBPrivateChatManagerListener listener) { listeners.remove(listener); }

    /** Stand-in helper for QBServer: a private message from another user, handled on the main looper. */
    public void incoming(final int fromUserId, final QBChatMessage message) {
        QBServer.post(() -> {
            QBPrivateChat chat = chats.get(fromUserId);
            if (chat == null) chat = open(fromUserId, null, false);
            chat.dispatch(message);
        });
    }

    private QBPrivateChat open(int participantId, QBMessageListener<QBPrivateChat> listener, boolean local) {
        QBPrivateChat chat = new QBPrivateChat(service, participantId);
        chat.addMessageListener(listener);
        chats.put(participantId, chat);
        for (QBPrivateChatManagerListener l : listeners) l.chatCreated(chat, local);
        return chat;
    }
}
