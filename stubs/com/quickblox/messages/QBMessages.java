// Stand-in for QuickBlox's QBMessages: push events are recorded on the in-memory server
// (com.quickblox.QBServer.events); subscriptions are the ones the server holds (QBServer.addSubscription).
package com.quickblox.messages;

import com.quickblox.QBServer;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.messages.model.QBSubscription;

import java.util.ArrayList;
import java.util.Map;

public class QBMessages {
    public static void createEvent(QBEvent event, QBEntityCallback<QBEvent> callback) {
        QBServer.addEvent(event);
        QBServer.answer(callback, event);
    }

    public static void getSubscriptions(QBEntityCallback<ArrayList<QBSubscription>> callback) {
        ArrayList<QBSubscription> list = new ArrayList<>();
        for (Map.Entry<Integer, String> s : QBServer.subscriptions().entrySet()) {
            list.add(new QBSubscription(s.getKey(), s.getValue()));
        }
        QBServer.answer(callback, list);
    }

    public static void deleteSubscription(int subscriptionId, QBEntityCallback<Void> callback) {
        if (QBServer.removeSubscription(subscriptionId)) {
            QBServer.answer(callback);
        } else {
            QBServer.fail(callback, "Subscription not found");
        }
    }
}
