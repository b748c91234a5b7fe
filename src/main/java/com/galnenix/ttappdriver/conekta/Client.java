/*
 * Holds a customer's name, email and phone once each is checked to be non-empty; Customer.create
 * reads them through the getters to build its JSON request.
 */
package com.galnenix.ttappdriver.conekta;

import com.galnenix.ttappdriver.activities.Logger;

public class Client {
    private String name;

    private String email;

    private String phone;

    private String deviceFingerprint;

    /**
     * Each argument must be non-null and non-empty: an empty one throws a RuntimeException whose
     * message is the field name, e.g. "email", and a null one throws a NullPointerException from
     * isEmpty.
     */
    public Client(String name, String email, String phone){
        if (name.isEmpty()) {
            throw new RuntimeException("name");
        }
        if (email.isEmpty()){
            throw new RuntimeException("email");
        }
        if (phone.isEmpty()){
            throw new RuntimeException("phone");
        }
        this.name = name;
        this.email = email;
        this.phone = phone;
        Logger.logMessage(Client.class,"Se creo un client con datos:"+name+" "+email+" "+phone);
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

}
