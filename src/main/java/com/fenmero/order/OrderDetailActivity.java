/*
 * Shows one order's details. On creation it reads an order id from the launching Intent and, after
 * a one-second delay, posts it to the server; the JSON reply then fills the header, orderer,
 * rider, shop and price views on the UI thread. Product rows from the reply go into the shared
 * static productData list, which setData hands to an OrderProductListAdapter. rePrice then sums
 * those rows with the delivery, free-delivery and cooperation amounts that the reply step wrote
 * into TextViews, so it must run after those texts are set. Taps on the product list reach onClick
 * through a gesture detector; onClick also handles the two back buttons and opens a map at the
 * shop's coordinates.
 */
package com.fenmero.order;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.fenmero.BaseCompatActivity;
import com.fenmero.R;
import com.fenmero.map.CustomMapActivity;
import com.fenmero.model.ProductData;
import com.fenmero.order.adapter.OrderProductListAdapter;

import java.io.IOException;
import java.text.DecimalFormat;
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
 * Acts as its own click listener and as the RecyclerView's item touch listener, so one onClick
 * serves the buttons and the list taps forwarded by the gesture listener.
 */
public class OrderDetailActivity extends BaseCompatActivity implements View.OnClickListener, RecyclerView.OnItemTouchListener {
    /**
     * Built in init and fed every list touch by onInterceptTouchEvent; its listener turns
     * confirmed single taps into onClick calls.
     */
    GestureDetectorCompat gestureDetector;

    /**
     * Glide request manager bound to this activity in onCreate; the reply handler uses it to load
     * the rider photo into rider_iv and the shop photo into location_iv.
     */
    RequestManager rm;

    //top menu
    ImageView top_back;
    TextView orderer_name;
    TextView orderer_phone;
    TextView orderer_address_description;
    TextView order_time;
    TextView tv_request;
    TextView tv_payment;
    TextView total_price;

    /**
     * When free_delivery_ll is visible, rePrice reads this text back, strips every non-digit and
     * subtracts the number.
     */
    TextView free_delivery_price;
    TextView free_delivery_price_title;
    /**
     * rePrice parses this text whether or not a reply has arrived, so the reply handler writes a
     * numeric amount into it on both of its branches.
     */
    TextView cooperation_price;
    TextView cooperation_price_title;
    TextView delivery_price_title;

    TextView bottom_back;
    String google_key;
    ImageView location_iv;

    TextView order_id_tv;
    TextView shop_name;
    TextView order_status;
    TextView rider_name;
    TextView total_menu_count;
    TextView delivery_price;
    ImageView rider_iv;


    ProductData[] pd;
    /**
     * Preferences file "login", opened in onCreate and read for "user_id" when the order request
     * is built.
     */
    SharedPreferences sp_login;


    //for Map Activity
    double shop_lat;
    /**
     * Shop coordinates taken from the reply and passed to the map screen; they stay 0 when the
     * reply carries "null" for them.
     */
    double shop_lng;

    //for product list recyclerView
    static RecyclerView rv_order_menu;
    public static OrderProductListAdapter op_adapter;
    /**
     * Shared product list: getOrderItem clears it, the reply handler appends one ProductData per
     * order line, and setData passes it to the adapter.
     */
    public static ArrayList<ProductData> productData=new ArrayList<>();
    LinearLayout cooperation_ll;
    LinearLayout rider_ll;
    LinearLayout free_delivery_ll;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        // Points activity and ctx at this instance before init runs, because init builds the
        // layout manager from ctx and the request callbacks show toasts with it.
        activity = this;
        ctx=this;

