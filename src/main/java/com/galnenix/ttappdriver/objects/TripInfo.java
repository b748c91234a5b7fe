/*
 * Holds one trip record, which can be built four ways: from a QuickBlox custom object, from a JSON
 * object, from a long positional argument list, or empty and then filled by setters. Origin and
 * destination arrive as "lat,lng" text. Each of the four timestamp strings is paired with a Date
 * parsed by stringToDate, and the fecha setters keep each pair in step. autoComplete merges
 * another trip into this one by reflection and copies only values that are set. toString renders
 * the object as JSON through Gson.
 */
package com.galnenix.ttappdriver.objects;

import com.google.gson.Gson;
import com.quickblox.customobjects.model.QBCustomObject;
import com.galnenix.ttappdriver.activities.Logger;
import com.galnenix.ttappdriver.activities.Refactor.TripAddress;
import com.galnenix.ttappdriver.operations.Utilidades;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable holder of trip state. The int constants are status codes, and the String constants are
 * the service, payment and unit type values that the QuickBlox constructor compares against or
 * assigns.
 */
@SuppressWarnings("UnusedDeclaration")
public class TripInfo {
	public static final int READY_TO_TRAVEL = 0;
	public static final int ON_TRAVEL = 1;
	/**
	 * WAITING_TAXI_ARRIVE and TOWARDS_USER share the value 2, so a comparison against either one
	 * matches both.
	 */
	public static final int WAITING_TAXI_ARRIVE = 2;
	public static final int TOWARDS_USER = 2;
	public static final int TRAVEL_NOT_PAYED = 3;
	public static final int TRAVEL_NOT_GRADED = 4;
	/**
	 * TAXI_ON_SITE and ON_SITE share the value 5, so a stored status cannot tell them apart.
	 */
	public static final int TAXI_ON_SITE = 5;
	public static final int ON_SITE = 5;
	public static final int TOWARDS_DESTINY = 6;
	public static final String TRADITIONAL = "Tradicional";
	public static final String EXECUTIVE = "Ejecutivo";
	public static final String SPECIALISED = "Especializado";
	public static final String EFECTIVO = "Efectivo";
	public static final String PREPAGO = "Prepago";
	public static final String VAN = "Van";
	public static final String TOP = "Top";
	public static final String SEDAN = "Sedan";
	public static final String SUV = "Suv";
	public static final String TCTD = "TCTD";
	/**
	 * Taken from the custom object id in the QuickBlox constructor, or from "_id" in the JSON
	 * constructor.
	 */
	protected String tripID;
	protected String passengerID;
	private String driverID;
	protected int calificacionViaje;
	protected String comentarioViaje;
	protected String conectaId;
	protected String conectasClient;
	/**
	 * Text of the form "lat,lng". The QuickBlox constructor splits it on the comma to fill
	 * startAddress; destino below is handled the same way for finishAddress.
	 */
	protected String origen;
	protected String direccionOrigen;
	private TripAddress startAddress;
	protected String destino;
	protected String direccionDestino;
	private TripAddress finishAddress;
	/**
	 * Each fecha string has a Date twin further down (dateFechaInicial and so on), parsed with the
	 * pattern in stringToDate.
	 */
	protected String fechaInicial;
	protected String fechaTaxiLlego;
	protected String fechaAbordaje;
	protected String fechaFinal;
	/**
	 * Filled from the "FormaPago" key or the formaPago argument. Under the new names, the payment,
	 * service and unit type fields are set through setters that log every change.
	 */
	private String paymentMethod;
	protected String liaRules;
	protected String monto;
	protected String montoEstimado;
	protected String passengerCOID;
	protected String passengerCredit;
	protected String passengerName;
	protected String passengerMovil;
	protected int passengerPromoDayCounter;
	protected int passengerTripsCounter;
	protected String privateGroupChat;
	protected String reporteDePasajero;
	protected String rutaViaje;
	protected String statusFinalizacion;
	protected String totalDistance;
	protected String parentId;
	/**
	 * In the QuickBlox constructor this is the getTime() value of the object's creation Date,
	 * which is milliseconds since the epoch. The JSON constructor stores the number exactly as
	 * given.
	 */
	protected long created_at;
	protected long updated_at;
	protected String userId;
	private String serviceType;
	private String unitType;
	protected String permissions;
	protected Date dateFechaTaxiLlego;
	protected Date dateFechaAbordaje;
	protected Date dateFechaFinal;
	/**
	 * Filled from the "ValidacionPagado" key in the JSON constructor.
	 */
	private String pagado;
	private String tarifaTiempo;
	private String tarifaRadial;
	protected Date dateFechaInicial;

