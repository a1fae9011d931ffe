/*
 * Shows the rider's orders in a vertical list, filtered by a spinner choice of incomplete,
 * complete or all orders. Selecting a spinner item, pulling to refresh, and returning to the
 * screen after the first load all call getOrderList with the spinner position. getOrderList clears
 * the shared order_list, posts a short delayed task that POSTs the stored user_id as rider_id, and
 * on the UI thread rebuilds order_list from the JSON reply and installs a new adapter. An order_id
 * extra on the launching intent opens the detail screen for that order straight away. Taps on rows
 * are caught by a gesture detector fed from the list's touch interception.
 */
package com.fenmero.rider;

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
import com.fenmero.rider.adapter.DeliveryListAdapter;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the back button and as an item touch listener that passes
 * every list touch to gestureDetector.
 */
public class DeliveryListActivity extends BaseCompatActivity implements View.OnClickListener, RecyclerView.OnItemTouchListener {
    ImageView top_back;
    RecyclerView rv_delivery_list;
    DeliveryListAdapter dl_adapter;
    /**
     * Filled in place by getOrderList and handed to each new DeliveryListAdapter, so clearing it
     * and calling notifyDataSetChanged empties the visible list before a reload.
     */
    ArrayList<OrderListData> order_list = new ArrayList<>();
    GestureDetectorCompat gestureDetector;
    /**
     * Assigned in init; onItemsLoadComplete stops its refresh animation after each load, whether
     * it succeeded or failed.
     */
    static SwipeRefreshLayout srl;
    Spinner spinner_order;
    /**
     * Preferences file "login"; getOrderList reads the rider's user_id from it.
     */
    SharedPreferences sp_login;
    /**
     * True until the spinner reports its first selection; onResume skips reloading while it is
     * true, so the first load comes from the spinner's initial selection callback and is not
     * doubled by onResume.
     */
    boolean isFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_list);

        // ctx is the Context used for adapters, Toasts and intents throughout this class.
        activity = this;
        ctx = this;

        sp_login = getSharedPreferences("login", Context.MODE_PRIVATE);

        // sp_login must be assigned before init, since the spinner listener installed there
        // triggers getOrderList, which reads user_id from it.
        init();
    }

    /**
     * Wires the back button and list, opens the detail screen when launched with an order_id, then
     * sets up the spinner and pull-to-refresh, both of which load through getOrderList.
     */
    public void init(){
        top_back = (ImageView) findViewById(R.id.top_back);
        top_back.setOnClickListener(this);

        rv_delivery_list = (RecyclerView) findViewById(R.id.rv_delivery_list);
        LinearLayoutManager llm_delivery_list = new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false);
        rv_delivery_list.setLayoutManager(llm_delivery_list);
        // Item changes do not alter the RecyclerView's own size, so it can skip re-measuring
        // itself on adapter updates.
        rv_delivery_list.setHasFixedSize(true);
        rv_delivery_list.setItemAnimator(new DefaultItemAnimator());
        // The activity sees every touch in the list through onInterceptTouchEvent only to feed
        // gestureDetector; it never consumes them.
        rv_delivery_list.addOnItemTouchListener(this);
        // gesture detector for taps on list items
        gestureDetector = new GestureDetectorCompat(this, new RecyclerViewOnGestureListener());

        // The default -1 stands for an extra that is absent or not an int; only a real id opens
        // DeliveryDetailActivity on top of this list, which still loads behind it.
        if(getIntent().hasExtra("order_id")){
            int order_id = getIntent().getExtras().getInt("order_id", -1);
            Toast.makeText(ctx, "Check the detail information to delivery.", Toast.LENGTH_SHORT).show();

            if(order_id != -1){
                // Debug logging runs only when the test_location string resource equals "true";
                // the same check guards each Log call in this class.
                if(getResources().getString(R.string.test_location).equals("true")){
                    Log.d("List_getIntent", ""+order_id);
                }
                Intent intent = new Intent(ctx, DeliveryDetailActivity.class);
                intent.putExtra("order_id", order_id);
                startActivity(intent);
            }

        }

        setSpinner();

        srl = (SwipeRefreshLayout) findViewById(R.id.srl);

        // A pull-to-refresh reloads with the current spinner position, so the chosen filter stays
        // the same.
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getOrderList(spinner_order.getSelectedItemPosition());
            }
        });
    }

    /**
     * The order of the three entries matters: getOrderList maps position 0 to incomplete, 1 to
     * complete and 2 to all orders.
     */
    public void setSpinner(){
        spinner_order = (Spinner) findViewById(R.id.spinner_order);
        ArrayList<String> orders = new ArrayList<>();
        orders.add("Incomplete Orders");
        orders.add("Complete Orders");
        orders.add("ALL");

        CustomSpinnerAdapter spinner_adapter = new CustomSpinnerAdapter(ctx, orders);
        ctx.getResources();
        spinner_order.setAdapter(spinner_adapter);
        spinner_order.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String order_sp = parent.getItemAtPosition(position).toString();

                // Fires for the initial selection as well as for user choices; clearing isFirst
                // after that lets later onResume calls reload.
                getOrderList(position);
                isFirst = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads when coming back from another screen, such as the detail view, so changed order
        // states show; skipped until the spinner has done the first load.
        if(!isFirst) getOrderList(spinner_order.getSelectedItemPosition());
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.top_back:
                finish();
                break;
        }
    }

    /**
     * position is the spinner index that selects the filter. The list is cleared and the adapter
     * notified before the request, so stale rows vanish while loading. The request runs 10 ms
     * later through a Handler on the calling UI thread; OkHttp's enqueue then delivers its
     * callbacks on a background thread, which is why every UI change below is wrapped in
     * runOnUiThread.
     */
    public void getOrderList(final int position){
        startBaseLoading();
        if(order_list != null) order_list.clear();
        if(dl_adapter != null) dl_adapter.notifyDataSetChanged();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // An empty rider_id is sent when no user_id is stored.
                String rider_id = sp_login.getString("user_id", "");
                final OkHttpClient client = new OkHttpClient();
                RequestBody requestBody = new FormBody.Builder()
                        .add("rider_id", rider_id)
                        .build();

                String server = getResources().getString(R.string.server);

                Request request = new Request.Builder()
                        .url(server+"orders/getOrderListByRiderId")
                        .post(requestBody)
                        .build();

                if(getResources().getString(R.string.test_location).equals("true")){
                    Log.d("api_request", server+"orders/getOrderListByRiderId?rider_id="+rider_id);
                }

                // enqueue runs asynchronously; each callback path must stop the loading indicator
                // and the refresh animation, or they stay on screen.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        DeliveryListActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopBaseLoading();
                                onItemsLoadComplete();
                                Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            // An OkHttp body can be read only once, so it is kept as a string for
                            // both logging and parsing.
                            final String str_res = response.body().string();

                            if(getResources().getString(R.string.test_location).equals("true")){
                                Log.d("push_response", "" + str_res);
                            }
                            final JSONObject jobj = new JSONObject(str_res);
                            // Both "result" and "msg" must be present. If either is missing, the
                            // JSONException is caught below, where the loading and refresh stop
                            // and the error is shown.
                            final String result = jobj.getString("result");
                            final String msg = jobj.getString("msg");

                            DeliveryListActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopBaseLoading();
                                    onItemsLoadComplete();

                                    // Only the exact string "true" counts as success; anything
                                    // else shows a failure Toast and leaves the list empty from
                                    // the earlier clear.
                                    if (result.equals("true")) {
                                        try {
                                            JSONArray order_array = jobj.getJSONArray("order_list");

                                            // A missing or mistyped field in any entry throws
                                            // JSONException, which ends the loop and skips
                                            // installing the new adapter; the error is only
                                            // printed.
                                            for(int i = 0; i < order_array.length(); i++){
                                                JSONObject order_obj = order_array.getJSONObject(i);
                                                int order_id = order_obj.getInt("order_id");
                                                String cur_state = order_obj.getString("cur_state");
                                                int location_id = order_obj.getInt("location_id");
                                                String location_name = order_obj.getString("location_name");
                                                String rider_id_str = order_obj.getString("rider_id");
                                                int rider_id;
                                                // A JSON null comes back from getString as the text
                                                // "null", so both null and an empty value map
                                                // rider_id to 0; other text is parsed as an integer.
                                                if(rider_id_str.equals("null") || rider_id_str.equals("")){
                                                    rider_id = 0;
                                                }else{
                                                    rider_id = Integer.valueOf(rider_id_str);
                                                }
                                                int orderer_id = order_obj.getInt("orderer_id");
                                                String orderer_contact_number = order_obj.getString("orderer_contact_number");
                                                String order_product_list = order_obj.getString("order_product_list");
                                                String payment_method = order_obj.getString("payment_method");
                                                String request = order_obj.getString("request");
                                                String created = order_obj.getString("created");

                                                // Filters by spinner position: 0 keeps entries whose
                                                // cur_state is not "OrderComplete", 1 keeps only
                                                // "OrderComplete", 2 keeps every entry. Example: one
                                                // "OrderComplete" entry plus one in another state
                                                // gives one row for 0, one for 1 and two for 2. Any
                                                // other position adds nothing.
                                                switch(position){
                                                    case 0:
                                                        if(!cur_state.equals("OrderComplete")) {
                                                            order_list.add(new OrderListData(order_id, cur_state, location_id, location_name, rider_id, orderer_id, orderer_contact_number, order_product_list, payment_method, request, "false", created));
                                                        }
                                                        break;
                                                    case 1:
                                                        if(cur_state.equals("OrderComplete")){
                                                            order_list.add(new OrderListData(order_id, cur_state, location_id, location_name, rider_id, orderer_id, orderer_contact_number, order_product_list, payment_method, request, "false", created));
                                                        }
                                                        break;
                                                    case 2:
                                                            order_list.add(new OrderListData(order_id, cur_state, location_id, location_name, rider_id, orderer_id, orderer_contact_number, order_product_list, payment_method, request, "false", created));
                                                        break;
                                                }
                                            }

                                            // A fresh adapter is built over the same order_list on
                                            // each successful load and replaces the previous one.
                                            dl_adapter = new DeliveryListAdapter(ctx, order_list);
                                            rv_delivery_list.setAdapter(dl_adapter);
                                        } catch (JSONException e2) {
                                            e2.printStackTrace();
                                        }
                                    }else{
                                        Toast.makeText(ctx, "Load Order List Failed.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } catch (IOException e1) {
                            // These catches run on the OkHttp thread, outside runOnUiThread;
                            // stopBaseLoading receives the activity and exception, and the refresh
                            // animation is stopped on the UI thread.
                            e1.printStackTrace();
                            stopBaseLoading(DeliveryListActivity.this, e1);
                            DeliveryListActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onItemsLoadComplete();
                                }
                            });
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            stopBaseLoading(DeliveryListActivity.this, e1);
                            DeliveryListActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onItemsLoadComplete();
                                }
                            });
                        }
                    }
                });
            }
        }, 10);
    }

    /**
     * Returning false lets the RecyclerView handle every touch normally; the detector only watches
     * them to recognise taps.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        this.gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    /**
     * Called on the UI thread after every load outcome. isAnim comes from BaseCompatActivity; when
     * it is set, the loading indicator is stopped again here.
     */
    public void onItemsLoadComplete() {
        // Stop refresh animation
        srl.setRefreshing(false);
        if(isAnim){
            stopBaseLoading();
        }
    }

    /**
     * Turns confirmed single taps into a lookup of the row view under the touch point;
     * onSingleTapConfirmed fires only once no double tap follows.
     */
    private class RecyclerViewOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            View child = rv_delivery_list.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

            // Taps between or below rows find no child and are ignored.
            if(child != null){
                onClick(child);
            }
            return super.onSingleTapConfirmed(motionEvent);
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
            super.onLongPress(motionEvent);
        }
    }

}
