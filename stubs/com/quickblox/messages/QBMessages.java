// Stand-in for QuickBlox's QBMessages: push events are recorded on the in-memory server
// (com.quickblox.QBServer.events); this app never registers a push subscription, so there are none.
package com.quickblox.messages;

import com.quickblox.QBServer;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.messages.model.QBSubscription;

import java.util.ArrayList;

public class QBMessages {
    public static void createEvent(QBEvent event, QBEntityCallback<QBEvent> callback) {
        QBServer.addEvent(event);
        QBServer.answer(callback, event);
    }

    public static void getSubscriptions(QBEntityCallback<ArrayList<QBSubscription>> callback) {
        QBServer.answer(callback, new ArrayList<QBSubscription>());
    }

    public static void deleteSubscription(int subscriptionId, QBEntityCallback<Void> callback) {
        QBServer.fail(callback, "Subscription not found");
    }
}
