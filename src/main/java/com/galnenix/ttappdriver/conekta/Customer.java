/*
 * Registers and looks up customers by posting JSON to remote endpoints, and delivers each reply as
 * a parsed JSONObject. The two listeners are static, so all Customer instances share them, and the
 * static create and download methods read whichever was set last. The call order is: construct a
 * Customer (which clears both listeners), register the listener, then call create or download.
 * Replies that are not valid JSON, including Connection's error text, arrive as an empty
 * JSONObject.
 */
package com.galnenix.ttappdriver.conekta;

import com.galnenix.ttappdriver.activities.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Customer {

    private String endPoint = "https://api.rides.example/pv2/ttpmoves/addcus";

    /**
     * Static so the static methods can reach it; the constructor resets it to null.
     */
    private static CreateCustomer listener = null;
    private static DownloadConektaClient donwloadClientListener = null;

    public interface CreateCustomer {
        void onCreateCustomerReady(JSONObject result);
    }

    public interface DownloadConektaClient {
        void onDownloadConektaClientReady(JSONObject result);
    }

    /**
     * Clearing both shared listeners means a Customer constructed after registration drops the
     * earlier listener for any later call.
     */
    public Customer() {
        listener = null;
        donwloadClientListener = null;
    }

    public void onCreateCustomerListener(CreateCustomer lis) {
        listener = lis;
    }

    public void onDownloadConektaClientListener(DownloadConektaClient listener) {
        donwloadClientListener = listener;
    }

    /**
     * Client's constructor has already rejected empty values. With the name Ana "B" the field
     * becomes "nombre": "Ana \"B\"", so quotes inside a value stay escaped.
     */
    public static void create(Client client) {

        String endPoint = "https://api.rides.example/pv2/ttpmoves/addcus";

        // Values are quoted so they cannot break out of the JSON string
        String jsonString1 = "{\n  \"nombre\": " + JSONObject.quote(client.getName()) + ",";
        String jsonString2 = "\n  \"mail\": " + JSONObject.quote(client.getEmail()) + ",";
        String jsonString3 = "\n  \"telefono\": " + JSONObject.quote(client.getPhone()) + "\n}";

        String jsonString = jsonString1 + jsonString2 + jsonString3;
        Connection connection = new Connection();
        // Captured now so the reply goes to the listener registered at call time; a null listener
        // here fails only when the reply arrives.
        final CreateCustomer createListener = listener;

        connection.onRequestListener(new Connection.Request() {
            @Override
            public void onRequestReady(String data) {
                JSONObject param = null;
                Logger.logMessage(Customer.class, "El requesterReady regreso:" + data);
                try {
                    param = new JSONObject(data);
                } catch (Exception e) {
                    param = new JSONObject();
                }

                // The listener registered when create was called, even if a Customer constructed
                // since has cleared the shared one.
                createListener.onCreateCustomerReady(param);
            }
        });
        Logger.logMessage(Customer.class, "El json de requestURLConnect es:" + jsonString);
        Logger.logMessage(Customer.class, "El endpoint es:" + endPoint);
        connection.requestURLConnect(jsonString, endPoint);
    }

    public static void download(String clientId) {

        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);

        nameValuePair.add(new BasicNameValuePair("clientId", clientId));

        String endPoint = "https://api.rides.example/pv2/ttpmoves/findcus";
        Connection connection = new Connection();
        final DownloadConektaClient downloadListener = donwloadClientListener;

        connection.onRequestListener(new Connection.Request() {
            @Override
            public void onRequestReady(String data) {
                JSONObject param = null;
                try {
                    param = new JSONObject(data);
                } catch (Exception e) {
                    param = new JSONObject();
                }

                // The download listener registered when download was called.
                downloadListener.onDownloadConektaClientReady(param);
            }
        });

        // Sent as JSON holding only clientId, through the same requestURLConnect path that create
        // uses.
        String jsonString = "{\n  \"clientId\": " + JSONObject.quote(clientId) + "\n}";
        connection.requestURLConnect(jsonString, endPoint);
    }
}
