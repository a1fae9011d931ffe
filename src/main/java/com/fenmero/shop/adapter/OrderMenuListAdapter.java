/*
 * Shows the items of an order in a RecyclerView, with a photo, name, description, a count that the
 * minus and plus buttons step, and a line total in "ks". Binding builds one MenuOrderViewHolder
 * per row from the ProductData list. Count changes go back into the ProductData held by
 * OrderActivity.om_adapter, followed by OrderActivity.rePrice(). Removal runs through a confirm
 * dialog, drops the item and later calls OrderActivity.reMenu(). A position-keyed selection set is
 * kept, but binding here does not read it.
 */
package com.fenmero.shop.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.fenmero.R;
import com.fenmero.model.ProductData;
import com.fenmero.order.OrderActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class OrderMenuListAdapter extends RecyclerView.Adapter<OrderMenuListAdapter.ItemViewHolder> {

    /**
     * The context passed to this adapter's constructor, read by its view holders.
     */
    Context ctx;
    String server;

    /**
     * The list the rows are drawn from; its size is the item count, and rows map to it by index.
     */
    public ArrayList<ProductData> product = new ArrayList<ProductData>();
    /**
     * Selected positions keyed by adapter index, where a present key means selected; keys are not
     * shifted when items are added or removed.
     */
    private SparseBooleanArray selectedItems;

    /**
     * The field initializer has already made product an empty list, so the adapter starts empty
     * until addProductData is called.
     */
    public OrderMenuListAdapter(Context context) {
        ctx  = context;
        selectedItems = new SparseBooleanArray();
        if(null != product) {
            this.product.clear();
        }
    }

    /**
     * The caller's list is kept by reference, not copied, so adds and removes here also change the
     * caller's list.
     */
    public OrderMenuListAdapter(Context context, ArrayList<ProductData> modelData) {
        if (null == modelData) {
            throw new IllegalArgumentException("modelData must not be null");
        }
        ctx = context;
        this.product = modelData;
        selectedItems = new SparseBooleanArray();
    }

    /**
     * ArrayList.add needs 0 <= position <= size and throws IndexOutOfBoundsException otherwise;
     * notifyItemInserted lets only that row animate in.
     */
    public void addProductData(int position, ProductData model) {
        product.add(position, model);
        notifyItemInserted(position);
    }

    /**
     * Shifts later items down by one; position must be below size.
     */
    public void removeProductData(int position) {
        product.remove(position);
        notifyItemRemoved(position);
    }

    public ProductData getProductData(int position) {
        return product.get(position);
    }

    /**
     * Flips one position in or out of the set and asks RecyclerView to rebind only that row.
     */
    public void toggleSelection(int pos) {
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
        } else {
            selectedItems.put(pos, true);
        }
        notifyItemChanged(pos);
    }

    /**
     * Rebinds every row, since any of them may have been selected.
     */
    public void clearSelections() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * SparseBooleanArray keeps its keys sorted, so the positions come back in ascending order.
     */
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
        return product.size();
    }

    /**
     * Fills the row from product[position] and wires the minus, plus and remove buttons, with each
     * listener capturing this position and the bound ProductData. A null entry leaves the holder
     * as it was.
     */
    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {

        final ProductData model_product = product.get(position);

        if (null != model_product) {

            try {

                // onCreateViewHolder only ever builds MenuOrderViewHolder, so this cast holds for
                // each holder it hands out.
                final MenuOrderViewHolder mHolder = (MenuOrderViewHolder) holder;

                server           = ctx.getResources().getString(R.string.server);
                String img       = ctx.getResources().getString(R.string.img_server);

                // The photo URL is the img_server string, then the fixed upload path, then the
                // product's image name; thumbnail(0.1f) shows a tenth-size copy while the full
                // image loads.
                Glide
                        .with(ctx)
                        .load(img + "/static/uploaded/product_main_photo/" + model_product.getImg())
                        .thumbnail(0.1f)
                        .into(mHolder.menu_iv);

                mHolder.menu_name.setText(model_product.getName());
                mHolder.menu_detail.setText(model_product.getDescription());
                // "#,###" groups thousands with commas and drops decimals, e.g. 25000 becomes
                // "25,000".
                DecimalFormat formatter = new DecimalFormat("#,###");
                // Shows the line's count and total, e.g. 2 x 12500 gives "2" and "25,000ks", so a
                // row rebound after a removal does not keep the removed line's count.
                mHolder.count_tv.setText("" + model_product.getCount());
                mHolder.menu_price.setText(formatter.format(model_product.getPrice() * model_product.getCount()) + "ks");

                // Both buttons pass the unit price, not the shown total, so count() can recompute
                // the total from the new count.
                mHolder.count_left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        count("left", mHolder.count_tv, mHolder.menu_price, model_product.getPrice(), position);
                    }
                });

                mHolder.count_right.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        count("right", mHolder.count_tv, mHolder.menu_price, model_product.getPrice(), position);
                    }
                });

                mHolder.menu_remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // setCancelable(false) means the dialog closes only through its two
                        // buttons; "NO" just closes it.
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ctx);
                        builder.setMessage("Remove '" + model_product.getName() + "' ?")
                                .setCancelable(false)
                                .setPositiveButton("OK, Remove it.", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // The item leaves the list at once and the list is told so.
                                        // The full refresh and OrderActivity.reMenu() follow 500 ms
                                        // later, on a Handler for the thread running this click.
                                        removeProductData(position);
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            public void run() {
                                                notifyDataSetChanged();
                                                OrderActivity.reMenu();
                                            }
                                        }, 500); // in millisec

                                    }
                                })
                                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });

                        final android.support.v7.app.AlertDialog alert = builder.create();

                        // The buttons and message view exist only once the dialog is shown, so
                        // their colours and font are set here rather than before show().
                        alert.setOnShowListener(new DialogInterface.OnShowListener() {

                            @Override
                            public void onShow(DialogInterface dialog) {
                                alert.getButton(android.support.v7.app.AlertDialog.BUTTON_NEGATIVE).setTextColor(ctx.getResources().getColor(R.color.dark_grey));
                                alert.getButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE).setTextColor(ctx.getResources().getColor(R.color.colorAccent));

                                TextView mTextView = (TextView) alert.findViewById(android.R.id.message);

                                Typeface tf_light = Typeface.createFromAsset(ctx.getAssets(),"FiraSans-Light.ttf");
                                alert.getButton(android.support.v7.app.AlertDialog.BUTTON_NEGATIVE).setTypeface(tf_light);
                                alert.getButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE).setTypeface(tf_light);
                                mTextView     .setTypeface(tf_light);
                                mTextView     .setTextColor(Color.rgb(0, 0, 0));
                            }
                        });

                        alert.getWindow().setBackgroundDrawableResource(R.color.white);
                        alert.show();

                    }
                });

            } catch (IndexOutOfBoundsException e) {
                // An index error inside binding is printed and the rest of the row setup is
                // skipped.
                e.printStackTrace();
            }

        }

    }

    /**
     * viewType is ignored, so both view types get the item_menu_order layout.
     */
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_menu_order, parent, false);
        return new MenuOrderViewHolder(view);

    }

    /**
     * Reads the current count from the row's text, steps it by direction, redraws the total and
     * stores the count. A "left" press at 1 only shows a toast, and any other direction leaves the
     * count as it is but still rewrites the price and stores it.
     */
    public void count(String direction, TextView count_tv, TextView menu_price, int price, int position) {

        // Throws NumberFormatException if count_tv does not hold a plain integer.
        int count = Integer.valueOf(count_tv.getText().toString());

        switch (direction) {
            case "left":
                // The count never goes below 1 here; removing an item goes through the remove
                // button instead.
                if (count == 1) {
                    Toast.makeText(ctx, "Minimum Count is 1\nIf you remove menu, click X Button", Toast.LENGTH_SHORT).show();
                } else {
                    count--;
                    count_tv.setText("" + count);
                }
                break;
            case "right":
                count++;
                count_tv.setText("" + count);
                break;
            default:
                break;
        }

        // E.g. price 12500 with count stepped from 3 to 2 gives 25000, shown as "25,000ks".
        DecimalFormat formatter = new DecimalFormat("#,###");
        menu_price.setText(formatter.format(price * count) + "ks");

        // Writes through the static OrderActivity.om_adapter, not this adapter, before rePrice()
        // recalculates the order total.
        OrderActivity.om_adapter.getProductData(position).setCount(count);
        OrderActivity.rePrice();

    }

    /**
     * Position 0 is type 0 and every other position is type 1; both types are built the same way.
     */
    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? 0 : 1;
    }

    /**
     * Being an inner class, it reads the outer adapter's ctx to load the font.
     */
    public class MenuOrderViewHolder extends ItemViewHolder {

        RelativeLayout item_menu_order;
        ImageView      menu_iv;
        ImageView      menu_remove;
        TextView       menu_name;
        TextView       menu_price;
        TextView       menu_detail;
        TextView       count_left;
        TextView       count_tv;
        TextView       count_right;

        public MenuOrderViewHolder(View v) {
            super(v);

            item_menu_order = (RelativeLayout) v.findViewById(R.id.item_menu_order);
            menu_iv         = (ImageView) v.findViewById(R.id.menu_iv);
            menu_remove     = (ImageView) v.findViewById(R.id.menu_remove);
            menu_name       = (TextView) v.findViewById(R.id.menu_name);
            menu_price      = (TextView) v.findViewById(R.id.menu_price);
            menu_detail     = (TextView) v.findViewById(R.id.menu_detail);
            count_left      = (TextView) v.findViewById(R.id.count_left);
            count_tv        = (TextView) v.findViewById(R.id.count_tv);
            count_right     = (TextView) v.findViewById(R.id.count_right);

            // Loads the font asset through the adapter's ctx each time a holder is created.
            Typeface fontLight       = Typeface.createFromAsset(ctx.getResources().getAssets(),"FiraSans-Light.ttf");
            menu_name  .setTypeface(fontLight);
            menu_price .setTypeface(fontLight);
            menu_detail.setTypeface(fontLight);
            count_left .setTypeface(fontLight);
            count_tv   .setTypeface(fontLight);
            count_right.setTypeface(fontLight);

        }
    }

    /**
     * Base holder type that the adapter is declared against; MenuOrderViewHolder is the only
     * subclass built.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        public ItemViewHolder(View v) {
            super(v);
        }
    }

}