	public TripAddress getStartAddress() {
		return startAddress;
	}

	public TripAddress getFinishAddress() {
		return finishAddress;
	}

	public String getUnitType() {
		return unitType;
	}

	public String getServiceType() {
		return serviceType;
	}

	public String getPaymentMethod() {
		return paymentMethod;
	}

	public String getTarifaRadial() {
		return tarifaRadial;
	}

	public String getTarifaTiempo() {
		return tarifaTiempo;
	}

	public void setStartAddress(TripAddress startAddress) {
		this.startAddress = startAddress;
	}

	public void setFinishAddress(TripAddress finishAddress) {
		this.finishAddress = finishAddress;
	}

	/**
	 * Like the other setters that log, this writes the new value to Logger before storing it. The
	 * plain setters further down do not log.
	 */
	public void setTarifaRadial(String tarifaRadial) {
		Logger.logMessage(TripInfo.class, "La tarifa radial es:" + tarifaRadial);
		this.tarifaRadial = tarifaRadial;
	}

	public void setUnitType(String unitType) {
		Logger.logMessage(TripInfo.class, "El usuario cambió a la unidad:" + unitType);
		this.unitType = unitType;
	}

	public void setServiceType(String serviceType) {
		Logger.logMessage(TripInfo.class, "El usuario cambió al tipo de servicio:" + serviceType);
		this.serviceType = serviceType;
	}

	public void setPaymentMethod(String paymentMethod) {
		Logger.logMessage(TripInfo.class, "El usuario cambió al tipo de pago:" + paymentMethod);
		this.paymentMethod = paymentMethod;
	}

	public void setTarifaTiempo(String tarifaTiempo) {
		Logger.logMessage(TripInfo.class, "La tarifa de tiempo es::" + tarifaTiempo);
		this.tarifaTiempo = tarifaTiempo;
	}

	/**
	 * Assigns each argument to its field in order; formaPago is stored as paymentMethod. Nothing
	 * is parsed here, so the Date twins of the fecha strings, the start and finish addresses, and
	 * the service and unit types all stay null.
	 */
	public TripInfo(String tripId, String passengerID, String driverID, int calificacionViaje, String comentarioViaje, String conectaId, String conectasClient, String origen, String destino, String direccionOrigen, String direccionDestino, String fechaInicial, String fechaTaxiLlego, String fechaAbordaje, String fechaFinal, String formaPago, String liaRules, String monto, String montoEstimado, String passengerCOID, String passengerCredit, String passengerName, String passengerMovil, int passengerPromoDayCounter, int passengerTripsCounter, String privateGroupChat, String reporteDePasajero, String rutaViaje, String statusFinalizacion, String totalDistance, String parentId, long created_at, long updated_at, String userId, String permissions, String pagado) {
		this.tripID = tripId;
		this.passengerID = passengerID;
		this.driverID = driverID;
		this.calificacionViaje = calificacionViaje;
		this.comentarioViaje = comentarioViaje;
		this.conectaId = conectaId;
		this.conectasClient = conectasClient;
		this.origen = origen;
		this.destino = destino;
		this.direccionOrigen = direccionOrigen;
		this.direccionDestino = direccionDestino;
		this.fechaInicial = fechaInicial;
		this.fechaTaxiLlego = fechaTaxiLlego;
		this.fechaAbordaje = fechaAbordaje;
		this.fechaFinal = fechaFinal;
		this.paymentMethod = formaPago;
		this.liaRules = liaRules;
		this.monto = monto;
		this.montoEstimado = montoEstimado;
		this.passengerCOID = passengerCOID;
		this.passengerCredit = passengerCredit;
		this.passengerName = passengerName;
		this.passengerMovil = passengerMovil;
		this.passengerPromoDayCounter = passengerPromoDayCounter;
		this.passengerTripsCounter = passengerTripsCounter;
		this.privateGroupChat = privateGroupChat;
		this.reporteDePasajero = reporteDePasajero;
		this.rutaViaje = rutaViaje;
		this.statusFinalizacion = statusFinalizacion;
		this.totalDistance = totalDistance;
		this.parentId = parentId;
		this.created_at = created_at;
		this.updated_at = updated_at;
		this.userId = userId;
		this.permissions = permissions;
		this.pagado = pagado;
	}

