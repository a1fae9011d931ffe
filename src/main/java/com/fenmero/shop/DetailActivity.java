/*
 * Shows one shop's details and lets the user pick products to order, call the shop, share it, open
 * its map or toggle it as a favorite. Startup runs in a fixed order: onCreate asks for the map,
 * onMapReady checks location permission, CheckEnableGPS checks location settings, and init binds
 * the views and starts getLocationData. In getLocationData the poll r2 waits for a device
 * location, then r posts that location with the shop id to the server, and the JSON reply fills
 * the header, photo pager, hours, reviews and an expandable product list grouped by product type.
 * Static fields hold the product lists, the adapter and the order button so the static checkMenu
 * can recount selections and enable ordering, which onClick then hands to OrderActivity. One
 * Handler, h, carries the location poll, the request and the photo slideshow, and onDestroy clears
 * it.
 */
package com.fenmero.shop;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.fenmero.BaseCompatActivity;
import com.fenmero.R;
import com.fenmero.library.MyanmarTime;
import com.fenmero.map.CustomMapActivity;
import com.fenmero.model.LocationData;
import com.fenmero.model.ProductData;
import com.fenmero.model.ReviewData;
import com.fenmero.order.OrderActivity;
import com.fenmero.picture.PictureActivity;
import com.fenmero.shop.adapter.ProductListExpandableRecyclerAdapter;
import com.fenmero.shop.adapter.ReviewListAdapter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;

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
 * Acts as its own listener for button clicks, for touches on the scroll view below API 23 and for
 * item touches on the menu list; the ready map arrives through onMapReady.
 */
public class DetailActivity extends BaseCompatActivity implements OnMapReadyCallback, View.OnClickListener, View.OnTouchListener, RecyclerView.OnItemTouchListener {

    CirclePageIndicator indicator;
    ViewPager viewPager;
    /**
     * Photo URLs for the pager, with the main photo at index 0 and the sub photos after it in
     * server order; it is also the list checked before opening PictureActivity.
     */
    ArrayList<String> al_path = new ArrayList<>();
    public RequestManager mGlideRequestManager;
    LinearLayout top_ll;
    TextView top_shopname, min_order_price, description, time, time_weekday, time_weekend, time_break, promotion_description, holiday, full_address;
    ImageView top_back, iv_map;
    /**
     * Comma-joined product ids and names of the current selection, rebuilt from empty on each
     * checkMenu call.
     */
    static String idx_selected_menu, str_selected_menu;
    static ImageView buy_iv;
    static TextView buy_tv;
    NestedScrollView sv;
    /**
     * Static so checkMenu can map selected product ids back to ProductData through
     * getItemByProductId; it is assigned only in setProductData.
     */
    public static ProductListExpandableRecyclerAdapter p_adapter;
    /**
     * Set in onMapReady; the location poll r2 keeps retrying while it is null.
     */
    private static GoogleMap mMap;
    static RecyclerView rv_menu, rv_review;
    /**
     * productData holds one header entry per product type, each carrying that type's products in
     * invisibleChildren; tmp_productData is the flat list as the server sent it. Both lists are
     * static and are cleared at the start of each load, so every instance of this screen shares
     * them.
     */
    public static ArrayList<ProductData> productData = new ArrayList<>();
    public static ArrayList<ProductData> tmp_productData = new ArrayList<>();
    public static ArrayList<ReviewData> reviewData = new ArrayList<>();
    TextView rate_tv, rating_count;
    RatingBar rating_bar;
    ReviewListAdapter rl_adapter;
    /**
     * Shop coordinates copied from LocationData in setData, used for the static map image, the
     * full map screen and the order intent.
     */
    static double lat, lng;
    /**
     * Static so checkMenu can change the order button's alpha; onClick treats alpha 1 as meaning
     * that ordering is enabled.
     */
    static LinearLayout buy, reservation, share;
    String contact_number,m_contact_number;
    /**
     * The current shop's LocationData, set by setData and read for the shop name on the map and
     * photo screens.
     */
    static LocationData data;
    /**
     * Product type ids that already have a header entry, stored as strings, so that each type gets
     * exactly one header.
     */
    ArrayList<String> category = new ArrayList<>();
    LinearLayout promotion_ll;
    ProductData[] pd;
    boolean cooperation_state, free_delivery;
    /**
     * Number of selected products, counted by checkMenu and sent to OrderActivity as "count".
     */
    static int menu_count = 0;
    /**
     * Slideshow page index, advanced by the runnable in setLocationPhoto.
     */
    int page = 0;
    /**
     * Selected products, looked up by id in the order checkMenu found them; it is null until
     * something is selected, and onClick sends it to OrderActivity as the "product" list.
     */
    static ProductData[] ar_pd;
    static int[] selected_menu;
    int location_id;
    /**
     * Order notice taken from the server's location item; it is forwarded to OrderActivity only
     * when it still has text after "null" and surrounding spaces are removed.
     */
    String order_popup_message;
    static TextView selected_list_tv;
    /**
     * Maps key from resources, appended both to the static map image URL and to the distance
     * matrix request.
     */
    static String google_key;
    ImageView distance_iv;
    boolean isFavorite;
    /**
     * Becomes true once r2 has taken a location and posted r, so the request starts only once;
     * onDestroy reads it to tell whether the poll still owns the loading indicator.
     */
    boolean isFirstMap;
    LinearLayout favorite;
    SharedPreferences sp_login;
    GestureDetectorCompat gestureDetector;
    /**
     * Api를 사용하기위한 변수입니다.
     */
    LatLng my_latlng;
    /**
     * Shared by r2, r and the slideshow runnable; onDestroy removes everything queued on it.
     */
    Handler h;
    /**
     * r sends the shop request; r2 polls the map for a device location and then posts r.
     */
    Runnable r,r2;
    ImageView iv_favorite;
    /**
     * Device coordinates used as the destination in matrixApi; outside test mode they come from
     * my_latlng, which r2 sets.
     */
    double my_lat, my_lng;
    TextView shop_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        // activity and ctx are inherited fields that the callbacks, the dialogs and the static
        // methods of this class all read.
        activity = this;
        ctx = this;
        // Holds the logged-in "user_id"; when that entry is missing, an empty user id is sent to
        // the server.
        sp_login = getSharedPreferences("login", Context.MODE_PRIVATE);

