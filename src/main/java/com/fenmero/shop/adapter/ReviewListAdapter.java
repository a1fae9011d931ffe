/*
 * Shows a list of reviews using a single row type, filling each row from a ReviewData and hiding
 * the bottom view on the last row. The list is public, and with the two-argument constructor it is
 * the caller's own list. addReviewData and removeReviewData change that list and send a matching
 * item-level notice. Toggling and clearing build a separate set of selected positions that binding
 * never reads.
 */
package com.fenmero.shop.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmero.R;
import com.fenmero.model.ReviewData;

import java.util.ArrayList;
import java.util.List;

public class ReviewListAdapter extends RecyclerView.Adapter<ReviewListAdapter.ItemViewHolder> {
    String server;
    /**
     * The context passed to this adapter's constructor, read by its view holders.
     */
    Context ctx;
    /**
     * Starts as an empty list; the two-argument constructor replaces it with the caller's list.
     */
    public ArrayList<ReviewData> review = new ArrayList<>();
    private SparseBooleanArray selectedItems;

    /**
     * With this constructor the adapter keeps the empty list created at the field, so the clear
     * leaves it empty.
     */
    public ReviewListAdapter(Context ctx){
        this.ctx = ctx;

        selectedItems = new SparseBooleanArray();
        if(this.review != null){
            this.review.clear();
        }
    }
    /**
     * Rejects null, then keeps the caller's list itself, so the caller's later changes appear only
     * after a notify call.
     */
    public ReviewListAdapter(Context ctx, ArrayList<ReviewData> dataList) {
        if (dataList == null) {
            throw new IllegalArgumentException("modelData must not be null");
        }
        this.ctx = ctx;
        this.review = dataList;

        selectedItems = new SparseBooleanArray();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row has the same type, and onCreateViewHolder ignores viewType.
        return 1;
    }

    /**
     * The position must lie in 0..size, or add throws IndexOutOfBoundsException before any notice
     * is sent.
     */
    public void addReviewData(final int position, ReviewData data){
        this.review.add(position, data);
        notifyItemInserted(position);
    }
    /**
     * The position must be a valid index, or remove throws before any notice is sent.
     */
    public void removeReviewData(int position){
        this.review.remove(position);
        notifyItemRemoved(position);
    }

    public ReviewData getReviewData(int position){
        return review.get(position);
    }

    public class MenuOrderViewHolder extends ItemViewHolder {

        LinearLayout item_review;

        TextView review_name;
        TextView review_rate;
        TextView review_date;
        TextView review_menu;
        TextView review_contents;
        View review_bottom;

        public MenuOrderViewHolder(View view) {
            super(view);

            item_review = (LinearLayout) view.findViewById(R.id.item_review);

            review_name     = (TextView) view.findViewById(R.id.review_name);
            review_rate     = (TextView) view.findViewById(R.id.review_rate);
            review_date     = (TextView) view.findViewById(R.id.review_date);
            review_menu     = (TextView) view.findViewById(R.id.review_menu);
            review_contents = (TextView) view.findViewById(R.id.review_contents);
            review_bottom   = (View) view.findViewById(R.id.review_bottom);

            Typeface tf_light = Typeface.createFromAsset(ctx.getResources().getAssets(), "FiraSans-Light.ttf");
            review_name.setTypeface(tf_light);
            review_rate.setTypeface(tf_light);
            review_date.setTypeface(tf_light);
            review_menu.setTypeface(tf_light);
            review_contents.setTypeface(tf_light);
        }
    }
    /**
     * Selection is stored by position, so entries do not move when rows are added or removed.
     * Example: toggling 3 twice first puts key 3 and then deletes it, rebinding row 3 each time.
     */
    public void toggleSelection(int pos) {
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
        } else {
            selectedItems.put(pos, true);
        }
        notifyItemChanged(pos);
    }

    public void clearSelections() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * Keys come out in ascending order, because SparseBooleanArray keeps its keys sorted.
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items =
                new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    @Override
    public int getItemCount() {
        return review.size();
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, final int position) {
        ReviewData data = review.get(position);
        if (data != null) {
            final MenuOrderViewHolder controller = (MenuOrderViewHolder) holder;
            server = ctx.getResources().getString(R.string.server);
            controller.review_name.setText(data.getProfileName());
            controller.review_rate.setText(""+data.getRating());
            // Shows the first ten characters of the created string, which must be at least ten
            // characters long or substring throws.
            controller.review_date.setText(data.getCreated().substring(0,10));
            controller.review_menu.setText(data.getOrderProductList());
            controller.review_contents.setText(data.getComment());

            // Only the last row hides review_bottom; every other row shows it again, since holders
            // are reused.
            if(position==getItemCount()-1){
                controller.review_bottom.setVisibility(View.GONE);
            } else {
                controller.review_bottom.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the item_review layout, whatever the view type.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_review, parent, false);
        return new MenuOrderViewHolder(v);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }
}