	/**
	 * Reads every trip field from the custom object's named fields through
	 * Utilidades.extractFromCustomObject. It also builds the two TripAddress objects and the four
	 * Dates, and decides the service type.
	 */
	public TripInfo(QBCustomObject customObject) {
		this.tripID = String.valueOf(customObject.getCustomObjectId());
		this.passengerID = Utilidades.extractFromCustomObject(customObject, "PassengerID");
		this.driverID = Utilidades.extractFromCustomObject(customObject, "DriverID");
		String stCalificacion;
		stCalificacion = Utilidades.extractFromCustomObject(customObject, "CalificacionViaje");
		// The rating is parsed only when the field is present; otherwise it stays 0. Text that is
		// not an integer makes Integer.parseInt throw NumberFormatException out of the
		// constructor.
		if (stCalificacion != null) {
			this.calificacionViaje = Integer.parseInt(stCalificacion);
		}
		this.comentarioViaje = Utilidades.extractFromCustomObject(customObject, "ComentarioViaje");
		this.conectaId = Utilidades.extractFromCustomObject(customObject, "ConectaId");
		this.conectasClient = Utilidades.extractFromCustomObject(customObject, "ConectasClient");
		this.origen = Utilidades.extractFromCustomObject(customObject, "Origen");
		this.direccionOrigen = Utilidades.extractFromCustomObject(customObject, "DireccionOrigen");
		// origen must already hold "lat,lng". For "19.5,-99.1", element 0 gives lat 19.5 and
		// element 1 gives lng -99.1. If origen is null, split throws NullPointerException. If
		// there is no comma, index 1 throws ArrayIndexOutOfBoundsException.
		startAddress = new TripAddress(direccionOrigen);
		startAddress.setLat(Double.parseDouble(origen.split(",")[0]));
		startAddress.setLng(Double.parseDouble(origen.split(",")[1]));
		this.destino = Utilidades.extractFromCustomObject(customObject, "Destino");
		this.direccionDestino = Utilidades.extractFromCustomObject(customObject, "DireccionDestino");
		finishAddress = new TripAddress(direccionDestino);
		finishAddress.setLat(Double.parseDouble(destino.split(",")[0]));
		finishAddress.setLng(Double.parseDouble(destino.split(",")[1]));
		this.fechaInicial = Utilidades.extractFromCustomObject(customObject, "FechaInicial");
		this.fechaTaxiLlego = Utilidades.extractFromCustomObject(customObject, "FechaTaxiLlego");
		this.fechaAbordaje = Utilidades.extractFromCustomObject(customObject, "FechaAbordaje");
		this.fechaFinal = Utilidades.extractFromCustomObject(customObject, "FechaFinal");
		// These calls come after all four fecha strings have been read, since each one parses the
		// field just assigned. A null string gives a null Date.
		setDateFechaInicial(fechaInicial);
		setDateFechaTaxiLlego(fechaTaxiLlego);
		setDateFechaAbordaje(fechaAbordaje);
		setDateFechaFinal(fechaFinal);
		this.paymentMethod = Utilidades.extractFromCustomObject(customObject, "FormaPago");
		this.liaRules = Utilidades.extractFromCustomObject(customObject, "LIARules");
		this.monto = Utilidades.extractFromCustomObject(customObject, "Monto");
		this.montoEstimado = Utilidades.extractFromCustomObject(customObject, "MontoEstimado");
		this.passengerCOID = Utilidades.extractFromCustomObject(customObject, "PassengerCOID");
		this.passengerCredit = Utilidades.extractFromCustomObject(customObject, "PassengerCredit");
		this.passengerName = Utilidades.extractFromCustomObject(customObject, "PassengerName");
		this.passengerMovil = Utilidades.extractFromCustomObject(customObject, "PassengerMovil");
		String stPassengerPromoDayCounter;
		stPassengerPromoDayCounter = Utilidades.extractFromCustomObject(customObject, "PassengerPromoDayCounter");
		if (stPassengerPromoDayCounter != null) {
			this.passengerPromoDayCounter = Integer.parseInt(stPassengerPromoDayCounter);
		}
		// Logs the raw field before it is parsed, so the value as stored can be compared with the
		// int shown in the next log line.
		Logger.logMessage(TripInfo.class, "El trip counter es:" + customObject.getFields().get("PassengerTripsCounter"));
		String stPassengerTripsCounter;
		stPassengerTripsCounter = Utilidades.extractFromCustomObject(customObject, "PassengerTripsCounter");
		if (stPassengerTripsCounter != null) {
			this.passengerTripsCounter = Integer.parseInt(stPassengerTripsCounter);
		}
		Logger.logMessage(TripInfo.class, "trips: " + passengerTripsCounter + " , promo: " + passengerPromoDayCounter);
		this.privateGroupChat = Utilidades.extractFromCustomObject(customObject, "PrivateGroupChat");
		this.reporteDePasajero = Utilidades.extractFromCustomObject(customObject, "ReporteDePasajero");
		this.rutaViaje = Utilidades.extractFromCustomObject(customObject, "RutaViaje");
		this.statusFinalizacion = Utilidades.extractFromCustomObject(customObject, "StatusFinalizacion");
		this.totalDistance = Utilidades.extractFromCustomObject(customObject, "TotalDistance");
		// String.valueOf turns a null id into the four-letter text "null" rather than a null
		// reference; the same applies to userId below.
		this.parentId = String.valueOf(customObject.getParentId());
		// getCreatedAt and getUpdatedAt must return non-null Dates, because getTime is called on
		// them directly.
		this.created_at = customObject.getCreatedAt().getTime();
		this.updated_at = customObject.getUpdatedAt().getTime();
		this.userId = String.valueOf(customObject.getUserId());
		// Any TipoEjecutivo value other than "Tradicional" selects the executive service and
		// becomes the unit type. For example, "Van" gives serviceType "Ejecutivo" and unitType
		// "Van". An absent value or "Tradicional" gives "Tradicional" and leaves unitType null.
		if (Utilidades.extractFromCustomObject(customObject, "TipoEjecutivo") != null && !Utilidades.extractFromCustomObject(customObject, "TipoEjecutivo").equals(TRADITIONAL)) {
			serviceType = EXECUTIVE;
			unitType = Utilidades.extractFromCustomObject(customObject, "TipoEjecutivo");
		} else {
			serviceType = TRADITIONAL;
		}
	}

