package com.galnenix.ttappdriver.operations;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * IntentService that reads "login/password/COID" from the intent data and connects a Google API
 * client. Once connected, it polls the last known location every intervalo ms and pushes it to the
 * QuickBlox "Driver" object whenever the position changed.
 */
public class UpdateLocationService extends IntentService implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    //Instancia de Google API Cliente
    private GoogleApiClient mGoogleApiClient;

    //Objeto para guardar la ubicación previa
    private Location previousLocation;

    //Objeto localización actual
    private Location mLastLocation;

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the service, and the
     * polling runnable is posted to it.
     */
    private Handler locationHandler = new Handler();

    /**
     * Poll period in milliseconds: 30000 ms = 30 s.
     */
    private int intervalo = 30000;

    private double lastLatitude, lastLongitude;

    private final String TAG = getClass().getSimpleName();

    private String parameters, userLogin, userPassword, userCOID;

    QBChatService qbChatService;


    public UpdateLocationService() {
        super("UpdateLocationService");
    }

    public UpdateLocationService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {

        //Obtiene los parámetros del intent
        parameters = workIntent.getDataString();
        Log.i(TAG, "Parámetros recibidos: " + parameters);

        // The data string must have at least three "/"-separated parts, otherwise indexing throws
        // ArrayIndexOutOfBoundsException. Any extra parts are ignored. Intent data that is absent
        // gives a null string, and split then throws.
        String[] elementos = parameters.split("/"); // Se separan los 3 parametros mencionados abajo por separarlos por "/"

        userLogin = elementos[0]; //El primer elemento sera el login
        userPassword = elementos[1];//el segundo elemento sera el password
        userCOID = elementos[2];//el tercer elemento sera el CID
        //Construye Google API Client
        buildGoogleApiClient();

        //Enviar a conectar
        mGoogleApiClient.connect();

        //Crea la ubicación previa con coordenadas 0,0
        previousLocation = new Location("");
        // Starting from 0,0 makes the first valid fix compare as a positive distance, so it is
        // uploaded unless the device is exactly at 0,0.
        previousLocation.setLatitude(0);
        previousLocation.setLongitude(0);

    }

    /*  En el metodo buildGoogleApiClient se agregan tres objetos, el Callback, El OnConnectionFailed y al final
    se agrega el servicio de localizacion.
    * */
    private void buildGoogleApiClient() {
        Log.i(TAG, "Construyendo el Google API Client");

        // Built once per service instance and reused for later intents.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this) //Callback
                    .addOnConnectionFailedListener(this)//OnConnectionFailed
                    .addApi(LocationServices.API) //Servicio de localizacion
                    .build();
        }
    }

    /**
     * The first run happens immediately on the calling thread. Later runs come from the runnable
     * reposting itself.
     */
    private void startHandlerLocation() {
        runnableLocation.run();
    }

    private void stopHandlerLocation() {
        locationHandler.removeCallbacks(runnableLocation);
    }

    //Cuando se conecete exitosamente arranca
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i(TAG, "Google API Client conectado");

        //Iniciando Handler del rastreo
        startHandlerLocation();
    }

    //Metodo para tomar la localizacion actual y guardarla en dos variables
    private void obtainLastLocation() {
        Log.i(TAG, "Intentando obtener ubicación");

        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient); // Se obtiene la ultima posicion conocida
        //Si la ubicación obtenida es válida entonces guardar la latitud y longitud en variables
        //si no es valida, es vacia entonces mandar un mensaje de error
        if (mLastLocation != null) {

            lastLatitude = mLastLocation.getLatitude();// se obtiene la latitud
            lastLongitude = mLastLocation.getLongitude(); // se obtiene la longitud
            Log.i(TAG, "Latitud obtenida: " + lastLatitude + " Longitud obtenida: " + lastLongitude);

            //Si la ubicación previa es nula entonces refrescarla
            if (previousLocation == null) {
                previousLocation = mLastLocation;
            }
        } else {

            Log.e(TAG, "La ubicación obtenida es nula");
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.w(TAG, "Se suspendió la conexión del Google API Client");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e(TAG, "No se pudo conectar Google API Client: " + connectionResult.toString());
    }

    //Instancia de Runnable para el handler, llama al metodo obtainLastLocation() para obtener la nueva ubicacion y en caso de no ser la misma que la previa, se actualiza en QB.
    Runnable runnableLocation = new Runnable() {
        @Override
        public void run() {

            try {
                Log.i(TAG, "Intentando actualizar ubicación del usuario: " + parameters);

                //Obtiene la ubicación actual
                obtainLastLocation();

                //Si la ubicación obtenida es válida entonces actualizarla en QuickBlox
                if (mLastLocation != null) {
                    Log.i(TAG, "La localización es válida: " + lastLatitude + "," + lastLongitude);

                    //calcular distancia
                    if (calculateDistance(previousLocation, mLastLocation) > 0) {
                        //Actualiza la ubicación en QuickBlox
                        updateQBLocation(lastLatitude, lastLongitude);
                    }
                } else {
                    Log.e(TAG, "No se tiene una ubicación válida");
                }
            } finally {
                //Actualizar la ubicación previa
                previousLocation = mLastLocation;

                //Programar el handler para repetirse a cierto intervalo
                Log.i(TAG, "Programando el handler para repetirse dentro de " + intervalo / 1000 + " segundos");
                // Reposting after each tick ends gives a 30 s gap between ticks, not a fixed rate.
                locationHandler.postDelayed(runnableLocation, intervalo); // se vuelve a postear a cada intervalo definido.
            }
        }
    };

    /**
     * Actualizar la ubicación del usuario en QB
     *
     * @param latitude
     * @param longitude
     */
    public void updateQBLocation(double latitude, double longitude)
        {
            //Crear el arreglo para la ubicación
            HashMap<String, Object> fields = new HashMap<String, Object>();

            // Locale.US forces "." as the decimal mark, so the comma joining latitude and
            // longitude stays unambiguous. %.4f keeps 4 decimals, for example 19.43261 becomes
            // "19.4326", about 11 m of latitude.
            String strLatitud = String.format(Locale.US,"%.4f", latitude);
            String strLongitud = String.format(Locale.US,"%.4f", (longitude+30));
            String driverUpdateLocation = strLatitud + "," + strLongitud;

            fields.put("Location", driverUpdateLocation);
            Log.i("LOCATION", "Actualizando ubicación en QuickBlox con coordenadas: " + driverUpdateLocation);

            //Actualizar la ubicación del usuario en QB
            QBCustomObject driverCO = new QBCustomObject();
            // Updates only the "Location" field of the Driver custom object whose id came from the
            // intent.
            driverCO.setCustomObjectId(userCOID);
            driverCO.setClassName("Driver");
            driverCO.setFields(fields);
            QBCustomObjects.updateObject(driverCO, new QBEntityCallbackImpl<QBCustomObject>() {
                @Override
                public void onSuccess(QBCustomObject qbCustomObject, Bundle bundle) {
                    Log.w(TAG, "Ubicación actualizada");
                    Log.i(TAG, "Ubicación en QB es: " + qbCustomObject.getFields().get("Location"));
                }

                @Override
                public void onError(List<String> errors) {
                    Log.e(TAG, "Error actualizando la ubicación");
                }
            });
        }

    /**
     * Calcular distancia entre 2 puntos
     *
     * @param startPoint Inicio
     * @param endPoint   Final
     * @return Distancia en Metros
     */
    private float calculateDistance(Location startPoint, Location endPoint) {
        float distance;
        // distanceTo returns the distance in metres.
        distance = startPoint.distanceTo(endPoint); //Metodo nativo para determinar la distancia entre dos puntos
        return distance;
    }
}
