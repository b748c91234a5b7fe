// Stand-in for the app's own HTTPS endpoints (lambda.api.example/pv3/finalizarviaje, api.rides.example/pv2/...)
// and for Google Directions (maps.googleapis.com/maps/api/directions/json): one HTTPS server on 127.0.0.1:443.
// The JVM reaches it through stubs/endpoints/hosts (-Djdk.net.hosts.file) and trusts its self-signed key,
// read from -Djavax.net.ssl.trustStore (PKCS12, -Djavax.net.ssl.trustStorePassword).
package endpoints;

import com.quickblox.QBServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers Google Directions requests with a made-up route: a straight great-circle line between
 * the two points, driven at a constant 30 km/h, where the real service follows roads and traffic
 * and can return several routes and legs.
 */
public class EndpointServer {

    private static HttpsServer server;
    private static boolean paymentPaid, finishFails;
    private static int seq;
    private static final Map<String, JSONObject> customers = new HashMap<>();
    private static final Map<String, JSONObject> reservations = new HashMap<>();

    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Levanta el servidor una vez; otro class loader (sandbox nuevo) toma el puerto del anterior. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            Object old = System.getProperties().get(EndpointServer.class.getName());
            if (old instanceof HttpServer) {
                ((HttpServer) old).stop(0);
            }
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", EndpointServer::handle);
            s.start();
            System.getProperties().put(EndpointServer.class.getName(), s);
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo iniciar el servidor HTTPS", e);
        }
    }

    /** Lo que contesta domove: pagado o no (por omisión, no pagado). */
    public static synchronized void setPaymentPaid(boolean paid) {
        paymentPaid = paid;
    }

    /** finalizarviaje contesta un error del servidor mientras un test lo pida. */
    public static synchronized void setFinishFails(boolean fails) {
        finishFails = fails;
    }

    public static synchronized void reset() {
        customers.clear();
        reservations.clear();
        paymentPaid = finishFails = false;
    }

    private static void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String out;
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
            String route = host + ex.getRequestURI().getPath();
            boolean get = route.startsWith("maps.googleapis.com/");
            if (!ex.getRequestMethod().equals(get ? "GET" : "POST")) {
                throw new Fail(405, "Método no permitido: " + ex.getRequestMethod());
            }
            JSONObject in = get ? form(ex.getRequestURI().getRawQuery()) : body(ex.getRequestBody().readAllBytes());
            out = answer(route, in).toString();
        } catch (Exception e) {
            code = e instanceof Fail ? ((Fail) e).code : 400;
            out = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : out.toCharArray()) {
            sb.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        byte[] b = sb.toString().getBytes(StandardCharsets.US_ASCII);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    // Cuerpo JSON en UTF-8 (o, si no lo es, en Latin-1) o formulario
    private static JSONObject body(byte[] b) throws Exception {
        String s;
        try {
            s = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString().trim();
        } catch (CharacterCodingException e) {
            s = new String(b, StandardCharsets.ISO_8859_1).trim();
        }
        return s.startsWith("{") ? new JSONObject(s) : form(s);
    }

    private static JSONObject form(String s) throws Exception {
        JSONObject o = new JSONObject();
        for (String p : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            String[] kv = p.split("=", 2);
            o.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return o;
    }

    private static synchronized JSONObject answer(String route, JSONObject in) throws Exception {
        switch (route) {
            case "lambda.api.example/pv3/finalizarviaje":
                return finish(in);
            case "api.rides.example/pv2/reservar": {
                String id = key(in);
                if (id == null) {
                    in.put("id", id = "res_" + ++seq);
                }
                reservations.put(id, in.put("status", "Reservado"));
                return in;
            }
            case "api.rides.example/pv2/cancelar": {
                JSONObject r = reservations.get(key(in));
                if (r == null) {
                    throw new Fail(404, "Reservación no encontrada");
                }
                for (Iterator<String> it = in.keys(); it.hasNext(); ) {
                    String k = it.next();
                    r.put(k, in.get(k));
                }
                return r.put("status", "Cancelado");
            }
            case "api.rides.example/pv2/ttpmoves/addcus": {
                String id = "cus_" + ++seq;
                JSONObject c = new JSONObject().put("id", id).put("object", "customer")
                        .put("name", in.optString("nombre")).put("email", in.optString("mail"))
                        .put("phone", in.optString("telefono")).put("livemode", false).put("default_card_id", "")
                        .put("created_at", System.currentTimeMillis() / 1000).put("cards", new JSONArray());
                customers.put(id, c);
                return c;
            }
            case "api.rides.example/pv2/ttpmoves/findcus":
                return customer(in);
            case "api.rides.example/pv2/ttpmoves/additem": {
                JSONObject c = customer(in);
                if (in.optString("tokenId").isEmpty()) {
                    throw new Fail(400, "Falta tokenId");
                }
                JSONObject card = new JSONObject().put("id", "card_" + ++seq).put("object", "card")
                        .put("customer_id", c.getString("id")).put("token_id", in.getString("tokenId"))
                        .put("created_at", System.currentTimeMillis() / 1000);
                c.getJSONArray("cards").put(card);
                if (c.getString("default_card_id").isEmpty()) {
                    c.put("default_card_id", card.getString("id"));
                }
                return card;
            }
            case "api.rides.example/pv2/ttpmoves/domove":
                return in.put("id", "chg_" + ++seq).put("object", "charge").put("paid", paymentPaid)
                        .put("status", paymentPaid ? "paid" : "pending_payment");
            case "maps.googleapis.com/maps/api/directions/json":
                return directions(in);
            default:
                throw new Fail(404, "Ruta desconocida: " + route);
        }
    }

    private static String key(JSONObject in) {
        return in.has("id") ? in.optString("id") : in.has("tripID") ? in.optString("tripID") : null;
    }

    private static JSONObject customer(JSONObject in) {
        JSONObject c = customers.get(in.optString("clientId"));
        if (c == null) {
            throw new Fail(404, "Cliente no encontrado");
        }
        return c;
    }

    // El trabajo real de la lambda: el Trip recibe FechaFinal, Monto, MontoFinal y ValidacionPagado
    private static JSONObject finish(JSONObject in) throws Exception {
        String id = in.optString("tripID").trim();
        if (finishFails) {
            throw new Fail(500, "Error interno");
        }
        String[][] names = {{"fechaFinal", "FechaFinal"}, {"monto", "Monto"}, {"montoFinal", "MontoFinal"},
                {"validacionPagado", "ValidacionPagado"}};
        Map<String, Object> fields = new HashMap<>();
        for (String[] n : names) {
            if (!in.isNull(n[0])) {
                fields.put(n[1], in.get(n[0]));
            }
        }
        if (id.isEmpty() || !QBServer.updateRecord("Trip", id, fields)) {
            throw new Fail(404, "Viaje no encontrado: " + id);
        }
        if ("Pagado".equals(in.optString("validacionPagado"))) {
            addEarnings(id, in.getDouble("monto"));
        }
        return new JSONObject().put("status", "Finalizado").put("tripID", id);
    }

    // Ganancia "efectivo/prepago/tarjeta/total" del Driver con ese Trip_ID, con la regla de
    // DriverMapMonitor.actualizarSaldoDriver: el monto va a la parte de su forma de pago, el total es la suma
    private static void addEarnings(String tripId, double monto) {
        int share = Arrays.asList("Efectivo", "Prepago", "TCTD").indexOf(QBServer.getRecord("Trip", tripId).get("FormaPago"));
        for (Map<String, Object> d : QBServer.records("Driver")) {
            if (tripId.equals(d.get("Trip_ID"))) {
                String[] old = String.valueOf(d.get("Ganancia")).split("/");
                double[] g = new double[4];
                for (int i = 0; i < 3; i++) {
                    g[i] = Double.parseDouble(old[i]) + (i == share ? monto : 0);
                    g[3] += g[i];
                }
                StringBuilder ganancia = new StringBuilder();
                for (double v : g) {
                    ganancia.append(ganancia.length() == 0 ? "" : "/").append(Math.round(v * 100) / 100.0);
                }
                QBServer.updateRecord("Driver", (String) d.get("_id"), Map.of("Ganancia", ganancia.toString()));
            }
        }
    }

    // Ruta en línea recta entre los dos puntos, a 30 km/h
    private static JSONObject directions(JSONObject in) throws Exception {
        double[] a = point(in.optString("origin")), b = point(in.optString("destination"));
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        // Haversine distance on a sphere of radius 6371 km, so roads are ignored; two points 0.027
        // degrees of latitude apart give about 3002 m.
        long m = Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
        // Fixed speed of 30000 m per 3600 s, about 8.33 m/s: 3002 m gives 360 s, then 6 min and
        // the text "6 mins", while Google takes the duration from the road network.
        long sec = Math.round(m / (30000 / 3600.0));
        long min = Math.max(1, Math.round(sec / 60.0));
        StringBuilder poly = new StringBuilder();
        long[] prev = {0, 0};
        // The overview polyline holds only five evenly spaced points on the straight line, encoded
        // in Google's polyline format, instead of points along streets.
        for (int i = 0; i <= 4; i++) {
            for (int j = 0; j < 2; j++) {
                long v = Math.round((a[j] + (b[j] - a[j]) * i / 4) * 1e5), d = v - prev[j];
                prev[j] = v;
                for (d = d < 0 ? ~(d << 1) : d << 1; d >= 0x20; d >>= 5) {
                    poly.append((char) ((0x20 | (d & 0x1f)) + 63));
                }
                poly.append((char) (d + 63));
            }
        }
        String text = min % 60 == 0 ? "" : min % 60 + (min % 60 == 1 ? " min" : " mins"); // como Google: "1 hour 40 mins"
        text = min < 60 ? text : (min / 60 + (min < 120 ? " hour " : " hours ") + text).trim();
        JSONObject dur = new JSONObject().put("value", sec).put("text", text);
        // The distance object has only "value" in metres, with no "text" entry such as Google
        // Directions returns.
        JSONObject leg = new JSONObject().put("distance", new JSONObject().put("value", m)).put("duration", dur);
        JSONObject route = new JSONObject().put("legs", new JSONArray().put(leg))
                .put("overview_polyline", new JSONObject().put("points", poly.toString()));
        return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(route));
    }

    /**
     * Only "lat,lng" text is accepted, unlike Google Directions, which also takes addresses and
     * place IDs; anything else gives HTTP 400 with an error object rather than a 200 answer with
     * an error status.
     */
    private static double[] point(String s) {
        String[] p = s.split(",");
        if (p.length != 2) {
            throw new Fail(400, "Punto inválido: " + s);
        }
        return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
    }
}
