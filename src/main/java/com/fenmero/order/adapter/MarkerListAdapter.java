/*
 * Shows a list of map markers in a RecyclerView, one row per OverlayData with its subject and full
 * address. Rows come from a list passed to the constructor or added later through addOverlayData,
 * and every change to that list is reported to RecyclerView through the matching notify call.
 * onCreateViewHolder always builds an OrderListViewHolder, which sets up its two text fonts.
 * onBindViewHolder fills it and hands a tapped row's coordinates to GetLocationFromMapActivity. A
 * separate set of selected positions can be toggled, counted and read back, but binding does not
 * read it.
 */
package com.fenmero.order.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmero.R;
import com.fenmero.model.OverlayData;
import com.fenmero.order.GetLocationFromMapActivity;

import java.util.ArrayList;
import java.util.List;

public class MarkerListAdapter extends RecyclerView.Adapter<MarkerListAdapter.ItemViewHolder> {
    /**
     * Backing list for every row: getItemCount, getOverlayData and onBindViewHolder read it by
     * index. The two-argument constructor replaces it with the caller's own list object.
     */
    public ArrayList<OverlayData> marker_list = new ArrayList<OverlayData>();
    /**
     * The context of the screen that built this adapter. View holders load their fonts through it.
     */
    Context ctx;
    String server;
    /**
     * Holds only the positions that are currently selected, each mapped to true. toggleSelection
     * deletes an entry instead of storing false, so size() equals the number of selected rows.
     */
    private SparseBooleanArray selectedItems;
    /**
     * Keeps marker_list as the empty list made by the field initializer, so the adapter starts
     * with zero rows until addOverlayData is called.
     */
    public MarkerListAdapter(Context ctx) {
        this.ctx = ctx;
        this.selectedItems = new SparseBooleanArray();
        if (marker_list == null) {
            return;
        } else {
            marker_list.clear();
        }
    }
    public MarkerListAdapter(Context ctx, ArrayList<OverlayData> marker_list) {
        // The check runs before ctx is set, so a null list throws before anything is kept.
        if (marker_list == null) { throw new IllegalArgumentException("modelData must not be null");
        } this.ctx = ctx;
        this.marker_list = marker_list;
        selectedItems = new SparseBooleanArray();
    }
    /**
     * position may run from 0 to getItemCount(). A value equal to the size appends, and a larger
     * one makes ArrayList throw IndexOutOfBoundsException before RecyclerView is notified.
     */
    public void addOverlayData(int position, OverlayData data) {
        marker_list.add(position, data);
        notifyItemInserted(position);
    }
    /**
     * The item is removed before notifying, so getItemCount is already one smaller when
     * RecyclerView reacts. An out-of-range position throws before any notify call.
     */
    public void removeOverlayData(int position) {
        marker_list.remove(position);
        notifyItemRemoved(position);
    }
    public OverlayData getOverlayData(int position) {
        return marker_list.get(position);
    }
    /**
     * Flips one position: toggling 3 stores 3 as true, and toggling 3 again deletes it.
     * notifyItemChanged then asks RecyclerView to rebind that row.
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
     * SparseBooleanArray keeps its keys sorted, so selecting 5 and then 2 returns [2, 5].
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<Integer>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }
    @Override
    public int getItemCount() {
        return marker_list.size();
    }

    @Override
    public void onBindViewHolder(MarkerListAdapter.ItemViewHolder holder,
                                 int position) {
        final OverlayData model_marker = marker_list.get(position);
        // A null element sets nothing, so a recycled holder keeps the texts and listener of the
        // row it showed before.
        if (model_marker != null) {
            // The cast holds because onCreateViewHolder only ever creates OrderListViewHolder.
            OrderListViewHolder markerHolder = (OrderListViewHolder) holder;
            markerHolder.name.setText(model_marker.getSubject());
            // Concatenating with an empty string turns a null address into the text "null" rather
            // than passing null to setText.
            markerHolder.full_address.setText(model_marker.getFullAddress() + "");
            markerHolder.item_markerlist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // model_marker is final, so each listener keeps the item of the row it was
                    // bound for and passes that item's lat and lng to the static goMarker.
                    GetLocationFromMapActivity.goMarker(model_marker.getLat(), model_marker.getLng());
                }
            });
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        int layout;
        layout = R.layout.item_markerlist;
        View view = LayoutInflater.from(
                viewGroup.getContext()).inflate(layout, viewGroup, false);
        return new OrderListViewHolder(view);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public class OrderListViewHolder extends ItemViewHolder {

        TextView name;
        TextView full_address;
        RelativeLayout item_markerlist;

        public OrderListViewHolder(View itemView) {
            super(itemView);
            item_markerlist = (RelativeLayout) itemView.findViewById(R.id.item_markerlist);
            name = (TextView) itemView.findViewById(R.id.name);
            full_address = (TextView) itemView.findViewById(R.id.full_address);
            // Both typefaces are loaded from the app assets through the outer adapter's ctx, each
            // time a holder is created.
            Typeface enFont = Typeface.createFromAsset(ctx.getResources().getAssets(), "FiraSans-Light.ttf");
            Typeface enFont_title = Typeface.createFromAsset(ctx.getResources().getAssets(), "FiraSans-Regular.ttf");
            name.setTypeface(enFont_title);
            full_address.setTypeface(enFont);


        }
    }
}
