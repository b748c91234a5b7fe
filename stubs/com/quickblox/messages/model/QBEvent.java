// Stand-in for QuickBlox's QBEvent: a push to some users (message, type, environment).
package com.quickblox.messages.model;

import com.quickblox.core.helper.StringifyArrayList;

import java.util.HashMap;

public class QBEvent {
    private StringifyArrayList<Integer> userIds;
    private String message;
    private HashMap<String, String> gsmMessage;
    private QBNotificationType notificationType;
    private QBEnvironment environment;
    private QBPushType pushType;

    public StringifyArrayList<Integer> getUserIds() { return userIds; }

    public void setUserIds(StringifyArrayList<Integer> userIds) { this.userIds = userIds; }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

    /** A GCM payload; its "data.message" entry is the message text. */
    public void setMessage(HashMap<String, String> data) {
        gsmMessage = data;
        message = data.get("data.message");
    }

    public HashMap<String, String> getGSMMessage() { return gsmMessage; }

    public void setNotificationType(QBNotificationType notificationType) { this.notificationType = notificationType; }

    public void setEnvironment(QBEnvironment environment) { this.environment = environment; }

    public void setPushType(QBPushType pushType) { this.pushType = pushType; }
}
