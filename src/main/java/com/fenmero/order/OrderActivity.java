/*
 * Runs the checkout screen for one shop's order. The launching Intent supplies the shop's
 * coordinates, its free-delivery and cooperation flags, the minimum order price and the chosen
 * products, which are listed through OrderMenuListAdapter. One second after start the map picker
 * opens. Its result draws a static map image and starts a distance lookup from shop to user,
 * followed by a server call that returns the delivery charge. Those charges are written into price
 * TextViews, and rePrice rebuilds the subtotal by parsing the digits back out of those labels, so
 * the labels carry the amounts between steps. Buying checks the minimum price and the form, may
 * offer to save a changed phone number, asks for confirmation, then posts the order and opens the
 * order list.
 */
package com.fenmero.order;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.fenmero.BaseCompatActivity;
import com.fenmero.R;
import com.fenmero.main.MainActivity;
import com.fenmero.main.adapter.CustomSpinnerAdapter;
import com.fenmero.model.ProductData;
import com.fenmero.shop.adapter.OrderMenuListAdapter;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own button clicks and also receives row touches from the product list, which it
 * passes to a gesture detector so a confirmed single tap reaches onClick.
 */
public class OrderActivity extends BaseCompatActivity implements View.OnClickListener, RecyclerView.OnItemTouchListener {

    ImageView top_back;
    ImageView user_location_map;
    TextView buy, cancel; // 취소버튼과 구매버튼

    TextView cooperation_title, free_delivery_price_title; // 비제휴가게, 제휴가게, 무료배달 가게 이름
    /**
     * The price views, list and flags are static so the static reMenu, rePrice and popup can use
     * them without an instance; each new OrderActivity overwrites them in init.
     */
    static TextView total_price; // 총가격
    static LinearLayout free_delivery_ll; // 무료배달 가게 부분
    static LinearLayout cooperation_ll; // 제휴가게 부분
    static TextView total_menu_count; // 사용자가 선택한 메뉴들에 대한 메뉴들의 총 갯수
    static RecyclerView rv_order_menu; // 메뉴의 판
    static TextView delivery_price_title, delivery_price, free_delivery_price, cooperation_price; // 배달비, 무료배달비, 제휴업체비(매장포장)
    EditText et_address, et_phone, et_request; // 집주소, 전화번호, 요청사항
    Spinner spinner_payment; // 지불
    /**
     * Assigned only inside setData's delayed block; the buy check, rePrice and setOrder all read
     * the ordered items and counts from it.
     */
    public static OrderMenuListAdapter om_adapter; // 주문받는 메장의 메뉴를 보여주는 어댑터
    /**
     * Zero means no location has been picked yet. These values seed the map picker and are sent as
     * the order's lat and lng.
     */
    double my_lat, my_lng; // 내 위도경도
    SharedPreferences sp_login; // 맴버
    double shop_lat, shop_lng; // 가게 위도경도
    int location_id; // 가게 idx
    String google_key; // 구글 맵 Key
    /**
     * Replaced by each setData call after the previous list has been cleared.
     */
    public static ArrayList<ProductData> productData = new ArrayList<>(); // 주문하려는 메뉴
    ProductData[] productDataArray;
    static boolean isCooperation = false;
    public static boolean isPopup = false;
    static boolean isData = false;
    /**
     * Read from the "free" extra; when true, setDistance2 shows the free-delivery row with a
     * negative amount.
     */
    boolean isFree = false; // 무료배달 유무
    GestureDetectorCompat gestureDetector;
    /**
     * delivery_charge is taken from the charge response, while free_price and coo_price are parsed
     * again from the labels by rePrice and setOrder.
     */
    static int delivery_charge = 0, free_delivery_charge = 0, free_price = 0, coo_price = 0;
    /**
     * Compared only against the sum of item prices; delivery and cooperation fees do not count
     * toward it.
     */
    int min_price = 0;
    /**
     * Route length in kilometres, parsed from the distance text in matrixApi and sent to the
     * charge and order requests.
     */
    double walking_distance = 0; // 경로거리
    Handler handler;
    Runnable findLocationRunnable;
    /**
     * setData keeps re-posting itself until this is true, so that products are not bound before
     * the views exist.
     */
    boolean isInit = false;
    ImageView request_iv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        // activity and ctx come from the base class and must point at this screen before init,
        // because the adapters, toasts and dialogs are built from ctx.
        activity = this; ctx = this;

        sp_login = getSharedPreferences("login", Activity.MODE_PRIVATE);

        google_key = getResources().getString(R.string.google_maps_key);
        // Resets to the "no location" sentinel, so goMap first opens the picker at 0,0.
        my_lat = 0; my_lng = 0;

