// Stand-in for QuickBlox's QBAuth: opens an application session or a user session on the
// in-memory server (com.quickblox.QBServer), answering on the main looper.
package com.quickblox.auth;

import com.quickblox.QBServer;
import com.quickblox.auth.model.QBSession;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.users.model.QBUser;

public class QBAuth {
    public static void createSession(QBEntityCallback<QBSession> callback) {
        QBServer.setSessionUser(null);
        QBServer.answer(callback, new QBSession(null));
    }

    public static void createSession(QBUser user, QBEntityCallback<QBSession> callback) {
        Integer id = QBServer.login(user.getId(), user.getLogin(), user.getPassword());
        if (id == null) {
            QBServer.fail(callback, "Unauthorized");
            return;
        }
        QBServer.setSessionUser(id);
        QBServer.answer(callback, new QBSession(id));
    }
}