	/**
	 * Every field starts null or 0. Callers fill it through setters or autoComplete.
	 */
	public TripInfo() {
	}

	/**
	 * Keys checked with isNull are optional and keep their defaults when absent. Every getString
	 * after them is required: the first missing key raises JSONException, which is thrown on as
	 * IllegalArgumentException, so no half-filled trip is returned.
	 */
	public TripInfo(JSONObject json) {
		// Logs the whole incoming JSON, passenger name and phone included, before any parsing.
		Logger.logMessage(TripInfo.class, "El constructor de tripinfo del json es:" + json.toString());
		try {
			// isNull is true both for a missing key and for an explicit JSON null, so either case
			// keeps the field's default.
			if (!json.isNull("_id")) {
				this.tripID = json.getString("_id");
			}
			if (!json.isNull("PassengerID")) {
				// PassengerID and user_id are read as ints and stored as text. A value that is not
				// numeric raises JSONException, which fails the parse.
				this.passengerID = String.valueOf(json.getInt("PassengerID"));
			}
			if (!json.isNull("DriverID")) {
				this.driverID = json.getString("DriverID");
			}
			// getInt fails the parse when the value cannot be read as a number.
			if (!json.isNull("CalificacionViaje")) {
				this.calificacionViaje = json.getInt("CalificacionViaje");
			}


			if (!json.isNull("_parent_id")) {
				this.parentId = json.getString("_parent_id");
			}
			if (!json.isNull("created_at")) {
				this.created_at = json.getLong("created_at");
			}
			if (!json.isNull("updated_at")) {
				this.updated_at = json.getLong("updated_at");
			}
			if (!json.isNull("user_id")) {
				userId = String.valueOf(json.getInt("user_id"));
			}
			if (!json.isNull("PassengerPromoDayCounter")) {
				passengerPromoDayCounter = json.getInt("PassengerPromoDayCounter");
			}
			if (!json.isNull("PassengerTripsCounter")) {
				passengerTripsCounter = json.getInt("PassengerTripsCounter");
			}
			if (!json.isNull("ValidacionPagado")) {
				this.pagado = json.getString("ValidacionPagado");
			}
			// From here on every key is required. Unlike the QuickBlox constructor, this path
			// never fills startAddress, finishAddress, serviceType or unitType.
			this.comentarioViaje = json.getString("ComentarioViaje");
			this.conectaId = json.getString("ConectaId");
			this.conectasClient = json.getString("ConectasClient");
			this.origen = json.getString("Origen");
			this.destino = json.getString("Destino");
			this.direccionOrigen = json.getString("DireccionOrigen");
			this.direccionDestino = json.getString("DireccionDestino");
			this.fechaInicial = json.getString("FechaInicial");
			this.fechaTaxiLlego = json.getString("FechaTaxiLlego");
			this.fechaAbordaje = json.getString("FechaAbordaje");
			this.fechaFinal = json.getString("FechaFinal");
			// Parses each fecha string just read into its Date twin; a string that does not match
			// the pattern yields a null Date.
			setDateFechaInicial(fechaInicial);
			setDateFechaTaxiLlego(fechaTaxiLlego);
			setDateFechaAbordaje(fechaAbordaje);
			setDateFechaFinal(fechaFinal);
			this.paymentMethod = json.getString("FormaPago");
			this.liaRules = json.getString("LIARules");
			this.monto = json.getString("Monto");
			this.montoEstimado = json.getString("MontoEstimado");
			this.passengerCOID = json.getString("PassengerCOID");
			this.passengerCredit = json.getString("PassengerCredit");
			this.passengerName = json.getString("PassengerName");
			this.passengerMovil = json.getString("PassengerMovil");
			this.privateGroupChat = json.getString("PrivateGroupChat");
			this.reporteDePasajero = json.getString("ReporteDePasajero");
			this.rutaViaje = json.getString("RutaViaje");
			this.statusFinalizacion = json.getString("StatusFinalizacion");
			this.totalDistance = json.getString("TotalDistance");
			this.pagado = json.optString("ValidacionPagado", pagado);
		} catch (JSONException e) {
			// Wraps the JSONException so callers get an unchecked exception, and no partly built
			// trip escapes.
			throw new IllegalArgumentException(e);
		}
	}

