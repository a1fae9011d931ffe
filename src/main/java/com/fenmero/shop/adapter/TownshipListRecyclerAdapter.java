/*
 * Lists township names as plain TextViews built in code. The current township is highlighted, and
 * a tapped name is passed to TownshipDialog.setTownship. The constructor stores the names array
 * and the current township. onCreateViewHolder makes and styles each TextView once, and
 * onBindViewHolder sets the text, colours, margins and click handler for each position.
 */
package com.fenmero.shop.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmero.R;
import com.fenmero.shop.TownshipDialog;

/**
 * @see RecyclerView.Adapter
 */

public class TownshipListRecyclerAdapter
        extends RecyclerView.Adapter<TownshipListRecyclerAdapter.ItemViewHolder> {

    /**
     * Static, so the last constructed adapter's context is the one all holders use.
     */
    static Context ctx;
    String[] ar_item;
    String cur_township;

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
            TextView tv = new TextView(ctx);

        }
    }

    public class TextViewHolder extends ItemViewHolder {
        TextView tv;
        public TextViewHolder(View itemView) {
            super(itemView);

            // The row view is the bare TextView made in onCreateViewHolder, so this cast holds.
            tv = (TextView)itemView;
            Typeface face= Typeface.createFromAsset(ctx.getAssets(),"FiraSans-Light.ttf");
            tv.setTypeface(face);
            // Padding and margins are raw pixels, not density-scaled.
            tv.setPadding(16,24,16,24);
            tv.setTextSize(14);
            tv.setGravity(Gravity.CENTER_VERTICAL);



        }
    }

    /**
     * pos must be from 0 to length-1, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public String getTownship(int pos){
        return ar_item[pos];
    }

    public TownshipListRecyclerAdapter(Context ctx, String[] item,String township) {
        this.ctx = ctx;
        this.ar_item = item;
        this.cur_township = township;
    }
    @Override
    public int getItemCount() {
        return ar_item.length;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, final int pos) {


            // onCreateViewHolder only ever returns TextViewHolder, so this cast holds.
            final TextViewHolder mHolder = ((TextViewHolder)holder );


            String item_str = "" + ar_item[pos];
            mHolder.tv.setText(item_str);
            mHolder.tv.setTextColor(ctx.getResources().getColor(R.color.white));

            // The string concatenation turns a null name or township into the text "null" instead
            // of throwing. A match gets a flat dark blue background, and every other row gets the
            // selector drawable.
            if(item_str.equals("" + cur_township))mHolder.tv.setBackgroundColor(ctx.getResources().getColor(R.color.blue_dark));
            else mHolder.tv.setBackground(ctx.getResources().getDrawable(R.drawable.selector_blue));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            LinearLayout.LayoutParams params_odd = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            LinearLayout.LayoutParams params_sec = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(2,1,2,1);
            params_odd.setMargins(2,1,1,1);
            params_sec.setMargins(1,1,2,1);

            // Row 0 is centred with 2 px side margins. Odd rows (1, 3, ...) use a 1 px right
            // margin and even rows (2, 4, ...) a 1 px left margin, so neighbouring rows 1 and 2
            // each give 1 px on their shared side.
            if(pos == 0 ) {
                mHolder.tv.setLayoutParams(params);
                mHolder.tv.setGravity(Gravity.CENTER);
            }
            else if (pos % 2 == 1){
                mHolder.tv.setLayoutParams(params_odd);
                mHolder.tv.setGravity(Gravity.LEFT);
            }
            else {
                mHolder.tv.setLayoutParams(params_sec);
                mHolder.tv.setGravity(Gravity.LEFT);
            }

        mHolder.tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Reports the name at the bound position; the array is never changed after
                // construction.
                TownshipDialog.setTownship(ar_item[pos]);
            }
        });




    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
        // create a new view

        TextView v = new TextView(ctx);

        return new TextViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        // There is one view type, so every holder comes from the same onCreateViewHolder path.
        return 0;
    }


}
