/*
 * Acts as a hub that launches the app's other screens and decides which one comes next. Each child
 * is started with a request code that is also an App state constant. When a child finishes, it
 * reports the next state in its "activity" extra. onActivityResult routes that result through
 * onSuccessfulFinish or onErrorFinish, then through putNextActivityExtras, which saves the state
 * under "status" and launches the next screen. UserController calls back into the listener methods
 * as the driver loads and the chat connects, drops or reconnects, and those callbacks move the
 * state forward. A chat disconnect while the driver is ready to travel schedules a delayed SMS,
 * and a reconnect cancels it.
 */
package com.galnenix.ttappdriver.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.galnenix.ttappdriver.R;
import com.galnenix.ttappdriver.activities.Refactor.UserController;
import com.galnenix.ttappdriver.activities.Refactor.UserListener;
import com.galnenix.ttappdriver.objects.TripInfo;
import com.galnenix.ttappdriver.operations.MyExceptionHandler;
import com.galnenix.ttappdriver.operations.UpdateLocationService;
import com.galnenix.ttappdriver.operations.Utilidades;

import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.SmackException;

/*
 * Actividad principal.
 */

public class MainActivity extends Activity implements  UserListener{

    private String currentTripString;

    /**
     * Non-null only while a disconnection SMS has been scheduled; startPreparationForSendingSMS
     * creates it and stopPreparationForSendingSMS clears it.
     */
    private Handler SMSHandler;

    /**
     * Shown while the user is being loaded, from checkState or after login, and dismissed by
     * onPrivateChatConnect or onWaitingChatConnect.
     */
    private ProgressDialog loginDialog;

    /**
     * Current App state constant, with -1 meaning none yet; putNextActivityExtras also uses it as
     * the request code for the next screen.
     */
    private int state = -1;

    private UserController userController;

    /**
     * Delay in milliseconds before the disconnection SMS is sent (20000 ms = 20 s).
     */
    private int timeDelay = 20000;

    /**
     * Intent for UpdateLocationService, built in onDriverCreated with the driver's credentials in
     * its data URI.
     */
    private Intent mServiceIntent;

    protected String TAG;

    @Override
    @TargetApi(16)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        TAG = this.getClass().getSimpleName();

