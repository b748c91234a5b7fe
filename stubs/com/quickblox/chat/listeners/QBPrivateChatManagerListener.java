// Stand-in for QuickBlox's QBPrivateChatManagerListener: told when a private chat is opened.
package com.quickblox.chat.listeners;

import com.quickblox.chat.QBPrivateChat;

public interface QBPrivateChatManagerListener {
    void chatCreated(QBPrivateChat chat, boolean createdLocally);
}
