package com.galnenix.ttappdriver.activities.Refactor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galnenix.ttappdriver.R;
import com.galnenix.ttappdriver.activities.App;
import com.galnenix.ttappdriver.activities.Logger;

/**
 * Pantalla de error: avisa que la aplicación se reiniciará y regresa a MainActivity con
 * "activity"=17 (STATE_DO_NOTHING), igual que SplashActivity.
 */
public class FatalErrorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fatal_error);
        getActionBar().hide();
        findViewById(R.id.btnRestart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logMessage(FatalErrorActivity.class, "Reiniciando la aplicación");
                Intent intent = new Intent();
                intent.putExtra("activity", App.STATE_DO_NOTHING);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Se desactiva el botón atrás en esta pantalla
    }
}
