/*
 * Sends a caller-built JSON payment request and passes the reply to a CreatePayment listener as a
 * JSONObject, empty when the reply does not parse.
 */
package com.galnenix.ttappdriver.conekta;

import com.galnenix.ttappdriver.activities.Logger;

import org.json.JSONObject;

public class Payment {

    private CreatePayment listener = null;

    public interface CreatePayment {
        void onCreatePaymentReady(JSONObject result);
    }

    public void onCreatePaymentListener(CreatePayment lis) {
        listener = lis;
    }

    /**
     * The text is sent unchanged apart from Connection's parse and re-serialization, so it must be
     * a JSON object; the listener must be set before the reply arrives.
     */
    public void create(String json) {

        String endPoint = "https://api.rides.example/pv2/ttpmoves/domove";
        Logger.logMessage(Payment.class, "Payment create: " + json);
        Connection connection = new Connection();

        connection.onRequestListener(new Connection.Request() {
            @Override
            public void onRequestReady(String data) {
                JSONObject param = null;
                try {
                    param = new JSONObject(data);
                } catch (Exception e) {
                    param = new JSONObject();
                }

                listener.onCreatePaymentReady(param);
            }
        });

        connection.requestURLConnect(json, endPoint);
    }
}
