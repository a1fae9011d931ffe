/*
 * Shows the signed-in user's orders in a vertical list that a spinner filters to incomplete,
 * complete or all orders. Picking a spinner item, pulling to refresh, or coming back to the screen
 * after the first pick posts the stored user id to the server's order-list endpoint. The JSON
 * reply is parsed, and on the UI thread it is filtered by the spinner position and bound to a new
 * adapter. An order id extra opens the order detail screen on start. A static review launcher uses
 * request code 2794, and an OK result from that screen opens a location detail screen.
 */
package com.fenmero.order;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.fenmero.BaseCompatActivity;
import com.fenmero.R;
import com.fenmero.main.adapter.CustomSpinnerAdapter;
import com.fenmero.model.OrderListData;
import com.fenmero.order.adapter.OrderListAdapter;
import com.fenmero.shop.DetailActivity;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as its own item-touch listener, so every touch on the list goes to the gesture
 * detector before the RecyclerView handles it.
 */
public class OrderListActivity extends BaseCompatActivity implements View.OnClickListener, RecyclerView.OnItemTouchListener {

    /**
     * Preferences file "login", which supplies the user_id sent with each request.
     */
    SharedPreferences sp_login;
    ImageView top_back;
    RecyclerView rv_orderlist;
    Spinner spinner_order;
    GestureDetectorCompat gestureDetector;

    /**
     * One list reused across loads: cleared when a load starts, refilled on the UI thread, and
     * handed to each new adapter.
     */
    ArrayList<OrderListData> order_list = new ArrayList<OrderListData>();
    OrderListAdapter ol_adapter;

