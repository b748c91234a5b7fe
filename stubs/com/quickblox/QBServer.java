// Stand-in for the QuickBlox server: an in-memory store (users, session, custom objects, content,
// pushes, chat traffic) behind the stand-in SDK classes, plus the entries runs and tests use.
package com.quickblox;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBGroupChat;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.messages.model.QBEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public final class QBServer {
    private static class Rec { String cls, id; int owner; HashMap<String, Object> f = new HashMap<>(); Date created, updated; }

    private static final List<Object[]> users = new ArrayList<>(); // {id, login, password}
    private static final Map<String, Rec> recs = new LinkedHashMap<>(); // clase/id -> registro
    private static final Map<String, byte[]> contents = new HashMap<>();
    private static final List<QBEvent> events = new ArrayList<>();
    private static final Map<Integer, String> subscriptions = new LinkedHashMap<>(); // id -> device id
    private static final Map<String, List<String>> roomMsgs = new HashMap<>();
    private static final Map<Integer, List<String>> privMsgs = new HashMap<>();
    private static Integer sessionUser;
    private static String failingQueries;
    private static QBChatService chat;
    private static int nextUser = 1001, nextRec, nextSubscription, failingUpdates;

    private QBServer() {}

    public static synchronized void reset() {
        users.clear(); recs.clear(); contents.clear(); events.clear(); subscriptions.clear(); roomMsgs.clear(); privMsgs.clear();
        sessionUser = null; chat = null; failingQueries = null; nextUser = 1001; nextRec = 0; nextSubscription = 0; failingUpdates = 0;
    }

    public static synchronized int addUser(String login, String password) {
        users.add(new Object[]{nextUser, login, password});
        return nextUser++;
    }

    public static synchronized String putRecord(String className, int ownerUserId, Map<String, Object> fields) {
        Rec r = new Rec();
        r.cls = className; r.owner = ownerUserId; r.id = String.format("5e%022x", ++nextRec);
        r.f.putAll(fields); r.created = r.updated = new Date();
        recs.put(className + "/" + r.id, r);
        return r.id;
    }

    public static synchronized Map<String, Object> getRecord(String className, String id) {
        Rec r = recs.get(className + "/" + id);
        return r == null ? null : copy(r.f);
    }

    public static synchronized List<Map<String, Object>> records(String className) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Rec r : recs.values()) if (r.cls.equals(className)) out.add(row(r));
        return out;
    }

    public static synchronized boolean updateRecord(String className, String id, Map<String, Object> fields) {
        Rec r = recs.get(className + "/" + id);
        if (r == null) return false;
        r.f.putAll(fields); r.updated = new Date();
        return true;
    }

    public static synchronized void putContent(String uid, byte[] data) { contents.put(uid, data.clone()); }

    public static void loadSeed(InputStream json) {
        try {
            JSONObject seed = new JSONObject(new Scanner(json, "UTF-8").useDelimiter("\\A").next());
            JSONArray us = seed.optJSONArray("users");
            for (int i = 0; us != null && i < us.length(); i++) {
                JSONObject u = us.getJSONObject(i);
                seedRecords(u.optJSONArray("records"), addUser(u.getString("login"), u.getString("password")));
            }
            seedRecords(seed.optJSONArray("records"), 0);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Semilla inválida: " + e, e);
        }
    }

    public static void sendPrivateMessage(int fromUserId, int toUserId, String body) {
        QBChatService c;
        synchronized (QBServer.class) {
            log(privMsgs, toUserId).add(body);
            c = chat;
        }
        if (c != null && c.isLoggedIn() && Integer.valueOf(toUserId).equals(c.getUserId())) c.getPrivateChatManager().incoming(fromUserId, message(body));
    }

    public static void sendRoomMessage(String roomJid, int fromUserId, String body) {
        QBChatService c;
        synchronized (QBServer.class) {
            log(roomMsgs, roomJid).add(body);
            c = chat;
        }
        // A real chat room reflects each message to all occupants, the sender included; here a
        // message from the logged-in user is only logged and never delivered back to it.
        if (c == null || !c.isLoggedIn() || Integer.valueOf(fromUserId).equals(c.getUserId())) return;
        QBGroupChat g = c.getGroupChatManager().createGroupChat(roomJid);
        if (g.isJoined()) g.deliver(message(body));
    }

    public static synchronized List<String> roomMessages(String roomJid) { return new ArrayList<>(log(roomMsgs, roomJid)); }

    public static synchronized List<String> privateMessages(int toUserId) { return new ArrayList<>(log(privMsgs, toUserId)); }

    public static synchronized List<QBEvent> events() { return new ArrayList<>(events); }

    /** A device's push subscription, as the push registration would leave it on the server. */
    public static synchronized int addSubscription(String deviceId) {
        subscriptions.put(++nextSubscription, deviceId);
        return nextSubscription;
    }

    public static synchronized Map<Integer, String> subscriptions() { return new LinkedHashMap<>(subscriptions); }

    /** Queries of that class answer an error, as on a network failure, until called with null. */
    public static synchronized void failQueries(String className) { failingQueries = className; }

    public static void dropChatConnection() {
        QBChatService c = chat(false);
        if (c != null) c.connection(false);
    }

    public static void restoreChatConnection() {
        QBChatService c = chat(false);
        if (c != null) c.connection(true);
    }

    // ---- Used by the stand-in SDK classes (not meant for tests) ----

    public static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    public static <T> void answer(final QBEntityCallback<T> cb, final T result) {
        if (cb != null) post(() -> cb.onSuccess(result, new Bundle()));
    }

    public static void answer(final QBEntityCallback<?> cb) {
        if (cb != null) post(cb::onSuccess);
    }

    public static void fail(final QBEntityCallback<?> cb, String error) {
        final List<String> errors = new ArrayList<>(Arrays.asList(error));
        if (cb != null) post(() -> cb.onError(errors));
    }

    /** Id of the user with these credentials (by login, or by id when there is no login), else null. */
    public static synchronized Integer login(Integer id, String login, String password) {
        for (Object[] u : users)
            if ((login != null ? login.equals(u[1]) : u[0].equals(id)) && u[2].equals(password)) return (Integer) u[0];
        return null;
    }

    public static synchronized void setSessionUser(Integer userId) { sessionUser = userId; }

    public static synchronized QBChatService chat(boolean create) {
        if (chat == null && create) chat = new QBChatService();
        return chat;
    }

    public static synchronized QBCustomObject fetch(String className, String id) {
        Rec r = recs.get(className + "/" + id);
        return r == null ? null : object(r, null);
    }

    public static synchronized QBCustomObject create(QBCustomObject co) {
        Integer owner = sessionUser;
        return fetch(co.getClassName(), putRecord(co.getClassName(), owner == null ? 0 : owner, co.getFields()));
    }

    /** The next n updates of custom objects fail, as they do when the connection drops. */
    public static synchronized void failUpdates(int n) { failingUpdates = n; }

    /** Merges the fields, then appends the pushed values to their array fields; null if missing or failing. */
    public static synchronized QBCustomObject update(QBCustomObject co, Map<String, List<Object>> push) {
        if (failingUpdates > 0) { failingUpdates--; return null; }
        if (!updateRecord(co.getClassName(), co.getCustomObjectId(), co.getFields())) return null;
        Rec r = recs.get(co.getClassName() + "/" + co.getCustomObjectId());
        for (Map.Entry<String, List<Object>> e : push.entrySet()) {
            Object old = r.f.get(e.getKey());
            List<Object> l = old instanceof List ? new ArrayList<>((List<?>) old) : new ArrayList<>();
            l.addAll(e.getValue());
            r.f.put(e.getKey(), l);
        }
        return object(r, null);
    }

    /** Null while queries of that class fail. */
    public static synchronized ArrayList<QBCustomObject> query(String className, QBRequestGetBuilder b) {
        if (className.equals(failingQueries)) return null;
        ArrayList<QBCustomObject> out = new ArrayList<>();
        for (Rec r : recs.values()) {
            if (out.size() >= b.limit) break;
            if (!r.cls.equals(className)) continue;
            Map<String, Object> row = row(r);
            boolean ok = true;
            for (Map.Entry<String, Object> e : b.filters.entrySet())
                ok &= String.valueOf(row.get(e.getKey())).equals(String.valueOf(e.getValue()));
            if (ok) out.add(object(r, b.include));
        }
        return out;
    }

    public static synchronized byte[] content(String uid) {
        byte[] d = contents.get(uid);
        return d == null ? null : d.clone();
    }

    public static synchronized void addEvent(QBEvent e) { events.add(e); }

    public static synchronized boolean removeSubscription(int id) { return subscriptions.remove(id) != null; }

    // ---- internos ----

    private static QBCustomObject object(Rec r, List<String> include) {
        QBCustomObject co = new QBCustomObject(r.cls, r.id);
        HashMap<String, Object> f = copy(r.f);
        if (include != null) f.keySet().retainAll(include);
        co.setFields(f);
        co.setUserId(r.owner);
        co.setCreatedAt(r.created);
        co.setUpdatedAt(r.updated);
        return co;
    }

    private static HashMap<String, Object> copy(Map<String, Object> f) {
        HashMap<String, Object> c = new HashMap<>();
        for (Map.Entry<String, Object> e : f.entrySet())
            c.put(e.getKey(), e.getValue() instanceof List ? new ArrayList<>((List<?>) e.getValue()) : e.getValue());
        return c;
    }

    private static Map<String, Object> row(Rec r) {
        Map<String, Object> m = copy(r.f);
        m.put("_id", r.id);
        m.put("user_id", r.owner);
        return m;
    }

    private static <K> List<String> log(Map<K, List<String>> m, K key) {
        List<String> l = m.get(key);
        if (l == null) m.put(key, l = new ArrayList<>());
        return l;
    }

    private static QBChatMessage message(String body) {
        QBChatMessage m = new QBChatMessage();
        m.setBody(body);
        return m;
    }

    private static void seedRecords(JSONArray rs, int owner) throws JSONException {
        for (int i = 0; rs != null && i < rs.length(); i++) {
            JSONObject r = rs.getJSONObject(i), f = r.getJSONObject("fields");
            Map<String, Object> fields = new HashMap<>();
            for (Iterator<String> k = f.keys(); k.hasNext(); ) {
                String key = k.next();
                fields.put(key, f.isNull(key) ? null : f.get(key));
            }
            putRecord(r.getString("class"), owner, fields);
        }
    }
}