        // Opened before init, since init may start the request that reads user_id from it.
        sp_login = getSharedPreferences("login", MODE_PRIVATE);
        google_key = this.getResources().getString(R.string.google_maps_key);
        // Created before init, because the reply that init may trigger loads images through rm.
        rm = Glide.with(activity);
        init();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Resets activity and ctx to this instance each time it returns to the foreground, for
        // example after the map screen closes.
        activity = this;
        ctx=this;
    }
    /**
     * Binds every view, sets up the product list and its touch handling, wires the three clickable
     * views, and starts loading when an order id was passed in.
     */
    public void init(){

        //top menu
        top_back = (ImageView) findViewById(R.id.top_back);
        location_iv = (ImageView) findViewById(R.id.location_iv);
        rider_iv = (ImageView) findViewById(R.id.rider_iv);
        order_id_tv = (TextView) findViewById(R.id.order_id);
        shop_name = (TextView) findViewById(R.id.shop_name);
        order_status = (TextView) findViewById(R.id.order_status);
        rider_name = (TextView) findViewById(R.id.rider_name);
        total_menu_count = (TextView) findViewById(R.id.total_menu_count);
        delivery_price_title = (TextView) findViewById(R.id.delivery_price_title);
        delivery_price = (TextView) findViewById(R.id.delivery_price);
        total_price = (TextView) findViewById(R.id.total_price);

        tv_payment = (TextView) findViewById(R.id.tv_payment);
        orderer_name = (TextView) findViewById(R.id.orderer_name);
        orderer_address_description = (TextView) findViewById(R.id.orderer_address_description);
        orderer_phone = (TextView) findViewById(R.id.orderer_phone);
        tv_request = (TextView) findViewById(R.id.tv_request);
        order_time = (TextView) findViewById(R.id.order_time);

        free_delivery_ll = (LinearLayout) findViewById(R.id.free_delivery_ll);
        free_delivery_price = (TextView) findViewById(R.id.free_delivery_price);
        free_delivery_price_title = (TextView) findViewById(R.id.free_delivery_price_title);

        cooperation_ll = (LinearLayout) findViewById(R.id.cooperation_ll);
        cooperation_price = (TextView) findViewById(R.id.cooperation_price);
        cooperation_price_title = (TextView) findViewById(R.id.cooperation_price_title);

        //bottom menu
        bottom_back = (TextView) findViewById(R.id.bottom_back);
        rider_ll = (LinearLayout) findViewById(R.id.rider_ll);

        rv_order_menu = (RecyclerView) findViewById(R.id.rv_order_menu);

        // Vertical, non-reversed list of product rows.
        LinearLayoutManager manager =
                new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false);
        rv_order_menu.setLayoutManager(manager);
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // re-measuring itself when content changes.
        rv_order_menu.setHasFixedSize(true);
        rv_order_menu.setItemAnimator(new DefaultItemAnimator());
        // Registers this activity so that onInterceptTouchEvent sees every touch on the list
        // before the rows do.
        rv_order_menu.addOnItemTouchListener(this);
        gestureDetector =
                new GestureDetectorCompat(this, new RecyclerViewOnGestureListener());

        top_back = (ImageView) findViewById(R.id.top_back);

        top_back.setOnClickListener(this);
        location_iv.setOnClickListener(this);
        bottom_back.setOnClickListener(this);



        // Without an "order_id" extra no request is made and the views keep their layout text. The
        // extra is read with getInt; for example, 1234 shows "Order Number.1234" and is sent as
        // the string "1234".
        if(this.getIntent().hasExtra("order_id")){
            int order_id = this.getIntent().getExtras().getInt("order_id");
            order_id_tv.setText("Order Number."+order_id);
            getOrderItem(""+order_id);
        }


    }

    /**
     * Runs 10 ms later through a Handler on the calling thread, which is the UI thread when called
     * from the reply handler. The adapter is built from the static productData, while the count
     * text uses the argument's size; the only caller passes productData, so both agree, and 3 rows
     * give "Total 3 Products". rePrice runs last because it reads the rows back from the new
     * adapter.
     */
    public void setData(final ArrayList<ProductData> pd){
        new android.os.Handler().postDelayed(
            new Runnable() {
                public void run() {

                    op_adapter = new OrderProductListAdapter(ctx,productData);

                    rv_order_menu.setVisibility(View.VISIBLE);
                    rv_order_menu.setAdapter(op_adapter);
                    total_menu_count.setText("Total "+pd.size()+" Products");

                    rePrice();
                }
            }, 10);

    }


    /**
     * Adds price times count over every adapter row, then the delivery price minus the
     * free-delivery discount plus the cooperation charge, each parsed from view text. Example:
     * rows 1500×2 and 2000×1 give 5000; "1,000ks" delivery gives 1000; a visible "-1,000ks"
     * discount gives 1000; "500ks" cooperation gives 500. The total is 5000+1000−1000+500 = 5500,
     * shown as "SubTotal : 5,500ks".
     */
    public void rePrice(){
        DecimalFormat formatter = new DecimalFormat("#,###");

        int order_price=0;
        for(int i=0; i<op_adapter.getItemCount(); i++){
            ProductData mdi= op_adapter.getProductData(i);
            order_price += mdi.getPrice() * mdi.getCount();
        }

        int free_delivery_discount=0;
        // \P{Nd} drops the minus sign along with the commas and "ks", so the discount comes out
        // positive and is subtracted below. Skipped when the row is hidden, leaving the discount
        // at 0.
        if(free_delivery_ll.getVisibility()==View.VISIBLE)
            free_delivery_discount= Integer.valueOf(free_delivery_price.getText().toString().replaceAll("\\P{Nd}", ""));
        // This pattern and the one for delivery keep "-" and the digits. A text with no digits
        // becomes an empty string, and Integer.valueOf throws NumberFormatException on it.
        int cooperation_charge = Integer.valueOf(cooperation_price.getText().toString().replaceAll("[^-\\p{Nd}]", ""));

        // Plain int arithmetic on whole amounts; no fractional part is kept anywhere in the total.
        order_price += Integer.valueOf(delivery_price.getText().toString().replaceAll("[^-\\p{Nd}]", "")) - free_delivery_discount + cooperation_charge;

        formatter = new DecimalFormat("#,###");
        // "#,###" groups thousands with commas and drops decimals, so 5500 becomes "5,500" and 0
        // becomes "0".
        String total_price_str = formatter.format(order_price);
        total_price.setText("SubTotal : "+total_price_str+"ks");
    }


    @Override
    public void onClick(View v) {
        // Dispatches by view id. Any other id, including a list row forwarded by the gesture
        // listener that carries none of these ids, does nothing.
        switch (v.getId()){
            case R.id.top_back:
                finish();
                break;
            case R.id.location_iv:
                //for Map Activity
                Intent m_intent = null;
                // Asks the map screen for one marker at shop_lat/shop_lng, labelled with the shop
                // name text; before a reply, or when the server sent "null" coordinates, both are
                // 0.
                m_intent = new Intent(ctx, CustomMapActivity.class);
                m_intent.putExtra("type", "single_marker");
                m_intent.putExtra("lat", shop_lat);
                m_intent.putExtra("lng", shop_lng);
                m_intent.putExtra("name", shop_name.getText().toString());
                startActivity(m_intent);
                break;
            case R.id.bottom_back:
                finish();
                break;
        }

    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        // Every list touch is fed to the gesture detector. Returning false leaves scrolling and
        // row handling to the RecyclerView and keeps it from routing the gesture to onTouchEvent
        // below.
        gestureDetector.onTouchEvent(motionEvent);
        return false;
    }
    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {

    }

    /**
     * Converts confirmed single taps on the list into onClick calls with the row view under the
     * finger.
     */
    private class RecyclerViewOnGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Fires only once the double-tap timeout has passed without a second tap.
         * findChildViewUnder returns null when the tap lands on no row, for example below the last
         * one.
         */
        public boolean onSingleTapConfirmed(MotionEvent e) {
            View childView = rv_order_menu.findChildViewUnder(e.getX(), e.getY());

            if (childView != null){
                onClick(childView);
            }
            // The base implementation returns false; the result does not affect the RecyclerView,
            // because onInterceptTouchEvent ignores it.
            return super.onSingleTapConfirmed(e);
        }
        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }
    }

    /**
     * Shows the loading indicator and clears the shared product list so rows from an earlier load
     * do not stay, then waits 1000 ms on a Handler before posting the request. OkHttp runs the
     * callbacks on a background thread, so each view update is wrapped in runOnUiThread.
     */
    public void getOrderItem(final String order_id){
        startBaseLoading();
        if(productData!=null)
            productData.clear();

        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        String user_id = sp_login.getString("user_id", "");
                        OkHttpClient client = new OkHttpClient();
                        // The form carries only order_id, sent as the string built by the caller.
                        FormBody formBody = new FormBody.Builder()
                                .add("order_id", order_id)
                                .build();
                        String server_ip = getResources().getString(R.string.server);
                        String img_url = getResources().getString(R.string.img_server);
                        // POST to the configured server plus "orders/getOrderItemByOrderId2"; a
                        // new OkHttpClient is made for each load.
                        final Request request = new Request.Builder()
                                .url(server_ip+"orders/getOrderItemByOrderId2")
                                .post(formBody)
                                .build();
                        // Logs the request as a GET-style URL only when the test_location resource
                        // string is exactly "true".
                        if(getResources().getString(R.string.test_location).equals("true"))
                            Log.d("api_request",server_ip+"orders/getOrderItemByOrderId2?order_id="+order_id);


                        client.newCall(request).enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, final IOException e) {
                                // On a network failure the indicator is stopped and the exception
                                // message is shown as a toast, both on the UI thread.
                                OrderDetailActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        stopBaseLoading();
                                        Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                JSONObject jobj;
                                try {
                                    // string() reads the whole body on the callback thread; the
                                    // body can be read only once, so the text is kept in
                                    // strResponse.
                                    final String strResponse = response.body().string();
                                    if (getResources().getString(R.string.test_order).equals("true"))
                                        Log.d("push_response", "" + strResponse);
                                    jobj = new JSONObject(strResponse);
                                    // A missing "result" or "msg" key throws JSONException here,
                                    // which the outer catch at the bottom handles on the callback
                                    // thread.
                                    final String result = jobj.getString("result");
                                    String msg = jobj.getString("msg");
                                    OrderDetailActivity.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            stopBaseLoading();
                                            // Compared as a string, so a reply whose result is
                                            // anything other than "true" takes the toast branch
                                            // and leaves the views untouched.
                                            if(result.equals("true")) {
                                                try {
                                                    // Any missing or mistyped key from here on jumps to
                                                    // the inner catch, which only prints the trace;
                                                    // views set before that key keep their new values
                                                    // and the product list is not shown.
                                                    JSONObject order_list = jobj.getJSONObject("order_list");
                                                    int order_id = order_list.getInt("order_id");
                                                    String cur_state = order_list.getString("cur_state");
                                                    order_status.setText(cur_state);

                                                    int location_id = order_list.getInt("location_id");
                                                    String location_address = order_list.getString("location_address");

                                                    String rider_id = order_list.getString("rider_id");
                                                    String rider_main_photo = order_list.getString("rider_main_photo");
                                                    String rider_profile_name = order_list.getString("rider_profile_name");
                                                    // org.json's getString turns a JSON null into the
                                                    // text "null", which is what this compares against;
                                                    // in that case the whole rider row is hidden.
                                                    if(rider_id.equals("null")){

                                                        rider_ll.setVisibility(View.GONE);

                                                    }else{
                                                        // Photo URL = image server +
                                                        // "static/uploaded/profile_photo/" + the file name
                                                        // from the reply.
                                                        String rider_profil_photo_url = img_url+"static/uploaded/profile_photo/"+rider_main_photo;
                                                        rm.load(rider_profil_photo_url).into(rider_iv);
                                                        rider_name.setText(rider_profile_name);

                                                    }

                                                    int orderer_id = order_list.getInt("orderer_id");
                                                    String request = order_list.getString("request");
                                                    tv_request.setText(request);
                                                    String shop_name_str = order_list.getString("shop_name");
                                                    shop_name.setText(""+shop_name_str);

                                                    String payment_method = order_list.getString("payment_method");
                                                    tv_payment.setText(payment_method);
                                                    boolean free_delivery = order_list.getBoolean("free_delivery");
                                                    String orderer_profile_name_str = order_list.getString("orderer_profile_name");
                                                    String orderer_contact_number = order_list.getString("orderer_contact_number");
                                                    String address_description = order_list.getString("address_description");
                                                    orderer_name.setText(orderer_profile_name_str);
                                                    orderer_address_description.setText(address_description);
                                                    orderer_phone.setText(orderer_contact_number);
                                                    //Map 출력에 필요한 변수 결정
                                                    shop_lat = 0;
                                                    shop_lng = 0;
                                                    String get_lat = order_list.getString("lat");  //입력된 주소 위도
                                                    String get_lng = order_list.getString("lng");  //입력된 주소 경도
                                                    String get_shop_lat = order_list.getString("shop_lat");  //매장 주소 위도
                                                    String get_shop_lng = order_list.getString("shop_lng");  //매장 주소 경도
                                                    // The delivery-address coordinates are parsed only
                                                    // into locals; the map uses the shop coordinates set
                                                    // below.
                                                    if(get_lat.equals("null")||get_lng.equals("null")) {
                                                        shop_lat = 0;
                                                        shop_lng = 0;
                                                    }else{
                                                        double order_lat = Double.valueOf(get_lat);
                                                        double order_lng = Double.valueOf(get_lng);
                                                    }
                                                    if(get_shop_lat.equals("null")||get_shop_lng.equals("null")) {
                                                        shop_lat = 0;
                                                        shop_lng = 0;
                                                    }else{
                                                        shop_lat = Double.valueOf(get_shop_lat);
                                                        shop_lng = Double.valueOf(get_shop_lng);
                                                    }

                                                    String shop_main_photo = order_list.getString("shop_main_photo"); //Shop IMG
                                                    String shop_profil_photo_url = img_url+"static/uploaded/main_photo/"+shop_main_photo;
                                                    // The shop photo goes into location_iv, the same
                                                    // image that opens the map when tapped.
                                                    rm.load(shop_profil_photo_url).into(location_iv);



                                                    double distance = order_list.getDouble("distance"); //shop과 order 사이의 거리(km)
                                                    String walking_distance = order_list.getString("walking_distance"); //shop과 order 사이의 거리(km)
                                                    // An empty walking_distance shows "?km"; otherwise
                                                    // it is printed with one decimal, so "6.46" becomes
                                                    // "Delivery Distance (6.5km)".
                                                    if(walking_distance.equals(""))
                                                        delivery_price_title.setText("Delivery Distance ("+"?km)");
                                                    else
                                                        delivery_price_title.setText("Delivery Distance ("+String.format("%.1f",Double.valueOf(walking_distance))+"km)");

                                                    int basic_delivery_charge = order_list.getInt("delivery_price"); //기본 배달비
                                                    DecimalFormat formatter = new DecimalFormat("#,###");

                                                    int free_delivery_charge = jobj.getInt("free_delivery_charge");
                                                    int delivery_charge_by_distance = jobj.getInt("delivery_charge_by_distance");
                                                    int cur_delivery_price = order_list.getInt("cur_delivery_price");
                                                    String cur_free_delivery_state = order_list.getString("cur_free_delivery_state");
                                                    int cur_free_delivery_price = order_list.getInt("cur_free_delivery_price");
                                                    String cur_cooperation_state = order_list.getString("cur_cooperation_state");
                                                    // The delivery text comes from cur_delivery_price,
                                                    // for example 1500 becomes "1,500ks", and rePrice
                                                    // later parses it back to 1500.
                                                    delivery_price.setText(formatter.format(cur_delivery_price)+"ks");
                                                    // cur_free_delivery_state is a string parsed with
                                                    // Boolean.valueOf, so anything other than "true"
                                                    // (any case) leaves the row as it was. Only the
                                                    // title depends on the distance tier (8 km and up, 6
                                                    // km and up, or below or unknown). The amount is always
                                                    // cur_free_delivery_price with a leading "-", which
                                                    // rePrice strips again.
                                                    if (Boolean.valueOf(cur_free_delivery_state)) {
                                                        free_delivery_ll.setVisibility(View.VISIBLE);
                                                        if(!walking_distance.equals("") && Double.valueOf(walking_distance)>= 6.0){
                                                            if(Double.valueOf(walking_distance)>= 8.0) {
                                                                free_delivery_price_title.setText("Free Delivery Shop(Over 8km)");
                                                                free_delivery_price.setText("-" + formatter.format(cur_free_delivery_price )+ "ks");
                                                            }else {
                                                                free_delivery_price_title.setText("Free Delivery Shop(Over 6km)");
                                                                free_delivery_price.setText("-" + formatter.format(cur_free_delivery_price )+ "ks");
                                                            }
                                                        }else{
                                                            free_delivery_price_title.setText("Free Delivery Shop");
                                                            free_delivery_price.setText("-"+formatter.format(cur_free_delivery_price )+"ks");
                                                        }
                                                    }
                                                    // pickup_price 0 marks a cooperation shop shown as
                                                    // "0ks"; any other value, for example 700, is shown
                                                    // as "700ks" and rePrice adds it to the total.
                                                    int cooperation_shop = order_list.getInt("pickup_price"); //협력매장 = 0
                                                    if(cooperation_shop ==0 ){
                                                        cooperation_price_title.setText("Cooperation Shop");
                                                        cooperation_price.setText("0ks");
                                                    }else{
                                                        cooperation_price_title.setText("Non-Cooperation Shop");
                                                        cooperation_price.setText(formatter.format(cooperation_shop )+"ks");
                                                    }

                                                    String created = order_list.getString("created");
                                                    // Keeps the first 16 characters of the creation
                                                    // time; the string must be at least that long or
                                                    // substring throws.
                                                    order_time.setText(created.substring(0,16));

                                                    JSONArray order_state_info_list = jobj.getJSONArray("order_state_info_list");
                                                    // Each state entry's fields are read with
                                                    // getInt/getString, so an entry missing one of them
                                                    // throws JSONException and stops the product rows
                                                    // below from being built.
                                                    for (int i=0;i<order_state_info_list.length();i++){

                                                        JSONObject order_state_info = order_state_info_list.getJSONObject(i);
                                                        int order_state_id = order_state_info.getInt("order_state_id");
                                                        int info_order_id = order_state_info.getInt("order_id");
                                                        String request_text = order_state_info.getString("cur_state");
                                                        int request_user_id = order_state_info.getInt("request_user_id");
                                                        String request_user_name = order_state_info.getString("request_user_name");
                                                        String state_created = order_state_info.getString("created");

                                                    }

                                                    JSONArray order_product_list = jobj.getJSONArray("order_product_list");
                                                    // One ProductData per order line. Only the product
                                                    // id, name, price, amount (as count), description,
                                                    // photo and created time come from the reply; the
                                                    // rest are the fixed values written here. rePrice
                                                    // multiplies each row's price by its count.
                                                    for (int i=0;i<order_product_list.length();i++){

                                                        JSONObject order_product = order_product_list.getJSONObject(i);
                                                        int order_product_id = order_product.getInt("order_product_id"); //order_product의 id 값
                                                        int product_order_id = order_product.getInt("order_id");  //order의 id 값
                                                        int product_id = order_product.getInt("product_id");
                                                        String product_name = order_product.getString("product_name");
                                                        int price = order_product.getInt("price"); //현재 선택한 상품 가격
                                                        int count = order_product.getInt("amount"); //갯수
                                                        String description = order_product.getString("description"); //상품 설명
                                                        String main_photo = order_product.getString("product_photo"); //메인사진
                                                        String product_created = order_product.getString("created"); //주문한 시간
                                                        boolean selected=true;
                                                        ProductData pd = new ProductData(1,product_id,0,0,0,main_photo,0,product_name,price,description,0,true,product_created,selected,count,"","","");
                                                        productData.add(pd);
                                                    }

                                                    // Called only after every row is added, so the
                                                    // adapter and the count text see the complete list.
                                                    setData(productData);
                                                } catch (JSONException e1) {
                                                    e1.printStackTrace();
                                                }
                                            }else{
                                                // The server answered but did not report success;
                                                // the loading indicator is already stopped above.
                                                Toast.makeText(ctx, "load Order Information Failed.", Toast.LENGTH_SHORT).show();

                                            }
                                        }
                                    });





                                } catch (IOException e) {
                                    // Body read failure: the trace is printed and stopBaseLoading
                                    // is called with the activity and exception, on this callback
                                    // thread.
                                    e.printStackTrace();
                                    stopBaseLoading(OrderDetailActivity.this, e);
                                } catch (JSONException e) {
                                    // Parse failure of the outer reply, such as malformed JSON or
                                    // a missing result or msg, is handled the same way as a read
                                    // failure.
                                    e.printStackTrace();
                                    stopBaseLoading(OrderDetailActivity.this, e);
                                }
                            }
                        });
                    }
                }, 1000);
    }
}
