/*
 * Reads a stream's full text line by line into one string.
 */
package com.galnenix.ttappdriver.activities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Utils {

    // Lee todo el texto del stream (lo consume).
    public static String getContentFromFile(InputStream inputStream) {
        StringBuilder contenido = new StringBuilder();
        try {
            // Decodes the bytes with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String linea;
            while ((linea = reader.readLine()) != null) {
                // Every line gets a trailing newline, so "a\r\nb" comes back as "a\nb\n". On an
                // IOException, the text read so far is returned.
                contenido.append(linea).append('\n');
            }
        } catch (IOException e) {
            Logger.logMessage(Utils.class, "Error al leer el archivo: " + e);
        }
        return contenido.toString();
    }
}
