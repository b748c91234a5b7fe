/*
 * Wraps one QuickBlox group chat room. joinGroupChat creates the room object by name and joins it
 * without past history; on success it registers this object as the room's message listener.
 * Incoming bodies are passed to a ChatMessageListener, outgoing messages go through the joined
 * room, and release or leaveChatRoom leave it and detach the listener. The groupChat field is the
 * shared state: sendMessage, release, leaveChatRoom and isChatRoomJoined each check it for null,
 * so nothing reaches the server until joinGroupChat has run.
 */
package com.galnenix.ttappdriver.core;

import android.os.AsyncTask;
import android.util.Log;

import com.quickblox.chat.QBChat;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBGroupChat;
import com.quickblox.chat.QBGroupChatManager;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBEntityCallbackImpl;
import com.galnenix.ttappdriver.activities.Logger;
import com.galnenix.ttappdriver.activities.Refactor.ChatMessageListener;

import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.DiscussionHistory;


public class GroupChatManagerImpl implements ChatManager, QBMessageListener {
    public static final String MESS_FILE = "MessageFile";
    private static final String TAG = "GroupChatManagerImpl";

    /**
     * Written by the background task in the no-argument constructor and read by joinGroupChat on
     * the caller's thread; volatile makes that write visible across threads.
     */
    private volatile QBGroupChatManager groupChatManager;
    private QBGroupChat groupChat;
    private ChatMessageListener chatMessageListener;

    public GroupChatManagerImpl(){
        Logger.logMessage(GroupChatManagerImpl.class, "Entra al constructor de Groupchat");

        // The manager is assigned on a background thread; joinGroupChat fetches it itself when
        // that task has not run yet. This constructor never sets chatMessageListener, so room
        // messages reach no listener.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                groupChatManager = QBChatService.getInstance().getGroupChatManager();
                return null;
            }
        }.execute();

    }

    /**
     * Takes a ready manager and the listener for incoming bodies; a null manager is accepted, and
     * joinGroupChat then fetches one from QBChatService.
     */
    public GroupChatManagerImpl(QBGroupChatManager groupChatManager, ChatMessageListener chatMessageListener){
        this.chatMessageListener = chatMessageListener;
        this.groupChatManager = groupChatManager;
        if(this.groupChatManager!=null){
            Logger.logMessage(GroupChatManagerImpl.class, "Group Chat Manager creado con éxito");
        }
    }

    public void joinGroupChat(String gcName, QBEntityCallback callback){
        if (groupChatManager == null) groupChatManager = QBChatService.getInstance().getGroupChatManager();
        // Each call overwrites groupChat with a new room object for gcName; an earlier room held
        // in the field is not left here.
        groupChat = groupChatManager.createGroupChat(gcName);
        // When the manager returns no room, the callback is never invoked, so a caller waiting on
        // it gets neither success nor error.
        if(groupChat!=null){
            Logger.logMessage(GroupChatManagerImpl.class, "Procediendo a hacer join del groupchat privado");
            join(groupChat, callback);
        }else{
            Logger.logMessage(GroupChatManagerImpl.class, "Groupchat es null");
        }
    }

    private void join(QBGroupChat groupChat, QBEntityCallback callback){

        // Asking for zero stanzas tells the server to replay no earlier room messages on join, so
        // processMessage only sees messages sent after joining.
        DiscussionHistory history = new DiscussionHistory();
        history.setMaxStanzas(0);
        groupChat.join(history, new QBEntityCallbackImpl() {

            @Override
            public void onSuccess() {
                Logger.logMessage(GroupChatManagerImpl.class, "Join successful");
                // The listener is attached only after the server confirms the join, and before the
                // caller's callback, so it is in place by the time the caller learns the room is
                // joined.
                groupChat.addMessageListener(GroupChatManagerImpl.this);

                callback.onSuccess();
            }

            @Override
            public void onError(List list) {
                callback.onError(list);
                Logger.logMessage(GroupChatManagerImpl.class, "Could not join chat:"+ Arrays.toString(list.toArray()));
            }
        });
    }

    @Override
    public void release() throws XMPPException {
        if(groupChat!=null){
            try {
                groupChat.leave();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
            groupChat.removeMessageListener(this);
        }
    }

    @Override
    public void sendMessage(QBChatMessage message) throws XMPPException, SmackException.NotConnectedException {
        if(groupChat != null){
            try{
                groupChat.sendMessage(message);
                Logger.logMessage(GroupChatManagerImpl.class, "Mensaje enviado al passenger: " + message.getBody());
            }catch (SmackException.NotConnectedException e) {
                Logger.logMessage(GroupChatManagerImpl.class, "Smack exeption :v" + e);
                e.printStackTrace();
            }catch (IllegalStateException e) {
                e.printStackTrace();
                Logger.logMessage(GroupChatManagerImpl.class, "Illegal Exception :v" + e);
            }
        }else{
            Logger.logMessage(GroupChatManagerImpl.class, "No hay groupChat");
        }
    }

    @Override
    public void processMessage(QBChat qbChat, QBChatMessage qbChatMessage) {
        // Only the body text reaches the listener; sender and other message fields are not passed
        // on. Without a listener (no-argument constructor) the message is dropped.
        if (chatMessageListener != null) chatMessageListener.onMessageReceived(qbChatMessage.getBody());
    }

    @Override
    public void processError(QBChat qbChat, QBChatException e, QBChatMessage qbChatMessage) {
        Logger.logMessage(GroupChatManagerImpl.class, "No pude procesar el mensaje" + e.toString());
    }

    public void leaveChatRoom() {
        if (groupChat == null) {
            Log.i("ChatRoom", "Please join room first");
        } else {
            try {
                // groupChat is cleared, and the message listener removed, only if leave succeeds.
                groupChat.leave();
                groupChat.removeMessageListener(this);
                groupChat = null;
            } catch (XMPPException e) {
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives false before any join; otherwise the room's own answer, which stays false if the join
     * failed.
     */
    public boolean isChatRoomJoined() {
        return groupChat != null ? groupChat.isJoined() : false;
    }
}
