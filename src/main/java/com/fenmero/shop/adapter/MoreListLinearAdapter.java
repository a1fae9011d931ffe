/*
 * Feeds a vertical list RecyclerView with shop entries from a list of LocationSimpleData, one
 * inflated item_shop_linear_vertical row per entry. Each row shows a photo, name, product
 * category, rating, description, an estimated delivery window and the minimum order. addShopData
 * and removeShopData edit the entries by position. A SparseBooleanArray of selected positions,
 * changed by toggleSelection and clearSelections, becomes each row's activated state on bind.
 * Tapping a row starts DetailActivity with the shop's location id. Two static comparators are
 * offered for ordering such a list by distance or by rating.
 */
package com.fenmero.shop.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.fenmero.R;
import com.fenmero.model.LocationSimpleData;
import com.fenmero.shop.DetailActivity;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MoreListLinearAdapter extends RecyclerView.Adapter<MoreListLinearAdapter.ItemViewHolder> {

    /**
     * The Context passed to this adapter's constructor, read by its holders.
     */
    Context ctx;

    /**
     * Reassigned to Glide.with(ctx) on each bind of a non-null entry; null before the first.
     */
    public RequestManager mGlideRequestManager;

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);

        }
    }

    public class LocationSimpleViewHolder extends ItemViewHolder {

        RelativeLayout item_shop;
        ImageView iv;
        TextView name;
        TextView intro;
        TextView rate;
        TextView product_category;
        TextView about_time;
        TextView min_order_price;

        /**
         * The views found here and their typeface stay fixed for the holder's life; only their
         * contents change on bind.
         */
        public LocationSimpleViewHolder(View itemView) {
            super(itemView);

            item_shop = (RelativeLayout) itemView.findViewById(R.id.item_shop);
            iv = (ImageView)itemView.findViewById(R.id.iv);
            product_category = (TextView)itemView.findViewById(R.id.product_category);
            name = (TextView)itemView.findViewById(R.id.name);
            rate = (TextView)itemView.findViewById(R.id.rate);
            about_time = (TextView)itemView.findViewById(R.id.about_time);
            min_order_price = (TextView) itemView.findViewById(R.id.min_order_price);
            intro = (TextView) itemView.findViewById(R.id.intro);

            //Customize UI font
            Typeface tf = Typeface.createFromAsset(ctx.getResources().getAssets(), "FiraSans-Light.ttf");
            Typeface tfb = Typeface.createFromAsset(ctx.getResources().getAssets(), "FiraSans-Regular.ttf");

            product_category.setTypeface(tf);
            name.setTypeface(tf);
            rate.setTypeface(tf);
            about_time.setTypeface(tf);
            intro.setTypeface(tf);
            min_order_price.setTypeface(tf);
        }
    }

    String server;
    String img_server;
    public ArrayList<LocationSimpleData> location_simple = new ArrayList<>();
    /**
     * Keys are adapter positions of selected rows; addShopData and removeShopData do not shift
     * them.
     */
    private SparseBooleanArray selectedItems;

    public void addShopData(int pos, LocationSimpleData add) {
        location_simple.add(pos, add);
        notifyItemInserted(pos);
    }

    public void removeShopData(int pos) {
        location_simple.remove(pos);
        notifyItemRemoved(pos);
    }

    public LocationSimpleData getShopData(int pos) {
        return location_simple.get(pos);
    }

    /**
     * Deleting instead of storing false keeps size() equal to the number of selected rows, and the
     * rebind of pos refreshes its activated state.
     */
    public void toggleSelection(int pos) {
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
        }
        else {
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
     * Positions come back in ascending order because SparseBooleanArray keeps its keys sorted.
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items =
                new ArrayList<Integer>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    public MoreListLinearAdapter(Context ctx, ArrayList<LocationSimpleData> location_simple) {

        if (location_simple == null) {
            throw new IllegalArgumentException("modelData must not be null");
        }

        this.ctx = ctx;

        // The list is stored by reference, so edits the caller makes to it show up here only after
        // the caller notifies the adapter.
        this.location_simple = location_simple;

        selectedItems = new SparseBooleanArray();
    }

    public MoreListLinearAdapter(Context ctx) {

        this.ctx = ctx;

        selectedItems = new SparseBooleanArray();

        // The field still holds its freshly built empty list here, so this adapter starts empty.
        if (location_simple != null) {
            location_simple.clear();
        }
    }

    @Override
    public int getItemCount() {
        return location_simple.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int view_type) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shop_linear_vertical, parent, false);

        new LocationSimpleViewHolder(v);
        return new LocationSimpleViewHolder(v);
    }

    /**
     * Compares the distances as numbers, so 9 comes before 10.
     */
    public static final Comparator<LocationSimpleData> DISTANCE_COMPARATOR = new Comparator<LocationSimpleData>() {
        @Override
        public int compare(LocationSimpleData o1, LocationSimpleData o2) {
            return Double.compare(o1.getDistance(), o2.getDistance());
        }
    };

    public static final Comparator<LocationSimpleData> RATE_COMPARATOR = new Comparator<LocationSimpleData>() {
        @Override
        public int compare(LocationSimpleData o1, LocationSimpleData o2) {
            // Ratings are turned into text and compared with a locale Collator, o2 before o1, so a
            // list sorted with it puts "4.5" ahead of "3.0".
            return sCollator.compare("" + o2.getAvgRating(), "" + o1.getAvgRating());
        }
        private final Collator sCollator = Collator.getInstance();
    };

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {

        final LocationSimpleData location_data_simple = location_simple.get(position);

        // A null entry is skipped, and the recycled row keeps its previous contents.
        if (location_data_simple != null) {

            // An IllegalArgumentException thrown at any step below is caught and dropped. The row
            // keeps the values set before that step, and the rest of its views keep their older
            // contents.
            try {
                mGlideRequestManager = Glide.with(ctx);
                LocationSimpleViewHolder vh = (LocationSimpleViewHolder) holder;

                server = ctx.getResources().getString(R.string.server);
                img_server = ctx.getResources().getString(R.string.img_server);

                //load web image (shop model_image)
                mGlideRequestManager.load(img_server + "/static/uploaded/main_photo/" + location_data_simple.getMainPhoto()).thumbnail(0.05f).into(vh.iv);

                ((LocationSimpleViewHolder) holder).item_shop.setActivated(selectedItems.get(position, false));

                vh.name.setText(location_data_simple.getSubject());

                vh.product_category.setText(location_data_simple.getProductCategoryName());

                float rate = location_data_simple.getAvgRating();

                // An average of exactly 0 is shown as " - " instead of a number.
                if (rate == 0)
                    vh.rate.setText(" - ");
                else
                    vh.rate.setText(rate + "");

                vh.intro.setText(location_data_simple.getSDescription());

                // Distance times 5, truncated toward zero, shifts a fixed 20-to-40-minute window.
                // A distance of 1.5 gives 7 and the text "Delivery time 27~47min".
                int dis = (int) (location_data_simple.getDistance()*5);

                vh.about_time.setText("Delivery time " + (20+dis) + "~" + (40+dis) + "min");

                // The price is concatenated in its string form, with Ks directly after it and no
                // space.
                vh.min_order_price.setText("Minimum order " + location_data_simple.getMinOrderPrice() + "Ks");

                // A new listener on each bind captures this entry, so a tap opens the detail
                // screen for the shop currently shown, passing its id as the int extra "id".
                vh.item_shop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int shop_id = location_data_simple.getLocationId();

                        ctx.startActivity(new Intent(ctx, DetailActivity.class).putExtra("id", shop_id));
                    }
                });
            }catch (IllegalArgumentException e){

            }
        }
    }
}
