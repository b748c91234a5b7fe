/*
 * Signs a driver in with the username and password kept in shared preferences, loads the matching
 * "Driver" custom object and any unfinished trip, then logs into the chat and turns incoming chat
 * or SMS text into driver state changes and broadcasts. Control runs requestUser, then getUserID,
 * then the session callback onSuccess, then createDriver, which reports onDriverCreated;
 * createChat reports onChatCreate, and connectToChatRoom picks the waiting or private room from
 * the travel state. Most state is static (driver, qbUser, currentTrip, context, userListener), so
 * the static helpers depend on a constructed controller and a loaded driver. Two Handler loops run
 * beside this: a ping every 15 seconds that retries the chat login on failure, and a random-key
 * refresh every 20 seconds that can also restart the app. The helpers at the end keep per-day
 * connection log files and time counters in shared preferences, and upload the previous day's log
 * as a "LogConexiones" object.
 */
package com.galnenix.ttappdriver.activities.Refactor;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.quickblox.auth.QBAuth;
import com.quickblox.auth.model.QBSession;
import com.quickblox.chat.QBChat;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBPingManager;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.listeners.QBPrivateChatManagerListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.messages.QBMessages;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.messages.model.QBNotificationType;
import com.quickblox.users.model.QBUser;
import com.galnenix.ttappdriver.activities.App;
import com.galnenix.ttappdriver.activities.DriverMapMonitor;
import com.galnenix.ttappdriver.activities.DriverTripList;
import com.galnenix.ttappdriver.activities.Logger;
import com.galnenix.ttappdriver.activities.MainActivity;
import com.galnenix.ttappdriver.activities.SplashActivity;
import com.galnenix.ttappdriver.core.GroupChatManagerImpl;
import com.galnenix.ttappdriver.messages.SMSReceiver;
import com.galnenix.ttappdriver.objects.DriverInfo;
import com.galnenix.ttappdriver.objects.TripInfo;
import com.galnenix.ttappdriver.operations.Utilidades;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.json.JSONObject;

/**
 * Acts as its own QBAuth session callback (onSuccess and onError below), as the private-chat
 * manager listener (chatCreated) and as the message listener for private chats (processMessage).
 * As the ChatMessageListener it also receives group-chat and SMS text through onMessageReceived.
 */
public class UserController extends QBEntityCallbackImpl<QBSession> implements ChatMessageListener, QBPrivateChatManagerListener, QBMessageListener{
    private User user = null;
    private String username;
    private String password;
    /**
     * Null until createDriver finds a matching Driver object, and the static helpers dereference
     * it without a check. The loops, finishTravel and the message handlers must therefore only run
     * after a driver has been loaded.
     */
    private static DriverInfo driver = null;
    /**
     * Built fresh by getUserID. Its id is first taken from the session, then replaced by the
     * driver's user id parsed as an int once the Driver object is read.
     */
    private static QBUser qbUser = null;
    /**
     * Static, so the listener passed to the most recent requestUser call receives the callbacks
     * from every controller instance and from every static helper.
     */
    private static UserListener userListener;
    /**
     * Cached chat service instance. createChat compares it by reference with
     * QBChatService.getInstance() to notice a re-initialised service and attach connectionListener
     * again.
     */
    private static QBChatService qbChatService;
    /**
     * Created at most once by createTripGroupChatManager and reused across reconnections.
     * finishTravel and sendMessageToPassenger require it to exist.
     */
    private static GroupChatManagerImpl groupChatManagerImplTrip = null;
    private static QBPrivateChatManager privateChatManager;
    /**
     * Replaced whenever a trip object is fetched. sendMessageToPassenger reads the passenger id
     * and trip id from it, and joinPrivateGroupChat reads the room name from it.
     */
    private static TripInfo currentTrip;
    /**
     * Counts consecutive failed reconnections and is reset by reconnectionSuccessful. Because the
     * test is greater than 8, the ninth failure and every later one call onTimeOut.
     */
    private static int reconnectAttempts = 0;
    private static boolean driverReady = false;
    /**
     * Guard that lets only one createChat run at a time. It is cleared by joinWaitingGroupChat, by
     * the joinPrivateGroupChat callbacks and by the login failure paths, so a successful
     * createChat has to be followed by connectToChatRoom before another attempt can start.
     */
    public static boolean isConnecting = false;
    public static DriverInfo staticDriver;
    private static QBRequestGetBuilder requestBuilder;
    /**
     * The MainActivity passed to the most recent constructor. The static helpers use it for
     * preferences, files, broadcasts and activity starts.
     */
    private static MainActivity context;
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager notificationManager;
    private BroadcastReceiver chatReceiver;
    private QBPingManager pingManager;
    private Handler handlerComunicacionConDriver;
    private Handler handlerRandomKey;
    /**
     * Milliseconds between two chat pings, here 15 seconds.
     */
    private long tiempoLimiteComunicacionConDriver = 15000;
    /**
     * Set by startSessionCheckHandler and set back to false by each run of checkChatConnection
     * before it reposts itself. A later start therefore removes the pending callback first, so at
     * most one check stays queued.
     */
    private boolean isHandlerChecking = false;
    private  boolean isListenerAdded = false;
    private static int updates = 0;
    /**
     * Milliseconds between random-key refreshes and reboot checks, here 20 seconds.
     */
    private long randomKeyTime = 20000;
    /**
     * Reset to false only when the Handler is first created. Once the loop starts it stays true,
     * so startRandomKeyHandler posts the loop only once per controller.
     */
    private boolean isRandomHandlerRunning = false;
    private static int logeosAlChat = 0;
    private static int solicitudLogeoChat = 0;
    /**
     * True after the connection closes on an error and false again after a successful
     * reconnection. While it is true, updateRandomKey keeps the old key.
     */
    public static boolean smsMode = false;
    private BroadcastReceiver connectionReceiver;
    /**
     * Reacts to XMPP connection events for the service it is attached to. It is added by
     * createChat, and by reconnectionSuccessful when the flag shows it is missing.
     */
    ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void connected(XMPPConnection connection) {
            Logger.logMessage(UserController.class, "Entra a connected");
            // Appends a connected row with cause "INT" to today's connection log file.
            UserController.writeConnectionStatus(true, "INT");
        }

        @Override
        public void authenticated(XMPPConnection connection) {
        }

        @Override
        public void connectionClosed() {
            Logger.logMessage(UserController.class, "Desconectado del chaterino normalmente");
            // Sends the same "NoInternet" text under two actions, once for the map monitor and
            // once for the trip list, so a receiver filtering on either action gets it.
            Intent intento = new Intent();
            intento.putExtra(App.MESSAGE_DRIVER_MAP_MONITOR, "NoInternet");
            intento.setAction(App.MESSAGE_DRIVER_MAP_MONITOR);
            context.sendBroadcast(intento);
            Intent intent = new Intent();
            intent.putExtra(App.MESSAGE_DRIVER_TRIP_LIST, "NoInternet");
            intent.setAction(App.MESSAGE_DRIVER_TRIP_LIST);
            context.sendBroadcast(intent);
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            Logger.logMessage(UserController.class, "Desconectado del chaterino por un error");
            // Unlike a normal close, no broadcast is sent here. The listener is told, SMS mode is
            // switched on and a disconnected "INT" row is logged.
            userListener.onChatDisconnect();

            smsMode = true;
            UserController.writeConnectionStatus(false, "INT");
        }

        @Override
        public void reconnectingIn(int i) {
        }

