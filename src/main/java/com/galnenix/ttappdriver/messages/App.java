/*
 * Holds the process-wide state of the app: the signed-in user, driver, billing and trip objects,
 * settings strings, and a table of up to 40 trip group-chat slots. It also logs in to the
 * QuickBlox chat and sends trip messages through it. onCreate stores the single instance and
 * configures QuickBlox. startSessionCheckHandler then calls loginToChat every 30 seconds, and the
 * connectivity receiver calls it again when a network returns; isLoggingToChat and dialogLoading
 * are shared by these paths and the general dialog. Outgoing trip messages are plain text built
 * from user data and address preferences, sent as private chat messages and as push events.
 * Dialogs, sounds and the login callback rely on contexto, so setContexto must run before them.
 */
package com.galnenix.ttappdriver.messages;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.QBSettings;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.messages.QBMessages;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.messages.model.QBNotificationType;
import com.quickblox.messages.model.QBPushType;
import com.quickblox.users.model.QBUser;
import com.galnenix.ttappdriver.R;
import com.galnenix.ttappdriver.activities.DriverMapMonitor;
import com.galnenix.ttappdriver.activities.DriverTripList;
import com.galnenix.ttappdriver.activities.Logger;
import com.galnenix.ttappdriver.core.GroupChatManagerImpl;
import com.galnenix.ttappdriver.core.PrivateChatManagerImpl;
import com.galnenix.ttappdriver.objects.ConektaClientFromJSON;
import com.galnenix.ttappdriver.objects.DriverInfo;
import com.galnenix.ttappdriver.objects.FacturacionInfo;
import com.galnenix.ttappdriver.objects.TripInfo;
import com.galnenix.ttappdriver.objects.UserInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

/**
 * There is a single instance per process, reached through getInstance; most fields are public so
 * other code reads and writes them directly.
 */
public class App extends Application
{
	/**
	 * Preferences file holding the "storeUser" key that retrieveStoredUser reads to decide whether
	 * a passenger was kept signed in.
	 */
	public static final String UserPrefsFile = "UserPrefsFile";
	/**
	 * Preferences file holding the "storeDriver" key, checked when no stored passenger decides the
	 * mode.
	 */
	public static final String DriverFile = "DriverFile";
	/**
	 * sendAskForTripMessages opens this file by the literal name rather than through this
	 * constant, so a rename must be made in both places.
	 */
	public static final String USER_ORI_INFO = "UserOrigenFile";
	public static final String USER_DEST_INFO = "UserDestinoFile";
	private static final String TAG = "TAPPTAXI TAG";
	/**
	 * Assigned in initApplication; getInstance returns null until onCreate has run.
	 */
	private static App instance;
	/**
	 * Set to "" at start-up so the equals calls in retrieveUser, saveUser and setStoreUserValue
	 * never run on null; retrieveStoredUser sets "Passenger" or "DriverList".
	 */
	private String AppMode;
	/**
	 * Holds "Passenger", "Driver" or null, as last passed to setStoreUserValue.
	 */
	private String storeUser = null;
	public UserInfo USER_INFO;
	public DriverInfo DRIVER_INFO;
	public FacturacionInfo FACTURACION_INFO;
	public ConektaClientFromJSON CLIENTE_GLOBAL;
	private int totalPromoImages = 0;
	public Bitmap promoImages[];
	/**
	 * Forty trip slots. [i][0][0] is the room name, [i][0][1] the last cost text, [i][1][0] the
	 * passenger id, and [i][1][1] the marker read by joinToGroupChatWithName. An index outside
	 * 0..39 throws ArrayIndexOutOfBoundsException.
	 */
	private String arrGroupChatsInfo[][][] = new String[40][2][2];
	public TripInfo TRIP_INFO;
	private boolean onTrip;
	public QBChatService chatService;
	public PrivateChatManagerImpl privateChatManagerImpl = null;
	/**
	 * Guard shared by sessionChecker and the general dialog's confirm button, so a second login
	 * does not start while one waits for its callback.
	 */
	public boolean isLoggingToChat;
	public boolean isServicioSet;
	
	public String tarifaRadial;
	public String tarifaTiempo;
	public String formaPago;
	public String promoNewAccount;
	public String promoFidelity;
	public String promoRecommendation;
	public String tcComissionRank;
	public String CodigoPostalPeticion;
	public String Municipio;
	public boolean driverBusy = false;
	public boolean isNewTrip;
	public String tipoServicio;
	public String tipoUnidad;
	private DriverTripList driverTripList;
	public GroupChatManagerImpl groupChatManagerImplTrip = null;
	public boolean isMobileConnected;
	public boolean isWiFiConnected;
	/**
	 * Filled by setOnTrip(boolean, String) from the first slot whose passenger id matches;
	 * selectedTripIndex starts at 0.
	 */
	String passengerIdOfTrip;
	int selectedTripIndex;
	public void setMunicipio(String aMunicipio) 
    {
		Municipio = aMunicipio;
    } 
	
	public void setIsServicioSet(boolean aIsServicioSet) 
    {
		isServicioSet = aIsServicioSet;
    } 
	
	public void setFormaPago(String aFormaPago) 
    {
		formaPago = aFormaPago;
    }
	
	public void setTipoUnidad(String aUnidad) 
    {
		tipoUnidad = aUnidad;
    }
	
	public boolean isServicioSet()
	{
		return isServicioSet;
	}
	
	public String getMunicipio()
	{
		return Municipio;
	}
	
	public String getFormaPago()
	{
		return formaPago;
	}
	
	public String getTipoUnidad()
	{
		return tipoUnidad;
	}
	
	/**
	 * Used to build every dialog, and its toString is read in the login success callback, so it
	 * must be set before either runs.
	 */
	public Context contexto;
	
	public Context getContexto()
	{
		return contexto;
	}
	
	public void setContexto(Context aContexto)
	{
		contexto = aContexto;
		// Logging the argument means a null context throws NullPointerException here.
		Log.i("CONTEXTO",aContexto.toString());
	}
	
	public String getCodigoPostalPeticion()
	{
		return CodigoPostalPeticion;
	}
	
	public void setCodigoPostalPeticion(String aCP)
	{
		CodigoPostalPeticion = aCP;
	}
	
