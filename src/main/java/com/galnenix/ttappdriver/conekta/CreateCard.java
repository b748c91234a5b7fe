/*
 * Posts a client id and card token as JSON and gives the reply to a CreateCreateCard listener as a
 * parsed JSONObject, which is empty when the reply is not valid JSON, so every failure Connection
 * reports arrives empty.
 */
package com.galnenix.ttappdriver.conekta;

import android.app.Activity;

import org.json.JSONObject;

public class CreateCard {

    private Activity activity;

    private CreateCreateCard listener = null;

    public interface CreateCreateCard {
        void onCreateCreateCardReady(JSONObject result);
    }

    public void onCreateCreateCardListener(CreateCreateCard lis) {
        listener = lis;
    }

    public CreateCard() {

    }

    public CreateCard(Activity act) {
        activity = act;
    }

    /**
     * The listener must be registered first. For clientId c1 and token t1 the text reads
     * {"clientId": "c1" , "tokenId": "t1"} with line breaks; the whitespace before the comma is
     * valid JSON, and Connection drops it when it re-serializes.
     */
    public void create(String token, String clientId) {

        String endPoint = "https://api.rides.example/pv2/ttpmoves/additem";

        // Values are quoted so they cannot break out of the JSON string
        String jsonString1 = "{\n  \"clientId\": " + JSONObject.quote(clientId) + "\n,";
        String jsonString2 = "\n  \"tokenId\": " + JSONObject.quote(token) + "\n}";

        String jsonString = jsonString1 + jsonString2;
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

                listener.onCreateCreateCardReady(param);
            }
        });

        connection.requestURLConnect(jsonString, endPoint);
    }
}
