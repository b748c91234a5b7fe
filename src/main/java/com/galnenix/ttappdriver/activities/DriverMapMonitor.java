/*
 * Runs one trip from the driver's side: a map with origin and destination markers, suggested
 * routes and a live trail of the driver's positions, plus buttons that move the trip through three
 * phases. The phases are heading to the passenger, waiting on site with a countdown, and passenger
 * on board; the flags arrive, onTrip and abordar record which one is active, and the drawer
 * handlers hide and restore buttons from them. Each phase change writes a timestamp into the
 * QuickBlox "Trip" custom object and sends a text broadcast to the passenger side. Finishing a
 * trip may charge a card through PaymentManager, then posts a JSON summary to a remote endpoint.
 * Cancelling may apply a penalty, update passenger credit and driver earnings, mark the trip's
 * payment status, and return a state to the caller through setResult with an "activity" extra.
 */
package com.galnenix.ttappdriver.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.galnenix.ttappdriver.R;
import com.galnenix.ttappdriver.activities.Refactor.PathRecomendation;
import com.galnenix.ttappdriver.activities.Refactor.PathRequester;
import com.galnenix.ttappdriver.activities.Refactor.PaymentManager;
import com.galnenix.ttappdriver.activities.Refactor.PaymentRequester;
import com.galnenix.ttappdriver.activities.Refactor.UserController;
import com.galnenix.ttappdriver.conekta.Connection;
import com.galnenix.ttappdriver.messages.helper.PlayServicesHelper;
import com.galnenix.ttappdriver.objects.DriverInfo;
import com.galnenix.ttappdriver.objects.TripInfo;
import com.galnenix.ttappdriver.operations.Utilidades;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives location fixes from the fused provider, client connection callbacks, route results
 * through drawPath, payment results through paymentResult and generatedToken, and map taps through
 * onMapClick, all on this one instance.
 */
