/*
 * Checks whether Google Play services is available for the given activity, showing the platform's
 * repair dialog when the user can fix the problem.
 */
package com.galnenix.ttappdriver.messages.helper;

import android.app.Activity;

import com.galnenix.ttappdriver.activities.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Verifica que Google Play services esté disponible en el dispositivo.
 */
public class PlayServicesHelper {
    /**
     * Request code for the repair dialog; its outcome comes back to the activity's
     * onActivityResult with this code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private Activity activity;

    public PlayServicesHelper(Activity activity) {
        this.activity = activity;
    }

    public boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }
        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
        } else {
            Logger.logMessage(PlayServicesHelper.class, "Este dispositivo no es compatible con Google Play services");
        }
        // Every result other than SUCCESS returns false, even when a dialog is shown, so callers
        // must check again after the user acts.
        return false;
    }
}