        @Override
        public void reconnectionSuccessful() {
            // Re-downloads the Driver object on the UI thread first, so a trip assigned while
            // offline is picked up by actualizarDriver. createChat then does nothing if another
            // connection attempt already holds isConnecting.
            context.runOnUiThread(actualizarDriver);
            UserController.writeConnectionStatus(true, "INT");
            try {
                createChat();
            } catch (SmackException.NotLoggedInException e) {
                e.printStackTrace();
            }
            // createChat may already have attached the listener to a new service instance, and
            // this check keeps it from being added twice.
            if (!isListenerAdded) {
                qbChatService.addConnectionListener(connectionListener);
                isListenerAdded = true;
            }

            // Presence is restarted because auto-presence is bound to the logged-in session.
            try {
                qbChatService.startAutoSendPresence(App.AUTO_PRESENCE_INTERVAL_IN_SECONDS);
            } catch (SmackException.NotLoggedInException e) {
                e.printStackTrace();
            }

            //Iniciando hilos que verifican la conexión del chat y la clave aleatoria
            startSessionCheckHandler();
            startRandomKeyHandler();

            // A success resets the failure count, so onTimeOut needs nine failures in a row again.
            // SMS mode is switched off and the new mode is persisted through Utilidades.
            reconnectAttempts = 0;
            smsMode = false;
            Utilidades.updateSMSMode(smsMode);

        }