public class DriverMapMonitor extends Activity implements OnCameraChangeListener,
        LocationListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, PathRequester, PaymentRequester, GoogleMap.OnMapClickListener {
    TextView movilPassenger;
    TextView nombrePassenger;
    TextView formaPagoPassenger;
    /**
     * Set in onCreate from the runtime class's simple name, so it is empty until the first
     * instance is created.
     */
    protected static String TAG ;
    /**
     * Whole minutes between dateInicio (boarding) and dateFin (confirming the end), used by
     * calcularMonto for the "Ejecutivo" service.
     */
    int minutos;
    int crSegundos;
    int crMinutos;
    Date dateInicio;
    Date dateFin;
    private MarkerOptions marker1;
    private MarkerOptions marker2;
    private ImageView ivVerPerfil;
    private ImageButton exitNav;
    private Button buttonCall;
    private Button btnOrigen;
    private Button btnDestino;
    private Button btnVerOrigen;
    private Button btnVerDestino;
    private TextView txtAddress;
    private TextView txtMonto;
    private LinearLayout ll;
    private LinearLayout ll2;
    private TextView timerValue;
    private RelativeLayout relativeAbordoCancelar;
    private RelativeLayout rl5;
    private Button mBtnYaLlegue;
    private Button mBtnAbordar;
    private Button mBtnCancel;
    private Button mBtnFinalizarViaje;
    private Dialog dialog;
    private Dialog dialogo_cancelacion;
    private boolean isInNavDrawer;
    /**
     * Set by cancelar and penalizar; aplicarPromoFidelity reads it to skip the loyalty counter
     * increment for a cancelled trip.
     */
    private boolean viajeCancelado;
    private Button accRegresar;
    private GoogleMap googleMap;
    private Location mLastLocation;
    private Marker currentPositionMarker;
	private Handler mHandler;
	private DriverInfo driver;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private Polyline currentPathPolyLine;
    private PolylineOptions currentPathPolyLineOptions;
    /**
     * Location request settings used by buildGoogleApiClient: intervals in milliseconds and
     * smallest displacement in meters, so a fix is delivered at most about once a second and only
     * after 5 m of movement.
     */
    private static int UPDATE_INTERVAL = 1000;
    private static int FATEST_INTERVAL = 1000;
    private static int DISPLACEMENT = 5;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;
	private Polyline originToDestinyPath;
	private Polyline driverToPassengerPath;
    private static DriverMapMonitor instance;
	private ProgressDialog loadingDialog;
    private BroadcastReceiver receiver;
    /**
     * Positions collected by onLocationChanged since the last location message;
     * sendDriverLocationMessages sends them as "Puntos" and then replaces the list with an empty
     * one.
     */
    private ArrayList<LatLng> currentUbication = new ArrayList<>();
    /**
     * Static, so it is shared by every instance of this screen; onLocationChanged increments it
     * and mStatusChecker resets it to 0 whenever it replaces the trail polyline.
     */
    private static int point = 0;
    /**
     * Maximum distance in meters between the driver's last fix and the trip's start address for
     * "Ya Llegue" to be accepted.
     */
    private static int RADIO_PETICION = 5000;
    private PlayServicesHelper playServicesHelper;
	Uri soundUri;
	MediaPlayer mp;
	/**
	 * Vibration pattern for Vibrator.vibrate: values in milliseconds that alternate between
	 * waiting and vibrating, starting with a wait of 0.
	 */
	long[] patron = { 0, 1500, 100,1500, 100, 1500, 100 };

	long[] patron2 = { 0, 200, 50, 100, 25, 100, 25, 200, 50, 200, 50 };

	Animation mostrarDrawer;
	Animation ocultarDrawer;

	//Variables estándar
	private boolean arrive = false;
	/**
	 * Phase flags: onTrip means heading to the passenger, arrive means waiting on site, abordar
	 * means the passenger is on board; each handler that changes phase sets all five together so
	 * at most one phase flag is true.
	 */
	private boolean abordar = false;
	private boolean cancel = false;
	private boolean fin = false;
	private boolean onTrip = true;
    /**
     * Passenger custom-object id; aplicarPromoFidelity and
     * actualizarPromoDayCounterYSaldoConPenalizacion write credit and counters to this object.
     */
    private String passengerCOID;
    private String formaPago;
    Vibrator vibrador;
	/**
	 * Amount of the trip: parsed from the trip's estimate in onCreate, replaced by calcularMonto
	 * for timed service and by penalizar for cancellation fees, and written back to the trip in
	 * several places.
	 */
	float monto = 0;
    float creditoPasajero = 0;
    float montoFinal =0;
    int tripsCounter = 0;
    int promoCounter = 0;
    /**
     * Decides whether "Pagado" or "Pendiente" is written by actualizarEstatusPagoTrip and sent by
     * invocarLambdaFinalizacion.
     */
    private boolean isViajePagado = false;

    /**
     * Default tariff strings in the form "a/b/c/d-e/f/g/h"; getTarifasPorCP can overwrite either
     * of them with the zone's InfoTarifa.
     */
    String tarifaRadial = "35/40/45/9-2500/1300/1200/1000";
	/**
	 * Read by calcularMonto and penalizar: the part before "-" holds per-minute rates and the part
	 * after it holds minimums, indexed 0 to 3 for Sedan, Van, Suv and Top.
	 */
	String tarifaTiempo = "10/11/14/1-75/90/120/1";

	//Temporizadores
	int crTiempo = 300;
	/**
	 * crTiempo holds the seconds left on the waiting countdown, starting at 300 (five minutes);
	 * crHandler posts each cuentaRegresiva tick on the main thread.
	 */
	final Handler crHandler = new Handler();
    String strSegundos;
    /**
     * Delay in milliseconds between repeats of the recordatorio vibration and sound.
     */
    int recTiempo = 5000;


    //Dialogos
	private Dialog noInternetDialog;
    /**
     * Kept in a field because funcion_finalizar, a separate listener, dismisses it.
     */
    Dialog dialogoConfirmarFin;

    //Actualizaciones de inicio
    private int updatesCompleted = 0;

    //Enterado
	private boolean enterado = false;
	/**
	 * Counts completion steps: cancelar, a successful actualizarEstatusPagoTrip and each press of
	 * the final dialog's button add one, and the activity finishes once the button is pressed with
	 * the count at 2 or more.
	 */
	private int yaTermine = 0;
	private boolean mRequestingLocationUpdates = false;
    /**
     * Milliseconds between runs of mStatusChecker, which sends the driver's position to the
     * passenger.
     */
    private int mInterval = 15000;
    /**
     * Counts location messages that carried "RutaSugerida"; only the first three include the
     * suggested route.
     */
    private int firstLocationMessage=0;
    /**
     * Guards startRepeatingTask so two mStatusChecker loops are never started on the same handler;
     * stopRepeatingTask drops the handler so the next start resets it.
     */
    private boolean isUbicando=false;

	/**
	 * Created in onStart only when the "FIUUUUIII" preference is false; recordatorio reposts
	 * itself on it until detenerRecordatorio removes the callbacks.
	 */
	Handler recordatorioHandler;

    /**
     * Set by finalizarCuentaRegresiva or when the waiting time has already run out;
     * funcion_NavDrawer_out shows the cancel button again only when it is true.
     */
    private boolean isCounterFinished = false;

	/**
	 * Builds the screen, restores the trip phase from the driver's travel state, draws the markers
	 * and the origin-to-destination route, and starts the location loop. The payment method,
	 * counters and amount are read from driver.getCurrentTrip(), so a driver with a current trip
	 * must be in place before this runs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapa_monitoreo_driver);

        TAG = getClass().getSimpleName();
        viajeCancelado=false;
        // Only built here; the connection is opened in onStart through buildGoogleApiClient, and
        // onConnected then starts location updates.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        // Reused by every mStatusChecker run, so the points it holds build up across runs and form
        // the trail of the whole trip.
        currentPathPolyLineOptions = new PolylineOptions().color(getResources().getColor(R.color.color_verde_aqua_activo_transparencia)).width(17);

        // Recibe los mensajes dirigidos a esta pantalla
        receiver = new BroadcastReceiver() {
            // Every broadcast with action App.MESSAGE_DRIVER_MAP_MONITOR carries a text extra
            // under the same key, which is handed to showMessage; the receiver is registered in
            // onResume.
            @Override
            public void onReceive(Context context,
                                  Intent intent) {
                Logger.logMessage(DriverMapMonitor.class, "Recibí:" + intent.getStringExtra(App.MESSAGE_DRIVER_MAP_MONITOR));
                showMessage(intent.getStringExtra(App.MESSAGE_DRIVER_MAP_MONITOR));
            }
        };
        //Traer driver estatico si no hay uno asignado
        if (driver == null) {
            // A new instance starts with driver null, so the driver always comes from
            // UserController.staticDriver, and every later getCurrentTrip call depends on it being
            // set.
            Logger.logMessage(DriverMapMonitor.class, "Driver estático wn");
            driver = UserController.staticDriver;
        }
        //Configuracion de ventanas

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // getActionBar returns null when the theme has no action bar, in which case this line
        // throws.
        getActionBar().hide();

        //Inicializar estructuras

        ll = (LinearLayout) findViewById(R.id.nav_drawer);
        // The drawer and its covering layer stay hidden until verPerfil opens them.
        ll.setVisibility(View.GONE);
        ll2 = (LinearLayout) findViewById(R.id.linearLayoutCubre);
        ll2.setVisibility(View.GONE);

        rl5 = (RelativeLayout) findViewById(R.id.fragment_mapa_rl_perfil);
        rl5.setVisibility(View.VISIBLE);

        ivVerPerfil = (ImageView) findViewById(R.id.btn_perfil);
        ivVerPerfil.setVisibility(View.VISIBLE);
        exitNav = (ImageButton) findViewById(R.id.exitNav);
        // The profile icon opens the call-center dialog, not the trip details; only btnOrigen and
        // btnDestino reach verPerfil.
        ivVerPerfil.setOnClickListener(funcion_callcenter);
        exitNav.setOnClickListener(funcion_NavDrawer_out);

        buttonCall = (Button) findViewById(R.id.buttonCall);
        buttonCall.setText("Llamada");
        buttonCall.setOnClickListener(funcion_Llamada);

        mBtnAbordar = (Button) findViewById(R.id.Button01);
		relativeAbordoCancelar = (RelativeLayout) findViewById(R.id.relativeAbordoCancelar);
		txtMonto = (TextView) findViewById(R.id.txtMonto);
		timerValue = (TextView) findViewById(R.id.txtCancelTimer);
		mBtnCancel = (Button) findViewById(R.id.Button04);
        // The cancel button stays hidden until the waiting countdown reaches zero.
        mBtnCancel.setVisibility(View.INVISIBLE);
		mBtnYaLlegue = (Button) findViewById(R.id.Button03);
        mBtnFinalizarViaje = (Button) findViewById(R.id.Button02);
		mBtnYaLlegue.setText("Ya Llegue");
        // This is the layout for the heading-to-passenger phase; it stays in place when the travel
        // state matches neither branch below.
        mBtnYaLlegue.setVisibility(View.VISIBLE);
        mBtnYaLlegue.setOnClickListener(funcion_arrive);
		mBtnFinalizarViaje.setText("Finalizar Viaje");
		mBtnFinalizarViaje.setVisibility(View.INVISIBLE);
		mBtnAbordar.setVisibility(View.INVISIBLE);
		relativeAbordoCancelar.setVisibility(View.INVISIBLE);



		btnVerOrigen = (Button) findViewById(R.id.btnVerOrigen);
		btnVerDestino = (Button) findViewById(R.id.btnVerDestino);
		btnVerOrigen.setOnClickListener(funcion_mostrarOrigen);
		btnVerDestino.setOnClickListener(funcion_mostrarDestino);

		btnOrigen = (Button) findViewById(R.id.btnOrigen);
		btnDestino = (Button) findViewById(R.id.btnDestino);
		btnOrigen.setOnClickListener(funcion_verTripInfo);
		btnDestino.setOnClickListener(funcion_verTripInfo);

		txtAddress = (TextView) findViewById(R.id.txtAddress);
		Logger.logMessage(DriverMapMonitor.class, "El chofer estaba en estado:"+driver.getTravelState());
		// Passenger already on board: only "Finalizar Viaje" is shown, so reopening the screen
		// mid-trip resumes at the end step.
		if(driver.getTravelState() == TripInfo.TOWARDS_DESTINY) {
            mBtnAbordar.setVisibility(View.INVISIBLE);
            relativeAbordoCancelar.setVisibility(View.INVISIBLE);
            arrive = false;
            onTrip = false;
            abordar = true;
            cancel = false;
            fin = false;

            mBtnCancel.setVisibility(View.INVISIBLE);
            mBtnYaLlegue.setVisibility(View.INVISIBLE);
            mBtnFinalizarViaje.setVisibility(View.VISIBLE);
            mBtnFinalizarViaje.setOnClickListener(funcion_confirmar_finalizacion);
        } else if(driver.getTravelState() == TripInfo.TAXI_ON_SITE) {
            mBtnAbordar.setVisibility(View.VISIBLE);
            mBtnAbordar.setOnClickListener(funcion_abordar);
            relativeAbordoCancelar.setVisibility(View.VISIBLE);
			arrive = true;
			onTrip = false;
			abordar = false;
			cancel = false;
			fin = false;
			Logger.logMessage(TripInfo.class, "Hora de llegada String:"+driver.getCurrentTrip().getFechaTaxiLlego());
			Date horaLlegada = TripInfo.stringToDate(driver.getCurrentTrip().getFechaTaxiLlego());
			// medirTiempo with SECONDS returns crTiempo minus the elapsed seconds, so with
			// crTiempo at 300 and an arrival 120 s ago the result is 180, meaning three minutes of
			// waiting remain.
			int tiempoEspera = (int) medirTiempo(horaLlegada, new Date(), TimeUnit.SECONDS);
			Logger.logMessage(DriverMapMonitor.class,"Tiempo de espera:"+tiempoEspera);
			// An arrival more than 300 s ago gives a negative value, for example 400 s ago gives
			// -100, so the wait is over and cancellation is allowed right away.
			if(tiempoEspera<0) {
				mBtnCancel.setVisibility(View.VISIBLE);
				mBtnCancel.setOnClickListener(funcion_confirmar_cancelacion);
				timerValue.setText("0:00");
                isCounterFinished = true;
			} else {
                mBtnCancel.setVisibility(View.INVISIBLE);
				// The countdown resumes from the remaining seconds instead of the default 300.
				crTiempo = tiempoEspera;
                timerValue.setVisibility(View.VISIBLE);
				comenzarCuentaRegresiva();
			}
            mBtnYaLlegue.setVisibility(View.INVISIBLE);
            mBtnFinalizarViaje.setVisibility(View.INVISIBLE);
		}

        addMessageToList();

		// Configurar mapa
        initilizeMap();
        // googleMap comes from initilizeMap; if the map fragment returned null, these calls throw.
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        try {
            // setMyLocationEnabled throws SecurityException when location permission has not been
            // granted; the map then works without the blue dot.
            googleMap.setMyLocationEnabled(true);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        googleMap.getUiSettings().setZoomControlsEnabled(false);
		googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(true);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        googleMap.setOnCameraChangeListener(this);
        //Traer datos de forma de pago y monto
        formaPago = driver.getCurrentTrip().getPaymentMethod();
        promoCounter = driver.getCurrentTrip().getPassengerPromoDayCounter();
        tripsCounter = driver.getCurrentTrip().getPassengerTripsCounter();
        passengerCOID = driver.getCurrentTrip().getPassengerCOID();
		// Float.parseFloat throws NumberFormatException if the estimate is not a number, and
		// NullPointerException if it is null.
		monto = Float.parseFloat(driver.getCurrentTrip().getMontoEstimado());
        monto = Utilidades.dosDecimales(monto);
        if (formaPago.equals("TCTD")) {
            txtMonto.setText("Monto: " + monto + "\n" + formaPago);
        } else {
            txtMonto.setText("Monto: " + monto + "\n" + formaPago);
        }

        // The origin and destination markers are kept in markerOri and markerDest, which
        // onMapClick and the camera handlers read.
        marker1 = new MarkerOptions()
                .position(driver.getCurrentTrip().getStartAddress().getLatLng()).title("ORIGEN")
                .snippet(driver.getCurrentTrip().getStartAddress().getCompleteAddress());
        marker1.icon(BitmapDescriptorFactory
				.fromResource(R.drawable.pinverdechico_passenger));
        markerOri = googleMap.addMarker(marker1);

		marker2 = new MarkerOptions().position(driver.getCurrentTrip().getFinishAddress().getLatLng())
                .title("DESTINO")
                .snippet(driver.getCurrentTrip().getFinishAddress().getCompleteAddress());

		marker2.icon(BitmapDescriptorFactory.fromResource(R.drawable.pinrojochico_passenger));
		markerDest = googleMap.addMarker(marker2);

		// Runs asynchronously and hands its points to drawPath with ORIGIN_TO_DESTINY, which
		// stores the result in originToDestinyPath.
		PathRecomendation pathRecommended = new PathRecomendation(this,
				PathRecomendation.ORIGIN_TO_DESTINY);
		pathRecommended.execute(driver.getCurrentTrip().getStartAddress().getLat(), driver
                        .getCurrentTrip().getStartAddress().getLng(),
				driver.getCurrentTrip().getFinishAddress().getLat(), driver
                .getCurrentTrip().getFinishAddress().getLng());

        // Starts the location-sending loop; startRepeatingTask sees the handler created on the
        // line above and isUbicando false, so mStatusChecker runs once now and then every
        // mInterval.
        mRequestingLocationUpdates=true;
		mHandler = new Handler();
		startRepeatingTask();
        // Queries the zone whose ZipCode equals "0"; if none is found, the default tariff strings
        // stay in use.
        getTarifasPorCP("0");
	}

	/**
	 * Built only once while noInternetDialog is null; showMessage sets it back to null on
	 * "Reconnected", so a later loss of signal builds a new dialog. Its only button calls the
	 * passenger.
	 */
	private void showNoInternetDialog() {
		 if(noInternetDialog==null) {
            Logger.logMessage(DriverTripList.class, "No hay señal");
            noInternetDialog = new Dialog(this);
            noInternetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            noInternetDialog.setContentView(R.layout.dialog_general);
            noInternetDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            noInternetDialog.show();
            noInternetDialog.setCancelable(false);

            TextView contenido = (TextView) noInternetDialog.findViewById(R.id.txv_contenido_dialogo);
            Button confirmar = (Button) noInternetDialog.findViewById(R.id.btn_confirmar_dialogo);
            Button cancelar = (Button) noInternetDialog.findViewById(R.id.btn_cancelar_dialogo);

            contenido.setText("No tienes conexión a internet, por favor llama al usuario por teléfono para avisarle que vas en camino.");
            cancelar.setVisibility(View.GONE);
            confirmar.setText("Llamar");
            confirmar.setOnClickListener(funcion_Llamada);
        }
	}

	/**
	 * Clears the "FIUUUUIII" preference so the next trip screen shows the reminder again, stops
	 * the location and reminder loops, disconnects the client and unregisters the receiver
	 * registered in onResume.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
        Logger.logMessage(DriverMapMonitor.class,"OnDestroy()");
		App.removeSharedPreference(DriverMapMonitor.this, "FIUUUUIII");
        stopRepeatingTask();
        if (recordatorioHandler != null) {
            recordatorioHandler.removeCallbacks(recordatorio);
        }
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        if(receiver!=null)
            unregisterReceiver(receiver);
	}

	/**
	 * Fetches the map from the fragment only on the first call; later calls keep the existing map.
	 */
	@SuppressWarnings("deprecation")
	private void initilizeMap() {
		if (googleMap == null) {
			googleMap = ((MapFragment) getFragmentManager().findFragmentById(
					R.id.fragment_mapa_mapa)).getMap();
            googleMap.setOnMapClickListener(this);
			googleMap.setBuildingsEnabled(false);
			googleMap.setIndoorEnabled(false);
			// check if map is created successfully or not
			if (googleMap == null) {
				Toast.makeText(DriverMapMonitor.this,
						"Sorry! unable to create maps", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	private Marker markerOri;
	private Marker markerDest;

	private void addMessageToList() {
		String message = getIntent().getStringExtra("message");
	}

	/**
	 * The receiver is registered on every resume for the single action that showMessage handles;
	 * the screen is also kept on while the trip is shown.
	 */
	@Override
	protected void onResume() {
		super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.MESSAGE_DRIVER_MAP_MONITOR);
        registerReceiver(receiver, filter);
        App.setIsInForeground(DriverMapMonitor.this, true);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Dismisses the shared dialog so it is not left attached to a window the activity no longer
	 * shows.
	 */
	@Override
	public void onPause() {
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
		}
        super.onPause();
        if (dialog != null) {
            dialog.dismiss();
        }
	}

	/**
	 * Required by OnCameraChangeListener; camera moves need no handling here.
	 */
	@Override
	public void onCameraChange(CameraPosition arg0) {
	}

	/**
	 * Opens the bottom drawer with the passenger's name, phone and payment method. With btnOrigen
	 * or btnDestino it also writes the address and centers the camera on that marker; with null it
	 * only opens the drawer. While the drawer is open, the phase buttons are hidden and their
	 * listeners cleared.
	 */
	public void verPerfil(Button pressedButton) {
        if (pressedButton != null) {
            if (pressedButton.getId() == R.id.btnOrigen) {
                // The word "Origen" is removed and each comma becomes a line break, so "Origen
                // Calle Uno, Centro" is shown as "Origen:  Calle Uno" and " Centro" on the next
                // line.
                txtAddress.setText("Origen: " + driver.getCurrentTrip().getDireccionOrigen().replace("Origen", "").replace(",", "\n"));
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(
                                new LatLng(marker1.getPosition().latitude,
                                        marker1.getPosition().longitude)).zoom(14)
                        .bearing(0).tilt(40).build();
                // The origin jumps to its position with moveCamera, while the destination branch
                // below animates with animateCamera; both use zoom 14 and tilt 40.
                googleMap.moveCamera(CameraUpdateFactory
                        .newCameraPosition(cameraPosition));
            } else if (pressedButton.getId() == R.id.btnDestino) {
                txtAddress.setText("Destino: " + driver.getCurrentTrip().getDireccionDestino().replace("Destino", "").replace(",", "\n"));
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(
                                new LatLng(marker2.getPosition().latitude,
                                        marker2.getPosition().longitude)).zoom(14)
                        .bearing(0).tilt(40).build();
                googleMap.animateCamera(CameraUpdateFactory
                        .newCameraPosition(cameraPosition));
            }
        }
        // Opening the drawer dims the map layers behind it by lowering their alpha;
        // funcion_NavDrawer_out sets them back to 1.
        isInNavDrawer = true;
        RelativeLayout rl1 = (RelativeLayout) findViewById(R.id.fragment_mapa_rl_perfil);
        rl1.setAlpha(0.4f);
        LinearLayout rl3 = (LinearLayout) findViewById(R.id.linearLayoutCubre);
        rl3.setAlpha(0.7f);
        LinearLayout rl4 = (LinearLayout) findViewById(R.id.linearLayoutCubre2);
        rl4.setAlpha(0.7f);
        ll.setVisibility(View.VISIBLE);
        mostrarDrawer = AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.show_from_bottom);
        ll.startAnimation(mostrarDrawer);
        ll2.setVisibility(View.VISIBLE);
        // Only the buttons of the current phase are hidden here; funcion_NavDrawer_out shows them
        // again with the same flags.
        if (onTrip) {
            mBtnYaLlegue.setVisibility(View.INVISIBLE);
        }
        if (arrive) {
            mBtnCancel.setVisibility(View.INVISIBLE);
            mBtnAbordar.setVisibility(View.INVISIBLE);
            relativeAbordoCancelar.setVisibility(View.INVISIBLE);
        }
        if (abordar) {
            mBtnFinalizarViaje.setVisibility(View.INVISIBLE);
        }
        driver.getCurrentTrip().getPassengerID();
        String passengerName = driver.getCurrentTrip().getPassengerName();
        String passengerMovil = driver.getCurrentTrip().getPassengerMovil();
        // With their listeners removed, the phase buttons do nothing until the drawer is closed,
        // and funcion_NavDrawer_out puts all four listeners back.
        mBtnYaLlegue.setOnClickListener(null);
        mBtnAbordar.setOnClickListener(null);
        mBtnCancel.setOnClickListener(null);
        mBtnFinalizarViaje.setOnClickListener(null);
        nombrePassenger = (TextView) findViewById(R.id.TextViewNombre);
        movilPassenger = (TextView) findViewById(R.id.TextViewMovil);
        formaPagoPassenger = (TextView) findViewById(R.id.TextViewFormaPago);
        nombrePassenger.setText(passengerName);
        movilPassenger.setText(passengerMovil);
        formaPagoPassenger.setText(formaPago);
	}

	/**
	 * The profile-button branch passes null, so verPerfil opens the drawer without moving the
	 * camera.
	 */
	public OnClickListener funcion_verTripInfo = new OnClickListener() {
		@Override
		public void onClick(View v) {
            if (v.getId() == R.id.btn_perfil) {
                verPerfil(null);
            } else {
                verPerfil((Button) v);
            }
		}
	};

	/**
	 * Each tap builds a new confirmation dialog; "Si" places a direct phone call to the number in
	 * the intent and "No" only closes the dialog.
	 */
	public OnClickListener funcion_callcenter = new OnClickListener() {
		@Override
		public void onClick(View v) {
            final Dialog dialogoCallCenter = new Dialog(DriverMapMonitor.this);
            dialogoCallCenter.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogoCallCenter.setContentView(R.layout.dialog_general);
            dialogoCallCenter.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dialogoCallCenter.show();
            dialogoCallCenter.setCancelable(false);

            TextView contenido = (TextView) dialogoCallCenter.findViewById(R.id.txv_contenido_dialogo);
            Button confirmar = (Button) dialogoCallCenter.findViewById(R.id.btn_confirmar_dialogo);
            Button cancelar = (Button) dialogoCallCenter.findViewById(R.id.btn_cancelar_dialogo);

            contenido.setText("¿Desea llamar al Centro de Atención a Cliente de TappTaxi?");
            confirmar.setText("Si");
            cancelar.setText("No");

            confirmar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogoCallCenter.dismiss();
                    // ACTION_CALL needs the CALL_PHONE permission; without it startActivity throws
                    // SecurityException, which is caught so the screen stays open.
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:018005550100"));
                    try {
                        startActivity(callIntent);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
            });
			cancelar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogoCallCenter.dismiss();
				}
			});
		}
	};

	/**
	 * Closes the drawer, restores alpha, shows the buttons of the active phase and reattaches all
	 * four phase listeners.
	 */
	public OnClickListener funcion_NavDrawer_out = new OnClickListener() {
		@Override
		public void onClick(View v) {
			RelativeLayout rl1 = (RelativeLayout) findViewById(R.id.fragment_mapa_rl_perfil);
			rl1.setAlpha(1);
			LinearLayout rl3 = (LinearLayout) findViewById(R.id.linearLayoutCubre);
			rl3.setAlpha(1);
			LinearLayout rl4 = (LinearLayout) findViewById(R.id.linearLayoutCubre2);
			rl4.setAlpha(1);
			ocultarDrawer = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.hide_to_bottom);
			ll.startAnimation(ocultarDrawer);
			ll.setVisibility(View.GONE);
            ll2.setVisibility(View.GONE);
            // In the waiting phase the cancel button returns only if the countdown has finished,
            // so closing the drawer cannot bring back cancellation early.
            if (onTrip) {
                mBtnYaLlegue.setVisibility(View.VISIBLE);
            } else if (arrive) {
                if(isCounterFinished) {
                    mBtnCancel.setVisibility(View.VISIBLE);
                }
                mBtnAbordar.setVisibility(View.VISIBLE);
                relativeAbordoCancelar.setVisibility(View.VISIBLE);
            } else if (abordar) {
                mBtnFinalizarViaje.setVisibility(View.VISIBLE);
			}
            mBtnYaLlegue.setOnClickListener(funcion_arrive);
            mBtnAbordar.setOnClickListener(funcion_abordar);
            mBtnCancel.setOnClickListener(funcion_confirmar_cancelacion);
            mBtnFinalizarViaje.setOnClickListener(funcion_confirmar_finalizacion);
        }
	};

	/**
	 * Writes the formatted origin address and jumps the camera to the origin marker.
	 */
	public OnClickListener funcion_mostrarOrigen = new OnClickListener() {
		@Override
		public void onClick(View v) {
			txtAddress.setText("Origen: " + driver.getCurrentTrip().getDireccionOrigen().replace("Origen", "").replace(",", "\n"));
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(
							new LatLng(marker1.getPosition().latitude,
									marker1.getPosition().longitude)).zoom(14)
					.bearing(0).tilt(40).build();
			googleMap.moveCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));
		}
	};

	/**
	 * Writes the formatted destination address and jumps the camera to the destination marker.
	 */
	public OnClickListener funcion_mostrarDestino = new OnClickListener() {
		@Override
		public void onClick(View v) {
            txtAddress.setText("Destino: " + driver.getCurrentTrip().getDireccionDestino().replace("Destino", "").replace(",", "\n"));
            CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(
							new LatLng(marker2.getPosition().latitude,
									marker2.getPosition().longitude)).zoom(14)
					.bearing(0).tilt(40).build();

			googleMap.moveCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));
		}
	};

	/**
	 * Accepts the arrival only if the driver's last fix is within RADIO_PETICION meters of the
	 * trip's start address. On success it switches to the waiting phase, stores the arrival time
	 * on the server, notifies the passenger and starts the countdown.
	 */
	public OnClickListener funcion_arrive = new OnClickListener() {
		@Override
		public void onClick(View v) {
            // mLastLocation is filled by mStatusChecker and onLocationChanged; before the first
            // fix the tap does nothing.
            if(mLastLocation != null) {
                Location passengerLocation = new Location("");
                passengerLocation.setLatitude(driver.getCurrentTrip().getStartAddress().getLat());
                passengerLocation.setLongitude(driver.getCurrentTrip().getStartAddress().getLng());
                double lonFix = driver.getCurrentTrip().getStartAddress().getLng() + 30;
                String latFixS = String.format(Locale.US, "%.4f",driver.getCurrentTrip().getStartAddress().getLat());
                String lonFixS = String.format(Locale.US, "%.4f",lonFix);
                double latitudDriver = mLastLocation.getLatitude();
                double longitudDriver = mLastLocation.getLongitude();
                Location currentLocation = new Location("");
                currentLocation.setLatitude(latitudDriver);
                currentLocation.setLongitude(longitudDriver);
                // Location.distanceTo returns the distance in meters along the earth's surface.
                double distance = passengerLocation.distanceTo(currentLocation);
                distance = Utilidades.dosDecimales(distance);
                Logger.logMessage(DriverMapMonitor.class,
                        "La distancia es:" + distance);

                // For example, a distance of 5200.5 is above 5000, so only a toast is shown and
                // the phase does not change.
                if (distance > RADIO_PETICION) {
                    Toast.makeText(DriverMapMonitor.this,
                            "No estás suficientemente cerca del usuario",
                            Toast.LENGTH_LONG).show();
                } else {
                    // Switch to the waiting phase; "Ya Llegue" loses its listener so a second tap
                    // cannot repeat the update.
                    arrive = true;
                    onTrip = false;
                    abordar = false;
                    cancel = false;
                    fin = false;
                    mBtnYaLlegue.setVisibility(View.INVISIBLE);
                    mBtnYaLlegue.setOnClickListener(null);
                    mBtnAbordar.setVisibility(View.VISIBLE);
                    relativeAbordoCancelar.setVisibility(View.VISIBLE);
                    mBtnAbordar.setOnClickListener(funcion_abordar);
                    // Actualiza fecha en QB
                    String tripId = driver.getCurrentTrip().getTripID();
                    // The arrival time is stored as text in this pattern; onCreate parses it back
                    // with TripInfo.stringToDate to resume the countdown.
                    DateFormat dateFormat = new SimpleDateFormat(
                            "yyyy/MM/dd HH:mm:ss");
                    Date date = new Date();
                    final String fechaTaxiLlego = dateFormat.format(date);
                    QBCustomObject co1 = new QBCustomObject();
                    co1.setClassName("Trip");
                    HashMap<String, Object> fields1 = new HashMap<>();
                    fields1.put("FechaTaxiLlego", fechaTaxiLlego);
                    co1.setFields(fields1);
                    co1.setCustomObjectId(tripId);
                    // The passenger is notified before the server update is sent, and the update's
                    // result is only logged, so a failed write does not undo the phase change.
                    sendDriverArrivedMessages();
                    QBCustomObjects.updateObject(co1,
                            new QBEntityCallbackImpl<QBCustomObject>() {
                                @Override
                                public void onSuccess(
                                        QBCustomObject qbCustomObject,
                                        Bundle bundle) {
                                    Logger.logMessage(DriverMapMonitor.class, "Fecha fijada a: " + fechaTaxiLlego);
                                }

                                @Override
                                public void onError(List<String> errors) {
                                    Logger.logMessage(DriverMapMonitor.class,
                                            "Error al actualizar fecha de llegada: " + errors.toString());
                                }
                            });
                    // Starts from the current crTiempo, 300 unless onCreate changed it, and the
                    // first tick runs at once, so the timer first shows 4:59.
                    comenzarCuentaRegresiva();
                }
            }
        }
	};

	/**
	 * Passenger on board: stops the countdown, shows only "Finalizar Viaje", records the boarding
	 * time both locally and on the server, and notifies the passenger.
	 */
	public OnClickListener funcion_abordar = new OnClickListener() {
		@Override
		public void onClick(View v) {
            arrive=false;
            onTrip=false;
            abordar=true;
            cancel=false;
            fin=false;
            // Removing the pending tick keeps the countdown from later showing the cancel button
            // during the ride.
            finalizarCuentaRegresiva();
            mBtnAbordar.setVisibility(View.INVISIBLE);
            relativeAbordoCancelar.setVisibility(View.INVISIBLE);
            mBtnAbordar.setOnClickListener(null);
            mBtnCancel.setOnClickListener(null);
            mBtnFinalizarViaje.setVisibility(View.VISIBLE);
            mBtnFinalizarViaje.setOnClickListener(funcion_confirmar_finalizacion);
            // Actualiza fecha en QB
			String tripId = driver.getCurrentTrip().getTripID();
			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date date = new Date();
            // dateInicio is the start point for the timed fare in funcion_confirmar_finalizacion.
            dateInicio=date;
			final String fechaAbordaje = dateFormat.format(date);
			QBCustomObject co1 = new QBCustomObject();
			co1.setClassName("Trip");
			HashMap<String, Object> fields1 = new HashMap<String, Object>();
			fields1.put("FechaAbordaje", fechaAbordaje);
            // Also kept on the trip object, so a recreated screen can rebuild dateInicio from
            // getDateFechaAbordaje.
            driver.getCurrentTrip().setFechaAbordaje(fechaAbordaje);
            co1.setFields(fields1);
			co1.setCustomObjectId(tripId);
            sendPassengerOnBoardMessages();
            QBCustomObjects.updateObject(co1,
					new QBEntityCallbackImpl<QBCustomObject>() {
						@Override
						public void onSuccess(QBCustomObject qbCustomObject,
								Bundle bundle) {

						}
						@Override
						public void onError(List<String> errors) {
                            Logger.logMessage(DriverMapMonitor.class, "Error al actualizar fecha de abordaje: " + errors.toString());
                        }
					});
		}
	};

	/**
	 * Shows the end-of-trip confirmation. For "Ejecutivo" service the amount is recomputed from
	 * the ride's minutes; for other service the amount is shown only when paying by card.
	 * "Confirmar" goes on to funcion_finalizar.
	 */
	public OnClickListener funcion_confirmar_finalizacion = new OnClickListener() {
		@Override
		public void onClick(View v) {
            final String tipoServicio = driver.getCurrentTrip().getServiceType();
            dialogoConfirmarFin = new Dialog(DriverMapMonitor.this);
            dialogoConfirmarFin.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogoConfirmarFin.setContentView(R.layout.dialog_general);
            dialogoConfirmarFin.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dialogoConfirmarFin.show();

            TextView contenido = (TextView) dialogoConfirmarFin.findViewById(R.id.txv_contenido_dialogo);
            Button confirmar = (Button) dialogoConfirmarFin.findViewById(R.id.btn_confirmar_dialogo);
            Button cancelar = (Button) dialogoConfirmarFin.findViewById(R.id.btn_cancelar_dialogo);

            String stContenido = "¿Está seguro que desea \nfinalizar el viaje?";

            // Timed service: the fare is set now, at confirmation time, so the minutes run from
            // boarding to this tap.
            if(tipoServicio.equals("Ejecutivo")) {
				dateFin=new Date();
                // After the screen is recreated dateInicio is null, so the boarding time stored on
                // the trip is used.
                if (dateInicio == null) {
                    dateInicio = DriverMapMonitor.this.driver.getCurrentTrip().getDateFechaAbordaje();
                }
				// For example, 23 min 40 s of ride counts as 23 minutes, and with the default
				// Sedan rate calcularMonto sets monto to 230.
				minutos = (int) medirTiempo(dateInicio, dateFin, TimeUnit.MINUTES);
				calcularMonto(minutos);
                stContenido += "\nMonto a Procesar: $" + monto;
                DriverMapMonitor.this.driver.getCurrentTrip().setMonto(monto+"");
			} else {
                //Tradicional
                if(formaPago.equals("TCTD")) {
                    // Card payments show the amount that is about to be charged.
                    stContenido += "\nMonto a Procesar: $"+monto;
                }
			}
            contenido.setText(stContenido);
            //Eventos de botones
            confirmar.setOnClickListener(funcion_finalizar);
            cancelar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogoConfirmarFin.dismiss();
                }
            });
        }
	};

	/**
	 * Shows a progress dialog, then either charges the card, with paymentResult continuing the
	 * flow, or marks the trip paid and goes straight to invocarLambdaFinalizacion.
	 */
	public OnClickListener funcion_finalizar = new OnClickListener() {
		@Override
		public void onClick(View v) {
            loadingDialog=ProgressDialog.show(DriverMapMonitor.this, "", "Por favor espere, estamos finalizando su viaje", true);
            Logger.logMessage(DriverMapMonitor.class,"Entrando a funcion_finalizar con tripID"+driver.getCurrentTrip().getTripID());
            dialogoConfirmarFin.dismiss();
            // Only "TCTD" trips go through PaymentManager; cash and prepaid trips count as paid
            // here.
            if (formaPago.equals("TCTD")) {
                PaymentManager.payTrip(DriverMapMonitor.this,
                        App.CONEKTA, driver.getCurrentTrip(),
                        monto, driver.getUserID());
            } else {
                isViajePagado = true;
                invocarLambdaFinalizacion();
            }
		}
	};

	/**
	 * Builds the cancel confirmation; "Si" runs funcion_cancelar and the dialog cannot be
	 * dismissed by touching outside it.
	 */
	public android.view.View.OnClickListener funcion_confirmar_cancelacion = new OnClickListener() {
		@Override
		public void onClick(View v) {
			dialogo_cancelacion = new Dialog(DriverMapMonitor.this);
			dialogo_cancelacion.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogo_cancelacion.setContentView(R.layout.dialog_general);

            TextView contenido = (TextView) dialogo_cancelacion.findViewById(R.id.txv_contenido_dialogo);
            Button btnSi = (Button) dialogo_cancelacion.findViewById(R.id.btn_confirmar_dialogo);
            Button btnNo = (Button) dialogo_cancelacion.findViewById(R.id.btn_cancelar_dialogo);

            contenido.setText("Está seguro que desea cancelar el viaje");
            btnSi.setText("Si");
            btnNo.setText("No");

            dialogo_cancelacion.setCancelable(false);
            btnSi.setOnClickListener(funcion_cancelar);
			btnNo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogo_cancelacion.dismiss();
				}
			});

			dialogo_cancelacion.show();
		}
	};

    /**
     * Stores the final date, a zero rating and "CancelarOperador" on the server trip. On success
     * it marks the cancel phase, offers a penalty step for prepaid and card trips, notifies the
     * passenger, and shows a success dialog that leads to funcion_regresar. On error only an error
     * dialog is shown.
     */
    public OnClickListener funcion_cancelar = new OnClickListener() {
        @Override
        public void onClick(View v) {
            dialogo_cancelacion.dismiss();
            dialog = new Dialog(DriverMapMonitor.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.loadingdialog);
            dialog.setCancelable(false);
            // Non-cancelable loading dialog kept in the shared dialog field while the server
            // update runs.
            dialog.show();
            // Actualiza fecha en QB
            String tripId = driver.getCurrentTrip().getTripID();
            DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date date = new Date();
            final String fechaFinal = dateFormat.format(date);
            QBCustomObject co1 = new QBCustomObject();
            co1.setClassName("Trip");
            HashMap<String, Object> fields1 = new HashMap<String, Object>();
            fields1.put("FechaFinal", fechaFinal);
            fields1.put("CalificacionViaje", 0);
            fields1.put("StatusFinalizacion", "CancelarOperador");
            co1.setFields(fields1);
            co1.setCustomObjectId(tripId);
            QBCustomObjects.updateObject(co1,
                    new QBEntityCallbackImpl<QBCustomObject>() {
                        @Override
                        public void onSuccess(QBCustomObject qbCustomObject, Bundle bundle) {
                            // Phase flags switch to cancel before any dialog appears, so the
                            // drawer handlers show no phase button from now on.
                            arrive = false;
                            onTrip = false;
                            abordar = false;
                            cancel = true;
                            fin = false;
                            Dialog dialogoCancelacion;

                            // For prepaid and card trips the driver's confirmation runs penalizar,
                            // which charges the cancellation fee.
                            if (formaPago.equals("Prepago")) {
                                // Dialog work is posted with runOnUiThread so it runs on the main
                                // thread whichever thread delivers the callback.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final Dialog dialogoCancelacion = new Dialog(DriverMapMonitor.this);
                                        dialogoCancelacion.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        dialogoCancelacion.setContentView(R.layout.dialog_general);
                                        dialogoCancelacion.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                        dialogoCancelacion.show();
                                        dialogoCancelacion.setCancelable(false);

                                        TextView contenido = (TextView) dialogoCancelacion.findViewById(R.id.txv_contenido_dialogo);
                                        Button confirmar = (Button) dialogoCancelacion.findViewById(R.id.btn_confirmar_dialogo);
                                        Button cancelar = (Button) dialogoCancelacion.findViewById(R.id.btn_cancelar_dialogo);

                                        contenido.setText("El pasajero ha cancelado el viaje, será registrada la penalización");

                                        cancelar.setVisibility(View.GONE);
                                        confirmar.setText("Continuar");

                                        confirmar.setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialogoCancelacion.cancel();
                                                penalizar();
                                            }
                                        });
                                    }
                                });
                            } else if (formaPago.equals("TCTD")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final Dialog dialogoCancelacion = new Dialog(DriverMapMonitor.this);
                                        dialogoCancelacion.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        dialogoCancelacion.setContentView(R.layout.dialog_general);
                                        dialogoCancelacion.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                        dialogoCancelacion.show();
                                        dialogoCancelacion.setCancelable(false);

                                        TextView contenido = (TextView) dialogoCancelacion.findViewById(R.id.txv_contenido_dialogo);
                                        Button confirmar = (Button) dialogoCancelacion.findViewById(R.id.btn_confirmar_dialogo);
                                        Button cancelar = (Button) dialogoCancelacion.findViewById(R.id.btn_cancelar_dialogo);

                                        contenido.setText("El pasajero ha cancelado el viaje, será registrada la penalización");

                                        cancelar.setVisibility(View.GONE);
                                        confirmar.setText("Continuar");

                                        confirmar.setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialogoCancelacion.cancel();
                                                penalizar();
                                            }
                                        });
                                    }
                                });
                            }

                            // The passenger is notified of the cancellation whatever the payment
                            // method.
                            sendDriverCancelTripMessages();

                            // Stored in the shared dialog field; funcion_regresar cancels whatever
                            // dialog is in that field and puts a loading dialog there.
                            dialog = new Dialog(DriverMapMonitor.this);
                            dialog.requestWindowFeature(
                                    Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.dialog_aviso_cancel);
                            TextView txt = (TextView) dialog
                                    .findViewById(R.id.textViewAviso);
                            txt.setText("EL CONDUCTOR HA CANCELADO EL VIAJE");
                            dialog.setCancelable(false);
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                            accRegresar = (Button) dialog.findViewById(R.id.buttonAceptarAviso);
                            accRegresar.setOnClickListener(funcion_regresar);

                            // Shown for every payment method; its "Continuar" runs
                            // funcion_regresar, which records the cancellation through cancelar.
                            dialogoCancelacion = new Dialog(DriverMapMonitor.this);
                            dialogoCancelacion.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialogoCancelacion.setContentView(R.layout.dialog_general);
                            dialogoCancelacion.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            dialogoCancelacion.show();

                            TextView contenido = (TextView) dialogoCancelacion.findViewById(R.id.txv_contenido_dialogo);
                            Button confirmar = (Button) dialogoCancelacion.findViewById(R.id.btn_confirmar_dialogo);
                            Button cancelar = (Button) dialogoCancelacion.findViewById(R.id.btn_cancelar_dialogo);

                            contenido.setText("Cancelación exitosa");

                            cancelar.setVisibility(View.GONE);
                            confirmar.setText("Continuar");

                            confirmar.setOnClickListener(funcion_regresar);
                        }

                        @Override
                        public void onError(List<String> errors) {
                            // On failure the trip keeps its phase and buttons, so the driver can
                            // try cancelling again.
                            Logger.logMessage(DriverMapMonitor.class, "Error al cancelar el viaje: " + errors.toString());
                            final Dialog dialogoErrorFinalizacion = new Dialog(DriverMapMonitor.this);
                            dialogoErrorFinalizacion.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialogoErrorFinalizacion.setContentView(R.layout.dialog_general);
                            dialogoErrorFinalizacion.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            dialogoErrorFinalizacion.show();

                            TextView contenido = (TextView) dialogoErrorFinalizacion.findViewById(R.id.txv_contenido_dialogo);
                            Button confirmar = (Button) dialogoErrorFinalizacion.findViewById(R.id.btn_confirmar_dialogo);
                            Button cancelar = (Button) dialogoErrorFinalizacion.findViewById(R.id.btn_cancelar_dialogo);

                            contenido.setText("No ha sido posible cancelar el viaje, revise su conexión a Internet");

                            confirmar.setVisibility(View.GONE);
                            cancelar.setText("Continuar");

                            cancelar.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialogoErrorFinalizacion.dismiss();
                                }
                            });
                        }
                    });
        }
    };

	/**
	 * Calls the passenger's phone number from the trip directly; a missing CALL_PHONE permission
	 * is caught as SecurityException.
	 */
	public OnClickListener funcion_Llamada = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			String passengerMovil = driver.getCurrentTrip().getPassengerMovil();
			callIntent.setData(Uri.parse("tel:" + passengerMovil));
            try {
                startActivity(callIntent);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
	};

	/**
	 * Swaps the shared dialog for a loading one, marks the trip paid so the status is written as
	 * "Pagado", and records the cancellation.
	 */
	public OnClickListener funcion_regresar = new OnClickListener() {
		@Override
		public void onClick(View v) {
            dialog.cancel();
            dialog = new Dialog(DriverMapMonitor.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.loadingdialog);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
            isViajePagado = true;
            cancelar();
        }
	};

	/**
	 * Closes the shared dialog and returns to the trip list.
	 */
	public OnClickListener funcion_aceptar = new OnClickListener() {
		@Override
		public void onClick(View v) {
			dialog.cancel();
			goHome();
        }
	};

	/**
	 * Location loop: reads the last fused fix when the client is connected, redraws the trail and
	 * sends the driver's position, then schedules itself again after mInterval whether or not a
	 * fix was found.
	 */
	Runnable mStatusChecker = new Runnable() {
		@Override
		public void run() {
			Logger.logMessage(DriverMapMonitor.class, "HANDLER Lanzando actualización de localización");
            // When the client is not connected mLastLocation is set to null, which also makes
            // funcion_arrive ignore taps until a later fix arrives.
            mLastLocation = mGoogleApiClient.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) : null;
            if(mLastLocation!=null) {
                currentLat = mLastLocation.getLatitude();
                currentLon = mLastLocation.getLongitude();
                // Each run switches traffic off and restores the route colours, so a traffic view
                // set by onMapClick lasts until the next run.
                googleMap.setTrafficEnabled(false);
                try {
                    originToDestinyPath.setColor(getResources().getColor(R.color.color_rojo_2_transparencia));
                    driverToPassengerPath.setColor(getResources().getColor(R.color.color_gris_A_transparencia));
                } catch (Exception e) {
                    Log.e("DriverMapMonitor", "No se pudo dibujar la ruta: " + e.getMessage());
                }

                /*
                    * En caso de que ya hubiese una ruta en el mapa la
                    * remueve para poner la actualizada
                    */

                if (currentPathPolyLine != null) {
                    // Only one trail polyline is on the map at a time; the old one is removed
                    // before the new one is added.
                    currentPathPolyLine.remove();
                    point = 0;
                }

            /*
                    * Por cada punto de la nueva ruta agrega un punto
                    * (Latitud, Longitud)
                    */
                currentPathPolyLineOptions.addAll(currentUbication);
                Logger.logMessage(DriverMapMonitor.class, "Puntos:"+currentPathPolyLineOptions.getPoints());
                // The options object keeps the points of earlier runs, and currentUbication is
                // emptied after each send, so each fix is added once and the trail grows for the
                // whole trip.
                currentPathPolyLine = googleMap.addPolyline(currentPathPolyLineOptions);
                // Called before currentUbication is emptied, so the points drawn here are the ones
                // sent to the passenger.
                sendDriverLocationMessages();
            }else{
                Logger.logMessage(DriverMapMonitor.class, "Dice Google API Client que ahorita no está para nadie");
            }
            // Uses mHandler, which stopRepeatingTask sets to null after removing the pending run.
            mHandler.postDelayed(mStatusChecker, mInterval);
		}
	};

	/**
	 * One tick per second: decreases crTiempo, writes it as minutes and zero-padded seconds, and
	 * at zero stops the loop and offers cancellation.
	 */
	Runnable cuentaRegresiva = new Runnable() {
		@Override
		public void run() {
            // For example, crTiempo 124 becomes 123, giving 2 minutes and 3 seconds, shown as
            // "2:03".
            crTiempo--;
            crMinutos = crTiempo/60;
            crSegundos = crTiempo%60;
            if(crSegundos<10) {
                strSegundos = "0"+crSegundos;
            } else {
                strSegundos = crSegundos+"";
            }
            String strCountDown = crMinutos+":"+strSegundos;
            timerValue.setText(strCountDown);
            // The next tick is posted before the zero check, so finalizarCuentaRegresiva must
            // remove it or the timer would go negative.
            crHandler.postDelayed(cuentaRegresiva, 1000);

            // At zero the pending tick is removed, isCounterFinished becomes true and the cancel
            // button becomes usable.
            if (crTiempo==0) {
                finalizarCuentaRegresiva();
                mBtnCancel.setVisibility(View.VISIBLE);
                mBtnCancel.setOnClickListener(funcion_confirmar_cancelacion);
            }
        }
	};

    /**
     * Writes the payment status and amount to the trip, marks the trip cancelled locally and adds
     * one to yaTermine; in SMS mode it returns to the trip list at once, otherwise the final
     * dialog from actualizarEstatusPagoTrip closes the screen.
     */
    public void cancelar() {
        actualizarEstatusPagoTrip();
        Toast.makeText(DriverMapMonitor.this,
                "La cancelación del viaje ha sido registrada",
                Toast.LENGTH_SHORT).show();
        Logger.logMessage(DriverMapMonitor.class, "La cancelación del viaje ha sido registrada");
        viajeCancelado = true;
        if (UserController.smsMode)
            goHome();
        // With this step and a successful status update, yaTermine already reaches 2 before the
        // final dialog's button is pressed, so a single press closes the screen.
        yaTermine++;
    }

    /**
     * Returns a duration whose meaning depends on the unit: absolute whole minutes for MINUTES,
     * seconds left of crTiempo for SECONDS, and signed milliseconds for any other unit.
     */
    public long medirTiempo(Date date1, Date date2, TimeUnit unidad) {
        long l;
        if (unidad == TimeUnit.MINUTES) {
            Log.i("Tiempo", "Crtiempo: " + crTiempo + "\nDate1: " + date1 + "\nDate2: " + date2);
            // Integer division truncates: 14 min 59 s between the dates gives 14; the order of the
            // dates does not matter because of Math.abs.
            l = Math.abs((date2.getTime() - date1.getTime()) / 1000 / 60);
        } else if (unidad == TimeUnit.SECONDS) {
            // Each time is cut to whole seconds before subtracting, and the result is taken from
            // the current crTiempo, so it can be negative once the wait is over.
            l = crTiempo-((date2.getTime() / 1000) - (date1.getTime() / 1000));
        } else {
            l = date2.getTime() - date1.getTime();
        }
        return l;
    }

    /**
     * Shows the closing dialog; its button adds one to yaTermine and closes the screen only when
     * the count has reached 2, returning STATE_FINISHED_TRAVEL.
     */
    private void mostrarMensajeFinalizacion() {
        final Dialog dialogoFinal = new Dialog(DriverMapMonitor.this);
        dialogoFinal.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogoFinal.setContentView(R.layout.dialog_general);
        dialogoFinal.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialogoFinal.show();
        dialogoFinal.setCancelable(false);

        TextView contenido = (TextView) dialogoFinal.findViewById(R.id.txv_contenido_dialogo);
        Button confirmar = (Button) dialogoFinal.findViewById(R.id.btn_confirmar_dialogo);
        Button cancelar = (Button) dialogoFinal.findViewById(R.id.btn_cancelar_dialogo);

        contenido.setText("El viaje ha finalizado. Gracias por utilizar TappTaxi!!");
        cancelar.setVisibility(View.GONE);

        confirmar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logMessage(DriverMapMonitor.class,"Finalizando con state FINISHED TRAVEL");
                // On the card and lambda path nothing else adds to yaTermine, so starting from 0
                // the first press makes it 1 and the second press makes it 2 and finishes.
                yaTermine++;
                if (yaTermine >= 2) {
                    dialogoFinal.cancel();
                    final Intent intent = new Intent();
                    intent.putExtra("activity", App.STATE_FINISHED_TRAVEL);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    /**
     * Writes "Pagado" or "Pendiente" and the current monto into both amount fields of the server
     * trip. On success it clears the reminder preference, adds one to yaTermine and shows the
     * closing dialog; on error it only logs.
     */
    private void actualizarEstatusPagoTrip() {
    	Logger.logMessage(DriverMapMonitor.class,"Entra a actualizar estatus pago trip");
        // Actualiza estatus de pago en QB
        String tripId = driver.getTripID();
        QBCustomObject co1 = new QBCustomObject();
        co1.setClassName("Trip");
        HashMap<String, Object> fields1 = new HashMap<>();
        if (isViajePagado) {
            fields1.put("ValidacionPagado", "Pagado");
        } else {
            fields1.put("ValidacionPagado", "Pendiente");
        }
        // Monto and MontoFinal both receive monto here; the commission-adjusted montoFinal field
        // is not sent by this method.
        fields1.put("Monto",monto);
        fields1.put("MontoFinal",monto);
        driver.getCurrentTrip().setMonto(monto+"");
        co1.setFields(fields1);
        co1.setCustomObjectId(tripId);
        QBCustomObjects.updateObject(co1,
                new QBEntityCallbackImpl<QBCustomObject>() {
                    @Override
                    public void onSuccess(QBCustomObject qbCustomObject,
                                          Bundle bundle) {
                        Logger.logMessage(DriverMapMonitor.class, "El viaje se actualizó correctamente");
                        // Removing the preference lets onStart show the reminder for the next
                        // trip.
                        App.removeSharedPreference(DriverMapMonitor.this, "FIUUUUIII");
                        yaTermine++;
                        mostrarMensajeFinalizacion();
                    }
                    @Override
                    public void onError(List<String> errors) {
                        Logger.logMessage(DriverMapMonitor.class, "Error al rechazar el viaje: " + errors.toString());
                    }
                });
    }


	/**
	 * Disconnects the location client and closes the screen with STATE_DRIVER_TRIP_LIST so the
	 * caller returns to the trip list.
	 */
	public void goHome() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        Logger.logMessage(DriverMapMonitor.class, "sale con goHome: 19");
        final Intent intent = new Intent();
        intent.putExtra("activity", App.STATE_DRIVER_TRIP_LIST);
        setResult(RESULT_OK, intent);
        finish();
    }

	/**
	 * Settles a trip by payment method: cash and prepaid are marked paid and run the passenger and
	 * driver updates, whose two successes trigger actualizarEstatusPagoTrip; card fetches the
	 * passenger's email and then charges through PaymentManager; any other method is left unpaid.
	 */
	public void cobrarTradicional() {
        // getPassengerCredit must hold a number or parseFloat throws before any branch runs.
        creditoPasajero = Float.parseFloat(driver.getCurrentTrip().getPassengerCredit());
        Logger.logMessage(DriverMapMonitor.class, "Entra a cobrar pago tradicional");
        if (formaPago.equals("Efectivo")) {
            Toast.makeText(DriverMapMonitor.this,
                    "Favor de solicitar el pago en efectivo al pasajero",
                    Toast.LENGTH_LONG).show();
            isViajePagado = true;
            montoFinal = monto;
            // Both updates run in parallel, and each one's success adds to updatesCompleted; the
            // trip status is written only when the count reaches 2.
            aplicarPromoFidelity();
            actualizarSaldoDriver();
        } else if (formaPago.equals("TCTD")) {
            QBCustomObject customObject = new QBCustomObject("Passenger", driver.getCurrentTrip().getPassengerCOID());
            QBCustomObjects.getObject(customObject, new QBEntityCallback<QBCustomObject>() {
                @Override
                public void onSuccess(QBCustomObject customObject, Bundle params) {
                    driver.getCurrentTrip().setPassengerEmail(Utilidades.extractFromCustomObject(customObject, "Email"));
                    Logger.logMessage(DriverMapMonitor.class, "El email es: "+driver.getCurrentTrip().getPassengerEmail());
                    // montoFinal is taken from Utilidades.aumentarComision on monto, but the
                    // charge below is still made with monto.
                    montoFinal = Utilidades.dosDecimales(Utilidades.aumentarComision(monto + ""));
                    PaymentManager.payTrip(DriverMapMonitor.this,
                            App.CONEKTA, driver.getCurrentTrip(),
                            monto, driver.getUserID());
                }

                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(List<String> list) {

                }
            });
        } else if (formaPago.equals("Prepago")) {
            isViajePagado = true;
            // For example, a credit of 150 and a monto of 40 leave 110, which aplicarPromoFidelity
            // then writes to the passenger.
            creditoPasajero = creditoPasajero - monto;
            montoFinal = monto;
            aplicarPromoFidelity();
            actualizarSaldoDriver();
        } else {
            Logger.logMessage(DriverMapMonitor.class, "ERROR No se encontró forma de pago");
            isViajePagado = false;
        }
    }

    /**
     * Adds one to the loyalty counter unless the trip was cancelled and adds the bonus credit when
     * the count reaches a multiple of the needed trips. It then writes the counter, trip count and
     * credit to the passenger and, on success, counts one of the two updates that lead to
     * actualizarEstatusPagoTrip.
     */
    private void aplicarPromoFidelity() {
        if(App.promoFidelity!=null&&!App.promoFidelity.isEmpty()) {
            // The limit -1 keeps empty trailing parts, so a value ending in "/" still yields an
            // element at index 1.
            String[] arrPromoFidelity = App.promoFidelity.split("\\/", -1);
            String strNeededTripsForPromo = arrPromoFidelity[0];
            int neededTripsForPromo = Integer.parseInt(strNeededTripsForPromo);
            if(neededTripsForPromo>0) {
                String fidelityCredit = arrPromoFidelity[1];
                if (!viajeCancelado)
                    promoCounter += 1;
                // For example, with 5 trips needed and promoCounter going from 9 to 10, 10 % 5 is
                // 0, so the bonus is added; at 11 it is not.
                if (promoCounter % neededTripsForPromo == 0 && promoCounter != 0)
                    creditoPasajero = creditoPasajero + Integer.parseInt(fidelityCredit);
            }
        }
        QBCustomObject co1 = new QBCustomObject();
        co1.setClassName("Passenger");
        co1.setCustomObjectId(passengerCOID);
        HashMap<String, Object> fields1 = new HashMap<>();
        String promoDayCounter = promoCounter + "";
        if(promoDayCounter!=null)
            fields1.put("PromoDayCounter", promoDayCounter);
        // The trip count goes up on every call, cancelled trips included.
        tripsCounter++;
        fields1.put("TripsCounter", tripsCounter+"");
        // String.format without a Locale uses the device's default locale, which decides the
        // decimal separator in the stored credit.
        fields1.put("Credito", String.format("%.2f",creditoPasajero));
        co1.setFields(fields1);
        Logger.logMessage(DriverMapMonitor.class, "Trips:"+tripsCounter+" , Promo:"+promoDayCounter);
        QBCustomObjects.updateObject(co1,
                new QBEntityCallbackImpl<QBCustomObject>() {
                    @Override
                    public void onSuccess(QBCustomObject qbCustomObject, Bundle bundle) {
                        // Shares updatesCompleted with actualizarSaldoDriver; whichever succeeds
                        // second triggers the status update.
                        updatesCompleted++;
                        Toast.makeText(DriverMapMonitor.this, "El saldo del pasajero ha sido actualizado exitosamente", Toast.LENGTH_LONG).show();
                        if(updatesCompleted==2) {
                            actualizarEstatusPagoTrip();
                        }
                    }

                    @Override
                    public void onError(List<String> errors) {
                        Logger.logMessage(DriverMapMonitor.class, "Error al actualizar el crédito del pasajero: " + errors.toString());
                    }
                });
    }

    /**
     * Charges the cancellation fee. Timed service takes the Sedan, Van, Suv or Top minimum from
     * tarifaTiempo and charges the card; traditional service uses a flat 35 and then deducts from
     * prepaid credit, charges the card, or marks cash as paid. Each branch ends by calling
     * cancelar.
     */
    private void penalizar() {
        String tipoServicio = driver.getCurrentTrip().getServiceType();
        if (tipoServicio.equals("Ejecutivo")) {
            // Only the minimums after "-" are used, so with the default string a Sedan is charged
            // 75; for an unknown unit monto keeps its previous value.
            String partes[] = tarifaTiempo.split("-");
            String tarifas1[] = partes[0].split("/");
            String tarifas2[] = partes[1].split("/");
            String tipoUnidad = driver.getTipoUnidad();
            if (tipoUnidad.equals("Sedan")) {
                monto = Float.parseFloat(tarifas2[0]);
            } else if (tipoUnidad.equals("Van")) {
                monto = Float.parseFloat(tarifas2[1]);
            } else if (tipoUnidad.equals("Suv")) {
                monto = Float.parseFloat(tarifas2[2]);
            } else if (tipoUnidad.equals("Top")) {
                monto = Float.parseFloat(tarifas2[3]);
            }
            QBCustomObject customObject = new QBCustomObject("Passenger", driver.getCurrentTrip().getPassengerCOID());
            QBCustomObjects.getObject(customObject, new QBEntityCallback<QBCustomObject>() {
                @Override
                public void onSuccess(QBCustomObject customObject, Bundle params) {
                    driver.getCurrentTrip().setPassengerEmail(Utilidades.extractFromCustomObject(customObject, "Email"));
                    Logger.logMessage(DriverMapMonitor.class, "El email es: "+driver.getCurrentTrip().getPassengerEmail());
                    PaymentManager.payTrip(DriverMapMonitor.this,
                            App.CONEKTA, driver.getCurrentTrip(),
                            monto, driver.getUserID());
                }

                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(List<String> list) {

                }
            });
            // cancelar runs at once, without waiting for the email lookup or the charge, so the
            // trip status is written with the current monto and isViajePagado.
            cancelar();
        } else if (tipoServicio.equals("Tradicional")) {
            creditoPasajero = Float.parseFloat(driver.getCurrentTrip().getPassengerCredit());
            // Cancellation fee for traditional service, whatever the estimated fare was.
            monto = 35;
            if (formaPago.equals("Prepago")) {
                // For example, a credit of 100 drops to 65 before aplicarPromoFidelity writes it.
                creditoPasajero = creditoPasajero - monto;
                isViajePagado = true;
                viajeCancelado = true;
                aplicarPromoFidelity();
                actualizarSaldoDriver();
                cancelar();
            } else if (formaPago.equals("TCTD")) {
                QBCustomObject customObject = new QBCustomObject("Passenger", driver.getCurrentTrip().getPassengerCOID());
                QBCustomObjects.getObject(customObject, new QBEntityCallback<QBCustomObject>() {
                    @Override
                    public void onSuccess(QBCustomObject customObject, Bundle params) {
                        driver.getCurrentTrip().setPassengerEmail(Utilidades.extractFromCustomObject(customObject, "Email"));
                        Logger.logMessage(DriverMapMonitor.class, "El email es: "+driver.getCurrentTrip().getPassengerEmail());
                        PaymentManager.payTrip(DriverMapMonitor.this,
                                App.CONEKTA, driver.getCurrentTrip(),
                                monto, driver.getUserID());
                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(List<String> list) {

                    }
                });
                cancelar();
            } else if (formaPago.equals("Efectivo")) {
                isViajePagado = true;
                cancelar();
            }
        }
    }

	// Actualiza el crédito del pasajero; sin penalización también incrementa los contadores de viajes y de promoción
	public void actualizarPromoDayCounterYSaldoConPenalizacion(boolean penalizar,
                                                               String userType) {
        // Works out the passenger's new credit from the payment method and the penalty flag;
        // without a penalty it also advances the trip count and, for userType "Driver", the
        // loyalty counter, then writes everything to the passenger object.
        float passengerCredit = Float.parseFloat(driver.getCurrentTrip().getPassengerCredit());
        float passengerFinalCredit = 0;
        HashMap<String, Object> fields1 = new HashMap<>();
        // Base penalty amount; prepaid passengers lose it from their credit when penalized.
        float tripAmount = 10;
        if (!formaPago.equals("Efectivo")) {
            if(penalizar) {
                if(formaPago.equals("Prepago")) {
                    passengerFinalCredit = passengerCredit - tripAmount;
                } else {
                    // Non-prepaid penalized trips credit the passenger monto minus 10: with monto
                    // 35, 25 is added to the credit.
                    tripAmount = (monto - 10);
                    passengerFinalCredit = passengerCredit + tripAmount;
                }
            } else {
                if(formaPago.equals("Prepago")) {
                    tripAmount = monto;
                    passengerFinalCredit = passengerCredit - tripAmount;
                }
            }
        } else {
            passengerFinalCredit = passengerCredit;
        }
		QBCustomObject co1 = new QBCustomObject();
		co1.setClassName("Passenger");
		co1.setCustomObjectId(passengerCOID);

		// The counters change only for completed trips; a penalized cancellation updates the
		// credit alone.
		if(!penalizar) {
            String strPromoCounter = "";
		    // The loyalty bonus is applied only for the "Driver" caller; the remainder check works
		    // like aplicarPromoFidelity's, e.g. promoCounter 4 to 5 with 5 needed adds the bonus.
		    if(App.promoFidelity != null && userType.equals("Driver")) {
                String[] arrPromoFidelity = App.promoFidelity.split("\\/", -1);
                String strNeededTripsForPromo = arrPromoFidelity[0];
                int neededTripsForPromo = Integer.parseInt(strNeededTripsForPromo);
                String fidelityCredit = arrPromoFidelity[1];
                promoCounter++;
                if (promoCounter % neededTripsForPromo == 0 && promoCounter != 0) {
                    passengerFinalCredit = passengerFinalCredit + Integer.parseInt(fidelityCredit);
                }
                strPromoCounter = promoCounter + "";
            }
            if(strPromoCounter!=null)
                fields1.put("PromoDayCounter", strPromoCounter);
            tripsCounter++;
            fields1.put("TripsCounter", tripsCounter+"");
		}
        // The credit is always written, even when it equals the credit read at the start, as in
        // the cash branch.
        fields1.put("Credito", String.format("%.2f", passengerFinalCredit));
		co1.setFields(fields1);
		QBCustomObjects.updateObject(co1,
				new QBEntityCallbackImpl<QBCustomObject>() {
					@Override
					public void onSuccess(QBCustomObject qbCustomObject, Bundle bundle) {
						Toast.makeText(
								DriverMapMonitor.this,
								"El cobro ha sido realizado",
								Toast.LENGTH_LONG).show();
					}

					@Override
					public void onError(List<String> errors) {
                        Logger.logMessage(DriverMapMonitor.class, "Error al actualizar el crédito del pasajero: " + errors.toString());
                    }
				});
	}
	
	/**
	 * Adds monto to the driver's earnings for the trip's payment method, stores the four totals as
	 * one slash-separated "Ganancia" string, and on success rebuilds driver from the server object
	 * before counting one of the two updates.
	 */
	public void actualizarSaldoDriver() {
        Logger.logMessage(DriverMapMonitor.class, "SaldoDriver Actualizando con forma de pago :" + formaPago);
        float gananciaEfectivo = (float) driver.getGananciaEfectivo();
        float gananciaPrepago = (float) driver.getGananciaPrepago();
        float gananciaTCTD = (float) driver.getGananciaTCTD();
        if (formaPago.equals("Efectivo")) {
            gananciaEfectivo += monto;
        } else if (formaPago.equals("Prepago")) {
			gananciaPrepago += monto;
        } else if (formaPago.equals("TCTD")) {
            gananciaTCTD += monto;
        }
		// The total is recomputed from the three buckets rather than incremented, so it always
		// equals their sum before rounding.
		float gananciaTotal = gananciaEfectivo + gananciaPrepago + gananciaTCTD;

        gananciaEfectivo = Utilidades.dosDecimales(gananciaEfectivo);
        gananciaPrepago = Utilidades.dosDecimales(gananciaPrepago);
        gananciaTCTD = Utilidades.dosDecimales(gananciaTCTD);
        gananciaTotal = Utilidades.dosDecimales(gananciaTotal);

        driver.setGananciaEfectivo(gananciaEfectivo);
        driver.setGananciaPrepago(gananciaPrepago);
        driver.setGananciaTCTD(gananciaTCTD);
        driver.setGananciaTotal(gananciaTotal);

        // For example, cash 100, prepaid 50, card 0 and a cash monto of 35 give
        // "135.0/50.0/0.0/185.0".
        String ganancia = gananciaEfectivo + "/" + gananciaPrepago + "/" + gananciaTCTD + "/" + gananciaTotal;
		String driverCOID = driver.getCustomObjectID();
		QBCustomObject driverCustomObject = new QBCustomObject();
		driverCustomObject.setClassName("Driver");
		HashMap<String, Object> fields1 = new HashMap<String, Object>();
		fields1.put("Ganancia", ganancia);
		driverCustomObject.setFields(fields1);
		driverCustomObject.setCustomObjectId(driverCOID);
		Logger.logMessage(DriverMapMonitor.class, "La ganancia es:"+ganancia);
		QBCustomObjects.updateObject(driverCustomObject,
				new QBEntityCallbackImpl<QBCustomObject>() {
					@Override
					public void onSuccess(QBCustomObject qbCustomObject,
							Bundle bundle) {
						// The rebuilt DriverInfo is given the current trip back, so later
						// getCurrentTrip calls keep working.
						TripInfo viajeActual = driver.getCurrentTrip();
						driver = new DriverInfo(qbCustomObject);
						driver.setCurrentTrip(viajeActual);
                        // Shares updatesCompleted with aplicarPromoFidelity; the second success
                        // writes the trip status.
                        updatesCompleted++;
                        if(updatesCompleted==2) {
                            actualizarEstatusPagoTrip();
                        }
                    }

					@Override
					public void onError(List<String> errors) {
						Logger.logMessage(DriverMapMonitor.class, "Error al actualizar el saldo del operador: " + errors.toString());
					}
				});
	}

	/**
	 * Last known driver coordinates, set by the location callbacks and sent in the "Latitud" and
	 * "Longitud" fields of location messages.
	 */
	double currentLat;
	double currentLon;

	/**
	 * Reads the last known position from the platform location service for the best enabled
	 * provider and, if there is one, sends a location message.
	 */
	private void initLocationManager() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria c = new Criteria();
		// Empty criteria with enabledOnly true pick any enabled provider; the result is null when
		// none is enabled.
		String provider = lm.getBestProvider(c, true);
		Location loc = null;
        try {
            loc = lm.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        if (loc != null) {
            currentLat = loc.getLatitude();
            currentLon = loc.getLongitude();
            sendDriverLocationMessages();
        }

	}

	/**
	 * Appends the newest fused fix to the batch for the next message, moves the driver marker, and
	 * asks for the driver-to-passenger route while none has been drawn.
	 */
	@Override
	public void onLocationChanged(Location location) {
        Logger.logMessage(DriverMapMonitor.class, "Entra a location changed "+currentUbication);
        // The position comes from getLastLocation on the client rather than from the location
        // argument.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        point++;
        if (mLastLocation != null) {
            currentUbication.add(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()));
            currentLat = mLastLocation.getLatitude();
            currentLon = mLastLocation.getLongitude();
            // The previous driver marker is removed so only one "Mi Ubicacion" marker stays on the
            // map.
            if (currentPositionMarker != null) {
                currentPositionMarker.remove();
            }
            MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(currentLat, currentLon)).title("Mi Ubicacion");
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pingrischico_driver));
            currentPositionMarker = googleMap.addMarker(markerOptions);
            // The route is requested only while driverToPassengerPath is null; drawPath fills it
            // from the asynchronous result.
            if (driverToPassengerPath == null) {
                PathRecomendation pathRecommended = new PathRecomendation(DriverMapMonitor.this, PathRecomendation.DRIVER_TO_PASSENGER);
                pathRecommended.execute(mLastLocation.getLatitude(), mLastLocation.getLongitude(), driver.getCurrentTrip().getStartAddress().getLat(), driver.getCurrentTrip().getStartAddress().getLng());
            }
        }
	}

    /**
     * Empty on purpose in effect: the back key does nothing, and the screen closes only through
     * the finish calls.
     */
    @Override
	public void onBackPressed() {
	}

    /**
     * Starts connecting the client and prepares the high-accuracy request. connect returns at once
     * and onConnected is delivered later, so mLocationRequest is already built when
     * startLocationUpdates uses it.
     */
    protected synchronized void buildGoogleApiClient() {
        Logger.logMessage(DriverMapMonitor.class, "Bulding api client");
        mGoogleApiClient.connect();
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FATEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setSmallestDisplacement(DISPLACEMENT);
    }

    /**
     * Requests fused updates with mLocationRequest and delivers them to onLocationChanged on this
     * activity.
     */
    protected void startLocationUpdates() {
        Logger.logMessage(DriverMapMonitor.class, "Conectada Api client...");
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    /**
     * Removes the updates only while the client is connected; otherwise it does nothing.
     */
    protected void stopLocationUpdates() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Logger.logMessage(DriverMapMonitor.class, "Deteniendo location updates");
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient,this);
        }
    }

	/**
	 * Connects the location client, prepares the alert sound for the service type and, on the
	 * first start, shows the trip reminder unless the "FIUUUUIII" preference says it was already
	 * acknowledged.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		buildGoogleApiClient();

		vibrador = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Any earlier player is released before a new one replaces it, so each start holds one
		// player.
		if (mp != null)
			mp.release();
		mp = new MediaPlayer();
		// "Tradicional" service uses the R.raw.second sound; any other service uses R.raw.first.
		if (driver.getTipoServicio().equals("Tradicional")) {
			soundUri = Uri.parse("android.resource://" + getPackageName()
                    + "/" + R.raw.second);

		} else {
			soundUri = Uri.parse("android.resource://" + getPackageName()
					+ "/" + R.raw.first);

		}
		try {
			mp.setDataSource(getApplicationContext(), soundUri);
			// prepare loads the sound synchronously so mp.start in recordatorio can play it at
			// once; a failed load is only logged.
			mp.prepare();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Checked only while recordatorioHandler is null, so later starts of the same instance do
		// not show the reminder again.
		if (recordatorioHandler == null) {
			Logger.logMessage(DriverMapMonitor.class,"Entra a handler null"+ App.getBooleanSharedPreference(DriverMapMonitor.this, "FIUUUUIII"));
            // When the preference is set, the reminder is skipped and enterado becomes true, so
            // location messages are sent right away.
            if (!App.getBooleanSharedPreference(DriverMapMonitor.this, "FIUUUUIII")) {
                recordatorioHandler = new Handler();
                recordatorioDriver();
            } else {
                enterado = true;
            }
        }

	}

	/**
	 * Leaves the client connected when the screen stops; onDestroy and goHome disconnect it.
	 */
	@Override
	protected void onStop() {
		if (mGoogleApiClient != null) {
		}
		super.onStop();
	}

	/**
	 * Once the client is connected, location updates start, and startRepeatingTask makes sure the
	 * sending loop is running.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		startLocationUpdates();
        startRepeatingTask();
	}

	/**
	 * Asks the client to connect again after any suspension.
	 */
	@Override
	public void onConnectionSuspended(int i) {
		mGoogleApiClient.connect();
	}

	/**
	 * Only logs the error code; no resolution is attempted, so location features stay off until a
	 * later connection.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Logger.logMessage(DriverMapMonitor.class, "Connection failed: ConnectionResult.getErrorCode() = "
                + connectionResult.getErrorCode());
    }

    /**
     * Runs mStatusChecker at once and lets it reschedule itself; isUbicando keeps a second call
     * from starting a parallel loop.
     */
    void startRepeatingTask() {
        if (mHandler == null) {
            mHandler = new Handler();
            isUbicando=false;
        }
        if (isUbicando==false) {
            isUbicando = true;
            mStatusChecker.run();
        }
    }

    /**
     * Removes the pending run and drops the handler, so the next startRepeatingTask creates a new
     * handler and resets isUbicando.
     */
    void stopRepeatingTask() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mStatusChecker);
            mHandler = null;
        }
    }

    /**
     * Route callback from PathRecomendation: the origin-to-destination route is drawn red and the
     * driver-to-passenger route grey, both 17 px wide, and each is kept for the colour changes in
     * mStatusChecker and onMapClick.
     */
    @Override
    public void drawPath(List<LatLng> puntos, int recommendationPathType) {
        if (recommendationPathType == PathRecomendation.ORIGIN_TO_DESTINY) {
            Logger.logMessage(DriverMapMonitor.class, "Entra a crear linea de origen a destino");
            PolylineOptions polyLine = new PolylineOptions().color(getResources().getColor(R.color.color_rojo_2_transparencia)).width(17);
            polyLine.addAll(puntos);
            originToDestinyPath = googleMap.addPolyline(polyLine);
        } else if (recommendationPathType == PathRecomendation.DRIVER_TO_PASSENGER) {
            Logger.logMessage(DriverMapMonitor.class, "Entra a crear linea de chofer a origen");
            PolylineOptions polyLine = new PolylineOptions().color(getResources().getColor(R.color.color_gris_A_transparencia)).width(17);
            polyLine.addAll(puntos);
            driverToPassengerPath = googleMap.addPolyline(polyLine);
        }
    }

    /**
     * Closes the progress dialog and, on success or failure, sends the closing request to the
     * endpoint; only the reported payment status differs.
     */
    @Override
    public void paymentResult(boolean result) {
        if(loadingDialog != null)
            loadingDialog.dismiss();
        Logger.logMessage(DriverMapMonitor.class, "Loading dialog dismiss");
        if(result) {
            Toast.makeText(this, "Pago realizado satisfactoriamente, por un monto de: "+monto, Toast.LENGTH_LONG).show();
            isViajePagado = true;
            invocarLambdaFinalizacion();
        } else {
            Toast.makeText(this, "Hubo un problema al procesar el pago", Toast.LENGTH_LONG).show();
            isViajePagado = false;
            invocarLambdaFinalizacion();
        }
    }

    /**
     * A non-null token starts the charge for the current trip's monto.
     */
    @Override
    public void generatedToken(String id) {
        Toast.makeText(this, "El token id es:´"+id, Toast.LENGTH_SHORT).show();
        if(id!=null) {
            Logger.logMessage(DriverMapMonitor.class, "Pagándole a Striperino :v");
            PaymentManager.payTrip(DriverMapMonitor.this,
                    App.CONEKTA, driver.getCurrentTrip(),
                    monto, driver.getUserID());
        }
    }

    /**
     * Toggles the traffic layer: turning it off restores the route colours, and turning it on
     * zooms out half a level and gives both routes colour 0, which is fully transparent in ARGB.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        if(googleMap.isTrafficEnabled()) {
            googleMap.setTrafficEnabled(false);
            if (originToDestinyPath != null)
                originToDestinyPath.setColor(getResources().getColor(R.color.color_rojo_2_transparencia));
            if (driverToPassengerPath != null)
                driverToPassengerPath.setColor(getResources().getColor(R.color.color_gris_A_transparencia));
        }else {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            builder.include(markerOri.getPosition());
            builder.include(markerDest.getPosition());

            LatLngBounds bounds = builder.build();
            // The camera zooms out by 0.5 from its current level.
            googleMap.animateCamera(CameraUpdateFactory.zoomTo((float) (googleMap.getCameraPosition().zoom - 0.5)));
            googleMap.setTrafficEnabled(true);
            if (originToDestinyPath != null)
                originToDestinyPath.setColor(0);
            if (driverToPassengerPath != null)
                driverToPassengerPath.setColor(0);
        }
    }

    /**
     * Looks up the tariff for a zip code in the "Zones" custom objects. The first match's
     * TipoServicio decides whether tarifaTiempo or tarifaRadial is replaced; session-related
     * errors close the screen with STATE_DO_NOTHING.
     */
    public void getTarifasPorCP(String CP) {
        QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        requestBuilder.eq("ZipCode", CP);
        QBCustomObjects.getObjects("Zones", requestBuilder, new QBEntityCallbackImpl<ArrayList<QBCustomObject>>() {
            @Override
            public void onSuccess(ArrayList<QBCustomObject> customObjects, Bundle params) {
                if (customObjects.size() == 0) {
                    Toast.makeText(DriverMapMonitor.this, "No se localizó el Código Postal en las Zonas", Toast.LENGTH_SHORT).show();
                    Logger.logMessage(DriverMapMonitor.class, "No se encontró la zona");
                } else {
                    // When several zones share the zip code, only the first returned one is used.
                    String tipoServicio = Utilidades.extractFromCustomObject(customObjects.get(0), "TipoServicio");
                    if(tipoServicio.equals("Ejecutivo")) {
                        tarifaTiempo = Utilidades.extractFromCustomObject(customObjects.get(0), "InfoTarifa");
                    } else {
                        tarifaRadial = Utilidades.extractFromCustomObject(customObjects.get(0), "InfoTarifa");
                    }
                }
            }

            @Override
            public void onError(List<String> errors) {
                Logger.logMessage(DriverMapMonitor.class, "Error al obtener las tarifas por Código Postal: " + errors.toString());
                Toast.makeText(DriverMapMonitor.this, "Error de conexión. Por favor realice una nueva búsqueda", Toast.LENGTH_SHORT).show();
                // Error text mentioning "token", "forbidden" or "need user" is taken as a lost
                // session, so the screen returns STATE_DO_NOTHING and closes.
                if (errors.toString().toLowerCase().contains("token") || errors.toString().toLowerCase().contains("forbidden") || errors.toString().toLowerCase().contains("need user")) {
                    final Intent intent = new Intent();
                    intent.putExtra("activity", App.STATE_DO_NOTHING);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    /**
     * Timed fare: the per-minute rate for the unit times the minutes, raised to that unit's
     * minimum if lower. With the default string a Sedan gets 10 per minute and at least 75, so 5
     * minutes give 75 and 12 give 120; an unknown unit leaves monto unchanged.
     */
    public void calcularMonto(int minutos) {
        String partes[] = tarifaTiempo.split("-");
        String tarifas1[] = partes[0].split("/");
        String tarifas2[] = partes[1].split("/");
        String tipoUnidad = driver.getTipoUnidad();
        if (tipoUnidad.equals("Sedan")) {
            // Integer.parseInt throws NumberFormatException if a zone's InfoTarifa holds decimals
            // in these positions.
            monto = Integer.parseInt(tarifas1[0]) * minutos;
            if (monto < Integer.parseInt(tarifas2[0])) {
                monto = Integer.parseInt(tarifas2[0]);
            }
        } else if (tipoUnidad.equals("Van")) {
            monto = Integer.parseInt(tarifas1[1]) * minutos;
            if (monto < Integer.parseInt(tarifas2[1])) {
                monto = Integer.parseInt(tarifas2[1]);
            }
        } else if (tipoUnidad.equals("Suv")) {
            monto = Integer.parseInt(tarifas1[2]) * minutos;
            if (monto < Integer.parseInt(tarifas2[2])) {
                monto = Integer.parseInt(tarifas2[2]);
            }
        } else if (tipoUnidad.equals("Top")) {
            monto = Integer.parseInt(tarifas1[3]) * minutos;
            if (monto < Integer.parseInt(tarifas2[3])) {
                monto = Integer.parseInt(tarifas2[3]);
            }
        }
    }

    /**
     * The first tick runs synchronously, so crTiempo drops by one as soon as this is called.
     */
    public void comenzarCuentaRegresiva() {
        cuentaRegresiva.run();
    }

    /**
     * Removes the pending tick and marks the countdown as finished for funcion_NavDrawer_out.
     */
    public void finalizarCuentaRegresiva() {
        if (crHandler != null) {
            crHandler.removeCallbacks(cuentaRegresiva);
        }
        isCounterFinished = true;
    }

    /**
     * Marks the static driver as on site, so a recreated screen restores the waiting phase, then
     * broadcasts the arrival text and trip id inside this app's package.
     */
    public void sendDriverArrivedMessages() {
        UserController.staticDriver.setTravelState(TripInfo.TAXI_ON_SITE);
        String passengerId = driver.getCurrentTrip().getPassengerID();
        StringifyArrayList<Integer> userIds = new StringifyArrayList<>();
        userIds.add(Integer.valueOf(passengerId));

        Logger.logMessage(DriverMapMonitor.class, "El trip id enviado es:" + driver.getCurrentTrip().getTripID());
        String tripId = driver.getCurrentTrip().getTripID();
        // The message is the text, twenty line breaks, a comma and the trip id, so a receiver can
        // take the id after the last comma.
        String mensaje = "Tapp Tapp! Tu taxi ha llegado" + "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n" + "," + tripId;
        Logger.logMessage(DriverMapMonitor.class, "Enviando broadcast... " + mensaje);
        Intent broadcast = new Intent();
        broadcast.putExtra(App.SEND_MESSAGE_TO_PASSENGER, mensaje);
        broadcast.setAction(App.SEND_MESSAGE_TO_PASSENGER);
        // setPackage limits delivery to receivers in this app.
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }

    /**
     * Marks the static driver as heading to the destination, so a recreated screen resumes at the
     * end step, then broadcasts "PassengerOnBoard" with the trip id in the same format.
     */
    public void sendPassengerOnBoardMessages() {
        UserController.staticDriver.setTravelState(TripInfo.TOWARDS_DESTINY);
        String passengerId = driver.getCurrentTrip().getPassengerID();
        StringifyArrayList<Integer> userIds = new StringifyArrayList<>();
        userIds.add(Integer.valueOf(passengerId));

        String tripId = driver.getTripID();
        String mensaje = "PassengerOnBoard" + "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n" + "," + tripId;
        Intent broadcast = new Intent();
        broadcast.putExtra(App.SEND_MESSAGE_TO_PASSENGER, mensaje);
        broadcast.setAction(App.SEND_MESSAGE_TO_PASSENGER);
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }

    /**
     * Broadcasts "DriverCancelTrip" with the trip id in the same text-then-comma-then-id format.
     */
    public void sendDriverCancelTripMessages() {
        String parentId = driver.getCurrentTrip().getParentId();
        String tripId = driver.getTripID();
        String mensaje = "DriverCancelTrip" + "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n" + "," + tripId;
        Intent broadcast = new Intent();
        broadcast.putExtra(App.SEND_MESSAGE_TO_PASSENGER, mensaje);
        broadcast.setAction(App.SEND_MESSAGE_TO_PASSENGER);
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }

    /**
     * Only after the reminder has been acknowledged, builds a JSON text by concatenation with the
     * driver's data, current coordinates and the batched points, adds the suggested route to the
     * first three messages, empties the point batch and broadcasts the text inside the app.
     */
    public void sendDriverLocationMessages() {
        // Until enterado is true nothing is sent and the collected points keep building up.
        if(enterado) {
            String messageText;
            String nombre = driver.getName();
            String apellido1 = driver.getFirstLastName();
            String apellido2 = driver.getSecondLastName();
            String driverId = driver.getUserID();
            String movil = driver.getPhoneNumber();
            String licencia = driver.getLicencia();
            String marca = driver.getMarca();
            String modelo = driver.getModelo();
            String placas = driver.getPlacas();
            String pathFoto = driver.getCustomObjectID();
            String apellidos = apellido1 + " " + apellido2;
            Logger.logMessage(DriverMapMonitor.class, "Puntos enviados a passenger:" + currentUbication);
            String ubicationArray = "[";
            // The loop adds a comma after every point and the last one is cut off, so two points
            // give "[{...},{...}]" and no points give "[]".
            if (currentUbication.size() > 0) {
                for (LatLng ubicacion : currentUbication) {
                    ubicationArray += "{\"lat\":\"" + ubicacion.latitude + "\",\"lng\":\"" + ubicacion.longitude + "\"}";
                    ubicationArray += ",";
                }
                int lngQuitar = ubicationArray.length();
                ubicationArray = ubicationArray.substring(0, lngQuitar - 1);
            }
            ubicationArray += "]";
            Logger.logMessage(DriverMapMonitor.class, "Ubication array es:\n" + ubicationArray);
            // The "ID" value is left open here; the branch below closes the quote, either before
            // "RutaSugerida" or on its own.
            messageText = "{\"Header\":\"DriverSendLocation\",\"Nombre\":\"" + nombre + "\",\"Apellidos\":\"" + apellidos + "\",\"Latitud\":\"" + currentLat + "\",\"Longitud\":\"" + currentLon + "\",\"Puntos\":" + ubicationArray + ",\"DriverID\":\"" + driverId + "\",\"Licencia\":\"" + licencia + "\",\"Movil\":\"" + movil + "\",\"Placas\":\"" + placas + "\",\"Marca\":\"" + marca + "\",\"Modelo\":\"" + modelo + "\",\"ID\":\"" + pathFoto;
            // Only the first three messages carry the suggested route; later ones end after the ID
            // field.
            if (firstLocationMessage < 3) {
                String suggestedPath = "[";
                if (driverToPassengerPath != null && driverToPassengerPath.getPoints().size() > 0) {
                    for (LatLng punto : driverToPassengerPath.getPoints()) {
                        suggestedPath += "{\"lat\":\"" + punto.latitude + "\",\"lng\":\"" + punto.longitude + "\"}";
                        suggestedPath += ",";
                    }
                    int lngQuitar = suggestedPath.length();
                    suggestedPath = suggestedPath.substring(0, lngQuitar - 1);
                }
                suggestedPath += "]";
                messageText += "\",\"RutaSugerida\":" + suggestedPath;
                firstLocationMessage++;
            } else {
                messageText += "\"";
            }
            messageText += "}";
            // A new empty list replaces the batch, so each point is sent once.
            currentUbication = new ArrayList<>();
            Intent broadcast = new Intent();
            broadcast.putExtra(App.SEND_MESSAGE_TO_PASSENGER, messageText);
            broadcast.setAction(App.SEND_MESSAGE_TO_PASSENGER);
            broadcast.setPackage(getPackageName());
            sendBroadcast(broadcast);
        }
    }

    /**
     * Handles the texts sent to this screen: "NoInternet" pauses location sending and shows the
     * no-signal dialog, "Reconnected" resumes it and checks whether the trip was cancelled,
     * "close_window" closes the screen, and any other text is treated as a cancellation by the
     * passenger.
     */
    public void showMessage(String message) {
        /* NO INTERNET */

        if (message.compareTo("NoInternet") == 0) {
            // Location sending stops while there is no connection; the dialog is shown only if it
            // is not already open.
            stopRepeatingTask();
            if(noInternetDialog==null) {
                showNoInternetDialog();
            }
        } else if (message.compareTo("Reconnected") == 0) {
            // After reconnecting, checkCanceledTrip reads the trip again, since a cancellation may
            // have been missed while offline.
            startRepeatingTask();
            if(noInternetDialog!=null) {
                noInternetDialog.dismiss();
                noInternetDialog=null;
            }
            checkCanceledTrip();
        } else if (message.compareTo("close_window") == 0) {
            // Closes with STATE_DO_NOTHING, so the caller takes no further step.
            Intent intent = new Intent();
            intent.putExtra("activity", App.STATE_DO_NOTHING);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // Any unrecognised text, including the "Cancelado" sent by checkCanceledTrip, shows
            // the no-penalty cancellation dialog.
            final Dialog dialogoCancelacion = new Dialog(DriverMapMonitor.this);
            dialogoCancelacion.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogoCancelacion.setContentView(R.layout.dialog_general);
            dialogoCancelacion.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // show can fail while the activity is going away; the error is logged and setup goes
            // on with a dialog that is not shown.
            try {
                dialogoCancelacion.show();
            }catch(Exception e) {
                Log.e("WindowLeakded","Quiso mostrarse una ventana durante un cambio de actividad");
            }
            dialogoCancelacion.setCancelable(false);

            TextView contenido = (TextView) dialogoCancelacion.findViewById(R.id.txv_contenido_dialogo);
            Button confirmar = (Button) dialogoCancelacion.findViewById(R.id.btn_confirmar_dialogo);
            Button cancelar = (Button) dialogoCancelacion.findViewById(R.id.btn_cancelar_dialogo);

            contenido.setText("El pasajero ha cancelado el viaje, no se registrará ninguna penalización");

            cancelar.setVisibility(View.GONE);
            confirmar.setText("Continuar");
            // Stops the reminder and acknowledges the trip, so the passenger's cancellation also
            // ends the repeating alert.
            detenerRecordatorio();

            confirmar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogoCancelacion.cancel();
                    isViajePagado = true;
                    cancelar();
                }
            });
        }
    }


    /**
     * Shows the new-trip notice and starts the repeating vibration and sound; "Enterado" stops
     * them, sets enterado so location messages begin, and closes the dialog.
     */
    public void recordatorioDriver() {
        final Dialog dialogoRecordatorio = new Dialog(DriverMapMonitor.this);
        dialogoRecordatorio.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogoRecordatorio.setContentView(R.layout.dialog_general);
        dialogoRecordatorio.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialogoRecordatorio.show();
        dialogoRecordatorio.setCancelable(false);

        TextView contenido = (TextView) dialogoRecordatorio.findViewById(R.id.txv_contenido_dialogo);
        Button confirmar = (Button) dialogoRecordatorio.findViewById(R.id.btn_confirmar_dialogo);
        Button cancelar = (Button) dialogoRecordatorio.findViewById(R.id.btn_cancelar_dialogo);

        contenido.setText("Ha recibido una solicitud de viaje");
        confirmar.setText("Enterado");
        cancelar.setVisibility(View.GONE);
        Logger.logMessage(DriverMapMonitor.class,"El handler loco quiere bailar tatatatata tatata tata :v");
        comenzarRecordatorio();
        confirmar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before detenerRecordatorio, so location messages start even when the
                // reminder handler is null.
                enterado = true;
                detenerRecordatorio();
                StringifyArrayList<Integer> userIds = new StringifyArrayList<>();
                userIds.add(Integer.valueOf(driver.getCurrentTrip().getPassengerID()));
                dialogoRecordatorio.dismiss();
            }
        });
    }

    /**
     * The first alert plays at once; the runnable then repeats every recTiempo milliseconds.
     */
    public void comenzarRecordatorio() {
        recordatorio.run();
    }

    /**
     * Each run vibrates once with patron, plays the prepared sound, and posts itself again after
     * recTiempo; recordatorioHandler must exist before it runs.
     */
    Runnable recordatorio = new Runnable() {
        @Override
        public void run() {
            // A repeat index of -1 plays the pattern once per run; the repetition comes from the
            // handler instead.
            vibrador.vibrate(patron, -1);
            mp.start();
            // Keeps repeating until detenerRecordatorio removes the callbacks.
            recordatorioHandler.postDelayed(recordatorio, recTiempo);
        }
    };

    /**
     * Stops the alert loop, and when the driver is still in the ON_TRAVEL state moves it to
     * TOWARDS_USER and sets the "FIUUUUIII" preference so onStart skips the reminder next time.
     */
    public void detenerRecordatorio() {
        if (recordatorioHandler != null) {
            recordatorioHandler.removeCallbacks(recordatorio);
            enterado = true;
        }
        // The state change and preference save happen once, since after it the travel state is no
        // longer ON_TRAVEL.
        if (driver.getTravelState() == TripInfo.ON_TRAVEL) {
            driver.setTravelState(TripInfo.TOWARDS_USER);
            App.saveSharedPreference(DriverMapMonitor.this, "FIUUUUIII", true);
        }
    }

    /**
     * Offers to settle the trip in cash: "Si" switches the payment method to "Efectivo", marks it
     * paid and runs the passenger and driver updates that lead to the status write; "No" only
     * closes the dialog. The reminder alert also starts.
     */
    public void mostrarAlternativaEfectivo2() {
        final Dialog dialogoAlternativaEfectivo = new Dialog(DriverMapMonitor.this);
        dialogoAlternativaEfectivo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogoAlternativaEfectivo.setContentView(R.layout.dialog_general);
        dialogoAlternativaEfectivo.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialogoAlternativaEfectivo.show();
        dialogoAlternativaEfectivo.setCancelable(false);

        TextView contenido = (TextView) dialogoAlternativaEfectivo.findViewById(R.id.txv_contenido_dialogo);
        Button confirmar = (Button) dialogoAlternativaEfectivo.findViewById(R.id.btn_confirmar_dialogo);
        Button cancelar = (Button) dialogoAlternativaEfectivo.findViewById(R.id.btn_cancelar_dialogo);

        contenido.setText("Ha recibido una solicitud de viaje");
        confirmar.setText("Si");
        cancelar.setText("No");


        comenzarRecordatorio();
        confirmar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogoAlternativaEfectivo.dismiss();
                // Changing formaPago also makes actualizarSaldoDriver add the amount to the cash
                // earnings.
                formaPago = "Efectivo";
                isViajePagado = true;
                aplicarPromoFidelity();
                actualizarSaldoDriver();
            }
        });
        cancelar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogoAlternativaEfectivo.dismiss();
            }
        });
    }

    /**
     * Downloads the current trip from the server, replaces the local trip with it, and treats a
     * set "FechaFinal" as a cancellation by the passenger.
     */
    public void checkCanceledTrip() {
        if(driver.getCurrentTrip()!=null) {
            QBCustomObject customObject = new QBCustomObject("Trip", driver.getCurrentTrip().getTripID().trim());
            QBCustomObjects.getObject(customObject, new QBEntityCallback<QBCustomObject>() {
                @Override
                public void onSuccess(QBCustomObject qbCustomObject, Bundle bundle) {
                    String fechaViajeFinalizado = Utilidades.extractFromCustomObject(qbCustomObject, "FechaFinal");
                    // The local trip is replaced before the check, so later reads see the server's
                    // values whether or not it was cancelled.
                    driver.setCurrentTrip(new TripInfo(qbCustomObject));
                    // extractFromCustomObject returning null for FechaFinal means the trip is
                    // still open.
                    if(fechaViajeFinalizado!=null) {
                        showMessage("Cancelado");
                    }
                }

                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(List<String> list) {
                    Log.e("DriverMapMonitor", "No se pudo descargar el viaje");
                }
            });
        } else {
            Log.e("DriverMapMonitor","No hay Trip en memoria");
        }
    }
    /**
     * Sends the trip id, the end time, the final and base amounts and the payment status as JSON
     * to a remote endpoint; a reply containing "Finalizado" shows the closing dialog, and any
     * other reply closes the progress dialog and shows an error toast.
     */
    private void invocarLambdaFinalizacion() {
        try {
            JSONObject jsonFinalizar = new JSONObject();
            // The trip id is read from UserController.staticDriver, not from the driver field.
            jsonFinalizar.put("tripID", UserController.staticDriver.getCurrentTrip().getTripID());

            // setLenient(false) only affects parsing; here the formatter only writes the current
            // time as day/month/year.
            DateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            dateFormatter.setLenient(false);
            Date today = new Date();
            jsonFinalizar.put("fechaFinal", dateFormatter.format(today));
            // Utilidades.getMontoTotal derives the final amount from the payment method and monto.
            montoFinal = Utilidades.getMontoTotal(formaPago, monto);

            jsonFinalizar.put("montoFinal", montoFinal);
            jsonFinalizar.put("monto", monto);
            if (isViajePagado) {
                jsonFinalizar.put("validacionPagado", "Pagado");
            } else {
                jsonFinalizar.put("validacionPagado", "Pendiente");
            }

            Logger.logMessage(DriverMapMonitor.class, "Enviando a Lambda:" + jsonFinalizar.toString());

            Connection connection = new Connection();
            connection.onRequestListener(new Connection.Request() {
                @Override
                public void onRequestReady(String data) {
                    Logger.logMessage(DriverMapMonitor.class,"Lambda regresó el json:\n"+data);
                    // Any reply that contains the word "Finalizado" counts as success; the screen
                    // stays open until the closing dialog finishes it.
                    if (data.contains("Finalizado")) {
                        mostrarMensajeFinalizacion();
                    } else {
                        Logger.logMessage(DriverMapMonitor.class, "Error en lambda de finalización");
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        Toast.makeText(DriverMapMonitor.this, "No ha sido posible finalizar el viaje, revise su conexión a Internet", Toast.LENGTH_LONG).show();
                    }
                }
            });
            // The request body is the JSON text built above; the reply arrives in the listener
            // registered before this call.
            final String endPoint = "https://lambda.api.example/pv3/finalizarviaje";
            connection.requestURLConnect(jsonFinalizar.toString(), endPoint);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
