/*
 * Builds a driver profile from a QuickBlox custom object by copying named string fields into its
 * own fields and into fields inherited from User. It also splits the slash-separated earnings
 * value into up to four numeric totals. The driver model and coordinates are never read from the
 * object, so they stay null until their setters are called. toString renders the whole object as
 * JSON with Gson.
 */
package com.galnenix.ttappdriver.objects;

import android.content.Context;

import com.google.gson.Gson;
import com.quickblox.customobjects.model.QBCustomObject;
import com.galnenix.ttappdriver.activities.Logger;
import com.galnenix.ttappdriver.activities.Refactor.User;
import com.galnenix.ttappdriver.operations.Utilidades;


/**
 * Fields such as name, userID, username, password, email, phoneNumber, tripID and customObjectID
 * are inherited from User. This class writes them directly in its constructor.
 */
public class DriverInfo extends User {
    private int randomKey;
    private String firstLastName;
    private String secondLastName;
    private String licencia;
    private String marca;
    private String modelo;
    private String modeloDriver;
    private String driverLat;
    private String driverLon;
    private String placas;
    private String locationID;
    private String diaCorte;
    private String ganancia;
    private String comision;
    private String saldo;
    private String statusSaldo;
    private String quincenas;
    private String contentId;
    private String tarifa;
    private String tipoServicio;
    private String tipoUnidad;

    public String getTipoServicio() {
        return tipoServicio;
    }

    public String getTipoUnidad() {
        return tipoUnidad;
    }

    public String getLocationID() {
        return locationID;
    }

    public String getPlacas() {
        return placas;
    }

    /**
     * These four totals keep their default 0 unless the constructor finds a Ganancia value
     * containing at least one slash. The setters can overwrite them at any time.
     */
    private double gananciaEfectivo;
    private double gananciaPrepago;
    private double gananciaTCTD;
    private float gananciaTotal;
    private Context context;
    private String pendingMessage;


    public void setModeloDriver(String aModeloDriver) {
        modeloDriver = aModeloDriver;
    }

    public void setDriverLat(String aDriverLat) {
        driverLat = aDriverLat;
    }

    public void setDriverLon(String aDriverLon) {
        driverLon = aDriverLon;
    }

    public void setLocationID(String aLocationID) {
        locationID = aLocationID;
    }

    public void setDiaCorte(String aDiaCorte) {
        diaCorte = aDiaCorte;
    }

    public double getGananciaEfectivo() {
        return gananciaEfectivo;
    }

    public void setGananciaEfectivo(double gananciaEfectivo) {
        this.gananciaEfectivo = gananciaEfectivo;
    }

    public double getGananciaPrepago() {
        return gananciaPrepago;
    }

    public void setGananciaPrepago(double gananciaPrepago) {
        this.gananciaPrepago = gananciaPrepago;
    }

    public double getGananciaTCTD() {
        return gananciaTCTD;
    }

    public void setGananciaTCTD(double gananciaTCTD) {
        this.gananciaTCTD = gananciaTCTD;
    }

    public float getGananciaTotal() {
        return gananciaTotal;
    }

    public void setGananciaTotal(float gananciaTotal) {
        this.gananciaTotal = gananciaTotal;
    }

    /**
     * Writes the inherited name field, the same one the constructor fills from the "Nombre" key.
     */
    public void setNombre(String aNombre) {
        this.name = aNombre;
    }


