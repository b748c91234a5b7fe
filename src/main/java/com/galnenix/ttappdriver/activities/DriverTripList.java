/*
 * Shows the driver's availability screen and keeps the driver's "Driver" custom object in
 * QuickBlox in step with a status switch: checking it sends Update1 (available), unchecking it
 * sends Update2 (unavailable), and both carry the latest coordinates held in
 * latDriverCurrent/lonDriverCurrent. Those coordinates come from the fused provider through
 * GoogleApiClient, or from LocationManager when that client yields nothing or fails to connect. A
 * broadcast receiver passes string messages to showMessage, which reacts to loss of internet,
 * battery changes, session expiry and trip selection; a selected trip finishes the activity with a
 * result. Two handlers run timed checks: a repeating battery check, and a one-shot check after
 * onPause that can drop the driver to unavailable. onStart must run buildGoogleApiClient before
 * location updates start, because that is where the location request is created.
 */
package com.galnenix.ttappdriver.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.quickblox.content.QBContent;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.core.request.QBRequestUpdateBuilder;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.location.model.QBLocation;
import com.quickblox.messages.QBMessages;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.messages.model.QBNotificationType;
import com.quickblox.messages.model.QBSubscription;
import com.galnenix.ttappdriver.R;
import com.galnenix.ttappdriver.activities.Refactor.User;
import com.galnenix.ttappdriver.activities.Refactor.UserController;
import com.galnenix.ttappdriver.messages.helper.PlayServicesHelper;
import com.galnenix.ttappdriver.objects.DriverInfo;
import com.galnenix.ttappdriver.objects.TripInfo;
import com.galnenix.ttappdriver.operations.UpdateLocationService;
import com.galnenix.ttappdriver.operations.Utilidades;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The activity is itself the fused-location listener and the GoogleApiClient callback target, so
 * the client and requestLocationUpdates are handed "this".
 */
