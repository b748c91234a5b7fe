package com.galnenix.ttappdriver.activities.Refactor;

/**
 * Recibe el texto de un mensaje entrante (chat o SMS).
 */
public interface ChatMessageListener {
    void onMessageReceived(String chatMessage);
}
