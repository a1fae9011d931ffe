/*
 * Fills the navigation drawer's menu list. The number of rows comes from the list given to the
 * constructor, but getView chooses each row's label and icon from its position: fixed entries for
 * positions 0 to 4 and, at position 5, an entry that depends on the user_grade saved in the
 * "login" preferences. Rows are recycled through a ViewHolder kept in the view's tag.
 */
package com.fenmero.main.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.fenmero.R;

import java.util.ArrayList;
import java.util.Arrays;

public class DrawerAdapter extends BaseAdapter {

    Context ctx;
    private LayoutInflater mInflater;
    String menu1="Menu_1",menu2="Menu_2",menu3="Menu_3",menu4="Menu_4",menu5="Menu_5";
    private ArrayList<String> mDataSet = new ArrayList<>(Arrays.asList(
            menu1,menu2,menu3,menu4,menu5));
    RequestManager mGlideRequestManager;
    /**
     * mdata replaces the default menu list, so the caller's list decides getCount and getItem,
     * while the labels still come from position.
     */
    public DrawerAdapter(Context ctx,ArrayList<String> mdata) {
        mInflater = LayoutInflater.from(ctx);
        this.ctx = ctx;
        this.mDataSet = mdata;
        mGlideRequestManager = Glide.with(this.ctx);
    }
    private static class ViewHolder {
        TextView title;
        ImageView iv;
        /**
         * The title's text colours as first inflated, kept so that recycled rows can get them
         * back.
         */
        ColorStateList color;
    }
    @Override
    public int getCount() {
        return mDataSet.size();
    }

    @Override
    public Object getItem(int i) {
        return mDataSet.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder=null;
        String title_tv="";
        int img =0;
        // The font is loaded from assets again on every getView call.
        Typeface font = Typeface.createFromAsset(ctx.getAssets(), "FiraSans-Light.ttf");
        // A row is inflated once, and label, icon and colour are set again on every call, so a
        // recycled view shows its new position.
        if(view==null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.item_main_menu, viewGroup, false);
            holder.title=view.findViewById(R.id.menu_title);
            holder.iv =view.findViewById(R.id.menu_ic);
            holder.color = holder.title.getTextColors();
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }


            switch (position){
                case 0:
                    img= R.drawable.ic_home;
                    title_tv ="HOME";

                    break;
                case 1:
                    img= R.drawable.ic_favorite;
                    title_tv ="FAVORITE";

                    break;
                case 2:
                    img= R.drawable.ic_order_list;
                    title_tv ="ORDER LIST";

                    break;
                case 3:
                    img= R.drawable.ic_event;
                    title_tv ="PROMOTION";

                    break;
                case 4:
                    img= R.drawable.ic_service_center;
                    title_tv ="SERVICE CENTER";
                    break;
                // Position 5 shows DELIVERY for user_grade "rider" and PARTNERS for "partners".
                // The default "consumer" and any other grade leave an empty title and img 0.
                case 5:
                    SharedPreferences sp_login = ctx.getSharedPreferences("login", Context.MODE_PRIVATE);
                    // A missing user_grade key reads as "consumer". The grade is read again on
                    // every bind, so a changed value shows the next time row 5 is drawn.
                    String user_grade =  sp_login.getString("user_grade", "consumer");
                    switch (user_grade) {
                        case "rider":
                            img= R.drawable.ic_delivery_blue;
                            title_tv ="DELIVERY";
                            break;
                        case "partners":
                            img= R.drawable.ic_order_blue;
                            title_tv ="PARTNERS";
                            break;
                    }
                    break;
            }

            holder.title.setText(title_tv);
            holder.title.setTypeface(font);
            // With img 0, setImageResource clears the icon. That happens for position 5 without
            // "rider" or "partners" and for positions above 5.
            holder.iv.setImageResource(img);
            // Only position 5 is drawn in colorAccent. Every other row gets back the colours saved
            // at inflation, so a view reused after showing position 5 does not keep the accent.
            if(position==5) {
                holder.title.setTextColor(ctx.getResources().getColor(R.color.colorAccent));
            } else {
                holder.title.setTextColor(holder.color);
            }

        return view;
    }
}
