/*
 * Keeps a user's profile fields in memory and persists them as strings in the private
 * "UserPrefsFile" preferences. When that file holds no user id, it falls back to the app-wide
 * preferences read through App. Most getters reload lazily: when their field is null they call
 * retrieveUser, which overwrites every field at once from storage. Values set but not yet written
 * by saveUser can therefore be lost on the next lazy load. saveUser writes all fields back and
 * mirrors the id and login into the App keys that the fallback reads, while clear blanks the
 * fields and empties the file.
 */
package com.galnenix.ttappdriver.objects;

import android.content.Context;
import android.content.SharedPreferences;

import com.galnenix.ttappdriver.activities.App;

public class UserInfo {
   private String userId;
   private String login;
   private String password;
   private String username;
   private String usernameCompleto;
   private String passwordCompleto;
   private String nombre;
   private String apellidos;
   private String movil;
   private String credito;
   private String correo;
   private String CustomObjectId;
   private String PassengerCOID;
   private String TripCOID;
   private String PromoDayCounter;
   private String DriverID;
   private String formaPago;
   private String ConectasClient;
   private int tripsCounter;
   private String recommendationDone;
   private int recommendationsCounter;
   private String promoTappTaxi;
   /**
    * Only an in-memory flag: storeUser sets it, but neither retrieveUser nor saveUser reads or
    * writes it, so a new instance starts false.
    */
   private boolean storeUser = false;

   private Context context;

   public UserInfo(Context context) {
      this.context = context;
   }

   public boolean getStoreUser() {
      return this.storeUser;
   }

   public void setStoreUser(boolean aStoreUser) {
      this.storeUser = aStoreUser;
   }

