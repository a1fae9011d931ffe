/*
 * Shows one pickup shop: its photos, hours, rating, reviews and a product menu grouped by type,
 * plus buttons to order, mark as favorite, share and dial the shop. The flow starts when the map
 * is ready. GPS is checked, init binds the views, and initData starts getLocationData. That method
 * polls the map until it has a current location, then posts the location and shop id to the server
 * and fills the screen from the JSON reply. The menu's selection state sits in static fields, so
 * the static checkMenu can recount choices and enable the buy button. The buy click then hands the
 * chosen products to the order screen. Network replies come back on OkHttp's thread and are moved
 * to the UI thread before any view is touched.
 */
package com.fenmero.pickup;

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
import com.fenmero.shop.adapter.ReviewListAdapter;
import com.fenmero.shop.adapter.ServiceListExpandableRecyclerAdapter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the map-ready callback, the click handler for the action bar and menu rows, a touch
 * hook for the scroll view, and an item-touch listener that feeds taps on the menu list to a
 * gesture detector.
 */
public class PickupDetailActivity extends BaseCompatActivity implements OnMapReadyCallback, View.OnClickListener,View.OnTouchListener,RecyclerView.OnItemTouchListener {

    ImageView top_back,iv_favorite,distance_iv;
    GestureDetectorCompat gestureDetector;


    NestedScrollView sv;

    /**
     * These views are static so that the static checkMenu can dim or light the buy button and its
     * icon and label without an instance. They hold whatever init last bound.
     */
    static LinearLayout buy,reservation,share;
    static ImageView buy_iv;
    static TextView buy_tv;
    TextView rate_tv,description,rating_count;
    static TextView selected_list_tv;

    Handler h;

    /**
     * The shop most recently loaded by setData. The map click reads its subject, and so does the
     * photo click.
     */
    static LocationData data;

    Runnable r,r2;

    SharedPreferences sp_login;

    TextView time_weekday,time_weekend, time_break,holiday;
    TextView promotion_description;

    LinearLayout promotion_ll,favorite;

    /**
     * The shop coordinates, copied from the loaded shop in setData. The buy and map clicks pass
     * them on as extras.
     */
    static double lat,lng;
    double my_lat,my_lng;

    ReviewListAdapter rl_adapter;

    LatLng my_latlng;

    /**
     * Holds one header entry per product type, with that type's products in its invisibleChildren.
     * tmp_productData is the flat list parsed from the reply before grouping. Both are static and
     * are cleared at the start of each load.
     */
    public static ArrayList<ProductData> productData = new ArrayList<>();
    public static ArrayList<ProductData> tmp_productData = new ArrayList<>();
    /**
     * checkMenu uses this adapter to turn selected product ids back into ProductData objects.
     */
    public static ServiceListExpandableRecyclerAdapter p_adapter;
    ProductData[] pd;
    /**
     * Holds the selected products in selection order, rebuilt by checkMenu. It is left null when
     * nothing is selected.
     */
    static ProductData[] ar_pd;
    static RecyclerView rv_menu,rv_review;
    /**
     * Photo URLs for the shop: the main photo at index 0, then the sub photos in reply order.
     */
    ArrayList<String> al_path = new ArrayList<>();
    /**
     * Product type ids, kept as strings, that already have a header entry. The grouping step uses
     * it to skip duplicates.
     */
    ArrayList<String> category = new ArrayList<>();

    private static GoogleMap mMap;

    RatingBar rating_bar;

    boolean isFavorite;
    /**
     * Turns true once the location poll has found a position and queued the data request.
     * onDestroy checks it to decide whether loading is still up.
     */
    boolean isFirstMap;

    public RequestManager mGlideRequestManager;

    int page = 0;
    int location_id;

    /**
     * The selection summary built by checkMenu. idx_selected_menu and str_selected_menu hold
     * comma-joined ids and names, and menu_count is the number selected.
     */
    static int[] selected_menu;
    static String idx_selected_menu,str_selected_menu;
    static int menu_count =  0;

    static String google_key;

    boolean free_delivery;

