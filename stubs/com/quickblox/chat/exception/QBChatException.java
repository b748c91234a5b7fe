// Stand-in for QuickBlox's QBChatException: an error about a chat message.
package com.quickblox.chat.exception;

public class QBChatException extends Exception {
    public QBChatException(String message) { super(message); }
}
