package com.galnenix.ttappdriver.operations;

import android.app.Activity;
import android.util.Log;

import com.galnenix.ttappdriver.activities.Logger;
import com.galnenix.ttappdriver.activities.Refactor.UserController;

/**
 * Manejo de excepciones no controladas: guarda el estado del conductor con StateInfoManager y
 * deja la excepción al manejador que había antes.
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Activity activity;
    private final Thread.UncaughtExceptionHandler previo;

    public MyExceptionHandler(Activity activity) {
        this.activity = activity;
        Thread.UncaughtExceptionHandler actual = Thread.getDefaultUncaughtExceptionHandler();
        // Cada pantalla instala uno nuevo: se conserva el original para no encadenarlos.
        this.previo = actual instanceof MyExceptionHandler ? ((MyExceptionHandler) actual).previo : actual;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Logger.logMessage(MyExceptionHandler.class, "Excepción no controlada en " + activity.getClass().getSimpleName() + ": " + Log.getStackTraceString(ex));
        try {
            if (UserController.staticDriver != null) {
                StateInfoManager.guardarEstado(activity);
            }
        } catch (Exception e) {
            Logger.logMessage(MyExceptionHandler.class, "No se pudo guardar el estado: " + e);
        }
        if (previo != null) {
            previo.uncaughtException(thread, ex);
        }
    }
}