        @Override
        public void reconnectionFailed(Exception e) {
            // The count grows on every failure until a successful reconnection resets it.
            reconnectAttempts++;
            Logger.logMessage(UserController.class, "Reconexion al chaterino fallida " + reconnectAttempts);
            if (reconnectAttempts > 8) {
                userListener.onTimeOut();
            }
        }
    };

    /**
     * One tick of the connection check. When a service exists it pings the server, and otherwise
     * it tries to log in at once. The next tick is posted only from the ping callbacks or from the
     * no-service branch, 15 seconds later each time.
     */
    Runnable checkChatConnection = new Runnable() {
        @Override
        public void run() {
            Logger.logMessage(UserController.class,"Entra al handler");
            if (qbChatService != null){
                // Taken lazily from the singleton and kept for later ticks.
                if (pingManager == null) {
                    pingManager = QBChatService.getInstance().getPingManager();
                }
                // Rescheduling and recovery happen asynchronously in the ping result, not in this
                // run.
                pingManager.pingServer(new QBEntityCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid, Bundle bundle) {
                        // Only logs. Reposting is done in the no-argument onSuccess and in
                        // onError.
                        Log.i("PingManager", "Conexión correcta 1");
                    }

                    @Override
                    public void onSuccess() {
                        Log.i("PingManager", "Conexión correcta 2");
                        isHandlerChecking = false;
                        handlerComunicacionConDriver.postDelayed(checkChatConnection, tiempoLimiteComunicacionConDriver);

                    }

                    @Override
                    public void onError(List<String> strings) {
                        Log.e("PingManager", "Se ha perdido la conexión con el servidor");
                        isHandlerChecking = false;
                        handlerComunicacionConDriver.postDelayed(checkChatConnection, tiempoLimiteComunicacionConDriver);
                        // Any exception is caught and logged, so a failed login attempt does not
                        // stop the loop, which has already been reposted above.
                        try {
                            createChat();
                        }catch (Exception e){
                            Logger.logMessage(UserController.class,"Error tratando de logear desde el handler \n" + e.toString());
                        }
                    }
                });
            } else {
                // With no service yet, the next tick is queued before login is attempted, so the
                // check keeps running even if createChat throws.
                isHandlerChecking = false;
                handlerComunicacionConDriver.postDelayed(checkChatConnection, tiempoLimiteComunicacionConDriver);
                try {
                    createChat();
                } catch (SmackException.NotLoggedInException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Every 20 seconds it refreshes the key unless SMS mode is on, then checks whether the app is
     * due for a restart, and always reposts itself. Once started, the loop runs for the life of
     * the process.
     */
    Runnable updateRandomKey = new Runnable() {
        @Override
        public void run() {
            // In SMS mode the previous key stays in force, both on the driver and in what
            // Utilidades last persisted.
            if (!smsMode) {
                int key = Utilidades.generateRandomKey();
                driver.setRandomKey(key);
                UserController.staticDriver = driver;
                Utilidades.updateRandomKey(key);
            }

            // The reboot check runs on every tick whether or not a key was generated.
            handleReboot();
            handlerRandomKey.postDelayed(updateRandomKey, randomKeyTime);
        }
    };


    /**
     * Stores the activity in a static field shared by all the static helpers. Building another
     * controller replaces it for every existing one.
     */
    public UserController(MainActivity context) {
        this.context = context;

        // Forwards the SEND_MESSAGE_TO_PASSENGER extra of each matching broadcast to
        // sendMessageToPassenger. It receives nothing until startMessageSender registers it.
        chatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.logMessage(UserController.class, "Recibí:" + intent.getStringExtra(App.SEND_MESSAGE_TO_PASSENGER));
                sendMessageToPassenger(intent.getStringExtra(App.SEND_MESSAGE_TO_PASSENGER));

            }
        };
    }

    /**
     * Starts the login chain with the stored credentials. Only the UnsupportedEncodingException
     * path reports failure directly; otherwise the result arrives later through onSuccess or
     * onError.
     */
    public void requestUser(UserListener listener) {
        this.userListener = listener;
        try {
            String username = App.getStringSharedPreference(context, "username");
            String password = App.getStringSharedPreference(context, "password");
            Logger.logMessage(UserController.class, "Se leyó:" + username);
            getUserID(username, password);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            listener.onDriverNotCreated("No logramos iniciar su sesión, por favor revise sus datos.");
        }
    }

    /**
     * Keeps the credentials on the instance so onSuccess can build the User. Passing this as the
     * callback routes the session result to the overrides below.
     */
    public void getUserID(String username, String password) throws UnsupportedEncodingException {
        qbUser = new QBUser();
        this.username = username;
        this.password = password;

        qbUser.setLogin(username);
        qbUser.setPassword(password);
        Logger.logMessage(getClass(), "El qbUser tiene login:" + qbUser.getLogin());
        QBAuth.createSession(qbUser, this);

    }
    /**
     * Session callback. It copies the session's user id onto qbUser and into the User as text,
     * then looks up the Driver object.
     */
    @Override
    public void onSuccess(QBSession qbSession, Bundle bundle) {
        super.onSuccess(qbSession, bundle);
        qbUser.setId(qbSession.getUserId());
        this.user = new User(username, password, String.valueOf(qbSession.getUserId()));
        Logger.logMessage(UserController.class, qbUser.getLogin());
        createDriver();
    }

    /**
     * Any session failure is reported to the listener with the same generic message.
     */
    @Override
    public void onError(List<String> list) {
        Logger.logMessage(UserController.class, "hubo un error al crear la sesión" + list);
        userListener.onDriverNotCreated("No logramos iniciar su sesión, por favor revise sus datos.");

    }

    /**
     * Logs into the chat. When the service is not initialised it is initialised and the cached
     * reference is dropped. A new instance gets connectionListener. Login is then asynchronous,
     * and an already logged-in session skips straight to the group chat manager and onChatCreate.
     */
    public void createChat() throws SmackException.NotLoggedInException {
        // A second caller returns at once while a previous attempt has not yet cleared the flag,
        // whatever the connection state is.
        if (!isConnecting){
            isConnecting = true;
        }
        else {
            Log.i("Reconexion","El proceso de reconexión está corriendo");
            return;
        }
        // After a fresh init, the cached reference is nulled so the check below always adopts the
        // new instance and reattaches the listener.
        if (!QBChatService.isInitialized()) {
            QBChatService.setDebugEnabled(true);
            QBChatService.init(context);
            Logger.logMessage(UserController.class, "inicializando el chat con login:" + qbUser.getLogin());
            isListenerAdded = false;
            qbChatService = null;
        }
        // Reference comparison: any new singleton instance gets connectionListener, and the flag
        // records that it is attached.
        if (qbChatService != QBChatService.getInstance()) {
            isListenerAdded = false;
            qbChatService = QBChatService.getInstance();
            qbChatService.addConnectionListener(connectionListener);
            isListenerAdded = true;
        }
        // Login completes in the callback, where continueConnectionProcess goes on with presence
        // and the group chat manager.
        if (!qbChatService.isLoggedIn()) {
            qbChatService.login(qbUser, new QBEntityCallbackImpl() {
                @Override
                public void onSuccess() {
                    continueConnectionProcess();
                }

                @Override
                public void onError(List list) {
                    Logger.logMessage(UserController.class, "chat login errors:" + list);
                    // Any error whose text contains "already logged", in any letter case, is
                    // treated as a successful login. Every other error frees the guard so the next
                    // check can retry.
                    if (list.toString().toLowerCase().contains("already logged")){
                        continueConnectionProcess();
                    }
                    else{
                        isConnecting = false;
                    }
                }
            });
        } else {
            // On this path isConnecting stays set until connectToChatRoom's join step clears it.
            Logger.logMessage(UserController.class, "Ya se había inicializado qbChatService");
            createTripGroupChatManager();
            userListener.onChatCreate();
        }
    }

    /**
     * Shared continuation after a login that succeeded or reported an existing session. A
     * NotLoggedInException frees the guard and skips onChatCreate, so no room is joined.
     */
    private void continueConnectionProcess(){
        try {
            qbChatService.startAutoSendPresence(App.AUTO_PRESENCE_INTERVAL_IN_SECONDS);
            createTripGroupChatManager();
            userListener.onChatCreate();
        } catch (SmackException.NotLoggedInException e) {
            e.printStackTrace();
            Logger.logMessage(UserController.class, "NOT LOGED IN EXCEPTION");
            isConnecting = false;
        }
    }

    /**
     * Joins no group chat. It registers this controller with the private chat manager, so chats
     * opened by others reach chatCreated, then processMessage, then onMessageReceived. It also
     * clears the connection guard and reports both reconnection and connection.
     */
    public void joinWaitingGroupChat() {
        privateChatManager = qbChatService.getPrivateChatManager();
        privateChatManager.addPrivateChatManagerListener(this);
        isConnecting = false;
        userListener.onInternetReconnect();
        userListener.onWaitingChatConnect();
    }

    /**
     * Requires createTripGroupChatManager to have run and currentTrip to hold the room name. The
     * guard is cleared on all three outcomes, but a failed join only logs and tells the listener
     * nothing.
     */
    public void joinPrivateGroupChat() {
        if (!groupChatManagerImplTrip.isChatRoomJoined()) {
            groupChatManagerImplTrip.joinGroupChat(UserController.currentTrip.getPrivateGroupChat(), new QBEntityCallbackImpl() {
                @Override
                public void onSuccess() {
                    userListener.onInternetReconnect();
                    userListener.onPrivateChatConnect();
                    isConnecting = false;
                }

                @Override
                public void onError(List list) {
                    isConnecting = false;
                    Logger.logMessage(UserController.class, "Errores :v" + list.toString());
                }
            });
        } else {
            // Already inside the room, so only the reconnection is reported, without
            // onPrivateChatConnect.
            isConnecting = false;
            userListener.onInternetReconnect();
            Logger.logMessage(UserController.class, "Estás dentro de la sala de chat");
        }
    }

    /**
     * Puts the driver back to ready, removes the stored current trip and tells the listener the
     * trip ended.
     */
    public static void returnToTripListState() {
        driver.setTravelState(TripInfo.READY_TO_TRAVEL);
        App.deleteCurrentTrip(context);
        userListener.onTravelFinished();
    }

    /**
     * Sends the closing message before leaving the room, because sendMessageToPassenger goes
     * through the same group chat manager. It then reads only the "Ganancia" field of this
     * driver's Driver object to refresh the earnings before returning to the trip list.
     */
    public static void finishTravel() {
        Logger.logMessage(UserController.class, "Entra a finalizar viaje");
        sendFinishTripMessage();
        groupChatManagerImplTrip.leaveChatRoom();
        ArrayList<String> dato = new ArrayList<>();
        dato.add("Ganancia");
        // Overwrites the shared static request builder, the one createDriver also uses.
        requestBuilder = new QBRequestGetBuilder();
        requestBuilder.eq("Username",driver.getUsername());
        requestBuilder.outputInclude(dato);

        QBCustomObjects.getObjects("Driver", requestBuilder, new QBEntityCallbackImpl<ArrayList<QBCustomObject>>() {
            @Override
            public void onSuccess(ArrayList<QBCustomObject> customObjects, Bundle params) {
                // Uses the first match. The field is split on "/", and it takes at least two parts
                // for anything to change. Example: "120.5/30/10/160.5" sets setGananciaEfectivo
                // 120.5, setGananciaPrepago 30, setGananciaTCTD 10 and setGananciaTotal 160.5.
                // "120.5/30" leaves the last two at 0, and "120.5" changes nothing.
                String ganancia = Utilidades.extractFromCustomObject(customObjects.get(0), "Ganancia");
                if (ganancia != null){
                    String[] listaGanancia = ganancia.split("/");
                    if (listaGanancia.length > 1){
                        driver.setGananciaEfectivo(Double.parseDouble(listaGanancia[0]));
                        driver.setGananciaPrepago(Double.parseDouble(listaGanancia[1]));
                        driver.setGananciaTCTD(listaGanancia.length > 2 ? Double.parseDouble(listaGanancia[2]) : 0);
                        driver.setGananciaTotal(listaGanancia.length > 3 ? Float.parseFloat(listaGanancia[3]) : 0);
                    }
                }
                // Success and error run the same closing steps. updateTime must come before
                // saveStartHour: it needs the stored trip start hour and sets the last log that
                // saveStartHour then checks.
                updateTime("Tiempo en viaje");
                saveStartHour("hora en que se desconectó manualmente");
                writeConnectionStatus(false, "V");
                returnToTripListState();

            }

            // A failed earnings fetch still finishes the trip locally with the previous earnings
            // values.
            @Override
            public void onError(List<String> errors) {
                Logger.logMessage(UserController.class, "Entra a on error wn" + errors);
                updateTime("Tiempo en viaje");
                saveStartHour("hora en que se desconectó manualmente");
                writeConnectionStatus(false, "V");
                returnToTripListState();
            }
        });

    }

    /**
     * The group chat manager is built once per process. The SMS listener is set on every call, so
     * SMS text reaches the same onMessageReceived path as chat text.
     */
    public void createTripGroupChatManager() {
        if (groupChatManagerImplTrip == null){
            groupChatManagerImplTrip = new GroupChatManagerImpl(qbChatService.getGroupChatManager(), this);
        }
        SMSReceiver.setChatMessageListener(this);
    }

    /**
     * Dispatches on case-insensitive substrings, tested in order: "hassidoseleccionado" starts a
     * trip assignment, "quedan" is only logged, "cancelado" may end the current trip, and anything
     * else is logged.
     */
    @Override
    public void onMessageReceived(final String chatMessage) {
        Logger.logMessage(UserController.class, "driver travel state es:" + driver.getTravelState());
        if (chatMessage.toLowerCase().contains("hassidoseleccionado")) {

            // Trace for the text built in actualizarDriver,
            // HasSidoSeleccionado\"G\,PassengedID:P,tripId:T"}. Splitting on the quote gives
            // G\,PassengedID:P,tripId:T in slot 1. Splitting that on commas gives G\, then
            // PassengedID:P, then tripId:T. Slot 0 without backslashes is the room name G, and
            // slot 2 split on ":" gives the trip id T.
            String[] propiedades = chatMessage.split("\"");
            propiedades = propiedades[1].split(",");
            final String tripID;
            String[] tripParts = propiedades[2].split(":");
            propiedades[1].split(":");
            // Every backslash is stripped, so the escaped quote and comma from the sender do not
            // end up in the room name.
            String privateGCN = propiedades[0].replace("\\", "");
            Logger.logMessage(UserController.class, "El private chat recibido es: " + privateGCN);
            final String driverUserId = driver.getUserID();

            String parteBuena = privateGCN.split("@")[0];
            String retrievedIds = parteBuena.split("_")[1];

            retrievedIds.split(driverUserId);

            // The trip id is the text after the first colon of the third comma part. A trip id
            // containing ":" would be cut at that colon.
            tripID = tripParts[1];

            // These are stored before the trip is fetched, so they stay on the driver even when
            // the fetch fails or the trip is already finished.
            driver.setTripID(tripID);
            driver.setPrivateGroupChatName(privateGCN);

            // The fetch and its callbacks are started from the UI thread of the stored activity.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    QBCustomObject triplo = new QBCustomObject("Trip", tripID);
                    QBCustomObjects.getObject(triplo, new QBEntityCallbackImpl<QBCustomObject>() {
                        @Override
                        public void onSuccess(QBCustomObject tripInfoCO, Bundle params) {
                            Logger.logMessage(UserController.class, "Entra a success de request trip info a quickblox");

                            //Verificar si el viaje ya está finalizado
                            String finished = null;
                            // A missing or unreadable "FechaFinal" both count as an open trip, so
                            // only a trip with an end date is ignored.
                            try {
                                finished = Utilidades.extractFromCustomObject(tripInfoCO,"FechaFinal");
                            }catch (Exception e){
                                Log.e("UserController","No hay fecha final para asignar");
                            }
                            if (finished == null) {
                                Logger.logMessage(UserController.class, "Entra a actualizar driver");
                                try {
                                    // The trip id is also saved in the Driver object's "Trip_ID"
                                    // field, which createDriver and actualizarDriver read back
                                    // later. Any exception while building the TripInfo or the
                                    // update is logged, and the driver then keeps its travel
                                    // state.
                                    currentTrip = new TripInfo(tripInfoCO);
                                    driver.setCurrentTrip(currentTrip);
                                    Logger.logMessage(UserController.class, "El trip id de driver es:" + driver.getTripID());
                                    Logger.logMessage(UserController.class, "el tripid leido de quickblox es" + currentTrip.getTripID());
                                    Logger.logMessage(UserController.class, "El private groupchat de current trip es: " + currentTrip.getPrivateGroupChat());
                                    Logger.logMessage(UserController.class, "El trip counter de quibkblox es:" + currentTrip.getPassengerTripsCounter());
                                    //Guardar el viaje actual en el objeto Driver de quickblox
                                    QBCustomObject co = new QBCustomObject();
                                    // The update targets the driver's own custom object id and
                                    // changes only "Trip_ID".
                                    co.setClassName("Driver");
                                    HashMap<String, Object> fields = new HashMap<String, Object>();
                                    fields.put("Trip_ID", tripID);
                                    co.setFields(fields);
                                    co.setCustomObjectId(driver.getCustomObjectID());
                                    QBCustomObjects.updateObject(co, new QBEntityCallbackImpl<QBCustomObject>() {
                                        @Override
                                        public void onSuccess(QBCustomObject customObject, Bundle bundle) {
                                            // The driver enters ON_TRAVEL only after the server
                                            // accepted the new trip id. A failed update leaves the
                                            // state unchanged and only logs.
                                            driver.setTravelState(TripInfo.ON_TRAVEL);
                                            userListener.onSelectedForTrip();
                                            // Closes the waiting period, opens the trip period and
                                            // logs a connected "V" row. The original chat text is
                                            // then forwarded to the trip list screen.
                                            updateTime("Tiempo en espera");
                                            saveStartHour("Hora en que empezó el viaje");
                                            writeConnectionStatus(true, "V");
                                            Intent intento = new Intent();
                                            intento.putExtra(App.MESSAGE_DRIVER_TRIP_LIST, chatMessage);
                                            intento.setAction(App.MESSAGE_DRIVER_TRIP_LIST);
                                            context.sendBroadcast(intento);
                                        }

                                        @Override
                                        public void onError(List<String> errors) {
                                            Logger.logMessage(DriverTripList.class, "ERROR No se pudo actualizar el objeto Driver en QuickBlox: " + errors.toString());
                                        }
                                    });
                                } catch (Exception e) {
                                    Logger.logMessage(UserController.class, "ERROR Ocurrió un error al recuperar el viaje del servidor: " + e.toString());
                                }
                            } else {
                                Logger.logMessage(UserController.class, "El viaje recibido ya estaba finalizado");
                            }


                        }

                        @Override
                        public void onError(List<String> errors) {
                            Logger.logMessage(UserController.class, "Errors :v " + errors);
                        }
                    });
                }
            });

        } else if (chatMessage.toLowerCase().contains("quedan")) {
            Logger.logMessage(UserController.class, "Quedan weas cuaticas :v");
        } else if (chatMessage.toLowerCase().contains("cancelado")) {
            // A cancellation is acted on only when the driver is not already ready to travel. The
            // state is reset even when the text names another trip.
            if (driver.getTravelState() != TripInfo.READY_TO_TRAVEL) {
                driver.setTravelState(TripInfo.READY_TO_TRAVEL);
                // The lower-cased text is searched for the stored trip id. Only on a match does
                // the map monitor come to the front, the trip time get closed and the text get
                // broadcast.
                if (chatMessage.toLowerCase().contains(driver.getTripID())) {
                    // REORDER_TO_FRONT reuses an existing map monitor instance, and the broadcast
                    // below then delivers the cancellation text to it.
                    Intent intent = new Intent(context, DriverMapMonitor.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    context.startActivityForResult(intent, App.STATE_DRIVER_MAP_MONITOR);
                    updateTime("Tiempo en viaje");
                    saveStartHour("hora en que se desconectó manualmente");
                    writeConnectionStatus(false, "V");
                    Logger.logMessage(UserController.class, "Entra a cancelado");
                    Intent intento = new Intent();
                    intento.putExtra(App.MESSAGE_DRIVER_MAP_MONITOR, chatMessage);
                    intento.setAction(App.MESSAGE_DRIVER_MAP_MONITOR);
                    context.sendBroadcast(intento);
                }
            }
        } else {
            Logger.logMessage(UserController.class, "Entra a otro que no es cancel");
        }
    }

    private void downloadLastTrip(String tripID) {
        QBCustomObject co = new QBCustomObject("Trip", tripID);
        co.setCustomObjectId(tripID);
        QBCustomObject qbCustomObject = new QBCustomObject("Trip", "50e3f8c7535c126073000d52");
        QBCustomObjects.getObject(qbCustomObject, new QBEntityCallback<QBCustomObject>() {
            @Override
            public void onSuccess(QBCustomObject qbCustomObject, Bundle bundle) {
                Log.i("Trip", "Chido");
            }

            @Override
            public void onSuccess() {
                Log.i("Trip", "Chido");
            }

            @Override
            public void onError(List<String> strings) {
                Log.i("Trip", "Chido");
            }


            public void onError(QBResponseException e) {
                Log.i("Trip", "Chido");
            }
        });
    }

    /**
     * Null until the session callback has run.
     */
    public User getUser() {
        return user;
    }

    /**
     * Looks up the Driver object by username. It rejects a login from a different device, then
     * rebuilds the driver's travel state from its last trip, if any. Every path reports
     * onDriverCreated or onDriverNotCreated to the listener.
     */
    public void createDriver() {
        requestBuilder = new QBRequestGetBuilder();
        requestBuilder.eq("Username", this.user.getUsername());
        QBCustomObjects.getObjects("Driver", requestBuilder, new QBEntityCallbackImpl<ArrayList<QBCustomObject>>() {
            @Override
            public void onSuccess(ArrayList<QBCustomObject> customObjects, Bundle params) {
                if (customObjects.size() > 0) {
                    Logger.logMessage(UserController.class, "Driver logeado exitosamente");
                    //Impide iniciar sesión en más de un dispositivo
                    String uiidDriver = Utilidades.extractFromCustomObject(customObjects.get(0),"VerificationUserNumber");
                    // Device check: no stored "VerificationUserNumber" accepts the login and binds
                    // this device, an equal value accepts it, and a different value rejects it.
                    TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    String uuid = tManager.getDeviceId();

                    if (uiidDriver != null && !uiidDriver.equals(uuid)) {
                        userListener.onDriverNotCreated("No logramos iniciar su sesión por un error en el dispositivo.");
                    } else {
                        // Binding is fire-and-forget: both callbacks are empty, so a failed save
                        // does not stop the login.
                        if (uiidDriver == null){
                            //Guardar el UUID en el Driver
                            QBCustomObject co = new QBCustomObject();
                            co.setClassName("Driver");
                            HashMap<String, Object> fields = new HashMap<String, Object>();
                            fields.put("VerificationUserNumber", uuid);
                            co.setCustomObjectId(customObjects.get(0).getCustomObjectId());
                            co.setFields(fields);
                            QBCustomObjects.updateObject(co, new QBEntityCallbackImpl<QBCustomObject>() {
                                @Override
                                public void onSuccess(QBCustomObject customObject, Bundle bundle) {
                                }

                                @Override
                                public void onError(List<String> errors) {
                                }
                            });
                        }

                        // Uses the first Driver object whose Username matched.
                        driver = new DriverInfo(customObjects.get(0));
                        // A stored "Trip_ID" means the driver may still be inside a trip, so that
                        // trip is fetched before the driver is reported ready.
                        String idTrip = Utilidades.extractFromCustomObject(customObjects.get(0), "Trip_ID");
                        if (idTrip != null) {
                            //Agarra el último viaje
                            QBCustomObject triplo = new QBCustomObject("Trip", idTrip);
                            QBCustomObjects.getObject(triplo, new QBEntityCallbackImpl<QBCustomObject>() {
                                @Override
                                public void onSuccess(QBCustomObject tripInfoCO, Bundle params) {
                                    String viajeLLego = Utilidades.extractFromCustomObject(tripInfoCO, "FechaTaxiLlego");
                                    String abordando = Utilidades.extractFromCustomObject(tripInfoCO, "FechaAbordaje");
                                    String finished = Utilidades.extractFromCustomObject(tripInfoCO, "FechaFinal");
                                    // currentTrip is replaced even when the trip has finished, so
                                    // the driver keeps the last trip's details.
                                    currentTrip = new TripInfo(tripInfoCO);
                                    driver.setCurrentTrip(currentTrip);
                                    // The state is derived from the trip dates. With no
                                    // "FechaFinal" it starts at ON_TRAVEL, becomes TAXI_ON_SITE if
                                    // "FechaTaxiLlego" is set, then TOWARDS_DESTINY if
                                    // "FechaAbordaje" is set. Later checks win, so a trip with
                                    // both dates ends at TOWARDS_DESTINY.
                                    if (finished == null) {
                                        Logger.logMessage(UserController.class, "El driver ya está en un trip");
                                        driver.setTravelState(TripInfo.ON_TRAVEL);
                                        if (viajeLLego != null) {
                                            Logger.logMessage(UserController.class, "El driver llegó con el usuario");
                                            driver.setTravelState(TripInfo.TAXI_ON_SITE);
                                        }
                                        if (abordando != null) {
                                            Logger.logMessage(UserController.class, "El driver va camino al destino");
                                            driver.setTravelState(TripInfo.TOWARDS_DESTINY);
                                        }
                                        // The room name is read from "PrivateGroupChat" so
                                        // joinPrivateGroupChat can rejoin that room.
                                        String privateGroupChatName = Utilidades.extractFromCustomObject(tripInfoCO, "PrivateGroupChat");
                                        currentTrip.setPrivateGroupChat(privateGroupChatName);
                                        Logger.logMessage(UserController.class, "El driver tiene private group chat:" + privateGroupChatName);
                                        driverReady = true;
                                        staticDriver = driver;
                                        // The driver's user id must be a decimal integer, because
                                        // it replaces the id taken from the session.
                                        qbUser.setId(Integer.parseInt(driver.getUserID()));
                                        userListener.onDriverCreated();
                                        Utilidades.updateSMSMode(false);

                                        //Iniciando hilos que verifican la conexión del chat y la clave aleatoria
                                        startSessionCheckHandler();
                                        startRandomKeyHandler();

                                    } else {
                                        Logger.logMessage(UserController.class, "El driver está listo para viajar");
                                        driver.setTravelState(TripInfo.READY_TO_TRAVEL);
                                        driverReady = true;
                                        staticDriver = driver;
                                        qbUser.setId(Integer.parseInt(driver.getUserID()));
                                        userListener.onDriverCreated();
                                        Utilidades.updateSMSMode(false);

                                        //Iniciando hilos que verifican la conexión del chat y la clave aleatoria
                                        startSessionCheckHandler();
                                        startRandomKeyHandler();
                                    }
                                }

                                @Override
                                public void onError(List<String> errors) {
                                    Logger.logMessage(UserController.class, "Errors :v " + errors);
                                    userListener.onDriverNotCreated("No se encontró el último viaje");
                                }
                            });
                        } else {
                            // With no stored trip the driver is ready at once. Only the chat check
                            // loop starts here; the random-key loop is not started on this path.
                            Logger.logMessage(UserController.class, "El driver está listo para viajar");
                            driver.setTravelState(TripInfo.READY_TO_TRAVEL);
                            driverReady = true;
                            staticDriver = driver;
                            qbUser.setId(Integer.parseInt(driver.getUserID()));
                            userListener.onDriverCreated();
                            Utilidades.updateSMSMode(false);

                            //Iniciando hilo que verifica la conexión del chat
                            startSessionCheckHandler();
                        }
                    }
                } else {
                    Logger.logMessage(UserController.class, "No hay driver con estas credenciales");
                    userListener.onDriverNotCreated("Las credenciales no son válidas");
                }
            }

            @Override
            public void onError(List<String> errors) {
                userListener.onDriverNotCreated("No logramos iniciar su sesión, por favor revise sus datos.");
            }
        });
    }

    /**
     * Serialises the static driver with Gson, giving "null" when no driver is loaded.
     */
    public String getDriverAsString() {
        Gson gson = new Gson();
        return gson.toJson(driver);
    }

    /**
     * Every private chat, whether created locally or remotely, gets this controller as its message
     * listener.
     */
    @Override
    public void chatCreated(QBPrivateChat privateChat, boolean b) {
        privateChat.addMessageListener(this);
    }

    /**
     * Forwards only the body, so private chat messages go through the same text dispatch as group
     * and SMS messages.
     */
    @Override
    public void processMessage(QBChat qbChat, QBChatMessage qbChatMessage) {
        Logger.logMessage(UserController.class, "Mensaje procesado " + qbChatMessage.getBody());
        onMessageReceived(qbChatMessage.getBody());
    }

    /**
     * Chat errors are ignored.
     */
    @Override
    public void processError(QBChat qbChat, QBChatException e, QBChatMessage qbChatMessage) {

    }

    /**
     * Starts delivering SEND_MESSAGE_TO_PASSENGER broadcasts to chatReceiver, on the activity held
     * in the static context.
     */
    public void startMessageSender(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.SEND_MESSAGE_TO_PASSENGER);
        context.registerReceiver(chatReceiver,filter);
        Logger.logMessage(UserController.class, "Listo para enviar mensajes");
    }
    /**
     * Unregistering a receiver that is not registered throws on Android. That exception is caught
     * and only logged, so this can be called at any time.
     */
    public void stopMessageSender(){
        try {
            context.unregisterReceiver(chatReceiver);
            Logger.logMessage(UserController.class, "Se detuvo el servicio de mensajes");
        }catch (Exception e){
            Logger.logMessage(UserController.class, "No temáis que sólo Anselmo temió");
        }
    }

    /**
     * Requires currentTrip with a numeric passenger id and the group chat manager. The text always
     * goes to the trip room. It is also pushed to the passenger, with the trip id appended
     * directly, unless it contains "driversendlocation" or "onboard" in any case. For example,
     * text M for trip T pushes MT.
     */
    public static void sendMessageToPassenger(String mensaje){
        Logger.logMessage(UserController.class,"Enviando al passenger el mensaje: " + mensaje);
        StringifyArrayList<Integer> userIDS = new StringifyArrayList<>();
        userIDS.add(Integer.valueOf(currentTrip.getPassengerID()));
        Logger.logMessage(UserController.class, "userIDS para el GCM: "+ userIDS);
        // Location updates and onboard notices go only through the chat room, without a push.
        if (!(mensaje.toLowerCase().contains("driversendlocation") || mensaje.toLowerCase().contains("onboard"))){
            sendPushNotificationWithMessage(mensaje + currentTrip.getTripID(), userIDS);
        }
        // Send failures are logged and not rethrown, so callers such as finishTravel keep going
        // after a failed send.
        QBChatMessage m = new QBChatMessage();
        m.setBody(mensaje);
        try {
            groupChatManagerImplTrip.sendMessage(m);
        } catch (XMPPException e) {
            Logger.logMessage(UserController.class,"Error XMPP :v" + e);
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            Logger.logMessage(UserController.class, "Error Smackerino :v" + e);
            e.printStackTrace();
        }
    }

    /**
     * Builds the closing text for the passenger: a fixed thanks line, a run of newlines, then the
     * trip id and the trip amount after commas. It goes through sendMessageToPassenger, so it is
     * both pushed and sent to the room.
     */
    public static void sendFinishTripMessage(){
        String tripID = driver.getTripID();
        String mensaje = "El viaje ha finalizado. Gracias por utilizar TappTaxi!!" + "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n" + "," + tripID + "," +driver.getCurrentTrip().getMonto();
        sendMessageToPassenger(mensaje);
    }

    /**
     * Sends a push event to the given user ids. The result is only logged and nothing is returned,
     * so callers cannot tell whether delivery failed.
     */
    public static void sendPushNotificationWithMessage(String mensaje, StringifyArrayList<Integer> userIDs){
        QBEvent qbEvent = new QBEvent();
        qbEvent.setNotificationType(QBNotificationType.PUSH);
        // The event is sent to the DEVELOPMENT push environment.
        qbEvent.setEnvironment(QBEnvironment.DEVELOPMENT);
        qbEvent.setMessage(mensaje);
        qbEvent.setUserIds(userIDs);

        QBMessages.createEvent(qbEvent, new QBEntityCallbackImpl<QBEvent>() {
            @Override
            public void onSuccess(QBEvent qbEvent, Bundle bundle) {
                Log.i("Push","Push enviada correctamente");
            }

            @Override
            public void onError(List<String> strings) {
                Log.i("Push","La push no pudo ser enviada :" + strings);
            }
        });
    }

    public DriverInfo getDriver(){
        return driver;
    }

    /**
     * READY_TO_TRAVEL and any unknown state use the private-chat listener path. The four trip
     * states all rejoin the trip's private room.
     */
    public void connectToChatRoom(){
        switch (driver.getTravelState()){
            case TripInfo.READY_TO_TRAVEL:
                joinWaitingGroupChat();
                break;
            case TripInfo.ON_TRAVEL:
                joinPrivateGroupChat();
                break;
            case TripInfo.TOWARDS_USER:
                joinPrivateGroupChat();
                break;
            case TripInfo.TAXI_ON_SITE:
                joinPrivateGroupChat();
                break;
            case TripInfo.TOWARDS_DESTINY:
                joinPrivateGroupChat();
                break;
            default:
                joinWaitingGroupChat();
                break;
        }
    }

    /**
     * Rechecks the current trip after a reconnect. Two fetches of the same trip run side by side.
     * The first refreshes currentTrip and the travel state and reports onDriverCreated; the second
     * only checks "FechaFinal" and reports onTripCancel. With no current trip, the driver returns
     * straight to the trip list.
     */
    public void checkTripCanceled(){
        userListener.onInternetReconnect();
        if (driver.getCurrentTrip()!= null){
            // The stored trip id is trimmed before it is used as the object id.
            QBCustomObject triplo = new QBCustomObject("Trip", driver.getCurrentTrip().getTripID().trim());
            QBCustomObjects.getObject(triplo, new QBEntityCallbackImpl<QBCustomObject>() {
                @Override
                public void onSuccess(QBCustomObject tripInfoCO, Bundle params) {
                    String viajeLLego = Utilidades.extractFromCustomObject(tripInfoCO, "FechaTaxiLlego");
                    String abordando = Utilidades.extractFromCustomObject(tripInfoCO, "FechaAbordaje");
                    String finished = Utilidades.extractFromCustomObject(tripInfoCO, "FechaFinal");
                    currentTrip = new TripInfo(tripInfoCO);
                    driver.setCurrentTrip(currentTrip);
                    // Same date-to-state rules as in createDriver. This path does not change
                    // qbUser's id or start the random-key loop.
                    if (finished == null) {
                        Logger.logMessage(UserController.class, "El driver ya está en un trip");
                        driver.setTravelState(TripInfo.ON_TRAVEL);
                        if (viajeLLego != null) {
                            Logger.logMessage(UserController.class, "El driver llegó con el usuario");
                            driver.setTravelState(TripInfo.TAXI_ON_SITE);
                        }
                        if (abordando != null) {
                            Logger.logMessage(UserController.class, "El driver va camino al destino");
                            driver.setTravelState(TripInfo.TOWARDS_DESTINY);
                        }
                        String privateGroupChatName = Utilidades.extractFromCustomObject(tripInfoCO, "PrivateGroupChat");
                        currentTrip.setPrivateGroupChat(privateGroupChatName);
                        Logger.logMessage(UserController.class, "El driver tiene private group chat:" + privateGroupChatName);
                        driverReady = true;
                        staticDriver = driver;
                        userListener.onDriverCreated();
                        Utilidades.updateSMSMode(false);

                        //Iniciando hilo que verifica la conexión del chat
                        startSessionCheckHandler();

                    } else {
                        Logger.logMessage(UserController.class, "El driver está listo para viajar");
                        driver.setTravelState(TripInfo.READY_TO_TRAVEL);
                        driverReady = true;
                        staticDriver = driver;
                        userListener.onDriverCreated();
                        Utilidades.updateSMSMode(false);

                        //Iniciando hilo que verifica la conexión del chat
                        startSessionCheckHandler();
                    }
                }

                @Override
                public void onError(List<String> errors) {
                    Logger.logMessage(UserController.class, "Errors :v " + errors);
                    userListener.onDriverNotCreated("No se encontró el último viaje");
                }
            });
            // Runs in parallel with the fetch above, and the order of their callbacks is not
            // fixed. If the trip has an end date, this one resets the driver to ready and reports
            // a cancellation.
            QBCustomObjects.getObject(triplo, new QBEntityCallback<QBCustomObject>() {
                @Override
                public void onSuccess(QBCustomObject tripInfoCO, Bundle bundle) {
                    userListener.onInternetReconnect();
                    String finished = Utilidades.extractFromCustomObject(tripInfoCO, "FechaFinal");
                    // A finished trip counts as cancelled here, and an open one only reports the
                    // reconnection again.
                    if (finished != null) {
                        driver.setTravelState(TripInfo.READY_TO_TRAVEL);
                        userListener.onTripCancel();
                    }
                    else {
                        userListener.onInternetReconnect();
                    }
                }

                @Override
                public void onSuccess() {

                }

                // If the trip cannot be read, the driver is moved back to the trip list.
                @Override
                public void onError(List<String> list) {
                    Log.e("ERROR","No se encontró el viaje requerido");
                    userListener.onInternetReconnect();
                    returnToTripListState();
                }
            });
        }
        else {
            // Without a current trip there is nothing to recheck, so the driver returns to the
            // trip list.
            userListener.onInternetReconnect();
            returnToTripListState();
        }
    }

    /**
     * Starts the 15-second connection check, if it is not already marked as checking.
     */
    public void startSessionCheckHandler() {
        Log.i("CHAT", "El handler de sessionChecker comenzará a funcionar");
        // new Handler() binds to the Looper of the calling thread, so the first call must come
        // from a thread that has one. Later ticks run on that same thread.
        if (handlerComunicacionConDriver == null) {
            handlerComunicacionConDriver = new Handler();
            isHandlerChecking = false;
        }
        // The pending callback is removed before posting, so repeated starts never queue more than
        // one check.
        if (!isHandlerChecking){
            isHandlerChecking = true;
            handlerComunicacionConDriver.removeCallbacks(checkChatConnection);
            handlerComunicacionConDriver.postDelayed(checkChatConnection, tiempoLimiteComunicacionConDriver);

        }
    }

    /**
     * Starts the 20-second random-key loop at most once per controller; later calls see the flag
     * and return.
     */
    public void startRandomKeyHandler() {
        Log.i("CHAT", "El handler de sessionChecker comenzará a funcionar");
        if (handlerRandomKey == null) {
            handlerRandomKey = new Handler();
            isRandomHandlerRunning = false;
        }
        // No removeCallbacks is needed here because the flag is never reset once set.
        if (!isRandomHandlerRunning){
            isRandomHandlerRunning = true;
            handlerRandomKey.postDelayed(updateRandomKey, randomKeyTime);

        }
    }

    /**
     * Each day has its own log file named yyyyMMdd in the app's files directory, and "ultimo
     * archivo enviado" holds the file in use. On a day change it appends a counters summary to the
     * previous file and uploads it. Each call also appends a status row to today's file.
     */
    public static void writeConnectionStatus(boolean isConnected, String causa){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String currentDateandTime = sdf.format(new Date());
        // The file name changes at midnight local time, and that change is what triggers the
        // upload below.
        File file = new File(context.getFilesDir(), currentDateandTime);
        // On the very first run this preference is absent, and the else branch only resets the
        // counters and records today's file.
        String fileToUse = App.getStringSharedPreference(context,"ultimo archivo enviado");
        if (fileToUse != null){
            File lastFile = new File(fileToUse);
            try {
                // openFileInput takes only the bare name, which works because every stored path
                // points into getFilesDir.
                FileInputStream fileIS = context.openFileInput(lastFile.getName());
                InputStreamReader inputStreamReader = new InputStreamReader(fileIS);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                String log = "";
                while ((receiveString = bufferedReader.readLine()) != null) {
                    Logger.logMessage(UserController.class,"Leí: " + receiveString);
                    log += receiveString + "\n" ;
                }
                bufferedReader.close();
                // Different paths mean a new day has begun since the last write. The same path
                // means today's file is still current and nothing is uploaded.
                if (fileToUse.compareTo(file.getAbsolutePath()) != 0){
                    // The summary holds the three counters in whole seconds. For example,
                    // 3,600,500 ms of waiting is stored as 3600.
                    JSONObject json = new JSONObject();
                    json.put("Tiempo en espera",App.getLongSharedPreference(context,"Tiempo en espera")/1000);
                    json.put("Tiempo desconectado",App.getLongSharedPreference(context,"Tiempo desconectado")/1000);
                    json.put("Tiempo en viaje", App.getLongSharedPreference(context,"Tiempo en viaje")/1000);
                    Logger.logMessage(UserController.class,"Se supone que se guardó:" + json.toString());
                    // Opened in append mode, so the summary goes after the existing rows of the
                    // previous day's file.
                    BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(lastFile, true));
                    bufferedWriter.newLine();
                    bufferedWriter.write(json.toString());
                    bufferedWriter.close();
                    // Today's file becomes current before the upload finishes, so a failed upload
                    // is not retried on a later call.
                    App.saveSharedPreference(context,"ultimo archivo enviado", file.getAbsolutePath());
                    //Subir el archivo anterior a quickblox
                    QBCustomObject co = new QBCustomObject();

                    // Connected time is waiting plus trip time. For example, 3,600,000 ms and
                    // 1,800,000 ms give "5400". The log text sent is the file as read, before the
                    // summary line was appended.
                    co.putString("TiempoConectado", String.valueOf((App.getLongSharedPreference(context,"Tiempo en espera") + App.getLongSharedPreference(context,"Tiempo en viaje"))/1000));
                    co.putString("TiempoDesconectado", String.valueOf(App.getLongSharedPreference(context, "Tiempo desconectado")/1000));
                    co.putString("TiempoViaje", String.valueOf(App.getLongSharedPreference(context,"Tiempo en viaje")/1000));
                    Logger.logMessage(UserController.class,"El nombre del archivo es:" + lastFile.getName());
                    co.putString("LogFileAsString", log);
                    co.putString("Fecha", lastFile.getName());
                    co.setClassName("LogConexiones");
                    QBCustomObjects.createObject(co, new QBEntityCallback<QBCustomObject>() {
                        @Override
                        public void onSuccess(QBCustomObject qbCustomObject, Bundle bundle) {
                            Logger.logMessage(UserController.class, "Entra la wea se subio");
                            // The counters are reset only after a successful upload. On failure
                            // they keep growing and are counted again in the next day's totals.
                            App.saveSharedPreference(context,"Tiempo en espera", 0L);
                            App.saveSharedPreference(context,"Tiempo en viaje", 0L);
                            App.saveSharedPreference(context,"Tiempo desconectado", 0L);
                        }

                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(List<String> list) {

                        }
                    });
                }
                else {
                    Logger.logMessage(UserController.class,"El archivo ya fue subido");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        else {
            // First run: the counters start at zero and today's file becomes the current one.
            Logger.logMessage(UserController.class,"Inicializando archivo porque no había ni mergas");
            App.saveSharedPreference(context,"Tiempo en espera", 0L);
            App.saveSharedPreference(context,"Tiempo en viaje", 0L);
            App.saveSharedPreference(context,"Tiempo desconectado", 0L);
            App.saveSharedPreference(context,"ultimo archivo enviado", file.getAbsolutePath());
        }
        Logger.logMessage(UserController.class,"Se guardó como último archivo:" + file.getAbsolutePath());
        //Guardando en este archivo del día de hoy
        JSONObject json = new JSONObject();
        // Each row is one JSON line with the cause, the status C or D and the time as HH:mm:ss. It
        // is appended to today's file after a leading newline.
        try {
            json.put("causa",causa);

            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                if (isConnected){
                    json.put("status","C");
                }
                else{
                    json.put("status","D");
                }
                json.put("hora",timeFormat.format(new Date()));
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file,true));
                bufferedWriter.newLine();
                bufferedWriter.write(json.toString());
                bufferedWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveStartHour(String typeOfHour){
        //Validando que no pueda saltar de conexion a conexion o de desconexion a desconexion
        String logAnterior = App.getStringSharedPreference(context, "El úlimo log");
        // The previous period type is read under the key "El úlimo log", which updateTime writes.
        // Both methods must use exactly this key. When a transition is refused, the earlier start
        // hour stays in place.
        if (logAnterior != null) {
            if (typeOfHour.compareTo("Hora en que se puso disponible") == 0) {
                if (logAnterior.compareTo("Tiempo desconectado") == 0) {
                    Logger.logMessage(UserController.class, "updateTime El último log guardado fue una desconexión, no procede el start");
                    return;
                }
            }
            else if (typeOfHour.compareTo("hora en que se desconectó manualmente") == 0){
                if (logAnterior.compareTo("Tiempo en espera") == 0) {
                    Logger.logMessage(UserController.class, "updateTime El último log guardado fue una conexion, no procede el start");
                    return;
                }
            }
            else if (typeOfHour.compareTo("Hora en que empezó el viaje") == 0){
                if (logAnterior.compareTo("V") == 0) {
                    Logger.logMessage(UserController.class, "updateTime El último log guardado fue entrada a viaje, no procede el start");
                    return;
                }
            }
        }
        // Stored as text with milliseconds. updateTime parses it back with this same pattern, so
        // the two patterns must stay identical.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
        String currentDateandTime = sdf.format(new Date());
        try {
            Logger.logMessage(UserController.class,"updateTime Se guardó como fecha:" + currentDateandTime);
            App.saveSharedPreference(context, typeOfHour, currentDateandTime);
        } catch (Exception e1) {
            Logger.logMessage(UserController.class,"updateTime La wea de startwaiting Explotó");
        }
    }

    /**
     * Adds the time since the matching start hour to the counter typeOfTime, in milliseconds.
     * Nothing is added when the previous period was of the same type, or when no period has been
     * recorded yet. typeOfTime is always stored as the new last period.
     */
    public static void updateTime(String typeOfTime){
        String logAnterior = App.getStringSharedPreference(context, "El úlimo log");
        Logger.logMessage(UserController.class,"updateTime El log anterior fue:" + logAnterior + " y el type of time fue:" + typeOfTime);
        updates++;
        Logger.logMessage(UserController.class,"Número de updates:" + updates);
        // Example: the last period was "Tiempo en espera" and the trip started at 10:00:00.000. A
        // call with "Tiempo en viaje" at 10:25:00.000 adds 1,500,000 ms to "Tiempo en viaje". A
        // second call with the same type adds nothing.
        if (logAnterior != null && logAnterior.compareTo(typeOfTime) != 0){
            try {

                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
                String fechaInicial = "";
                // Each counter pairs with one start key. Any other type leaves the start empty,
                // parsing then throws a caught ParseException and nothing is added.
                if (typeOfTime.compareTo("Tiempo en espera") == 0){
                    fechaInicial = App.getStringSharedPreference(context, "Hora en que se puso disponible");
                }
                else if (typeOfTime.compareTo("Tiempo desconectado") == 0){
                    fechaInicial = App.getStringSharedPreference(context, "hora en que se desconectó manualmente");
                }
                else if (typeOfTime.compareTo("Tiempo en viaje") == 0){
                    fechaInicial = App.getStringSharedPreference(context, "Hora en que empezó el viaje");
                }
                // A missing start hour skips the addition, but the type is still recorded as the
                // last period below.
                if (fechaInicial != null){
                    Date fechaInicio = sdf.parse(fechaInicial);
                    long tiempoActual = System.currentTimeMillis();
                    Date fechaFinal = new Date(tiempoActual);
                    // If the start hour lies in the future, the difference is negative and lowers
                    // the counter.
                    long difference = tiempoActual - fechaInicio.getTime();
                    Logger.logMessage(UserController.class,"updateTime Fecha inicio de " + typeOfTime + " es:" + fechaInicial);
                    Logger.logMessage(UserController.class,"updateTime La fecha actual de " + typeOfTime+ " es " + sdf.format(fechaFinal));
                    Logger.logMessage(UserController.class,"updateTime Han pasado: " + difference/1000 + " segundos desde la ultima actualización");
                    long tiempoAnterior = App.getLongSharedPreference(context,typeOfTime);
                    Logger.logMessage(UserController.class,"updateTime " + typeOfTime + " antes es:" + tiempoAnterior/1000);
                    App.saveSharedPreference(context,typeOfTime,tiempoAnterior + difference);
                    Logger.logMessage(UserController.class,"updateTime " + typeOfTime + " después es:" + (tiempoAnterior + difference)/1000 + " segundos");
                }
                else {
                    Logger.logMessage(UserController.class,"updateTime No hay nada que updatear wn!");
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        else {
            Logger.logMessage(UserController.class,"updateTime No hay nada que actualizar!");
        }
        // Written on every call, including skipped ones, so the next call always compares against
        // this type.
        App.saveSharedPreference(context, "El úlimo log", typeOfTime);
    }

    /**
     * Times are kept in seconds since the epoch. The first call only records the current time.
     * After that, once at least App.REBOOT_TIME minutes have passed, the app restarts, but only
     * while "AvailableStatus" is "Disponible". Otherwise the check repeats on each 20-second tick.
     */
    private void handleReboot(){
        long currentTime = System.currentTimeMillis()/1000;
        long lastReboot = App.getLongSharedPreference(context, "LastReboot");
        // A stored 0 means no reboot time has been recorded yet, so the clock starts now instead
        // of restarting at once.
        if (lastReboot == 0) {
            lastReboot = currentTime;
            App.saveSharedPreference(context, "LastReboot", lastReboot);
        }
        else if (diferenciaTiempo(lastReboot,currentTime) >= App.REBOOT_TIME){
            String availableStatus = App.getStringSharedPreference(context, "AvailableStatus");
            if (availableStatus != null && availableStatus.compareTo("Disponible") == 0){
                // The new reboot time is saved before the process is killed, so the restarted app
                // starts a full interval from now.
                App.saveSharedPreference(context, "LastReboot", currentTime);
                rebootApp();
            }
            else {
                Log.i("UserController", "No se va a apagar porque no está disponible");
            }
        }

    }

    // Diferencia en minutos entre dos tiempos expresados en segundos
    private int diferenciaTiempo(long time1, long time2){
        // Integer division drops the remainder. For example, 119 seconds gives 1 minute and 59
        // seconds gives 0.
        return (int) ((time2 - time1)/60);
    }

    /**
     * Requests the splash screen and then ends the current process.
     */
    private void rebootApp(){
        Log.w(context.getClass().getSimpleName(),"Se ejecuta reboot de la aplicación");
        Intent intento = new Intent(context, SplashActivity.class);
        context.startActivity(intento);
        // Nothing after these two calls is expected to run in this process.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Reloads this driver's Driver object. When its "Trip_ID" differs from the trip the driver
     * holds, it fetches that trip, and if the trip has no end date it feeds a synthetic assignment
     * message to onMessageReceived. This reuses the normal assignment path for a trip given while
     * offline.
     */
    private Runnable actualizarDriver = new Runnable() {
        @Override
        public void run() {
            QBCustomObject co = new QBCustomObject("Driver", driver.getCustomObjectID());
            QBCustomObjects.getObject(co, new QBEntityCallback<QBCustomObject>() {
                @Override
                public void onSuccess(QBCustomObject customObject, Bundle bundle) {
                    Log.i("UserController", "Driver descargado correctamente " + customObject.toString());
                    //Verificar si el viaje es diferente
                    String tripIDActual = driver.getTripID();
                    String tripIDNuevo = Utilidades.extractFromCustomObject(customObject, "Trip_ID");

                    // TextUtils.equals treats two nulls as equal, so a driver with no trip on
                    // either side triggers no fetch.
                    if (!TextUtils.equals(tripIDActual, tripIDNuevo)){
                        QBCustomObject triplo = new QBCustomObject("Trip", tripIDNuevo);
                        QBCustomObjects.getObject(triplo, new QBEntityCallback<QBCustomObject>() {
                            @Override
                            public void onSuccess(QBCustomObject customObject, Bundle bundle) {
                                Log.i("UserController", "Trip descargado correctamente " + customObject.toString());
                                String fechaFinal = Utilidades.extractFromCustomObject(customObject, "FechaFinal");
                                // A finished trip is ignored, so a trip that ended while offline
                                // is not reopened.
                                if (fechaFinal == null){
                                    // The text follows the quote and comma layout that
                                    // onMessageReceived splits on, with the room name first and
                                    // "tripId:" with the object id last. The trace is given above
                                    // the parsing code.
                                    String mensaje = "HasSidoSeleccionado\\";
                                    mensaje += "\"" + Utilidades.extractFromCustomObject(customObject, "PrivateGroupChat").toString() + "\\,";
                                    mensaje += "PassengedID:"+ customObject.getFields().get("PassengerID") + ",";
                                    mensaje += "tripId:" + customObject.getCustomObjectId().toString()+ "\"}";
                                    onMessageReceived(mensaje);
                                }
                            }

                            @Override
                            public void onSuccess() {
                                Log.i("UserController", "Trip descargado correctamente");
                            }

                            @Override
                            public void onError(List<String> list) {
                                Log.e("UserController","Trip no se pudo descargar: " + list.toString());
                            }
                        });
                    }

                }

                @Override
                public void onSuccess() {
                    Log.i("UserController", "Driver descargado correctamente");
                }

                @Override
                public void onError(List<String> list) {
                    Log.e("UserController","Driver no se pudo descargar " + list.toString());
                }
            });
        }
    };
}