	public QBUser qbUser;
	public QBUser qbUser()
	{
		return qbUser;
	}
	
	public void setQbUser(QBUser aQBUser)
	{
		// Assigns only while qbUser is still null; after that, later calls leave it unchanged, and
		// loginToChat refills the same object's id, login and password.
		if(qbUser == null)
		{
			qbUser = aQBUser;
		}
	}
	
	/**
	 * On each received broadcast, checks the active network. When connected, it closes the
	 * no-internet dialog and starts a chat login; otherwise it shows a toast and the no-internet
	 * dialog.
	 */
	private class ConectivityChangeReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// DEBUG intent received
			debugIntent(intent, "BROADCASTRECEIVER");
			
			// Besides the result, this call updates isWiFiConnected and isMobileConnected.
			if (App.this.isAppConnectedToNetwork())
			{
				Log.i("CONECTIVITY", "La aplicación está conectada a una red");
				if (dialogoNoInternet != null)
				{
					dialogoNoInternet.dismiss();
				}
				// Unlike sessionChecker, this path does not set isLoggingToChat before the call,
				// and the boolean result is ignored.
				loginToChat(); //Se hace login al chat en cuanto se tenga red de internet disponible.
			}
			else
			{
				Log.e("CONECTIVITY",
						"La aplicación no cuenta con conexión a internet");

				Toast.makeText(getApplicationContext(),
						"Desconectado de Internet", Toast.LENGTH_LONG).show();
				mostrarDialogoNoInternet();
			}
		}

		// DEBUG what intent was received
		private void debugIntent(Intent intent, String tag)
		{
			// Logs at verbose level only: action, component, then every extra as key and value, or
			// "no extras".
			Log.v(tag, "action: " + intent.getAction());
			Log.v(tag, "component: " + intent.getComponent());
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				for (String key : extras.keySet())
				{
					Log.v(tag, "key [" + key + "]: " + extras.get(key));
				}
			}
			else
			{
				Log.v(tag, "no extras");
			}
		}

		// GET INTERNET ACCESS
		public boolean hasInternetAccess(Context context)
		{
			// Returns true only when the endpoint answers 204 with an empty body, so a redirect or
			// any page with content gives false. An IOException is logged and also gives false.
			try
			{
				HttpURLConnection urlc = (HttpURLConnection) (new URL(
						"http://clients3.google.com/generate_204")
						.openConnection());
				urlc.setRequestProperty("User-Agent", "Android");
				urlc.setRequestProperty("Connection", "close");
				// Only the connect step is limited, to 1500 ms; no read timeout is set, so reading
				// the response uses the default.
				urlc.setConnectTimeout(1500);
				urlc.connect();
				// Response 204 is succes
				return (urlc.getResponseCode() == 204 && urlc.getContentLength() == 0);
			}
			catch (IOException e)
			{
				Log.e("BROADCASTRECEIVER", "Error checking internet connection", e);
			}
			return false;
		}
	}


    /**
     * Selects the sound in playSoundOfMessage; kPassengerOnBoardMessageType has no case there, so
     * it plays nothing.
     */
    public enum Enum_MessageType
    {
    	kAskForTripMessageType,
    	kDriverSendCostMessageType,
    	kSelectDriverMessageType,
    	kDriverLocationMessageType,
    	kPassengerCancelTripMessageType,
    	kDriverArrivedMessageType,
    	kDriverCancelTripMessageType,
    	kPassengerOnBoardMessageType, //NO EJECUTA ALERTAS DE SONIDO
    	kFinishTripMessageType
    }
    
    /**
     * loginToChat compares the mode field with DriverMode; any other value, including null, takes
     * the passenger path.
     */
    public enum Enum_AppMode
    {
    	PassengerMode,       
    	DriverMode
    }
	
	public static App getInstance() 
	{
	      // Null before onCreate has run initApplication.
	      return instance;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		initApplication();
	}

	private void initApplication()
	{
		// Set first so getInstance works for anything created later in this method.
		instance = this;

		// QuickBlox settings must be configured before any chat or messages call in this class
		// runs.
		QBSettings.getInstance().fastConfigInit(
		        "QB_APP_ID_PLACEHOLDER", "QB_AUTH_KEY_PLACEHOLDER", "QB_AUTH_SECRET_PLACEHOLDER");
		 
		AppMode = "";
		 USER_INFO = new UserInfo(getApplicationContext());
		 FACTURACION_INFO = new FacturacionInfo();
	}
	
	/**
	 * isAppConnectedToNetwork sets only the flag of the connected type and does not clear the
	 * other. After a switch from Wi-Fi to mobile both can be true until this reset.
	 */
	public void initNetworkFlags()
	{
		isWiFiConnected = false;
		isMobileConnected = false;
	}
	
	/**
	 * Example: an active Wi-Fi network that is connected sets isWiFiConnected and returns true. No
	 * active network, or one that is not connected, clears both flags and returns false.
	 */
	public boolean isAppConnectedToNetwork()
	{
	    ConnectivityManager connManager=
	        (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    NetworkInfo info=connManager.getActiveNetworkInfo();
	    
	    if(info != null)
	    {
	    	if (info.isConnected())
	    	{
		    	if(info.getType()==ConnectivityManager.TYPE_WIFI)
		    	{
		    		isWiFiConnected = true;
		    	}
		    	else if(info.getType()==ConnectivityManager.TYPE_MOBILE)
		    	{
		    		isMobileConnected = true;
		    	}
		        
	            return true;
	        }
	    	else
    		{
	            isWiFiConnected = false;
	            isMobileConnected = false;
	            return false;
    		}                         
	    }
	    else
    	{

            isWiFiConnected = false;
            isMobileConnected = false;

	    	return false;
    	}
	}
	
	/**
	 * The chat service is created once per process; later calls reuse the existing instance.
	 */
	public void initChat()
	{
		QBChatService.setDebugEnabled(true);
		
		{
			//Si es la primera vez que se loguea se crea el servicio
			//De lo contrario se utiliza el servicio que ya se había creado
			if(!QBChatService.isInitialized())
			{
				QBChatService.init(this);
			}
			chatService = QBChatService.getInstance();
		}
		Logger.logMessage(this.getClass(),"entrando a initChat");
	}
	
	/**
	 * Returns true when a login request was handed to the chat service or a session is already
	 * active, so true does not mean the login succeeded. It returns false when no login name is
	 * found or login threw. Every synchronous exit clears isLoggingToChat; when a request is sent,
	 * the callbacks clear it.
	 */
	public boolean loginToChat()
	{
		Logger.logMessage(this.getClass(),"Entrando a createChat");
		
		if(chatService == null)
			initChat();
		
		if (!chatService.isLoggedIn())
		{
			Log.i("CHAT","Chat no está logueado, si hay intentos disponibles, comenzará el logueo");
	        
			if(qbUser == null)
			{
				Log.i("CHAT","Recreando QBUser");
				// setQbUser takes effect here because qbUser is null at this point.
				setQbUser(new QBUser());
			}
				
			// In driver mode no credentials are filled in, so the login uses whatever qbUser
			// already holds.
			if(mode==Enum_AppMode.DriverMode)
			{ 
					Log.i("CHAT", "El usuario es un operador");
					//hacer algo aquí si se va a utilizar chat en operadores
				}
				else
				{
					Log.i("CHAT", "El usuario es un pasajero");
					// parseInt throws NumberFormatException for a null or non-numeric user id.
					// This is outside the try, so the exception reaches the caller; sessionChecker
					// catches it and clears the flag.
					qbUser.setId(Integer.parseInt(USER_INFO.getUserId()));
					qbUser.setLogin(USER_INFO.getUsernameCompleto());
		        	qbUser.setPassword(USER_INFO.getPasswordCompleto());
		        	
		        	// Falls back to the stored "username" and "password" preferences when the
		        	// in-memory user info has none.
		        	if(qbUser.getLogin() == null)
		        		qbUser.setLogin(com.galnenix.ttappdriver.activities.App.getStringSharedPreference(this,"username"));
		        	
		        	if(qbUser.getPassword() == null)
		        		qbUser.setPassword(com.galnenix.ttappdriver.activities.App.getStringSharedPreference(this,"password"));
		        	
		        	// Only a missing login name aborts; a null password still goes on to the login
		        	// attempt.
		        	if(qbUser.getLogin() == null)
		        	{
		        		Logger.logMessage(this.getClass(),"No hay un password almacenado, abortando...");
						isLoggingToChat = false;
						return false;
		        	}
		        	
		        	Logger.logMessage(this.getClass(),"El id seteado es:" + qbUser.getId());
		        	Logger.logMessage(this.getClass(),"El usuario seteado es:" + qbUser.getLogin());
		        	Logger.logMessage(this.getClass(),"El password ha sido seteado");

				}
			
			
			try
			{
					Log.i("CHAT", "Intentando hacer login al Chat");
					
					if(qbUser == null)
		        	{
		        		Logger.logMessage(this.getClass(),"qbuser is null, abortando...");
						isLoggingToChat = false;
						return false;
		        	}
					
					// Login is asynchronous: the callbacks run later, and each clears
					// isLoggingToChat and closes dialogLoading if one was shown.
					chatService.login(qbUser, new QBEntityCallbackImpl()
					{
						@Override
						public void onSuccess() {
							//Podría aprovecharse para mostrar un mensaje en el main sobre la conexión con success.
							Log.i("CHAT","Logueo exitoso");
							isLoggingToChat = false;
							if (dialogLoading != null) dialogLoading.dismiss();
							
							// contexto must be set by now; the branches only test the lowercased
							// text of its toString.
							if(contexto.toString().toLowerCase().contains("homeactivity"))
							{
							}
							else if (contexto.toString().toLowerCase().contains("drivertriplist"))
							{
							}
							else if (contexto.toString().toLowerCase().contains("mapamonitoreodriver"))
							{
							}
							else if (contexto.toString().toLowerCase().contains("mapamonitoreo"))
							{
							}
							
						}

						@Override
						public void onError(List errors) {
							isLoggingToChat = false;
							if (dialogLoading != null) dialogLoading.dismiss();
							
							// OCURRIÓ UN ERROR AL INICIAR SESIÓN EN EL CHAT.
							Log.e("CHAT","Error al iniciar el chat: " + errors.toString());
						}
					});
					
					// True here means only that the request was sent.
					return true;
		        	
			} catch (Exception e)
			{
				// A synchronous failure clears the flag and falls through to the final return
				// false.
				isLoggingToChat = false;
				e.printStackTrace();
			}
		}
		else
		{
			// With a session already active, the flag is cleared and no request is sent.
			Log.i("CHAT","La sesión de chat está activa");
			isLoggingToChat = false;
			return true;
		}
		// Reached only after login threw: no login is under way.
		return false;
	}
	
	private void retrieveStoredUser()
    {
		// A stored passenger takes precedence; otherwise DriverFile's "storeDriver" value decides.
		// setAppMode must run before setStoreUserValue, because that method branches on AppMode.
		// When "storeUser" holds anything other than "Passenger", "storeDriver" must exist,
		// because equals is then called on it directly.
		@SuppressWarnings("static-access")
		SharedPreferences settings = getSharedPreferences(UserPrefsFile, MODE_PRIVATE);
                    
		String storedUserPass = settings.getString("storeUser", null);
		if(storedUserPass != null)
		{
			if(storedUserPass.equals("Passenger"))
			{
				setAppMode("Passenger");
				
				USER_INFO.setStoreUser(true);
				this.setStoreUserValue("Passenger");
				retrieveUser();
			}
			else
			{
				@SuppressWarnings("static-access")
				SharedPreferences DriverSettings = getSharedPreferences(DriverFile, MODE_PRIVATE);
				storedUserPass = DriverSettings.getString("storeDriver", null);
				if(storedUserPass.equals("Driver"))
				{
					setAppMode("DriverList");
					this.setStoreUserValue("Driver");
					retrieveUser();
				}
				else
				{
					this.setStoreUserValue(null);
				}
			}
		}
		else
		{
			@SuppressWarnings("static-access")
			SharedPreferences DriverSettings = getSharedPreferences(DriverFile, MODE_PRIVATE);
			storedUserPass = DriverSettings.getString("storeDriver", null);
			if(storedUserPass != null)
			{
				if(storedUserPass.equals("Driver"))
				{
					setAppMode("DriverList");
					this.setStoreUserValue("Driver");
					retrieveUser();
				}
				else
				{
					this.setStoreUserValue(null);
				}
			}
			else
			{
				this.setStoreUserValue(null);
			}
		}
    }
	
	public boolean retrieveUser()
    {
		// In any mode other than "Passenger", returns true without loading anything.
		if (AppMode.equals("Passenger"))
		{
			return USER_INFO.retrieveUser();
		}
		else 
		{
			return true;
		}
    }
	
	public void saveUser()
    {
		// Only passenger data is saved; other modes do nothing.
		if (AppMode.equals("Passenger"))
		{
			USER_INFO.saveUser();	
		}
    }
	
	public int getAppVersion()
	{
		PackageInfo pInfo;
		try
		{
			pInfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			return pInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// The lookup failure is rethrown unchecked, so callers receive a RuntimeException
			// instead of a checked exception.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	public String getStoreUserValue()
    {
        return storeUser;
    }
	
	public void setStoreUserValue(String aStoreUserValue)
    {
		// Reads AppMode, so the mode must be set first. Example: "Driver" with AppMode
		// "DriverList" erases the stored user and clears the in-memory user info. A null value
		// erases the stored user but keeps the in-memory data.
		if(aStoreUserValue!= null)
		{
			if(AppMode.equals("Passenger"))
			{
				USER_INFO.storeUser();
			}
			else
			{
				USER_INFO.erraseStoredUser();
				USER_INFO.clear();
			}
		}
		else
		{
			USER_INFO.erraseStoredUser();
		}
        
        storeUser = aStoreUserValue;
    }
	
	public String getAppMode()
    {
        return AppMode;
    }
	
	public void setAppMode(String aAppMode)
    {
        AppMode= aAppMode;
    }
	
	public int getTotalPromoImages()
    {
        return totalPromoImages;
    }
	
	public void setTotalPromoImages(int aTotalPromoImages)
    {
        totalPromoImages = aTotalPromoImages;
    }
	
	public void initializePromoImagesArray(int aTotalPromoImages)
	{
		// Replaces any earlier array with a new one full of null entries; a negative count throws
		// NegativeArraySizeException.
		promoImages = new Bitmap[aTotalPromoImages];
		setTotalPromoImages(aTotalPromoImages);
	}
	
	/**
	 * Null until assigned; loginToChat treats every value except DriverMode as the passenger case.
	 */
	public Enum_AppMode mode;
	public void createGroupChatManagerAndUpdateDriverListObject(final DriverTripList anActivity)
    {

		// Both this method and createGroupChatManagerForRetrievedTrip share
		// privateChatManagerImpl. Whichever runs first constructs it; later calls only rebind the
		// given activity.
		if(privateChatManagerImpl == null)
		{
			privateChatManagerImpl = new PrivateChatManagerImpl(anActivity,this);
		}
		else
		{
			privateChatManagerImpl.setDriverTripList(anActivity);
		}
    }
	
	public void createGroupChatManagerForRetrievedTrip(final DriverMapMonitor anActivity)
    {

		if(privateChatManagerImpl == null)
		{
			privateChatManagerImpl = new PrivateChatManagerImpl(anActivity,this);
		}
		else
		{
			privateChatManagerImpl.setDriverMapMonitor(anActivity);
		}
    }
	
	public void joingToGroupChatOfPassengerGroupChatManager(String aGroupChat)
	{
	}
	
	public String createTripGroupChatManagerWithInfoForGroupChat(String aTripId, String idDriver)
    {		
			String idPassenger = USER_INFO.getUserId();
			String privateGroupChatNameStr = com.galnenix.ttappdriver.activities.App.QB_APP_ID_Str + "_" + aTripId + idDriver + idPassenger + "@muc.chat.quickblox.com";
			// Always replaces the trip manager, unlike createTripGroupChatManager, which creates
			// one only when none exists.
			groupChatManagerImplTrip = new GroupChatManagerImpl();
	        
			return privateGroupChatNameStr;
    }
	
	public void createTripGroupChatManager()
    {
		if(groupChatManagerImplTrip == null)
		{
			groupChatManagerImplTrip = new GroupChatManagerImpl();
		}
    }
	
	public void joinToTripGroupChat(String aGroupChat)
	{
		    	// groupChatManagerImplTrip must already exist, or this throws
		    	// NullPointerException; both callbacks ignore the outcome.
		    	groupChatManagerImplTrip.joinGroupChat(aGroupChat,new QBEntityCallbackImpl() {
             		@Override
             		public void onSuccess() {
             		}

             		@Override
             		public void onError(List list) {
             		}
             	});
	}
	
	public void addGroupChatToArrrayWithName(String aGroupChat, final DriverTripList anActivity, int aAddIndex, String aPassengerId)
	{
		// Overwrites whatever the slot held and clears its marker, so joinToGroupChatWithName
		// returns false for the slot until [1][1] is set.
		arrGroupChatsInfo[aAddIndex][0][0] = aGroupChat;
		
		arrGroupChatsInfo[aAddIndex][1][0] = aPassengerId;
		arrGroupChatsInfo[aAddIndex][1][1] = null;
		
		joinToGroupChatWithName(aGroupChat,aAddIndex);
	}
	
	/**
	 * Indica si la sala de chat en el índice dado está activa
	 * @param aGroupChat
	 * @return
	 */
	public boolean joinToGroupChatWithName(String aGroupChat,final int aAddIndex )
	{
		// Only reads the slot: the result is whether its [1][1] entry holds a value.
		if(arrGroupChatsInfo[aAddIndex][1][1] != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean sendCostToGroupChatWithName(String aMessageWithCost,final int aAddIndex)
	{
		// The cost text is recorded before branching, so it stays in the slot whichever branch
		// runs. The result is true only when the slot's marker is set.
		arrGroupChatsInfo[aAddIndex][0][1] = aMessageWithCost;
		
		if(arrGroupChatsInfo[aAddIndex][1][1] != null)
		{
			QBChatMessage chatMessage = new QBChatMessage();
			chatMessage.setBody(aMessageWithCost);
			return true;
		}
		else
		{
			String aGroupChat = arrGroupChatsInfo[aAddIndex][0][0];
			
			joinToGroupChatWithName(aGroupChat,aAddIndex);
			return false;
		}
	}
	
	public void setOnTrip(boolean onTrip, String idPassenger)
	{
		// Searches all 40 slots in order and keeps the first match; a null idPassenger throws
		// NullPointerException at the first equals.
		this.onTrip = onTrip;
		
		// Empty slots never match. If nothing matches, passengerIdOfTrip and selectedTripIndex keep
		// their previous values.
		for (int i = 0; i < 40; i++)
		{
			if(idPassenger.equals(arrGroupChatsInfo[i][1][0]))
			{
				passengerIdOfTrip = idPassenger;
				selectedTripIndex = i;
				break;
			}
			
		}
		
		// Runs after the search because it skips the slot at selectedTripIndex.
		sendMessageCancelingCost();
	}
	
	public void setOnTrip(boolean onTrip)
	{
		this.onTrip = onTrip;
	}
	
	public boolean getOnTrip()
	{
		return onTrip;
	}
	
	public void sendMessageCancelingCost()
	{
		for (int i = 0; i < 40; i++)
		{
			if (i != selectedTripIndex)
			{
			}
		}
	}
	

	
	public void sendMessageRejectingTrip(String idPassenger, String aTripId, String aId)
	{
		QBChatMessage chatMessage = new QBChatMessage();
		String messageToChat;
		
		for (int i = 0; i < 40; i++)
		{

		}
		// Example: trip "15" and id "3" give "ConductorOcupado,15,3", sent as a push event to the
		// single passenger id in the development environment.
		messageToChat = "ConductorOcupado" + "," + aTripId + "," + aId;
		
		chatMessage.setBody(messageToChat);
		QBEvent qbEvent = new QBEvent();
		qbEvent.setNotificationType(QBNotificationType.PUSH);
		qbEvent.setEnvironment(QBEnvironment.DEVELOPMENT);

		//Setup an event message
		qbEvent.setMessage(messageToChat);

		//Create StringifyArrayList with user ids for 'unicast' sending type
		StringifyArrayList<Integer> userIds = new StringifyArrayList<Integer>();
		// idPassenger must be a decimal integer, or valueOf throws NumberFormatException before
		// any event is created.
		userIds.add(Integer.valueOf(idPassenger));
		qbEvent.setUserIds(userIds);

		QBMessages.createEvent(qbEvent, new QBEntityCallbackImpl<QBEvent>() {
		    
		    @Override
		    public void onSuccess(QBEvent qbEvent, Bundle args)
		    {
		    }

		    @Override
		    public void onError(List<String> errors) {
		    }
		});
	}
	
	public void sendPrivateChatNotification(String messageToChat,
			String idsString, ArrayList<Integer> occupantIDs, String privateChatName)
	{
		// With an occupant list, one message goes to each id in it. With null, idsString must be a
		// single numeric id. Every message carries the notification type "1", the room name, the
		// id string, a short name and the send time.
		QBChatService chatsvc = QBChatService.getInstance();
		
		if (occupantIDs != null)
		{
			for (Integer userId : occupantIDs)
			{

				QBChatMessage chatMessage = new QBChatMessage();
				chatMessage.setBody(messageToChat);
				// Add custom parameters to the message
				chatMessage.setProperty("notification_type", "1"); // Significa
																	// que es
																	// notificación
																	// push
				chatMessage.setProperty("room_jid", privateChatName);
				chatMessage.setProperty("occupants_ids", idsString);
				
				String mystring = privateChatName;
	            mystring = mystring.replace("@muc.chat.quickblox.com","");
				chatMessage.setProperty("name", mystring);
				
				// The pattern gives day, month, four-digit year, then hour, minute and second, all
				// separated by dots.
				String sentDate = (new Time()).format("%d.%m.%Y %H.%M.%S");
				chatMessage.setProperty("date_sent", ""+ sentDate);

				// An existing private chat with this user is reused; one is created only when none
				// exists.
				QBPrivateChat aAskedNewChat = chatsvc.getPrivateChatManager().getChat(userId);

				if (aAskedNewChat == null)
				{
					aAskedNewChat = chatsvc.getPrivateChatManager().createChat(
							userId, null);
				}

				// Send failures are dropped per recipient, so one failure does not stop the loop.
				try
				{
					aAskedNewChat.sendMessage(chatMessage);
				} catch (Exception e)
				{
				}
			}
		}
		else
		{
			QBChatMessage chatMessage = new QBChatMessage();
			chatMessage.setBody(messageToChat);
			// Add custom parameters to the message
			chatMessage.setProperty("notification_type", "1"); // Significa que
																// es
																// notificación
																// push
			chatMessage.setProperty("room_jid", privateChatName);
			chatMessage.setProperty("occupants_ids", idsString);

			String mystring = privateChatName;
            mystring = mystring.replace("@muc.chat.quickblox.com","");
            
            chatMessage.setProperty("name", mystring);
            
            String sentDate = (new Time()).format("%d.%m.%Y %H.%M.%S");
			
            chatMessage.setProperty("date_sent", ""+ sentDate);

			// With no list, idsString is parsed as one id: "7" works, "7,9" throws
			// NumberFormatException outside the try.
			QBPrivateChat aAskedNewChat = chatsvc.getPrivateChatManager().getChat(Integer.parseInt(idsString));

			if (aAskedNewChat == null)
			{
				aAskedNewChat = chatsvc.getPrivateChatManager().createChat(
						Integer.parseInt(idsString), null);
			}

			try
			{
				aAskedNewChat.sendMessage(chatMessage);
			} catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Sends a GCM push, in the development environment, to every id in occupantIDs. The payload
	 * map holds the text under "data.message" and a fixed "data.type"; success and failure are
	 * only logged.
	 */
	public void sendPushNotificationWithMessage(String aMessage, StringifyArrayList<Integer> occupantIDs)
	{
		Logger.logMessage(App.class, "Ids:" + occupantIDs);
		
			QBEvent qbEvent = new QBEvent();
			qbEvent.setUserIds(occupantIDs);
			qbEvent.setEnvironment(QBEnvironment.DEVELOPMENT); 
			qbEvent.setNotificationType(QBNotificationType.PUSH);
			qbEvent.setPushType(QBPushType.GCM); //GCM para Android 
	
		  
		  //Create a message (any structure) to send a Push
		  HashMap<String, String> data = new HashMap<>();
		  data.put("data.message", aMessage);
		  data.put("data.type", "welcome message");
		  
		  qbEvent.setMessage(data);
		  
		  //Send a Push
		  QBMessages.createEvent(qbEvent, new QBEntityCallbackImpl<QBEvent>() {
		      @Override
		      public void onSuccess(QBEvent qbEvent, Bundle args) {
		    	   Logger.logMessage(App.class,"Push enviada correctamente" + qbEvent.getGSMMessage() + "," + qbEvent.getMessage());
		      }
		  
		  
		      @Override
		      public void onError(List<String> errors) {
		    	   Logger.logMessage(App.class,"La push no pudo ser enviada :" + errors);
		      }
		  });
	}
	
	public void passengerSendChatMessage(String aMessageToChat, GroupChatManagerImpl aGroupChatImplementation)
	{
		// Only XMPP and Smack exceptions are caught and logged; a null manager throws
		// NullPointerException to the caller.
		QBChatMessage chatMessage = new QBChatMessage();
		chatMessage.setBody(aMessageToChat);
		try
		{
			aGroupChatImplementation.sendMessage(chatMessage);
		} catch (XMPPException e)
		{
			Log.e(TAG, "failed to send a message", e);
		} catch (SmackException sme)
		{
			Log.e(TAG, "failed to send a message", sme);
		}
	}
	
	public void sendAskForTripMessages(String GroupChat, StringifyArrayList<Integer> occupants)
	{
		// Collects the passenger's name, ids and phone, plus origin and destination from the two
		// address preference files. It builds one brace-wrapped text of key:"value" pairs and
		// sends it to every occupant as private chat messages and as a push. A missing preference
		// appears as the word null, through string concatenation.
		String nombre;
		String apellidos;
		String username;
		String nombreApellidos;
		String calleOrigen=null;
		String numeroOrigen=null;
		String coloniaOrigen=null;
		String localidadOrigen=null;
		String referenciaOrigen=null;
		String completeAddressOrigen;
		String latOri=null;
		String lonOri=null;
		String calleDestino=null;
		String numeroDestino=null;
		String coloniaDestino=null;
		String localidadDestino=null;
		String referenciaDestino=null;
		String completeAddressDestino;
		String latDes=null;
		String lonDes=null;
		String idPassenger;
		String passengerMovil;
		String jsonMessage;
		
		// PASSENGERMODE
		nombre = USER_INFO.getNombre();
		apellidos = USER_INFO.getApellidos();
		username = USER_INFO.getUsername();
		nombreApellidos = nombre + " " + apellidos;

		// Same file names as USER_ORI_INFO and USER_DEST_INFO, written as literals.
		SharedPreferences settingsUserOri = this.getSharedPreferences("UserOrigenFile", MODE_PRIVATE);
		calleOrigen = settingsUserOri.getString("calle", null);
		numeroOrigen = settingsUserOri.getString("numero", null);
		coloniaOrigen = settingsUserOri.getString("colonia", null);
		localidadOrigen = settingsUserOri.getString("localidad", null);
		referenciaOrigen = settingsUserOri.getString("referencia", null);
		completeAddressOrigen = 
		"Calle:" + calleOrigen + ", " 
      + "Numero: " + numeroOrigen + ", "
      + "Colonia: " + coloniaOrigen + ", "
      + "Municipio: " + localidadOrigen + ", " 
	  + "Referencia: " + referenciaOrigen + " ";
		latOri = settingsUserOri.getString("latOri", null);
		lonOri = settingsUserOri.getString("lonOri", null);
		
		SharedPreferences settingsUserDes = this.getSharedPreferences("UserDestinoFile", MODE_PRIVATE);
		calleDestino = settingsUserDes.getString("calle", null);
		numeroDestino = settingsUserDes.getString("numero", null);
		coloniaDestino = settingsUserDes.getString("colonia", null);
		localidadDestino = settingsUserDes.getString("localidad", null);
		referenciaDestino = settingsUserDes.getString("referencia", null);
		completeAddressDestino = 
	 		"Calle: " + calleDestino + ", " + "Número: " + numeroDestino + ", " + "Colonia: " + coloniaDestino + ", "
	      + "Municipio: " + localidadDestino + ", " + "Referencia: " + referenciaDestino + " ";
		latDes = settingsUserDes.getString("latDes", null);
		lonDes = settingsUserDes.getString("lonDes", null);

		idPassenger = USER_INFO.getUserId();
		
		passengerMovil = USER_INFO.getMovil();
		
		// The first key contains a run of newline characters before its colon; changing it changes
		// the exact text every recipient receives.
		jsonMessage = 
		"{ServicioSolicitado\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n:" 
				+ "\"" + GroupChat + "\"" 
						+ ",OrigenLatitud:\"" + latOri 
                                + "\",OrigenLongitud:\"" + lonOri 
                        		+ "\",DestinoLatitud:\"" + latDes 
                                + "\",DestinoLongitud:\"" + lonDes 
                                		+ "\",Nombre:\"" + nombreApellidos 
                        				+ "\",PassengerID:\"" + idPassenger 
                                                + "\",Movil:\"" + passengerMovil 
                                                		+ "\",Username:\"" + username
                                                		+ "\",OrigenCalle:\"" + calleOrigen
                                                        + "\",OrigenNumero:\"" + numeroOrigen
                                                        + "\",OrigenColonia:\"" + coloniaOrigen
                                                        + "\",OrigenMunicipio:\"" + localidadOrigen
                                                        + "\",OrigenReferencia:\"" + referenciaOrigen
                                                        + "\",OrigenCompleto:\"" + completeAddressOrigen
                                                        + "\",DestinoCalle:\"" + calleDestino
                                                        + "\",DestinoNumero:\"" + numeroDestino
                                                        + "\",DestinoColonia:\"" + coloniaDestino
                                                        + "\",DestinoMunicipio:\"" + localidadDestino
                                                        + "\",DestinoReferencia:\"" + referenciaDestino
                                                        + "\",DestinoCompleto:\"" + completeAddressDestino
                        				+ "\"" + "}";
		
		// Example: occupants [7, 9] give "7,9". Since the list is non-null, the per-id branch is
		// used and this string only fills the occupants_ids property.
		String idsString = TextUtils.join(",",occupants);
		sendPrivateChatNotification(jsonMessage,idsString,occupants,GroupChat);
		sendPushNotificationWithMessage(jsonMessage, occupants);
	}
	
	public void sendPassengerSelectDriverMessages(String aTripId ,String idPassenger, String idDriver)
	{
		String jsonMessage;
		
		// The push list holds only the selected driver; idDriver must be numeric, or valueOf
		// throws NumberFormatException.
		StringifyArrayList<Integer> occupants = new StringifyArrayList<Integer>();
		occupants.add(Integer.valueOf(idDriver));
		
		String PrivateGroupChatName = com.galnenix.ttappdriver.activities.App.QB_APP_ID_Str + "_" + aTripId + idDriver + idPassenger + "@muc.chat.quickblox.com";
		
		// Example with trip "15", driver "7", passenger "30":
		// {HasSidoSeleccionado…:"<room>\,PassengedID:30,tripId:15"}. The escaped backslash puts a
		// literal backslash before the comma, and every id sits inside the one quoted value.
		jsonMessage = "{HasSidoSeleccionado\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n:" +"\""+ PrivateGroupChatName + "\\,PassengedID:" + idPassenger + ",tripId:" + aTripId + "\"" + "}";
		
		// Passing null as the list sends one private message, so idDriver must be a single numeric
		// id.
		sendPrivateChatNotification(jsonMessage,idDriver,null,PrivateGroupChatName);
		sendPushNotificationWithMessage(jsonMessage, occupants);
	}
	
	public void sendPassengerCancelTripMessages(String groupChatStr, String potentialBusyDriver)
	{
		// The driver id comes from TRIP_INFO, so TRIP_INFO and groupChatManagerImplTrip must both
		// be set before this call.
		int potentialBusyDriverInt = Integer.parseInt("" + TRIP_INFO.getDriverID());
		StringifyArrayList<Integer> occupants = new StringifyArrayList<Integer>();
		occupants.add(potentialBusyDriverInt);
		// groupChatStr is the text sent to the trip room and, unchanged, as the push body.
		passengerSendChatMessage(groupChatStr, groupChatManagerImplTrip);
		sendPushNotificationWithMessage(groupChatStr, occupants);
	}
	
	public void playSoundOfMessage	(final Enum_MessageType aMessageType,final Context driverContext )
	{
		// A new player is made for each call. The completion listener releases a player that
		// finished playing, and the check at the end releases one that never started.
		MediaPlayer mp = new MediaPlayer(); 
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer player)
			{
				player.release();
			}
		});
		
		// The pool of an earlier call is released before a new one can replace it.
		if (soundPool != null)
		{
			// Only one pool is kept at a time, so the previous one is freed before any case can
			// store a new one.
			soundPool.release();
			soundPool = null;
		}
		
		switch (aMessageType)
		{
			case kAskForTripMessageType:
			{
				Uri alert = Uri.parse("android.resource://" + getPackageName()
						+ "/2131099652");
				try
				{
					mp.setDataSource(getApplicationContext(), alert);
					// prepare runs synchronously on the calling thread; an IOException is printed
					// and leaves the player idle, to be released at the end.
					mp.prepare();
					mp.start();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				
				break;
			}
			case kDriverSendCostMessageType:
			{
				Uri alert = Uri.parse("android.resource://" + getPackageName()
						+ "/2131099651");
				try
				{
					mp.setDataSource(getApplicationContext(), alert);
					mp.prepare();
					mp.start();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				
				break;
			}
			case kSelectDriverMessageType:
			{
				Uri alert = Uri.parse("android.resource://" + getPackageName()
						+ "/2131099648");
				try
				{
					mp.setDataSource(getApplicationContext(), alert);
					mp.prepare();
					mp.start();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				
				break;
			}
			case kDriverLocationMessageType:
			{
				Uri alert = Uri.parse("android.resource://" + getPackageName()
						+ "/2131099651");
				try
				{
					mp.setDataSource(getApplicationContext(), alert);
					mp.prepare();
					mp.start();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				
				break;
			}
			case kPassengerCancelTripMessageType:
			{
				Uri alarm = RingtoneManager.getDefaultUri(5);
				try
				{
					mp.setDataSource(getApplicationContext(), alarm);
					mp.prepare();
					mp.start();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			
				break;
			}
			case kDriverArrivedMessageType:
			{
				Uri alert = Uri.parse("android.resource://" + getPackageName()
						+ "/2131099648");
				try
				{
					mp.setDataSource(getApplicationContext(), alert);
					mp.prepare();
					mp.start();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				
				// No sounds are loaded into the pool here; it is kept in the field so the next
				// call releases it.
				soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC,0);
				
				break;
			}
			case kDriverCancelTripMessageType:
			{
				soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION,0);
				
				break;
			}
			case kFinishTripMessageType:
			{
				soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC,0);
				
				break;
			}
        }
		// A player that is not playing (a type without sound, or a failed prepare) is released now.
		if (!mp.isPlaying()) mp.release();
	}
	
	/**
	 * Lives between calls of playSoundOfMessage and is released at the start of the next call.
	 */
	SoundPool soundPool;
	
	private String getRealPathFromURI(Uri contentUri )
	{
		String filePath;
		// Reads the DATA column of the first row. loadInBackground runs synchronously on the
		// calling thread, and an empty result makes getString throw, because moveToFirst then
		// returns false.
		String [] proj= {MediaStore.Audio.Media.DATA};
		CursorLoader aCursorLoader = new CursorLoader(this,contentUri, proj, null, null, null);
		
		Cursor cursor = aCursorLoader.loadInBackground();
	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
	    cursor.moveToFirst();
	    
	    filePath = cursor.getString(column_index);
	    
		return filePath;
	}
	
	public String getTipoServicio()
    {
        return tipoServicio;
    }
	
	public void setTipoServicio(String aTipo)
    {
		tipoServicio = aTipo;
    }
	
    public Dialog dialogoGeneral;
    public Dialog dialogLoading;
    public void mostrarDialogoGeneral(final String strContenido)
    {
    	// Built on contexto, which must be set. The cancel button is hidden, so confirming is the
    	// only way to close the dialog.
    	dialogoGeneral = new Dialog(contexto);
		
		dialogoGeneral.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogoGeneral.setContentView(R.layout.dialog_general);
		dialogoGeneral.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		dialogoGeneral.show();
		dialogoGeneral.setCancelable(false);
		
		TextView txv_contenido_dialogo = (TextView) dialogoGeneral.findViewById(R.id.txv_contenido_dialogo);
		Button btn_confirmar_dialogo = (Button) dialogoGeneral.findViewById(R.id.btn_confirmar_dialogo);
		Button btn_cancelar_dialogo = (Button) dialogoGeneral.findViewById(R.id.btn_cancelar_dialogo);
		
		btn_cancelar_dialogo.setVisibility(View.GONE);
		
		txv_contenido_dialogo.setText(strContenido);
		btn_confirmar_dialogo.setText("Continuar");
		
		btn_confirmar_dialogo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogoGeneral.dismiss();
				
				// A login that is already under way is not started a second time. The loading
				// dialog is shown before the flag is set and the login starts, and dismissed when
				// the login ends: here when it ended at once, else in its callbacks.
				if(!isLoggingToChat)
				{
					// The loading dialog is built on contexto too and cannot be cancelled by the
					// user.
					dialogLoading = new Dialog(contexto);
					dialogLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialogLoading.setContentView(R.layout.loadingdialog);
					
					dialogLoading.setCancelable(false);
					dialogLoading.show();
					
					isLoggingToChat = true;
					loginToChat(); //Realizar login de nuevo
					if (!isLoggingToChat) dialogLoading.dismiss();
				}
			}
		});
		
		btn_cancelar_dialogo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogoGeneral.dismiss();
			}
		});
    }

    /**
     * Holds the receiver instance; this class only declares the field.
     */
    public ConectivityChangeReceiver conectivityReceiver;
	
	public Dialog dialogoNoInternet;
	public void mostrarDialogoNoInternet()
	{
		// At most one no-internet dialog shows at a time; while one is visible, a repeat call only
		// logs an error.
		if(dialogoNoInternet != null && dialogoNoInternet.isShowing())
		{
			Log.e("ERROR","Ya se está mostrando el diálogo de No Internet, si este error aparece muchas veces, puede haber un memory leak");
		}
		else
		{
		dialogoNoInternet = new Dialog(contexto);
		
		dialogoNoInternet.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogoNoInternet.setContentView(R.layout.dialog_general);
		dialogoNoInternet.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		dialogoNoInternet.show();
		dialogoNoInternet.setCancelable(false);
		
		TextView txv_contenido_dialogo = (TextView) dialogoNoInternet.findViewById(R.id.txv_contenido_dialogo);
		Button btn_confirmar_dialogo = (Button) dialogoNoInternet.findViewById(R.id.btn_confirmar_dialogo);
		Button btn_cancelar_dialogo = (Button) dialogoNoInternet.findViewById(R.id.btn_cancelar_dialogo);
		
		// Both buttons are hidden and the dialog is not cancellable, so only the receiver's
		// dismiss on a restored network closes it.
		btn_confirmar_dialogo.setVisibility(View.GONE);
		btn_cancelar_dialogo.setVisibility(View.GONE);
		
		txv_contenido_dialogo.setText("No hay conexión a internet\nEl dispositivo debe contar con una red confiable para establecer comunicación con nuestros servidores");
		btn_confirmar_dialogo.setText("Continuar");
		}
	}
	
    // CHAT
    // -----------
	public Handler checkSessionHandler;
	/**
	 * 30 * 1000 = 30000 ms between the end of one session check and the next run.
	 */
	public long checkSessionTime = 30 * 1000; // intervalo de verificación de la sesión (en milisegundos)
    
	
	public boolean isBroadcastNetworkOn = false;
	/**
	 * Once true, startSessionCheckHandler does not run the loop again; only creating a new
	 * handler, when checkSessionHandler is null, resets it.
	 */
	public boolean isHandlerChecking = false;
    /**
     * Runs on the thread whose Looper the handler was created with. The finally block reposts it,
     * so the loop keeps going even when a login throws.
     */
    public Runnable sessionChecker = new Runnable()
    {
	    public void run()
	    {
	    	Log.i("CHAT", "Handler de sessionChecker verificará la sesión de chat");
	        try
	        {	
	        	// The flag keeps a new login from starting while one is still waiting for its
	        	// callback. Every exit path of loginToChat, both login callbacks and the catch
	        	// below (loginToChat threw) clear it again.
	        	if(!isLoggingToChat)
	        	{
	        		isLoggingToChat = true;
	        		loginToChat();
	        	}
	        	else
	        	{
	        		Log.i("CHAT","Se sigue intentando loguear al chat");
	        	}
	        }
	        catch (Exception e)
	        {
	            Log.e("CHAT", "La función del handler no pudo hacer login: " + e.getMessage());
	            isLoggingToChat = false;
	        }
	        finally
	        {
	        	// Scheduled in finally, so every run queues the next one, including a run that
	        	// threw.
	        	checkSessionHandler.postDelayed(sessionChecker, checkSessionTime);	
	        }
	    }
    };
	
	
	public void startSessionCheckHandler()
	{
		Log.i("CHAT", "El handler de sessionChecker comenzará a funcionar");
		if(checkSessionHandler == null)
		{
			// new Handler() binds to the calling thread's Looper, so the first call must come from
			// a thread that has one.
			checkSessionHandler = new Handler();
			isHandlerChecking = false;
		}
		
		if(!isHandlerChecking)
		{
			isHandlerChecking = true;
			// Runs directly instead of being posted, so the first login attempt starts at once on
			// the calling thread.
			sessionChecker.run();
		}
	}
	
	public void stopSessionCheckHandler()
	{
		// Removes only pending runs and leaves isHandlerChecking as it is; checkSessionHandler
		// must exist, so start must have been called first.
		checkSessionHandler.removeCallbacks(sessionChecker);
		Log.i("CHAT","El handler de sessionChecker ha sido detenido");
	}
	

}