   /**
    * Marks the user as stored both in memory and under the "storeUser" key with the value
    * "Passenger"; commit writes synchronously before returning.
    */
   public void storeUser() {
      SharedPreferences settings = this.context.getSharedPreferences("UserPrefsFile", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      this.storeUser = true;
      editor.putString("storeUser", "Passenger");
      editor.commit();
   }

   public void erraseStoredUser() {
   }

   /**
    * Returns the cached id; on null it reloads all fields from storage, and may still return null
    * when neither preferences source has an id.
    */
   public String getUserId() {
      if (this.userId == null) {
         this.retrieveUser();
      }

      return this.userId;
   }

   public void setUserId(String aUserId) {
      this.userId = aUserId;
   }

   public String getLogin() {
      if (this.login == null) {
         this.retrieveUser();
      }

      return this.login;
   }

   public void setLogin(String aLogin) {
      this.login = aLogin;
   }

   public String getUsername() {
      if (this.username == null) {
         this.retrieveUser();
      }

      return this.username;
   }

   public void setUsername(String aUsername) {
      this.username = aUsername;
   }

   public String getPassword() {
      if (this.password == null) {
         this.retrieveUser();
      }

      return this.password;
   }

   public void setPassword(String aPassword) {
      this.password = aPassword;
   }

   /**
    * Unlike the neighbouring getters this one never reloads, so it returns null until a setter or
    * another getter's reload has filled the field.
    */
   public String getUsernameCompleto() {
      return this.usernameCompleto;
   }

   public void setUsernameCompleto(String aUsernameCompleto) {
      this.usernameCompleto = aUsernameCompleto;
   }

   public String getPasswordCompleto() {
      if (this.passwordCompleto == null) {
         this.retrieveUser();
      }

      return this.passwordCompleto;
   }

   public void setPasswordCompleto(String aPasswordCompleto) {
      this.passwordCompleto = aPasswordCompleto;
   }

   public String getNombre() {
      if (this.nombre == null) {
         this.retrieveUser();
      }

      return this.nombre;
   }

   public void setNombre(String aNombre) {
      this.nombre = aNombre;
   }

   public String getApellidos() {
      if (this.apellidos == null) {
         this.retrieveUser();
      }

      return this.apellidos;
   }

   public void setApellidos(String aApellidos) {
      this.apellidos = aApellidos;
   }

   public String getMovil() {
      if (this.movil == null) {
         this.retrieveUser();
      }

      return this.movil;
   }

   public void setMovil(String aMovil) {
      this.movil = aMovil;
   }

   public String getCredito() {
      if (this.credito == null) {
         this.retrieveUser();
      }

      return this.credito;
   }

   public void setCredito(String aCredito) {
      this.credito = aCredito;
   }

   public String getCorreo() {
      if (this.correo == null) {
         this.retrieveUser();
      }

      return this.correo;
   }

   public void setCorreo(String aCorreo) {
      this.correo = aCorreo;
   }

   /**
    * Reloads when the object id is null, then checks the user id separately and calls retrieveUser
    * again if that is still null after the first step.
    */
   public String getCustomObjecdtId() {
      if (this.CustomObjectId == null) {
         this.retrieveUser();
      }

      if (this.userId == null) {
         this.retrieveUser();
      }

      return this.CustomObjectId;
   }

   public void setCustomObjectId(String aCustomObjectId) {
      this.CustomObjectId = aCustomObjectId;
   }

   public String getPassengerCOID() {
      if (this.PassengerCOID == null) {
         this.retrieveUser();
      }

      return this.PassengerCOID;
   }

   public void setPassengerCOID(String aPassengerCOID) {
      this.PassengerCOID = aPassengerCOID;
   }

   public String getTripCOID() {
      if (this.TripCOID == null) {
         this.retrieveUser();
      }

      return this.TripCOID;
   }

   public void setTripCOID(String aTripCOID) {
      this.TripCOID = aTripCOID;
   }

   public String getPromoDayCounter() {
      if (this.PromoDayCounter == null) {
         this.retrieveUser();
      }

      return this.PromoDayCounter;
   }

   public void setPromoDayCounter(String aPromoDayCounter) {
      this.PromoDayCounter = aPromoDayCounter;
   }

   public String getDriverID() {
      if (this.DriverID == null) {
         this.retrieveUser();
      }

      return this.DriverID;
   }

   public void setDriverID(String aDriverId) {
      this.DriverID = aDriverId;
   }

   public String getConectasClient() {
      if (this.ConectasClient == null) {
         this.retrieveUser();
      }

      return this.ConectasClient;
   }

   public void setConectasClient(String aConectasClient) {
      this.ConectasClient = aConectasClient;
   }

   /**
    * Always reloads from storage, so a value passed to setTripsCounter comes back here only after
    * saveUser has stored it; for example setTripsCounter(5) without saving returns the stored
    * count, or 0 when none is stored.
    */
   public int getTripsCounter() {
      this.retrieveUser();
      return this.tripsCounter;
   }

   public void setTripsCounter(int aTripsCounter) {
      this.tripsCounter = aTripsCounter;
   }

   /**
    * Same unconditional reload as getTripsCounter, discarding unsaved changes to every field, not
    * just this one.
    */
   public String getRecommendationDone() {
      this.retrieveUser();
      return this.recommendationDone;
   }

   public void setRecommendationDone(String aRecommendationDone) {
      this.recommendationDone = aRecommendationDone;
   }

   public int getRecommendationCounter() {
      this.retrieveUser();
      return this.recommendationsCounter;
   }

   public void setRecommendationsCounter(int aRecommendationsCounter) {
      this.recommendationsCounter = aRecommendationsCounter;
   }

   public String getFormaPago() {
      if (this.formaPago == null) {
         this.retrieveUser();
      }

      return this.formaPago;
   }

   public void setFormaPago(String aFormaPago) {
      this.formaPago = aFormaPago;
   }

   /**
    * Loads every field from "UserPrefsFile", with null defaults except DriverID ("0") and the two
    * counters ("0"). If that file has no user id it overwrites all fields from the App preferences
    * instead. Returns false only when both sources lack a user id, yet the fields are replaced
    * either way.
    */
   public boolean retrieveUser() {
      SharedPreferences settings = this.context.getSharedPreferences("UserPrefsFile", Context.MODE_PRIVATE);

      this.userId = settings.getString("userId", null);
      this.login = settings.getString("login", null);
      this.username = settings.getString("username", null);
      this.password = settings.getString("password", null);
      this.usernameCompleto = settings.getString("usernameCompleto", null);
      this.passwordCompleto = settings.getString("passwordCompleto", null);

      this.nombre = settings.getString("nombre", null);
      this.apellidos = settings.getString("apellidos", null);
      this.movil = settings.getString("movil", null);
      this.credito = settings.getString("credito", null);
      this.correo = settings.getString("correo", null);
      this.CustomObjectId = settings.getString("CustomObjectId", null);
      this.PassengerCOID = settings.getString("PassengerCOID", null);
      this.TripCOID = settings.getString("TripCOID", null);
      this.PromoDayCounter = settings.getString("PromoDayCounter", null);
      this.DriverID = settings.getString("DriverID", "0");
      this.formaPago = settings.getString("formaPago", null);
      this.ConectasClient = settings.getString("ConectasClient", null);
      // Counters are stored as strings; Integer.parseInt throws NumberFormatException if a stored
      // value is not a decimal integer, e.g. "3" gives 3 but "3.0" throws.
      this.tripsCounter = Integer.parseInt(settings.getString("TripsCounter", "0"));
      this.recommendationDone = settings.getString("RecommendationDone", null);
      this.recommendationsCounter = Integer.parseInt(settings.getString("RecommendationsCounter", "0"));

      // In the fallback, login, username and usernameCompleto all come from the single "username"
      // key, and password and passwordCompleto from "password", so each group starts out
      // identical.
      if (this.userId == null) {
         this.userId = App.getStringSharedPreference(this.context, "userID");
         this.login = App.getStringSharedPreference(this.context, "username");
         this.username = App.getStringSharedPreference(this.context, "username");
         this.password = App.getStringSharedPreference(this.context, "password");
         this.usernameCompleto = App.getStringSharedPreference(this.context, "username");
         this.passwordCompleto = App.getStringSharedPreference(this.context, "password");

         this.nombre = App.getStringSharedPreference(this.context, "nombre");
         this.apellidos = App.getStringSharedPreference(this.context, "apellidos");
         this.movil = App.getStringSharedPreference(this.context, "movil");
         this.credito = App.getStringSharedPreference(this.context, "credito");
         this.correo = App.getStringSharedPreference(this.context, "correo");
         // App keys are spelled differently from the UserPrefsFile keys, e.g. "customObjectID"
         // versus "CustomObjectId" and "tripId" versus "TripCOID", so a rename must keep both sets
         // in step.
         this.CustomObjectId = App.getStringSharedPreference(this.context, "customObjectID");
         this.PassengerCOID = App.getStringSharedPreference(this.context, "PassengerCOID");
         this.TripCOID = App.getStringSharedPreference(this.context, "tripId");
         this.PromoDayCounter = App.getStringSharedPreference(this.context, "promoDayCounter");
         this.DriverID = App.getStringSharedPreference(this.context, "driverID");
         this.formaPago = App.getStringSharedPreference(this.context, "formaPago");
         this.ConectasClient = App.getStringSharedPreference(this.context, "ConectasClient");
         // The counters bypass App's string helper and read the App.PACKAGE preferences file
         // directly with a "0" default, so a missing key yields 0.
         this.tripsCounter = Integer.parseInt(this.context.getSharedPreferences(App.PACKAGE, Context.MODE_PRIVATE).getString("tripsCounter", "0"));
         this.recommendationDone = App.getStringSharedPreference(this.context, "recommendationDone");
         this.recommendationsCounter = Integer.parseInt(this.context.getSharedPreferences(App.PACKAGE, Context.MODE_PRIVATE).getString("recommendationsCounter", "0"));
         // Reached only when both sources lacked an id; the fields already hold whatever the
         // fallback found.
         if (this.userId == null) {
            return false;
         }
      }

      return true;
   }

   /**
    * Writes every field, including nulls, to "UserPrefsFile" and commits synchronously; counters
    * become decimal strings, e.g. 12 is stored as "12", which retrieveUser parses back.
    */
   public void saveUser() {
      SharedPreferences settings = this.context.getSharedPreferences("UserPrefsFile", Context.MODE_PRIVATE);

      SharedPreferences.Editor editor = settings.edit();
      editor.putString("userId", this.userId);
      editor.putString("login", this.login);
      editor.putString("username", this.username);
      editor.putString("password", this.password);
      editor.putString("usernameCompleto", this.usernameCompleto);
      editor.putString("passwordCompleto", this.passwordCompleto);

      editor.putString("nombre", this.nombre);
      editor.putString("apellidos", this.apellidos);
      editor.putString("movil", this.movil);
      editor.putString("credito", this.credito);
      editor.putString("correo", this.correo);
      editor.putString("CustomObjectId", this.CustomObjectId);
      editor.putString("PassengerCOID", this.PassengerCOID);
      editor.putString("TripCOID", this.TripCOID);
      editor.putString("PromoDayCounter", this.PromoDayCounter);
      editor.putString("DriverID", this.DriverID);
      editor.putString("formaPago", this.formaPago);
      editor.putString("ConectasClient", this.ConectasClient);
      editor.putString("TripsCounter", "" + this.tripsCounter);
      editor.putString("RecommendationDone", this.recommendationDone);
      editor.putString("RecommendationsCounter", "" + this.recommendationsCounter);
      editor.commit();
      // Mirrors the id and login into the App keys "userID" and "username" that retrieveUser's
      // fallback reads, so they can still be recovered after UserPrefsFile is cleared.
      App.saveSharedPreference(this.context, "userID", this.userId);
      App.saveSharedPreference(this.context, "username", this.login);
   }

   /**
    * Sets each string field to "" rather than null, so the null-checking getters return "" without
    * reloading; the two int counters and the storeUser flag keep their values.
    */
   public void clear() {
      this.userId = "";
      this.login = "";
      this.username = "";
      this.password = "";
      this.usernameCompleto = "";
      this.passwordCompleto = "";

      this.nombre = "";
      this.apellidos = "";
      this.movil = "";
      this.credito = "";
      this.correo = "";
      this.CustomObjectId = "";
      this.PassengerCOID = "";
      this.TripCOID = "";
      this.PromoDayCounter = "";
      this.DriverID = "";
      this.formaPago = "";
      this.ConectasClient = "";
      this.recommendationDone = "";
      SharedPreferences settings = this.context.getSharedPreferences("UserPrefsFile", Context.MODE_PRIVATE);
      // Removes every key from UserPrefsFile but leaves the App preferences, so an unconditional
      // reload such as getTripsCounter afterwards finds no id there and refills all fields from
      // the App keys, including the id and login saveUser mirrored.
      settings.edit().clear().commit();
   }
}