        // use this code to hide the status bar and make the app in full screen //
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        this.getActionBar().hide();
        // ---

        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));
        continueProcess();

    }

    protected void onResume(){
        super.onResume();

        // userController is created in onCreate, which runs before onResume; the handlers are
        // restarted only once a driver has been loaded.
        if(userController.getDriver() != null){
            userController.startSessionCheckHandler();
            userController.startRandomKeyHandler();
        }

        // onInternetReconnect and onWaitingChatConnect read this flag to decide whether to
        // broadcast or launch screens.
        App.setIsInForeground(this, true);


    }

    protected void onPause(){
        App.setIsInForeground(this, false);
        super.onPause();
    }


    /**
     * Creates the controller, then always begins with SplashActivity under request code
     * STATE_SPLASH; its result returns through onActivityResult, which leads to checkState.
     */
    private void continueProcess(){
        userController = new UserController(this);
        Logger.logMessage(this.getClass(), "el ultimo estado era:" + App.getStateName(state));
        Logger.logMessage(
            MainActivity.class,
            "El ultimo usuario guardado es:"
                + App.getStringSharedPreference(this, "username")
        );
        state = App.STATE_SPLASH;
        //Se ejecuta la pantalla Splash
        Intent objIntent = new Intent(this, SplashActivity.class);
        startActivityForResult(objIntent,App.STATE_SPLASH);
    }

    public void checkState(){
        // Reads the int stored under "status" in this preferences file, defaulting to -1 when
        // nothing has been saved.
        SharedPreferences prefs = this.getSharedPreferences("com.galnenix.ttappdriver", Context.MODE_PRIVATE);
        state = prefs.getInt("status", -1);//-1 por defecto
        Logger.logMessage(MainActivity.class, "State leido es:"+state);
        // A saved state that is set, not an error and known to App.getStateName means a session to
        // resume: the user is loaded behind a blocking dialog, and the outcome arrives through the
        // listener callbacks. Any other value sends the user to LoginActivity under request code
        // STATE_LOGIN.
        if(state != -1 && state != App.STATE_ERROR && App.getStateName(state) != null){
            //se busca síncronamente los datos del usuario, y posteriormente crear los datos estáticos del user
            loginDialog = ProgressDialog.show(MainActivity.this, "", "Recuperando tu información...",true);
            userController.requestUser(this);
        }
        else{
            Intent objIntent = new Intent(this, LoginActivity.class);
            startActivityForResult(objIntent, App.STATE_LOGIN);
        }
    }


    /**
     * requestCode is the state the finishing child was launched with, and the "activity" extra is
     * the state it wants next (-1 when there is no data). Example: Splash returns OK with
     * STATE_DO_NOTHING under requestCode STATE_SPLASH, so onSuccessfulFinish sets the state and
     * skips its switch, and putNextActivityExtras then calls checkState.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int activity = -1;
        if(data != null){
            activity = data.getIntExtra("activity", -1);
        }
        Class closingActivityClass = App.getClassNameByState(activity);
        if (resultCode == RESULT_OK) {
            onSuccessfulFinish(requestCode,activity, data);
        }
        else{
            onErrorFinish();
        }
        // The intent targets the class for the requested next state; putNextActivityExtras may
        // still return without starting it.
        Intent objIntent = new Intent(this, closingActivityClass);
        putNextActivityExtras(requestCode, objIntent);

    }

    /**
     * Adopts the child's requested state. After the splash screen no further work is done here;
     * otherwise the login result triggers the user request, and a finished travel is closed
     * through UserController.
     */
    private void onSuccessfulFinish(int closingActivity, int activity, Intent data){
        Logger.logMessage(MainActivity.class, "Se está cerrando la activity:" + App.getStateName(closingActivity));
        Logger.logMessage(MainActivity.class, "Se quiere entrar a la activity:" + App.getStateName(activity));
        freeMemory();
        state = activity;
        if(closingActivity!= App.STATE_SPLASH){
            switch(activity){
                case App.STATE_VALIDATING_CREDENTIALS://cuando se cierra login activity
                    Logger.logMessage(MainActivity.class, "Validando credenciales...");
                    loginDialog = ProgressDialog.show(MainActivity.this, "", "Validando credenciales...",true);
                    if(data != null){
                        String username = data.getStringExtra("username");
                        String password = data.getStringExtra("password");
                        // Credentials are stored only when both are present, so a partial result
                        // keeps any previously saved pair.
                        if(username != null && password != null){
                            App.saveSharedPreference(MainActivity.this, "username", username);
                            App.saveSharedPreference(MainActivity.this, "password", password);
                        }
                    }
                    userController.requestUser(this);
                    break;
                case App.STATE_FINISHED_TRAVEL:
                    Logger.logMessage(MainActivity.class, "Finalizando el viaje desde el Main");
                    UserController.finishTravel();
                    // Keeping this state makes putNextActivityExtras return without launching a
                    // screen.
                    state = App.STATE_FINISHED_TRAVEL;
                    break;

            }
        }
    }

    /**
     * Setting STATE_SPLASH, which no case in putNextActivityExtras handles, lets the caller fall
     * through to saving that state and launching the intent. The dialog button only closes the
     * dialog.
     */
    private void  onErrorFinish(){
        //en caso de que la aplicación se haya cerrado por errores del sistema o manualmente
        state = App.STATE_SPLASH;
        new AlertDialog.Builder(this)
                .setTitle("Error")
                .setMessage("Se reiniciará la aplicación")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Cases that return do not launch anything or save the state. The trip list and map monitor
     * get the driver serialized under "user". States with no case fall through to being persisted
     * and launched with the state as the request code, so their result returns here with that
     * code.
     */
    private void putNextActivityExtras(int closingActivity, Intent objIntent){
        /*-- Preparaciones antes de iniciar las activitys --*/
        switch(state){
            case App.STATE_VALIDATING_CREDENTIALS:
                Logger.logMessage(MainActivity.class, "Evitando que se ejecute alguna activity");
                return;

            case App.STATE_DO_NOTHING:
                // STATE_DO_NOTHING starts checkState only when it comes from the splash screen;
                // from any other screen it does nothing.
                if(closingActivity == App.STATE_SPLASH)   checkState();
                return;
            case App.STATE_DRIVER_TRIP_LIST: {
                Logger.logMessage(MainActivity.class, "Entrando a driver trip list por cancelación de viaje");
                objIntent.putExtra("user", userController.getDriverAsString());
                break;
            }
            case App.STATE_DRIVER_MAP_MONITOR: {
                Logger.logMessage(MainActivity.class,"Enviando el driver a map monitor como: " + userController.getDriverAsString());
                objIntent.putExtra("user", userController.getDriverAsString());
                break;
            }
            case App.STATE_RESTART:
                // A restart request is handled as a chat disconnect, including the possible SMS
                // and the "NoInternet" broadcasts.
                onChatDisconnect();
                return;
            case App.STATE_FINISHED_TRAVEL:
                Logger.logMessage(MainActivity.class, "Evitando lanzar actividad finish travel");
                return;
        }
        Logger.logMessage(MainActivity.class, "Apunto de lanzar la activity..." +  App.getStateName(state));
        //Se guarda el ultimo estado de la activity para recordarlo
        App.saveSharedPreference(MainActivity.this, "status", state);
        startActivityForResult(objIntent, state);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.logMessage(MainActivity.class, "El usuario está cerrando con estado:" + state);
        // Runs only when a driver was loaded. It stops the message sender and asynchronously sets
        // the driver's "AvailableStatus" to "NoDisponible" on the QuickBlox "Driver" record
        // identified by its custom object ID. Both callbacks only log, and a failed update is not
        // retried.
        if(userController.getDriver() != null)
        {
            userController.stopMessageSender();

            HashMap<String, Object> fromValue = new HashMap<String, Object>();
            fromValue.put("AvailableStatus", "NoDisponible");


            QBCustomObject customObject_update = new QBCustomObject();
            customObject_update.setClassName("Driver");
            customObject_update.setFields(fromValue);

            customObject_update.setCustomObjectId(userController.getDriver().getCustomObjectID());

            Logger.logMessage(DriverTripList.class, "Location Intentando hacer update a QB con estatus: " + fromValue.get("AvailableStatus"));


            QBCustomObjects.updateObject(customObject_update, new QBEntityCallbackImpl<QBCustomObject>() {
                @Override
                public void onSuccess(QBCustomObject qbCustomObject, Bundle bundle) {
                    Logger.logMessage(MainActivity.class, "Destruyendo main C:");
                }
                @Override
                public void onError(List<String> strings) {

                    Logger.logMessage(MainActivity.class, "Location Error updating object: " + strings.toString());

                }
            });
        }

    }


    /*-- Métodos implementados del listener - Driver --*/
    @Override
    public void onDriverCreated() {
        Logger.logMessage(this.getClass(), "Driver creado con éxito");

        // If chat creation throws NotLoggedInException, the trace is printed and the location
        // service is started anyway.
        try{
            userController.createChat();
            //se crea un canal de chat
        }
        catch(SmackException.NotLoggedInException ex){
            ex.printStackTrace();
        }
        mServiceIntent = new Intent(this, UpdateLocationService.class);
        // The service receives username, password and custom object ID joined by "/" as the
        // intent's data URI.
        mServiceIntent.setData(Uri.parse(UserController.staticDriver.getUsername() + "/" + UserController.staticDriver.getPassword() + "/" + UserController.staticDriver.getCustomObjectID()));
        startService(mServiceIntent);


    }

    /**
     * Forges a successful child result asking for STATE_LOGIN, so the normal routing in
     * onActivityResult opens the login screen; the stored session is then cleared and the message
     * is shown.
     */
    @Override
    public void onDriverNotCreated(String message) {
        Logger.logMessage(this.getClass(), "El usuario no pudo ser cargado");
        state = App.STATE_LOGIN;
        Intent intent = new Intent();
        intent.putExtra("activity", state);
        onActivityResult(0,RESULT_OK,intent);
        App.logout(this);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    /*-- fin de implementación --*/

    /*-- Métodos implementados del listener - UserController --*/

    @Override
    public void onPrivateChatConnect() {
        // Proceeds only when the driver's travel state is not READY_TO_TRAVEL. It swaps the trip
        // list for the map monitor, starts the message sender and persists
        // STATE_DRIVER_MAP_MONITOR so checkState restores it. Any other travel state is only
        // logged.
        if(UserController.staticDriver.getTravelState() != TripInfo.READY_TO_TRAVEL){
            Logger.logMessage(MainActivity.class, "El driver ya está conectado al chat privado");
            loginDialog.dismiss();

            userController.startMessageSender();

            closeTripListActivity();

            Intent objIntent = new Intent(this, DriverMapMonitor.class);
            // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing map monitor instance forward
            // instead of stacking a new one.
            objIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            state = App.STATE_DRIVER_MAP_MONITOR;
            //Se guarda el ultimo estado de la activity para recordarlo
            App.saveSharedPreference(MainActivity.this, "status", state);

            startActivityForResult(objIntent, 0);
        }
        else{
            Logger.logMessage(MainActivity.class, "Estado Incorrecto");
        }
    }

    @Override
    public void onInternetReconnect() {
            Logger.logMessage(MainActivity.class, "Estado actual: "+ state);
            freeMemory();
            UserController.isConnecting = false;
            stopPreparationForSendingSMS();
            if(App.isInForeground(this)) {

                Intent intentReconnectMap = new Intent();
                intentReconnectMap.putExtra(App.MESSAGE_DRIVER_MAP_MONITOR, "Reconnected");// Esto envia mensaje al map_monitor
                intentReconnectMap.setAction(App.MESSAGE_DRIVER_MAP_MONITOR);
                sendBroadcast(intentReconnectMap);


                Intent intentReconnectTripList = new Intent();
                intentReconnectTripList.putExtra(App.MESSAGE_DRIVER_TRIP_LIST, "Reconnected");// Esto envia mensaje al trip_list
                intentReconnectTripList.setAction(App.MESSAGE_DRIVER_TRIP_LIST);
                sendBroadcast(intentReconnectTripList);
            }
            else{
                Logger.logMessage(DriverTripList.class, "La aplicación está en background, no se moverá el switch");
            }
    }

    @Override
    public void onWaitingChatConnect() {
        // The state is persisted even when the app is in the background, so the trip list can be
        // restored later; the screen itself is launched only in the foreground.
        Logger.logMessage(MainActivity.class, "El driver ahora está conectado al chat de espera");
        loginDialog.dismiss();
        state = App.STATE_DRIVER_TRIP_LIST;
        //Se guarda el ultimo estado de la activity para recordarlo
        App.saveSharedPreference(MainActivity.this, "status", state);
        if(App.isInForeground(this)) {
            Intent objIntent = new Intent(this, DriverTripList.class);
            objIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(objIntent, 0);
        }
        else{
            Logger.logMessage(MainActivity.class, "No se lanzará ningún activity porque la app está en background");
        }
    }

    @Override
    public void onSelectedForTrip() {
        Logger.logMessage(MainActivity.class, "Te seleccionaron para un viaje");
        // Being chosen for a trip moves the driver into the private group chat.
        userController.joinPrivateGroupChat();
    }

    @Override
    public void onTimeOut() {
        Logger.logMessage(MainActivity.class, "Han pasado 3 minutos sin internet...");
    }

    @Override
    public void onTripCancel() {
        // Closes both driver screens by broadcast, resets the driver to READY_TO_TRAVEL, deletes
        // the saved trip, and returns UserController to the trip-list state.
        closeAllWindows();
        Logger.logMessage(MainActivity.class, "Viaje cancelado");
        state = App.STATE_DRIVER_TRIP_LIST;
        UserController.staticDriver.setTravelState(TripInfo.READY_TO_TRAVEL);

        App.deleteCurrentTrip(this);

        UserController.returnToTripListState();

    }

    @Override
    public void onTravelFinished() {
        // Recreates the chat channel after a trip; onChatCreate then connects to the room.
        try{
            userController.createChat();
            //se crea un canal de chat
        }
        catch(SmackException.NotLoggedInException ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onChatCreate() {
        Logger.logMessage(MainActivity.class, "El chat está listo para conectarse");
        userController.connectToChatRoom();
    }

    @Override
    public void onChatDisconnect() {
        Logger.logMessage(MainActivity.class, "Acabas de ser desconectado");
        freeMemory();
        Logger.logMessage(MainActivity.class, "Intentando mandar el SMS de desconexión");
        if(userController.getDriver().getTravelState() == TripInfo.READY_TO_TRAVEL) startPreparationForSendingSMS();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intentShowMessage = new Intent();
                intentShowMessage.putExtra(App.MESSAGE_DRIVER_TRIP_LIST, "NoInternet");// Esto envia mensaje al trip_list
                intentShowMessage.setAction(App.MESSAGE_DRIVER_TRIP_LIST);
                sendBroadcast(intentShowMessage);

                Intent intentShowMessageMap = new Intent();
                intentShowMessageMap.putExtra(App.MESSAGE_DRIVER_MAP_MONITOR, "NoInternet");// Esto envia mensaje al map_monitor
                intentShowMessageMap.setAction(App.MESSAGE_DRIVER_MAP_MONITOR);
                sendBroadcast(intentShowMessageMap);
            }
        });


    }

    //Cierra el mapa y la lista de viajes (Cuando se cancela el viaje)
    public void closeAllWindows() {

        // Both screens listen on their own action, and the string extra under that same key tells
        // them what to do.
        Intent intentDestroyMap = new Intent();
        intentDestroyMap.putExtra(App.MESSAGE_DRIVER_MAP_MONITOR, "close_window");// Esto envia mensaje al map_monitor
        intentDestroyMap.setAction(App.MESSAGE_DRIVER_MAP_MONITOR);
        sendBroadcast(intentDestroyMap);

        // Cierra la lista de viajes
        Intent intentDestroyTrip = new Intent();
        intentDestroyTrip.putExtra(App.MESSAGE_DRIVER_TRIP_LIST, "close_window");// Esto envia mensaje al trip_list
        intentDestroyTrip.setAction(App.MESSAGE_DRIVER_TRIP_LIST);
        sendBroadcast(intentDestroyTrip);

    }

    //Cierra la lista de viajes
    public void closeTripListActivity() {

        // Used when moving from the trip list to the map monitor so the list does not stay open
        // underneath.
        Intent intentDestroyTrip = new Intent();
        intentDestroyTrip.putExtra(App.MESSAGE_DRIVER_TRIP_LIST, "close_window");// Esto envia mensaje al trip_list
        intentDestroyTrip.setAction(App.MESSAGE_DRIVER_TRIP_LIST);
        sendBroadcast(intentDestroyTrip);
    }

    public void freeMemory(){
        // These calls only request finalization and collection; the runtime does not guarantee
        // either happens.
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    public void startPreparationForSendingSMS() {
        Log.i("SMS", "Desconectado del chat, preparando el envío del SMS");
        // The null check prevents double scheduling, so repeated disconnects within the 20 s
        // window keep the first timer. The handler stays non-null after the SMS runs, so no new
        // SMS is scheduled until stopPreparationForSendingSMS is called.
        if(SMSHandler == null) {
            SMSHandler = new Handler(Looper.getMainLooper());
            SMSHandler.postDelayed(sendDisconnectionSMS, timeDelay);
        }
    }

    public void stopPreparationForSendingSMS() {
        if(SMSHandler != null) {
            // Removes the pending runnable and resets the handler, allowing a later disconnect to
            // schedule a fresh send.
            SMSHandler.removeCallbacks(sendDisconnectionSMS);
            SMSHandler = null;
        }
    }


    /**
     * Sends "TappTaxiSMSDriverOFF,<userID>,<timestamp>,<randomKey>" to App.SMSServer, which
     * SplashActivity loads from the AppInfo record.
     */
    Runnable sendDisconnectionSMS = new Runnable() {
        @Override
        public void run() {
            Utilidades.sendSMS(
                    getBaseContext(),
                    App.SMSServer,
                    new StringBuilder("TappTaxiSMSDriverOFF,")
                            .append(userController.getDriver().getUserID()).append(",")
                            .append(Utilidades.getTimeStamp()).append(",")
                            .append(userController.getDriver().getRandomKey()).toString()
            );
        }
    };
}
