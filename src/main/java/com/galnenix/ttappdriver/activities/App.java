/*
 * Holds app-wide constants and a set of static helpers around one private SharedPreferences file
 * named by PACKAGE. The save overloads and typed getters write and read single keys in that file,
 * with TripInfo stored as Gson JSON text, while logout, deleteCurrentTrip and
 * removeSharedPreference delete keys from it. Integer state codes map to readable names through
 * the stateByName array and to activity classes through getClassNameByState. Every helper needs a
 * Context to open the file, and each write commits before returning.
 */
package com.galnenix.ttappdriver.activities;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.galnenix.ttappdriver.activities.Refactor.FatalErrorActivity;
import com.galnenix.ttappdriver.objects.TripInfo;

public class App {
    public final static String PACKAGE = "com.galnenix.ttappdriver";

    public static final String QB_AUTH_KEY = "YOUR_QB_AUTH_KEY";
    public static final String QB_AUTH_SECRET = "YOUR_QB_AUTH_SECRET";
    public static String QB_APP_ID_Str = "YOUR_QB_APP_ID";

    /**
     * These int codes reuse values: CONEKTA, PREPAGO and PAYMENT_SOURCE are all 1, and STRIPE and
     * TCTD are both 2, so a stored number only has meaning against the set the reader expects.
     */
    public static final int PAYMENT_SOURCE = 1;
    public static final int CONEKTA = 1;
    public static final int STRIPE = 2;
    public static final int TCTD = 2;
    public static final int EFECTIVO = 0;
    public static final int PREPAGO = 1;
    public static final String APP_VERSION = "appVersion";

    /**
     * The text of each key constant is what lands in storage, so changing a value here means data
     * saved under the old text is no longer found; USER, CURRENT_TRIP, STATE, USERNAME, PASSWORD
     * and PROMO_NEW_ACCOUNT are used as preference keys by the helpers below.
     */
    public static final String CONEKTA_ID = "conektaID";
    public static final String DRIVER_ID = "driverID";
    public static final String CUSTOM_OBJECT_ID = "customObjectID";
    public static final String USER_ID = "userID";
    public static final String LAST_NAME = "apellidos";
    public static final String NAME = "nombre";
    public static final String USERNAME = "username";
    public static final String EMAIL = "correo";
    public static final String PAY_METHOD = "formaPago";
    public static final String PASSWORD = "password";
    public static final String PHONE_NUMBER = "movil";
    public static final String USER = "user";
    public static final String STATE = "status";
    public static final String NEW_TRIP_ALERT_READ = "FIUUUUIII";
    public static final String NEXT_ACTIVITY = "activity";
    public static final String MODE = "mode";
    public static final String LOW_BATTERY = "LowBattery";
    public static final String BATTERY_OK = "BatteryOk";
    public static final String CREDIT = "credito";
    public static final String CONEKTA_CLIENT = "ConectasClient";
    public static final String SELECTED_FOR_TRIP = "seleccionado";
    public static final String PRIVATE = "private_chat";
    public static final String DISCONNECTED_FROM_CHAT = "NoInternet";
    public static final String RECONNECTED_TO_CHAT = "Reconnected";
    public static final String WAITING_CHAT = "waiting_chat";
    public static final String LAST_TYPE_LOG = "El úlimo log";
    public static final String ON_TRIP = "V";
    public static final String TIME_OUT = "time_out";
    public static final String CLOSE_WINDOW = "close_window";
    public static final String ON_TRIP_TIME =  "Tiempo en viaje";
    public static final String TRIP_WAITING_TIME = "Tiempo en espera";
    public static final String CONNECTED_TIME = "Tiempo conectado";
    public static final String DISCONNECTED_TIME = "Tiempo desconectado";
    public static final String START_TRIP_TIME = "Hora en que empezó el viaje";
    public static final String START_WAITING_TRIP_TIME = "Hora en que se puso disponible";
    public static final String START_DISCONNECTED_TIME = "hora en que se desconectó manualmente";
    public static final String TRIP_ID = "tripId";
    public static final String PASSENGER_COID = "PassengerCOID";
    public static final String LAST_FILE_NAME = "ultimo archivo enviado";
    public static final String FILE_SENT = "Archivo enviado";
    public static final String SELECTED_ADDRESS = "selectedAddress";
    public static final String PROMO_NEW_ACCOUNT = "newAccountPromo";
    public static final String PROMO_DAY_COUNT = "promoDayCounter";
    public static final String RECOMENDATION = "recommendationDone";
    public static final String RECOMENDATION_COUNT = "recommendationsCounter";
    public static final String TRIP_COUNT = "tripsCounter";
    public static final String CURRENT_TRIP = "currentTrip";
    public static final String REMEMBER_USER = "rememberUser";
    public static final String GCM_REGISTRATION_ID = "registration_id";
    public static final String INTERNET = "INT";
    public static final String CONEXION_MANUAL = "CM";
    public static final String DESCONEXION_MANUAL = "DM";
    public static final boolean FINALIZAR_LAMBDA = true;
    public static final String CONNECTED = "conectado_a_internet";
    /**
     * Same text as the platform connectivity-change broadcast action.
     */
    public static final String INTERNET_CONNECTION = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * Each state value is also its index in stateByName, so adding or renumbering a state needs a
     * matching array entry at that position.
     */
    public static final int STATE_MAIN = 0;
    public static final int STATE_SPLASH = 1;
    public static final int STATE_PASSENGER_SIGNUP = 2;
    public static final int STATE_LOGIN = 3;
    public static final int STATE_VALIDATING_CREDENTIALS = 4;
    public static final int STATE_PASSENGER_HOME = 5;
    public static final int STATE_PENDING_PAYMENT = 6;
    public static final int STATE_SELECTING_START_ADDRESS = 7;
    public static final int STATE_SELECTING_END_ADDRESS = 8;
    public static final int STATE_CREDITCARD_SIGNUP = 9;
    public static final int STATE_PASSENGER_MAP_MONITOR = 10;

