/*
 * Lists shops in a RecyclerView, each row showing a photo, subject, an estimated delivery time
 * worked out from distance, and a popularity description; tapping a row opens DetailActivity with
 * the shop's location id. Rows bind from the LocationSimpleData list by index, and a
 * position-keyed selection set drives each row's activated state. Two static comparators let
 * callers sort the list by distance or by rating.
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

public class PopularListAdapter extends RecyclerView.Adapter<PopularListAdapter.ItemViewHolder> {

    /**
     * The context passed to this adapter's constructor, read by its view holders.
     */
    Context ctx;
    /**
     * Replaced with Glide.with(ctx) on each bind while ctx is non-null, then used to load that
     * row's photo.
     */
    public RequestManager mGlideRequestManager;
    String server;

    /**
     * Backing list for the rows; its size is the item count.
     */
    public ArrayList<LocationSimpleData> location_simple = new ArrayList<LocationSimpleData>();
    /**
     * Selected positions; onBindViewHolder turns membership into the row's activated state.
     */
    private SparseBooleanArray selectedItems;

    /**
     * location_simple already starts as an empty list, so this adapter starts with no rows.
     */
    public PopularListAdapter(Context context) {
        ctx  = context;
        selectedItems = new SparseBooleanArray();
        if(null != location_simple) {
            this.location_simple.clear();
        }
    }

    /**
     * Keeps the caller's list by reference, so later changes here also change that list.
     */
    public PopularListAdapter(Context context, ArrayList<LocationSimpleData> modelData) {
        if (null == modelData) {
            throw new IllegalArgumentException("modelData must not be null");
        }
        ctx = context;
        this.location_simple = modelData;
        selectedItems = new SparseBooleanArray();
    }

    public void addShopData(int position, LocationSimpleData model) {
        location_simple.add(position, model);
        notifyItemInserted(position);
    }

    public void removeShopData(int position) {
        location_simple.remove(position);
        notifyItemRemoved(position);
    }

    public LocationSimpleData getShopData(int position) {
        return location_simple.get(position);
    }

    /**
     * notifyItemChanged rebinds that row, which re-applies setActivated from this set.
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

    public List<Integer> getSelectedItems() {
        List<Integer> items =
                new ArrayList<Integer>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    @Override
    public int getItemCount() {
        return location_simple.size();
    }

    /**
     * Loads the main photo at 5% thumbnail size first, sets the activated state, text and time
     * estimate, and binds a click that opens the shop's detail screen.
     */
    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {

        final LocationSimpleData model_shop = location_simple.get(position);

        if (null != model_shop) {

            if (null != ctx) {
                mGlideRequestManager  = Glide.with(ctx);
            }
            final LocationSimpleViewHolder mHolder = (LocationSimpleViewHolder) holder;

            server      = ctx.getResources().getString(R.string.server);
            String img  = ctx.getResources().getString(R.string.img_server);

            mGlideRequestManager
                    .load(img + "/static/uploaded/main_photo/" + model_shop.getMainPhoto())
                    .thumbnail(0.05f)
                    .into(mHolder.iv);

            mHolder.item_popular.setActivated(selectedItems.get(position, false));
            mHolder.name.setText(model_shop.getSubject());
            // The cast truncates, so distance 2.57 gives 25 minutes, shown as "45~65min" after
            // adding 20 and 40.
            int minute = (int) (model_shop.getDistance()* 10.0);
            mHolder.about_time.setText((minute+20) + "~" + (minute + 40) + "min");
            // String concatenation shows "null" when there is no description.
            mHolder.description.setText("" + model_shop.getPopularSDescription());

            // The location id goes to DetailActivity under the extra key "id".
            mHolder.item_popular.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = model_shop.getLocationId();
                    ctx.startActivity(new Intent(ctx, DetailActivity.class).putExtra("id", id));
                }
            });

        }

    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_popular, parent, false);
        return new LocationSimpleViewHolder(view);

    }

    /**
     * Both branches return 0, so every row has the same view type.
     */
    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? 0 : 0;
    }

    /**
     * Inner class, so it loads its light and regular fonts through the outer adapter's ctx each
     * time a holder is created.
     */
    public class LocationSimpleViewHolder extends ItemViewHolder {

        RelativeLayout item_popular;
        ImageView      iv;
        TextView       name;
        TextView       about_time;
        TextView       description;

        public LocationSimpleViewHolder(View v) {
            super(v);

            item_popular      = (RelativeLayout) v.findViewById(R.id.item_popular);
            iv                = (ImageView) v.findViewById(R.id.iv);
            name              = (TextView) v.findViewById(R.id.name);
            about_time        = (TextView) v.findViewById(R.id.about_time);
            description       = (TextView) v.findViewById(R.id.description);

            Typeface fontLight       = Typeface.createFromAsset(ctx.getResources().getAssets(),"FiraSans-Light.ttf");
            Typeface fontRegular     = Typeface.createFromAsset(ctx.getResources().getAssets(),"FiraSans-Regular.ttf");

            name              .setTypeface(fontRegular);
            about_time        .setTypeface(fontLight);
            description       .setTypeface(fontLight);

        }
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

    /**
     * Compares the ratings' string forms with the default locale's Collator; the parameters are
     * named o2, o1 in reverse, so the result is the reverse of that text order.
     */
    public static final Comparator<LocationSimpleData> RATE_COMPARATOR = new Comparator<LocationSimpleData>() {
        private final Collator sCollator = Collator.getInstance();
        @Override
        public int compare(LocationSimpleData o2, LocationSimpleData o1) {
            return sCollator.compare("" + o1.getAvgRating(), "" + o2.getAvgRating());
        }
    };

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        public ItemViewHolder(View v) {
            super(v);
        }
    }

}
