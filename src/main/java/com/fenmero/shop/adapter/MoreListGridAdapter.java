/*
 * Feeds a grid RecyclerView with shop entries from a list of LocationSimpleData, one inflated
 * item_shop_grid cell per entry showing a photo, name, rating with a star icon and short
 * description. addShopData and removeShopData edit the list by position and notify the
 * RecyclerView of each change. A SparseBooleanArray records which positions are selected.
 * toggleSelection and clearSelections change it and trigger a rebind, and onBindViewHolder turns
 * it into each cell's activated state. Two static comparators are offered for ordering such a list
 * by distance or by rating.
 */
package com.fenmero.shop.adapter;

import android.content.Context;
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

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MoreListGridAdapter extends RecyclerView.Adapter<MoreListGridAdapter.ItemViewHolder> {

    /**
     * The Context passed to this adapter's constructor, read by its holders.
     */
    Context ctx;

    /**
     * Replaced with Glide.with(ctx) on every bind of a non-null entry; it is null until the first
     * such bind.
     */
    public RequestManager mGlideRequestManager;

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class LocationSimpleViewHolder extends MoreListGridAdapter.ItemViewHolder {

        RelativeLayout item_shop;
        ImageView iv;
        TextView name;
        TextView intro;
        TextView rate;
        ImageView rate_iv;
        TextView distance;
        ImageView distance_iv;

        public LocationSimpleViewHolder(View itemView) {
            super(itemView);

            item_shop = (RelativeLayout) itemView.findViewById(R.id.item_shop);
            iv = (ImageView)itemView.findViewById(R.id.iv);
            name = (TextView)itemView.findViewById(R.id.name);
            rate = (TextView)itemView.findViewById(R.id.rate);
            rate_iv = (ImageView)itemView.findViewById(R.id.rate_iv);
            intro = (TextView) itemView.findViewById(R.id.intro);

            //Customize UI font
            Typeface tf = Typeface.createFromAsset(ctx.getResources().getAssets(), "FiraSans-Light.ttf");
            Typeface tfb = Typeface.createFromAsset(ctx.getResources().getAssets(), "FiraSans-Regular.ttf");

            name.setTypeface(tf);
            rate.setTypeface(tf);
            intro.setTypeface(tf);
        }
    }

    String server;
    String img_server;
    public ArrayList<LocationSimpleData> location_simple = new ArrayList<>();
    /**
     * Keys are adapter positions of selected cells; they are not shifted when addShopData or
     * removeShopData moves later entries.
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
     * A selected position is deleted rather than stored as false, so size() counts only selected
     * cells. notifyItemChanged rebinds that cell to update its activated state.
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
     * SparseBooleanArray keeps its keys sorted, so positions come back in ascending order;
     * toggling 5 and then 2 gives [2, 5].
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items =
                new ArrayList<Integer>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    public MoreListGridAdapter(Context ctx, ArrayList<LocationSimpleData> location_simple) {

        if (location_simple == null) {
            throw new IllegalArgumentException("modelData must not be null");
        }

        this.ctx = ctx;

        // The list is stored as given, so caller and adapter share it, and a caller that edits it
        // directly must notify the adapter itself.
        this.location_simple = location_simple;

        selectedItems = new SparseBooleanArray();
    }

    public MoreListGridAdapter(Context ctx) {

        this.ctx = ctx;

        selectedItems = new SparseBooleanArray();

        // At this point the field still holds its freshly built empty list, so the adapter starts
        // with no entries.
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

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shop_grid, parent, false);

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
            // Ratings are compared as text through a locale Collator, with o2 first so higher
            // ratings sort earlier; "4.5" comes before "3.0".
            return sCollator.compare("" + o2.getAvgRating(), "" + o1.getAvgRating());
        }
        private final Collator sCollator = Collator.getInstance();
    };

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {

        final LocationSimpleData location_data_simple = location_simple.get(position);

        // A null entry is skipped, leaving whatever the recycled cell showed last.
        if (location_data_simple != null) {

            mGlideRequestManager = Glide.with(ctx);
            LocationSimpleViewHolder vh = (LocationSimpleViewHolder) holder;

            server = ctx.getResources().getString(R.string.server);
            img_server = ctx.getResources().getString(R.string.img_server);

            //load web image (shop model_image)
            mGlideRequestManager.load(img_server + "/static/uploaded/main_photo/" + location_data_simple.getMainPhoto()).thumbnail(0.05f).into(vh.iv);

            // This is set on every bind, so a recycled cell never keeps another position's
            // selection.
            vh.item_shop.setActivated(selectedItems.get(position, false));

            vh.name.setText(location_data_simple.getSubject());

            float rate = location_data_simple.getAvgRating();

            // An average of exactly 0 is shown as " - " instead of a number.
            if(rate == 0)
                vh.rate.setText(" - ");
            else
                vh.rate.setText(rate + "");

            // Only exactly 5 gets the five-star icon. Otherwise the icon follows the whole-star
            // floor, with one star as the lowest, so 4.9 shows four stars and both 0 and 1.5 show
            // one.
            if(rate == 5) {
                vh.rate_iv.setImageResource(R.drawable.ic_star_white_5);
            }
            else if(rate >= 4) {
                vh.rate_iv.setImageResource(R.drawable.ic_star_white_4);
            }
            else  if(rate >= 3) {
                vh.rate_iv.setImageResource(R.drawable.ic_star_white_3);
            }
            else  if(rate >= 2) {
                vh.rate_iv.setImageResource(R.drawable.ic_star_white_2);
            }
            else {
                vh.rate_iv.setImageResource(R.drawable.ic_star_white_1);
            }

            vh.intro.setText(location_data_simple.getSDescription());

        }
    }
}
