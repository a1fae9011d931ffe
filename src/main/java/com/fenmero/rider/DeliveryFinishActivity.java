/*
 * Shows one delivery order's products and charges so a rider can confirm the order as finished.
 * The screen starts from an order_id extra: getOrderItem fetches the order, fills the charge
 * labels and the static product list, and setData then builds the adapter and calls rePrice, which
 * reads the charge labels back to compute the subtotal. The Finish button asks for confirmation,
 * then finishDelivery posts the chosen payment method and remarks and closes the screen with
 * RESULT_OK on success. Both network calls wait on a main-thread Handler delay, run through
 * OkHttp's background callbacks, and return to the UI thread through runOnUiThread.
 */
package com.fenmero.rider;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmero.BaseCompatActivity;
import com.fenmero.R;
import com.fenmero.main.adapter.CustomSpinnerAdapter;
import com.fenmero.model.ProductData;
import com.fenmero.order.adapter.OrderProductListAdapter;

import java.io.IOException;
import java.text.DecimalFormat;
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
 * Serves as its own click listener for the back and Finish views and as the RecyclerView's
 * item-touch listener, which passes touches to the gesture detector.
 */
public class DeliveryFinishActivity extends BaseCompatActivity implements View.OnClickListener, RecyclerView.OnItemTouchListener{
    ImageView top_back;

    TextView total_menu_count;
    TextView delivery_price_title;
    TextView delivery_price;
    TextView total_price;

    LinearLayout free_delivery_ll;
    TextView free_delivery_price_title;
    TextView free_delivery_price;

    LinearLayout cooperation_ll;
    TextView cooperation_price_title;
    TextView cooperation_price;

    EditText et_remarks;
    TextView finish;

    RecyclerView rv_order_menu;
    /**
     * Static, so the adapter and product list are shared by every instance of this screen and
     * outlive it. getOrderItem clears productData before loading, and rePrice reads its rows
     * through op_adapter.
     */
    public static OrderProductListAdapter op_adapter;
    public static ArrayList<ProductData> productData = new ArrayList<>();

    /**
     * Gets every touch on the product list from onInterceptTouchEvent and turns confirmed single
     * taps into onClick calls.
     */
    private GestureDetectorCompat gestureDetector;

    Spinner spinner_payment;

    /**
     * Holds the "login" preferences. finishDelivery reads user_id from them as the rider id.
     */
    SharedPreferences sp_login;




    /**
     * Stays 0 until the order response sets it. finishDelivery sends it as orderer_id.
     */
    int orderer_id;
    /**
     * Comes from the launching intent's extra. If the extra is absent it stays 0, no order is
     * loaded, and finishDelivery would send 0.
     */
    int order_id;
    /**
     * Reset to 0 on each load, and set only when the response carries both shop coordinates.
     */
    double shop_lat;
    double shop_lng;



    /**
     * ctx and activity are base-class fields. They must be set before init, because init passes
     * ctx to the layout manager and spinner adapter, and the callbacks use it for toasts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_finish);
        activity=this;
        ctx=this;
        sp_login = getSharedPreferences("login",MODE_PRIVATE);


        init();
    }

    /**
     * Binds the views and attaches listeners. The spinner is filled before the order load starts,
     * because the order response selects a payment method in it.
     */
    public void init(){
        top_back = (ImageView)findViewById(R.id.top_back);
        top_back.setOnClickListener(this);
        total_menu_count=(TextView)findViewById(R.id.total_menu_count);
        delivery_price_title=(TextView)findViewById(R.id.delivery_price_title);
        delivery_price=(TextView)findViewById(R.id.delivery_price);
        total_price=(TextView)findViewById(R.id.total_price);

        free_delivery_ll = (LinearLayout)findViewById(R.id.free_delivery_ll);
        free_delivery_price=(TextView)findViewById(R.id.free_delivery_price);
        free_delivery_price_title=(TextView)findViewById(R.id.free_delivery_price_title);

        cooperation_ll=(LinearLayout)findViewById(R.id.cooperation_ll);cooperation_price=(TextView)findViewById(R.id.cooperation_price);
        cooperation_price_title=(TextView)findViewById(R.id.cooperation_price_title);


        et_remarks=(EditText)findViewById(R.id.et_remarks);
        finish=(TextView)findViewById(R.id.finish);
        finish.setOnClickListener(this);

        rv_order_menu = (RecyclerView)findViewById(R.id.rv_order_menu);
        LinearLayoutManager llm = new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false);
        rv_order_menu.setLayoutManager(llm); //setLinearLayoutManager
        rv_order_menu.setHasFixedSize(true);
        rv_order_menu.setItemAnimator(new DefaultItemAnimator());
        // The item-touch listener is added before gestureDetector is assigned. This is safe
        // because both happen during onCreate, before any touch can arrive.
        rv_order_menu.addOnItemTouchListener(this);

