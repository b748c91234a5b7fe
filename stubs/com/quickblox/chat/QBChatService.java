// Stand-in for QuickBlox's QBChatService: the chat connection of this device to the in-memory
// server (com.quickblox.QBServer): login, presence, connection listeners and chat managers.
package com.quickblox.chat;

import android.content.Context;

import com.quickblox.QBServer;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.users.model.QBUser;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class QBChatService {
    private final Set<ConnectionListener> connectionListeners = new CopyOnWriteArraySet<>();
    private final QBGroupChatManager groupChatManager = new QBGroupChatManager(this);
    private final QBPrivateChatManager privateChatManager = new QBPrivateChatManager(this);
    private final QBPingManager pingManager = new QBPingManager(this);
    private volatile Integer userId;
    private volatile boolean loggedIn;
    private volatile boolean reachable = true;

    public static void init(Context context) { QBServer.chat(true); }

    public static boolean isInitialized() { return QBServer.chat(false) != null; }

    public static QBChatService getInstance() { return QBServer.chat(true); }

    /**
     * Ignored here; the real service turns on debug logging.
     */
    public static void setDebugEnabled(boolean enabled) {}

    public void login(QBUser user, QBEntityCallback<Void> callback) {
        Integer id = QBServer.login(user.getId(), user.getLogin(), user.getPassword());
        if (!reachable) {
            QBServer.fail(callback, "Connection failed: chat server unreachable");
        } else if (loggedIn) {
            QBServer.fail(callback, "You have already logged in chat");
        } else if (id == null) {
            QBServer.fail(callback, "Unauthorized");
        } else {
            userId = id;
            loggedIn = true;
            QBServer.answer(callback);
        }
    }

    public boolean isLoggedIn() { return loggedIn; }

    /** Id of the logged in user (stand-in helper). */
    public Integer getUserId() { return userId; }

    /**
     * Only checks the login here; the real service also starts sending presence every
     * intervalSeconds.
     */
    public void startAutoSendPresence(int intervalSeconds) throws SmackException.NotLoggedInException {
        if (!loggedIn) throw new SmackException.NotLoggedInException();
    }

    public void addConnectionListener(ConnectionListener listener) { connectionListeners.add(listener); }

    public QBGroupChatManager getGroupChatManager() { return groupChatManager; }

    public QBPrivateChatManager getPrivateChatManager() { return privateChatManager; }

    public QBPingManager getPingManager() { return pingManager; }

    /** Stand-in helper for QBServer: drops (rooms are left, no login until restored) or restores the connection, then tells the listeners. */
    public void connection(final boolean up) {
        reachable = up;
        loggedIn = up && userId != null;
        if (!up) groupChatManager.leaveAll();
        QBServer.post(() -> {
            for (ConnectionListener l : connectionListeners) {
                if (up) l.reconnectionSuccessful();
                else l.connectionClosedOnError(new Exception("Conexión con el chat perdida"));
            }
        });
    }
}
