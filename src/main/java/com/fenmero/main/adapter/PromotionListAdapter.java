/*
 * Binds a list of BannerData to promotion rows in a RecyclerView. Each row loads its banner image
 * with Glide from the img_server resource. A tap opens either the banner's link in a browser or
 * DetailActivity for the banner's location id. The list is held by reference, so a caller can
 * change it and then call the notify methods. A separate SparseBooleanArray keeps selected
 * positions for toggleSelection, clearSelections and the selection getters; binding does not read
 * it.
 */
package com.fenmero.main.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenmero.R;
import com.fenmero.model.BannerData;
import com.fenmero.shop.DetailActivity;

import java.util.ArrayList;
import java.util.List;

public class PromotionListAdapter extends RecyclerView.Adapter<PromotionListAdapter.ItemViewHolder> {
    private SparseBooleanArray selectedItems;
    public ArrayList<BannerData> promotion= new ArrayList<>();
    String server;
    /**
     * Each adapter keeps the context it was made with.
     */
    Context ctx;
    public PromotionListAdapter(Context context) {
        // Starts with no items, because clear runs on the empty list that was just created at the
        // field.
        ctx = context;
        selectedItems = new SparseBooleanArray();
        if(promotion!=null){
            promotion.clear();
        }
    }
    public PromotionListAdapter(Context context,ArrayList<BannerData> promotion) {
        // A null list is refused so that getItemCount and binding can rely on it. The adapter then
        // shares the caller's list instead of copying it.
        if(promotion==null){
            throw new IllegalArgumentException("modelData must not be null");
        }
        ctx = context;
        this.promotion = promotion;
        selectedItems = new SparseBooleanArray();
    }
    public void  addBannerData(int position, BannerData model) {
        // position must lie in 0..size for ArrayList.add, and the insert animation is given the
        // same index.
        promotion.add(position, model);
        notifyItemInserted(position);
    }
    public void removeBannerData(int position) {
        promotion.remove(position);
        notifyItemRemoved(position);
    }
    public BannerData getBannerData(int position) {
        return promotion.get(position);
    }
    public void toggleSelection(int pos) {
        // Flips one position: a selected position is deleted from the array and an unselected one
        // is stored as true. Calling it twice with 3 leaves no entry for 3. Only that row is
        // rebound.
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
    public List<Integer> getSelectedItems() {
        // Returns the selected positions in ascending order, because SparseBooleanArray keeps its
        // keys sorted.
        List<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }
    @Override
    public int getItemCount() {
        return promotion.size();
    }
    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {

            final BannerData model_promotion = promotion.get(position);
            if (model_promotion != null) {
                // The cast holds because onCreateViewHolder only ever returns MenuOrderViewHolder.
                final MenuOrderViewHolder itemHolder = (MenuOrderViewHolder) holder;

                String img_server=ctx.getResources().getString(R.string.img_server);
                // The image address is img_server + "/static/uploaded/banners/" + the banner's img
                // name.
                final String config_img_url = img_server + "/static/uploaded/banners/";
                String img_url = config_img_url + model_promotion.getImg();
                final int location_id=model_promotion.getLocationId();

                Glide.with(ctx)
                        .load(img_url)
                        .thumbnail(0.1f)
                        .into(itemHolder.iv);
                itemHolder.iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Location id 0 opens the link url in a browser unless it is empty. Any
                        // other id starts DetailActivity with the id under the "id" extra. The
                        // click handler captures the model and id from this bind.
                        if(location_id==0){
                            if(!model_promotion.getLinkUrl().equals("")){
                                Uri uriUr = Uri.parse(model_promotion.getLinkUrl());
                                Intent lauchBrowser = new Intent(Intent.ACTION_VIEW,uriUr);
                                ctx.startActivity(lauchBrowser);
                            }
                        }else{

                            Intent i = new Intent(ctx, DetailActivity.class);
                            i.putExtra("id", location_id);
                            ctx.startActivity(i);
                        }
                    }
                });
                // Only the last row hides its bottom line; with three items that is position 2.
                if (position==getItemCount()-1) {

                    itemHolder.bottom_line.setVisibility(View.GONE);

                }
            }
    }
    @Override
    public PromotionListAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Position 0 gets view type 0 and every other position type 1, but both types inflate
        // item_promotion into a MenuOrderViewHolder.
        if (viewType == 0) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_promotion,parent, false);
            return new MenuOrderViewHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_promotion,parent, false);
            return new MenuOrderViewHolder(v);
        }
    }
    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? 0 : 1;
    }
    public class ItemViewHolder extends RecyclerView.ViewHolder{

        public ItemViewHolder(View view) {
            super(view);

        }

    }
    public class MenuOrderViewHolder extends ItemViewHolder{
        RelativeLayout item_order_promotion;
        ImageView iv,promotion_iv;
        TextView menu_name,menu_detail,amount,menu_price;
        View bottom_bar,bottom_line;
        /**
         * Finds the banner image and the bottom divider in item_promotion; binding uses only these
         * two.
         */
        public MenuOrderViewHolder(View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.iv_promotion);
            bottom_line = itemView.findViewById(R.id.bottom_line);
        }
    }

}