        gestureDetector = new GestureDetectorCompat(this, new RecyclerViewOnGestureListener());

        setSpinner();

        // The order is loaded only when the intent carries order_id. The int is sent to the server
        // as its decimal text.
        if(getIntent().hasExtra("order_id")){
            order_id=getIntent().getExtras().getInt("order_id");
            getOrderItem(""+order_id);
        }
    }
    /**
     * The list order fixes the spinner positions: cash is index 0 and deposit is index 1. The
     * switch in getOrderItem's response handler relies on these indexes.
     */
    public void setSpinner(){
        spinner_payment = (Spinner)findViewById(R.id.spinner_payment);
        ArrayList<String> payment_method = new ArrayList<>();
        payment_method.add("cash");
        payment_method.add("deposit");
        CustomSpinnerAdapter spinner_adapter = new CustomSpinnerAdapter(ctx,payment_method);
        spinner_payment.setAdapter(spinner_adapter);
    }
    /**
     * Shows the base loading indicator and clears the shared product list. It then waits 1000 ms
     * on a main-thread Handler before posting order_id as a form field. Every response path except
     * a thrown IOException or JSONException calls stopBaseLoading on the UI thread.
     */
    public void getOrderItem(final String order_id){
        startBaseLoading();
        // Clearing first keeps a repeated load from appending the same products a second time.
        if(productData!=null){
            productData.clear();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final OkHttpClient client = new OkHttpClient();
                RequestBody formBody = new FormBody.Builder().
                        add("order_id", order_id).
                        build();
                String server = getResources().getString(R.string.server);
                Request request = new Request.Builder().
                        url(server + "orders/getOrderItemByOrderId2").
                        post(formBody).
                        build();
                // The request is logged only when the test_location string resource reads "true".
                if (getResources().getString(R.string.test_location).equals("true")) {
                    Log.d("api_request", server+"orders/getOrderItemByOrderId?order_id="+order_id);
                }
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopBaseLoading();
                                Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            // The body is read and the top-level result and msg are parsed on the
                            // background thread. A missing key or malformed JSON there throws
                            // JSONException, which ends in the two-argument stopBaseLoading below
                            // instead of the UI branch.
                            final String json = response.body().string();
                            if (getResources().getString(R.string.test_location).equals("true")) {
                                Log.d("push_response", ""+json);
                            }

                            final JSONObject jobj = new JSONObject(json);
                            final String result = jobj.getString("result");
                            String msg = jobj.getString("msg");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopBaseLoading();
                                    // Success requires result to be exactly the text "true". Any
                                    // other value shows only the failure toast and leaves the list
                                    // empty.
                                    if (result.equals("true")) {
                                        try{

                                            JSONObject order_list = jobj.getJSONObject("order_list");

                                            int order_id = order_list.getInt("order_id");
                                            String cur_state = order_list.getString("cur_state");
                                            int location_id = order_list.getInt("location_id");
                                            String location_address = order_list.getString("location_address");
                                            String rider_id = order_list.getString("rider_id");
                                            String rider_profile_photo = order_list.getString("rider_main_photo");
                                            String rider_profile_name = order_list.getString("rider_profile_name");



                                            orderer_id = order_list.getInt("orderer_id");
                                            String request = order_list.getString("request");
                                            String shop_name = order_list.getString("shop_name");

                                            String payment_method = order_list.getString("payment_method");
                                            // Maps the server's payment method to the spinner
                                            // indexes set in setSpinner. An unknown or other value
                                            // falls back to cash at index 0.
                                            switch (payment_method) {
                                                case "cash":
                                                    spinner_payment.setSelection(0);
                                                    break;
                                                case "deposit":
                                                    spinner_payment.setSelection(1);
                                                    break;
                                                default:
                                                    spinner_payment.setSelection(0);
                                                    break;
                                            }

                                            boolean free_delivery = order_list.getBoolean("free_delivery");
                                            String orderer_profile_name = order_list.getString("orderer_profile_name");
                                            String orderer_contact_number = order_list.getString("orderer_contact_number");
                                            String address_description = order_list.getString("address_description");

                                            shop_lat = 0;
                                            shop_lng = 0;
                                            String lat_string = order_list.getString("lat");
                                            String lng_string = order_list.getString("lng");
                                            String shop_lat_string = order_list.getString("shop_lat");
                                            String shop_lng_string = order_list.getString("shop_lng");

                                            // A JSON null reads through getString as the text
                                            // "null", so coordinates are parsed only when both
                                            // halves are real values.
                                            if(!lat_string.equals("null") && !lng_string.equals("null")) {
                                                double lat = Double.valueOf(lat_string);
                                                double lng = Double.valueOf(lng_string);
                                            }
                                            // If either shop coordinate is null, both stay at the
                                            // 0 set just above.
                                            if(!shop_lat_string.equals("null") && !shop_lng_string.equals("null")) {
                                                shop_lat = Double.valueOf(shop_lat_string);
                                                shop_lng = Double.valueOf(shop_lng_string);
                                            }


                                            // The pattern groups thousands with the default
                                            // locale's separator, so 12500 is written "12,500" in
                                            // an English locale.
                                            DecimalFormat formatter = new DecimalFormat("#,###");
                                            int delivery_price = order_list.getInt("delivery_price");
                                            int delivery_charge_by_distance = jobj.getInt("delivery_charge_by_distance");
                                            int cur_delivery_price = order_list.getInt("cur_delivery_price");

                                            String cur_free_delivery_state = order_list.getString("cur_free_delivery_state");
                                            int cur_free_delivery_price = order_list.getInt("cur_free_delivery_price");
                                            String cur_cooperation_state =order_list.getString("cur_cooperation_state");

                                            // The label shows cur_delivery_price, not
                                            // delivery_price. rePrice later parses this label back
                                            // into the delivery charge.
                                            DeliveryFinishActivity.this.delivery_price.setText(formatter.format(cur_delivery_price)+"ks");


                                            String created = order_list.getString("created");
                                            String walking_distance = order_list.getString("walking_distance");
                                            // An empty distance gives "?km". Otherwise the value
                                            // is shown with one decimal, so "6.84" becomes
                                            // "Delivery Distance (6.8km)".
                                            if(walking_distance.equals("")){
                                                delivery_price_title.setText("Delivery Distance (?km)");
                                            }else{
                                                delivery_price_title.setText("Delivery Distance ("+ String.format("%.1f",Double.valueOf(walking_distance)) +"km)");
                                            }


                                            int free_delivery_charge = jobj.getInt("free_delivery_charge");
                                            // Boolean.valueOf is true only for "true", ignoring
                                            // case. For any other value the free delivery row
                                            // keeps whatever visibility it already has, and
                                            // rePrice subtracts nothing.
                                            if(Boolean.valueOf(cur_free_delivery_state)){
                                                free_delivery_ll.setVisibility(View.VISIBLE);
                                                // 8 km or more is titled over 8km, 6 up to just
                                                // under 8 is titled over 6km, and below 6 or an
                                                // empty distance gets the plain title. Every branch
                                                // shows the same cur_free_delivery_price.
                                                if(!walking_distance.equals("") && Double.valueOf(walking_distance)>=6) {
                                                    if (Double.valueOf(walking_distance) >= 8) {
                                                        free_delivery_price_title.setText("Free Delivery Shop(Over 8km)");
                                                        free_delivery_price.setText("-"+formatter.format(cur_free_delivery_price) + "ks");

                                                    }else{
                                                        free_delivery_price_title.setText("Free Delivery Shop(Over 6km)");
                                                        free_delivery_price.setText("-"+formatter.format(cur_free_delivery_price) + "ks");
                                                    }
                                                }else{
                                                    free_delivery_price_title.setText("Free Delivery Shop");
                                                    free_delivery_price.setText("-"+formatter.format(cur_free_delivery_price) + "ks");
                                                }

                                            }

                                            // A pickup price of 0 marks a cooperation shop with a
                                            // "0ks" charge. Any other value marks a
                                            // non-cooperation shop with that charge, so 1500 shows
                                            // "1,500ks". rePrice reads this label too.
                                            int pickup_price = order_list.getInt("pickup_price");
                                            if(pickup_price==0){
                                                cooperation_price_title.setText("Cooperation Shop");
                                                cooperation_price.setText("0ks");
                                            }else{
                                                cooperation_price_title.setText("Non-Cooperation Shop");
                                                cooperation_price.setText(formatter.format(pickup_price) + "ks");
                                            }


                                            JSONArray order_state_info_list = jobj.getJSONArray("order_state_info_list");
                                            for (int i = 0; i < order_state_info_list.length(); i++) {
                                                JSONObject obj = order_state_info_list.getJSONObject(i);

                                                int order_state_id = obj.getInt("order_state_id");
                                                order_id = obj.getInt("order_id");
                                                String cur_state1 = obj.getString("cur_state");
                                                int request_user_id = obj.getInt("request_user_id");
                                                String request_user_name = obj.getString("request_user_name");
                                                String created1 = obj.getString("created");
                                            }

                                            // Each product row becomes a ProductData carrying its
                                            // id, photo, name, price, description, created time
                                            // and amount. It is appended to the shared productData
                                            // list.
                                            JSONArray order_product_list = jobj.getJSONArray("order_product_list");
                                            for (int i = 0; i < order_product_list.length(); i++) {
                                                JSONObject obj = order_product_list.getJSONObject(i);
                                                int order_product_id = obj.getInt("order_product_id");
                                                int order_id1 = obj.getInt("order_id");
                                                int product_id = obj.getInt("product_id");
                                                String product_name = obj.getString("product_name");
                                                int price = obj.getInt("price");
                                                int amount = obj.getInt("amount");
                                                String description = obj.getString("description");
                                                String product_photo = obj.getString("product_photo");
                                                String created1 = obj.getString("created");

                                                productData.add(new ProductData(1,product_id,0,0,0,product_photo,0,product_name,price,description,0,true,created1,true,amount,"","",""));
                                            }

                                            // Called only after the list is fully built, because
                                            // setData counts it and rePrice totals its rows.
                                            setData(productData);

                                        }catch(JSONException e){
                                            e.printStackTrace();
                                        }
                                    } else {
                                        Toast.makeText(ctx, "load Order Information Failed.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });




                        } catch (IOException e) {
                            e.printStackTrace();
                            stopBaseLoading(DeliveryFinishActivity.this, e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopBaseLoading(DeliveryFinishActivity.this, e);
                        }
                    }
                });
            }
        }, 1000);

    }
    /**
     * Waits 10 ms, then builds a new adapter over the static productData. The product count comes
     * from pd, which is that same list when called from getOrderItem. rePrice runs last because it
     * needs op_adapter and the charge labels set.
     */
    public void setData(final ArrayList<ProductData> pd) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                op_adapter = new OrderProductListAdapter(ctx, productData);
                rv_order_menu.setVisibility(View.VISIBLE);
                rv_order_menu.setAdapter(op_adapter);

                total_menu_count.setText("Total " + pd.size() + " Products");

                rePrice();
            }
        }, 10);
    }
    public void rePrice(){
        // Product prices times counts, plus delivery and pickup charges, minus the free delivery discount.
        int sub_total_price = 0;
        // Adds price times count for each adapter row, so two items at 1500 and one at 4000 give
        // 7000.
        for(int i=0;i<op_adapter.getItemCount();i++){
            ProductData op = op_adapter.getProductData(i);
            sub_total_price += ((op.getCount())*op.getPrice());
        }
        int free_delivery_price_int = 0;
        // The discount label is parsed only when the row is visible, so a hidden row with stale
        // text never changes the total.
        if(free_delivery_ll.getVisibility()==View.VISIBLE) {
            // The discount is read back from the label that getOrderItem wrote. Only its digits are
            // kept, dropping "ks", the locale's grouping separator and the leading minus, so
            // "-3,000ks" becomes 3000, which is subtracted below.
            String free_delivery_price_string = free_delivery_price.getText().toString().replaceAll("\\P{Nd}", "");
            free_delivery_price_int = Integer.valueOf(free_delivery_price_string);
        }else{
            free_delivery_price_int=0;
        }

        // Strips everything but digits, so "0ks" gives 0 and "1,500ks" gives 1500.
        String cooperation_price_string = cooperation_price.getText().toString().replaceAll("\\P{Nd}", "");
        int cooperation_price_int = Integer.valueOf(cooperation_price_string);

        // "12,500ks" (or "12.500ks" where the locale groups with a dot, or the same in the
        // locale's own digits) becomes 12500.
        // Integer.valueOf throws NumberFormatException for a label with no digits, so rePrice must
        // run only after getOrderItem has filled these labels.
        String delivery_price_string = delivery_price.getText().toString().replaceAll("\\P{Nd}", "");
        int delivery_price_int = Integer.valueOf(delivery_price_string);

        // A 7000 subtotal, 2000 delivery, 1500 pickup and 2000 discount give 8500, shown as
        // "SubTotal : 8,500ks".
        int sub_total_plus_price = sub_total_price + delivery_price_int + cooperation_price_int - free_delivery_price_int;

        DecimalFormat formatter = new DecimalFormat("#,###");
        total_price.setText("SubTotal : " + formatter.format(sub_total_plus_price) + "ks");
    }

    /**
     * Reads the payment choice and remarks on the UI thread before the delay, then waits 100 ms.
     * It posts order_id, the rider's stored user_id, orderer_id, the selected spinner item's text
     * and the remarks.
     */
    public void finishDelivery() {
        final String payment = spinner_payment.getSelectedItem().toString();
        final String remarks = et_remarks.getText().toString();
        startBaseLoading();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Falls back to an empty string when no user_id is stored in the login
                // preferences.
                String user_id = sp_login.getString("user_id","");

                final OkHttpClient client = new OkHttpClient();
                RequestBody formBody = new FormBody.Builder().
                        add("order_id", "" + order_id).
                        add("rider_id", user_id).
                        add("orderer_id", "" + orderer_id).
                        add("final_payment_method", payment).
                        add("remarks", remarks).
                        build();
                String server = getResources().getString(R.string.server);
                Request request = new Request.Builder().
                        url(server + "push/setOrderComplete").
                        post(formBody).
                        build();

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopBaseLoading();
                                Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            final String json = response.body().string();
                            if (getResources().getString(R.string.test_location).equals("true")) {
                                Log.d("push_response", ""+json);
                            }

                            // As in getOrderItem, a missing result or msg key throws JSONException
                            // before the UI branch runs.
                            JSONObject jobj = new JSONObject(json);
                            final String result = jobj.getString("result");
                            String msg = jobj.getString("msg");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopBaseLoading();
                                    // On success the screen closes with RESULT_OK and an empty
                                    // intent. Any other result keeps it open with a retry toast,
                                    // so the rider can press Finish again.
                                    if (result.equals("true")) {
                                        Toast.makeText(ctx, "Finished.", Toast.LENGTH_SHORT).show();

                                        Intent returnIntent = new Intent();
                                        setResult(RESULT_OK, returnIntent);
                                        finish();

                                    } else {
                                        Toast.makeText(ctx, "Failed to request.\nPlease try again.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });




                        } catch (IOException e) {
                            // This catch runs on the OkHttp thread and passes the activity and
                            // exception to the base class's two-argument stopBaseLoading.
                            e.printStackTrace();
                            stopBaseLoading(DeliveryFinishActivity.this, e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopBaseLoading(DeliveryFinishActivity.this, e);
                        }
                    }
                });
            }
        }, 100);
    }


    /**
     * Back closes the screen without setting a result. Finish first hides the keyboard, so the
     * remarks field does not cover the confirmation dialog. Row views passed in from the gesture
     * listener are ignored unless their id matches one of these cases.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.top_back:
                finish();
                break;
            case R.id.finish:
                hideSoftKeyboard();
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setMessage("Finish Delivery?")
                        .setCancelable(false)
                        .setPositiveButton("Finish", new DialogInterface.OnClickListener() {
                            // Only the positive button starts finishDelivery. The negative button
                            // does nothing beyond closing the dialog, and the dialog is not
                            // cancelable, so one of the two must be chosen.
                            public void onClick(DialogInterface dialog, final int id) {
                                finishDelivery();

                            }
                        })
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {

                            }
                        });
                final AlertDialog alert = builder.create();
                // The buttons and message view are styled in onShow because AlertDialog creates
                // them only when the dialog is shown. The font asset is loaded again each time the
                // dialog appears.
                alert.setOnShowListener( new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                                getResources().getColor(R.color.dark_grey));
                        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                                getResources().getColor(R.color.colorAccent));
                        TextView textView = (TextView) alert.findViewById(android.R.id.message);
                        Typeface face = Typeface.createFromAsset(getAssets(), "FiraSans-Light.ttf");
                        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(face);
                        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(face);
                        textView.setTypeface(face);
                        textView.setTextColor(Color.rgb(0, 0, 0));
                    }
                });
                // The window background is set before show, so the dialog is drawn white from its
                // first frame.
                alert.getWindow().setBackgroundDrawableResource(R.color.white);
                alert.show();
                break;
        }
    }


    /**
     * Every touch on the list goes to the gesture detector. Returning false leaves scrolling and
     * other touch handling to the RecyclerView.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        return false;
    }

    /**
     * RecyclerView calls this only after an intercept returns true, which never happens here.
     */
    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    /**
     * Hides the soft keyboard only when a view has focus, because the window token comes from the
     * focused view.
     */
    private void hideSoftKeyboard(){
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(android.app.Activity.INPUT_METHOD_SERVICE);
        if(getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * A confirmed single tap, one not followed by a second tap, finds the list row under the touch
     * point. When there is a row, it is passed to the activity's onClick.
     */
    private class RecyclerViewOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            View view = rv_order_menu.findChildViewUnder(e.getX(), e.getY());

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
}