    /**
     * The three landline parts and the three mobile parts of the shop's numbers, joined by
     * setData. Both start as "0" until a shop loads.
     */
    String contact_number,m_contact_number;
    public static ArrayList<ReviewData> reviewData = new ArrayList<ReviewData>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pickup_detail);


        activity = this;
        ctx = this;

        // The "login" preferences supply user_id for the data and favorite requests. An empty
        // string is sent when it is missing.
        sp_login = getSharedPreferences("login",MODE_PRIVATE);
        mGlideRequestManager = Glide.with(ctx);

        contact_number = "0";
        m_contact_number = "0";

        // The Maps key, added to the distance-matrix and static-map URLs.
        google_key = getResources().getString(R.string.google_maps_key);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The rest of the screen depends on onMapReady. Views are bound and data loaded only after
        // the map arrives and GPS passes.
        mapFragment.getMapAsync(this);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reassigned on every resume so the inherited activity and context point at this instance
        // again after another screen has used them.
        activity = this;
        ctx = this;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored in a static so the location poll in getLocationData can read it.
        mMap = googleMap;

        // If neither fine nor coarse location is granted, the method returns before
        // CheckEnableGPS. In that case init and the data load are not started from here.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        // Only now do the GPS check and, through it, init run. Views are therefore never bound
        // before the map exists.
        CheckEnableGPS();
    }

    /**
     * Binds every view and wires the listeners, then starts the data load through initData. It
     * must run before any reply arrives, because the reply handlers write straight into these
     * fields.
     */
    public void init() {
        top_back = (ImageView) findViewById(R.id.top_back);
        sv = (NestedScrollView) findViewById(R.id.sv);
        distance_iv = (ImageView) findViewById(R.id.distance_iv);
        time_weekday = (TextView) findViewById(R.id.time_weekday);
        time_weekend = (TextView) findViewById(R.id.time_weekend);
        time_break = (TextView) findViewById(R.id.time_break);
        holiday = (TextView) findViewById(R.id.holiday);
        description = (TextView) findViewById(R.id.description);
        rate_tv = (TextView) findViewById(R.id.rate_tv);
        rating_count = (TextView) findViewById(R.id.rating_count);
        rating_bar = (RatingBar) findViewById(R.id.rating_bar);

        promotion_ll = (LinearLayout) findViewById(R.id.promotion_ll);
        promotion_description = (TextView) findViewById(R.id.promotion_description);

        buy = (LinearLayout) findViewById(R.id.buy);
        buy.setOnClickListener(this);

        favorite = (LinearLayout) findViewById(R.id.favorite);
        favorite.setOnClickListener(this);

        iv_favorite = (ImageView) findViewById(R.id.iv_favorite);
        isFavorite = false;
        buy_tv = (TextView) findViewById(R.id.buy_tv);
        buy_iv = (ImageView) findViewById(R.id.buy_iv);

        top_back.setOnClickListener(this);
        reservation = (LinearLayout) findViewById(R.id.reservation);
        share = (LinearLayout) findViewById(R.id.share);
        reservation.setOnClickListener(this);
        share.setOnClickListener(this);

        rv_menu = (RecyclerView) findViewById(R.id.rv_menu);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false);
        rv_menu.setLayoutManager(mLayoutManager);
        // Both lists use a vertical LinearLayoutManager with fixed size. The menu list also gets
        // this activity as its item-touch listener, so taps reach the gesture detector.
        rv_menu.setHasFixedSize(true);
        rv_menu.setItemAnimator(new DefaultItemAnimator());
        rv_menu.addOnItemTouchListener(this);

        LinearLayoutManager mLayoutManager2 = new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false);
        rv_review = (RecyclerView) findViewById(R.id.rv_review);
        rv_review.setLayoutManager(mLayoutManager2);
        rv_review.setHasFixedSize(true);
        rv_review.setItemAnimator(new DefaultItemAnimator());

        selected_list_tv = (TextView) findViewById(R.id.selected_list_tv);

        // Single taps confirmed by this detector are mapped to the child row under the finger and
        // sent to onClick.
        gestureDetector = new GestureDetectorCompat(this,new RecyclerViewOnGestureListener());
        initData();
    }

    /**
     * Reads the allowed location providers as a comma-separated string. A non-empty string means
     * at least one provider is on, and init runs. An empty one shows a modal dialog that either
     * opens the location settings or closes the screen.
     */
    public void CheckEnableGPS(){
        String provider = Settings.Secure.getString(
                ctx.getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED
        );


        // The secure setting is empty when no provider is enabled.
        if(!provider.equals("")){
            //GPS Enabled
            init();
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage("You must turn-on GPS to use Fetchly." +
                    "\n" + "[Settings] > [Location]" + "\n" + "'Turn On' and Mode is High accuracy."
            )
                    .setCancelable(false)
                    .setPositiveButton("Go Settings",
                            new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int id){
                                    Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    // Request code 5959 is matched in onActivityResult, which runs
                                    // this check again when the user comes back from settings.
                                    activity.startActivityForResult(viewIntent,5959);
                                }
                            })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int id){
                                    // The dialog is not cancelable, so this button is the only way
                                    // out without turning on GPS, and it ends the screen.
                                    activity.finish();
                                }
                            }
                    );
            final AlertDialog alert = builder.create();
            // Buttons and the message view are styled in onShow because an AlertDialog builds its
            // buttons only when shown. Before that, getButton returns null.
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow( DialogInterface dialog ) {
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ctx.getResources().getColor(R.color.dark_grey));
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ctx.getResources().getColor(R.color.colorAccent));
                    TextView tv_al = (TextView)alert.findViewById(android.R.id.message);
                    Typeface font = Typeface.createFromAsset(ctx.getAssets(), "FiraSans-Light.ttf");
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(font);
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(font);
                    tv_al.setTypeface(font);
                    tv_al.setTextColor(Color.rgb(0, 0, 0));
                }
            });
            alert.getWindow().setBackgroundDrawableResource(R.color.white);
            alert.show();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back from the settings screen repeats the GPS check. If a provider is now on,
        // init finally runs; if not, the dialog appears again.
        if (requestCode == 5959){
            CheckEnableGPS();
        }
    }

    public void initData() {
        // Reads the shop id passed by the caller. getInt gives 0 when the bundle has no "id" key.
        location_id =  getIntent().getExtras().getInt("id");
        getLocationData(location_id);
    }

    /**
     * Asks the distance-matrix service for the driving distance from the shop to the user and
     * parses the first element into a number. The user's position comes from test resources when
     * test_location is "true", and from my_latlng otherwise. That means my_latlng must already be
     * set by the location poll.
     */
    public void matrixApi(LatLng shop_latlng) {


        final double shop_lat = shop_latlng.latitude;
        final double shop_lng = shop_latlng.longitude;

        if(getResources().getString(R.string.test_location).equals("true")) {

            double r_lat = Double.valueOf(getResources().getString(R.string.test_lat));
            double r_lng = Double.valueOf(getResources().getString(R.string.test_lng));

            my_lat = r_lat;
            my_lng = r_lng;
        }
        else {
            my_lat = my_latlng.latitude;
            my_lng = my_latlng.longitude;
        }
        startBaseLoading();
        // The request is built on the main thread through this post. enqueue then runs it on
        // OkHttp's own thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {

                OkHttpClient client = new OkHttpClient();

                // The shop is the origin and the user is the destination. Only the first row's
                // first element is read below.
                String url = getResources().getString(R.string.google_api_server) + "/maps/api/distancematrix/json?origins=" + shop_lat + "," + shop_lng
                        + "&destinations=" + my_lat + "," + my_lng + "&mode=driving&language=en&key="
                        + google_key;

                Request request = new Request.Builder().url(url).build();

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        // onFailure runs off the UI thread, so the loading stop and the toast are
                        // posted back to it.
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
                            String str_res = response.body().string();

                            if(getResources().getString(R.string.test_location).equals("true"))
                                Log.d("str_res",""+str_res);


                            final JSONObject jobj = new JSONObject(str_res);

                            // Reading the top-level status here means a reply without it throws
                            // JSONException. That is caught below and passed to the two-argument
                            // stopBaseLoading.
                            final String result = jobj.getString("status");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopBaseLoading();
                                    if (result.equals("OK")) {
                                        try {
                                            JSONObject j_row = jobj.getJSONArray("rows").getJSONObject(0);
                                            JSONObject j_element = j_row.getJSONArray("elements").getJSONObject(0);
                                            if (j_element.getString("status").equals("OK")) {
                                                double distance_km = 0;
                                                String distance_txt = j_element.getJSONObject("distance").getString("text");
                                                // The unit is told by the second-to-last character.
                                                // "1,234 km" has 'k' there and is stripped to
                                                // 1234.0. "850 m" has a space there, and the else
                                                // branch strips it to 850.0.
                                                char last_char = distance_txt.charAt(distance_txt.length() - 2);
                                                if(last_char == 'k'){
                                                    distance_txt = distance_txt.replace(" ","").replace(",","").replace("km","");
                                                     distance_km = Double.valueOf(distance_txt);
                                                }
                                                else {
                                                    distance_txt = distance_txt.replace(" ","").replace(",","").replace("m","");
                                                    distance_km = Double.valueOf(distance_txt);
                                                }
                                            }
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            // These catches run on OkHttp's thread, unlike the success path. The
                            // activity and the exception are handed to the base class's
                            // two-argument overload.
                            stopBaseLoading(PickupDetailActivity.this, e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopBaseLoading(PickupDetailActivity.this, e);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        // While the inherited isAnim flag is true, every click here is ignored.
        if(!isAnim)
        {
            Intent intent;
            switch (v.getId()){
                case R.id.top_back:
                    finish();
                    break;

                case R.id.item_menu:
                    int vw_position = rv_menu.getChildPosition(v);


                    break;

                case R.id.buy:
                    //check available order time
                    MyanmarTime mt = new MyanmarTime();
                    // When getRunningTime returns false, only the order-hours toast is shown and
                    // no order screen opens.
                    if(mt.getRunningTime(ctx)) {
                        // The button's alpha acts as the enabled flag. checkMenu sets it to
                        // exactly 1.0 when at least one product is selected, and to 0.4 when none
                        // is.
                        if (buy.getAlpha() == 1) {
                            intent = new Intent(ctx, OrderActivity.class);
                            intent.putExtra("idx", location_id);
                            intent.putExtra("count", menu_count);
                            intent.putExtra("free", free_delivery);
                            intent.putExtra("min_price", 0);
                            intent.putExtra("shop_lat", lat);
                            intent.putExtra("shop_lng", lng);
                            // ar_pd is copied into an ArrayList so it can travel as a single
                            // extra. Its order follows the comma-joined ids built in checkMenu.
                            ArrayList<ProductData> arr_pd = new ArrayList<ProductData>();
                            for (int i = 0; i < ar_pd.length; i++) {
                                arr_pd.add(ar_pd[i]);
                            }
                            intent.putExtra("product", arr_pd);
                            startActivity(intent);
                        }
                    }
                    else {
                        Toast.makeText(ctx,"You can order AM9:00 ~ PM9:00",Toast.LENGTH_LONG).show();
                    }

                    break;
                case R.id.favorite:
                    setFavorite();
                    break;
                case R.id.share:
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    // The shared text is a fixed title followed by a shop page address ending in
                    // location_id. A chooser lets the user pick the target app.
                    intent.putExtra(Intent.EXTRA_TEXT,"Fetchly - PickUp Service\n\n"+"http://fetchly.example/pages/shop_detail/" + location_id);
                    startActivity(Intent.createChooser(intent,"Share"));
                    break;
                case R.id.reservation:
                    // Joined numbers longer than 10 characters are dialled as the raw string.
                    // Shorter ones are parsed as an int, so "0" (the starting value, or three
                    // empty parts) falls through to the mobile number. A number is dialled as
                    // the joined string, leading zero kept.
                    if(contact_number.length() > 10) {
                        intent = new Intent(Intent.ACTION_DIAL);
                        // ACTION_DIAL only fills in the dialler and does not place the call. The
                        // same flags and tel URI form are used for all three dial paths.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        intent.setData(Uri.parse("tel://" + contact_number));
                        activity.startActivity(intent);
                    }
                    else {

                        int cn = Integer.valueOf(contact_number);
                        if(cn == 0) {
                            long mcn = Long.valueOf(m_contact_number);
                            if(mcn != 0) {
                                intent = new Intent(Intent.ACTION_DIAL);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                                intent.setData(Uri.parse("tel://" + m_contact_number));
                                activity.startActivity(intent);
                            }
                        }
                        else {
                            intent = new Intent(Intent.ACTION_DIAL);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                            intent.setData(Uri.parse("tel://" + contact_number));
                            activity.startActivity(intent);
                        }

                    }
                    break;
                case R.id.iv_map:
                    intent = new Intent(ctx, CustomMapActivity.class);
                    intent.putExtra("type", "single_marker");
                    intent.putExtra("lat", lat);
                    intent.putExtra("lng", lng);
                    intent.putExtra("name", data.getSubject());
                    startActivity(intent);
                    break;
            }
        }
    }

    /**
     * Starts loading and builds two runnables on one Handler. r2 polls every 10 ms, after a first
     * wait of 300 ms, until the map gives a location, stores it in my_latlng, and then posts r
     * once. r clears the shared lists and posts the location with the shop id. Its reply fills the
     * header, reviews and grouped menu, and setProductData finally ends the loading.
     */
    public void getLocationData(final int location_id) {

        startBaseLoading();

        if (activity != null)
        {
            if (r != null) {
                r = null;
            }
            // Posted only by r2, after my_latlng has been set. It reads my_latlng for the cur_lat
            // and cur_lng fields, so running it earlier would fail.
            r = new Runnable() {
                @Override
                public void run() {

                    // The static shop and lists are reset before the request, so stale data from
                    // an earlier shop is not mixed into the new reply.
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
                    // All fields are sent as strings. The location is sent as the raw double text,
                    // for example 16.8 and 96.15.
                    FormBody formBody = new FormBody.Builder()
                            .add("location_id", location_id + "")
                            .add("user_id", user_id)
                            .add("cur_lat", my_latlng.latitude + "")
                            .add("cur_lng", my_latlng.longitude + "")
                            .build();

                    String server = getResources().getString(R.string.server);
                    Request request = new Request.Builder().url(server+"locations/getLocationItem2").post(formBody).build();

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
                                if(getResources().getString(R.string.test_location).equals("true"))
                                {
                                    Log.d("str_res",""+str_res);
                                }

                                final JSONObject json_result = new JSONObject(str_res);
                                // result and msg are read up front. When result is not "true", msg
                                // becomes the toast text.
                                final String result = json_result.getString("result");
                                final String msg = json_result.getString("msg");
                                // favorite_state is read before the result check, so a response
                                // without it fails parsing and only the error is shown.
                                final boolean favorite_state = json_result.getBoolean("favorite_state");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (result.equals("true")) {

                                            // Only a true favorite_state changes the icon here.
                                            // Otherwise isFavorite keeps the false value that init
                                            // set.
                                            if(favorite_state) {
                                                isFavorite = true;
                                                iv_favorite.setImageResource(R.drawable.ic_favorite_select);
                                            }

                                            try {
                                                JSONObject j_location = json_result.getJSONObject("location_item");
                                                int location_id = j_location.getInt("location_id");
                                                String subject = j_location.getString("subject");
                                                String main_photo = j_location.getString("main_photo");
                                                int reg_state = j_location.getInt("reg_state");
                                                boolean cooperation_state = j_location.getBoolean("cooperation_state");
                                                boolean active_state = j_location.getBoolean("active_state");
                                                int min_order_price = j_location.getInt("min_order_price");
                                                String contact_number_1 = j_location.getString("contact_number_1");
                                                String contact_number_2 = j_location.getString("contact_number_2");
                                                String contact_number_3 = j_location.getString("contact_number_3");
                                                String m_contact_number_1 = j_location.getString("m_contact_number_1");
                                                String m_contact_number_2 = j_location.getString("m_contact_number_2");
                                                String m_contact_number_3 = j_location.getString("m_contact_number_3");
                                                String town = j_location.getString("town");
                                                String full_address = j_location.getString("full_address");
                                                String description = j_location.getString("description");
                                                String s_description = j_location.getString("s_description");
                                                String weekday_start_time = j_location.getString("weekday_start_time");
                                                String weekday_end_time = j_location.getString("weekday_end_time");
                                                String weekend_start_time = j_location.getString("weekend_start_time");
                                                String weekend_end_time = j_location.getString("weekend_end_time");
                                                String break_time_start = j_location.getString("break_time_start");
                                                String break_time_end = j_location.getString("break_time_end");
                                                String holiday = j_location.getString("holiday");
                                                boolean location_free_delivery = j_location.getBoolean("free_delivery");

                                                // Stored in a field so the buy click can pass it to
                                                // the order screen as "free".
                                                free_delivery = location_free_delivery;

                                                double location_distance = j_location.getDouble("distance");
                                                // lat and lng come as strings and are parsed with
                                                // Double.valueOf. Text that is not a number raises
                                                // NumberFormatException, which the JSONException
                                                // catch below does not handle.
                                                double lat = Double.valueOf(j_location.getString("lat"));
                                                double lng = Double.valueOf(j_location.getString("lng"));
                                                String created = j_location.getString("created");
                                                boolean popular_state = j_location.getBoolean("popular_state");
                                                String popular_description = j_location.getString("popular_description");
                                                String popular_s_description = j_location.getString("popular_s_description");
                                                int popular_number = j_location.getInt("popular_number");

                                                // The promotion block is shown only for popular
                                                // shops. Its text becomes "-" when the description
                                                // is the literal "null" or empty. For example,
                                                // "null" is replaced with "-".
                                                if (popular_state) {
                                                    promotion_ll.setVisibility(View.VISIBLE);
                                                    if(popular_description.equals("null"))
                                                        popular_description = popular_description.replace("null",
                                                                "-");
                                                    else if(popular_description.equals(""))
                                                        popular_description = "-";

                                                    promotion_description.setText(popular_description + "");
                                                }

                                                float rating = 0;
                                                // An avg_rating of the literal "null" counts as 0.
                                                // setData then shows " - " in the rating text
                                                // instead of a number.
                                                if (j_location.getString("avg_rating").equals("null")) {
                                                    rating = 0;
                                                } else {
                                                    rating = Float.valueOf(j_location.getString("avg_rating"));
                                                }

                                                String img_server = getResources().getString(R.string.img_server);

                                                // The main photo takes index 0. Each sub photo j is
                                                // inserted at j + 1, which keeps them after it in
                                                // reply order.
                                                al_path.add(0,img_server + "static/uploaded/main_photo/" + main_photo);

                                                JSONArray j_sub_photo_list = json_result.getJSONArray("sub_photo_list");
                                                for (int j = 0; j < j_sub_photo_list.length(); j++) {
                                                    JSONObject j_sub_photo = j_sub_photo_list.getJSONObject(j);
                                                    int photo_id = j_sub_photo.getInt("photo_id");
                                                    int s_location_id = j_sub_photo.getInt("location_id");
                                                    int s_user_id = j_sub_photo.getInt("user_id");
                                                    String s_name = j_sub_photo.getString("name");
                                                    al_path.add(j + 1,img_server + "static/uploaded/sub_photo/" + s_name);
                                                }

                                                LocationData ld = new LocationData(location_id, subject, main_photo, reg_state, cooperation_state,
                                                        active_state, min_order_price, contact_number_1,
                                                        contact_number_2, contact_number_3, m_contact_number_1, m_contact_number_2,
                                                        m_contact_number_3, town, full_address, description, s_description,
                                                        weekday_start_time, weekday_end_time, weekend_start_time, weekend_end_time,
                                                        break_time_start, break_time_end, holiday, lat, lng, created,
                                                        popular_state, popular_description, popular_s_description, popular_number);

                                                // Fills the header views and the contact numbers
                                                // before the product and review lists are parsed. A
                                                // later parse error still leaves these views filled.
                                                setData(ld, al_path,rating);

                                                JSONArray j_p_list = json_result.getJSONArray("product_list");
                                                for (int i = 0; i < j_p_list.length(); i++) {
                                                    JSONObject j_p_item = j_p_list.getJSONObject(i);

                                                    int product_id = j_p_item.getInt("product_id");
                                                    int p_location_id = j_p_item.getInt("location_id");
                                                    int product_category_id = j_p_item.getInt("product_category_id");
                                                    int product_type_id = j_p_item.getInt("product_type_id");
                                                    String img = j_p_item.getString("img");
                                                    String name = j_p_item.getString("name");
                                                    int price = j_p_item.getInt("price");
                                                    String p_description = j_p_item.getString("description");

                                                    String order_number_txt = j_p_item.getString("order_number");
                                                    int order_number = 0;

                                                    // order_number stays 0 when the field is an empty
                                                    // string or null. Otherwise it must parse as an int, or the
                                                    // whole parse stops at the catch below.
                                                    if(!order_number_txt.equals(""))
                                                    {
                                                        if(!order_number_txt.equals("null")){
                                                            order_number = j_p_item.getInt("order_number");
                                                        }
                                                    }


                                                    boolean p_active_state = j_p_item.getBoolean("active_state");
                                                    String p_created = j_p_item.getString("created");
                                                    String product_category_name = j_p_item.getString("product_category_name");
                                                    String product_type_name = j_p_item.getString("product_type_name");

                                                    // Each parsed product is added to the flat list with
                                                    // a select flag of false. Only the type and category
                                                    // ids and names of these entries are used by the
                                                    // grouping below.
                                                    tmp_productData.add(new ProductData(1, product_id, p_location_id,
                                                            product_category_id, product_type_id, img, 0.0, name, price, p_description,
                                                            order_number, p_active_state, p_created, false, 1,
                                                            product_category_name, product_type_name, ""));
                                                }

                                                JSONArray j_r_list = json_result.getJSONArray("review_list");
                                                for (int i = 0; i < j_r_list.length(); i++) {
                                                    JSONObject j_r_item = j_r_list.getJSONObject(i);


                                                    int r_review_id = j_r_item.getInt("review_id");
                                                    int r_rating = j_r_item.getInt("rating");
                                                    int r_user_id = j_r_item.getInt("user_id");
                                                    int r_order_id = j_r_item.getInt("order_id");
                                                    int r_location_id = j_r_item.getInt("location_id");
                                                    String r_comment = j_r_item.getString("comment");
                                                    String r_order_product_list = j_r_item.getString("order_product_list");
                                                    int r_reported = j_r_item.getInt("reported");
                                                    String r_created = j_r_item.getString("created");
                                                    String r_profile_name = j_r_item.getString("profile_name");

                                                    reviewData.add(new ReviewData(r_review_id, r_rating, r_user_id, r_order_id,
                                                            r_location_id, r_comment, r_order_product_list,r_reported, r_created, r_profile_name));
                                                }

                                                // The review adapter is built over the same static
                                                // reviewData list that the loop above filled.
                                                setReview();

                                                // The count is the number of reviews in this reply,
                                                // for example "3 review in total."
                                                rating_count.setText(reviewData.size() + " review in total.");

                                                // Headers are made per product type id, despite the
                                                // list's name. For types [3, 5, 3], two headers are
                                                // made, for 3 and for 5, in first-seen order.
                                                if (category != null) {
                                                    category.clear();
                                                }

                                                for (int i = 0; i < tmp_productData.size(); i++) {
                                                    ProductData tmp_pd = tmp_productData.get(i);
                                                    int pr_category_id = tmp_pd.getProductCategoryId();
                                                    int pr_type_id = tmp_pd.getProductTypeId();

                                                    String tmp_ptid = "" + pr_type_id;


                                                    boolean is_category = false;
                                                    for (int j = 0; j < category.size(); j++) {
                                                        String tmp_category = category.get(j);
                                                        if (tmp_category.equals(tmp_ptid)) {
                                                            is_category = true;
                                                            break;
                                                        }
                                                    }
                                                    // A header entry carries only the type and category
                                                    // ids and names, with zeros and empty strings
                                                    // elsewhere. Its invisibleChildren list starts empty
                                                    // and is filled by the next loop.
                                                    if (!is_category) {
                                                        ProductData p_data = new ProductData(0, 0, 0, pr_category_id, pr_type_id,
                                                                "", 0, "", 0, "",
                                                                0, false, "",
                                                                false, 0,tmp_pd.getProductCategoryName(),tmp_pd.getProductTypeName(),"");

                                                        p_data.invisibleChildren = new ArrayList<>();

                                                        productData.add(p_data);

                                                        category.add(pr_type_id + "");
                                                    }
                                                }

                                                // Each product is appended to the header with the
                                                // same type id. For types [3, 5, 3], header 3 gets
                                                // products one and three, and header 5 gets product
                                                // two.
                                                for (int k = 0; k < tmp_productData.size(); k++) {
                                                    ProductData tmp_d = tmp_productData.get(k);
                                                    for (int l = 0; l < productData.size(); l++) {
                                                        ProductData p_d = productData.get(l);
                                                        if (p_d.getProductTypeId() == tmp_d.getProductTypeId()) {
                                                            p_d.invisibleChildren.add(tmp_d);
                                                        }
                                                    }
                                                }

                                                // The grouped list goes to the menu adapter.
                                                // setProductData is also where the loading started
                                                // in getLocationData is stopped on success.
                                                setProductData(productData);

                                            } catch (JSONException e) {
                                                // A missing or mistyped field stops the parse at
                                                // that point. Views filled before it stay filled,
                                                // and the error text is shown.
                                                e.printStackTrace();
                                                stopBaseLoading();
                                                Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            stopBaseLoading();
                                            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } catch (IOException e) {
                                e.printStackTrace();
                                stopBaseLoading(PickupDetailActivity.this, e);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                stopBaseLoading(PickupDetailActivity.this, e);
                            }
                        }
                    });

                }
            };
            if (h != null)
                h = null;
            h = new Handler();

            // Waits for the map's current location, then loads the shop data once
            r2 = new Runnable() {
                @Override
                public void run() {

                    // Until the map, a permission and a location are all present, the poll posts
                    // itself again 10 ms later. Without either location permission it returns
                    // instead and does not post again.
                    if (mMap != null) {
                        if (ActivityCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        mMap.setMyLocationEnabled(true);
                        if (mMap.getMyLocation() != null) {
                            // The guard makes the request start only once, even if a queued r2
                            // runs again.
                            if (!isFirstMap) {

                                if(getResources().getString(R.string.test_location).equals("true")) {

                                    double r_lat = Double.valueOf(getResources().getString(R.string.test_lat));
                                    double r_lng = Double.valueOf(getResources().getString(R.string.test_lng));

                                    my_latlng = new LatLng(r_lat,r_lng);
                                }
                                else {
                                    my_latlng = new LatLng(mMap.getMyLocation().getLatitude(),
                                            mMap.getMyLocation().getLongitude());
                                }
                                isFirstMap = true;
                                h.removeCallbacks(r2);
                                // removeCallbacks drops any pending poll. Then the data request
                                // runs 10 ms later on the same Handler.
                                h.postDelayed(r, 10);
                            }
                        } else {

                            h.postDelayed(r2, 10);
                        }
                    } else {

                        h.postDelayed(r2, 10);
                    }
                }
            };
            // The first poll waits 300 ms. Later ones repeat every 10 ms.
            h.postDelayed(r2, 300);

        }
    }

    /**
     * Builds a fresh adapter each time over the static reviewData list and shows the list.
     */
    public void setReview()
    {
        rl_adapter = new ReviewListAdapter(ctx,reviewData);
        rv_review.setVisibility(View.VISIBLE);
        rv_review.setAdapter(rl_adapter);
    }

    /**
     * Saves the shop to the static data and its coordinates to the static lat and lng. It then
     * fills the rating, the three time ranges, the holiday and the description, and joins the
     * contact numbers used by the reservation click.
     */
    public void setData(LocationData ld, ArrayList<String> location_photo, float rating) {

        if (data != null)
            data = null;
        data = ld;

        lat = data.getLat();
        lng = data.getLng();

        String static_location_map = "http://maps.googleapis.com/maps/api/staticmap?center="
                + lat + "," + lng + "&zoom=15" + "&size=" + 600 + "x"
                + 300 + "&maptype=roadmap&markers=color:red%7C" + lat + "," + lng + "&key="+google_key;

        // A rating of exactly 0, which covers the "null" case from the reply, shows " - ". Any
        // other value is shown as the float's text, for example 4.5.
        if (rating == 0) {
            rate_tv.setText(" - ");
        } else {
            rate_tv.setText(rating +"");
        }
        rating_bar.setRating(rating);
        // Time strings are cut to their first five characters, so "09:30:00" becomes "09:30". A pair
        // with a shorter time text, such as "" or "null" for a shop without those hours, shows "-".
        String weekday = data.getWeekdayStartTime().length() < 5 || data.getWeekdayEndTime().length() < 5 ? "-" : data.getWeekdayStartTime().substring(0, 5) + "~" + data.getWeekdayEndTime().substring(0, 5);
        String weekend = data.getWeekendStartTime().length() < 5 || data.getWeekendEndTime().length() < 5 ? "-" : data.getWeekendStartTime().substring(0, 5) + "~" + data.getWeekendEndTime().substring(0, 5);
        String break_time = data.getBreakTimeStart().length() < 5 || data.getBreakTimeEnd().length() < 5 ? "-" : data.getBreakTimeStart().substring(0, 5) + "~" + data.getBreakTimeEnd().substring(0, 5);

        time_weekday.setText("WeekDay " + weekday);
        time_weekend.setText("WeekEnd " + weekend);
        time_break.setText("BreakTime " + break_time);

        // Only an empty holiday string becomes "-". Other values, the literal "null" included, are
        // shown as they are.
        if(data.getHoliday().equals("")){
            holiday.setText("-");
        } else {
            holiday.setText(data.getHoliday());
        }
       DecimalFormat formatter = new DecimalFormat("#,###");

        description.setText(data.getDescription());

        // The three parts are joined with no separator. For example, "09", "123" and "4567" become
        // "091234567", which the reservation click then dials.
        contact_number = data.getContactNumber1() + data.getContactNumber2() + data.getContactNumber3();
        m_contact_number = data.getMContactNumber1() + data.getMContactNumber2() + data.getMContactNumber3();
    }

    /**
     * Builds a pager adapter over the photo URLs. Each page is a center-cropped ImageView loaded
     * with Glide, and tapping it opens the full picture viewer at that index.
     */
    public void setLocationPhoto(final ArrayList<String> location_photo) {
        if(getResources().getString(R.string.test_location).equals("true"))
        {
            Log.d("location_photo_size",""+location_photo.size());
            for(int i = 0; i < location_photo.size(); i++)
            {
                Log.d("location_photo",""+i+":"+location_photo.get(i));
            }
        }

        PagerAdapter pager_adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return location_photo.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {

                ImageView imageView = new ImageView(ctx);

                String path = location_photo.get(position);

                // Glide first shows a thumbnail at a tenth of the full size, then swaps in the
                // full image.
                mGlideRequestManager.load(path)
                        .thumbnail(0.1f)
                        .into(imageView);

                container.addView(imageView);

                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent intent = new Intent(ctx, PictureActivity.class);

                        // The viewer gets the whole list and the tapped index, so it can open on
                        // that photo. Nothing opens when al_path is empty.
                        if (al_path.size() != 0) {
                            intent.putExtra("name", data.getSubject());
                            intent.putStringArrayListExtra("path", location_photo);
                            intent.putExtra("idx", position);
                            startActivity(intent);
                        }
                    }
                });
                return imageView;
            }
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Pages are removed as they scroll out. instantiateItem makes a new ImageView when
                // a page comes back.
                container.removeView((View) object);
            }
            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the view itself as the page key, so identity is enough
                // to match them.
                return view == object;
            }
        };
    }

    public void setProductData(final ArrayList<ProductData> product_data)
        {
            // Posted to the main thread so the adapter is set and the loading stops on the UI
            // thread. That matters if a caller arrives from a background thread.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    p_adapter = new ServiceListExpandableRecyclerAdapter(ctx,product_data);
                    rv_menu.setVisibility(View.VISIBLE);
                    rv_menu.setAdapter(p_adapter);
                    // This is where the loading started by getLocationData ends on success.
                    stopBaseLoading();
                }
            });

    }


    /**
     * Walks every header and its children, counts the selected products, and collects their ids
     * and names comma-joined. It then resolves each id through p_adapter into ar_pd and lights or
     * dims the buy button and the selected-items line.
     */
    public static void checkMenu()
    {
        // ar_pd and the counters are reset on every call, so each call rebuilds the selection from
        // scratch.
        if(ar_pd != null)
            ar_pd = null;
        menu_count = 0;
        idx_selected_menu = "";
        str_selected_menu = "";
        for(int i = 0; i < productData.size(); i++)
        {
            // Entries with a children list are headers, and only their children are checked.
            // Entries without one are checked on their own select flag.
            if(productData.get(i).invisibleChildren != null) {
                for (int j = 0; j < productData.get(i).invisibleChildren.size(); j++) {
                    if (productData.get(i).invisibleChildren.get(j).getSelect()) {
                        menu_count++;
                        idx_selected_menu = idx_selected_menu + productData.get(i).invisibleChildren.get(j).getProductId() + ",";
                        str_selected_menu = str_selected_menu + productData.get(i).invisibleChildren.get(j).getName() + ",";
                    }
                }
            }
            else {
                if (productData.get(i).getSelect()) {
                    menu_count++;
                    idx_selected_menu = idx_selected_menu + productData.get(i).getProductId() + ",";
                    str_selected_menu = str_selected_menu + productData.get(i).getName() + ",";
                }
            }

            Log.d("IIIIIIIIIIIIIIII",""+idx_selected_menu);
            Log.d("SSSSSSSSSSSSSSSS",""+str_selected_menu);
        }

        // Nothing is selected, so the else branch dims the button to 0.4. The buy click then does
        // nothing, because it needs an alpha of exactly 1.
        if(menu_count != 0)
        {
            Log.d("menu_count",""+menu_count);
            ar_pd = new ProductData[menu_count];

            // Removes the trailing comma. For example, "12,7," becomes "12,7" and "Tea,Cake,"
            // becomes "Tea,Cake".
            idx_selected_menu = idx_selected_menu.substring(0,idx_selected_menu.length()-1);
            str_selected_menu = str_selected_menu.substring(0,str_selected_menu.length()-1);

            selected_menu = new int[menu_count];
            int i = 0;
            StringTokenizer st = new StringTokenizer(idx_selected_menu,",");
            while (st.hasMoreElements())
            {
                // Each token is parsed as an int after any "null" text is stripped. "12,7" becomes
                // the ints 12 and 7, in selection order.
                selected_menu[i] = Integer.valueOf(st.nextToken().replace("null", ""));
                Log.d("detail_check_menu",""+selected_menu[i]);
                i++;
            }

            for(int n = 0; n < selected_menu.length; n++)
            {
                // Needs p_adapter, which is set only after setProductData runs. The products come
                // back in the same order as selected_menu.
                ar_pd[n] = p_adapter.getItemByProductId(selected_menu[n]);
                Log.d("Error_For",""+n+"\n"+selected_menu[n] + "\n" +ar_pd[n]);
                Log.d("detail_check_menu2222",""+ar_pd[n].getProductId());
            }

            // An alpha of exactly 1.0 is what the buy click checks before opening the order
            // screen.
            buy.setAlpha(1.0f);
            buy_iv.setImageResource(R.drawable.ic_order_blue);
            buy_tv.setTextColor(ctx.getResources().getColor(R.color.colorAccent));

            selected_list_tv.setVisibility(View.VISIBLE);
            selected_list_tv.setText("Selected : " + str_selected_menu);

        }
        else
        {
            buy.setAlpha(0.4f);
            buy_iv.setImageResource(R.drawable.ic_order);
            buy_tv.setTextColor(ctx.getResources().getColor(R.color.white));

            selected_list_tv.setVisibility(View.GONE);

        }
    }

    public static void checkHeight ()
    {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops a pending location poll and data load so they don't run once the activity is
        // gone. A poll that never found a location also takes down the loading it put up.
        if (r != null) {
            if (h != null) {
                h.removeCallbacks(r);
                h.removeCallbacks(r2);
                if (!isFirstMap) stopBaseLoading();
            }
        }
    }

    /**
     * Asks the server to toggle the favorite state for this user and shop. The reply's result sets
     * the icon: "true" means favorited, and anything else means not. The local isFavorite is never
     * flipped before the reply arrives.
     */
    public void setFavorite(){

        startBaseLoading();

        // The request is built 10 ms later on the main thread, and enqueue then sends it on
        // OkHttp's thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                OkHttpClient client = new OkHttpClient();

                String user_id = sp_login.getString("user_id","");

                FormBody formBody = new FormBody.Builder()
                        .add("user_id", user_id)
                        .add("location_id", location_id+"")
                        .build();

                String server = getResources().getString(R.string.server);
                Request request = new Request.Builder().url(server+"favorites/toggleFavoriteState").post(formBody).build();

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopBaseLoading();
                                Toast.makeText(ctx,e.getMessage(),Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            final String str_res = response.body().string();
                            if(getResources().getString(R.string.test_location).equals("true"))
                            {
                                Log.d("str_res",""+str_res);
                            }

                            final JSONObject jobj = new JSONObject(str_res);

                            final String result = jobj.getString("result");
                            // msg is read but not used. A reply without it still throws
                            // JSONException, which ends in the two-argument stopBaseLoading.
                            jobj.getString("msg");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    stopBaseLoading();

                                    // The server's answer, not the old local state, decides the
                                    // icon. Two quick taps therefore end in whatever the last
                                    // reply says.
                                    if(result.equals("true"))
                                    {
                                        isFavorite = true;
                                        iv_favorite.setImageResource(R.drawable.ic_favorite_select);
                                    }
                                    else {
                                        isFavorite = false;
                                        iv_favorite.setImageResource(R.drawable.ic_favorite);
                                    }
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            stopBaseLoading(PickupDetailActivity.this, e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopBaseLoading(PickupDetailActivity.this, e);
                        }
                    }
                });
            }
        },10);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if(v.getId() == R.id.sv)
        {
            if(event.getAction() == MotionEvent.ACTION_MOVE)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                }
            }
        }
        // Returning false leaves the event unconsumed, so the scroll view still scrolls normally.
        return false;
    }

    public void setToolbarAlpha(int alpha)
    {
        float max = getResources().getDimension(R.dimen.dimen_230);
        // alpha is measured against the dimension in pixels. With a max of 230, 115 gives 0.5,
        // which lands in the last branch, and 0 lands in the sub == 0 branch.
        float sub = (alpha/max);

        if(sub > 1)
        {

        }
        else if(sub < 0)
        {

        }
        else if(sub == 0)
        {

        }
        else {

        }
    }



    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

        this.gestureDetector.onTouchEvent(e);

        // Every event goes to the gesture detector. Returning false means the RecyclerView keeps
        // handling scrolls and its own row touches.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    /**
     * Turns confirmed single taps on the menu list into onClick calls with the tapped row. onClick
     * then switches on that row's view id.
     */
    private class RecyclerViewOnGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The tap position is in the list's own coordinates. A tap between rows finds no
            // child, and nothing is clicked.
            View view = rv_menu.findChildViewUnder(e.getX(), e.getY());
            if(view != null) {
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
