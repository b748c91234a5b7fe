package com.galnenix.ttappdriver.objects;

/**
 * Tarjeta de un cliente de Conekta, tal como viene en su JSON.
 */
public class ConektaCardFromJSON {
    private String id;
    private String last4;
    private String brand;
    private String name;
    private String exp_month;
    private String exp_year;
}
