// Stand-in for QuickBlox's QBGroupChatManager: one room object per room JID.
package com.quickblox.chat;

import java.util.HashMap;
import java.util.Map;

public class QBGroupChatManager {
    private final QBChatService service;
    private final Map<String, QBGroupChat> rooms = new HashMap<>();

    QBGroupChatManager(QBChatService service) { this.service = service; }

    public synchronized QBGroupChat createGroupChat(String roomJid) {
        QBGroupChat room = rooms.get(roomJid);
        if (room == null) rooms.put(roomJid, room = new QBGroupChat(service, roomJid));
        return room;
    }

    synchronized void leaveAll() {
        for (QBGroupChat room : rooms.values()) room.joined = false;
    }
}