public class DriverTripList extends Activity implements GoogleMap.OnCameraChangeListener,
        LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{

    private ImageView ivOcultarPerfil;
    private ImageView ivVerPerfil;
    private Button sendMessageButton;
    /**
     * Static, set in onCreate from the runtime class's simple name.
     */
    protected static String TAG;
    /**
     * Checked means available and unchecked means busy. Whenever code sets it without meaning to
     * start a server update, the toggle listener is detached first and reattached afterwards,
     * because setChecked fires the listener when the state changes.
     */
    private static Switch mySwitch;
    RelativeLayout relativeLayoutLogout;
    RelativeLayout relativeLayoutCubre;
    RelativeLayout relativeLayoutInvitar;
    LinearLayout ll6;
    RelativeLayout relativeFacturacion;
    RelativeLayout relativeGanancia;
    RelativeLayout rl5;
    TextView nombrePerfil;
    TextView apellidosPerfil;
    TextView passwordPerfil;
    TextView correoPerfil;
    TextView licenciaPerfil;
    TextView modeloPerfil;
    TextView marcaPerfil3;
    TextView placasPerfil;
    TextView movilPerfil;
    ScrollView sv;
    Animation mostrarDrawer;
    Animation ocultarDrawer;
    boolean isInNavDrawer;
    Handler ubicacionHandler;
    UserCustomAdapter userAdapter;
    private Dialog dialog;
    Dialog dialogLoading;
    private LocationManager locationManager;
    /**
     * True while a QuickBlox status update is pending; onBackPressed re-shows the loading dialog
     * instead of acting while this is set.
     */
    boolean isLoading = false;
    /**
     * Provider name chosen in initLocationManager; it is used only on the LocationManager path, by
     * getFromLocationManager and startLocationUpdates.
     */
    String provider;
    /**
     * Assigned in onCreate from UserController.staticDriver and read by almost every handler for
     * IDs, earnings and the saldo status.
     */
    private DriverInfo driver;
    /**
     * Together with lonDriverCurrent, this is the last coordinate seen from any source. Both
     * listeners, onConnected, initLocationManager and getMyCurrentLocation write it, and every
     * QuickBlox location update reads it.
     */
    double latDriverCurrent;
    double lonDriverCurrent;
    /**
     * Static count of live instances: incremented in onCreate and decremented only in
     * startMapaMonitoreoActivity.
     */
    private static int instancias = 0;
    /**
     * Maps a zero-based result index to the "Content_ID" of an ad; getPromos fills it and
     * downloadPromoImages reads it.
     */
    Map<Integer, String> storageMapPromos = new HashMap<Integer, String>();
    ArrayList<User> userArray = new ArrayList<User>();
    /**
     * One minute expressed in milliseconds (1 × 60 × 1000 = 60000).
     */
    int ubicacionTiempo = 1 * 60 * 1000;
    boolean isUbicando = false;
    private Dialog dialogoBateriaBaja;
    private Handler retrasoBateria;

    /**
     * 10 × 2000 = 20000 ms between battery checks after the first one, which onResume schedules
     * after 1 s.
     */
    private int batteryCheckTime = 10 * 2000; //Tiempo en configurar nueva verificacion de bateria
    /**
     * Set once a "seleccionado" message has been handled; from then on a "Reconnected" message no
     * longer makes the driver available.
     */
    private boolean travelReceived = false;


    /**
     * Created in onCreate, registered in onResume and unregistered in onDestroy.
     */
    private BroadcastReceiver receiver;
    private BroadcastReceiver connectionReceiver;

    private ImageButton ibtInfo;

    private PlayServicesHelper playServicesHelper;
    private Dialog dialogoGeneral;

    /**
     * Built in onCreate. Both onResume and onStart (through buildGoogleApiClient) call connect,
     * and onDestroy and startMapaMonitoreoActivity disconnect it.
     */
    public GoogleApiClient mGoogleApiClient;
    /**
     * Created only in buildGoogleApiClient; startLocationUpdates passes it to the fused API, so it
     * must exist before the switch is turned on.
     */
    private LocationRequest mLocationRequest;
    private ImageButton exitNav;
    /**
     * Non-null only while the "no internet" progress dialog exists, which keeps showMessage from
     * stacking a second one.
     */
    private ProgressDialog noInternetDialog;
    Location mLastLocation;

    /**
     * True when the fused provider returned a usable last location in onConnected. It picks the
     * source in getMyCurrentLocation and decides whether going busy stops fused updates.
     */
    boolean usandoGoogleApiClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.driver_trip_list);

        TAG = this.getClass().getSimpleName();

        // Counts this instance; the log line below reports the running total.
        instancias++;

        Logger.logMessage(DriverTripList.class, "Hay " + instancias + " de esta clase");

        playServicesHelper = new PlayServicesHelper(this);
        // Checks Google Play services before the location client that depends on them is built.
        playServicesHelper.checkPlayServices();

        // Only built here. Connecting happens later in onStart and onResume, and the result
        // arrives in onConnected or onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();


        // Forwards the string extra under App.MESSAGE_DRIVER_TRIP_LIST to showMessage, which picks
        // the action by the exact text.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.logMessage(DriverTripList.class, "Recibí:" + intent.getStringExtra(App.MESSAGE_DRIVER_TRIP_LIST));

                showMessage(intent.getStringExtra(App.MESSAGE_DRIVER_TRIP_LIST));
            }
        };

        // On a freshly created instance the field is still null, so the driver always comes from
        // the static UserController.staticDriver.
        if(driver == null){
            Logger.logMessage(DriverTripList.class, "Driver estático");
            driver = UserController.staticDriver;
        }


        // Full screen with the action bar hidden, so the layout's own top bar with the switch and
        // drawer button is the only header.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActionBar().hide();

        relativeLayoutCubre = (RelativeLayout) findViewById(R.id.relativeLayoutCubre);
        // The dimming cover stays invisible until funcion_ver_perfil opens the drawer.
        relativeLayoutCubre.setVisibility(View.INVISIBLE);

        ll6 = (LinearLayout) findViewById(R.id.ll6);
        ll6.setVisibility(View.VISIBLE);

        sv = (ScrollView) findViewById(R.id.nav_drawer);
        // The drawer starts hidden and is shown or hidden only by the two drawer listeners.
        sv.setVisibility(View.INVISIBLE);

        //FIN NAV DRAWER
        relativeLayoutLogout = (RelativeLayout) findViewById(R.id.RelativeLayoutCerrarSesion);
        relativeLayoutLogout.setOnClickListener(funcion_logout);

        relativeLayoutInvitar = (RelativeLayout) findViewById(R.id.relativeLayoutInvitar);
        relativeLayoutInvitar.setOnClickListener(funcion_invitar);

        relativeGanancia = (RelativeLayout) findViewById(R.id.relativeGanancia);
        relativeGanancia.setOnClickListener(funcion_showFacturacion);

        relativeFacturacion = (RelativeLayout) findViewById(R.id.relativeFacturacion);

        rl5 = (RelativeLayout) findViewById(R.id.fragment_mapa_rl_perfil);

        // Shared non-cancelable progress dialog. It is shown while a status or location update is
        // pending and cancelled by the update callbacks or by startMapaMonitoreoActivity.
        dialogLoading = new Dialog(this);
        dialogLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogLoading.setContentView(R.layout.loadingdialog);
        dialogLoading.setCancelable(false);

        mySwitch = (Switch) findViewById(R.id.switchStatus);

        mySwitch.setText("Ocupado");

        // The listener is attached after the label is set. The first real toggle usually comes
        // from onConnected or initLocationManager calling setChecked(true), which fires it.
        mySwitch.setOnCheckedChangeListener(funcion_toogle_status);

        ivVerPerfil = (ImageView)findViewById(R.id.btn_perfil);
        ivOcultarPerfil = (ImageView)findViewById(R.id.imv_usuario);
        exitNav = (ImageButton)findViewById(R.id.exitNav);

        ibtInfo = (ImageButton)findViewById(R.id.ibt_info);

        ivVerPerfil.setOnClickListener(funcion_ver_perfil);
        ivOcultarPerfil.setOnClickListener(funcion_NavDrawer_out);
        exitNav.setOnClickListener(funcion_NavDrawer_out);
        ibtInfo.setOnClickListener(funcion_mostrar_info);

        // Only reads the "message" extra from the launching intent into a local variable.
        addMessageToList();

        userAdapter = new UserCustomAdapter(this, R.layout.row, userArray);
    }

    public View.OnClickListener funcion_regresar = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancels the shared dialog field, which funcion_logout assigns.
            dialog.cancel();
        }
    };

    public View.OnClickListener funcion_ver_mapa = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shows the shared dialog and runs startVerMapa synchronously, then cancels the dialog
            // once that returns.
            dialog.show();

            startVerMapa();

            dialog.cancel();
        }
    };

    /*
    Función al activar actualizar el estatus en quickblox y iniciar las actualizaciones de tiempo
    Funcion al desactivar actualizar el estatus en quickblox y stop de actualizaciones de tiempo
     */
    public CompoundButton.OnCheckedChangeListener funcion_toogle_status = new CompoundButton.OnCheckedChangeListener() {
        // Runs for user taps and for programmatic setChecked calls alike. It first refreshes the
        // coordinates, then sends the server update for the requested state, while visually
        // keeping the old state until the server answers.
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


            // Fails when no usable location exists. On the fused path it also fails on the first
            // call if the client was not connected yet, since getMyCurrentLocation then only
            // starts a connection.
            boolean currentLocationObteined = getMyCurrentLocation();
            if (currentLocationObteined) {
                // Detached so that the setChecked calls below do not re-enter this method. Every
                // success and error callback of Update1 and Update2 reattaches it.
                mySwitch.setOnCheckedChangeListener(null);
                if(isChecked) { //Ocupado a disponible

                    try {
                        dialogLoading.show();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    isLoading = true;
                    // Reverts to unchecked until the server confirms; Update1's onSuccess checks
                    // the switch and relabels it "Libre".
                    mySwitch.setChecked(false);
                    Update1("Disponible", latDriverCurrent, lonDriverCurrent);

                    // Starts periodic updates from the fused API if the client is connected,
                    // otherwise from LocationManager.
                    startLocationUpdates();

                    // Builds and connects a fresh client only when the field is null; the client
                    // from onCreate is otherwise left as it is.
                    if (mGoogleApiClient == null) {
                        mGoogleApiClient = new GoogleApiClient.Builder(DriverTripList.this)
                                .addConnectionCallbacks(DriverTripList.this)
                                .addOnConnectionFailedListener(DriverTripList.this)
                                .addApi(LocationServices.API)
                                .build();
                        mGoogleApiClient.connect();
                    }
                }
                else{ //Ocupado
                    // Mirror of the available branch: the switch goes back to checked until
                    // Update2's onSuccess unchecks it and relabels it "Ocupado".
                    isLoading = true;
                    dialogLoading.show();
                    mySwitch.setChecked(true);

                    Update2("NoDisponible", latDriverCurrent, lonDriverCurrent);

                    //Mover esta logica al update
                    if(usandoGoogleApiClient) {
                        stopLocationUpdates();
                        if (mGoogleApiClient != null)
                            mGoogleApiClient.disconnect();
                    }
                }
            }else{
                // Without a location, the switch is put back to the state it had before the
                // change, with the listener detached so the restore triggers no update.
                if(isChecked == true){
                    mySwitch.setOnCheckedChangeListener(null);
                    mySwitch.setChecked(false);
                    mySwitch.setOnCheckedChangeListener(funcion_toogle_status);


                }
                else{
                    mySwitch.setOnCheckedChangeListener(null);
                    mySwitch.setChecked(true);
                    mySwitch.setOnCheckedChangeListener(funcion_toogle_status);
                }
            }
        }
    };

    public View.OnClickListener funcion_añadir_item = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // removeAll with the list itself removes every element, leaving userArray empty.
            userArray.removeAll(userArray);
        }
    };

    public View.OnClickListener funcion_ver_perfil = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the drawer: the page behind is dimmed to 40 % alpha, the cover is shown over
            // it, ll6 is hidden and the drawer slides in with the show_drawer animation.
            isInNavDrawer = true;
            //Cuando aparezca la ventana principal
            RelativeLayout rl1 = (RelativeLayout)findViewById(R.id.fragment_mapa_rl_perfil);
            rl1.setAlpha((float)0.4);
            relativeLayoutCubre.setAlpha((float)0.4);
            relativeLayoutCubre.setVisibility(View.VISIBLE);
            ll6.setVisibility(View.INVISIBLE);

            sv.setVisibility(View.VISIBLE);
            mostrarDrawer = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.show_drawer);
            sv.startAnimation(mostrarDrawer);

            // Re-binds logout on each opening, the same listener onCreate already set.
            relativeLayoutLogout.setOnClickListener(funcion_logout);

            nombrePerfil = (TextView)findViewById(R.id.TextViewNombre);
            apellidosPerfil = (TextView)findViewById(R.id.TextViewApellidos);
            passwordPerfil = (TextView)findViewById(R.id.TextViewPassword);
            correoPerfil = (TextView)findViewById(R.id.TextViewMail);
            licenciaPerfil = (TextView)findViewById(R.id.TextView10);
            movilPerfil = (TextView)findViewById(R.id.TextViewMovil);
            placasPerfil = (TextView)findViewById(R.id.TextView06);
            modeloPerfil = (TextView)findViewById(R.id.TextView02);
            marcaPerfil3 = (TextView)findViewById(R.id.TextViewCredito3);

            TextView txtGananciaItem = (TextView) findViewById(R.id.txtGananciaItem);

            // The profile fields are re-read from driver each time the drawer opens, so they
            // reflect whatever the shared driver object currently holds.
            String apellido1 = driver.getFirstLastName();
            String apellido2 = driver.getSecondLastName();
            float floatGanancia = driver.getGananciaTotal();
            // Rounded through dosDecimales, for example 152.4567 becomes 152.46, before being
            // shown as text.
            floatGanancia = dosDecimales(floatGanancia);
            float gananciaTotal = driver.getGananciaTotal();

            String apellidos = apellido1 + " " + apellido2;



            nombrePerfil.setText(driver.getName());
            apellidosPerfil.setText(apellidos);
            passwordPerfil.setText(driver.getPassword());
            correoPerfil.setText(driver.getEmail());
            movilPerfil.setText(driver.getPhoneNumber());
            placasPerfil.setText(driver.getPlacas());
            modeloPerfil.setText(driver.getModelo());
            marcaPerfil3.setText(driver.getMarca());
            licenciaPerfil.setText(driver.getLicencia());
            txtGananciaItem.setText(floatGanancia + "");

            try{
                // The catch writes "QBError" into the earnings field and logs the exception if
                // setting the text fails.
                txtGananciaItem.setText(floatGanancia + "");
            }catch(Exception e){
                txtGananciaItem.setText("QBError");
                Log.e("SaldoDriver", "Error al obtener la ganancia total : " + e.getMessage()
                + "compruebe el formato en QuickBlox");
            }
        }
    };

    public View.OnClickListener funcion_NavDrawer_out = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Reverses funcion_ver_perfil: full opacity, cover removed from layout (GONE) and ll6
            // shown again.
            RelativeLayout rl1 = (RelativeLayout)findViewById(R.id.fragment_mapa_rl_perfil);
            rl1.setAlpha((float)1);
            relativeLayoutCubre.setAlpha((float)1);
            relativeLayoutCubre.setVisibility(View.GONE);
            ll6.setVisibility(View.VISIBLE);

            ocultarDrawer = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide_drawer);

            sv.startAnimation(ocultarDrawer);
            // GONE is set right after the hide animation starts, in the same call.
            sv.setVisibility(View.GONE);


        }
    };

    /**
     * Muestra el diálogo de información
     */
    public View.OnClickListener funcion_mostrar_info = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A new dialog is created on every tap; only its confirm button dismisses it.
            final Dialog dialogoInfo = new Dialog(DriverTripList.this);
            dialogoInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogoInfo.setContentView(R.layout.dialog_info);
            dialogoInfo.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dialogoInfo.show();

            Button confirmar = (Button)dialogoInfo.findViewById(R.id.btn_confirmar_dialogo);

            confirmar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialogoInfo.dismiss();
                }
            });


        }
    };

    public View.OnClickListener funcion_push1 = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A fixed sample trip message in the push format. Lowercased, it contains
            // "serviciosolicitado" but not "seleccionado", so retrieveMessage takes no action on
            // it.
            String msj = "{ServicioSolicitado:\"10000_null20150101000000@muc.chat.quickblox.com\","
                    + "OrigenLatitud:\"19.400000000000000\"," +
                    "OrigenLongitud:\"-99.13000000000000\"," +
                    "DestinoLatitud:\"19.401000000000000\"," +
                    "DestinoLongitud:\"-99.13100000000000\"," +
                    "Nombre:\"ana r Usuario: null \"," +
                    "OrigenCalle:\"Calle Ejemplo\"," +
                    "OrigenNumero:\"  100\"," +
                    "OrigenColonia:\"Centro\"," +
                    "OrigenMunicipio:\" Mexico City\"," +
                    "OrigenReferencia:\"null\"," +
                    "DestinoCalle:\"Avenida Muestra\"," +
                    "DestinoNumero:\" \"," +
                    "DestinoColonia:\"Centro\"," +
                    "DestinoMunicipio:\" Mexico City\"," +
                    "DestinoReferencia:\"null\"}";


            retrieveMessage(msj);
        }
    };

    public OnClickListener funcion_logout = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // A non-cancelable loading dialog stays up while Update3 runs. On success the activity
            // finishes; on failure Update3 shows a retry dialog over it.
            dialog = new Dialog(DriverTripList.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.loadingdialog);
            dialog.setCancelable(false);
            dialog.show();

            App.logout(DriverTripList.this);
            // Marks the driver unavailable with the last known coordinates. On success Update3
            // removes this device's push subscription and returns STATE_LOGIN to the caller.
            Update3("NoDisponible", latDriverCurrent, lonDriverCurrent);

        }
    };

    public OnClickListener funcion_showFacturacion_original = new OnClickListener(){
        @Override
        public void onClick(View v) {
            // Shows the in-layout billing panel. onBackPressed hides it again only when the saldo
            // status is "Pagado".
            relativeFacturacion.setVisibility(View.VISIBLE);
        }
    };

    public OnClickListener funcion_showFacturacion = new OnClickListener(){
        @Override
        public void onClick(View v) {
            // Shows the four earnings values from driver in a non-cancelable dialog, so it closes
            // only through its "Aceptar" button.
            final Dialog dialogoFacturacion = new Dialog(DriverTripList.this);
            dialogoFacturacion.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogoFacturacion.setContentView(R.layout.dialog_facturacion);
            dialogoFacturacion.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dialogoFacturacion.show();
            dialogoFacturacion.setCancelable(false);

            final TextView contenido = (TextView)dialogoFacturacion.findViewById(R.id.txv_contenido_dialogo);
            final Button confirmar = (Button)dialogoFacturacion.findViewById(R.id.btn_confirmar_dialogo);

            String infoFacturacion = "Efectivo: " + driver.getGananciaEfectivo() + "\n" +
                    "Prepago: " + driver.getGananciaPrepago() + "\n" +
                    "Tarjeta: " + driver.getGananciaTCTD() + "\n" +
                    "Ganancia total: " + driver.getGananciaTotal();

            contenido.setText(infoFacturacion);
            confirmar.setText("Aceptar");

            confirmar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogoFacturacion.dismiss();
                }
            });
        }
    };

    public OnClickListener funcion_invitar = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Dialog dialogoInvitar = new Dialog(DriverTripList.this);
            dialogoInvitar.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogoInvitar.setContentView(R.layout.dialog_invitar);
            dialogoInvitar.show();

            TextView txvInvitar = (TextView)dialogoInvitar.findViewById(R.id.txv_invitar);
            txvInvitar.setText("Invita a otros y obtén beneficios por ser el que más recomienda " +
                    "TappTaxi. Comparte tu código");

            // The driver's user ID is the shared code: it is shown on the button, and tapping the
            // button copies it to the clipboard with the label "USERID".
            Button botonUserId = (Button)dialogoInvitar.findViewById(R.id.btn_userId);
            botonUserId.setText(driver.getUserID());
            botonUserId.setBackgroundColor(Color.WHITE);
            botonUserId.setTextColor(Color.RED);


            botonUserId.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager portapapeles;
                    portapapeles = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("USERID", driver.getUserID());
                    portapapeles.setPrimaryClip(clip);
                    Toast.makeText(getApplicationContext(),"Código copiado al portapapeles",Toast.LENGTH_SHORT).show();
                }
            });

        }
    };

    /**
     * Receives updates on the LocationManager path. The log line prints the previous coordinates
     * because it runs before the new ones are stored.
     */
    android.location.LocationListener locationManagerListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Logger.logMessage(DriverTripList.class, "Cambio location desde listener" +
                    " artificial: " + latDriverCurrent + "," + lonDriverCurrent);
            latDriverCurrent = location.getLatitude();
            lonDriverCurrent = location.getLongitude();
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        //No apagar la pantalla si esta en foreground
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        IntentFilter filter = new IntentFilter();
        filter.addAction(App.MESSAGE_DRIVER_TRIP_LIST);
        // Registered on every resume and unregistered only in onDestroy.
        registerReceiver(receiver, filter);

        // Connecting again here lets onConnected re-run the source selection after each resume.
        mGoogleApiClient.connect();

        if(retrasoBateria == null)
            retrasoBateria = new Handler();

        // Any pending battery check is removed before a new one is posted, so only one
        // self-reposting chain runs. The first check comes 1 s after resume.
        retrasoBateria.removeCallbacks(fijarEstadoBateriaRetraso);
        retrasoBateria.postDelayed(fijarEstadoBateriaRetraso, 1000);

        // Marks the app as foreground; onScreenManagerDelay reads this flag after onPause clears
        // it.
        App.setIsInForeground(this, true);

        // Created here because onPause posts to it; onPause depends on onResume having run first.
        if(screenManagerHandler == null)
            screenManagerHandler = new Handler();
    }

    @Override
    public void onPause(){
        // Stops whichever update source is active, fused or LocationManager.
        stopLocationUpdates();
        Logger.logMessage(DriverTripList.class, "Entra a onpause");

        App.setIsInForeground(this, false);
        // Schedules the background check `time` ms (1000) later; onScreenManagerDelay then makes
        // the driver unavailable if the app is still in the background with the screen on.
        screenManagerHandler.postDelayed(onScreenManagerDelay, time);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Despite its name, this connects the client built in onCreate and creates the location
        // request that startLocationUpdates needs.
        buildGoogleApiClient();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.logMessage(DriverTripList.class, "OnDestroy()");

        // Disconnects the location client, stops the battery chain and unregisters the receiver.
        // Nothing here removes a pending onScreenManagerDelay.
        if(mGoogleApiClient != null)
            mGoogleApiClient.disconnect();

        if(retrasoBateria != null)
            retrasoBateria.removeCallbacks(fijarEstadoBateriaRetraso);

        //Deja de escuchar mensajes
        if(receiver != null)
            this.unregisterReceiver(receiver);


    }

    private class DeleteSession extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            return null;
        }
    }

    protected synchronized void buildGoogleApiClient() {

        mGoogleApiClient.connect();

        mLocationRequest = new LocationRequest();
        // Fused updates every 5 s at high accuracy, and never faster than every 1 s even when
        // other apps request locations.
        mLocationRequest.setInterval(5000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void onConnected(Bundle connectionHint) {

        // Chooses the location source and triggers the first status change. A non-null fix with
        // non-zero latitude and longitude selects the fused path; anything else falls back to
        // LocationManager.
        Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        Log.i("LOCATION", "Location from google API Client: " + location);

        if(location != null){
            usandoGoogleApiClient = true;
            if(location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
                // With a "Pendiente" saldo the driver is forced busy: the switch is checked
                // silently, the listener reattached, and then unchecked. That final change fires
                // funcion_toogle_status's busy branch, which sends Update2.
                if (driver.getStatusSaldo().equals("Pendiente")) {

                    mySwitch.setOnCheckedChangeListener(null);
                    mySwitch.setChecked(true);
                    mySwitch.setOnCheckedChangeListener(funcion_toogle_status);
                    mySwitch.setChecked(false);

                } else {
                    // Fires the toggle listener's available branch only if the switch was
                    // unchecked; that branch re-reads the location itself before sending Update1.
                    mySwitch.setChecked(true);
                    latDriverCurrent = location.getLatitude();
                    lonDriverCurrent = location.getLongitude();
                }
            }
            else{
                // A fix at exactly 0.0 latitude or longitude counts as unusable, so the code
                // switches to LocationManager and warns when GPS is off.
                usandoGoogleApiClient = false;
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (!locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    buildAlertMessageNoGps();
                }
                initLocationManager();
            }
        }else {
            // No last fused location: same fallback, using LocationManager with a GPS alert when
            // the GPS provider is disabled.
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                buildAlertMessageNoGps();
            }
            initLocationManager();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        // A failed connection takes the same LocationManager fallback as a missing fix.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
        }
        initLocationManager();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Requests location updates from the FusedLocationApi.
     */
    protected void startLocationUpdates() {
        // Fused updates go to this activity's onLocationChanged. The fallback asks for updates at
        // most every 500 ms or 1 m, using the provider chosen in initLocationManager. A
        // SecurityException from missing permission is only printed.
        if(mGoogleApiClient.isConnected()){
            Logger.logMessage(DriverTripList.class,"LOCATION Usando Google API Client");
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        mGoogleApiClient, mLocationRequest, this);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        else{
            Logger.logMessage(DriverTripList.class,"LOCATION Usando Location Manager");
            try {
                locationManager.requestLocationUpdates(provider, 500,
                        1, locationManagerListener);
            }
            catch (SecurityException e){
                e.printStackTrace();
            }
        }
    }

    protected void stopLocationUpdates() {
        // Removes updates from the source that is active now. The LocationManager removal is
        // skipped when no manager was ever created.
        if(mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
        }else {

            try {
                if(locationManager != null)
                    locationManager.removeUpdates(locationManagerListener);
            }catch(SecurityException e){
                e.printStackTrace();
            }catch(Exception e){
                e.printStackTrace();
            }

        }
    }

    /*
    Actualiza el estatus comparando con la fecha y lanza una push notification si es necesario
     */
    public void pushDiaCorte(){

        String diaCorte = driver.getDiaCorte();
        // diaCorte must be a numeric day of the month; Integer.valueOf throws
        // NumberFormatException on anything else. A value of 0 or less disables the reminder.
        int diaCorteNumber = Integer.valueOf(diaCorte);

        //Actualiza el estatus comparando con la fecha
        if(diaCorteNumber > 0) {
            DateFormat dateFormat = new SimpleDateFormat("dd");
            Date date = new Date();
            // "dd" yields today's day of the month, for example "07" parses to 7.
            int today = Integer.valueOf(dateFormat.format(date));

            // Days left until the cut-off within the current month. For example, cut-off 15 and
            // today 12 give 3, and the reminder reads "Quedan 3 día(s)". A cut-off already passed
            // gives 0 or less, and nothing is sent.
            int pendingDates = diaCorteNumber - today;

            if (pendingDates > 0 && pendingDates <= 5) {

                String userID = driver.getUserID();
                String mensaje = "Quedan " + pendingDates + " día(s) para la fecha límite de pago " +
                        "de tu línea. Realizalo para seguir recibiendo viajes";

            /* Send a push */
                QBEvent qbEvent = new QBEvent();
                qbEvent.setNotificationType(QBNotificationType.PUSH);
                qbEvent.setEnvironment(QBEnvironment.DEVELOPMENT);
                qbEvent.setMessage(mensaje);

                StringifyArrayList<Integer> userIds = new StringifyArrayList<Integer>();
                userIds.add(Integer.valueOf(userID));
                qbEvent.setUserIds(userIds);

                QBMessages.createEvent(qbEvent, new QBEntityCallbackImpl<QBEvent>() {
                    @Override
                    public void onSuccess(QBEvent qbEvent, Bundle bundle) {
                        //Aqui se muestran las promos
                        getPromos();
                    }

                    @Override
                    public void onError(List<String> strings) {
                        Logger.logMessage(DriverTripList.class, "ERROR Error al enviar push notification: " +
                                strings.toString());
                    }
                });
            }
        }
    }

    public void getPromos(){

         /* Get a list of content */
        QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        // At most 10 objects of the "Ads" class are requested.
        requestBuilder.setPagesLimit(10);

        QBCustomObjects.getObjects("Ads", requestBuilder, new QBEntityCallbackImpl<ArrayList<QBCustomObject>>() {
            @Override
            public void onSuccess(ArrayList<QBCustomObject> customObjects, Bundle params) {
                Log.i("LAS PROMOS !!!!", ">>> custom objects: " + customObjects);
                String promoId;
                // Stores each ad's Content_ID under its position (0, 1, 2, …). The map is not
                // cleared first, so keys beyond a shorter new result keep older IDs.
                for(int i = 0; i < customObjects.size(); i++){
                    promoId = Utilidades.extractFromCustomObject(customObjects.get(i), "Content_ID");
                    storageMapPromos.put(i, promoId);
                }


            }

            @Override
            public void onError(List<String> errors) {
                Log.e("ERROR", "Error al obtener promociones: " + errors.toString());

            }
        });

    }

    public void downloadPromoImages(int contPromos){
        // contPromos is an index filled by getPromos; an index with no entry yields a null UID.
        String promoUID = storageMapPromos.get(contPromos);

        QBContent.downloadFile(promoUID, new QBEntityCallbackImpl<InputStream>() {
            @Override
            public void onSuccess(InputStream inputStream, Bundle params) {

                ImageView mImageView = (ImageView) findViewById(R.id.ImageViewPromo);

                // The stream is read once for the log. The cast then requires a
                // ByteArrayInputStream, and reset rewinds it to its mark so BitmapFactory decodes
                // the image from the start.
                String contentFromFile = Utils.getContentFromFile(inputStream);
                Log.i("FILE DOWNLOAD!!!!", "file downloaded: "+contentFromFile);
                ByteArrayInputStream byteStream = (ByteArrayInputStream) inputStream;
                byteStream.reset();
                Bitmap bitmap = BitmapFactory.decodeStream(byteStream);
                mImageView.setImageBitmap(bitmap);

            }

            @Override
            public void onError(List<String> errors) {
                Log.e("ERROR", "Error al descargar imágenes: "+errors.toString());
            }
        });
    }

    private void buildAlertMessageNoGps() {

        // A non-cancelable alert whose only button opens the system location settings. Each call
        // builds and shows a new one.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Por favor activa tu sistema de GPS para el uso correcto de la"
                + " aplicación")
                .setCancelable(false)
                .setPositiveButton("Ir a configuraciones",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                dialog.cancel();
                                Intent i = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(i);
                            }
                        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    public void startVerMapa(){

    }

    private void addMessageToList() {
        // The extra is read but not stored or shown.
        String message = getIntent().getStringExtra("message");
    }

    public void retrieveMessage(String msg){
        // Newlines are stripped and the match ignores case, so "Seleccionado" or "SELECCIONADO"
        // also trigger the trip hand-off.
        String message = msg.replace("\n", "");
        if(message.toLowerCase().contains("seleccionado")){
            dialogLoading.show();
            // Busy is shown silently, without a server update, since the activity then finishes
            // through startMapaMonitoreoActivity.
            mySwitch.setOnCheckedChangeListener(null);
            mySwitch.setChecked(false);
            mySwitch.setOnCheckedChangeListener(funcion_toogle_status);
            userArray.removeAll(userArray);
            startMapaMonitoreoActivity();
        }
    }

    public void showMessage(String message){
        Logger.logMessage(DriverTripList.class, "Show message:" + message);

        // Exact string commands from the receiver. Only one of these branches runs, while the
        // "seleccionado" check further down applies to any message.
        if(message.compareTo("NoInternet") == 0){
            // Only the first NoInternet shows a dialog; later ones just post the notification
            // again. The switch is unchecked silently, so no Update2 is sent.
            if(noInternetDialog == null)
                noInternetDialog = ProgressDialog.show(this, "", "Revisa tu conexión a internet...", true);

            Utilidades.showNotification(this, "\"No Disponible\" por desconexión de Internet");
            mySwitch.setOnCheckedChangeListener(null);
            mySwitch.setChecked(false);
            mySwitch.setOnCheckedChangeListener(funcion_toogle_status);
        }else if(message.compareTo("Reconnected") == 0) {
            hideInternetAlert(); //Esconder ventana de no conexion

            // Returns to available only when the battery is at or above minBattery and no trip has
            // been received. setChecked(true) fires the toggle listener only if the switch was
            // unchecked.
            if(Utilidades.getBatteryStatus(this) >= minBattery && !travelReceived)
                mySwitch.setChecked(true); //Establecer a disponible de nuevo
        }else if(message.compareTo("LowBattery") == 0) {
            Log.i("PowerConnectionReceiver", "Recibido: " + message);
            // With the listener attached, this unchecks through the toggle listener, so the usual
            // Update2 path runs alongside the battery alert.
            mySwitch.setChecked(false);
            showBatteryAlert();
        }
        else if(message.compareTo("BatteryOk") == 0) {
            Log.i("PowerConnectionReceiver", "Recibido: " + message);
            // Checks the switch through the toggle listener, which sends Update1, and closes the
            // battery alert, which also reports "Disponible" through Utilidades.
            mySwitch.setChecked(true);
            hideBatteryAlert();
        }
        else if(message.compareTo("time_out") == 0){

            // Session expiry: the dialog's only button finishes the activity with
            // STATE_DO_NOTHING.
            final Dialog dialogoSesion = new Dialog(this);
            dialogoSesion.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogoSesion.setContentView(R.layout.dialog_general);
            dialogoSesion.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dialogoSesion.show();

            final TextView contenido = (TextView)dialogoSesion.findViewById(R.id.txv_contenido_dialogo);
            final Button confirmar = (Button)dialogoSesion.findViewById(R.id.btn_confirmar_dialogo);
            final Button cancelar = (Button)dialogoSesion.findViewById(R.id.btn_cancelar_dialogo);

            cancelar.setVisibility(View.GONE);

            contenido.setText("Tu sesión ha expirado, te crearemos una sesión nueva.");

            confirmar.setText("Aceptar");

            confirmar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogoSesion.dismiss();
                    Logger.logMessage(DriverTripList.class, "Mi sesión expiró y se cerró la wea");
                    Intent intent = new Intent();
                    intent.putExtra("activity", App.STATE_DO_NOTHING);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }

        if(message.toLowerCase().contains("seleccionado")){
            // Plays R.raw.push and frees the player when it finishes. If prepare throws, only the
            // sound is skipped.
            MediaPlayer mp = new MediaPlayer();
            Uri soundUri = Uri.parse("android.resource://"+getPackageName()+"/"+R.raw.push);
            try {
                mp.setDataSource(getApplicationContext(), soundUri);
                mp.prepare();
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });

                mp.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Unchecking while the listener is still attached sends the normal busy update. The
            // listener is detached only after that, and retrieveMessage then finishes the
            // activity.
            mySwitch.setChecked(false);
            UpdateJustLocation(latDriverCurrent, lonDriverCurrent);
            mySwitch.setOnCheckedChangeListener(null);
            retrieveMessage(message);
            // Set last, after retrieveMessage; from now on "Reconnected" will not make the driver
            // available again.
            travelReceived = true;
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    private void initLocationManager(){

        Criteria criteria = new Criteria();
        // Empty Criteria and enabledOnly true pick the best provider that is currently enabled.
        provider = locationManager.getBestProvider(criteria, true);

        Location location = locationManager.getLastKnownLocation(provider);
        Log.i("LOCATION", "Location from initializing 'Location Manager': " + location);
        if(location != null) {
            // Same choice as in onConnected: a "Pendiente" saldo forces busy through the listener,
            // otherwise the coordinates are stored and the switch checked. A null last-known
            // location only raises the GPS alert.
            if (driver.getStatusSaldo().equals("Pendiente")) {

                mySwitch.setOnCheckedChangeListener(null);
                mySwitch.setChecked(true);
                mySwitch.setOnCheckedChangeListener(funcion_toogle_status);
                mySwitch.setChecked(false);

            } else {
                latDriverCurrent = location.getLatitude();
                lonDriverCurrent = location.getLongitude();

                mySwitch.setChecked(true); //lanza el funcion_toogle_status
            }
        }
        else{
            buildAlertMessageNoGps();
        }
    }

    private Location getFromLocationManager(){
        // Returns null when locationManager was never created, which happens when the fused path
        // succeeded, or when the provider has no last fix.
        Location location = null;
        if(locationManager != null) {
            location = locationManager.getLastKnownLocation(provider);
            Log.i("LOCATION", "Location from 'Location Manager': " + location);
        }
        return location;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fused callback; null locations are ignored and the previous coordinates kept.
        if(location != null){
            latDriverCurrent = location.getLatitude();
            lonDriverCurrent = location.getLongitude();
        }
    }

    /*
    ***********************************************************
                                   QUICKBLOX
    ***********************************************************
     */

    /*
    Cierra esta actividad devolviendo el resultado para abrir el viaje
     */
    private void startMapaMonitoreoActivity(){

        // Releases the location client and the loading dialog, then returns STATE_DO_NOTHING so
        // the caller decides what to open next.
        if(mGoogleApiClient != null)
            mGoogleApiClient.disconnect();

        dialogLoading.cancel();

        Intent intent = new Intent();
        intent.putExtra("activity", App.STATE_DO_NOTHING);
        setResult(RESULT_OK, intent);

        Logger.logMessage(DriverTripList.class, "Entra a finishear driverTripList");

        // The only decrement of the instance counter.
        instancias--;
        finish();
    }

    //Se llama cuando se cambia a estado disponible
    public void Update1(String status, double lat, double lon){

        //Arma la ubicacion de formato "lat,lon"
        HashMap<String,Object> fields = new HashMap<String,Object>();

        // Four decimals with Locale.US, so the separator is always a dot whatever the device
        // locale; for example 19.400001 becomes "19.4000".
        String strLatitud = String.format(Locale.US, "%.4f", lat);
        String strLongitud = String.format(Locale.US, "%.4f", lon + 30);

        String driverUpdateLocation= strLatitud + "," + strLongitud;

        fields.put("Location",driverUpdateLocation);
        // The status written is always "Disponible"; the status parameter is not read.
        fields.put("AvailableStatus","Disponible");
        // An empty TripRequestValidator lets a new trip be accepted, as the inline note says.
        fields.put("TripRequestValidator", ""); //Limpia esta variable para poder aceptar un nuevo viaje

        QBCustomObject driverCO = new QBCustomObject();
        driverCO.setCustomObjectId(driver.getCustomObjectID());
        driverCO.setClassName("Driver");
        driverCO.setFields(fields);


        Logger.logMessage(DriverTripList.class, "Intentando hacer update a QB con estatus: " +
                fields.get("AvailableStatus") + " y Location: " + fields.get("Location"));

        QBCustomObjects.updateObject(driverCO,
            new QBEntityCallbackImpl<QBCustomObject>() {
                @Override
                public void onSuccess(final QBCustomObject custom, final Bundle args) {

                    Logger.logMessage(DriverTripList.class,"Location Updated object");
                    Logger.logMessage(DriverTripList.class, "Location in QBCO is: "
                            + custom.getFields().get("Location"));
                    Logger.logMessage(DriverTripList.class, "Location Status in QBCO is: " +
                            Utilidades.extractFromCustomObject(custom, "AvailableStatus"));

                    // The listener is still detached from the toggle, so this check does not
                    // trigger another update.
                    mySwitch.setChecked(true);
                    mySwitch.setText("Libre");

                    //Actualiza el "availableStatus" en shared preferences
                    App.saveSharedPreference(DriverTripList.this, "AvailableStatus", "Disponible");
                    App.setIsInForeground(DriverTripList.this, true);

                    //Logica asociada a las horas poniendose disponible y tiempo desconectado
                    UserController.saveStartHour("Hora en que se puso disponible");
                    UserController.updateTime("Tiempo desconectado");
                    UserController.writeConnectionStatus(true, "CM");

                    isLoading = false;
                    try{
                        dialogLoading.cancel();
                    }catch(Exception e){
                        Log.e("DriverTripList.java", "Intentando cerrar ventana fuera" +
                                " de la actividad: " + e.getMessage());
                    }
                    // Reattached only now, which ends the window in which the switch ignored
                    // changes.
                    mySwitch.setOnCheckedChangeListener(funcion_toogle_status);

                    //Esconde las alertas en caso de que estuvieran activadas
                    hideBatteryAlert();
                    hideInternetAlert();
                }

                @Override
                public void onError(final List<String> errors) {
                    Logger.logMessage(DriverTripList.class, "Location Error updating object: "
                            + errors.toString());

                    // The switch stayed unchecked since the toggle, so only the label needs
                    // resetting.
                    mySwitch.setText("Ocupado");
                    isLoading = false;
                    dialogLoading.cancel();
                    mySwitch.setOnCheckedChangeListener(funcion_toogle_status);

                    // A case-insensitive match on "token", "forbidden" or "need user" treats the
                    // error as a session problem and finishes with STATE_DO_NOTHING.
                    if(errors.toString().toLowerCase().contains("token") ||
                            errors.toString().toLowerCase().contains("forbidden") ||
                            errors.toString().toLowerCase().contains("need user")) {
                        Intent intent = new Intent();
                        intent.putExtra("activity", App.STATE_DO_NOTHING);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                }
            });
    }

    //Se llama cuando se cambia a estado no disponible
    public void Update2(String status, double lat, double lon){


        HashMap<String,Object> fields = new HashMap<String,Object>();

        // Same location string format as Update1.
        String strLatitud = String.format(Locale.US, "%.4f", lat);
        String strLongitud = String.format(Locale.US, "%.4f", lon + 30);

        String driverUpdateLocation= strLatitud + "," + strLongitud;

        fields.put("Location",driverUpdateLocation);
        // Unlike Update1, TripRequestValidator is left untouched.
        fields.put("AvailableStatus","NoDisponible");

        QBCustomObject driverCO = new QBCustomObject();
        driverCO.setClassName("Driver");
        driverCO.setFields(fields);
        driverCO.setCustomObjectId(driver.getCustomObjectID());

        Logger.logMessage(DriverTripList.class,
                "Location Intentando hacer update a QB con estatus: " + fields.get("AvailableStatus")
                + " y Location: " + fields.get("Location"));

        QBCustomObjects.updateObject(driverCO, new QBEntityCallbackImpl<QBCustomObject>() {
            @Override
            public void onSuccess(final QBCustomObject custom, final Bundle args) {

                Toast.makeText(DriverTripList.this, "Tu estado es NO DISPONIBLE:", Toast.LENGTH_LONG).show();
                mySwitch.setChecked(false);
                mySwitch.setText("Ocupado");

                //Actualiza el "availableStatus" en shared preferences
                App.saveSharedPreference(DriverTripList.this, "AvailableStatus", "NoDisponible");

                //Logica asociada a la subida de horas que se esta desconectando y tiempos
                UserController.saveStartHour("hora en que se desconectó manualmente");
                UserController.updateTime("Tiempo en espera"); //Guarda los ultimos tiempos
                UserController.writeConnectionStatus(false, "DM");

                isLoading = false;
                dialogLoading.cancel();
                mySwitch.setOnCheckedChangeListener(funcion_toogle_status);
            }

            @Override
            public void onError(final List<String> errors) {
                Logger.logMessage(DriverTripList.class, "Location Error updating object: "
                        + errors.toString());
                Toast.makeText(DriverTripList.this, "Error de conexión. Asegurese de estar conectado a internet", Toast.LENGTH_LONG).show();
                isLoading = false;
                dialogLoading.cancel();
                // The switch keeps the checked state the toggle left, so the driver still shows as
                // available after a failed busy update.
                mySwitch.setOnCheckedChangeListener(funcion_toogle_status);

                // Matched with this exact capitalisation, so only errors containing "Token" finish
                // the activity here.
                if(errors.toString().contains("Token")){
                    Intent intent = new Intent();
                    intent.putExtra("activity", App.STATE_DO_NOTHING);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    /**
     * Battery threshold used with <= in the battery runnable and with >= for "Reconnected", so a
     * level exactly at minBattery counts in both checks.
     */
    private int minBattery = App.MIN_BATTERY;

    /**
     * Delay in ms between onPause and onScreenManagerDelay.
     */
    private int time = 1000;

    Runnable fijarEstadoBateriaRetraso = new Runnable() {
        @Override
        public void run() {
            // Read from shared preferences, where Update1 and Update2 store the last confirmed
            // status.
            String currentAvailableStatus = App.getStringSharedPreference(DriverTripList.this,
                    "AvailableStatus");

            // Low and not charging: unless already "NoDisponible", the switch is unchecked through
            // the toggle listener and the alert shown.
            if(Utilidades.getBatteryStatus(DriverTripList.this) <= minBattery && !Utilidades.isCharging(DriverTripList.this)){
                if(currentAvailableStatus.compareTo("NoDisponible") != 0){
                    mySwitch.setChecked(false);
                    showBatteryAlert();
                }
            }
            else{

                // Battery fine or charging: the alert is closed only when the stored status is not
                // "Disponible".
                if(currentAvailableStatus.compareTo("Disponible") != 0)
                    hideBatteryAlert();
            }

            // Reposts itself, so the check repeats every batteryCheckTime until onDestroy removes
            // it.
            retrasoBateria.postDelayed(fijarEstadoBateriaRetraso, batteryCheckTime);
        }
    };

    public void Update3(String status, double lat, double lon){

          /* Creating a new location. */
        QBLocation qbLocation = new QBLocation(lat,lon,status);

        Logger.logMessage(DriverTripList.class,"El locid2 es: " + driver.getLocationID());

        //Arma la ubicacion de formato "lat,lon"
        HashMap<String,Object> fields = new HashMap<String,Object>();

        String strLatitud = String.format(Locale.US, "%.4f", lat);
        String strLongitud = String.format(Locale.US, "%.4f", lon + 30);

        String driverUpdateLocation= strLatitud + "," + strLongitud;

        fields.put("Location",driverUpdateLocation);
        fields.put("AvailableStatus","NoDisponible");

        QBCustomObject driverCO = new QBCustomObject();
        driverCO.setClassName("Driver");
        driverCO.setFields(fields);
        driverCO.setCustomObjectId(driver.getCustomObjectID());

        QBRequestUpdateBuilder updateBuilder = new QBRequestUpdateBuilder();
        // Sent in the same request: appends "1" and "1" to the TripRequestValidator array field
        // while the status goes to "NoDisponible".
        updateBuilder.push("TripRequestValidator", "1", "1");


        QBCustomObjects.updateObject(driverCO, updateBuilder, new QBEntityCallbackImpl<QBCustomObject>(){

            @Override
            public void onSuccess(QBCustomObject object, Bundle params) {
                // The subscription lookup runs asynchronously; the activity finishes below without
                // waiting for it.
                QBMessages.getSubscriptions(new QBEntityCallbackImpl<ArrayList<QBSubscription>>() {
                    @Override
                    public void onSuccess(ArrayList<QBSubscription> subscriptions, Bundle args) {

                        //Encuentra el ID del teléfono
                        TelephonyManager mTelephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                        String deviceId;

                        // getDeviceId is called twice: once to test for null and once to read the
                        // value. ANDROID_ID is used when no telephony ID is available.
                        if (mTelephony.getDeviceId() != null){
                            deviceId = mTelephony.getDeviceId(); //*** use for mobiles
                        }
                        else{
                            deviceId = Settings.Secure.getString(getContentResolver(),
                                    Settings.Secure.ANDROID_ID); //*** use for tablets
                        }

                        //Borra la suscripción de este dispositivo
                        for (QBSubscription subscription : subscriptions ) {
                            // Deletes only the first subscription whose device ID matches this
                            // device; the outcome of the deletion is ignored.
                            if(subscription.getDevice().getId().equals(deviceId)){
                                QBMessages.deleteSubscription(subscription.getId(), new QBEntityCallbackImpl<Void>() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError(List<String> strings) {

                                    }
                                });
                                break;
                            }
                        }
                    }

                    @Override
                    public void onError(List<String> errors) {
                        Logger.logMessage(DriverTripList.class,
                                "Error al modificar la suscripción: " + errors.toString());
                    }

                });

                Logger.logMessage(DriverTripList.class,"Debug Has borrado tu suscripcion" +
                        " de quickblox exitosamente");

                // STATE_LOGIN tells the caller to return to login. finish runs before logoutChat
                // and before the subscription callbacks.
                Intent intent = new Intent();
                intent.putExtra("activity", App.STATE_LOGIN);
                setResult(RESULT_OK, intent);

                finish();

                logoutChat();
            }

            @Override
            public void onError(List<String> errors) {

                // Stored in a field so the retry button can dismiss it. Retrying calls Update3
                // again with the current coordinates and can repeat without limit.
                dialogoGeneral = new Dialog(DriverTripList.this);
                dialogoGeneral.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogoGeneral.setContentView(R.layout.dialog_general);
                dialogoGeneral.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                dialogoGeneral.show();
                dialogoGeneral.setCancelable(false);

                final TextView contenido = (TextView)dialogoGeneral.findViewById(R.id.txv_contenido_dialogo);
                final Button confirmar = (Button)dialogoGeneral.findViewById(R.id.btn_confirmar_dialogo);
                final Button cancelar = (Button)dialogoGeneral.findViewById(R.id.btn_cancelar_dialogo);

                cancelar.setVisibility(View.GONE);

                contenido.setText("No se pudo cerrar sesión correctamente\nPor favor reintente");

                confirmar.setText("Reintentar");

                confirmar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogoGeneral.dismiss();
                        Update3("NoDisponible", latDriverCurrent, lonDriverCurrent);
                    }
                });

                mySwitch.setText("Error de conexión");
            }

        });

    }

    /*
    ***********************************************************
                                   CHAT
    ***********************************************************
     */

    public void logoutChat(){

    }

    float dosDecimales(float f){
        // "#.##" with US symbols keeps at most two decimals and drops trailing zeros, for example
        // 3.14159 becomes "3.14" and 10.0 becomes "10", which Float.valueOf then parses.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat twoDForm = new DecimalFormat("#.##", otherSymbols);
        return Float.valueOf(twoDForm.format(f));
    }

    public void UpdateJustLocation(double lat, double lon){


        // Only Location is sent, so the availability status on the server is left unchanged.
        HashMap<String,Object> fields = new HashMap<String,Object>();

        String strLatitud = String.format(Locale.US, "%.4f", lat);
        String strLongitud = String.format(Locale.US, "%.4f", lon + 30);

        String driverUpdateLocation= strLatitud + "," + strLongitud;

        fields.put("Location",driverUpdateLocation);

        Log.i("LOCATION", "Actualizando ubicación en QuickBlox con coordenadas: " +
                driverUpdateLocation);

        QBCustomObject driverCO = new QBCustomObject();
        driverCO.setCustomObjectId(driver.getCustomObjectID());
        driverCO.setClassName("Driver");
        driverCO.setFields(fields);

        QBCustomObjects.updateObject(driverCO, new QBEntityCallbackImpl<QBCustomObject>() {
            @Override
            public void onSuccess(final QBCustomObject custom, final Bundle args) {
                Log.w("LOCATION", "Ubicación actualizada");
                Log.i("LOCATION", "Ubicación en QB es: "
                        + custom.getFields().get("Location"));

                // Both outcomes clear isLoading and close the loading dialog opened by
                // retrieveMessage or the toggle.
                isLoading = false;
                try{
                    dialogLoading.cancel();
                }catch(Exception e){
                    Log.e("DriverTripList", "Intentando cerrar una ventana fuera de su actividad: " +
                            e.getMessage());
                }


            }

            @Override
            public void onError(final List<String> errors) {
                Log.e("LOCATION", "Error actualizando la ubicación");
                isLoading = false;
                dialogLoading.cancel();
            }
        });
    }

    private boolean getMyCurrentLocation(){

        // Returns true only when coordinates were actually stored.
        boolean proceso = false;
        Log.i("Location", "¿Estamos usando google API Client? " + usandoGoogleApiClient);
        if(usandoGoogleApiClient) {

            // When the client is not connected yet, this only starts the connection and returns
            // false; the caller has to try again once onConnected runs.
            if(!mGoogleApiClient.isConnected()){
                mGoogleApiClient.connect();
            }else {
                Location location = null;
                location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                Log.i("Location", "Localización obtenida de Google API Client: " + location);
                if (location != null) {
                    // A missing fix or one with 0.0 latitude or longitude shows the GPS alert
                    // instead.
                    if (location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
                        latDriverCurrent = location.getLatitude();
                        lonDriverCurrent = location.getLongitude();
                        proceso = true;
                    }
                    else{
                        buildAlertMessageNoGps();
                    }
                }else{
                    buildAlertMessageNoGps();
                }
            }
        }
        else{
            // The LocationManager path returns false on a null fix without showing any alert.
            Location location = getFromLocationManager();
            if(location != null){
                Log.i("Location", "Localización obtenida de Location Manager: " + location);
                latDriverCurrent = location.getLatitude();
                lonDriverCurrent = location.getLongitude();
                proceso = true;
            }
        }

        return proceso;
    }

    @Override
    public void onBackPressed(){
        // super.onBackPressed is never called, so Back does not close this screen. While loading
        // it re-shows the loading dialog; otherwise it only hides a visible billing panel once the
        // saldo is "Pagado".
        if(isLoading) {
            dialogLoading.show();
        }
        else {
            if (relativeFacturacion.getVisibility() == View.VISIBLE && driver.getStatusSaldo().equals("Pagado"))
                relativeFacturacion.setVisibility(View.INVISIBLE);
        }
    }

    public void showBatteryAlert(){

        // A non-null dialogoBateriaBaja marks the alert as showing, so repeated low-battery events
        // neither stack dialogs nor report "NoDisponible" again.
        if(dialogoBateriaBaja == null) {
            dialogoBateriaBaja = new Dialog(this);
            dialogoBateriaBaja.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogoBateriaBaja.setContentView(R.layout.dialog_general);
            dialogoBateriaBaja.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dialogoBateriaBaja.show();
            dialogoBateriaBaja.setCancelable(false);

            final TextView contenido = (TextView) dialogoBateriaBaja.findViewById(R.id.txv_contenido_dialogo);
            final Button confirmar = (Button) dialogoBateriaBaja.findViewById(R.id.btn_confirmar_dialogo);
            final Button cancelar = (Button) dialogoBateriaBaja.findViewById(R.id.btn_cancelar_dialogo);

            String stContenido = "Batería baja<br/>Estado No Disponible<br/>Recuerde ponerse Disponible <b>MANUALMENTE</b>";
            contenido.setText(Html.fromHtml(stContenido));

            // Both buttons are hidden and the dialog is not cancelable, so only hideBatteryAlert
            // can close it.
            confirmar.setVisibility(View.GONE);
            cancelar.setVisibility(View.GONE);

            Utilidades.updateQBAvailability("NoDisponible");
        }else{
            Log.i("DriverTripList.java", "El mensaje ya está siendo mostrado");
        }
    }

    //Cierra mensaje de batería baja y lo vuelve disponible
    public void hideBatteryAlert(){
        // Reports "Disponible" only when the alert was actually showing, so calls with no alert
        // send nothing.
        if(dialogoBateriaBaja != null){ //Solo si el mensaje está activo
            dialogoBateriaBaja.dismiss();
            dialogoBateriaBaja = null; //Libera la referencia al diálogo
            Utilidades.updateQBAvailability("Disponible");
        }
    }

    //Apaga el mensaje de "No Internet"
    public void hideInternetAlert(){
        if(noInternetDialog != null)
            noInternetDialog.dismiss();

        // Cleared unconditionally so the next "NoInternet" message creates a fresh dialog.
        noInternetDialog = null;
    }

    public void turnOffConfirmation(View view){
        // Asks for confirmation; only "Aceptar" goes on to turnOff.
        final Dialog dialogoApagar = new Dialog(this);
        dialogoApagar.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogoApagar.setContentView(R.layout.dialog_general);
        dialogoApagar.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialogoApagar.show();

        final TextView contenido = (TextView)dialogoApagar.findViewById(R.id.txv_contenido_dialogo);
        final Button confirmar = (Button)dialogoApagar.findViewById(R.id.btn_confirmar_dialogo);
        final Button cancelar = (Button)dialogoApagar.findViewById(R.id.btn_cancelar_dialogo);

        contenido.setText("¿Está seguro que desea cerrar la aplicación?");

        confirmar.setText("Aceptar");
        cancelar.setText("Regresar");

        confirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogoApagar.dismiss();
                turnOff();
            }
        });

        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogoApagar.dismiss();
            }
        });

    }

    public void turnOff(){

        Toast.makeText(this, "Espere mientras se apaga la aplicación", Toast.LENGTH_SHORT).show();

        HashMap<String,Object> fields = new HashMap<String,Object>();

        // Only the status is sent, using the static driver's object ID.
        fields.put("AvailableStatus","NoDisponible");

        QBCustomObject driverCO = new QBCustomObject();
        driverCO.setClassName("Driver");
        driverCO.setFields(fields);
        driverCO.setCustomObjectId(UserController.staticDriver.getCustomObjectID());

        QBCustomObjects.updateObject(driverCO, new QBEntityCallback<QBCustomObject>() {
            @Override
            public void onSuccess(QBCustomObject object, Bundle params) {
                Log.i("QBUpdate", "Estado actualizado a NoDisponible");
                Toast.makeText(DriverTripList.this, "Estado actualizado a No Disponible", Toast.LENGTH_SHORT).show();

                Intent mServiceIntent = new Intent(DriverTripList.this, UpdateLocationService.class);
                // The service is stopped with the same component, whose data URI carries the
                // driver's username, password and object ID, and the whole task is then closed.
                mServiceIntent.setData(Uri.parse(UserController.staticDriver.getUsername() + "/" + UserController.staticDriver.getPassword() + "/" + UserController.staticDriver.getCustomObjectID()));
                stopService(mServiceIntent);

                Log.i("Servicio", "Servicio detenido");

                finishAffinity();
            }

            @Override
            public void onSuccess() {
                Log.i("QBUpdate", "Estado actualizado a NoDisponible");
            }

            @Override
            public void onError(List<String> errors) {
                Log.i("QBUpdate", "No se pudo actualizar el estado: " + errors.toString());
                Toast.makeText(DriverTripList.this, "No fue posible cambiar el estado", Toast.LENGTH_SHORT).show();

                // If the server cannot be reached, an SMS to App.SMSServer reports the shutdown
                // with the user ID, a timestamp and the driver's random key.
                Utilidades.sendSMS(getBaseContext(), App.SMSServer, "TappTaxiSMSDriverApagar" + "," + UserController.staticDriver.getUserID() +
                        "," + Utilidades.getTimeStamp() + "," + UserController.staticDriver.getRandomKey());

                Intent mServiceIntent = new Intent(DriverTripList.this, UpdateLocationService.class);
                mServiceIntent.setData(Uri.parse(UserController.staticDriver.getUsername() + "/" + UserController.staticDriver.getPassword() + "/" + UserController.staticDriver.getCustomObjectID()));
                stopService(mServiceIntent);

                Log.i("Servicio", "Servicio detenido");

                // Blocks the callback thread for 5 s before closing every activity in the task.
                SystemClock.sleep(5000);
                finishAffinity();
            }
        });

    }

    //Handler que pone al conductor no disponible al pasar la app a segundo plano
    private Handler screenManagerHandler;

    Runnable onScreenManagerDelay = new Runnable() {
        @Override
        public void run() {
            // Runs once, `time` ms after onPause. It unchecks the switch, firing the busy update,
            // only when the screen is on, the driver is READY_TO_TRAVEL and the app is still in
            // the background. Resuming within that delay or turning the screen off keeps the
            // driver available.
            if(Utilidades.isScreenOn(DriverTripList.this)) {
                if (driver.getTravelState() == TripInfo.READY_TO_TRAVEL && !App.isInForeground(DriverTripList.this)) {
                    mySwitch.setChecked(false);
                }
            }
        }
    };
}
