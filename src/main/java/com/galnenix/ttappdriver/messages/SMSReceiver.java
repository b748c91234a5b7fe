/*
 * Broadcast receiver for incoming SMS that logs each message part and passes its text to a
 * listener shared by all receiver instances.
 */
package com.galnenix.ttappdriver.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.galnenix.ttappdriver.activities.Logger;
import com.galnenix.ttappdriver.activities.Refactor.ChatMessageListener;

/**
 * Recibe los SMS entrantes (modo SMS, cuando el chat no está disponible) y pasa su texto al
 * listener de mensajes del chat.
 */
public class SMSReceiver extends BroadcastReceiver {
    /**
     * Static because the system may create a new receiver object for each broadcast. Whatever
     * listener was set last receives the text of every later SMS; while it is null, texts are only
     * logged.
     */
    private static ChatMessageListener chatMessageListener;

    public static void setChatMessageListener(ChatMessageListener listener) {
        chatMessageListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] mensajes = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (mensajes == null) {
            return;
        }
        // There is one SmsMessage per PDU, so a multipart SMS reaches the listener as several
        // separate texts.
        for (SmsMessage sms : mensajes) {
            if (sms == null) {
                continue;
            }
            Logger.logMessage(SMSReceiver.class, "SMS recibido: " + sms.getMessageBody());
            if (chatMessageListener != null) {
                chatMessageListener.onMessageReceived(sms.getMessageBody());
            }
        }
    }
}
