/*
 * Handles one-to-one QuickBlox chat for the driver. Each constructor registers this object with
 * the private chat manager, and chatCreated adopts chats opened by the other side and listens to
 * them. Incoming bodies are sorted by keywords, and trip requests and selections are handed to the
 * DriverTripList screen, with the app-wide on-trip flag in App deciding whether a selection is
 * accepted. sendMessage writes to the chat last created or adopted, and release detaches both
 * listeners.
 */
package com.galnenix.ttappdriver.core;

import android.util.Log;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBMessageListenerImpl;
import com.quickblox.chat.listeners.QBPrivateChatManagerListener;
import com.quickblox.chat.model.QBChatMessage;
import com.galnenix.ttappdriver.activities.DriverMapMonitor;
import com.galnenix.ttappdriver.activities.DriverTripList;
import com.galnenix.ttappdriver.activities.Logger;
import com.galnenix.ttappdriver.messages.App;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

public class PrivateChatManagerImpl extends QBMessageListenerImpl<QBPrivateChat> implements ChatManager, QBPrivateChatManagerListener {

    private static final String TAG = "PrivateChatManagerImpl";

    private QBPrivateChatManager privateChatManager;
    /**
     * Current conversation, set by the opponent-ID constructor or by chatCreated for a remote
     * chat, and the only target of sendMessage.
     */
    private QBPrivateChat privateChat;
    /**
     * Screen that processMessage shows request and selection messages on; setDriverTripList can
     * swap it.
     */
    private DriverTripList driverTripList;
    private App globalVariable;
    private DriverMapMonitor driverMapMonitor;

    public PrivateChatManagerImpl(DriverTripList aDriverTripList, App aGlobalVariable) {
        driverTripList = aDriverTripList;
        globalVariable = aGlobalVariable;

        privateChatManager = QBChatService.getInstance().getPrivateChatManager();
        privateChatManager.addPrivateChatManagerListener(this);
    }

    public PrivateChatManagerImpl(DriverMapMonitor aDriverMapMonitor, App aGlobalVariable) {
        driverMapMonitor = aDriverMapMonitor;
        globalVariable = aGlobalVariable;

        privateChatManager = QBChatService.getInstance().getPrivateChatManager();
        privateChatManager.addPrivateChatManagerListener(this);
    }

    /**
     * SETTERS DRIVER TRIP LIST
     */

    public void setDriverTripList(DriverTripList aDriverTripList) {
        driverTripList = aDriverTripList;
    }

    /**
     * SETTERS DRIVER MAP MONITOR
     */

    public void setDriverMapMonitor(DriverMapMonitor aDriverMapMonitor) {
        driverMapMonitor = aDriverMapMonitor;
    }

    public PrivateChatManagerImpl(DriverTripList aDriverTripList, Integer opponentID) {
        driverTripList = aDriverTripList;
        globalVariable = App.getInstance();
        privateChatManager = QBChatService.getInstance().getPrivateChatManager();
        privateChatManager.addPrivateChatManagerListener(this);

        // An existing chat with this opponent is reused with this object added as listener;
        // otherwise createChat makes one with this listener attached, so either way its messages
        // reach processMessage.
        privateChat = privateChatManager.getChat(opponentID);
        if (privateChat == null) {
            privateChat = privateChatManager.createChat(opponentID, this);
        } else {
            privateChat.addMessageListener(this);
        }
    }

    @Override
    public void sendMessage(QBChatMessage message) throws XMPPException, SmackException.NotConnectedException {
        // Library exceptions pass straight to the caller.
        privateChat.sendMessage(message);
    }

    @Override
    public void release() {
        Log.w(TAG, "release private chat");
        // privateChat is still null when no chat was created or adopted; the manager listener is
        // removed in every case, so no further remote chats are adopted.
        if (privateChat != null) privateChat.removeMessageListener(this);
        privateChatManager.removePrivateChatManagerListener(this);
    }

    @Override
    public void processMessage(QBPrivateChat chat, QBChatMessage chatMessage) {
        Log.w(TAG, "new incoming message: " + chatMessage);

        // Newlines are stripped so keyword checks see one line. Checks are case-insensitive and
        // run in order, so a body containing both "solicitado" and "seleccionado" is treated only
        // as a request.
        String bodyMsj = chatMessage.getBody().replace("\n", "");

        if(bodyMsj.toLowerCase().contains("solicitado")){
            driverTripList.showMessage(bodyMsj);
        }else if(bodyMsj.toLowerCase().contains("seleccionado")) {

            if (globalVariable.getOnTrip()) {
                // Text before the first '@', split on '_', gives the passenger ID as its second
                // piece: "seleccionado_42@host" gives "42". A body with no '_' before the '@'
                // makes this index lookup throw.
                String[] secondPart = bodyMsj.split("@")[0].split("_");
                String idPassenger = secondPart[1];
            } else {
                // The flag is set before the screen is updated, so any later selection arriving
                // while this trip runs takes the on-trip branch and is not shown.
                globalVariable.setOnTrip(true);
                driverTripList.showMessage(bodyMsj);
                driverTripList.retrieveMessage(bodyMsj);
            }
        }else if(bodyMsj.toLowerCase().contains("penalización")){

        } else if(bodyMsj.toLowerCase().contains("cancelado")){
        }

    }

    @Override
    public void processError(QBPrivateChat chat, QBChatException error, QBChatMessage originChatMessage) {
    }

    @Override
    public void chatCreated(QBPrivateChat incomingPrivateChat, boolean createdLocally) {
        // Only chats opened by the other side are adopted here; each one replaces privateChat, so
        // sendMessage goes to the most recent remote opponent.
        if (!createdLocally) {
            privateChat = incomingPrivateChat;
            privateChat.addMessageListener(this);
        }
        Logger.logMessage(PrivateChatManagerImpl.class, "private chat created: " + incomingPrivateChat.getParticipant() + ", " + "createdLocally:" + createdLocally);
    }
}
