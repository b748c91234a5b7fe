package com.galnenix.ttappdriver.activities;

/**
 * Punto geográfico para IHaversineCalculator.
 */
public class Point {
    public double lat;
    public double lng;
}
