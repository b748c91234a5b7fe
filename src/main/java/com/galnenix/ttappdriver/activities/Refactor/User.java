/*
 * Plain data holder for a driver: identity and login fields, the current trip id, a travel-state
 * number and the current TripInfo. Only the trip id, chat room name, travel state and current trip
 * have setters; the other fields are set only by the constructor or through direct access to the
 * protected fields.
 */
package com.galnenix.ttappdriver.activities.Refactor;

import com.galnenix.ttappdriver.objects.TripInfo;

/**
 * Datos básicos del usuario (conductor) y su estado de viaje. Gson lo serializa junto con
 * DriverInfo, por eso los campos son simples.
 */
public class User {
    protected String name;
    protected String userID;
    protected String username;
    protected String password;
    protected String email;
    protected String phoneNumber;
    protected String tripID;
    protected String customObjectID;
    protected String privateGroupChatName;
    /**
     * Stored exactly as given; this class checks no range.
     */
    protected int travelState;
    protected TripInfo currentTrip;

    /**
     * Leaves every reference field null and travelState at 0.
     */
    public User() {
    }

    /**
     * Sets only the login pair and the user id; name, email, phone and the rest stay null until
     * they are assigned elsewhere.
     */
    public User(String username, String password, String userID) {
        this.username = username;
        this.password = password;
        this.userID = userID;
    }

    public String getName() {
        return name;
    }

    public String getUserID() {
        return userID;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getCustomObjectID() {
        return customObjectID;
    }

    public String getTripID() {
        return tripID;
    }

    public void setTripID(String tripID) {
        this.tripID = tripID;
    }

    public void setPrivateGroupChatName(String privateGroupChatName) {
        this.privateGroupChatName = privateGroupChatName;
    }

    public int getTravelState() {
        return travelState;
    }

    public void setTravelState(int travelState) {
        this.travelState = travelState;
    }

    public TripInfo getCurrentTrip() {
        return currentTrip;
    }

    public void setCurrentTrip(TripInfo currentTrip) {
        this.currentTrip = currentTrip;
    }
}
