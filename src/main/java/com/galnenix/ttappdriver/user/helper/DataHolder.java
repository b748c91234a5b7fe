/*
 * Process-wide store of note rows, each an 11-string array kept in the order of addNote's
 * arguments and read back by position through one getter per column. Rows are only appended;
 * nothing here removes or edits them.
 */
package com.galnenix.ttappdriver.user.helper;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton con las filas que muestra NoteListAdapter. Cada fila guarda, en orden: título,
 * estatus, fecha, nombre, apellido1, apellido2, login, passwd, correo, celular y crédito.
 */
public class DataHolder {
    private static DataHolder dataHolder;
    private final List<String[]> notes = new ArrayList<String[]>();

    /**
     * Creates the instance lazily under the class lock, so concurrent first calls still share a
     * single instance.
     */
    public static synchronized DataHolder getDataHolder() {
        if (dataHolder == null) {
            dataHolder = new DataHolder();
        }
        return dataHolder;
    }

    public void addNote(String title, String status, String date, String name, String apellido1, String apellido2,
                        String login, String passwd, String correo, String celular, String credito) {
        // Column indexes follow the parameter order, from title at 0 to credito at 10; for
        // example, login is 6 and passwd is 7. Null arguments are stored as null.
        notes.add(new String[]{title, status, date, name, apellido1, apellido2, login, passwd, correo, celular, credito});
    }

    public int getNoteListSize() {
        return notes.size();
    }

    /**
     * Each getter indexes the list directly, so a position outside 0 to getNoteListSize()-1 throws
     * IndexOutOfBoundsException.
     */
    public String getNoteTitle(int position) {
        return notes.get(position)[0];
    }

    public String getNoteStatus(int position) {
        return notes.get(position)[1];
    }

    public String getNoteDate(int position) {
        return notes.get(position)[2];
    }

    public String getNoteNameTitle(int position) {
        return notes.get(position)[3];
    }

    public String getNoteApellido1Title(int position) {
        return notes.get(position)[4];
    }

    public String getNoteApellido2Title(int position) {
        return notes.get(position)[5];
    }

    public String getNoteLoginTitle(int position) {
        return notes.get(position)[6];
    }

    public String getNotePasswdTitle(int position) {
        return notes.get(position)[7];
    }

    public String getNoteCorreoTitle(int position) {
        return notes.get(position)[8];
    }

    public String getNoteCelularTitle(int position) {
        return notes.get(position)[9];
    }

    public String getNoteCreditoTitle(int position) {
        return notes.get(position)[10];
    }
}
