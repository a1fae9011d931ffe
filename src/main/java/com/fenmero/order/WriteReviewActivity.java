/*
 * Shows one order's products and price breakdown, and lets the user post a star rating and a
 * comment for that order. onCreate calls init, which binds the views, tints the rating stars and,
 * when an order_id extra is present, calls getOrderItem. getOrderItem fetches the order, fills the
 * price rows and the shared productData list on the UI thread, then hands off to setData, which
 * builds the adapter and calls rePrice to work out the subtotal and the comma-joined product
 * names. Tapping write validates the input and asks for confirmation. write() then posts the
 * review using the order_id, location_id, order_product_list and rate gathered earlier, and on
 * success finishes with RESULT_OK carrying location_id.
 */
package com.fenmero.order;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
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
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmero.BaseCompatActivity;
import com.fenmero.R;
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
 * Listens for clicks on the back and write views itself. Touches on the product list are passed
 * through a gesture detector so that single taps on rows reach onClick as well.
 */
public class WriteReviewActivity extends BaseCompatActivity implements View.OnClickListener, RecyclerView.OnItemTouchListener {

    //기본적인설정
    ImageView top_back;
    /**
     * The "login" preferences, read in write() only for the stored user_id.
     */
    SharedPreferences sp_login;

    //가격설정
    TextView
            total_menu_count,
            delivery_price_title,
            delivery_price,
            total_price,
            free_delivery_price,
            free_delivery_price_title,
            cooperation_price_title,
            cooperation_price;

    EditText et_comment;
    TextView write;
    RatingBar rating_bar;
    /**
     * Stays 0 until the write button is tapped, when it is copied from the rating bar. A value of
     * 0 means no stars were picked, and the review is not sent.
     */
    float rate = 0;

    //리싸이클러뷰 뷰사용
    RecyclerView rv_order_menu;
    /**
     * Both fields are static, so every instance of this activity shares the same adapter and list.
     * getOrderItem clears the list before each load so that items are not added twice.
     */
    public static OrderProductListAdapter op_adapter;
    public static ArrayList<ProductData> productData = new ArrayList<>();

    //리싸이클러 뷰 눌림상태 감지
    GestureDetectorCompat gestureDetector;

    //주문확인용
    int order_id, location_id, orderer_id;
    /**
     * Reset to 0 on each successful load, and filled only when the server sends both shop
     * coordinates as something other than the text null.
     */
    double shop_lat, shop_lng;

    /**
     * Stays null until rePrice has run at least once. After that it holds the product names joined
     * by commas, for example "Rice,Soup". onClick treats null as "order not loaded", and write()
     * sends this value as order_product_list.
     */
    String order_product_list;

