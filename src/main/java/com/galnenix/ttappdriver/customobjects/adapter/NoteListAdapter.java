/*
 * List adapter that draws one row per note held in the DataHolder singleton. getCount asks
 * DataHolder for the size, and getView inflates list_item_note, caches its text views in a
 * ViewHolder stored as the row's tag, and fills eight of them from DataHolder by row position.
 * Rows expose no item objects or distinct IDs, so nothing maps a row back to its data through this
 * adapter.
 */
package com.galnenix.ttappdriver.customobjects.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galnenix.ttappdriver.R;
import com.galnenix.ttappdriver.user.helper.DataHolder;

public class NoteListAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;

    public NoteListAdapter(Context context){
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Read from DataHolder on every call, so the row count follows whatever DataHolder holds
        // at that moment.
        return DataHolder.getDataHolder().getNoteListSize();
    }

    @Override
    public Object getItem(int i) {
        // Every row reports a null item and ID 0, so callers cannot tell rows apart through
        // getItem or getItemId.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A recycled row already carries its ViewHolder as tag, so the lookups below run only once
        // per inflated row, not on each scroll.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_item_note, null);

            viewHolder = new ViewHolder();

            // Field names follow the data shown, not the view IDs: for example, status_textview
            // gets the value from getNoteApellido1Title and textView12 gets the value from
            // getNoteCreditoTitle.
            viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.note_textview);
            viewHolder.lastname1TextView = (TextView) convertView.findViewById(R.id.status_textview);
            viewHolder.lastname2TextView = (TextView) convertView.findViewById(R.id.textView2);
            viewHolder.loginTextView = (TextView) convertView.findViewById(R.id.textView4);
            viewHolder.passwdTextView = (TextView) convertView.findViewById(R.id.textView6);
            viewHolder.correoTextView = (TextView) convertView.findViewById(R.id.textView8);
            viewHolder.celularTextView = (TextView) convertView.findViewById(R.id.textView10);
            viewHolder.creditoTextView = (TextView) convertView.findViewById(R.id.textView12);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // All eight fields are rewritten on every call, so a recycled row never keeps text from
        // the position it showed before.
        applyName(viewHolder.nameTextView,position);
        applyLastName1(viewHolder.lastname1TextView,position);
        applyLastName2(viewHolder.lastname2TextView,position);
        applyLogin(viewHolder.loginTextView,position);
        applyPasswd(viewHolder.passwdTextView,position);
        applyCorreo(viewHolder.correoTextView,position);
        applyCelular(viewHolder.celularTextView,position);
        applyCredito(viewHolder.creditoTextView,position);
        return convertView;
    }


    private void applyTitle(TextView title, int position) {
        title.setText(DataHolder.getDataHolder().getNoteTitle(position));
    }

    private void applyStatus(TextView status, int position) {
        status.setText(DataHolder.getDataHolder().getNoteStatus(position));
    }

    private void applyDate(TextView date, int position) {
        date.setText(DataHolder.getDataHolder().getNoteDate(position));
    }

    /**
     * Each apply method below reads one value for the given position straight from DataHolder; the
     * position must be below getCount.
     */
    private void applyName(TextView name,int position){
        name.setText(DataHolder.getDataHolder().getNoteNameTitle(position));
    }
    private void applyLastName1(TextView lastname1,int position){
        lastname1.setText(DataHolder.getDataHolder().getNoteApellido1Title(position));
    }
    private void applyLastName2(TextView lastname2,int position){
        lastname2.setText(DataHolder.getDataHolder().getNoteApellido2Title(position));
    }
    private void applyLogin(TextView login,int position){
        login.setText(DataHolder.getDataHolder().getNoteLoginTitle(position));
    }
    private void applyPasswd(TextView passwd,int position){
        passwd.setText(DataHolder.getDataHolder().getNotePasswdTitle(position));
    }
    private void applyCorreo(TextView correo,int position){
        correo.setText(DataHolder.getDataHolder().getNoteCorreoTitle(position));
    }
    private void applyCelular(TextView celular,int position){
        celular.setText(DataHolder.getDataHolder().getNoteCelularTitle(position));
    }
    private void applyCredito(TextView credito,int position){
        credito.setText(DataHolder.getDataHolder().getNoteCreditoTitle(position));
    }



    /**
     * Holds a row's views once found, kept as the row's tag so recycled rows skip the lookups.
     */
    private static class ViewHolder {

        TextView titleTextView;
        TextView statusTextView;
        TextView dateTextView;
        TextView nameTextView;
        TextView lastname1TextView;
        TextView lastname2TextView;
        TextView loginTextView;
        TextView passwdTextView;
        TextView correoTextView;
        TextView celularTextView;
        TextView creditoTextView;

    }
}
