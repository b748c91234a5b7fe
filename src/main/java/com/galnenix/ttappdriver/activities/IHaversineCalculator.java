/*
 * Declares point-to-point distance methods plus degree-to-radian and earth-radius constants.
 */
package com.galnenix.ttappdriver.activities;

public interface IHaversineCalculator {
	double DEG_RAD = 0.01745329251994;
	double R_EARTH = 6367.45;
	
public abstract double getDistance(Point pA, Point pB);

public abstract double getSDKDistance(Point from, Point to);
}