    //내용 주문확인
    LinearLayout free_delivery_ll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_review);

        // Points the inherited activity and ctx fields at this instance. The toasts, the dialog
        // and the adapter below use ctx.
        activity = this;
        ctx=this;

        //shared
        sp_login = getSharedPreferences("login", MODE_PRIVATE);

        // Must run after setContentView, because init looks up every view by id in that layout.
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Points the inherited fields at this instance again each time the activity returns to the
        // foreground.
        activity = this;
        ctx=this;
    }

    /**
     * Binds every view and wires the listeners. It starts the order load only when the launching
     * intent carries order_id. Without that extra nothing is fetched, order_product_list stays
     * null, and tapping write shows the load-failure toast.
     */
    public void init() {
        top_back = (ImageView)findViewById(R.id.top_back);
        top_back.setOnClickListener(this);

        total_menu_count = (TextView)findViewById(R.id.total_menu_count);

        //가격설정들
        delivery_price_title = (TextView)findViewById(R.id.delivery_price_title);
        delivery_price = (TextView)findViewById(R.id.delivery_price);
        total_price = (TextView)findViewById(R.id.total_price);

        free_delivery_ll = (LinearLayout)findViewById(R.id.free_delivery_ll);

        free_delivery_price = (TextView)findViewById(R.id.free_delivery_price);
        free_delivery_price_title = (TextView)findViewById(R.id.free_delivery_price_title);

        cooperation_price_title = (TextView)findViewById(R.id.cooperation_price_title);
        cooperation_price = (TextView)findViewById(R.id.cooperation_price);

        et_comment = (EditText)findViewById(R.id.et_comment);
        write = (TextView)findViewById(R.id.write);
        write.setOnClickListener(this);

        rating_bar = (RatingBar)findViewById(R.id.rating_bar);

        //별 수정
        LayerDrawable stars = (LayerDrawable) rating_bar.getProgressDrawable();
        // A RatingBar progress drawable holds three layers: 0 is the background, 1 is the
        // secondary progress and 2 is the filled stars. Only the filled stars get the accent
        // color, and the other two layers are greyed.
        stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(0).setColorFilter(getResources().getColor(R.color.light_grey), PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(1).setColorFilter(getResources().getColor(R.color.light_grey), PorterDuff.Mode.SRC_ATOP);

        rv_order_menu = (RecyclerView)findViewById(R.id.rv_order_menu);
        LinearLayoutManager layoutManager = new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false);
        rv_order_menu.setLayoutManager(layoutManager);
        // Tells RecyclerView that changes to its items never change its own size, so it can skip a
        // full layout pass.
        rv_order_menu.setHasFixedSize(true);
        rv_order_menu.setItemAnimator(new DefaultItemAnimator());

        // Every touch on the list is first passed to onInterceptTouchEvent, which feeds it to this
        // gesture detector.
        rv_order_menu.addOnItemTouchListener(this);
        gestureDetector = new GestureDetectorCompat(this, new RecyclerViewOnGestureListener());

        //메뉴 아이템
        if(getIntent().hasExtra("order_id")) {
            order_id = getIntent().getExtras().getInt("order_id");
            // The id is sent as text, for example 42 becomes "42", because FormBody takes only
            // string values.
            getOrderItem(""+order_id);
        }
    }

    /**
     * Starts the loading indicator, then waits one second before sending the request. The response
     * is parsed on the OkHttp thread, but all view changes are made inside runOnUiThread. On
     * success it fills the price rows and productData, then calls setData. A network failure stops
     * loading and shows the exception message. A read or parse error in the outer JSON goes to the
     * two-argument stopBaseLoading.
     */
    public void getOrderItem(final String order_id){
        startBaseLoading();
        if(productData != null) {
            productData.clear();
        }

        // Created on the calling thread, which is the UI thread when called from init, so the
        // delayed runnable also runs there. The network call itself is then handed to OkHttp.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                FormBody formBody = new FormBody.Builder()
                        .add("order_id", order_id)
                        .build();
                String server = getResources().getString(R.string.server);
                Request request = new Request.Builder()
                        .url(server+"orders/getOrderItemByOrderId2")
                        .post(formBody)
                        .build();

                // The request URL is logged only when the test_location string resource is exactly
                // "true".
                if(getResources().getString(R.string.test_location).equals("true")){
                    Log.d("api_request",server+"orders/getOrderItemByOrderId2?order_id="+order_id);
                }

                // enqueue runs the call on an OkHttp worker thread and delivers both callbacks
                // there. That is why each callback hops back with runOnUiThread before it touches
                // views or shows toasts.
                client.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        WriteReviewActivity.this.runOnUiThread(new Runnable() {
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
                            // Reads the whole body as one string. An OkHttp body can be read only
                            // once.
                            final String json = response.body().string();
                            if(getResources().getString(R.string.test_location).equals("true")){
                                Log.d("push_response", ""+json);
                            }

                            // getString throws JSONException if result or msg is missing. That
                            // exception is caught below, before any UI work is posted.
                            final JSONObject jobj = new JSONObject(json);
                            final String result = jobj.getString("result");
                            final String msg = jobj.getString("msg");

                            WriteReviewActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopBaseLoading();
                                    // The result is compared as text, so only the exact string
                                    // "true" counts as success. Anything else shows the failure
                                    // toast, and no price or product fields are filled.
                                    if(result.equals("true")){
                                        // A JSONException inside this block is only printed, and
                                        // loading has already been stopped. Fields and labels set
                                        // before the failing key keep their new values, and
                                        // setData is not reached.
                                        try {
                                            JSONObject order_list = jobj.getJSONObject("order_list");
                                            int order_id = order_list.getInt("order_id");
                                            String cur_state = order_list.getString("cur_state");
                                            // Kept in a field because write() sends it with the
                                            // review and also returns it in the result intent.
                                            location_id = order_list.getInt("location_id");
                                            String location_address = order_list.getString("location_address");
                                            String rider_id = order_list.getString("rider_id");
                                            String rider_main_photo = order_list.getString("rider_main_photo");

                                            String rider_profile_name = order_list.getString("rider_profile_name");
                                            orderer_id = order_list.getInt("orderer_id");
                                            String request = order_list.getString("request");
                                            String shop_name = order_list.getString("shop_name");
                                            String payment_method = order_list.getString("payment_method");
                                            boolean free_delivery_state = order_list.getBoolean("free_delivery");
                                            String orderer_profile_name = order_list.getString("orderer_profile_name");
                                            String orderer_contact_number = order_list.getString("orderer_contact_number");

                                            String address_description = order_list.getString("address_description");

                                            // Reset first, so a response without shop coordinates
                                            // leaves 0 rather than values from an earlier load.
                                            shop_lat=0;
                                            shop_lng=0;
                                            String lat = order_list.getString("lat");
                                            String lng = order_list.getString("lng");
                                            String lat2 = order_list.getString("shop_lat");//shop 위도
                                            String lng2 = order_list.getString("shop_lng");//shop 경도
                                            // org.json returns the text "null" from getString when
                                            // a field holds JSON null. That text is checked here
                                            // so it is never passed to Double.valueOf.
                                            if(!lat.equals("null") && !lng.equals("null")){
                                                double order_lat = Double.valueOf(lat);
                                                double order_lng = Double.valueOf(lng);
                                            }
                                            if(!lat2.equals("null") && !lng2.equals("null")){
                                                shop_lat = Double.valueOf(lat2);
                                                shop_lng = Double.valueOf(lng2);
                                            }

                                            if(!order_list.getString("delivery_charge").equals("false")) {
                                                int delivery_charge = Integer.valueOf(order_list.getString("delivery_charge"));
                                            }
                                            // The "#,###" pattern groups thousands, so 12500 is
                                            // formatted as "12,500".
                                            DecimalFormat myFormatter = new DecimalFormat("#,###");
                                            String created = order_list.getString("created");

                                            //말그대로 딜리버리 비용
                                            String walking_distance = order_list.getString("walking_distance");
                                            // An empty distance shows "?km" in the title.
                                            // Otherwise the distance is rounded to one decimal, so
                                            // "6.37" shows as "6.4km".
                                            if(walking_distance.equals(""))  {
                                                delivery_price_title.setText("Delivery Distance (?km)");
                                            } else{
                                                String form_wd = String.format("%.1f", Double.valueOf(walking_distance));
                                                delivery_price_title.setText("Delivery Distance ("+form_wd+"km)");
                                            }
                                            int cur_delivery_price = order_list.getInt("cur_delivery_price");
                                            String cur_free_delivery_state = order_list.getString("cur_free_delivery_state");
                                            int cur_free_delivery_price = order_list.getInt("cur_free_delivery_price");
                                            String cur_cooperation_state = order_list.getString("cur_cooperation_state");
                                            // For example, 1500 becomes "1,500ks". rePrice later
                                            // reads this label back as the delivery charge, so the
                                            // label's format must stay parseable.
                                            delivery_price.setText(myFormatter.format(cur_delivery_price)+"ks");

                                            int free_delivery_charge = jobj.getInt("free_delivery_charge");
                                            //프리 딜리버리 설정
                                            if(Boolean.valueOf(cur_free_delivery_state)){
                                                // Boolean.valueOf is true only for the text "true",
                                                // in any letter case. Otherwise the free-delivery
                                                // row keeps whatever visibility it has from the
                                                // layout, and rePrice counts the discount only when
                                                // the row is visible.
                                                free_delivery_ll.setVisibility(View.VISIBLE);
                                                // Picks the free-delivery title by walking distance:
                                                // 8 or more gives "Over 8km", 6 up to below 8 gives
                                                // "Over 6km", anything shorter or unknown gives the
                                                // plain title.
                                                if(!walking_distance.equals("") && Double.valueOf(walking_distance) >= 6){
                                                    if(Double.valueOf(walking_distance) >= 8){
                                                        free_delivery_price_title.setText("Free Delivery Shop(Over 8km)");
                                                    } else{
                                                        free_delivery_price_title.setText("Free Delivery Shop(Over 6km)");
                                                    }
                                                } else{
                                                    free_delivery_price_title.setText("Free Delivery Shop");
                                                }
                                                // Written with a leading minus, for example 1000
                                                // becomes "-1,000ks". rePrice strips every non-digit
                                                // to get 1000 back, then subtracts it.
                                                free_delivery_price.setText("-"+myFormatter.format(cur_free_delivery_price)+"ks");
                                            }
                                            //픽업가격 설정
                                            int pickup_price = order_list.getInt("pickup_price");
                                            // A pickup_price of 0 labels the shop as cooperating
                                            // and shows "0ks". Any other amount is shown with
                                            // thousands grouping under the non-cooperation title.
                                            if(pickup_price==0){
                                                cooperation_price_title.setText("Cooperation Shop");
                                                cooperation_price.setText("0ks");
                                            } else{
                                                cooperation_price_title.setText("Non-Cooperation Shop");
                                                cooperation_price.setText(myFormatter.format(pickup_price)+"ks");
                                            }


                                            // Each state entry must carry every key read here. A
                                            // missing key throws JSONException, which skips the
                                            // product list and setData.
                                            JSONArray order_state_info_list = jobj.getJSONArray("order_state_info_list");
                                            for (int j = 0; j < order_state_info_list.length(); j++) {
                                                JSONObject order_state = order_state_info_list.getJSONObject(j);
                                                int order_state_id = order_state.getInt("order_state_id");
                                                int info_order_id = order_state.getInt("order_id");
                                                String info_cur_state = order_state.getString("cur_state");
                                                int request_user_id = order_state.getInt("request_user_id");
                                                String request_user_name = order_state.getString("request_user_name");
                                                String state_created = order_state.getString("created");

                                            }

                                            // This local JSONArray hides the String field of the
                                            // same name. The field is set only in rePrice.
                                            JSONArray order_product_list = jobj.getJSONArray("order_product_list");
                                            for (int i = 0; i < order_product_list.length(); i++) {
                                                JSONObject order_product = order_product_list.getJSONObject(i);
                                                int order_product_id = order_product.getInt("order_product_id");
                                                int product_order_id = order_product.getInt("order_id");
                                                int product_id = order_product.getInt("product_id");
                                                String product_name = order_product.getString("product_name");
                                                int price = order_product.getInt("price");
                                                int amount = order_product.getInt("amount");
                                                String description = order_product.getString("description");
                                                String order_product_photo_url = order_product.getString("product_photo");
                                                String product_created = order_product.getString("created");
                                                // Each product is appended to the shared static
                                                // list, which setData later hands to the adapter.
                                                productData.add(new ProductData(1, product_id, 0, 0,0, order_product_photo_url, 0, product_name, price, description, 0, true, product_created, true, amount, "", "",""));
                                            }

                                            // Called only after every product has been added, so
                                            // the adapter and the total cover the whole order.
                                            setData(productData);

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else{
                                        Toast.makeText(ctx,"load Order Information Failed.",Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Reached on the OkHttp thread when the body can't be read, or when
                            // result or msg can't be parsed.
                            stopBaseLoading(WriteReviewActivity.this, e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopBaseLoading(WriteReviewActivity.this, e);
                        }
                    }
                });
            }
        }, 1000);
    }

    /**
     * Waits 10 ms on the handler's thread before building the adapter. The adapter is built from
     * the static productData, while pd is used only for the count. The two are the same list when
     * called from getOrderItem.
     */
    public void setData(final ArrayList<ProductData> pd){
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                op_adapter = new OrderProductListAdapter(ctx, productData);
                rv_order_menu.setVisibility(View.VISIBLE);
                rv_order_menu.setAdapter(op_adapter);
                total_menu_count.setText("Total "+pd.size()+" Products");
                // Must run after setAdapter, because rePrice reads each item back through
                // op_adapter.
                rePrice();

            }
        }, 10);
    }

    //합계 가격 재계산
    public void rePrice(){
        // Rebuilds both the subtotal and order_product_list from the adapter. For example, items
        // 2×3000 and 1×1500 give 7500. A visible "-1,000ks" discount takes off 1000, and a
        // "1,500ks" delivery label adds 1500, so the label shows "SubTotal : 8,000ks".
        order_product_list = "";
        int total = 0;
        for(int i=0;i<op_adapter.getItemCount();i++){
            ProductData pd = op_adapter.getProductData(i);
            total += pd.getCount()*pd.getPrice();
            order_product_list += pd.getName()+",";
        }
        int free_delivery_discount=0;
        if(free_delivery_ll.getVisibility()==View.VISIBLE){
            // The free-delivery amount is read back from the label text, so it is counted only
            // while its row is visible. A label like "-1,000ks" keeps only its digits, whatever
            // the locale's grouping, and parses to 1000.
            free_delivery_discount = Integer.valueOf(free_delivery_price.getText().toString().replaceAll("\\P{Nd}", ""));
        }
        // Drops the trailing comma, so "A,B," becomes "A,B". This assumes the adapter holds at
        // least one product.
        order_product_list = order_product_list.substring(0, order_product_list.length()-1);
        // Keeps only digits and minus signs, so "1,500ks" parses to 1500. The label was filled by
        // getOrderItem before setData was reached.
        int delivery_charge = Integer.valueOf(delivery_price.getText().toString().replaceAll("[^-\\p{Nd}]", ""));
        total -= free_delivery_discount;
        total += delivery_charge;

        DecimalFormat myFormatter = new DecimalFormat("#,###");
        total_price.setText("SubTotal : "+myFormatter.format(total)+"ks");

    }

    /**
     * Reads the comment on the UI thread, then sends the review after a 100 ms delay using the
     * fields set during loading and validation. On a "true" result it returns RESULT_OK with
     * location_id and closes. Otherwise it keeps the screen open and shows a retry toast.
     */
    public void write(){
        final String comment = et_comment.getText().toString();
        startBaseLoading();

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Falls back to an empty string when no user_id is stored under the "login"
                // preferences.
                String user_id = sp_login.getString("user_id", "");
                OkHttpClient client = new OkHttpClient();
                FormBody formBody = new FormBody.Builder()
                        .add("order_id", ""+order_id)
                        .add("user_id", ""+user_id)
                        .add("order_product_list", order_product_list)
                        .add("location_id", ""+location_id)
                        .add("rating", ""+rate)
                        .add("comment", comment)
                        .build();
                String server = getResources().getString(R.string.server);
                Request request = new Request.Builder()
                        .url(server+"reviews/addReview")
                        .post(formBody)
                        .build();
                client.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        WriteReviewActivity.this.runOnUiThread(new Runnable() {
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
                            if(getResources().getString(R.string.test_location).equals("true")){
                                Log.d("push_response", ""+json);
                            }

                            final JSONObject jobj = new JSONObject(json);
                            final String result = jobj.getString("result");
                            final String msg = jobj.getString("msg");
                            WriteReviewActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopBaseLoading();
                                    if(result.equals("true")){
                                        Toast.makeText(ctx, "Finished.", Toast.LENGTH_SHORT).show();
                                        // The caller gets location_id back in the result intent.
                                        Intent intent = new Intent();
                                        intent.putExtra("location_id", location_id);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    } else{
                                        Toast.makeText(ctx, "Failed to request.\nPlease try again.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            stopBaseLoading(WriteReviewActivity.this, e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopBaseLoading(WriteReviewActivity.this, e);
                        }
                    }
                });
            }
        }, 100);

    }

    @Override
    public void onClick(View v) {
        // Row views passed in from the gesture listener fall through this switch unless their id
        // matches one of these two cases.
        switch (v.getId()){
            case R.id.top_back:
                finish();
                break;
            case R.id.write:
                // Checks run in order: an empty comment is rejected first, then a zero rating, then an
                // order whose products never loaded. The confirm dialog opens only when all pass.
                if(et_comment.getText().toString().equals("")){
                    Toast.makeText(ctx, "Enter comment please.", Toast.LENGTH_SHORT).show();
                } else{
                    // The rating is read only here, so rate keeps its last submitted value until
                    // the next tap.
                    rate = rating_bar.getRating();
                    if(rate==0){
                        Toast.makeText(ctx, "Please select a rating.", Toast.LENGTH_SHORT).show();
                    } else if(order_product_list == null){
                        // order_product_list is still null when no order was loaded or when
                        // loading failed before rePrice ran.
                        Toast.makeText(ctx,"load Order Information Failed.",Toast.LENGTH_SHORT).show();
                    } else{
                        // Closes the keyboard opened for the comment box before the dialog
                        // appears.
                        hideSoftKeyboard();
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setMessage("Write a review?")
                                .setCancelable(false)
                                .setPositiveButton("OK, Write", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Only the positive button sends the review. The negative
                                        // button just closes the dialog, and setCancelable(false)
                                        // blocks dismissing it any other way.
                                        write();
                                    }
                                })
                                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });
                        final AlertDialog alert = builder.create();
                        // The buttons and the message view are styled in onShow, once the dialog's
                        // views exist.
                        alert.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface arg0) {
                                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.dark_grey));
                                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                                TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                                Typeface font = Typeface.createFromAsset(getAssets(), "FiraSans-Light.ttf");
                                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(font);
                                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(font);
                                messageText.setTypeface(font);
                                messageText.setTextColor(Color.rgb(0,0,0));
                            }
                        });
                        // Gives the dialog window a white background before it is shown.
                        alert.getWindow().setBackgroundDrawableResource(R.color.white);
                        alert.show();
                    }
                }
                break;
        }
    }

    //    키보드 없애기
    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(
                        INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if(getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Feeds every touch to the detector, but returns false so the RecyclerView still scrolls
        // and its rows still receive their own events.
        this.gestureDetector.onTouchEvent(e);
        return false;
    }

    /**
     * Turns confirmed single taps on the product list into onClick calls with the tapped row. A
     * single tap is confirmed only once the detector rules out a double tap.
     */
    private class RecyclerViewOnGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Returns null when the tap lands outside every row, for example on the list's empty
            // area.
            View view = rv_order_menu.findChildViewUnder(e.getX(), e.getY());
            if (view != null) {
                onClick(view);
            }
            // The superclass returns false, so the tap is not marked as consumed.
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