	public String getTripID() {
		return tripID;
	}

	public void setTripID(String tripID) {
		this.tripID = tripID;
	}

	public String getPassengerID() {
		return passengerID;
	}

	public void setPassengerID(String passengerID) {
		this.passengerID = passengerID;
	}

	public String getDriverID() {
		return driverID;
	}

	public int getCalificacionViaje() {
		return calificacionViaje;
	}

	public void setCalificacionViaje(int calificacionViaje) {
		this.calificacionViaje = calificacionViaje;
	}

	public String getComentarioViaje() {
		return comentarioViaje;
	}

	public void setComentarioViaje(String comentarioViaje) {
		this.comentarioViaje = comentarioViaje;
	}

	public String getConectaId() {
		return conectaId;
	}

	public void setConectaId(String conectaId) {
		this.conectaId = conectaId;
	}

	public String getConectasClient() {
		return conectasClient;
	}

	public void setConectasClient(String conectasClient) {
		this.conectasClient = conectasClient;
	}

	public String getOrigen() {
		return origen;
	}

	public void setOrigen(String origen) {
		this.origen = origen;
	}

	public String getDestino() {
		return destino;
	}

	public void setDestino(String destino) {
		this.destino = destino;
	}

	public String getDireccionOrigen() {
		return direccionOrigen;
	}

	public void setDireccionOrigen(String direccionOrigen) {
		this.direccionOrigen = direccionOrigen;
	}

	public String getDireccionDestino() {
		return direccionDestino;
	}

	public void setDireccionDestino(String direccionDestino) {
		this.direccionDestino = direccionDestino;
	}

	public String getFechaInicial() {
		return fechaInicial;
	}