    /**
     * Each field is read by key through Utilidades.extractFromCustomObject in a fixed order. A
     * number format error in the earnings step throws out of the constructor, so no instance is
     * produced.
     */
    public DriverInfo(QBCustomObject qbCustomObject) {

        this.name = Utilidades.extractFromCustomObject(qbCustomObject, "Nombre");
        this.firstLastName = Utilidades.extractFromCustomObject(qbCustomObject, "AppPaterno");
        this.secondLastName = Utilidades.extractFromCustomObject(qbCustomObject, "AppMaterno");
        this.userID = String.valueOf(qbCustomObject.getUserId()); // se asigna el UserID de QuickBlox, NO el ID de Custom Object
        this.username = Utilidades.extractFromCustomObject(qbCustomObject, "Username");
        this.password = Utilidades.extractFromCustomObject(qbCustomObject, "Password");
        this.email = Utilidades.extractFromCustomObject(qbCustomObject, "Email");
        this.phoneNumber = Utilidades.extractFromCustomObject(qbCustomObject, "Movil");
        this.licencia = Utilidades.extractFromCustomObject(qbCustomObject, "Licencia");
        this.marca = Utilidades.extractFromCustomObject(qbCustomObject, "Marca");
        this.modelo = Utilidades.extractFromCustomObject(qbCustomObject, "Modelo");
        this.placas = Utilidades.extractFromCustomObject(qbCustomObject, "Placas");
        this.locationID = Utilidades.extractFromCustomObject(qbCustomObject, "Location_ID");
        this.tripID = Utilidades.extractFromCustomObject(qbCustomObject, "Trip_ID");
        this.diaCorte = Utilidades.extractFromCustomObject(qbCustomObject, "DiaDeCorte");
        this.customObjectID = qbCustomObject.getCustomObjectId();
        // The raw string is also kept in the ganancia field. The parsed parts go only to the four
        // numeric totals.
        this.ganancia = Utilidades.extractFromCustomObject(qbCustomObject, "Ganancia");
        // 0.0/0.0/0.0/0.0
        if(ganancia!=null){
        // For example, "120.5/30/10/160.5" gives cash 120.5, prepaid 30, TCTD 10 and a float total
        // of 160.5. A value with no slash yields one part, fails the length check and leaves all
        // four totals at 0 with nothing logged.
        String[] partesGanancia = ganancia.split("/");
        if (partesGanancia.length > 1) {
            setGananciaEfectivo(Double.parseDouble(partesGanancia[0]));
            setGananciaPrepago(Double.parseDouble(partesGanancia[1]));
            // A two-part value such as "50/20" sets cash and prepaid and writes 0 into TCTD and
            // the total. Any parts beyond the fourth are ignored.
            setGananciaTCTD(partesGanancia.length > 2 ? Double.parseDouble(partesGanancia[2]) : 0);
            setGananciaTotal(partesGanancia.length > 3 ? Float.parseFloat(partesGanancia[3]) : 0);
        }}else{
            // Reached only when the extracted Ganancia value is null. The four totals then stay at
            // their current values, 0 for a fresh object.
            Logger.logMessage(DriverInfo.class,"DriverInfo El campo de ganancia no tiene el nuevo formato en QuickBlox");
        }
        this.comision = Utilidades.extractFromCustomObject(qbCustomObject, "Comision");
        this.saldo = Utilidades.extractFromCustomObject(qbCustomObject, "Saldo");
        this.statusSaldo = Utilidades.extractFromCustomObject(qbCustomObject, "StatusSaldo");
        this.quincenas = Utilidades.extractFromCustomObject(qbCustomObject, "Quincenas");
        this.contentId = Utilidades.extractFromCustomObject(qbCustomObject, "Content_ID");
        this.tipoServicio = Utilidades.extractFromCustomObject(qbCustomObject, "TipoServicio");
        // The "TipoEjecutivo" key, not a "TipoUnidad" key, is what fills tipoUnidad.
        this.tipoUnidad = Utilidades.extractFromCustomObject(qbCustomObject, "TipoEjecutivo");
    }

    public String getStatusSaldo() {
        return statusSaldo;
    }

    public String getDiaCorte() {
        return diaCorte;
    }

    public String getModeloDriver() {
        return modeloDriver;
    }

    public String getDriverLat() {
        return driverLat;
    }

    public String getDriverLon() {
        return driverLon;
    }

    public String getLicencia() {
        return licencia;
    }

    public String getMarca() {
        return marca;
    }

    public String getModelo() {
        return modelo;
    }

    public String getFirstLastName() {
        return firstLastName;
    }

    public String getSecondLastName() {
        return secondLastName;
    }

    /**
     * The constructor never assigns randomKey, so it reads 0 until setRandomKey is called.
     */
    public int getRandomKey() {
        return randomKey;
    }

    public void setRandomKey(int randomKey) {
        this.randomKey = randomKey;
    }

    /**
     * Gson serializes the object's fields through reflection, including inherited fields and those
     * still null.
     */
    @Override
    public String toString(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
