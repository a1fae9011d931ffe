/*
 * Supplies a Spinner with string items drawn in the FiraSans-Light font. Both constructors leave
 * items holding the strings, and getCount, getItem and both view methods read that list; item ids
 * are simply the positions.
 */
package com.fenmero.main.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.fenmero.R;

import java.util.ArrayList;

public class CustomSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    private final Context ctx;
    private String[] itemArray = null;
    private ArrayList<String> items = null;

    /**
     * Keeps the caller's list itself, so later changes to that list show in the spinner.
     */
    public CustomSpinnerAdapter(Context context, ArrayList<String> objects) {
        this.items = objects;
        ctx = context;
    }
    public CustomSpinnerAdapter(Context context, String[] strs){
        // Copies the array into a new list in the same order, so later changes to the array are
        // not seen.
        ArrayList<String> List = new ArrayList<>();
        for (int i=0;i<strs.length;i++){
            List.add(i,strs[i]);
        }
        this.items = List;
        ctx = context;
    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public View getDropDownView(int i, View v, ViewGroup vg) {

        // The drop-down row is a TextView built in code, with 16 px padding at the sides and 40 px
        // at top and bottom, 14 sp text, vertical centring and dark grey text on white.
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_spinner, vg, false);
        TextView spinnerText = new TextView(ctx);
        spinnerText.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "FiraSans-Light.ttf"));
        spinnerText.setPadding(16,40,16,40);
        spinnerText.setTextSize(14);
        spinnerText.setGravity(Gravity.CENTER_VERTICAL);
        spinnerText.setText(items.get(i));
        spinnerText.setTextColor(ctx.getResources().getColor(R.color.dark_grey));
        spinnerText.setBackgroundColor(ctx.getResources().getColor(R.color.white));

        return spinnerText;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed spinner shows a new item_spinner row inflated on each call, with the text
        // placed in its spinner_tv view.
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View spinnerRow =   inflater.inflate(R.layout.item_spinner, parent,false);
        TextView spinnerText = (TextView) spinnerRow.findViewById(R.id.spinner_tv);
        spinnerText.setTypeface(Typeface.createFromAsset(ctx.getAssets(),"FiraSans-Light.ttf"));
        spinnerText.setText(items.get(position));
        return spinnerRow;

    }
}
