/*
 * Array adapter that fills each list row with one user's name, inflating the given layout and
 * reusing recycled rows.
 */
package com.galnenix.ttappdriver.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galnenix.ttappdriver.R;
import com.galnenix.ttappdriver.activities.Refactor.User;

import java.util.ArrayList;

/**
 * Muestra el nombre de cada usuario en una fila del layout indicado.
 */
public class UserCustomAdapter extends ArrayAdapter<User> {
    private int layoutResourceId;

    public UserCustomAdapter(Context context, int layoutResourceId, ArrayList<User> users) {
        super(context, layoutResourceId, users);
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, and only the name text is rewritten, so any other
        // views in the row keep what the previous user left.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.txtRowName)).setText(getItem(position).getName());
        return convertView;
    }
}