	/**
	 * Stores the text and reparses its Date twin, so getFechaInicial and getDateFechaInicial stay
	 * consistent. The other three fecha setters follow the same pattern.
	 */
	public void setFechaInicial(String fechaInicial) {
		this.fechaInicial = fechaInicial;
		setDateFechaInicial(this.fechaInicial);
	}

	public String getFechaTaxiLlego() {
		return fechaTaxiLlego;
	}

	public void setFechaTaxiLlego(String fechaTaxiLlego) {
		this.fechaTaxiLlego = fechaTaxiLlego;
		setDateFechaTaxiLlego(this.fechaTaxiLlego);
	}

	public String getFechaAbordaje() {
		return fechaAbordaje;
	}

	public void setFechaAbordaje(String fechaAbordaje) {
		this.fechaAbordaje = fechaAbordaje;
		setDateFechaAbordaje(this.fechaAbordaje);
	}

	public String getFechaFinal() {
		return fechaFinal;
	}

	public void setFechaFinal(String fechaFinal) {
		this.fechaFinal = fechaFinal;
		setDateFechaFinal(this.fechaFinal);
	}

	public Date getDateFechaInicial() {
		return dateFechaInicial;
	}

	/**
	 * Despite the Date getter, this takes the raw string and parses it. Calling it alone updates
	 * only the Date, not the matching fecha string.
	 */
	public void setDateFechaInicial(String dateFechaInicial) {
		this.dateFechaInicial = stringToDate(dateFechaInicial);
	}

	public Date getDateFechaTaxiLlego() {
		return dateFechaTaxiLlego;
	}

	public void setDateFechaTaxiLlego(String dateFechaTaxiLlego) {
		this.dateFechaTaxiLlego = stringToDate(dateFechaTaxiLlego);
	}

	public Date getDateFechaAbordaje() {
		return dateFechaAbordaje;
	}

	public void setDateFechaAbordaje(String dateFechaAbordaje) {
		this.dateFechaAbordaje = stringToDate(dateFechaAbordaje);
	}

	public Date getDateFechaFinal() {
		return dateFechaFinal;
	}

	public void setDateFechaFinal(String dateFechaFinal) {
		this.dateFechaFinal = stringToDate(dateFechaFinal);
	}

	public String getLiaRules() {
		return liaRules;
	}

	public void setLiaRules(String liaRules) {
		this.liaRules = liaRules;
	}

	public String getMonto() {
		return monto;
	}

	public void setMonto(String monto) {
		this.monto = monto;
	}

	public String getMontoEstimado() {
		return montoEstimado;
	}

	public void setMontoEstimado(String montoEstimado) {
		this.montoEstimado = montoEstimado;
	}

	public String getPassengerCOID() {
		return passengerCOID;
	}

	public void setPassengerCOID(String passengerCOID) {
		this.passengerCOID = passengerCOID;
	}

	public String getPassengerCredit() {
		return passengerCredit;
	}

	public void setPassengerCredit(String passengerCredit) {
		this.passengerCredit = passengerCredit;
	}

	public String getPassengerName() {
		return passengerName;
	}

	public void setPassengerName(String passengerName) {
		this.passengerName = passengerName;
	}

	public String getPassengerMovil() {
		return passengerMovil;
	}

	public void setPassengerMovil(String passengerMovil) {
		this.passengerMovil = passengerMovil;
	}

	public int getPassengerPromoDayCounter() {
		return passengerPromoDayCounter;
	}

	public void setPassengerPromoDayCounter(int passengerPromoDayCounter) {
		this.passengerPromoDayCounter = passengerPromoDayCounter;
	}

	public int getPassengerTripsCounter() {
		return passengerTripsCounter;
	}

	public void setPassengerTripsCounter(int passengerTripsCounter) {
		this.passengerTripsCounter = passengerTripsCounter;
	}

	public String getPrivateGroupChat() {
		return privateGroupChat;
	}

	public void setPrivateGroupChat(String privateGroupChat) {
		this.privateGroupChat = privateGroupChat;
	}

	public String getReporteDePasajero() {
		return reporteDePasajero;
	}

	public void setReporteDePasajero(String reporteDePasajero) {
		this.reporteDePasajero = reporteDePasajero;
	}

	public String getRutaViaje() {
		return rutaViaje;
	}

