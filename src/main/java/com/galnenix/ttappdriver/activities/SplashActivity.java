/*
 * Startup screen that shows the installed version, records the launch time and opens a QuickBlox
 * session. It reads the first AppInfo record to set promo values and the SMS server and to compare
 * the published version with the installed one. When the installed version is current, it returns
 * RESULT_OK with STATE_DO_NOTHING to its caller. When it is older, or the server cannot be
 * reached, a reload button lets the user open the store and try the session again.
 */
package com.galnenix.ttappdriver.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quickblox.auth.QBAuth;
import com.quickblox.auth.model.QBSession;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.QBSettings;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.galnenix.ttappdriver.R;
import com.galnenix.ttappdriver.operations.MyExceptionHandler;
import com.galnenix.ttappdriver.operations.Utilidades;

import java.util.ArrayList;
import java.util.List;

/**
 * Pantalla de inicio: crea la sesión general y verifica la versión instalada.
 */
public class SplashActivity extends Activity {

    /**
     * Parsed from versionName as a float; a name such as "1.2.3" makes Float.parseFloat throw
     * NumberFormatException.
     */
    private float installedVersion;
    private TextView lblVersion;
    private ImageButton btnReloadButton;
    private ImageButton ibtInfo;
    private RelativeLayout versionLayout;
    /**
     * Starts as the installed version, so pressing reload before the server answers compares equal
     * and does not open the store.
     */
    private String strAndroidCurrentVersion;
    private int state = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        //para el manejo de excepciones no controladas
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));

        // use this code to hide the status bar and make the app in full screen //
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        this.getActionBar().hide();
        // ---

        Utilidades.setQBDomains();

        btnReloadButton = (ImageButton) findViewById(R.id.btnReloadButton);
        ibtInfo = (ImageButton) findViewById(R.id.ibt_show_info);

        ibtInfo.setOnClickListener(funcion_mostrar_info);

        lblVersion = (TextView) findViewById(R.id.lblVersion);
        versionLayout = (RelativeLayout) findViewById(R.id.versionLayout);

        btnReloadButton.setOnClickListener(verifyVersion);

        // Leer la version instalada de la aplicacion
        PackageInfo pinfo = null;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {

        }
        // Example: a versionName of "1.5" gives 1.5 here and displays as "Version: 1.5".
        installedVersion = Float.parseFloat(pinfo.versionName);
        strAndroidCurrentVersion = installedVersion+"";

        lblVersion.setText("Version: "+ installedVersion);

        // Stored in seconds since the epoch, not milliseconds.
        long now = System.currentTimeMillis() / 1000;
        App.saveSharedPreference(this, "LastReboot", now);

        createGeneralSession();

    }


    private void createGeneralSession(){
        // The SDK is configured before every session request, including each one made from the
        // reload button.
        QBSettings.getInstance().fastConfigInit("QB_APP_ID", "QB_AUTH_KEY", "QB_AUTH_SECRET");
        QBAuth.createSession(new QBEntityCallbackImpl<QBSession>() {
            @Override
            public void onSuccess(QBSession qbSession, Bundle bundle) {
                super.onSuccess(qbSession, bundle);
                Logger.logMessage(SplashActivity.class, "Entra a on success de create General Session");
                QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();

                QBCustomObjects.getObjects("AppInfo", requestBuilder, new QBEntityCallbackImpl<ArrayList<QBCustomObject>>() {
                    @Override
                    public void onSuccess(ArrayList<QBCustomObject> records, Bundle params) {

                        // Only the first AppInfo record is read; an empty result is treated like a
                        // connection failure.
                        if (records.size() > 0) {

                            App.setPromoNewAccount(SplashActivity.this, Utilidades.extractFromCustomObject(records.get(0), "NewAccountPromo"));

                            App.promoRecommendation = Utilidades.extractFromCustomObject(records.get(0), "RecommendationPromo");

                            App.promoFidelity = Utilidades.extractFromCustomObject(records.get(0), "FidelityPromo");

                            App.tcComissionRank = Utilidades.extractFromCustomObject(records.get(0), "TCComissionRank");
                            App.SMSServer = Utilidades.extractFromCustomObject(records.get(0), "SMSServer");


                            /* Extrae la cadena de la version publicada y la compara con la instalada*/
                            strAndroidCurrentVersion = Utilidades.extractFromCustomObject(records.get(0), "AndroidDriverVersion");
                            // Example: installed 1.2 and published "1.3" shows the reload button
                            // and a new-version notice; a published 1.2 or lower finishes this
                            // screen. A published value that is not numeric throws here.
                            float androidCurrentVersion = Float.parseFloat(strAndroidCurrentVersion);

                            if (installedVersion < androidCurrentVersion) {
                                btnReloadButton.setVisibility(View.VISIBLE);
                                lblVersion.setText("Version: "+installedVersion+"\nNueva versión disponible");

                            }else {
                                Intent intent = new Intent();
                                // MainActivity reads this extra in onActivityResult;
                                // STATE_DO_NOTHING after the splash screen makes it call
                                // checkState.
                                intent.putExtra("activity", App.STATE_DO_NOTHING);
                                setResult(RESULT_OK,intent);
                                finish();

                            }

                        } else {
                            btnReloadButton.setVisibility(View.VISIBLE);
                             Toast.makeText(getApplicationContext(), "No fue posible conectarse al servidor, asegurate de contar con una conexión a internet", Toast.LENGTH_LONG).show();


                        }

                    }

                    @Override
                    public void onError(List<String> errors) {
                        // Showing the reload button is the only way to retry after a failed fetch.
                        btnReloadButton.setVisibility(View.VISIBLE);
                        Toast.makeText(getApplicationContext(), "No fue posible conectarse al servidor, asegurate de contar con una conexión a internet", Toast.LENGTH_LONG).show();


                    }
                });

            }

            @Override
            public void onError(List<String> errors) {
                // A failed session follows the same retry path as a failed fetch, and also logs
                // the errors.
                btnReloadButton.setVisibility(View.VISIBLE);
                Toast.makeText(getApplicationContext(), "No fue posible conectarse al servidor, asegurate de contar con una conexión a internet", Toast.LENGTH_LONG).show();


                Logger.logMessage(SplashActivity.class, "Error de iniciar sesión:"+ errors.toString());

            }
        });
    }

    /**
     * Spins the button and opens the store page when a newer version is known, trying the market
     * URI first and the web page if no app handles it. The session is recreated either way, so an
     * up-to-date install finishes the screen on success.
     */
    public View.OnClickListener verifyVersion = new View.OnClickListener(){
        @Override
        public void onClick(View v) {

            runOnUiThread(new Runnable() {
                public void run() {

                    Animation rotar = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_view);
                    btnReloadButton.startAnimation(rotar);

                    float androidCurrentVersion = Float.parseFloat(strAndroidCurrentVersion);

                    if (strAndroidCurrentVersion != null && installedVersion < androidCurrentVersion){
                        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }

                }
            });

            createGeneralSession();

        }
    };

    /**
     * Shows the info dialog without a title or keyboard, and closes it from its confirm button.
     */
    public View.OnClickListener funcion_mostrar_info = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Dialog dialogoInfo = new Dialog(SplashActivity.this);
            dialogoInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogoInfo.setContentView(R.layout.dialog_info);
            dialogoInfo.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dialogoInfo.show();
            Button confirmar = (Button) dialogoInfo.findViewById(R.id.btn_confirmar_dialogo);
            confirmar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogoInfo.dismiss();
                }
            });
        }
    };

    /**
     * Leaving by Back would finish with RESULT_CANCELED, which MainActivity handles as an error
     * and restart.
     */
    @Override
    public void onBackPressed(){
        // Se desactiva el botón atrás en esta pantalla
    }

}
