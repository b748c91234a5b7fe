/*
 * Copies the application's promoImages bitmaps into a list when the promos layout is created.
 */
package com.galnenix.ttappdriver.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.galnenix.ttappdriver.R;

import java.util.ArrayList;

public class Promos extends Activity{
    ArrayList<Bitmap> imagesArray = new ArrayList<Bitmap>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promos);

        // The cast requires the application context to be a messages.App instance; any other type
        // throws ClassCastException.
        com.galnenix.ttappdriver.messages.App globalVariable = (com.galnenix.ttappdriver.messages.App) getApplicationContext();

        for (int i = 0; i < globalVariable.promoImages.length; i++) {
            imagesArray.add(globalVariable.promoImages[i]);
        }
    }

}
