/*
 * Plain holder for billing, bank and contact strings and for small, medium and large trip values
 * in live and test variants. The only logic is in setTarifas, which stores the raw fare string and
 * also parses it into three integer fares exposed through their own getters.
 */
package com.galnenix.ttappdriver.objects;

public class FacturacionInfo {
    private String telefonos;
    private String datosFacturacion;
    private String bancos;
    private String numerosCuenta;
    private String viajeChico;
    private String viajeMediano;
    private String viajeGrande;
    private String viajeChicoPrueba;
    private String viajeMedianoPrueba;
    private String viajeGrandePrueba;
    private String tarifas;
    /**
     * Filled only by setTarifas. All three stay 0 until it succeeds.
     */
    private int tarifaViajeChico;
    private int tarifaViajeMediano;
    private int tarifaViajeGrande;

    public String getBancos() {
        return bancos;
    }

    public void setBancos(String aBancos) {
        bancos = aBancos;
    }

    public String getNumerosCuenta() {
        return numerosCuenta;
    }

    public void setNumerosCuenta(String aNumerosCuenta) {
        numerosCuenta = aNumerosCuenta;
    }

    public String getDatosFacturacion() {
        return datosFacturacion;
    }

    public void setDatosFacturacion(String aDatosFacturacion) {
        datosFacturacion = aDatosFacturacion;
    }

    public String getTelefonos() {
        return telefonos;
    }

    public void setTelefonos(String aTelefonos) {
        telefonos = aTelefonos;
    }

    public String getViajeChico() {
        return viajeChico;
    }

    public void setViajeChico(String aViajeChico) {
        viajeChico = aViajeChico;
    }

    public String getViajeMediano() {
        return viajeMediano;
    }

    public void setViajeMediano(String aViajeMediano) {
        viajeMediano = aViajeMediano;
    }

    public String getViajeGrande() {
        return viajeGrande;
    }

    public void setViajeGrande(String aViajeGrande) {
        viajeGrande = aViajeGrande;
    }

    public String getViajeChicoPrueba() {
        return viajeChicoPrueba;
    }

    public void setViajeChicoPrueba(String aViajeChicoPrueba) {
        viajeChicoPrueba = aViajeChicoPrueba;
    }

    public String getViajeMedianoPrueba() {
        return viajeMedianoPrueba;
    }

    public void setViajeMedianoPrueba(String aViajeMedianoPrueba) {
        viajeMedianoPrueba = aViajeMedianoPrueba;
    }

    public String getViajeGrandePrueba() {
        return viajeGrandePrueba;
    }

    public void setViajeGrandePrueba(String aViajeGrandePrueba) {
        viajeGrandePrueba = aViajeGrandePrueba;
    }

    public String getTarifas() {
        return tarifas;
    }

    /**
     * Expects exactly the form "small:medium:large", for example "35:50:80", which gives 35, 50
     * and 80. Parts after the third are ignored. Fewer than three parts throws
     * ArrayIndexOutOfBoundsException, a non-integer part throws NumberFormatException, and null
     * throws NullPointerException. Because the fields are assigned one by one, a failure on a
     * later part leaves the earlier integer fares already updated. The raw string is stored last,
     * so on any failure getTarifas still returns the previous value.
     */
    public void setTarifas(String aTarifas) {
        String[] arrTarifas = aTarifas.split(":");
        tarifaViajeChico = Integer.parseInt(arrTarifas[0]);
        tarifaViajeMediano = Integer.parseInt(arrTarifas[1]);
        tarifaViajeGrande = Integer.parseInt(arrTarifas[2]);
        tarifas = aTarifas;
    }

    public int getTarifaViajeChico() {
        return tarifaViajeChico;
    }

    public int getTarifaViajeMediano() {
        return tarifaViajeMediano;
    }

    public int getTarifaViajeGrande() {
        return tarifaViajeGrande;
    }
}