    public static final int TRAVEL_NOT_PAYED = 15;
    public static final int TRAVEL_NOT_GRADED = 16;

    public final static int STATE_DO_NOTHING = 17;
    public final static int STATE_GRADING_DRIVER = 18;
    public final static int STATE_DRIVER_TRIP_LIST = 19;
    public final static int STATE_DRIVER_MAP_MONITOR = 20;
    public final static int STATE_RESTART = 21;
    public final static int STATE_FINISHED_TRAVEL = 22;

    public final static int STATE_ERROR = 23;

    public static String MESSAGE_DRIVER_TRIP_LIST =
            "com.galnenix.ttappdriver.activities.DriverTripList";
    public static String MESSAGE_DRIVER_MAP_MONITOR =
            "com.galnenix.ttappdriver.activities.DriverMapMonitor";
    public static String SEND_MESSAGE_TO_PASSENGER =
            "com.galnenix.ttappdriver.activities.MainActivity";


    public static final int REQUEST_USER = 0;
    public static final int REBOOT_TIME = 20;
    public static final boolean REBOOT_ACTIVADO = true;

    public static final int AUTO_PRESENCE_INTERVAL_IN_SECONDS = 30;
    public static final int MIN_BATTERY = 10;

    /**
     * Plain static values are lost when the process ends; within this class only promoNewAccount
     * is also persisted, by setPromoNewAccount.
     */
    public static String tcComissionRank;
    public static String promoNewAccount;
    public static String promoFidelity;
    public static String promoRecommendation;
    public static String SMSServer;

    /**
     * Starts at -1 until some code assigns it.
     */
    public static int mode = -1;
    public static int reboot;

    /**
     * Index equals state code: stateByName[19] is "STATE_DRIVER_TRIP_LIST", matching
     * STATE_DRIVER_TRIP_LIST = 19; entries 11 to 14 have no constant in this class, and
     * getStateName reads this array.
     */
    public static final String[] stateByName = {
            "STATE_MAIN", //0
            "STATE_SPLASH", //1
            "STATE_PASSENGER_SIGNUP", //2
            "STATE_LOGIN", //3
            "STATE_VALIDATING_CREDENTIALS", //4
            "STATE_PASSENGER_HOME", //5
            "STATE_PENDING_PAYMENT", //6
            "STATE_SELECTING_START_ADDRESS", //7
            "STATE_SELECTING_END_ADDRESS", //8
            "STATE_CREDITCARD_SIGNUP", //9
            "STATE_PASSENGER_MAP_MONITOR", //10
            "READY_TO_TRAVEL", //11
            "WAITING_TAXI_ARRIVE", //12
            "TAXI_ON_SITE", //13
            "TOWARDS_DESTINY", //14
            "TRAVEL_NOT_PAYED", //15
            "TRAVEL_NOT_GRADED", //16
            "STATE_DO_NOTHING", //17
            "STATE_GRADING_DRIVER", //18
            "STATE_DRIVER_TRIP_LIST", //19
            "STATE_DRIVER_MAP_MONITOR", //20
            "STATE_RESTART", //21
            "STATE_FINISHED_TRAVEL", //22
            "STATE_ERROR" //23
    };

