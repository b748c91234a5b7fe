package com.galnenix.ttappdriver.conekta;

/**
 * Datos de acceso a Conekta que envían las peticiones de Connection.
 */
public class Conekta {
    private static final String PUBLIC_KEY = "YOUR_CONEKTA_PUBLIC_KEY";
    private static final String API_VERSION = "1.0.0";
    private static final String LANGUAGE = "es";

    public static String getPublicKey() {
        return PUBLIC_KEY;
    }

    public static String getApiVersion() {
        return API_VERSION;
    }

    public static String getLanguage() {
        return LANGUAGE;
    }
}
