/*
 * Shows a customer's orders in a RecyclerView, one card per OrderListData. Cards come from the
 * constructor list or from addOrderListData, and list changes are reported through the matching
 * notify calls. onBindViewHolder fills each card's texts and colors the status by the current
 * state. It shows a review button only for completed orders and wires two buttons. "read" opens
 * OrderDetailActivity with the order id. "review" either opens DetailActivity for the order's
 * location or calls OrderListActivity.goReview, depending on whether a review exists. Selected
 * positions are kept in a SparseBooleanArray and are shown as the card's activated state.
 */
package com.fenmero.order.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmero.R;
import com.fenmero.model.OrderListData;
import com.fenmero.order.OrderDetailActivity;
import com.fenmero.order.OrderListActivity;
import com.fenmero.shop.DetailActivity;

import java.util.ArrayList;
import java.util.List;

public class OrderListAdapter extends RecyclerView.Adapter<OrderListAdapter.ItemViewHolder> {
    /**
     * Backing list read by index in getItemCount, getOrderListData and onBindViewHolder. The
     * two-argument constructor swaps in the caller's own list object.
     */
    public ArrayList<OrderListData> order_list = new ArrayList<OrderListData>();
    /**
     * The context of the screen that built this adapter, for starting activities and loading
     * fonts.
     */
    Context ctx;
    String server;
    /**
     * Positions currently selected, each stored as true. A deselected position is deleted, not set
     * to false, so size() is the selected count, and onBindViewHolder reads it for setActivated.
     */
    private SparseBooleanArray selectedItems;
    /**
     * Starts with the empty list from the field initializer, so rows appear only after
     * addOrderListData.
     */
    public OrderListAdapter(Context ctx) {
        this.ctx = ctx;
        this.selectedItems = new SparseBooleanArray();
        if (order_list == null) {
            return;
        } else {
            order_list.clear();
        }
    }
    public OrderListAdapter(Context ctx, ArrayList<OrderListData> order_list) {
        // The check runs before ctx is set, so a null list throws before anything is kept.
        if (order_list == null) { throw new IllegalArgumentException("modelData must not be null");
        } this.ctx = ctx;
        this.order_list = order_list;
        selectedItems = new SparseBooleanArray();
    }
    /**
     * position may be 0 through getItemCount(). Equal to the size appends, and beyond it ArrayList
     * throws before RecyclerView is told.
     */
    public void addOrderListData(int position, OrderListData data) {
        order_list.add(position, data);
        notifyItemInserted(position);
    }
    /**
     * Removal happens before notifyItemRemoved so RecyclerView sees the smaller count. A bad
     * position throws before notifying.
     */
    public void removeOrderListData(int position) {
        order_list.remove(position);
        notifyItemRemoved(position);
    }
    public OrderListData getOrderListData(int position) {
        return order_list.get(position);
    }
    /**
     * Toggling 4 once stores 4 as true, and toggling it again deletes it. notifyItemChanged
     * rebinds that card so setActivated in onBindViewHolder shows the new state.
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
     * notifyDataSetChanged rebinds every visible card, because any of them may have been
     * activated.
     */
    public void clearSelections() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * Keys come back in ascending order because SparseBooleanArray keeps them sorted, e.g.
     * selecting 7 and then 1 gives [1, 7].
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
    public void onBindViewHolder(OrderListAdapter.ItemViewHolder holder,
                                 int position) {
        final OrderListData model_orderlist = order_list.get(position);
        if (model_orderlist != null) {
            // The cast holds because onCreateViewHolder only creates OrderListViewHolder.
            OrderListViewHolder orderHolder = (OrderListViewHolder) holder;
            server = ctx.getResources().getString(R.string.server);
            // Set on every bind, true or false, so a recycled card does not keep the activated
            // state of its previous position.
            orderHolder.item_order_list.setActivated(selectedItems.get(position, false));
            orderHolder.tv_order_id.setText(model_orderlist.getOrderId()+"");
            // Shows only the first 16 characters of the created value, and throws
            // StringIndexOutOfBoundsException if it is shorter than 16.
            orderHolder.tv_date.setText(model_orderlist.getCreated().substring(0,16));
            orderHolder.tv_locationname.setText(model_orderlist.getLocationName());
            orderHolder.tv_productname.setText(model_orderlist.getOrderProductList());
            orderHolder.tv_payment.setText(model_orderlist.getPaymentMethod());
            // getCurState must not be null here or below: equals, and the switch on a String, both
            // throw NullPointerException on null.
            String state = model_orderlist.getCurState();
            if (state.equals("RiderAssigned")) {
                // Only the displayed text changes, e.g. "RiderAssigned" becomes
                // "RiderAssigned(Cooking)". The switch below calls getCurState() again, so it
                // still matches "RiderAssigned".
                state = state + "(Cooking)";
            }
            orderHolder.tv_status.setText(state+"");
            // model_orderlist is final, so this listener keeps the order of the row it was bound
            // for, and a rebind replaces it with a new one.
            orderHolder.read.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent detail = new Intent(ctx, OrderDetailActivity.class);
                    detail.putExtra("order_id", model_orderlist.getOrderId());
                    Log.d("ListAdapter_get",model_orderlist.getOrderId()+"");
                    ctx.startActivity(detail);
                }
            });
            if (model_orderlist.getCurState().equals("OrderComplete")) {
                // recycled holders may have had the button hidden
                orderHolder.review.setVisibility(View.VISIBLE);
                // Blue marks a completed order with no review yet. It is set first and then
                // overwritten with orange when reviewState is the string "true".
                orderHolder.review.setBackgroundResource(R.drawable.round_blue);
                if (model_orderlist.getReviewState().equals("true")) {
                    orderHolder.review.setBackgroundResource(R.drawable.round_orange);
                    orderHolder.review.setText("Read a review");
                } else {
                    orderHolder.review.setText("Write a review");
                }
            } else {
                // The grey background and default text are reset even though the button is hidden.
                // If the card is later rebound as OrderComplete, that branch sets them again
                // anyway.
                orderHolder.review.setBackgroundResource(R.drawable.round_grey);
                orderHolder.review.setText("Write a review");
                orderHolder.review.setVisibility(View.GONE);

            }
            // Picks the status background color by state. Complete and cancelled share the same
            // light color, and any state outside these six sets no background.
            switch (model_orderlist.getCurState()) {
                case "OrderRequest":
                    orderHolder.tv_status.setBackgroundResource(R.color.status_1_request);
                    break;
                case "OrderAccepted":
                    orderHolder.tv_status.setBackgroundResource(R.color.status_2_accept);
                    break;
                case "RiderAssigned":
                    orderHolder.tv_status.setBackgroundResource(R.color.status_3_assigned);
                    break;
                case "Delivering":
                    orderHolder.tv_status.setBackgroundResource(R.color.status_4_delivery);
                    break;
                case "OrderComplete":
                    orderHolder.tv_status.setBackgroundResource(R.color.line_light);
                    break;
                case "OrderCancel":
                    orderHolder.tv_status.setBackgroundResource(R.color.line_light);
                    break;
            }
            orderHolder.review.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The state is checked again on click. If reviewState is "true" the location
                    // page opens with the location id under "id"; otherwise goReview gets the
                    // order id.
                    if (model_orderlist.getCurState().equals("OrderComplete")) {
                        if (model_orderlist.getReviewState().equals("true")) {
                            ctx.startActivity(new Intent(ctx, DetailActivity.class)
                                    .putExtra("id", model_orderlist.getLocationId()));
                        } else {
                            OrderListActivity.goReview(model_orderlist.getOrderId());
                        }
                    }
                }
            });
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {

        int layout;
        layout = R.layout.item_order_list;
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

    /**
     * Finds every view of one order card and sets its fonts once, when RecyclerView creates the
     * holder. onBindViewHolder later only sets texts, colors and listeners.
     */
    public class OrderListViewHolder extends ItemViewHolder {
        LinearLayout item_order_list;
        TextView tv_order_id;
        TextView tv_date;
        TextView tv_locationname;
        TextView tv_productname;
        TextView tv_payment;
        TextView tv_status;
        TextView review;
        TextView read;
        TextView tv_order_id_title;
        TextView tv_date_title;
        TextView tv_locationname_title;
        TextView tv_productname_title;
        TextView tv_payment_title;
        TextView tv_status_title;
        public OrderListViewHolder(View itemView) {
            super(itemView);
            tv_order_id = (TextView) itemView.findViewById(R.id.tv_order_id);
            item_order_list = (LinearLayout) itemView.findViewById(R.id.item_order_list);
            tv_date = (TextView) itemView.findViewById(R.id.tv_date);
            tv_locationname = (TextView) itemView.findViewById(R.id.tv_locationname);
            tv_productname = (TextView) itemView.findViewById(R.id.tv_productname);
            tv_payment = (TextView) itemView.findViewById(R.id.tv_payment);
            tv_status = (TextView) itemView.findViewById(R.id.tv_status);
            read = (TextView) itemView.findViewById(R.id.read);
            review = (TextView) itemView.findViewById(R.id.review);
            // Loaded from the app assets through the outer adapter's ctx for each new holder. The
            // Regular face is used only for tv_status, and the Light face for every other text.
            Typeface enFont = Typeface.createFromAsset(ctx.getResources().getAssets(), "FiraSans-Light.ttf");
            Typeface enFont_title = Typeface.createFromAsset(ctx.getResources().getAssets(), "FiraSans-Regular.ttf");
            tv_order_id_title = (TextView) itemView.findViewById(R.id.tv_order_id_title);
            tv_date_title = (TextView) itemView.findViewById(R.id.tv_date_title);
            tv_locationname_title = (TextView) itemView.findViewById(R.id.tv_locationname_title);
            tv_productname_title = (TextView) itemView.findViewById(R.id.tv_productname_title);
            tv_payment_title = (TextView) itemView.findViewById(R.id.tv_payment_title);
            tv_status_title = (TextView) itemView.findViewById(R.id.tv_status_title);
            tv_order_id.setTypeface(enFont);
            tv_date.setTypeface(enFont);
            tv_locationname.setTypeface(enFont);
            tv_productname.setTypeface(enFont);
            tv_payment.setTypeface(enFont);
            tv_status.setTypeface(enFont_title);
            read.setTypeface(enFont);
            review.setTypeface(enFont);
            tv_order_id_title.setTypeface(enFont);
            tv_date_title.setTypeface(enFont);
            tv_locationname_title.setTypeface(enFont);
            tv_productname_title.setTypeface(enFont);
            tv_payment_title.setTypeface(enFont);
            tv_status_title.setTypeface(enFont);
        }
    }
}