        init();
    }

    /**
     * ctx is reassigned here because other screens can overwrite the shared context fields while
     * this one is in the background.
     */
    @Override
    protected void onResume() {
        super.onResume();
        activity = this; ctx = this;
    }

    public void init() {

        top_back = (ImageView) findViewById(R.id.top_back);
        user_location_map = (ImageView) findViewById(R.id.user_location_map);
        user_location_map.setOnClickListener(this);
        total_price = (TextView) findViewById(R.id.total_price);
        delivery_price = (TextView) findViewById(R.id.delivery_price);
        delivery_price_title = (TextView) findViewById(R.id.delivery_price_title);
        free_delivery_ll = (LinearLayout) findViewById(R.id.free_delivery_ll);
        cooperation_ll = (LinearLayout) findViewById(R.id.cooperation_ll);
        free_delivery_price_title = (TextView) findViewById(R.id.free_delivery_price_title);
        cooperation_title = (TextView) findViewById(R.id.cooperation_title);
        free_delivery_price = (TextView) findViewById(R.id.free_delivery_price);
        cooperation_price = (TextView) findViewById(R.id.cooperation_price);
        total_menu_count = (TextView) findViewById(R.id.total_menu_count);
        et_address = (EditText) findViewById(R.id.et_address);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_request = (EditText) findViewById(R.id.et_request);
        buy = (TextView) findViewById(R.id.buy);
        cancel = (TextView) findViewById(R.id.cancel);
        rv_order_menu = (RecyclerView) findViewById(R.id.rv_order_menu);
        // Vertical list. Fixed size is allowed because item changes do not resize the RecyclerView
        // itself.
        LinearLayoutManager lm = new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false);
        rv_order_menu.setLayoutManager(lm);
        rv_order_menu.setHasFixedSize(true);
        rv_order_menu.setItemAnimator(new DefaultItemAnimator());
        // The listener only observes touches, and the detector turns a confirmed single tap into a
        // call to onClick with the row view.
        rv_order_menu.addOnItemTouchListener(this);
        gestureDetector = new GestureDetectorCompat(this, new OrderActivity.RecyclerViewOnGestureListener());

        top_back = (ImageView) findViewById(R.id.top_back);
        top_back.setOnClickListener(this);
        buy.setOnClickListener(this);
        cancel.setOnClickListener(this);

        request_iv = (ImageView) findViewById(R.id.request_iv);
        // The hint icon over the request field is visible only while the field is empty.
        et_request.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.toString().length() > 0) {
                    request_iv.setVisibility(View.GONE);
                } else {
                    request_iv.setVisibility(View.VISIBLE);
                }
            }
        });
        // Setting empty text fires afterTextChanged once, so the icon begins visible.
        et_request.setText("");
        request_iv.setOnClickListener(this);
        // Marked as initialised before initData, so setData binds the products on its first pass.
        isInit = true;
        initData();
    }

    /**
     * Prefills the phone and address from the "login" preferences and reads the shop data from the
     * Intent. It binds the products, then shows the loading indicator and schedules the map picker
     * one second later; the picker's result ends that loading.
     */
    public void initData() {
        // 전화번호 셋팅
        String user_phone = sp_login.getString("contact_number", "");
        et_phone.setText(user_phone);

        // 주소 셋팅
        String address = sp_login.getString("address", "");
        et_address.setText(address);

        setSpinner();


        // 가게장소
        location_id = getIntent().getExtras().getInt("idx");
        // The launching Intent must carry extras. Keys that are absent read as 0 or false.
        isFree = getIntent().getExtras().getBoolean("free");
        isCooperation = getIntent().getExtras().getBoolean("cooperation");
        shop_lat = getIntent().getExtras().getDouble("shop_lat");
        shop_lng = getIntent().getExtras().getDouble("shop_lng");
        min_price = getIntent().getExtras().getInt("min_price");

        // The products must arrive as a serialized ArrayList under "product". Otherwise the user
        // sees a toast and the screen finishes.
        if (getIntent().hasExtra("product")) {
            ArrayList<ProductData> pd = (ArrayList<ProductData>) getIntent().getSerializableExtra("product");
            if (pd != null) {
                setData(pd);
            } else {
                Toast.makeText(ctx, "Failed to load Menu List.\nPlease try again", Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            Toast.makeText(ctx, "Failed to load Menu List.\nPlease try again", Toast.LENGTH_LONG).show();
            finish();
        }

        handler = new Handler();
        findLocationRunnable = new Runnable() {
            @Override
            public void run() {
                findMyLocation();
            }
        };
        // This loading stays on until onActivityResult stops it or hands it on to matrixApi.
        startBaseLoading();
        handler.postDelayed(findLocationRunnable, 1000);
    }

    /**
     * Offers two payment labels. The selected label's text is sent as payment_method when the
     * order is confirmed.
     */
    public void setSpinner() {
        spinner_payment = (Spinner) findViewById(R.id.spinner_payment);

        ArrayList<String> payment_name = new ArrayList<>();
        payment_name.add("cash");
        payment_name.add("deposit");

        CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(ctx, payment_name);
        ctx.getResources();
        spinner_payment.setAdapter(adapter);
    }

    public void findMyLocation() {
        goMap();
    }

    /**
     * Builds a static map image URL centred on the given point with a red marker at zoom 17 and a
     * size of 600x300. It shows that image but, unlike the picker result path, does not start a
     * distance lookup.
     */
    public void setLocation(LatLng location) {
        my_lat = location.latitude;
        my_lng = location.longitude;

        String img_url_map = "https://maps.googleapis.com/maps/api/staticmap?center=" + my_lat + "," + my_lng + "&zoom=17&size=600x300&maptype=roadmap&markers=color:red%7C" + my_lat + "," + my_lng + "&key=" + google_key;

        user_location_map.setVisibility(View.VISIBLE);
        Glide.with(ctx).load(img_url_map).into(user_location_map);
    }

    /**
     * Until init has finished, this re-posts itself every 100 ms with the same list, and a null
     * list ends the screen. After that, a 10 ms post swaps in the list, builds a new adapter and
     * updates the count label. The subtotal is recomputed only when at least one product is
     * present.
     */
    public void setData(final ArrayList<ProductData> pd) {

        if (!isInit) {

            if (pd != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setData(pd);
                    }
                }, 100);
            } else {
                Toast.makeText(ctx, "Product is Not Selected", Toast.LENGTH_LONG).show();
                finish();
            }

        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (productData != null) productData.clear();
                    productData = pd;
                    om_adapter = new OrderMenuListAdapter(ctx, productData);
                    rv_order_menu.setVisibility(View.VISIBLE);
                    rv_order_menu.setAdapter(om_adapter);
                    // For three products this reads "Total 3 Products".
                    total_menu_count.setText("Total " + pd.size() + " Products");

                    // With an empty list, isData keeps its old value and rePrice is not run, so
                    // the subtotal label is left as it was.
                    if(pd.size() != 0) {

                        isData = true;
                        rePrice();

                    }
                }
            }, 10);
        }
    }

    /**
     * Serves both the screen's buttons and rows forwarded by the gesture listener. A row view does
     * nothing here unless its id matches one of these cases.
     */
    @Override
    public void onClick(View view) {
        // isAnim comes from the base class. While it is set, every tap is ignored.
        if (isAnim) {
            return;
        }
        switch (view.getId()) {
            case R.id.top_back:
                cancelDialog();
                break;
            case R.id.user_location_map:
                goMap();
                break;
            case R.id.buy:

                // The item subtotal is the sum of count times price. For example, 2 × 1500 plus 1
                // × 3000 gives 6000, and this is checked against min_price before any fees.
                int total = 0;
                for(int i = 0; i < om_adapter.getItemCount(); i++) {
                    ProductData data = om_adapter.getProductData(i);
                    total += ((data.getCount() * data.getPrice()));
                }

                if(total < min_price) {
                    Toast.makeText(ctx, "Sorry.\nThis shop Minimum Order Product-Price is " + min_price + "ks", Toast.LENGTH_SHORT).show();
                } else {

                    // The keyboard is hidden before checkOrder so that its toasts and dialogs are
                    // not covered.
                    hideSoftKeyboard();
                    checkOrder();
                }


                break;

            case R.id.cancel:
                cancelDialog();
                break;

            // Tapping the hint icon focuses the request field and forces the keyboard open.
            case R.id.request_iv:
                et_request.requestFocus();
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(et_request, InputMethodManager.SHOW_FORCED);
                break;
        }
    }

    /**
     * Asks before leaving. The dialog cannot be dismissed by touching outside it; OK finishes the
     * screen and NO only closes the dialog.
     */
    public void cancelDialog() {

        hideSoftKeyboard();

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage("Cancel to order?")
                .setCancelable(false)
                .setPositiveButton("OK, Cancel.", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        final AlertDialog alert = builder.create();
        // Buttons and the message view exist only once the dialog is shown, so their colours and
        // typeface are applied in onShow.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.dark_grey));
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                TextView tv = (TextView) alert.findViewById(android.R.id.message);
                Typeface tf_light = Typeface.createFromAsset(getAssets(), "FiraSans-Light.ttf");

                alert
                        .getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTypeface(tf_light);
                alert
                        .getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTypeface(tf_light);
                tv.setTypeface(tf_light);
                tv.setTextColor(Color.rgb(0, 0, 0));
            }
        });

        alert.getWindow().setBackgroundDrawableResource(R.color.white);
        alert.show();
    }

    /**
     * Opens the location picker at the current coordinates. Request code 8282 links its result to
     * onActivityResult.
     */
    public void goMap() {
        Intent intent = new Intent(ctx, GetLocationFromMapActivity.class);
        intent.putExtra("lat", my_lat);
        intent.putExtra("lng", my_lng);

        startActivityForResult(intent, 8282);
    }

    /**
     * When the picker returns OK, this shows an optional popup message and takes the coordinates,
     * or the fixed test coordinates when test_location is "true". It then draws the map and starts
     * the distance lookup. Every other outcome only ends the loading that initData started.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        activity = this; ctx = this;

        // 8282 matches the request code used in goMap, so only the map picker's OK result is
        // handled. Any other result only stops the loading.
        if(resultCode == RESULT_OK && requestCode == 8282) {

            // The popup is shown only when the launching Intent's message is non-blank after
            // trimming and removing the text "null", and isPopup is false. For example, a message
            // of "null" becomes empty and is skipped.
            if (activity.getIntent().hasExtra("order_popup_message") && activity.getIntent().getExtras().getString("order_popup_message").trim().replace("null", "").length() > 0 && !isPopup) {
                popup("" + activity.getIntent().getExtras().getString("order_popup_message"));
            }

            double lat = 0, lng = 0;

            // When the test_location resource is "true", the picked point is ignored and the fixed
            // test_lat and test_lng resources are used instead.
            if (getResources().getString(R.string.test_location).equals("true")) {
                lat = Double.valueOf(getResources().getString(R.string.test_lat));
                lng = Double.valueOf(getResources().getString(R.string.test_lng));
            } else {
                // A missing lat or lng extra defaults to 0, which the check below treats as no
                // location.
                lat = data.getExtras().getDouble("lat", 0);
                lng = data.getExtras().getDouble("lng", 0);
            }

            // A lat or lng of exactly 0 counts as "no location": the map image and the distance
            // lookup are both skipped, and the loading that initData started is stopped.
            if (lat != 0 && lng != 0) {
                my_lat = lat;
                my_lng = lng;

                String img_url_map = "https://maps.googleapis.com/maps/api/staticmap?center=" + lat + "," + lng + "&zoom=17&size=600x300&maptype=roadmap&markers=color:red%7C" + lat + "," + lng + "&key=" + google_key;

                user_location_map.setVisibility(View.VISIBLE);
                Glide.with(ctx).load(img_url_map).into(user_location_map);

                // The loading indicator is left on here; matrixApi takes it over.
                matrixApi(); // 거리계산 api
            } else {
                stopBaseLoading();
            }
        } else {
            stopBaseLoading();
        }
    }

    /**
     * Asks the distance service for the route from the shop to the user in the mode set by a
     * resource. It parses the distance text into kilometres and then calls setDistance2 for the
     * charge. Network failures end the screen; service errors end it only when test_location is
     * "false".
     */
    public void matrixApi() {

        // This is called while the loading from initData may still be showing, and it calls
        // startBaseLoading again.
        startBaseLoading();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                String mode = ctx.getResources().getString(R.string.distance_matrix_mode);
                // The origin is the shop and the destination is the user. language=en makes the
                // distance text end in "km" or "m", which the parser below relies on.
                String url = getResources().getString(R.string.google_api_server) + "/maps/api/distancematrix/json?origins=" + shop_lat + "," + shop_lng + "&destinations=" + my_lat + "," + my_lng + "&mode=" + mode + "&language=en&key=" + google_key;

                Request request = new Request.Builder()
                        .url(url)
                        .build();

                client.newCall(request).enqueue(new Callback() {
                    // A network failure shows the error text and closes the screen, because no
                    // order can be priced without a distance.
                    @Override
                    public void onFailure(Call call, final IOException e) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopBaseLoading();

                                Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_SHORT).show();

                                finish();

                            }
                        });
                    }

                    // The body is read and parsed on OkHttp's background thread. The view updates
                    // and toasts run through runOnUiThread.
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            final String str_res = response.body().string();

                            if(getResources().getString(R.string.test_location).equals("true")) {
                                Log.d("str_res", "" + str_res);
                            }
                            final JSONObject jobj = new JSONObject(str_res);
                            final String result = jobj.getString("status");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopBaseLoading();

                                    // When the top-level status is OK, only the first element of
                                    // the first row is used, since there is one origin and one
                                    // destination.
                                    if (result.equals("OK")) {
                                        try {
                                            JSONObject result_row = null;
                                            result_row = jobj.getJSONArray("rows").getJSONObject(0).getJSONArray("elements").getJSONObject(0);

                                            if (result_row.getString("status").equals("OK")) {
                                                String distance = result_row.getJSONObject("distance").getString("text");
                                                // A second-to-last character of 'k' means a "km"
                                                // value. For example, "1,234 km" becomes "1234" and
                                                // then 1234.0 km, while "850 m" takes the else
                                                // branch and becomes 850 / 1000 = 0.85 km.
                                                if (distance.charAt(distance.length() - 2) == 'k') {
                                                    walking_distance = Double.valueOf(distance.replace(",", "").replace(" ", "").replace("km", ""));
                                                } else {
                                                    walking_distance = Double.valueOf(distance.replace(",", "").replace(" ", "").replace("m", ""));
                                                    walking_distance = walking_distance/1000; // m -> km
                                                }

                                                // Loading is turned back on because it was stopped
                                                // just above; setDistance2 stops it again when its
                                                // response arrives.
                                                startBaseLoading();
                                                setDistance2();
                                            } else {
                                                Toast.makeText(ctx, "Delivery path distance Calcualation Failed.", Toast.LENGTH_SHORT).show();
                                                if(getResources().getString(R.string.test_location).equals("false")) {
                                                    finish();
                                                }
                                            }
                                        } catch (JSONException e) {
                                            Toast.makeText(ctx, "Path distance calculation failed.", Toast.LENGTH_SHORT).show();
                                            if(getResources().getString(R.string.test_location).equals("false")) {
                                                finish();
                                            }
                                            e.printStackTrace();
                                        }

                                    } else {
                                        Toast.makeText(ctx, "Delivery path distance calculation Failed.", Toast.LENGTH_LONG).show();
                                        if(getResources().getString(R.string.test_location).equals("false")) {
                                            finish();
                                        }
                                    }
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A read or parse error before reaching the UI thread goes to the base
                            // class overload that takes the activity and the exception.
                            stopBaseLoading(OrderActivity.this, e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopBaseLoading(OrderActivity.this, e);
                        }
                    }
                });
            }
        }, 100);
    }

    /**
     * Posts the distance in kilometres to the server's orders/getDeliveryCharge2 endpoint. On
     * "true" it writes the delivery charge, the free-delivery discount and the cooperation fee
     * into their labels, then calls rePrice. Any other result means the user is out of range, and
     * the screen closes.
     */
    public void setDistance2() {
        OkHttpClient client = new OkHttpClient();

        FormBody formBody = new FormBody.Builder()
                .add("distance", "" + walking_distance)
                .build();

        String url = getResources().getString(R.string.server);

        // url is extended in place, so the logged URL below already includes the endpoint path.
        Request request = new Request.Builder().url(url += "orders/getDeliveryCharge2").post(formBody).build();

        if(getResources().getString(R.string.test_location).equals("true")) {
            Log.d("Distance2 API", url + "?distance=" + walking_distance);
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopBaseLoading();

                        Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_SHORT).show();

                        finish();

                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final String str_res = response.body().string();

                    if(getResources().getString(R.string.test_location).equals("true")) {
                        Log.d("str_res", "" + str_res);
                    }
                    final JSONObject jobj = new JSONObject(str_res);
                    final String result = jobj.getString("result");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The loading is stopped before the result is checked, so it ends
                            // whether the response is accepted or rejected.
                            stopBaseLoading();

                            if (result.equals("true")) {

                                try {
                                    // The response must contain charge_info.charge and
                                    // free_delivery_charge. A missing key is only logged, and the
                                    // labels keep their previous text.
                                    delivery_charge = jobj.getJSONObject("charge_info").getInt("charge");
                                    free_delivery_charge = jobj.getInt("free_delivery_charge");

                                    // One decimal place is shown; for example, 5.26 km is shown as
                                    // "5.3km".
                                    delivery_price_title.setText("Delivery Distance (" + String.format("%.1f",walking_distance) + "km)");
                                    DecimalFormat dc = new DecimalFormat("#,###");
                                    delivery_price.setText(dc.format(delivery_charge) + "ks");

                                    // 무료배달 유무
                                    if (isFree) {

                                        // The discount is written as a negative amount. Under 5 km
                                        // it cancels the whole charge, and for each further
                                        // kilometre band up to 7 km and beyond it cancels 1000
                                        // less. For example, a charge of 4000 at 6.5 km gives
                                        // "-2,000ks", which leaves a net delivery of 2000.
                                        free_delivery_ll.setVisibility(View.VISIBLE);
                                        if (walking_distance < 5) {
                                            free_delivery_price_title.setText("Free Delivery Shop(Less 5km)");
                                            free_delivery_price.setText("-" + dc.format(delivery_charge) + "ks");
                                        } else if (walking_distance < 6) {
                                            free_delivery_price_title.setText("Free Delivery Shop(Over 5km)");
                                            free_delivery_price.setText("-" + dc.format(delivery_charge - 1000) + "ks");
                                        } else if (walking_distance < 7) {
                                            free_delivery_price_title.setText("Free Delivery Shop(Over 6km)");
                                            free_delivery_price.setText("-" + dc.format(delivery_charge - 2000) + "ks");
                                        } else {
                                            free_delivery_price_title.setText("Free Delivery Shop(Over 7km)");
                                            free_delivery_price.setText("-" + dc.format(delivery_charge - 3000) + "ks");
                                        }
                                    }

                                    // 제휴가게 유무
                                    if (isCooperation) {

                                        //  제휴가게
                                        cooperation_title.setText("Cooperation Shop");
                                        // The cooperation fee is 0 for cooperation shops and
                                        // 1,000ks otherwise. rePrice and setOrder read these
                                        // figures back from this text.
                                        cooperation_price.setText("0ks");

                                    } else {

                                        //  비제휴가게
                                        cooperation_title.setText("Non-Cooperation Shop");
                                        cooperation_price.setText("1,000ks");
                                    }

                                    // 가격 다시 계산
                                    rePrice();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {

                                // Any result other than "true" is treated as an out-of-range
                                // address, and the screen closes.
                                Toast.makeText(ctx, "It's too far.\nDelivery is impossible.", Toast.LENGTH_LONG).show();
                                finish();
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    stopBaseLoading(OrderActivity.this, e);
                } catch (JSONException e) {
                    e.printStackTrace();
                    stopBaseLoading(OrderActivity.this, e);
                }
            }
        });
    }

    /**
     * Returns false so the RecyclerView keeps scrolling and handling its children; the detector
     * only watches the events.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    private class RecyclerViewOnGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Finds the row under the tap and passes it to onClick. Taps on empty space are dropped.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            View child = rv_order_menu.findChildViewUnder(e.getX(), e.getY());
            if (child != null) {
                onClick(child);
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }
    }

    /**
     * Refreshes the product count label and then the subtotal. It needs init to have run, because
     * it uses the static views and om_adapter.
     */
    public static void reMenu() {// 전체갯수 수정이 필요할시


        total_menu_count.setText("Total " + om_adapter.getItemCount() + " Products");

        rePrice();
    }

    /**
     * Adds up the items, then the delivery label, the free-delivery label if it is visible, and
     * the cooperation label. Each label is parsed by keeping only the minus sign and digits. For
     * example, 6000 + 4000 − 4000 + 1000 = 7000 is shown as "SubTotal : 7,000ks".
     */
    public  static void rePrice(){

        int total = 0;
        // Reset first so that a hidden free-delivery row adds nothing.
        free_price = 0;
        for(int i = 0; i < om_adapter.getItemCount(); i++) {
            ProductData data = om_adapter.getProductData(i);
            total += ((data.getCount() * data.getPrice()));
        }
        if(free_delivery_ll.getVisibility() == View.VISIBLE) {
            // The regex keeps '-' and digits, so "-2,000ks" becomes -2000 and the discount
            // subtracts.
            free_price = Integer.valueOf(free_delivery_price.getText().toString().replaceAll("[^-\\p{Nd}]", ""));
        }
        // coo_price is kept in the static field because setOrder sends it as pickup_price without
        // parsing it again.
        coo_price = Integer.valueOf(cooperation_price.getText().toString().replaceAll("[^-\\p{Nd}]", ""));

        total += Integer.valueOf(delivery_price.getText().toString().replaceAll("[^-\\p{Nd}]", ""));
        total += free_price;
        total += coo_price;

        DecimalFormat dc = new DecimalFormat("#,###");

        total_price.setText("SubTotal : " +  dc.format(total) +"ks");
    }

    /**
     * Static so it can be shown using ctx alone; the dialog belongs to whichever screen ctx
     * currently points at.
     */
    public static void popup(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK, I got it.", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ctx.getResources().getColor(R.color.orange));
                TextView tv = (TextView) alert.findViewById(android.R.id.message);
                Typeface tf_light = Typeface.createFromAsset(ctx.getAssets(), "FiraSans-Light.ttf");
                Typeface tf_medium = Typeface.createFromAsset(ctx.getAssets(), "FiraSans-Regular.ttf");


                alert
                        .getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTypeface(tf_medium);
                tv.setTypeface(tf_light);
                tv.setTextColor(Color.rgb(0, 0, 0));
                // This runs after show, so the light blue background replaces the white one set
                // below.
                alert.getWindow().setBackgroundDrawable(new ColorDrawable(ctx.getResources().getColor(R.color.blue_lightest)));
            }
        });

        alert.getWindow().setBackgroundDrawableResource(R.color.white);
        alert.show();
    }

    /**
     * The final confirmation, shown as an image. OK reads the current address, phone, request and
     * payment label at that moment and hands them to setOrder; CANCEL only closes the dialog.
     */
    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        ImageView iv = new ImageView(ctx);
        iv.setImageResource(R.drawable.order_alert);
        iv.setAdjustViewBounds(true);
        iv.setPadding(8, 32, 8, 8);
        builder.setView(iv)
                .setCancelable(false)
                .setPositiveButton("OK, Order it.", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        String str_address = et_address.getText().toString();
                        String str_phone = et_phone.getText().toString();
                        String str_request = et_request.getText().toString();
                        String str_payment = spinner_payment.getSelectedItem().toString();
                        setOrder(str_address, str_phone, str_request, str_payment);
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.dark_grey));
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                TextView tv = (TextView) alert.findViewById(android.R.id.message);
                Typeface tf_light = Typeface.createFromAsset(getAssets(), "FiraSans-Light.ttf");

                alert
                        .getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTypeface(tf_light);
                alert
                        .getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTypeface(tf_light);
                tv.setTypeface(tf_light);
                tv.setTextColor(Color.rgb(0, 0, 0));
            }
        });

        alert.getWindow().setBackgroundDrawableResource(R.color.white);
        alert.show();
    }

    /**
     * Saves a new contact number to the user's profile on the server. On success it stores the
     * number in the "login" preferences and moves on to the order confirmation. On failure it
     * shows a toast and stops, so the user has to tap buy again.
     */
    public void updateUserInfo(final String phone) {

        startBaseLoading();
        final String user_id = sp_login.getString("user_id", "");

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();

                FormBody formBody = new FormBody.Builder()
                        .add("user_id", user_id)
                        .add("contact_number", phone)
                        .build();

                String url = getResources().getString(R.string.server) + "users/updateUserContactNumberByUserId";

                Request request = new Request.Builder().url(url).post(formBody).build();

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
                            final String str_res = response.body().string();
                            if (getResources().getString(R.string.test_location).equals("true")) {
                                Log.d("str_res", "" + str_res);
                            }

                            final JSONObject jobj = new JSONObject(str_res);
                            final String result = jobj.getString("result");
                            // msg must be present in the response, or parsing fails into the error
                            // path below.
                            final String msg = jobj.getString("msg");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    stopBaseLoading();

                                    if (result.equals("true")) {

                                        Toast.makeText(ctx, "Update User Information Success", Toast.LENGTH_SHORT).show();
                                        // commit writes synchronously, so checkOrder's comparison
                                        // sees the new number on the next attempt.
                                        sp_login.edit().putString("contact_number", phone).commit();
                                        showDialog();

                                    } else {
                                        Toast.makeText(ctx, "Update User Infomation Failed.\nPlease retry.", Toast.LENGTH_SHORT).show();
                                    }


                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            stopBaseLoading(OrderActivity.this, e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopBaseLoading(OrderActivity.this, e);
                        }
                    }
                });
            }
        }, 10);
    }

    // 주문하기
    public void checkOrder() {
        // The address must not be empty; an address of only spaces still passes. The phone must be
        // non-blank and at least 9 characters after trimming. For example, "09 1234" trims to
        // length 7 and is rejected.
        if (et_address.getText().toString().equals("")) {

            Toast.makeText(ctx, "Description to Your Location please.", Toast.LENGTH_SHORT).show();
            et_address.requestFocus();

        } else if (et_phone.getText().toString().trim().length() == 0) {
            // The field is focused before the toast so the user can correct the number at once.
            et_phone.requestFocus();
            Toast.makeText(ctx, "Enter Your Contact Number please.", Toast.LENGTH_SHORT).show();

        } else if (et_phone.getText().toString().replace(" ", "").equals("")) {
            et_phone.requestFocus();
            Toast.makeText(ctx, "Enter Your Contact Number please.", Toast.LENGTH_SHORT).show();
        } else if (et_phone.getText().toString().trim().length() < 9) {
            et_phone.requestFocus();
            Toast.makeText(ctx, "Wrong Contact Number. Try again please.", Toast.LENGTH_SHORT).show();

        } else {
            // An exact match with the saved number goes straight to confirmation. Any difference
            // first offers to update the profile.
            String phone = sp_login.getString("contact_number", "");
            if (et_phone.getText().toString().equals(phone)) {

                showDialog();

            } else {

                savePhoneDialog(et_phone.getText().toString());
            }
        }
    }

    /**
     * Saves the address locally and then, after one second, posts the order form. Each product is
     * sent as a JSON string in a repeated products[] field, followed by the price fields derived
     * from the labels. A "true" result leads to the success dialog; anything else shows a toast
     * and the user can try again.
     */
    public void setOrder(final String str_address, final String str_phone, final String str_request, final String str_payment) {

        // The address is saved before the request is sent, so it is kept even if the order fails.
        sp_login.edit().putString("address", str_address).commit(); // 주소 저장

        startBaseLoading();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                final String user_id = sp_login.getString("user_id", "");
                OkHttpClient client = new OkHttpClient();

                FormBody.Builder builder = new FormBody.Builder();

                // The coordinates sent are the ones last taken from the picker, or 0 if none was
                // accepted.
                builder.add("location_id", "" + location_id)
                        .add("orderer_id", user_id)
                        .add("orderer_contact_number", str_phone)
                        .add("payment_method", str_payment)
                        .add("request", str_request)
                        .add("description", str_address)
                        .add("lat", "" + my_lat)
                        .add("lng", "" + my_lng);

                // 메뉴들
                String order_product_list = "";

                for(int i = 0; i < om_adapter.getItemCount(); i++) {
                    ProductData data = om_adapter.getProductData(i);

                    // JSONObject.quote escapes the product name. The id, price and amount are sent
                    // as JSON strings.
                    String products = "{\"product_id\":\"" + data.getProductId() + "\",\"product_name\":" + JSONObject.quote(data.getName()) + ",\"price\":\"" + data.getPrice() + "\",\"amount\":\"" + data.getCount() + "\"}";
                    order_product_list += "" + data.getName() + ", ";

                    builder.add("products[]", products);
                }

                // Removes the trailing ", ". For example, "A, B, " becomes "A, B", and Math.max
                // keeps an empty list from producing a negative index.
                order_product_list = order_product_list.substring(0, Math.max(0, order_product_list.length() - 2));
                builder.add("order_product_list", order_product_list);

                // The delivery charge is parsed back from its label, just as rePrice does.
                int dev_price = Integer.valueOf(delivery_price.getText().toString().replaceAll("[^-\\p{Nd}]", ""));
                free_price = 0;
                // The discount is added only when the shop is free-delivery and its row is
                // visible. delivery_price is then the net charge; for example, 4000 + (-4000)
                // sends 0.
                if(isFree && free_delivery_ll.getVisibility() == View.VISIBLE) {
                    free_price = Integer.valueOf(free_delivery_price.getText().toString().replaceAll("[^-\\p{Nd}]", ""));
                }

                // 배달비
                builder.add("delivery_price", "" + (dev_price + free_price));

                // 제휴업체비(매장포장)
                builder.add("pickup_price", "" + coo_price);

                // 거리
                builder.add("walking_distance", "" +  walking_distance);

                // 현재 무료배달비 적용 유무
                builder.add("cur_free_delivery_state", "" + (isFree ? "true" : "false"));

                // 현재 무료배달비
                builder.add("cur_free_delivery_price", "" + free_delivery_price.getText().toString().replaceAll("\\P{Nd}", ""));

                // 현재 일반배달비
                builder.add("cur_delivery_price", "" + dev_price);

                // 제휴가게 유무
                builder.add("cur_cooperation_state", "" + (isCooperation ? "true" : "false"));


                // cur_free_delivery_price strips every non-digit including the minus sign, so
                // "-2,000ks" is sent as the positive value 2000.
                FormBody formBody = builder.build();

                String url = getResources().getString(R.string.server);

                Request request = new Request.Builder().url(url += "orders/setOrder").post(formBody).build();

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
                            final String str_res = response.body().string();

                            // Response logging uses the separate test_order flag instead of
                            // test_location.
                            if(getResources().getString(R.string.test_order).equals("true")) {
                                Log.d("Order_response", "" + str_res);
                            }
                            final JSONObject jobj = new JSONObject(str_res);
                            final String result = jobj.getString("result");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    stopBaseLoading();

                                    // A successful response must include order_id. Without it the
                                    // error is only logged and no dialog appears.
                                    if (result.equals("true")) {
                                        try {
                                            String order_id = jobj.getString("order_id");
                                            successDialog(order_id);

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    } else {
                                        Toast.makeText(ctx, "Order Failed.\nTry Again please.", Toast.LENGTH_LONG).show();
                                    }

                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            stopBaseLoading(OrderActivity.this, e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopBaseLoading(OrderActivity.this, e);
                        }
                    }
                });
            }
        }, 1000);
    }

    /**
     * Offers to save the typed number to the profile. OK runs updateUserInfo, and NO goes straight
     * to the confirmation. Either way the typed number is used for the order.
     */
    public void savePhoneDialog(final String phone) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage("Update your Phone Number to User Infomation?")
                .setCancelable(false)
                .setPositiveButton("OK, Update.", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        updateUserInfo(phone);
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showDialog();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                TextView tv = (TextView) alert.findViewById(android.R.id.message);
                Typeface tf_light = Typeface.createFromAsset(getAssets(), "FiraSans-Light.ttf");

                alert
                        .getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTypeface(tf_light);
                alert
                        .getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTypeface(tf_light);
                tv.setTypeface(tf_light);
                tv.setTextColor(Color.rgb(0, 0, 0));
            }
        });

        alert.getWindow().setBackgroundDrawableResource(R.color.white);
        alert.show();
    }

    /**
     * After a successful order, "See Detail" closes every activity in this task's affinity and
     * starts MainActivity. After 10 ms it opens the order list for this order_id, which must be
     * numeric text for Integer.valueOf.
     */
    public void successDialog(final String order_id) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage("Success Order!")
                .setCancelable(false)
                .setPositiveButton("See Detail", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finishAffinity();
                        Intent intent = new Intent(ctx, MainActivity.class);
                        startActivity(intent);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.goOrderList(Integer.valueOf(order_id));
                            }
                        }, 10);

                    }
                });
        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                TextView tv = (TextView) alert.findViewById(android.R.id.message);
                Typeface tf_light = Typeface.createFromAsset(getAssets(), "FiraSans-Light.ttf");

                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(tf_light);
                tv.setTypeface(tf_light);
                tv.setTextColor(Color.rgb(0, 0, 0));
            }
        });

        alert.getWindow().setBackgroundDrawableResource(R.color.white);
        alert.show();
    }

    /**
     * Hides the keyboard only when a view currently has focus, because the window token comes from
     * that focused view.
     */
    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Every key press is reported as unhandled, and the superclass key handling is not called.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

}
