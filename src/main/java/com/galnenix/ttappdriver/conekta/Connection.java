/*
 * Sends HTTPS POST requests on background threads and hands the response body, as text, to one
 * registered Request listener on the UI thread. Each public request method stores its payload and
 * URL in instance fields, then starts an AsyncTask whose doInBackground reads those fields, so the
 * listener must be set with onRequestListener before a request starts. requestURLConnect sends
 * plain JSON; requestURLToken sends JSON with version, language and Basic authorization headers;
 * requestConekta sends form-encoded pairs with the same headers through Apache HttpClient.
 * Failures are caught and turned into an "Excepción: " string instead of being thrown.
 */
package com.galnenix.ttappdriver.conekta;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.galnenix.ttappdriver.activities.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Connection {

    /**
     * One callback shared by all three tasks; each onPostExecute calls it directly, so it has to
     * be non-null by the time a response arrives.
     */
    private com.galnenix.ttappdriver.conekta.Connection.Request listener = null;
    /**
     * Body for the two JSON tasks, set by requestURLToken or requestURLConnect just before the
     * task starts.
     */
    private JSONObject jsonParameter;

    private List<NameValuePair> nameValuePair;
    private String endPoint;

    /**
     * Receives the response text on the UI thread. When a task fails, the text is "Excepción: "
     * followed by the exception message.
     */
    public interface Request {
        void onRequestReady(String data);
    }

    public void onRequestListener(com.galnenix.ttappdriver.conekta.Connection.Request l) {
        listener = l;
    }

    /**
     * Stores the pairs and URL, then starts TaskConekta, which sends the pairs as an
     * application/x-www-form-urlencoded body.
     */
    public void requestConekta(List<NameValuePair> nvps, String url) {
        nameValuePair = nvps;
        endPoint = url;
        new com.galnenix.ttappdriver.conekta.Connection.TaskConekta().execute();
    }

    /**
     * If parsing fails, the exception is only printed and jsonParameter keeps its earlier value;
     * on a fresh Connection that is null, so the background write throws and the listener receives
     * the "Excepción: " text.
     */
    public void requestURLToken(String jsonString, String url) {
        Logger.logMessage(Connection.class,"JSONSTRING::"+jsonString);
        try {
            jsonParameter = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        endPoint = url;
        new com.galnenix.ttappdriver.conekta.Connection.TaskURLToken().execute();
    }

    /**
     * Same flow as requestURLToken, but TaskURLConnect adds no extra headers.
     */
    public void requestURLConnect(String jsonString, String url) {
        Logger.logMessage(Connection.class,"requestURLConnect JSON enviado:\n"+jsonString);
        try {
            jsonParameter = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        endPoint = url;
        new com.galnenix.ttappdriver.conekta.Connection.TaskURLConnect().execute();
    }

    private class TaskURLConnect extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... n) {
            String response = null, line;
            try {
                DataOutputStream postData;
                URL url = new URL(endPoint);
                Logger.logMessage(Connection.class, "JSON En endpoint:\n" + url);
                // The cast requires an https URL; an http URL yields a different connection class,
                // and the ClassCastException is caught below and reported as "Excepción: " text.
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // Only the connect phase is limited, to 10 seconds; setReadTimeout is not called,
                // so reading uses the connection's default.
                conn.setConnectTimeout(10000);

                Logger.logMessage(Connection.class, "JSON En request: " + jsonParameter);
                // Opening the output stream connects and sends the request headers, so every
                // setting above has to come before it.
                postData = new DataOutputStream(conn.getOutputStream());
                postData.write(jsonParameter.toString().getBytes("UTF-8"));
                postData.flush();
                postData.close();

                // For an HTTP error status, getInputStream throws an IOException, so an error body
                // is never read and the listener gets the "Excepción: " text instead.
                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                Logger.logMessage(Connection.class, "No me he quebrado");
                if(reader == null){
                    Logger.logMessage(Connection.class,"No hay respuesta del server");
                }
                StringBuffer result = new StringBuffer();
                Logger.logMessage(Connection.class, "Obteniendo Response...");
                // Each line is followed by '\n', so a body with lines "a" and "b" comes back as
                // "a\nb\n", with a trailing newline.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                    result.append('\n');
                }

                reader.close();
                response = result.toString();
                Logger.logMessage(Connection.class,"Result:"+response);
            } catch (Exception e) {
                Logger.logMessage(Connection.class,"Error:"+e.toString());
                e.printStackTrace();
                response = "Excepción: " + e.getMessage();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // result is never null here, because doInBackground returns either the body or the
            // error text.
            Logger.logMessage(Connection.class,"Ejecutando post Execute con result:"+result.length());
            listener.onRequestReady(result);
        }
    }

    private class TaskURLToken extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... n) {
            String response = null;
            try {
                // The header value is "Basic " plus the Base64 of the public key's bytes; NO_WRAP
                // stops Base64 from inserting line breaks, which would split the header.
                String auth = Base64.encodeToString(Conekta.getPublicKey().getBytes(), Base64.NO_WRAP);

                URL url = new URL(endPoint);
                Log.i("JSON", "En endpoint: " + url);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestProperty("Accept", "application/vnd.conekta-v" + Conekta.getApiVersion() + "+json");
                conn.setRequestProperty("Accept-Language", Conekta.getLanguage());
                conn.setRequestProperty("Conekta-Client-User-Agent", "{\"agent\": \"Conekta Android SDK\"}");
                conn.setRequestProperty("Authorization", "Basic " + auth);
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setConnectTimeout(10000);

                conn.setRequestMethod("POST");

                DataOutputStream postData = new DataOutputStream(conn.getOutputStream());
                Log.i("JSON", "En request: " + jsonParameter);
                postData.write(jsonParameter.toString().getBytes("UTF-8"));
                postData.flush();
                postData.close();

                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                StringBuffer result = new StringBuffer();
                // Lines are joined with '\r' rather than '\n', so lines "a" and "b" become
                // "a\rb\r".
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                    result.append('\r');
                }

                reader.close();
                response = result.toString();
                Log.i("JSON", "En response: " + response);
            } catch (Exception ex) {
                ex.printStackTrace();
                response = "Excepción: " + ex.getMessage();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result){

            listener.onRequestReady(result);
        }
    }

    private class TaskConekta extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... n) {
            // A new client is made per request; EntityUtils.toString decodes the body with the
            // charset the response declares, or ISO-8859-1 when it declares none.
            HttpClient http = new DefaultHttpClient();
            HttpPost httpRequest = new HttpPost(endPoint);
            String auth = Base64.encodeToString(Conekta.getPublicKey().getBytes(), Base64.NO_WRAP);
            try {
                httpRequest.setHeader("Accept", "application/vnd.conekta-v" + Conekta.getApiVersion() + "+json");
                httpRequest.setHeader("Accept-Language", Conekta.getLanguage());
                httpRequest.setHeader("Conekta-Client-User-Agent", "{\"agent\": \"Conekta Android SDK\"}");
                httpRequest.setHeader("Authorization", "Basic " + auth);
                httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePair));
                // Unlike the HttpsURLConnection tasks, an error status does not throw here; the
                // error body is returned to the listener just like a success.
                HttpResponse response = http.execute(httpRequest);
                return EntityUtils.toString(response.getEntity());
            } catch (Exception ex) {
                ex.printStackTrace();
                return "Excepción: " + ex.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result){

            listener.onRequestReady(result);
        }
    }
}
