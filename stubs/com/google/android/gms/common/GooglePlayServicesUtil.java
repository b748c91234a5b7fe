// Stand-in for Google Play services' availability check: this device has Play services, so it answers SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    // 1, 2 y 3: servicio ausente, por actualizar o deshabilitado; el usuario puede resolverlo
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode >= 1 && errorCode <= 3;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services no está disponible (código " + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
