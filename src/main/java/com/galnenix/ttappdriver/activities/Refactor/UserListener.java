package com.galnenix.ttappdriver.activities.Refactor;

/**
 * Avisos de UserController a la pantalla principal sobre el conductor, el chat y el viaje.
 */
public interface UserListener {
    void onDriverCreated();

    void onDriverNotCreated(String message);

    void onPrivateChatConnect();

    void onInternetReconnect();

    void onWaitingChatConnect();

    void onSelectedForTrip();

    void onTimeOut();

    void onTripCancel();

    void onTravelFinished();

    void onChatCreate();

    void onChatDisconnect();
}
