// Stand-in for QuickBlox's QBChatMessage: body and custom properties of a chat message.
package com.quickblox.chat.model;

import java.util.HashMap;
import java.util.Map;

public class QBChatMessage {
    private String body;
    private final Map<String, String> properties = new HashMap<>();

    public String getBody() { return body; }

    public void setBody(String body) { this.body = body; }

    public void setProperty(String name, String value) { properties.put(name, value); }

    public String getProperty(String name) { return properties.get(name); }

    @Override
    public String toString() {
        return "QBChatMessage{body=" + body + ", properties=" + properties + "}";
    }
}