	public void setRutaViaje(String rutaViaje) {
		this.rutaViaje = rutaViaje;
	}

	public String getStatusFinalizacion() {
		return statusFinalizacion;
	}

	public void setStatusFinalizacion(String statusFinalizacion) {
		this.statusFinalizacion = statusFinalizacion;
	}

	public String getTotalDistance() {
		return totalDistance;
	}

	public void setTotalDistance(String totalDistance) {
		this.totalDistance = totalDistance;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public long getCreated_at() {
		return created_at;
	}

	public void setCreated_at(long created_at) {
		this.created_at = created_at;
	}

	public long getUpdated_at() {
		return updated_at;
	}

	public void setUpdated_at(long updated_at) {
		this.updated_at = updated_at;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPagado() {
		return pagado;
	}

	public void setPagado(String pagado) {
		this.pagado = pagado;
	}

	/**
	 * Returns null for null input, and also when parsing fails; the ParseException is printed, not
	 * thrown.
	 */
	public static Date stringToDate(String dtStart) {
		Date date = null;
		if (dtStart == null) {
			return null;
		}
		// A new formatter is made on each call, so no SimpleDateFormat instance is shared between
		// threads. It parses in the device's default time zone and is lenient, so out-of-range
		// parts roll over instead of failing.
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		try {
			date = format.parse(dtStart);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Copies every field of trip that is not null into this object, including the driver and
	 * passenger email fields declared further down. Fields that are null in trip leave this
	 * object's values unchanged, and so do int and long fields that are 0 in trip (never set).
	 * Passing a null trip throws NullPointerException, because that exception is not caught.
	 */
	public void autoComplete (TripInfo trip) {
		// getDeclaredFields lists the static constants as well as the instance fields, in no
		// guaranteed order.
		Field[] declaredFields = TripInfo.class.getDeclaredFields();
		for(Field field : declaredFields) {
			// setAccessible is needed before get and set can touch private and protected fields.
			// Only the public constants skip this step.
			if (!Modifier.isPublic(field.getModifiers())) {
				field.setAccessible(true);
			}
			try {
				// Values are compared one by one. A non-null object is copied. A boxed int or long
				// equal to 0 is skipped, so a trip with calificacionViaje 0 never overwrites a
				// rating of 4 here. A value of 3 would replace it.
				if (field.get(trip) != null && !(field.get(trip) instanceof Number && ((Number) field.get(trip)).longValue() == 0)) {
					// Assigns the same reference, so a copied TripAddress or Date object is then
					// shared by both trips. For the public static final constants this throws
					// IllegalAccessException, which is caught below, so the loop goes on to the
					// next field.
					field.set(this, field.get(trip));
					Logger.logMessage(TripInfo.class, "Se autocompleto el campo:" + field.getName() + " con el valor:" + field.get(trip));
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String toString() {
		// Gson serializes every non-static, non-transient field, the Date fields included, and
		// skips the static constants.
		Gson gson = new Gson();
		return gson.toJson(this);
	}

	/**
	 * The driver name and COID fields are set only through these setters; no constructor fills
	 * them.
	 */
	public void setDriverCOID(String driverCOID) {
		this.driverCOID = driverCOID;
	}

	public void setDriverFirstLastname(String driverFirstLastname) {
		this.driverFirstLastname = driverFirstLastname;
	}

	public void setDriverSecondLastname(String driverSecondLastname) {
		this.driverSecondLastname = driverSecondLastname;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public void setDriverID(String driverID) {
		this.driverID = driverID;
	}

	/**
	 * Declared after the methods but still instance fields, so autoComplete copies them and
	 * toString includes them.
	 */
	private String driverFirstLastname;
	private String driverName;
	private String driverSecondLastname;
	private String driverCOID;

	public String getDriverSecondLastname() {
		return driverSecondLastname;
	}

	public String getDriverCOID() {
		return driverCOID;
	}

	public String getDriverName() {
		return driverName;
	}

	public String getDriverFirstLastname() {
		return driverFirstLastname;
	}

	public void setPassengerEmail(String passengerEmail) {
		this.passengerEmail = passengerEmail;
	}

	public String getPassengerEmail() {

		return passengerEmail;
	}

	/**
	 * Filled only through setPassengerEmail. No constructor reads it.
	 */
	private String passengerEmail;
}
