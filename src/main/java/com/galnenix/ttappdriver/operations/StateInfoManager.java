package com.galnenix.ttappdriver.operations;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.galnenix.ttappdriver.activities.App;
import com.galnenix.ttappdriver.activities.Refactor.UserController;
import com.galnenix.ttappdriver.objects.DriverInfo;

/**
 * Persists UserController.staticDriver as JSON under the "DriverJSON" key of the App preferences,
 * and restores it from there.
 */
public class StateInfoManager {

    static StateInfoListener stateInfoListener;

//////////////GUARDAR ESTADO
    //Método para guardar el estado del conductor en las preferencias compartidas
    public static boolean guardarEstado(Context context){
        try{
            Gson gson = new Gson(); //Se instancia un objeto de Gson para utilizarlo.
            String driverJSONString = gson.toJson(UserController.staticDriver); // Se transforma el objeto del DriverInfo a string.

            // Gson writes a null driver as "null" and an empty object as "{}". Requiring more than
            // 10 characters rejects both. A driver whose JSON is 10 characters or shorter is also
            // not saved, and the method returns false.
            if (driverJSONString.length() > 10){
                Log.i("Guardar estado", driverJSONString);
                App.saveSharedPreference(context, "DriverJSON", driverJSONString); // Se guarda el DRIVERJSON si su string es válido.
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }



//////////////RECUPERAR ESTADO
    //Método para recuperar el estado del conductor guardado en las preferencias compartidas
    public static boolean recuperarEstado(Context context){
        boolean loaded = false; //Objeto que se utiliza como respuesta
        String driverJsonString = App.getStringSharedPreference(context, "DriverJSON"); //Recuperamos el dato en string del DRIVERJSON
        Log.i("Recuperar Estado", driverJsonString);
        // Also rejects the literal text "null", which is what guardarEstado's serializer produces
        // for a null driver. Unlike guardarEstado, a parse failure in fromJson is not caught here.
        if (driverJsonString != null && ! driverJsonString.equals("null")){ // Si el string recuperado es diferente de null o sea "vacio" entonces...
            Gson gson = new Gson(); // Se instancia un objeto de Gson.
            DriverInfo recoveredDriverInfo = gson.fromJson(driverJsonString, DriverInfo.class); // de lo que se recupera string se transforma a un objeto DriverInfo.
            UserController.staticDriver = recoveredDriverInfo; // se coloca el variable que se recupero en el objeto STATICDRIVER.
            Log.i("Recuperar Objeto", "El objeto fue creado correctamente");
            loaded = true;
        }
        return loaded;
    }
}
