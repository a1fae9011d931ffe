/*
 * Lists the products of one order in a RecyclerView: name, description, a formatted price,
 * quantity and an image fetched with Glide. Products come from the constructor list or
 * addProductData, with a matching notify call for each change. onCreateViewHolder always builds a
 * MenuOrderViewHolder, whatever view type it gets. onBindViewHolder fills the holder and hides the
 * separator under the final row. Selected positions are tracked apart from binding and can be
 * toggled, counted and listed.
 */
package com.fenmero.order.adapter;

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
import com.fenmero.R;
import com.fenmero.model.ProductData;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class OrderProductListAdapter extends RecyclerView.Adapter<OrderProductListAdapter.ItemViewHolder> {
    /**
     * Backing list for all rows, read by index. The two-argument constructor replaces it with the
     * caller's own list object.
     */
    public ArrayList<ProductData> product = new ArrayList<ProductData>();
    /**
     * The context of the screen that built this adapter, used by Glide and by holder font loading.
     */
    Context ctx;
    String server;
    String img_server;
    /**
     * Positions currently selected, each stored as true. Deselecting deletes the key, so size() is
     * the selected count.
     */
    private SparseBooleanArray selectedItems;
    /**
     * Keeps the empty list from the field initializer, so the adapter starts with zero rows.
     */
    public OrderProductListAdapter(Context ctx) {
        this.ctx = ctx;
        this.selectedItems = new SparseBooleanArray();
        if (product == null) {
            return;
        } else {
            product.clear();
        }
    }
    public OrderProductListAdapter(Context ctx, ArrayList<ProductData> product) {
        if (product == null) { throw new IllegalArgumentException("modelData must not be null");
        } this.ctx = ctx;
        this.product = product;
        selectedItems = new SparseBooleanArray();
    }
    /**
     * Accepts positions 0 through getItemCount(). The size itself appends, and anything larger
     * throws before notifying.
     */
    public void addProductData(int position, ProductData data) {
        product.add(position, data);
        notifyItemInserted(position);
    }
    public void removeProductData(int position) {
        product.remove(position);
        notifyItemRemoved(position);
    }
    public ProductData getProductData(int position) {
        return product.get(position);
    }
    /**
     * Toggling 2 stores it as true, and toggling it again deletes it. If an
     * IndexOutOfBoundsException is thrown, its stack trace is printed and the call returns
     * normally.
     */
    public void toggleSelection(int pos) {
        try {
            if (selectedItems.get(pos, false)) {
                selectedItems.delete(pos);
            } else {
                selectedItems.put(pos, true);
            }
            notifyItemChanged(pos);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
    public void clearSelections() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * Returned in ascending key order, since SparseBooleanArray keeps its keys sorted.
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
        return product.size();
    }

    @Override
    public void onBindViewHolder(OrderProductListAdapter.ItemViewHolder holder,
                                 int position) {
        final ProductData model_product = product.get(position);
        if (model_product != null) {
            // The cast holds because onCreateViewHolder only creates MenuOrderViewHolder.
            MenuOrderViewHolder productHolder = (MenuOrderViewHolder) holder;

            server = ctx.getResources().getString(R.string.server);
            img_server = ctx.getResources().getString(R.string.img_server);
            productHolder.menu_name.setText(model_product.getName());
            productHolder.menu_detail.setText(model_product.getDescription());
            // "#,###" groups thousands with commas, so a price of 12500 is shown as "12,500ks".
            DecimalFormat formatter = new DecimalFormat("#,###");
            productHolder.menu_price.setText(formatter.format(model_product.getPrice()) + "ks");
            productHolder.amount.setText("Quantity : " + model_product.getCount());
            // The image URL is img_server, then the fixed upload path, then the product's image
            // name. thumbnail(0.1f) has Glide show a copy at a tenth of the size while the full
            // image loads.
            Glide.with(ctx).load(img_server+"/static/uploaded/product_main_photo/"+model_product.getImg()).thumbnail(0.1f).into(productHolder.product_iv);

            // the separator is hidden only below the last item
            if (position == getItemCount() - 1) {
                productHolder.bottom_bar.setVisibility(View.GONE);
            } else {
                // Set back to visible for every other row because a recycled holder may come from
                // a former last row.
                productHolder.bottom_bar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        int layout;
        layout = R.layout.item_order_product;
        View view = LayoutInflater.from(
                viewGroup.getContext()).inflate(layout, viewGroup, false);
        return new MenuOrderViewHolder(view);
    }
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }
    public class MenuOrderViewHolder extends ItemViewHolder {
        RelativeLayout item_order_product;
        View bottom_bar;
        TextView menu_name;
        TextView menu_price;
        TextView menu_detail;
        TextView amount;
        ImageView product_iv;

        /**
         * Looks up each view of the product row once, when the holder is created. Only the four
         * text views get the Light font, loaded from the app assets through the outer adapter's
         * ctx.
         */
        public MenuOrderViewHolder(View itemView) {
            super(itemView);
            item_order_product = (RelativeLayout) itemView.findViewById(R.id.item_order_product);
            menu_name = (TextView) itemView.findViewById(R.id.menu_name);
            menu_price = (TextView) itemView.findViewById(R.id.menu_price);
            menu_detail = (TextView) itemView.findViewById(R.id.menu_detail);
            amount = (TextView) itemView.findViewById(R.id.amount);
            product_iv = (ImageView) itemView.findViewById(R.id.product_iv);
            bottom_bar = itemView.findViewById(R.id.bottom_bar);
            Typeface enFont = Typeface.createFromAsset(ctx.getResources().getAssets(), "FiraSans-Light.ttf");
            menu_name.setTypeface(enFont);
            menu_price.setTypeface(enFont);
            menu_detail.setTypeface(enFont);
            amount.setTypeface(enFont);
        }
    }
}