        /**
         * Glide 사용을위한 부분입니다.
         */
        mGlideRequestManager = Glide.with(ctx);

        // Placeholders until setData joins the real numbers. With contact_number at "0", the
        // reservation button takes the mobile branch, and a mobile number of "0" makes it dial
        // nothing.
        contact_number = "0";
        m_contact_number = "0";

        google_key = getResources().getString(R.string.google_maps_key);

        // getMapAsync calls onMapReady on the main thread once the map is ready; the rest of the
        // screen is set up only from there.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        // Get a handle to the fragment and register the callback.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {

        mMap = googleMap;


        // Without either location permission this returns before CheckEnableGPS, so init never
        // runs and no shop data is requested.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return ;
        }
        // Turning on the my-location layer lets getMyLocation return a fix for r2; the built-in
        // location button stays hidden.
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        // Continues startup by either asking the user to turn location on or calling init.
        CheckEnableGPS();

    }

    public void init(){

        viewPager = (ViewPager) findViewById(R.id.pager);
        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        top_back = (ImageView) findViewById(R.id.top_back);
        iv_map = (ImageView) findViewById(R.id.iv_map);
        sv = (NestedScrollView)findViewById(R.id.sv);
        top_ll = (LinearLayout)findViewById(R.id.top_ll);
        top_shopname = (TextView)findViewById(R.id.top_shopname);

        // setOnScrollChangeListener on a View exists only from API 23; older versions update the
        // toolbar from move events in onTouch instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sv.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    setToolbarAlpha(scrollY);
                }
            });
        } else {
            sv.setOnTouchListener(this);
        }

        shop_name = (TextView)findViewById(R.id.shop_name);
        distance_iv = (ImageView)findViewById(R.id.distance_iv);

        time = (TextView)findViewById(R.id.time);

        time_weekday  = (TextView)findViewById(R.id.time_weekday);
        time_weekend  = (TextView)findViewById(R.id.time_weekend);
        time_break  = (TextView)findViewById(R.id.time_break);
        holiday  = (TextView)findViewById(R.id.holiday);

        full_address = (TextView) findViewById(R.id.full_address);
        min_order_price = (TextView) findViewById(R.id.min_order_price);
        description = (TextView) findViewById(R.id.description);

        rate_tv = (TextView)findViewById(R.id.rate_tv);
        rating_count = (TextView)findViewById(R.id.rating_count);
        rating_bar = (RatingBar)findViewById(R.id.rating_bar);

        promotion_ll = (LinearLayout)findViewById(R.id.promotion_ll);
        promotion_description = (TextView) findViewById(R.id.promotion_description);


        buy = (LinearLayout)findViewById(R.id.buy);
        buy.setOnClickListener(DetailActivity.this);
        favorite = (LinearLayout)findViewById(R.id.favorite);
        favorite.setOnClickListener(DetailActivity.this);
        iv_favorite = (ImageView)findViewById(R.id.iv_favorite);
        isFavorite = false;
        buy_tv = (TextView)findViewById(R.id.buy_tv);
        buy_iv = (ImageView)findViewById(R.id.buy_iv);

        top_back.setOnClickListener(DetailActivity.this);
        reservation = (LinearLayout)findViewById(R.id.reservation);
        share = (LinearLayout)findViewById(R.id.share);
        reservation.setOnClickListener(DetailActivity.this);
        share.setOnClickListener(DetailActivity.this);

        rv_menu = (RecyclerView)findViewById(R.id.rv_menu);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false);
        rv_menu.setLayoutManager(mLayoutManager);
        rv_menu.setHasFixedSize(true);
        rv_menu.setItemAnimator(new DefaultItemAnimator());
        // Touches on the menu list reach gestureDetector through onInterceptTouchEvent, and a
        // confirmed single tap is routed to onClick with the row under it.
        rv_menu.addOnItemTouchListener(DetailActivity.this);

        LinearLayoutManager mLayoutManager2 = new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false);
        rv_review = (RecyclerView)findViewById(R.id.rv_review);
        rv_review.setLayoutManager(mLayoutManager2);
        rv_review.setHasFixedSize(true);
        rv_review.setItemAnimator(new DefaultItemAnimator());

        selected_list_tv = (TextView)findViewById(R.id.selected_list_tv);


        gestureDetector = new GestureDetectorCompat(this, new RecyclerViewOnGestureListener());

        // Runs last because the load fills the views bound above.
        initData();


    }

    public void CheckEnableGPS(){

        // LOCATION_PROVIDERS_ALLOWED is a comma-separated list of the enabled providers, such as
        // "gps,network"; an empty string means location is turned off.
        String provider = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        // 사용하는 위치 확인 프로바이더는 GPS 와 단순 네트워킹으로 확인 됩니다.

        // 그 확인 결과가 없다면 // 설정 화면으로 넘겨 버립니다.
        if (provider.equals("")) {
            // Cancel closes the screen, and setCancelable(false) stops back and outside taps from
            // dismissing the dialog, so the user has to pick one of the two buttons.
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage("You must turn-on GPS to use Orderly.\n[Settings] > [Location]\n'Turn On' and Mode is High accuracy.")
                    .setCancelable(false)
                    .setPositiveButton("Go Settings", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Request code 5959 makes onActivityResult run this check again when
                            // the user comes back from settings, so the dialog returns until
                            // location is on.
                            activity.startActivityForResult(intent, 5959);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {

                            activity.finish();
                        }
                    });
            final AlertDialog alert = builder.create();

            // The buttons and message view exist only once the dialog is shown, so colours and the
            // asset font are applied in the show listener.
            alert.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface arg0) {
                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ctx.getResources().getColor(R.color.dark_grey));
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ctx.getResources().getColor(R.color.colorAccent));

                    TextView tv_message = (TextView)alert.findViewById(android.R.id.message);
                    // FiraSans-Light.ttf is loaded from assets each time the dialog is shown.
                    Typeface face = Typeface.createFromAsset(ctx.getAssets(), "FiraSans-Light.ttf");
                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(face);
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(face);
                    tv_message.setTypeface(face);
                    tv_message.setTextColor(Color.rgb(0,0,0));
                }
            });

            // The white window background is set before show so the dialog first appears with it.
            alert.getWindow().setBackgroundDrawableResource(R.color.white);
            alert.show();
        }
        else{

            // Location is on, so the views are bound and loading starts.
            init();

        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only 5959, the settings screen opened by CheckEnableGPS, is handled; the result code is
        // ignored because the check reads the settings directly.
        switch (requestCode) {
            case 5959: {
                CheckEnableGPS();
                break;
            }
        }
    }

    public void initData() {

        // The shop id comes from the int extra "id"; getInt returns 0 when that key is absent.
        location_id = this.getIntent().getExtras().getInt("id");
        getLocationData(location_id);

    }

    /**
     * Estimates delivery time from the driving distance between origin and the device and writes
     * it into time; origin is sent as "origins" and the device position as "destinations".
     */
    public void matrixApi(final LatLng origin){

        final double shop_lat = origin.latitude;
        final double shop_lng = origin.longitude;

        // When the test_location resource is "true", the test_lat and test_lng resources replace
        // the device position; the same flag also turns on response logging here and in the other
        // requests.
        if(getResources().getString(R.string.test_location).equals("true")){

            double test_lat = Double.valueOf(getResources().getString(R.string.test_lat));
            double test_lng = Double.valueOf(getResources().getString(R.string.test_lng));

            my_lat = test_lat;
            my_lng = test_lng;

        }else{

            // Reads my_latlng, which r2 sets; outside test mode it has to hold a value before this
            // runs.
            my_lat = my_latlng.latitude;
            my_lng = my_latlng.longitude;
        }


        startBaseLoading();
        Handler temDelayHandler = new Handler();
        // The runnable itself runs on the main thread, and enqueue moves the network call onto
        // OkHttp's threads, so the callbacks use runOnUiThread for every view change.
        temDelayHandler.post(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                final String url = getResources().getString(R.string.google_api_server) + "/maps/api/distancematrix/json?origins="+shop_lat+","+shop_lng+"&destinations="+my_lat+","+my_lng+"&mode=driving&language=en&key="+google_key;


                Request request = new Request.Builder().url(""+url).build();

                client.newCall(request).enqueue(new okhttp3.Callback() {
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
                            // body().string() reads the whole body once; read and parse errors go
                            // to the catch blocks, which call the two-argument stopBaseLoading.
                            String str_res = response.body().string();

                            if(getResources().getString(R.string.test_location).equals("true")){

                                Log.d("str_res", "" + str_res);

                            }
                            final JSONObject json_res = new JSONObject(str_res);

                            final String result = json_res.getString("status");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopBaseLoading();
                                    // Any status other than "OK" leaves time unchanged and only
                                    // stops the loading indicator.
                                    if(result.equals("OK")){

                                        try {

                                            // One origin and one destination give a single row
                                            // holding a single element.
                                            JSONObject distance_obj = json_res.getJSONArray("rows").getJSONObject(0).getJSONArray("elements").getJSONObject(0);
                                            double km_value = 0.00;
                                            if(distance_obj.getString("status").equals("OK")){
                                                JSONObject distance_value = distance_obj.getJSONObject("distance");
                                                String distance_str = distance_value.getString("text");
                                                // The second-to-last character tells the units
                                                // apart: "12.3 km" has 'k' there, while "850 m" has
                                                // a space there and so takes the metre branch.
                                                char last_s = distance_str.charAt(distance_str.length() -2);
                                                if(last_s == 'k'){ // km
                                                    distance_str = distance_str.replace(" ","").replace(",","").replace("km","");
                                                    km_value = Double.valueOf(distance_str);
                                                }else{ // m
                                                    // For example, "850 m" becomes "850", then 850.0,
                                                    // then 0.85 km; on the km branch, "1,204 km" becomes
                                                    // 1204.0.
                                                    distance_str = distance_str.replace(" ","").replace(",","").replace("m","");
                                                    km_value = Double.valueOf(distance_str);
                                                    km_value = km_value/1000;
                                                }
                                            }
                                            // Allows about 5 minutes per km plus 30 and shows a
                                            // 20-minute range: 4.0 km gives 50 and "About
                                            // 40~60min". If the element status is not "OK",
                                            // km_value stays 0 and the text reads "About
                                            // 20~40min".
                                            double form = (km_value * 5 + 30);
                                            int value = (int)form;
                                            time.setText("About " + (value - 10) + "~" + (value + 10) + "min");


                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }catch (IOException e) {
                            e.printStackTrace();
                            stopBaseLoading(DetailActivity.this, e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopBaseLoading(DetailActivity.this, e);
                        }
                    }
                });
            }
        });

    }

    @Override
    public void onClick(View view) {

        // isAnim comes from the base class; every click is ignored while it is true.
        if(isAnim){
            return;
        }

        switch (view.getId()){

            case R.id.item_menu:

                rv_menu.getChildPosition(view);


                break;

            case R.id.top_back:


                finish();


                break;

            case R.id.buy:

                // Ordering is refused unless getRunningTime(ctx) returns true, and the toast names
                // the allowed hours.
                MyanmarTime myt = new MyanmarTime();

                if(!myt.getRunningTime(ctx)){
                    Toast.makeText(ctx, "You can order AM9:00 ~ PM9:00", Toast.LENGTH_LONG).show();
                    return;
                }

                // checkMenu sets alpha 1 only when at least one product is selected, and 0.4
                // otherwise, so this tests for a non-empty selection; with nothing selected, the
                // tap does nothing.
                if(buy.getAlpha() == 1){

                    Intent order_intent = new Intent(ctx, OrderActivity.class);

                    order_intent.putExtra("idx", location_id);
                    order_intent.putExtra("count", menu_count);
                    order_intent.putExtra("free", free_delivery);
                    order_intent.putExtra("cooperation", cooperation_state);
                    // The minimum price is read back from the displayed text that setData wrote.
                    // Only its digits are kept, so "12,000ks" becomes 12000 whatever the locale's
                    // grouping. Changing that format in setData also changes what this parses.
                    order_intent.putExtra("min_price", Integer.valueOf(min_order_price.getText().toString().replaceAll("\\P{Nd}", "")));
                    order_intent.putExtra("shop_lat", lat);
                    order_intent.putExtra("shop_lng", lng);

                    ArrayList<ProductData> pArray = new ArrayList<>();
                    // ar_pd is copied into an ArrayList so the whole selection travels as the
                    // single "product" extra.
                    for(int i = 0; i < ar_pd.length; i++){

                        pArray.add(ar_pd[i]);
                    }
                    order_intent.putExtra("product", pArray);

                    // For example, "null" or "  " ends up empty and is not sent, while "Cash only"
                    // is sent.
                    if(order_popup_message.trim().replace("null", "").length() > 0){
                        order_intent.putExtra("order_popup_message", order_popup_message);
                    }

                    startActivity(order_intent);

                }

                break;

            case R.id.favorite:

                setFavorite();

                break;

            case R.id.reservation:

                // contact_number is the three contact parts joined in setData. More than 10
                // characters dials it directly, for example "01" + "2345" + "67890", which is 11
                // characters; 1 to 10 characters falls through to the mobile number.
                if(contact_number.length() > 10){

                    Intent j = new Intent(Intent.ACTION_DIAL);
                    j.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    j.setData(Uri.parse("tel://" + contact_number));
                    activity.startActivity(j);

                }else if(contact_number.length() > 0){

                    // The parsed value is discarded. Text that does not parse as an int, such as
                    // "01-500 12" or "null", still goes on to the mobile number.
                    try {
                        Integer.valueOf(contact_number);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    if(m_contact_number.length() > 0){
                        // The mobile number is dialed as its text, so a leading zero stays: "0912"
                        // dials 0912. The placeholder "0" dials nothing.
                        if(m_contact_number.equals("0")){
                            return;
                        }
                        Intent j2 = new Intent(Intent.ACTION_DIAL);
                        j2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        j2.setData(Uri.parse("tel://" + m_contact_number));
                        activity.startActivity(j2);
                    }

                }else{


                    // An empty contact_number dials a fixed number and shows a toast saying the
                    // shop has no contact number.
                    Intent j = new Intent(Intent.ACTION_DIAL);
                    j.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    j.setData(Uri.parse("tel://" + "09000000000"));
                    activity.startActivity(j);

                    Toast.makeText(ctx, "Sorry, Not exist Contact Number. Contact Orderly Service Center.", Toast.LENGTH_LONG).show();

                }


                break;

            case R.id.share:


                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The shared text is a fixed prefix, the shop name shown in shop_name and a web
                // address ending in location_id; createChooser lets the user pick the receiving
                // app.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Orderly - "+shop_name.getText().toString()+"\n\nhttp://shop.example/pages/shop_detail/"+location_id);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Share"));

                break;

            case R.id.iv_map:

                // Opens CustomMapActivity in "single_marker" mode at the shop's coordinates with
                // its name; the click listener is attached only in setData, so taps before the
                // shop has loaded do nothing.
                Intent map_intent = new Intent(ctx, CustomMapActivity.class);
                map_intent.putExtra("type", "single_marker");
                map_intent.putExtra("lat", lat);
                map_intent.putExtra("lng", lng);
                map_intent.putExtra("name", data.getSubject());

                startActivity(map_intent);

                break;
        }
    }

    /**
     * Builds r, the server request, and r2, the location poll, then starts the poll; r runs only
     * after r2 has found a location.
     */
    public void getLocationData(final int location_id) {

        // The loading indicator stays up until setProductData or an error path stops it.
        startBaseLoading();

        if (activity != null) {

            if(r != null){
                r = null;
            }

            r = new Runnable() {
                @Override
                public void run() {

                    // The static lists are cleared before a new load so a reload does not append
                    // to the previous shop's products and reviews.
                    if (data != null) {
                        data = null;
                    }
                    if (productData != null) {
                        productData.clear();
                    }
                    if (tmp_productData != null) {
                        tmp_productData.clear();
                    }
                    if (reviewData != null) {
                        reviewData.clear();
                    }

                    String user_id = sp_login.getString("user_id", "");

                    OkHttpClient client = new OkHttpClient();
                    // Sends the location id, the user id (which may be empty) and the current
                    // coordinates; the "distance" value in the reply feeds the delivery estimate.
                    RequestBody formBody = new FormBody.Builder()
                            .add("location_id", "" + location_id)
                            .add("user_id", user_id)
                            .add("cur_lat", ""+my_latlng.latitude)
                            .add("cur_lng", ""+my_latlng.longitude)
                            .build();

                    String server = getResources().getString(R.string.server);
                    Request request = new Request.Builder()
                            .url(server + "locations/getLocationItem2")
                            .post(formBody)
                            .build();

                    // These callbacks run on OkHttp's thread; the JSON is parsed here, but views
                    // change only inside runOnUiThread.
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

                                if(getResources().getString(R.string.test_location).equals("true")){

                                    Log.d("str_res", "" + str_res);

                                }

                                final JSONObject json_res = new JSONObject(str_res);

                                // "result", "msg" and "favorite_state" all have to be present; a
                                // missing key throws JSONException into the catch below, even when
                                // result would be "false".
                                final String result = json_res.getString("result");
                                final String msg = json_res.getString("msg");
                                final boolean favorite_state = json_res.getBoolean("favorite_state");



                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if(result.equals("true")){

                                            // Only a true state changes the icon; otherwise the
                                            // plain icon and the false value set in init remain.
                                            if(favorite_state){
                                                isFavorite = true;
                                                iv_favorite.setImageResource(R.drawable.ic_favorite_select);
                                            }

                                            try {
                                                JSONObject location_object = json_res.getJSONObject("location_item");
                                                // This local shadows the method parameter; the id
                                                // from the reply is the one that goes into
                                                // LocationData.
                                                int location_id = location_object.getInt("location_id");

                                                String subject = location_object.getString("subject");
                                                String main_photo = location_object.getString("main_photo");
                                                int reg_state = location_object.getInt("reg_state");

                                                cooperation_state = location_object.getBoolean("cooperation_state");
                                                boolean active_state = location_object.getBoolean("active_state");
                                                int min_order_price = location_object.getInt("min_order_price");
                                                String contact_number_1 = location_object.getString("contact_number_1");
                                                String contact_number_2 = location_object.getString("contact_number_2");
                                                String contact_number_3 = location_object.getString("contact_number_3");

                                                String m_contact_number_1 = location_object.getString("m_contact_number_1");
                                                String m_contact_number_2 = location_object.getString("m_contact_number_2");
                                                String m_contact_number_3 = location_object.getString("m_contact_number_3");

                                                String town = location_object.getString("town");
                                                String full_address = location_object.getString("full_address");
                                                String description = location_object.getString("description");
                                                String s_description = location_object.getString("s_description");
                                                String weekday_start_time = location_object.getString("weekday_start_time");
                                                String weekday_end_time = location_object.getString("weekday_end_time");
                                                String weekend_start_time = location_object.getString("weekend_start_time");
                                                String weekend_end_time = location_object.getString("weekend_end_time");
                                                String break_time_start = location_object.getString("break_time_start");
                                                String break_time_end = location_object.getString("break_time_end");
                                                String holiday = location_object.getString("holiday");
                                                free_delivery = location_object.getBoolean("free_delivery");
                                                double distance = location_object.getDouble("distance");
                                                // The coordinates arrive as strings and are parsed
                                                // with Double.valueOf.
                                                double lat = Double.valueOf(location_object.getString("lat"));
                                                double lng = Double.valueOf(location_object.getString("lng"));
                                                String created = location_object.getString("created");
                                                order_popup_message = location_object.getString("order_popup_message");
                                                boolean popular_state = location_object.getBoolean("popular_state");
                                                String popular_description = location_object.getString("popular_description");
                                                String popular_s_description = location_object.getString("popular_s_description");
                                                int popular_number = location_object.getInt("popular_number");

                                                // The promotion block is shown only when
                                                // popular_state is true, and its text "null" or ""
                                                // is displayed as "-".
                                                if(popular_state){
                                                    promotion_ll.setVisibility(View.VISIBLE);
                                                    if(popular_description.equals("null")){
                                                        popular_description = popular_description.replace("null","-");
                                                    }else{
                                                        if(popular_description.equals("")){
                                                            popular_description = "-";
                                                        }
                                                    }
                                                    promotion_description.setText(""+popular_description);
                                                }


                                                float rating = 0.0f;
                                                // An avg_rating of "null" maps to 0, which setData
                                                // shows as " - ".
                                                if(location_object.getString("avg_rating").equals("null")){
                                                    rating = 0.0f;
                                                }else{
                                                    rating = Float.valueOf(location_object.getString("avg_rating"));
                                                }

                                                getResources().getString(R.string.server);
                                                String img_server = getResources().getString(R.string.img_server);

                                                // The main photo goes first at index 0 and sub photo
                                                // i goes to index i + 1, so the pager shows the sub
                                                // photos in server order after the main one.
                                                al_path.add(0, img_server + "static/uploaded/main_photo/" + main_photo);
                                                JSONArray sub_photo_list = json_res.getJSONArray("sub_photo_list");
                                                for (int i = 0; i < sub_photo_list.length(); i++) {
                                                    JSONObject photo_OBJ = sub_photo_list.getJSONObject(i);

                                                    photo_OBJ.getInt("photo_id");
                                                    photo_OBJ.getInt("location_id");
                                                    photo_OBJ.getInt("user_id");
                                                    String name = photo_OBJ.getString("name");

                                                    al_path.add(i + 1, img_server + "static/uploaded/sub_photo/" + name);
                                                }


                                                // Allows about 5 minutes per unit of the server's
                                                // distance plus 20, within ±5: a distance of 3.0
                                                // gives 35 and "Delivery time 30~40min". This writes
                                                // to the same time view that matrixApi writes to.
                                                double form = (distance * 5 + 20);

                                                int value = (int)form;
                                                time.setText("Delivery time "+(value - 5) + "~" + (value + 5)+"min");


                                                LocationData data = new LocationData(location_id, subject, main_photo, reg_state, cooperation_state, active_state,
                                                        min_order_price, contact_number_1, contact_number_2, contact_number_3, m_contact_number_1,
                                                        m_contact_number_2, m_contact_number_3, town, full_address, description, s_description, weekday_start_time,
                                                        weekday_end_time, weekend_start_time, weekend_end_time, break_time_start, break_time_end,
                                                        holiday, lat, lng, created, popular_state, popular_description, popular_s_description, popular_number);

                                                // The header, photos and contact numbers are set
                                                // before the products are parsed, so a JSON error in
                                                // the product or review list leaves them on screen
                                                // with no menu.
                                                setData(data, al_path, rating);

                                                JSONArray product_list = json_res.getJSONArray("product_list");
                                                for (int i2 = 0; i2 < product_list.length(); i2++) {
                                                    JSONObject product_obj = product_list.getJSONObject(i2);

                                                    int product_id = product_obj.getInt("product_id");
                                                    int product_location_id = product_obj.getInt("location_id");
                                                    int product_category_id = product_obj.getInt("product_category_id");
                                                    int product_type_id = product_obj.getInt("product_type_id");
                                                    String img = product_obj.getString("img");
                                                    String name = product_obj.getString("name");
                                                    // Commas and dots are stripped before parsing, so
                                                    // "12,000" becomes 12000.
                                                    int price = Integer.valueOf(product_obj.getString("price").replace(",", "").replace(".","").trim());
                                                    String product_description = product_obj.getString("description");
                                                    String order_number_str = product_obj.getString("order_number");
                                                    int order_number = 0;
                                                    // An empty or null order_number counts as 0,
                                                    // because getInt would fail on it.
                                                    if (order_number_str.trim().equals("") || order_number_str.equals("null")) {
                                                        order_number = 0;
                                                    } else {
                                                        order_number = product_obj.getInt("order_number");
                                                    }

                                                    boolean product_active_state = product_obj.getBoolean("active_state");
                                                    String product_created = product_obj.getString("created");
                                                    String product_category_name = product_obj.getString("product_category_name");
                                                    String product_type_name = product_obj.getString("product_type_name");
                                                    String popup_message = product_obj.getString("popup_message");

                                                    // Each product is stored unselected with 1 as its
                                                    // first constructor argument; the header entries
                                                    // built below use 0 and empty fields.
                                                    tmp_productData.add(new ProductData(1, product_id, product_location_id, product_category_id, product_type_id, img, 0, name, price, product_description, order_number, product_active_state, product_created, false, 1, product_category_name, product_type_name, popup_message));

                                                }

                                                // Reviews are parsed after the products, and
                                                // setReview shows them once all of them have been
                                                // read.
                                                JSONArray review_list = json_res.getJSONArray("review_list");

                                                for (int i2 = 0; i2 < review_list.length(); i2++) {

                                                    JSONObject review_obj = review_list.getJSONObject(i2);

                                                    int review_id = review_obj.getInt("review_id");
                                                    int review_rating = review_obj.getInt("rating");
                                                    int user_id = review_obj.getInt("user_id");
                                                    int order_id = review_obj.getInt("order_id");
                                                    int review_location_id = review_obj.getInt("location_id");
                                                    String comment = review_obj.getString("comment");
                                                    String order_product_list = review_obj.getString("order_product_list");
                                                    int reported = review_obj.getInt("reported");
                                                    String review_created = review_obj.getString("created");
                                                    String profile_name = review_obj.getString("profile_name");

                                                    reviewData.add(new ReviewData(review_id, review_rating, user_id, order_id, review_location_id, comment, order_product_list, reported, review_created, profile_name));

                                                }

                                                setReview();

                                                // Counts the entries in reviewData, which holds only
                                                // this load's reviews because the list was cleared
                                                // beforehand.
                                                rating_count.setText(reviewData.size()+" review in total.");

                                                // category is cleared so the grouping by type starts
                                                // fresh for this load.
                                                if(category != null){
                                                    category.clear();
                                                }

                                                // one group entry per product type, in order of first appearance
                                                for (int productListPosition = 0; productListPosition < tmp_productData.size(); productListPosition++) {
                                                    final ProductData product = tmp_productData.get(productListPosition);

                                                    int tmp_count = 0;
                                                    int product_category_id = product.getProductCategoryId();
                                                    int product_type_id = product.getProductTypeId();

                                                    // A linear search over the stored ids: products of
                                                    // types 3, 5, 3 give headers for 3 and 5 only.
                                                    for (int i = 0; i < category.size(); i++) {
                                                        if (category.get(i).equals("" + product_type_id)) {
                                                            tmp_count = 1;
                                                            break;
                                                        }
                                                    }

                                                    if (tmp_count == 0) {
                                                        // The header entry has zero ids and price, and
                                                        // copies its category name, type name and popup
                                                        // message from the first product of its type.
                                                        ProductData products = new ProductData(0, 0, 0, product_category_id, product_type_id, "", 0, "", 0, "", 0, false, "", false, 0, product.getProductCategoryName(), product.getProductTypeName(), product.getPopupMessage());
                                                        products.invisibleChildren = new ArrayList<ProductData>();
                                                        productData.add(products);
                                                        category.add("" + product_type_id);
                                                    }
                                                }

                                                // Each product is appended to the header with a
                                                // matching type. Because headers are unique per
                                                // type, it lands in exactly one: types 3, 5, 3 put
                                                // products one and three under header 3 and product
                                                // two under header 5.
                                                for (int i = 0; i < tmp_productData.size(); i++) {
                                                    ProductData product = tmp_productData.get(i);
                                                    for (int i2 = 0; i2 < productData.size(); i2++) {

                                                        ProductData parent_product = productData.get(i2);

                                                        if (parent_product.getProductTypeId() == product.getProductTypeId()) {
                                                            parent_product.invisibleChildren.add(product);
                                                        }
                                                    }

                                                }

                                                // Only the headers go into the list given to the
                                                // adapter; each header carries its products in
                                                // invisibleChildren.
                                                setProductData(productData);

                                            } catch (JSONException e) {
                                                // A JSON error after setData leaves the header
                                                // filled in; loading stops and the exception message
                                                // is toasted.
                                                e.printStackTrace();
                                                stopBaseLoading();
                                                Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_SHORT).show();
                                            }

                                        }else{

                                            // A result other than "true" shows the server's msg.
                                            stopBaseLoading();
                                            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();

                                        }

                                    }
                                });

                            } catch (IOException e) {
                                // Read and parse errors at the top level go to the base class's
                                // two-argument stopBaseLoading together with the exception.
                                e.printStackTrace();
                                stopBaseLoading(DetailActivity.this, e);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                stopBaseLoading(DetailActivity.this, e);
                            }
                        }
                    });
                }
            };

            if(h != null){
                h = null;
            }

            h = new Handler();
            // Checks every 10 ms until the map exists and reports a location, stores that location
            // once and then hands off to r.
            r2 = new Runnable() {
                @Override
                public void run() {
                    if(mMap != null){

                        // Without location permission the poll stops for good and the request is
                        // never sent.
                        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return ;
                        }

                        mMap.setMyLocationEnabled(true);

                        // getMyLocation returns null until the my-location layer has a fix, so the
                        // poll retries.
                        if(mMap.getMyLocation() != null){

                            if(!isFirstMap){

                                if(getResources().getString(R.string.test_location).equals("true")){

                                    double test_lat = Double.valueOf(getResources().getString(R.string.test_lat));
                                    double test_lng = Double.valueOf(getResources().getString(R.string.test_lng));

                                    my_latlng = new LatLng(test_lat, test_lng);

                                }else{
                                    my_latlng = new LatLng(
                                            mMap.getMyLocation().getLatitude(),
                                            mMap.getMyLocation().getLongitude());
                                }


                                isFirstMap = true;
                                // removeCallbacks drops any queued r2 so polling ends, and r runs
                                // 10 ms later on the same handler.
                                h.removeCallbacks(r2);
                                h.postDelayed(r, 10);

                            }
                        }else{

                            h.postDelayed(r2, 10);

                        }

                    }else{

                        h.postDelayed(r2, 10);

                    }
                }
            };

            // The first check runs 300 ms after this call.
            h.postDelayed(r2, 300);
        }

    }

    public void setReview() {

        // Creates a new adapter on each call, over the shared reviewData list.
        rl_adapter = new ReviewListAdapter(ctx, reviewData);
        rv_review.setVisibility(View.VISIBLE);
        rv_review.setAdapter(rl_adapter);
    }

    public void setData(LocationData data, ArrayList<String> path, float rating) {

        if(this.data != null){
            this.data =null;
        }

        // Stores the value in the static data field that the map and photo screens read.
        this.data = data;

        setLocationPhoto(path);


        // These static fields are read later by onClick for the map screen and the order intent.
        lat = data.getLat();
        lng = data.getLng();

        // Static map image of 600x300 at zoom 15, centred on the shop with a red marker; %7C is
        // the encoded "|" that separates the marker style from its position.
        String str_url = "http://maps.googleapis.com/maps/api/staticmap?center="+lat+","+lng+"&zoom=15&size=600x300&maptype=roadmap&markers=color:red%7C"+lat+","+lng+"&key="+google_key;

        mGlideRequestManager.load(str_url)
                .thumbnail(0.1f)
                .into(iv_map);

        // Map clicks are enabled only now that lat, lng and data are set.
        iv_map.setOnClickListener(DetailActivity.this);

        shop_name.setText(data.getSubject());
        top_shopname.setText(data.getSubject());

        // A rating of exactly 0, including the "null" case, shows " - ", and the bar shows no
        // stars.
        if(rating == 0.0f){
            rate_tv.setText(" - ");
        }else{
            rate_tv.setText(""+rating);
        }

        rating_bar.setRating(rating);

        // substring(0,5) keeps hours and minutes, e.g. "09:00:00" becomes "09:00". A pair with a
        // shorter time text, such as "" or "null" for a shop without those hours, shows "-".
        String weekday_time= "WeekDay "+(data.getWeekdayStartTime().length() < 5 || data.getWeekdayEndTime().length() < 5 ? "-" : data.getWeekdayStartTime().substring(0,5)+ "~" +data.getWeekdayEndTime().substring(0,5));
        String weekend_time= "WeekEnd "+(data.getWeekendStartTime().length() < 5 || data.getWeekendEndTime().length() < 5 ? "-" : data.getWeekendStartTime().substring(0,5)+ "~" +data.getWeekendEndTime().substring(0,5));
        String break_time= "BreakTime "+(data.getBreakTimeStart().length() < 5 || data.getBreakTimeEnd().length() < 5 ? "-" : data.getBreakTimeStart().substring(0,5)+ "~" +data.getBreakTimeEnd().substring(0,5));

        time_weekday.setText(weekday_time);
        time_weekend.setText(weekend_time);

        time_break.setText(break_time);

        // An empty holiday is shown as "-"; any other text is shown as sent.
        if(data.getHoliday().equals("")){
            holiday.setText("-");
        }else{
            holiday.setText(data.getHoliday());
        }

        full_address.setText(data.getFullAddress());

        // "#,###" groups thousands, so 12000 is shown as "12,000ks".
        DecimalFormat formatter = new DecimalFormat("#,###");
        min_order_price.setText(formatter.format(data.getMinOrderPrice())+ "ks");
        description.setText(data.getDescription());

        // The three parts are joined without separators: "01", "234", "5678" give "012345678",
        // which is 9 characters, so onClick treats it as short and falls back to the mobile
        // number.
        contact_number = data.getContactNumber1() + data.getContactNumber2() + data.getContactNumber3();
        m_contact_number = data.getMContactNumber1() + data.getMContactNumber2() + data.getMContactNumber3();

    }

    public void setLocationPhoto(final ArrayList<String> location_photo) {

        // In test mode, each photo URL is logged with its index.
        if(getResources().getString(R.string.test_location).equals("true")){

            Log.d("location_photo_size", ""+location_photo.size());
            for(int i = 0; i < location_photo.size(); i++){
                Log.d("location_photo", i+":"+location_photo.get(i));
            }
        }

        // Pages are ImageViews created on demand; destroyItem removes them, and isViewFromObject
        // matches each page to its view.
        PagerAdapter adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return location_photo.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {

                ImageView img_banner = new ImageView(ctx);

                String path = location_photo.get(position);
                // Glide loads a thumbnail at 10% of full size first, then the full image.
                mGlideRequestManager.load(path)
                        .thumbnail(0.1f)
                        .into(img_banner);

                container.addView(img_banner);

                img_banner.setScaleType(ImageView.ScaleType.CENTER_CROP);
                img_banner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ctx, PictureActivity.class);
                        // A tap opens PictureActivity with the whole list and the tapped index, as
                        // long as al_path has entries.
                        if (al_path.size() != 0) {
                            intent.putExtra("name", data.getSubject());
                            intent.putStringArrayListExtra("path", location_photo);
                            intent.putExtra("idx", position);
                            startActivity(intent);
                        }
                    }
                });

                return img_banner;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

        };

        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);

        // advances the photo pager every 7 seconds
        Runnable r = new Runnable() {

            @Override
            public void run() {


                // page resets to 0 only after it has reached getCount(), and each value is passed
                // to setCurrentItem as it is.
                if (page == viewPager.getAdapter().getCount()) {
                    page = 0;
                } else {
                    page++;
                }

                viewPager.setCurrentItem(page);
                // Reposts on h, so onDestroy's removeCallbacksAndMessages also stops the
                // slideshow.
                h.postDelayed(this, 7000);
            }
        };

        h.postDelayed(r, 7000);

    }

    public void setProductData(final ArrayList<ProductData> product_data) {

        // Posted to the main looper, so the adapter is attached after the current message (the
        // reply parsing) finishes; on success, loading is stopped here.
        new Handler().post(new Runnable() {
            @Override
            public void run() {

                stopBaseLoading();
                p_adapter = new ProductListExpandableRecyclerAdapter(ctx, product_data);
                rv_menu.setVisibility(View.VISIBLE);
                rv_menu.setAdapter(p_adapter);
                stopBaseLoading();

            }
        });

    }

    /**
     * Asks the server to toggle the favorite and then shows whatever state it returns; the local
     * isFavorite value is not sent.
     */
    public void setFavorite() {

        startBaseLoading();

        Handler f_h = new Handler();
        // The request is enqueued 10 ms later, after the loading indicator is already up.
        f_h.postDelayed(new Runnable() {
            @Override
            public void run() {

                OkHttpClient client = new OkHttpClient();

                String user_id = sp_login.getString("user_id", "");

                RequestBody formBody = new FormBody.Builder()
                        .add("user_id", user_id)
                        .add("location_id", "" + location_id)
                        .build();

                String server = getResources().getString(R.string.server);
                Request request = new Request.Builder()
                        .url(server + "favorites/toggleFavoriteState")
                        .post(formBody)
                        .build();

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

                            if(getResources().getString(R.string.test_location).equals("true")){

                                Log.d("str_res", "" + str_res);

                            }
                            JSONObject json_res = new JSONObject(str_res);

                            final String result = json_res.getString("result");
                            json_res.getString("msg");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                   // A result of "true" means the shop is now a favorite; any
                                   // other value shows the plain icon and clears isFavorite.
                                   if(result.equals("true")){

                                        stopBaseLoading();

                                        isFavorite = true;
                                        iv_favorite.setImageResource(R.drawable.ic_favorite_select);

                                    }else{

                                       stopBaseLoading();
                                       isFavorite = false;
                                       iv_favorite.setImageResource(R.drawable.ic_favorite);

                                    }

                                }
                            });

                        } catch (IOException e) {
                            // I/O and JSON errors stop loading through the base class's
                            // two-argument stopBaseLoading.
                            e.printStackTrace();
                            stopBaseLoading(DetailActivity.this, e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopBaseLoading(DetailActivity.this, e);
                        }
                    }
                });

            }
        }, 10);


    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Only sv uses this listener, and only below API 23.
        if(view.getId() == R.id.sv){

            int scrollY = sv.getScrollY();


            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){

                if(motionEvent.getAction() == MotionEvent.ACTION_MOVE){

                    setToolbarAlpha(scrollY);

                }


            }

        }

        // Returning false lets the scroll view go on handling the touch.
        return false;
    }

    public void setToolbarAlpha(int scroll){

        // The toolbar becomes fully opaque after a scroll equal to dimen_230. If that dimension is
        // 460 px, a scroll of 230 gives 0.5 and alpha 127 over the gray 67,67,67.
        float base_height = getResources().getDimension(R.dimen.dimen_230);
        float current_position = scroll;
        float chageValue = current_position / (base_height);
        float minAlpha = 0;
        float maxAlpha = 1;
        // Clamps the ratio to the range 0 to 1 so the alpha stays between 0 and 255.
        if(chageValue > maxAlpha){
            chageValue = maxAlpha;
        }else if(chageValue < 0){
            chageValue = minAlpha;
        }
        int changeAlpha = (int)((chageValue / maxAlpha) * 255);

        top_ll.setBackgroundColor(Color.argb(changeAlpha,67,67,67));

    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

        // The gesture detector only observes these touches; returning false lets the list scroll
        // and its children receive touches.
        gestureDetector.onTouchEvent(e);

        return false;
    }

    private class RecyclerViewOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // findChildViewUnder gives the row view under the tap, and onClick switches on that
            // view's id, so only a row whose id matches a case does anything.
            View child = rv_menu.findChildViewUnder(e.getX(), e.getY());
            if (child != null ) {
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
     * Required by OnItemTouchListener; because onInterceptTouchEvent always returns false,
     * RecyclerView never routes events here.
     */
    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    /**
     * Rebuilds the selection from the static lists. It needs setProductData to have set p_adapter,
     * and init to have bound buy, buy_iv, buy_tv and selected_list_tv.
     */
    public static void checkMenu(){

        if(ar_pd != null){
            ar_pd = null;
        }

        menu_count = 0;
        idx_selected_menu = "";
        str_selected_menu = "";

        for(int i = 0; i < productData.size(); i++){

            // Header entries carry their products in invisibleChildren and are checked through
            // them; an entry without that list is checked by its own getSelect.
            if(productData.get(i).invisibleChildren != null){

                for(int ii = 0; ii < productData.get(i).invisibleChildren.size(); ii++){

                    if(productData.get(i).invisibleChildren.get(ii).getSelect()){
                        menu_count++;
                        // Each selected product appends "id," and "name,", for example "12,15,"
                        // and "Tea,Cake,"; the trailing comma is cut below.
                        idx_selected_menu += productData.get(i).invisibleChildren.get(ii).getProductId()+",";
                        str_selected_menu += productData.get(i).invisibleChildren.get(ii).getName()+",";
                    }
                }
            }else{

                if(productData.get(i).getSelect()){
                    menu_count++;
                    idx_selected_menu += productData.get(i).getProductId()+",";
                    str_selected_menu += productData.get(i).getName()+",";
                }
            }

            Log.d("IIIIIIIIIIIIIIII", ""+idx_selected_menu);
            Log.d("SSSSSSSSSSSSSSSS", ""+str_selected_menu);

        }

        if(menu_count != 0){

            Log.d("menu_count", ""+menu_count);

            ar_pd = new ProductData[menu_count];

            // Removes the last character, which is the trailing comma left by the loop.
            idx_selected_menu = idx_selected_menu.substring(0, idx_selected_menu.length() - 1);
            str_selected_menu = str_selected_menu.substring(0, str_selected_menu.length() - 1);
            selected_menu = new int[menu_count];
            // Splits the ids back into ints in selection order, so "12,15" gives [12, 15].
            StringTokenizer st = new StringTokenizer(idx_selected_menu,",");
            int count = 0;
            while(st.hasMoreElements()){
                selected_menu[count] = (Integer.valueOf(st.nextToken().replace("null","")));
                Log.d("detail_check_menu", ""+selected_menu[count]);
                count++;
            }

            for(int ii = 0; ii < selected_menu.length; ii++){
                // Each id is resolved to its ProductData through p_adapter and stored at the same
                // index.
                ar_pd[ii] = p_adapter.getItemByProductId(selected_menu[ii]);
                Log.d("Error_For", ii+"\n"+selected_menu[ii]+"\n"+ar_pd[ii]);
                Log.d("detail_check_menu2222", ""+ar_pd[ii].getProductId());
            }

            // Alpha 1 is what onClick checks to allow an order.
            buy.setAlpha(1);
            buy_iv.setImageResource(R.drawable.ic_order_blue);
            buy_tv.setTextColor(ctx.getResources().getColor(R.color.colorAccent));

            selected_list_tv.setVisibility(View.VISIBLE);
            selected_list_tv.setText("Selected : "+str_selected_menu);

        }else{

            // Alpha 0.4 makes onClick ignore the order button, and the selected list is hidden.
            buy.setAlpha(0.4f);
            buy_iv.setImageResource(R.drawable.ic_order);
            buy_tv.setTextColor(ctx.getResources().getColor(R.color.white));

            selected_list_tv.setVisibility(View.GONE);
        }
    }

    public static void checkHeight(){

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes everything posted on h: r, r2, which re-posts itself until a location is found,
        // and the photo slide runnable. A poll that never found a location also takes down the
        // loading it put up.
        if(r != null){
            if(h != null){
                h.removeCallbacksAndMessages(null);
                if (!isFirstMap) stopBaseLoading();
            }
        }

    }
}
