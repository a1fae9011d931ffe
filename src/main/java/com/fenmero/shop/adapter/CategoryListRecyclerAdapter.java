/*
 * Shows an array of category strings as plain text rows, gives the row equal to the current
 * category a solid background, and passes a tapped row's string to CategoryDialog.setCategory.
 * Each row is a bare TextView created in code. TextViewHolder styles it once, and onBindViewHolder
 * sets its text, background, margins and click listener on every bind. The Context sits in a
 * static field, so every holder of every instance reads the Context given to the most recently
 * constructed adapter.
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
import com.fenmero.shop.CategoryDialog;

public class CategoryListRecyclerAdapter extends RecyclerView.Adapter<CategoryListRecyclerAdapter.ItemViewHolder> {

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);

            TextView dummy = new TextView(ctx);
        }
    }

    public class TextViewHolder extends ItemViewHolder {

        TextView tv;

        public TextViewHolder(View itemView) {
            super(itemView);
            tv = (TextView)itemView;

            //customize UI
            Typeface tf = Typeface.createFromAsset(ctx.getAssets(), "FiraSans-Light.ttf");

            tv.setTypeface(tf);
            tv.setPadding(16, 24, 16, 24);
            tv.setTextSize(14);
            tv.setGravity(Gravity.CENTER_VERTICAL);
        }
    }

    static Context ctx;

    String []ar_item;

    String cur_category;

    public CategoryListRecyclerAdapter(Context ctx, String []ar_item, String cur_category) {
        this.ctx = ctx;
        this.ar_item = ar_item;
        this.cur_category = cur_category;
    }

    public String getCategory(int index) {

        return ar_item[index];
    }

    @Override
    public int getItemViewType(int position) {
        // Every row has this one type, so onCreateViewHolder always returns a TextViewHolder and
        // the cast in onBindViewHolder holds.
        return 0;//0: basic text item
    }

    @Override
    public int getItemCount() {
        return ar_item.length;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, final int position) {

        TextViewHolder textViewHolder = (TextViewHolder)holder;

        // Concatenating with an empty string turns a null entry into the text "null" rather than
        // passing null on.
        String str = "" + ar_item[position];
        textViewHolder.tv.setText(str);
        textViewHolder.tv.setTextColor(ctx.getResources().getColor(R.color.white));

        // Only an exact, case-sensitive match gets the solid colour. Every other row gets the
        // selector drawable, set on each bind so that a recycled row that was highlighted is
        // reset.
        if(str.equals(cur_category + ""))
            textViewHolder.tv.setBackgroundColor(ctx.getResources().getColor(R.color.blue_dark));
        else
            textViewHolder.tv.setBackground(ctx.getResources().getDrawable(R.drawable.selector_blue));

        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        param1.setMargins(2, 1, 2, 1);
        param2.setMargins(2, 1, 2, 1);
        param3.setMargins(0, 1, 2, 1);

        // The first two rows are centred with 2-pixel side margins. After them, odd positions keep
        // both side margins and even positions drop the left one, so position 3 gets (2,1,2,1) and
        // position 4 gets (0,1,2,1).
        if(position == 0 || position == 1) {
            textViewHolder.tv.setLayoutParams(param1);
            textViewHolder.tv.setGravity(Gravity.CENTER);
        } else {
            if (position % 2 == 1) {
                textViewHolder.tv.setLayoutParams(param2);
            } else {
                textViewHolder.tv.setLayoutParams(param3);

            }
        }

        // The listener captures this bind's position, so a tap on the third row reports
        // ar_item[2].
        textViewHolder.tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CategoryDialog.setCategory(ar_item[position]);
            }
        });
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        //now, we use only text type.
        TextView tv = new TextView(ctx);

        return new TextViewHolder(tv);
    }
}
