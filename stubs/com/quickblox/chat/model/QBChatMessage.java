// Stand-in for QuickBlox's QBChatMessage: body, custom properties and sender of a chat message.
package com.quickblox.chat.model;

import java.util.HashMap;
import java.util.Map;

public class QBChatMessage {
    private String body;
    private Integer senderId;
    private final Map<String, String> properties = new HashMap<>();

    public String getBody() { return body; }

    public void setBody(String body) { this.body = body; }

    public Integer getSenderId() { return senderId; }

    public void setSenderId(Integer senderId) { this.senderId = senderId; }

    public void setProperty(String name, String value) { properties.put(name, value); }

    public String getProperty(String name) { return properties.get(name); }

    @Override
    public String toString() {
        return "QBChatMessage{senderId=" + senderId + ", body=" + body + ", properties=" + properties + "}";
    }
}