    /**
     * Becomes false after the spinner's listener first runs, so onResume reloads only once the
     * spinner has already triggered a load itself.
     */
    boolean isFirst = true;
    // Swipe Refresh 
    static SwipeRefreshLayout srl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);
        // These shared fields are what the static goReview and the toasts in network callbacks
        // use, so they are set again in onResume whenever this screen comes to the front.
        currentActivity = this;
        ctx = this;

        sp_login = getSharedPreferences("login", Context.MODE_PRIVATE);
        init();
    }

    public void init(){
        top_back = (ImageView) findViewById(R.id.top_back);
        top_back.setOnClickListener(this);

        rv_orderlist = (RecyclerView) findViewById(R.id.rv_orderlist);

        LinearLayoutManager layoutManager = new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false);
        rv_orderlist.setLayoutManager(layoutManager);
        rv_orderlist.setHasFixedSize(true);
        rv_orderlist.setItemAnimator(new DefaultItemAnimator());
        // Routes list touches to onInterceptTouchEvent, which feeds the gesture detector.
        rv_orderlist.addOnItemTouchListener(this);

        gestureDetector = new GestureDetectorCompat(this, new RecyclerViewOnGestureListener());
        // Open the order detail directly when an order id was passed in.
        if(getIntent().hasExtra("order_id")) {
            // -1 is the fallback for a missing value; only a real id opens the detail screen, and
            // this list screen is still built underneath it.
            int order_id = getIntent().getExtras().getInt("order_id", -1);
            if(order_id != -1){
                Intent it = new Intent(ctx, OrderDetailActivity.class);
                it.putExtra("order_id", order_id);
                startActivity(it);
            }
        }

        // The spinner must exist before the refresh listener below can read its selected position.
        setSpinner();

        srl = (SwipeRefreshLayout)findViewById(R.id.srl);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh reloads with whatever filter the spinner currently shows.
                getOrderList(spinner_order.getSelectedItemPosition());
            }
        });
    }

    public void setSpinner(){
        spinner_order = (Spinner) findViewById(R.id.spinner_order);

        ArrayList<String> spin = new ArrayList<String>();
        // Positions 0, 1 and 2 here match the switch cases in getOrderList, so adding or
        // reordering entries means changing that switch too.
        spin.add("Incomplete Orders");
        spin.add("Complete Orders");
        spin.add("ALL");
        CustomSpinnerAdapter adap = new CustomSpinnerAdapter(ctx, spin);
        ctx.getResources();
        spinner_order.setAdapter(adap);
        spinner_order.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                adapterView.getItemAtPosition(i).toString();
                // The selected position is passed straight through as the filter.
                getOrderList(i);
                isFirst = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
        ctx = this;
        // Skipped until the spinner's first selection, which already loads the list when the
        // screen is first shown.
        if(!isFirst){
            getOrderList(spinner_order.getSelectedItemPosition());
        }
    }

    /**
     * Called on the UI thread when a load ends in success or failure; it stops the pull-to-refresh
     * animation, and stops the base loading view only when isAnim is set.
     */
    public void onItemsLoadComplete() {
        // Stop refresh animation
        srl.setRefreshing(false);
        if(isAnim){
            stopBaseLoading();
        }
    }

    @Override
    public void onClick(View view) {
        // The back arrow is the only view this switch acts on.
        switch (view.getId()) {
            case R.id.top_back:
                finish();
                break;
            default: {}
        }
    }

    /**
     * Shows the loading view, empties the list, then after a 10 ms delay on a Handler bound to the
     * calling thread sends the request asynchronously with OkHttp. The callbacks run on an OkHttp
     * worker thread and move UI work back with runOnUiThread.
     */
    public void getOrderList(final int position){
        BaseCompatActivity.startBaseLoading();
        // Orders from the previous load are dropped before the new request goes out.
        if(order_list != null)
            order_list.clear();

        final Handler hd = new Handler();
        hd.postDelayed(new Runnable() {
            @Override
            public void run() {
                // An empty string is sent when no user_id is stored.
                final String user_id = sp_login.getString("user_id", "");
                OkHttpClient okClient = new OkHttpClient();
                FormBody postBody = new FormBody.Builder()
                        .add("user_id", user_id)
                        .build();
                final String serverUrl = getResources().getString(R.string.server);
                Request request = new Request.Builder()
                        .url(serverUrl + "orders/getOrderListByUserId")
                        .post(postBody)
                        .build();
                // The request is logged only when the test_location string resource is "true".
                if (getResources().getString(R.string.test_location).equals("true"))
                    Log.d("api_request", serverUrl + "orders/getOrderListByUserId?user_id=" + user_id);
                okClient.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A network failure stops both loading indicators on the UI thread
                                // and shows the exception message.
                                BaseCompatActivity.stopBaseLoading();
                                onItemsLoadComplete();
                                Toast.makeText(BaseCompatActivity.ctx, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        try {
                            // Reading the body happens here on the worker thread; it throws
                            // IOException, which is caught below.
                            String res = response.body().string();
                            if(getResources().getString(R.string.test_location).equals("true")){
                                Log.d("push_response", ""+ res);
                            }

                            // A non-JSON reply or a missing "result" or "msg" key throws
                            // JSONException, which is handled by the last catch.
                            final JSONObject jobj = new JSONObject(res);
                            final String result = jobj.getString("result");
                            jobj.getString("msg");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onItemsLoadComplete();
                                    BaseCompatActivity.stopBaseLoading();
                                    // Only the literal string "true" counts as success; anything
                                    // else shows the failure toast and leaves the list empty.
                                    if(result.equals("true")){
                                        try {
                                            JSONArray orderArray = jobj.getJSONArray("order_list");
                                            for(int i = 0; i < orderArray.length(); i++) {
                                                JSONObject obj = orderArray.getJSONObject(i);
                                                int order_id = obj.getInt("order_id");
                                                String cur_state = obj.getString("cur_state");
                                                int location_id = obj.getInt("location_id");
                                                String location_name = obj.getString("location_name");
                                                // rider_id arrives as text and may be "null" or
                                                // empty; both become 0, and other values are parsed,
                                                // so "12" becomes 12.
                                                String r_id = obj.getString("rider_id");
                                                int rider_id = 0;
                                                if(!r_id.equals("null") && !r_id.equals("")){
                                                    rider_id = Integer.valueOf(r_id);
                                                }
                                                int orderer_id = obj.getInt("orderer_id");
                                                String orderer_contact_number = obj.getString("orderer_contact_number");
                                                String order_product_list = obj.getString("order_product_list");
                                                String payment_method = obj.getString("payment_method");
                                                String request = obj.getString("request");
                                                String review_state = obj.getString("review_state");
                                                String created = obj.getString("created");

                                                // Filters by spinner position. At position 0 an
                                                // order with cur_state "Delivering" is kept and one
                                                // with "OrderComplete" is skipped. Position 1 keeps
                                                // only "OrderComplete", and position 2 keeps every
                                                // order.
                                                switch (position) {
                                                    case 0:
                                                        if (!cur_state.equals("OrderComplete")) {
                                                            order_list.add(new OrderListData(order_id, cur_state, location_id, location_name,
                                                                                             rider_id, orderer_id, orderer_contact_number, order_product_list,
                                                                                             payment_method, request, review_state, created));
                                                        }
                                                        break;
                                                    case 1:
                                                        if (cur_state.equals("OrderComplete")) {
                                                            order_list.add(new OrderListData(order_id, cur_state, location_id, location_name,
                                                                                             rider_id, orderer_id, orderer_contact_number, order_product_list,
                                                                                             payment_method, request, review_state, created));
                                                        }
                                                        break;
                                                    case 2:
                                                        order_list.add(new OrderListData(order_id, cur_state, location_id, location_name,
                                                                                          rider_id, orderer_id, orderer_contact_number, order_product_list,
                                                                                          payment_method, request, review_state, created));
                                                        break;
                                                }


                                            }

                                            // A fresh adapter is attached on every successful load
                                            // instead of notifying the old one.
                                            ol_adapter = new OrderListAdapter(ctx, order_list);
                                            rv_orderlist.setAdapter(ol_adapter);

                                        } catch (JSONException e) {
                                            // If a field is missing partway through the array,
                                            // earlier orders stay in order_list but no new adapter
                                            // is set for this load.
                                            e.printStackTrace();
                                        }
                                    } else {
                                        Toast.makeText(BaseCompatActivity.ctx, "Load Order List Failed.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } catch (IOException e){
                            e.printStackTrace();
                            // A body-read error stops loading through the base class's overload,
                            // and the refresh animation is stopped separately on the UI thread.
                            stopBaseLoading(OrderListActivity.this, e);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    srl.setRefreshing(false);
                                }
                            });
                        } catch (JSONException e){
                            e.printStackTrace();
                            // Handled the same way as the read error above: stop loading, then end
                            // the refresh animation on the UI thread.
                            stopBaseLoading(OrderListActivity.this, e);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    srl.setRefreshing(false);
                                }
                            });
                        }
                    }
                });
            }
        }, 10);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Returning false lets the RecyclerView keep scrolling and dispatching touches while the
        // detector only watches.
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {

    }

    /**
     * Reports confirmed single taps, not the first tap of a double tap, by finding the row view
     * under the touch point and passing it to onClick. onClick acts only on the top_back id, so a
     * row view with any other id has no effect there.
     */
    private class RecyclerViewOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            View view = rv_orderlist.findChildViewUnder(e.getX(), e.getY());
            if (view != null) {
                onClick(view);
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }
    }

    /**
     * Static, so it relies on ctx and currentActivity as last set by onCreate or onResume. Request
     * code 2794 is the one onActivityResult matches.
     */
    public static void goReview(int order_id){
        Intent it = new Intent(ctx, WriteReviewActivity.class);
        it.putExtra("order_id", order_id);
        currentActivity.startActivityForResult(it, 2794);
    }

    public void addReview(){

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result is handled. For 2794 the returned extras must be present, and a
        // missing location_id is read as 0 by Bundle.getInt.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2794:
                    Intent it = new Intent(ctx, DetailActivity.class);
                    it.putExtra("id", data.getExtras().getInt("location_id"));
                    startActivity(it);
                    break;

            }
        }
    }
}
