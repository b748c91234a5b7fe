/*
 * Writes debug logs tagged with a running call count; messages from classes in the view array get
 * tag prefix "entra", all others "otros".
 */
package com.galnenix.ttappdriver.activities;

import android.util.Log;

import java.util.Arrays;

public class Logger {
	
	private static Class[] view = new Class[]{
			MainActivity.class
	};
	
	private static int paso = 0;
	
	
	public static void logMessage( Class clase, String message){
		
		
		if(Arrays.asList(view).contains(clase)){
			Log.d("entra "+ paso, clase.getSimpleName() + " " + message);
		}else{
			Log.d("otros"+paso, clase.getSimpleName() + " " + message);
		}
		paso++;
	}

}
