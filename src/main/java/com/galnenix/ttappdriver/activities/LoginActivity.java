/*
 * Collects a username and password and returns them to the activity that started this screen, as a
 * result intent tagged with the credential-validation state; the screen closes only through the
 * login button.
 */
package com.galnenix.ttappdriver.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.galnenix.ttappdriver.R;

/**
 * Pantalla de inicio de sesión: regresa a MainActivity el usuario y la contraseña con
 * "activity"=4 (STATE_VALIDATING_CREDENTIALS).
 */
public class LoginActivity extends Activity {

    private EditText txtUsername;
    private EditText txtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getActionBar().hide();

        txtUsername = (EditText) findViewById(R.id.txtUsername);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the username goes to the log; the password is read only for the result
                // intent.
                Logger.logMessage(LoginActivity.class, "Enviando credenciales de:" + txtUsername.getText());
                Intent intent = new Intent();
                intent.putExtra("activity", App.STATE_VALIDATING_CREDENTIALS);
                intent.putExtra("username", txtUsername.getText().toString());
                intent.putExtra("password", txtPassword.getText().toString());
                // RESULT_OK and the extras reach the caller only if it opened this screen for a
                // result; finish() then closes the screen.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * The empty override keeps the system from closing the screen, so it cannot be left here
     * without sending credentials.
     */
    @Override
    public void onBackPressed() {
        // Se desactiva el botón atrás en esta pantalla
    }
}