    /**
     * Stores a string under marcador in the private PACKAGE file and commits synchronously before
     * logging the key; as with any SharedPreferences editor, a null value removes the key instead
     * of storing it. Which overload runs is picked at compile time by the third argument's type.
     */
    public static void saveSharedPreference (Context context,String marcador,String nombreNuevo){

        SharedPreferences sharedpreferences = context.getSharedPreferences(App.PACKAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(marcador, nombreNuevo);
        editor.commit();
        Logger.logMessage(App.class, "el editor guardó el string con llave:" + marcador);
    }

    /**
     * Serializes the trip with Gson into JSON text and stores it as a string, so reading it back
     * means getStringSharedPreference followed by Gson parsing into TripInfo; a null trip is
     * stored as the text "null".
     */
    public static void saveSharedPreference (Context context,String marcador, TripInfo actualTrip){

        SharedPreferences sharedpreferences = context.getSharedPreferences(App.PACKAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        Gson gson = new Gson();
        editor.putString(marcador, gson.toJson(actualTrip));
        editor.commit();

    }

    /**
     * Values must be read with the getter of the same type: after saving an int,
     * getLongSharedPreference on that key throws ClassCastException from SharedPreferences.
     */
    public static void saveSharedPreference (Context context,String marcador,int numeroNuevo){

        SharedPreferences sharedpreferences = context.getSharedPreferences(App.PACKAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(marcador, numeroNuevo);
        editor.commit();

    }
    /**
     * Read back with getFloatSharedPreference; unlike the string and boolean overloads, this one
     * and the int and long ones log nothing.
     */
    public static void saveSharedPreference (Context context,String marcador,float numeroNuevo){

        SharedPreferences sharedpreferences = context.getSharedPreferences(App.PACKAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putFloat(marcador, numeroNuevo);
        editor.commit();

    }

    /**
     * Commits first, then logs both the value and the key.
     */
    public static void saveSharedPreference (Context context,String marcador,boolean booleanoNuevo){

        SharedPreferences sharedpreferences = context.getSharedPreferences(App.PACKAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean(marcador, booleanoNuevo);
        editor.commit();
        Logger.logMessage(App.class, "el editor guardó el booleano:" + booleanoNuevo + "con llave: " + marcador);

    }

    /**
     * A long argument such as 5L lands here, while a plain literal 5 picks the int overload, and
     * the two are stored as different types.
     */
    public static void saveSharedPreference(Context context, String marcador,long nuevoDato){

        SharedPreferences sharedpreferences = context.getSharedPreferences(App.PACKAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putLong(marcador, nuevoDato);
        editor.commit();

    }

    /**
     * Returns null when the key was never stored or was removed, e.g. after logout for USER or
     * after deleteCurrentTrip for CURRENT_TRIP.
     */
    public static String getStringSharedPreference(Context context, String marcador){



        SharedPreferences sharedpreferences = context.getSharedPreferences(App.PACKAGE, Context.MODE_PRIVATE);
        return sharedpreferences.getString(marcador, null);
    }

    /**
     * Returns false for a missing key, so "never set" and "set to false" look the same.
     */
    public static boolean getBooleanSharedPreference(Context context, String marcador){




        SharedPreferences sharedpreferences = context.getSharedPreferences(App.PACKAGE, Context.MODE_PRIVATE);
        return sharedpreferences.getBoolean(marcador, false);
    }
    /**
     * Missing keys come back as Integer.MIN_VALUE, which serves as the not-set marker for ints.
     */
    public static int getIntSharedPreference(Context context, String marcador){




        SharedPreferences sharedpreferences = context.getSharedPreferences(App.PACKAGE, Context.MODE_PRIVATE);
        return sharedpreferences.getInt(marcador, Integer.MIN_VALUE	);
    }

    /**
     * Missing keys return Float.MIN_VALUE, the smallest positive float (about 1.4e-45), not a
     * negative number, so a test like value < 0 does not detect an unset key.
     */
    public static float getFloatSharedPreference(Context context, String marcador){




        SharedPreferences sharedpreferences = context.getSharedPreferences(App.PACKAGE, Context.MODE_PRIVATE);
        return sharedpreferences.getFloat(marcador, Float.MIN_VALUE	);
    }

    /**
     * Missing keys return 0L, the same as a stored zero.
     */
    public static long getLongSharedPreference(Context context, String llave){

        SharedPreferences sharedpreferences = context.getSharedPreferences(App.PACKAGE, Context.MODE_PRIVATE);
        return sharedpreferences.getLong(llave, 0L);
    }

    /**
     * Indexes stateByName directly; an out-of-range code such as -1 or 24 throws
     * ArrayIndexOutOfBoundsException, which is caught so the default "Desconocido" is returned,
     * while 23 yields "STATE_ERROR".
     */
    public static String getStateName(int nroEstado) {
        String state = "Desconocido";
        try {
            state = stateByName[nroEstado];
        }catch(Exception noEncontro){
        }
        return state;
    }

    /**
     * Maps only five states to activity classes; any other code, such as STATE_PASSENGER_HOME (5)
     * or STATE_ERROR (23), falls to the default and returns FatalErrorActivity, so the result is
     * never null.
     */
    public static Class getClassNameByState(int nroEstado){

        Class resultado = null;

                switch (nroEstado) {
                    case App.STATE_MAIN:
                        resultado = MainActivity.class;
                        break;
                    case App.STATE_SPLASH:
                        resultado = SplashActivity.class;
                        break;
                    case App.STATE_LOGIN:
                        resultado = LoginActivity.class;
                        break;
                    case App.STATE_DRIVER_MAP_MONITOR:
                        resultado = DriverMapMonitor.class;
                        break;
                    case App.STATE_DRIVER_TRIP_LIST:
                        resultado = DriverTripList.class;
                        break;
                    default:
                        resultado = FatalErrorActivity.class;

                };


        return resultado;
    }


    /**
     * Removes the session keys in one editor and one commit so they disappear together; promo
     * values, isInForeground and other keys survive logout.
     */
    public static void logout(Context context){

        SharedPreferences sharedpreferences = context.getSharedPreferences(App.PACKAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        editor.remove(App.USER);
        editor.remove(App.CURRENT_TRIP);
        editor.remove(App.STATE);
        editor.remove(App.USERNAME);
        editor.remove(App.PASSWORD);

        editor.commit();

    }

    /**
     * Clears only CURRENT_TRIP, leaving the user and state keys in place, unlike logout.
     */
    public static void deleteCurrentTrip (Context context){

        Logger.logMessage(App.class, "Se pidió borrar el viaje actual");
        SharedPreferences sharedpreferences = context.getSharedPreferences(App.PACKAGE, Context.MODE_PRIVATE);
        sharedpreferences.edit().remove(App.CURRENT_TRIP).commit();

    }

    /**
     * Sets the static copy for in-process reads and persists the same value so it survives a
     * restart of the process.
     */
    public static void setPromoNewAccount (Context context, String valorPromo){

        promoNewAccount = valorPromo;
        saveSharedPreference (context,App.PROMO_NEW_ACCOUNT,valorPromo);

    }

    public static void removeSharedPreference (Context context, String llaveGuardado){

        SharedPreferences sharedpreferences = context.getSharedPreferences(App.PACKAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        editor.remove(llaveGuardado);

        editor.commit();
    }
    /**
     * Uses the literal key "isInForeground", shared only with setIsInForeground; returns false
     * until that has been called with true.
     */
    public static boolean isInForeground (Context context){

        return App.getBooleanSharedPreference (context, "isInForeground");
    }
    public static void setIsInForeground (Context context, boolean aplicationStatus){
        App.saveSharedPreference(context, "isInForeground", aplicationStatus);
    }


}
