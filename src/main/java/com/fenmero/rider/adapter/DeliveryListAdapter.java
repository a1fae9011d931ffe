/*
 * RecyclerView adapter that lists delivery orders with their id, time, location, products, payment
 * and status, colouring the status by its raw state. Each row's read button opens
 * DeliveryDetailActivity with that order's id. A separate selection set, keyed by adapter
 * position, drives each row's activated state through toggleSelection and clearSelections. The
 * context is kept in a static field that the view holders also use to load fonts, so it is set by
 * the last adapter constructed.
 */
package com.fenmero.rider.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmero.R;
import com.fenmero.model.OrderListData;
import com.fenmero.rider.DeliveryDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class DeliveryListAdapter extends RecyclerView.Adapter<DeliveryListAdapter.ItemViewHolder> {
    /**
     * Rows are bound straight from this list; getItemCount is its size.
     */
    public ArrayList<OrderListData> order_list = new ArrayList<>();
    /**
     * Selected positions mapped to true; unselected positions are deleted rather than stored as
     * false.
     */
    private SparseBooleanArray selectedItems;
    /**
     * Static, so every instance uses the context of the adapter constructed last.
     */
    static Context ctx;
    String server;

    public DeliveryListAdapter(Context context){
        ctx = context;
        selectedItems = new SparseBooleanArray();
        if(order_list != null){
            order_list.clear();
        }
    }

    /**
     * Keeps the caller's list itself rather than a copy, so addOrderListData and
     * removeOrderListData change that list too.
     */
    public DeliveryListAdapter(Context context, ArrayList<OrderListData> model){
        if (model == null) {
            throw new IllegalArgumentException("modelData must not be null");
        }
        ctx = context;
        order_list = model;
        selectedItems = new SparseBooleanArray();
    }

    /**
     * position must be between 0 and the current size, or ArrayList throws
     * IndexOutOfBoundsException.
     */
    public void addOrderListData(int position, OrderListData model) {
        order_list.add(position, model);
        notifyItemInserted(position);
    }
    public void removeOrderListData(int position) {
        order_list.remove(position);
        notifyItemRemoved(position);
    }
    public OrderListData getOrderListData(int position){
        return order_list.get(position);
    }
    /**
     * Flips one position: a selected position is removed from the map, any other is added as true;
     * only that row is rebound.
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
     * Rebinds every row so all activated states are cleared.
     */
    public void clearSelections() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * Returns the selected positions in ascending order, since SparseBooleanArray keeps its keys
     * sorted.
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
        return order_list.size();
    }

    @Override
    public void onBindViewHolder(ItemViewHolder viewholder, int position) {
        final OrderListData model_orderlist = order_list.get(position);
        // A null entry leaves the recycled holder showing whatever it held before.
        if (model_orderlist != null ) {
            // The cast holds because onCreateViewHolder only creates OrderListViewHolder.
            OrderListViewHolder holder = (OrderListViewHolder) viewholder;
            server = ctx.getResources().getString(R.string.server);
            // The activated state follows the selection map, so a recycled row does not keep an
            // old highlight.
            holder.item_order_list.setActivated(selectedItems.get(position, false));
            holder.tv_order_id.setText("" + model_orderlist.getOrderId());

            // Keeps the first 16 characters of the created time; a shorter string throws
            // StringIndexOutOfBoundsException.
            holder.tv_date.setText(model_orderlist.getCreated().substring(0,16));
            holder.tv_locationname.setText(model_orderlist.getLocationName());
            holder.tv_productname.setText(model_orderlist.getOrderProductList());
            holder.tv_payment.setText(model_orderlist.getPaymentMethod());
            String cur_state = model_orderlist.getCurState();
            // For example, "RiderAssigned" is shown as "RiderAssigned(Cooking)"; other states are
            // shown unchanged.
            if(cur_state.equals("RiderAssigned")){
                cur_state +="(Cooking)";
            }
            holder.tv_status.setText(""+cur_state);


            // match on the raw state, not on the display text with its suffix
            switch (model_orderlist.getCurState()){
                case "OrderRequest":
                    holder.tv_status.setBackgroundResource(R.color.status_1_request);
                    break;
                case "OrderAccepted":
                    holder.tv_status.setBackgroundResource(R.color.status_2_accept);
                    break;
                case "RiderAssigned":
                    holder.tv_status.setBackgroundResource(R.color.status_3_assigned);
                    break;
                case "Delivering":
                    holder.tv_status.setBackgroundResource(R.color.status_4_delivery);
                    break;
                case "OrderComplete":
                    holder.tv_status.setBackgroundResource(R.color.line_light);
                    break;
                case "OrderCancel":
                    holder.tv_status.setBackgroundResource(R.color.line_light);
                    break;
            }

            // The listener is replaced on each bind, so it always opens the order bound last to
            // this row.
            holder.read.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ctx, DeliveryDetailActivity.class);
                    intent.putExtra("order_id",model_orderlist.getOrderId());

                    ctx.startActivity(intent);
                }
            });

        }
    }
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_list, parent, false);
        return new OrderListViewHolder(itemView);
    }

    /**
     * All rows share one layout, so a single view type is used.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Holds one order row's views and applies the light font to the values and their titles.
     */
    public class OrderListViewHolder extends ItemViewHolder {

        LinearLayout item_order_list;

        TextView    tv_order_id,
                tv_date,
                tv_locationname,
                tv_productname,
                tv_payment,
                tv_status,
                read,
                review;

        TextView    tv_order_id_title,
                tv_date_title,
                tv_locationname_title,
                tv_productname_title,
                tv_payment_title,
                tv_status_title;


        public OrderListViewHolder(View view) {
            super(view);

            item_order_list = view.findViewById(R.id.item_order_list);

            tv_order_id = view.findViewById(R.id.tv_order_id);
            tv_date = view.findViewById(R.id.tv_date);
            tv_locationname = view.findViewById(R.id.tv_locationname);
            tv_productname = view.findViewById(R.id.tv_productname);
            tv_payment = view.findViewById(R.id.tv_payment);
            tv_status = view.findViewById(R.id.tv_status);
            read = view.findViewById(R.id.read);
            review = view.findViewById(R.id.review);

            // The review button is hidden on every row of this list.
            review.setVisibility(View.GONE);

            // The font is loaded from assets for each holder created, through the static context.
            Typeface light_face = Typeface.createFromAsset(ctx.getResources().getAssets(), "FiraSans-Light.ttf");
            Typeface.createFromAsset(ctx.getResources().getAssets(), "FiraSans-Regular.ttf");

            tv_order_id_title = view.findViewById(R.id.tv_order_id_title);
            tv_date_title = view.findViewById(R.id.tv_date_title);
            tv_locationname_title = view.findViewById(R.id.tv_locationname_title);
            tv_productname_title = view.findViewById(R.id.tv_productname_title);
            tv_payment_title = view.findViewById(R.id.tv_payment_title);
            tv_status_title = view.findViewById(R.id.tv_status_title);

            tv_order_id.setTypeface(light_face);
            tv_date.setTypeface(light_face);
            tv_locationname.setTypeface(light_face);
            tv_productname.setTypeface(light_face);
            tv_payment.setTypeface(light_face);
            tv_status.setTypeface(light_face);
            read.setTypeface(light_face);

            tv_order_id_title.setTypeface(light_face);
            tv_date_title.setTypeface(light_face);
            tv_locationname_title.setTypeface(light_face);
            tv_productname_title.setTypeface(light_face);
            tv_payment_title.setTypeface(light_face);
            tv_status_title.setTypeface(light_face);
        }
    }
    /**
     * Base holder type named in the adapter's generic signature; the rows are bound as
     * OrderListViewHolder.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View view) {
            super(view);
        }
    }

}
