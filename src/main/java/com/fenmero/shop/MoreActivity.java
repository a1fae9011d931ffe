/*
 * Shows a list of locations of one type, taken from the launching Intent, plus a horizontal strip
 * of popular ones, fetched from the server for the device's current map position. Control runs
 * from onCreate to onMapReady, then CheckEnableGPS, init, setTopTitle and setSpinner, and ends in
 * refreshByMyLocation. That method polls the map for a fix and then calls refresh, which posts the
 * type and filters and parses the JSON reply. Most fields are static, so the static refresh path,
 * the category and township setters and the network callbacks all share the same views, lists and
 * coordinates. The full result is kept in one list and shown in pages of maxItemCount, and each
 * scroll to the bottom appends the next page.
 */
package com.fenmero.shop;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmero.BaseCompatActivity;
import com.fenmero.R;
import com.fenmero.model.LocationSimpleData;
import com.fenmero.shop.adapter.MoreListLinearAdapter;
import com.fenmero.shop.adapter.PopularListAdapter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.IOException;
import java.util.ArrayList;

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
 * Acts as its own click listener for the back and search icons, as the item-touch listener for
 * both RecyclerViews and as the map callback. Setup continues in onMapReady rather than in
 * onCreate.
 */
public class MoreActivity extends BaseCompatActivity implements View.OnClickListener, RecyclerView.OnItemTouchListener, OnMapReadyCallback {

    /**
     * Static, like most view fields here, so the static refresh and its callbacks can reach it. It
     * is cleared at the start of each refresh and set to a TOTAL line once a reply arrives.
     */
    static TextView total_count;

    LinearLayout item_spinner, item_spinner2;
    /**
     * These labels hold the filter state. refresh reads spinner_tv as the category and spinner_tv2
     * as the township each time it builds a request, and setCategory and setTownship write them.
     */
    static TextView spinner_tv, spinner_tv2;
    static LinearLayout popular_ll;

    /**
     * Location type from the Intent extra "type". The pull-to-refresh listener, setCategory and
     * setTownship reuse it when they restart loading.
     */
    static String type;

    static SwipeRefreshLayout srl;
    static RecyclerView rv, rv_popular;
    public static MoreListLinearAdapter ml_adapter;
    public static PopularListAdapter pl_adapter;
    LinearLayoutManager llm;
    GestureDetectorCompat gestureDetector;

    public static NestedScrollView sv;

    /**
     * count_locationSimpleData is the visible subset handed to MoreListLinearAdapter and grows by
     * up to maxItemCount entries per load. locationSimpleData holds every parsed entry of the last
     * reply, and the visible entries are copied from it.
     */
    public static ArrayList<LocationSimpleData> count_locationSimpleData = new ArrayList<>();
    public static ArrayList<LocationSimpleData> locationSimpleData = new ArrayList<>();
    /**
     * Entries from popular_location_list that are flagged popular_state; shown by
     * PopularListAdapter in the horizontal strip.
     */
    public static ArrayList<LocationSimpleData> popularSimpleData = new ArrayList<>();
    /**
     * Reset to false by each refreshByMyLocation call and set to true once coordinates are
     * captured; the polling runnable stops when it sees true.
     */
    static boolean isMyLocation = false;
    /**
     * Page size for both the first page and each load-more step.
     */
    public static int maxItemCount = 20;
    /**
     * Index of the first entry in locationSimpleData not yet copied to the visible list. It rises
     * by maxItemCount per page even when fewer entries remained.
     */
    public static int curItemCount = 0;
    /**
     * True only while a delayed load-more append is pending.
     */
    public static boolean isLoadMore = false;

    /**
     * Both values are derived from the spinner labels in refresh and posted as product_category_id
     * and town. Each is reset to empty first, so a filter from the previous request does not carry
     * over.
     */
    static String product_category_id = "", township = "";
    private static GoogleMap mMap;

    ProgressBar loadmore_progress;
    TextView top_title;
    ImageView top_back, search;
    static SharedPreferences sp_login;
    /**
     * Last coordinates captured by the polling runnable and posted with every request. This is why
     * loading always goes through refreshByMyLocation before refresh.
     */
    static double cur_lat, cur_lng;
    String google_key;
    String sort, free_delivery;
    String[] ar_item = null;
    String[] ar_item2 = null;
    String cooperation = "";
    LinearLayout spinner_ll;
    LocationSimpleData[] lsd;

    /**
     * Handler and runnable of the latest refreshByMyLocation call; the runnable reposts itself
     * through these static fields.
     */
    static Handler h;
    static Runnable r;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        // activity and ctx are fields of BaseCompatActivity. The static methods below use them for
        // resources, dialogs and runOnUiThread, so they must be set before any of those run.
        activity = this;
        ctx = this;
        sp_login = getSharedPreferences("login", MODE_PRIVATE);
        google_key = getResources().getString(R.string.google_maps_key);

        TextView top_title_tv = (TextView) findViewById(R.id.top_title);
        TextView popular_title_tv = (TextView) findViewById(R.id.popular_title);
        total_count = (TextView) findViewById(R.id.total_count);
        // The same asset typeface is applied to the title, the popular heading and the count.
        Typeface tf = Typeface.createFromAsset(ctx.getAssets(), "FiraSans-Regular.ttf");
        top_title_tv.setTypeface(tf);
        popular_title_tv.setTypeface(tf);
        total_count.setTypeface(tf);

        popular_ll = (LinearLayout) findViewById(R.id.popular_ll);
        rv = (RecyclerView) findViewById(R.id.rv);
        rv_popular = (RecyclerView) findViewById(R.id.rv_popular);
        srl = (SwipeRefreshLayout) findViewById(R.id.srl);
        sv = (NestedScrollView) findViewById(R.id.sv);

        // getMapAsync calls onMapReady once the map is available, and only that path reaches the
        // GPS check and init, so all list setup waits for the map.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // When neither fine nor coarse location permission is granted, this returns before
        // CheckEnableGPS, so on this path init, the listeners and the first load are not set up.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Turns on the map's own location layer, which the polling in refreshByMyLocation reads
        // through getMyLocation; the on-map locate button is hidden.
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        CheckEnableGPS();
    }

    /**
     * Wires the views and listeners, then starts the first load through initData, setTopTitle and
     * setSpinner. CheckEnableGPS calls it, and can call it again after the user returns from
     * location settings.
     */
    public void init() {
        // getExtras() returns null when the Intent carries no extras, so the launching Intent must
        // include them. A missing "type" key gives "", which matches no case in setTopTitle and
        // leaves the title as laid out.
        type = getIntent().getExtras().getString("type", "");
        sort = "distance";

        top_back = ((ImageView) findViewById(R.id.top_back));
        top_title = ((TextView) findViewById(R.id.top_title));

        top_back.setOnClickListener(this);

        loadmore_progress = (ProgressBar) findViewById(R.id.loadmore_progress);

        llm = new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false);
        rv.setLayoutManager(llm);
        rv.setHasFixedSize(true);
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.addOnItemTouchListener(this);

        sv.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The child's height minus the viewport height is the largest scrollY possible.
                // For example, a 3000 px child in an 1800 px view gives 1200, which equals scrollY
                // only at the very bottom.
                int sv_diff_height = v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight();
                // reached the bottom of the scroll view: append the next page of items
                if (sv_diff_height == scrollY) {
                    Log.e("NestedScrollView", "Scroll Ended" + "\n" + sv.getMeasuredHeight() + ":" + sv.getBottom());
                    loadmore_progress.setVisibility(View.VISIBLE);
                    isLoadMore = true;
                    // Appends the next page after a one-second delay on the UI thread while the
                    // progress bar shows. With 45 entries and curItemCount 20, indices 20 to 39
                    // are copied and curItemCount becomes 40. The next bottom scroll copies 40 to
                    // 44 and sets 60, and later scrolls copy nothing but still add 20.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < maxItemCount; i++) {
                                if ((curItemCount + i) < locationSimpleData.size()) {
                                    count_locationSimpleData.add(locationSimpleData.get(curItemCount + i));
                                    Log.e("for_tmp", "" + (curItemCount + i) + "/" + locationSimpleData.size());
                                }
                            }
                            // An existing adapter already wraps count_locationSimpleData, so a
                            // notify is enough. ml_adapter is null from the start of refresh until
                            // the reply sets a new one, and in that case a new adapter is built on
                            // the same list.
                            if (ml_adapter != null) {
                                Log.e("mlAdapter", "Not Null");
                                ml_adapter.notifyDataSetChanged();
                            } else {
                                Log.e("mlAdapter", "is Null");
                                ml_adapter = new MoreListLinearAdapter(ctx, count_locationSimpleData);
                                rv.setAdapter(ml_adapter);
                            }
                            curItemCount += maxItemCount;

                            loadmore_progress.setVisibility(View.INVISIBLE);
                            isLoadMore = false;
                        }
                    }, 1000);
                }
            }
        });
        // Horizontal layout for the popular strip; its items are set from refresh when the reply
        // has popular entries.
        LinearLayoutManager llm2 = new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false);
        rv_popular.setLayoutManager(llm2);
        rv_popular.setHasFixedSize(true);
        rv_popular.setItemAnimator(new DefaultItemAnimator());
        rv_popular.addOnItemTouchListener(this);

        // The detector only receives events through onInterceptTouchEvent below.
        gestureDetector = new GestureDetectorCompat(this, new RecyclerViewOnGestureListener());
        // Pull-to-refresh re-reads the location and reloads with the current type and spinner
        // filters. The spinner is stopped by onItemsLoadComplete on every outcome.
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshByMyLocation(type);
            }
        });

        search = (ImageView) findViewById(R.id.search);
        search.setOnClickListener(this);

        initData();
    }

    public void CheckEnableGPS() {
        // The setting lists the enabled location providers; any non-empty value is taken to mean
        // location is on and setup proceeds.
        String provider_str = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (!provider_str.equals("")) {
            init();
        } else {
            // setCancelable(false) keeps back and outside taps from dismissing the dialog. The
            // only exits are opening settings or finishing the activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage("You must turn-on GPS to use Fenmero.\n[Settings] > [Location]\n'Turn On' and Mode is High accuracy.")
                    .setCancelable(false)
                    .setPositiveButton("Go Settings", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Request code 5959 is matched in onActivityResult, which re-runs this
                            // check when the user returns from the settings screen.
                            activity.startActivityForResult(viewIntent, 5959);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            activity.finish();
                        }
                    });

            final AlertDialog alert = builder.create();
            // The buttons and the message view exist only once the dialog is shown, so their
            // colours and typeface are applied in the show listener rather than right after
            // create.
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ctx.getResources().getColor(R.color.dark_grey));
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ctx.getResources().getColor(R.color.colorAccent));
                    TextView textView = (TextView) alert.findViewById(android.R.id.message);
                    Typeface face = Typeface.createFromAsset(ctx.getAssets(), "FiraSans-Light.ttf");
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(face);
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(face);
                    textView.setTypeface(face);
                    textView.setTextColor(Color.rgb(0, 0, 0));
                }
            });

            alert.getWindow().setBackgroundDrawableResource(R.color.white);
            alert.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code repeats the check. The dialog shows again if location is still off, and
        // init runs if it is now on.
        if (requestCode == 5959) {
            CheckEnableGPS();
        }
    }

    public void initData() {
        setTopTitle(type);
    }

    /**
     * A type outside the four cases leaves the title unchanged. Favorites also hide the popular
     * strip here, and refresh hides it again when the reply arrives.
     */
    public void setTopTitle(final String str) {
        switch (str) {
            case "restaurant":
                top_title.setText("Delivery Restaurant");
                break;
            case "membership":
                top_title.setText("Membership Benefit");
                break;
            case "general":
                top_title.setText("General Food");
                break;
            case "favorite":
                popular_ll.setVisibility(View.GONE);
                top_title.setText("Favorites");
                break;
        }

        setSpinner(str);
    }

    public void setSpinner(final String str) {
        spinner_ll = (LinearLayout) findViewById(R.id.spinner_ll);
        item_spinner = (LinearLayout) findViewById(R.id.item_spinner);
        spinner_tv = (TextView) findViewById(R.id.spinner_tv);
        item_spinner2 = (LinearLayout) findViewById(R.id.item_spinner2);
        spinner_tv2 = (TextView) findViewById(R.id.spinner_tv2);

        // Favorites take no category or township filter, so the filter row and the search icon are
        // hidden.
        if (str.equals("favorite")) {
            spinner_ll.setVisibility(View.GONE);
            search.setVisibility(View.INVISIBLE);
            refreshByMyLocation(str);
        } else {
            // Every filtered type shares the township list, while the category list depends on the
            // type. Membership loads no category list, so ar_item keeps its earlier value, null on
            // the first run, and the two click handlers below, which both test ar_item, then do
            // nothing.
            Resources res = ctx.getResources();
            ar_item2 = res.getStringArray(R.array.spinner_township);
            switch (str) {
                case "restaurant":
                    ar_item = res.getStringArray(R.array.spinner_filter_restaurant);
                    break;
                case "general":
                    ar_item = res.getStringArray(R.array.spinner_filter_general);
                    break;
                case "membership":
                    break;
            }

            item_spinner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ar_item != null) {
                        CategoryDialog categoryDialog = new CategoryDialog(activity, ctx, str, spinner_tv.getText().toString(), ar_item);
                        categoryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        categoryDialog.show();
                    }
                }
            });
            item_spinner2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ar_item != null) {
                        TownshipDialog townshipDialog = new TownshipDialog(activity, ctx, spinner_tv2.getText().toString(), ar_item2);
                        townshipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        townshipDialog.show();
                    }
                }
            });
        }

        refreshByMyLocation(str);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one. The callers here are UI-thread listeners and the setup chain, and the first
     * poll runs 300 ms after the call.
     */
    public static void refreshByMyLocation(final String str) {
        isMyLocation = false;
        h = new Handler();
        // polls until the map reports a location, then loads the list
        r = new Runnable() {
            @Override
            public void run() {
                if (!isMyLocation) {
                    if (mMap != null) {
                        // When the location permissions are missing, the runnable returns without
                        // reposting, which ends the poll, and no refresh follows.
                        if (ActivityCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                && ActivityCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        mMap.setMyLocationEnabled(true);
                        // Until the map exists and its location layer has a fix, the runnable
                        // reposts itself every 10 ms, with no limit on the number of attempts.
                        if (null != mMap.getMyLocation()) {
                            // When the test_location string resource is "true", the test_lat and
                            // test_lng resources replace the real fix. Double.valueOf throws
                            // NumberFormatException if either does not parse.
                            if (ctx.getResources().getString(R.string.test_location).equals("true")) {
                                double tmp_lat = Double.valueOf(ctx.getResources().getString(R.string.test_lat));
                                double tmp_lng = Double.valueOf(ctx.getResources().getString(R.string.test_lng));
                                cur_lat = tmp_lat;
                                cur_lng = tmp_lng;
                            } else {
                                cur_lat = mMap.getMyLocation().getLatitude();
                                cur_lng = mMap.getMyLocation().getLongitude();
                            }

                            // Set before refresh, so a copy of the runnable that is still queued
                            // sees true and only removes callbacks.
                            isMyLocation = true;
                            refresh(str);
                        } else {
                            h.postDelayed(r, 10);
                        }
                    } else {
                        h.postDelayed(r, 10);
                    }
                } else {
                    h.removeCallbacks(r);
                }
            }
        };
        h.postDelayed(r, 300);
    }

    /**
     * Clears the old results, builds one form POST from the type and the spinner labels, and fills
     * both lists from the JSON reply. It touches views directly, so it must run on the UI thread.
     */
    public static void refresh(final String str) {
        total_count.setText("");

        startBaseLoading();

        // With ml_adapter null, a load-more that fires before the new reply arrives builds a fresh
        // adapter rather than notifying the old one.
        if (ml_adapter != null) {
            ml_adapter = null;
        }
        // The lists are cleared in place because the adapters hold these same ArrayList instances,
        // so the lists that show them are told of the change.
        if (count_locationSimpleData != null) {
            count_locationSimpleData.clear();
        }
        if (locationSimpleData != null) {
            locationSimpleData.clear();
        }
        if (popularSimpleData != null) {
            popularSimpleData.clear();
        }
        if (rv.getAdapter() != null) {
            rv.getAdapter().notifyDataSetChanged();
        }
        if (rv_popular.getAdapter() != null) {
            rv_popular.getAdapter().notifyDataSetChanged();
        }

        OkHttpClient new_client = new OkHttpClient();
        // The server base URL comes from a string resource, and each endpoint path is appended to
        // it.
        String url = ctx.getResources().getString(R.string.server);

        Request request = null;
        // For favorites, no stored user_id means no request is built. The null check below then
        // skips the network call, so neither callback runs and the loading is stopped there.
        if (str.equals("favorite")) {
            String user_id = sp_login.getString("user_id", "");
            if (!user_id.equals("")) {
                FormBody favorite_body = new FormBody.Builder()
                        .add("user_id", user_id)
                        .add("cur_lat", String.valueOf(cur_lat))
                        .add("cur_lng", String.valueOf(cur_lng))
                        .build();

                request = new Request.Builder()
                        .url(url + "favorites/getFavoriteListByUserId")
                        .post(favorite_body).build();
            }
        } else {
            // restaurant maps to 1 and membership to 2. general and any other type fall to the
            // default of 1.
            int tmp_location_type_id = 0;
            switch (str) {
                case "restaurant":
                    tmp_location_type_id = 1;
                    break;
                case "membership":
                    tmp_location_type_id = 2;
                    break;
                default:
                    tmp_location_type_id = 1;
                    break;
            }
            // A category label reaches its posted id through two tables: the first switch turns
            // the spinner text into category_num, and the second turns that into
            // product_category_id. For example, "Asian Fusion" gives 3 and then "13", and
            // "Butcher's Shop" gives 36 and then "37". Text that matches no label keeps -1 and
            // falls to the default, an empty id.
            product_category_id = "";
            int category_num = -1;
            switch (spinner_tv.getText().toString()) {
                case "ALL":
                case "ALL TYPE":
                    category_num = 0;
                    break;
                case "FREE DELIVERY":
                    category_num = 2;
                    break;
                case "Asian Fusion":
                    category_num = 3;
                    break;
                case "Western":
                    category_num = 4;
                    break;
                case "Italian":
                    category_num = 5;
                    break;
                case "European":
                    category_num = 14;
                    break;
                case "Myanmar":
                    category_num = 6;
                    break;
                case "Korean":
                    category_num = 7;
                    break;
                case "Chinese":
                    category_num = 8;
                    break;
                case "Japanese":
                    category_num = 9;
                    break;
                case "Thai":
                    category_num = 10;
                    break;
                case "Indian":
                    category_num = 11;
                    break;
                case "Mexican":
                    category_num = 12;
                    break;
                case "French":
                    category_num = 13;
                    break;
                case "Vegetable":
                    category_num = 15;
                    break;
                case "Cafe":
                    category_num = 16;
                    break;
                case "Bakery":
                    category_num = 17;
                    break;
                case "Dessert":
                    category_num = 18;
                    break;
                case "Fast Food":
                    category_num = 19;
                    break;
                case "Pizza":
                    category_num = 20;
                    break;
                case "Burger":
                    category_num = 22;
                    break;
                case "Chicken":
                    category_num = 21;
                    break;
                case "Bar":
                    category_num = 23;
                    break;
                case "World Food & ETC":
                    category_num = 24;
                    break;
                case "Fruits":
                    category_num = 25;
                    break;
                case "Fresh":
                    category_num = 26;
                    break;
                case "Food":
                    category_num = 27;
                    break;
                case "Beverage":
                    category_num = 28;
                    break;
                case "Home Made":
                    category_num = 29;
                    break;
                case "Side Dish":
                    category_num = 30;
                    break;
                case "Organic":
                    category_num = 31;
                    break;
                case "Food Commodity":
                    category_num = 32;
                    break;
                case "Daily Supplies":
                    category_num = 33;
                    break;
                case "Snack":
                    category_num = 34;
                    break;
                case "Other":
                    category_num = 35;
                    break;
                case "Butcher's Shop":
                    category_num = 36;
                    break;
                case "Wine":
                    category_num = 37;
                    break;
            }
            // The ALL labels and FREE DELIVERY post an empty id, so they do not narrow by
            // category. FREE DELIVERY is expressed through the free_delivery field instead.
            switch (category_num) {
                case 0:
                    product_category_id = "";
                    break;
                case 1:
                    product_category_id = "";
                    break;
                case 2:
                    product_category_id = "";
                    break;
                case 3:
                    product_category_id = "13";
                    break;
                case 4:
                    product_category_id = "7";
                    break;
                case 5:
                    product_category_id = "15";
                    break;
                case 6:
                    product_category_id = "1";
                    break;
                case 7:
                    product_category_id = "2";
                    break;
                case 8:
                    product_category_id = "3";
                    break;
                case 9:
                    product_category_id = "4";
                    break;
                case 10:
                    product_category_id = "5";
                    break;
                case 11:
                    product_category_id = "8";
                    break;
                case 12:
                    product_category_id = "16";
                    break;
                case 13:
                    product_category_id = "17";
                    break;
                case 14:
                    product_category_id = "6";
                    break;
                case 15:
                    product_category_id = "24";
                    break;
                case 16:
                    product_category_id = "9";
                    break;
                case 17:
                    product_category_id = "11";
                    break;
                case 18:
                    product_category_id = "18";
                    break;
                case 19:
                    product_category_id = "19";
                    break;
                case 20:
                    product_category_id = "10";
                    break;
                case 21:
                    product_category_id = "21";
                    break;
                case 22:
                    product_category_id = "22";
                    break;
                case 23:
                    product_category_id = "23";
                    break;
                case 24:
                    product_category_id = "12";
                    break;
                case 25:
                    product_category_id = "25";
                    break;
                case 26:
                    product_category_id = "26";
                    break;
                case 27:
                    product_category_id = "27";
                    break;
                case 28:
                    product_category_id = "28";
                    break;
                case 29:
                    product_category_id = "29";
                    break;
                case 30:
                    product_category_id = "30";
                    break;
                case 31:
                    product_category_id = "31";
                    break;
                case 32:
                    product_category_id = "32";
                    break;
                case 33:
                    product_category_id = "33";
                    break;
                case 34:
                    product_category_id = "34";
                    break;
                case 35:
                    product_category_id = "35";
                    break;
                case 36:
                    product_category_id = "37";
                    break;
                case 37:
                    product_category_id = "38";
                    break;
                default:
                    product_category_id = "";
                    break;
            }

            township = "";
            // Either ALL label sends an empty town. Any other label is posted as the town exactly
            // as displayed.
            if (spinner_tv2.getText().toString().equals("ALL") || spinner_tv2.getText().toString().equals("ALL AREA(TOWNSHIP)")) {
                township = "";
            } else {
                township = "" + spinner_tv2.getText().toString();
            }

            String tmp_free_deli = "";
            // free_delivery is "true" only for the FREE DELIVERY label and empty otherwise.
            if (spinner_tv.getText().toString().equals("FREE DELIVERY")) {
                tmp_free_deli = "true";
            } else {
                tmp_free_deli = "";
            }

            // Asks for entries from offset 0 with limit 500 in a single reply. Screen paging is
            // done locally from locationSimpleData, not by further requests.
            FormBody body = new FormBody.Builder()
                    .add("offset", "0")
                    .add("limit", "500")
                    .add("subject", "")
                    .add("location_type_id", "" + tmp_location_type_id)
                    .add("town", township)
                    .add("order_type", "distance")
                    .add("cur_lat", String.valueOf(cur_lat))
                    .add("cur_lng", String.valueOf(cur_lng))
                    .add("active_state", "true")
                    .add("cooperation_state", "")
                    .add("min_order_price", "")
                    .add("free_delivery", tmp_free_deli)
                    .add("product_category_id", "" + product_category_id)
                    .build();

            // Only in test-location mode, this logs a query-string rendering of the request for
            // inspection; the real call is a POST of the form body.
            if (ctx.getResources().getString(R.string.test_location).equals("true")) {
                Log.d("MoreList_request", "" + (url + "locations/getLocationList?offset=0&limit=500&subject=&location_type_id=" + tmp_location_type_id + "&town=&order_type=distance&cur_lat=" + cur_lat + "&cur_lng=" + cur_lng + "&active_state=true&cooperation_state=&min_order_price=&free_delivery=&product_category_id=" + product_category_id));
            }

            request = new Request.Builder()
                    .url(url + "locations/getLocationList")
                    .post(body).build();
        }

        if (request != null) {
            // enqueue runs the call asynchronously and delivers both callbacks off the UI thread,
            // so every view update below is wrapped in runOnUiThread.
            new_client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    activity.runOnUiThread(new Runnable() {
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
                        // The body is read and parsed on the worker thread. Only the parsed object
                        // and the result flag cross to the UI thread.
                        String str_res = response.body().string();
                        if (ctx.getResources().getString(R.string.test_location).equals("true")) {
                            Log.d("str_res", "" + str_res);
                        }
                        final JSONObject jobj = new JSONObject(str_res);
                        final String result = jobj.getString("result");
                        // The msg value is unused, but getString throws JSONException when the key
                        // is missing, which sends such a reply to the catch below rather than to
                        // the UI update.
                        jobj.getString("msg");

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only a result equal to "true" fills the lists; any other value
                                // takes the empty-result branch.
                                if (result.equals("true")) {
                                    stopBaseLoading();
                                    onItemsLoadComplete();
                                    // A JSONException in this block, such as one entry missing a
                                    // field, stops parsing at that entry. Entries already added
                                    // stay in locationSimpleData, but no page is copied and no new
                                    // adapter is set, and loading was already stopped above.
                                    try {
                                        final JSONArray arr = jobj.getJSONArray("location_list");
                                        LocationSimpleData lsd;
                                        switch (str) {
                                            case "restaurant":
                                                total_count.setText("TOTAL " + arr.length() + " RESTAURANTS");
                                                break;
                                            case "membership":
                                                break;
                                            case "general":
                                                total_count.setText("TOTAL " + arr.length() + " STORES");
                                                break;
                                            case "favorite":
                                                total_count.setText("TOTAL " + arr.length() + " FAVORITES");
                                                break;
                                        }

                                        // Every field is read before the coordinate test, so an
                                        // entry with an empty lat or lng is skipped only after all
                                        // its keys were found.
                                        for (int i = 0; i < arr.length(); i++) {
                                            JSONObject location_obj = arr.getJSONObject(i);
                                            int location_id = location_obj.getInt("location_id");
                                            String subject = location_obj.getString("subject");
                                            String product_category_name = location_obj.getString("product_category_name");
                                            String main_photo = location_obj.getString("main_photo");
                                            int reg_state = location_obj.getInt("reg_state");
                                            boolean cooperation_state = location_obj.getBoolean("cooperation_state");
                                            boolean active_state = location_obj.getBoolean("active_state");
                                            String description = location_obj.getString("description");
                                            String s_description = location_obj.getString("s_description");
                                            String weekday_start_time = location_obj.getString("weekday_start_time");
                                            String weekday_end_time = location_obj.getString("weekday_end_time");
                                            String weekend_start_time = location_obj.getString("weekend_start_time");
                                            String weekend_end_time = location_obj.getString("weekend_end_time");
                                            String lat_str = location_obj.getString("lat");
                                            String lng_str = location_obj.getString("lng");
                                            double distance = Double.valueOf(location_obj.getString("distance"));
                                            String created = location_obj.getString("created");
                                            String avg_rating_str = location_obj.getString("avg_rating");
                                            float avg_rating = 0;
                                            // A rating that reads as the text "null" becomes 0;
                                            // any other value must parse as a float.
                                            if (avg_rating_str.equals("null")) {
                                                avg_rating = 0;
                                            } else {
                                                avg_rating = Float.valueOf(location_obj.getString("avg_rating"));
                                            }
                                            int min_order_price = location_obj.getInt("min_order_price");
                                            boolean popular_state = location_obj.getBoolean("popular_state");
                                            String popular_description = location_obj.getString("popular_description");
                                            String popular_s_description = location_obj.getString("popular_s_description");
                                            int popular_number = location_obj.getInt("popular_number");

                                            if (lat_str.equals("") || lng_str.equals("")) {
                                                continue;
                                            }

                                            double lat = Double.valueOf(lat_str);
                                            double lng = Double.valueOf(lng_str);

                                            lsd = new LocationSimpleData(location_id, subject, product_category_name, main_photo, reg_state, cooperation_state, active_state, description, s_description, weekday_start_time, weekday_end_time, weekend_start_time, weekend_end_time, lat, lng, distance, min_order_price, created, avg_rating, popular_state, popular_description, popular_s_description, popular_number);
                                            locationSimpleData.add(lsd);

                                        }

                                        JSONArray arr2;
                                        // Favorites never read popular_location_list. Other types
                                        // need the key, and an empty array hides the strip.
                                        if (str.equals("favorite")) {
                                            popular_ll.setVisibility(View.GONE);
                                        } else {
                                            arr2 = jobj.getJSONArray("popular_location_list");
                                            if (arr2.length() < 1) {
                                                popular_ll.setVisibility(View.GONE);
                                            } else {
                                                popular_ll.setVisibility(View.VISIBLE);
                                                for (int i = 0; i < arr2.length(); i++) {
                                                    JSONObject location_obj = arr2.getJSONObject(i);
                                                    int location_id = location_obj.getInt("location_id");
                                                    String subject = location_obj.getString("subject");
                                                    String product_category_name = location_obj.getString("product_category_name");
                                                    String main_photo = location_obj.getString("main_photo");
                                                    int reg_state = location_obj.getInt("reg_state");
                                                    boolean cooperation_state = location_obj.getBoolean("cooperation_state");
                                                    boolean active_state = location_obj.getBoolean("active_state");
                                                    String description = location_obj.getString("description");
                                                    String s_description = location_obj.getString("s_description");
                                                    String weekday_start_time = location_obj.getString("weekday_start_time");
                                                    String weekday_end_time = location_obj.getString("weekday_end_time");
                                                    String weekend_start_time = location_obj.getString("weekend_start_time");
                                                    String weekend_end_time = location_obj.getString("weekend_end_time");
                                                    String lat_str = location_obj.getString("lat");
                                                    String lng_str = location_obj.getString("lng");
                                                    double distance = Double.valueOf(location_obj.getString("distance"));
                                                    String created = location_obj.getString("created");
                                                    String avg_rating_str = location_obj.getString("avg_rating");
                                                    float avg_rating = 0;
                                                    if (avg_rating_str.equals("null")) {
                                                        avg_rating = 0;
                                                    } else {
                                                        avg_rating = Float.valueOf(location_obj.getString("avg_rating"));
                                                    }
                                                    int min_order_price = location_obj.getInt("min_order_price");
                                                    boolean popular_state = location_obj.getBoolean("popular_state");
                                                    String popular_description = location_obj.getString("popular_description");
                                                    String popular_s_description = location_obj.getString("popular_s_description");
                                                    int popular_number = location_obj.getInt("popular_number");

                                                    if (lat_str.equals("") || lng_str.equals("")) {
                                                        continue;
                                                    }

                                                    double lat = Double.valueOf(lat_str);
                                                    double lng = Double.valueOf(lng_str);

                                                    // Only entries flagged popular_state are added, so
                                                    // the strip is made visible above even if no entry
                                                    // in the array is flagged.
                                                    if (popular_state) {
                                                        lsd = new LocationSimpleData(location_id, subject, product_category_name, main_photo, reg_state, cooperation_state, active_state, description, s_description, weekday_start_time, weekday_end_time, weekend_start_time, weekend_end_time, lat, lng, distance, min_order_price, created, avg_rating, popular_state, popular_description, popular_s_description, popular_number);
                                                        popularSimpleData.add(lsd);
                                                    }
                                                }

                                                // A new adapter is built on popularSimpleData for
                                                // each reply, replacing the one from the previous
                                                // load.
                                                pl_adapter = new PopularListAdapter(ctx, popularSimpleData);
                                                rv_popular.setAdapter(pl_adapter);
                                            }
                                        }

                                        // Copies the first page. With 7 entries all 7 are copied,
                                        // and with 45 only indices 0 to 19 are.
                                        for (int i = 0; i < maxItemCount; i++) {
                                            if (i < locationSimpleData.size()) {
                                                count_locationSimpleData.add(locationSimpleData.get(i));
                                            }
                                        }
                                        rv.setVisibility(View.VISIBLE);
                                        ml_adapter = new MoreListLinearAdapter(ctx, count_locationSimpleData);
                                        rv.setAdapter(ml_adapter);

                                        // Set to maxItemCount even when fewer entries exist. The
                                        // size check in the load-more loop keeps later appends
                                        // from reading past the end.
                                        curItemCount = maxItemCount;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // The list and the strip are hidden, and the count shows zero
                                    // for the type; membership shows no count.
                                    rv.setVisibility(View.GONE);
                                    stopBaseLoading();
                                    onItemsLoadComplete();
                                    popular_ll.setVisibility(View.GONE);
                                    Toast.makeText(ctx, "0 Restaurant Found.", Toast.LENGTH_SHORT).show();
                                    switch (str) {
                                        case "restaurant":
                                            total_count.setText("TOTAL 0 RESTAURANTS");
                                            break;
                                        case "membership":
                                            break;
                                        case "general":
                                            total_count.setText("TOTAL 0 STORES");
                                            break;
                                        case "favorite":
                                            total_count.setText("TOTAL 0 FAVORITES");
                                            break;
                                    }
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // These failures happen on the worker thread. stopBaseLoading is called
                        // there with the activity and the exception, while onItemsLoadComplete is
                        // posted to the UI thread because it touches the SwipeRefreshLayout.
                        stopBaseLoading(activity, e);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onItemsLoadComplete();
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        stopBaseLoading(activity, e);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onItemsLoadComplete();
                            }
                        });
                    }
                }
            });
        } else {
            onItemsLoadComplete();
        }
    }

    /**
     * Called at the end of every load path, so the pull-to-refresh spinner always stops. The base
     * loading indicator is stopped here only if isAnim shows it is still running.
     */
    public static void onItemsLoadComplete() {
        srl.setRefreshing(false);

        if (isAnim) {
            stopBaseLoading();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while isAnim is set, so back and search do nothing during a load.
        if (!isAnim) {
            switch (v.getId()) {
                case R.id.top_back:
                    finish();
                    break;
                case R.id.search:
                    Intent search_i = new Intent(ctx, SearchActivity.class);
                    startActivity(search_i);
                    break;
            }
        }
    }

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

    /**
     * Both overrides only call the default implementation.
     */
    private class RecyclerViewOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }

        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }
    }

    /**
     * Updates the category label that refresh reads, then reloads with the stored type after
     * re-reading the location.
     */
    public static void setCategory(String category) {
        spinner_tv.setText("" + category);
        refreshByMyLocation(type);
    }

    /**
     * Updates the township label that refresh reads for the town field, then reloads with the
     * stored type after re-reading the location.
     */
    public static void setTownship(String township) {
        spinner_tv2.setText("" + township);
        refreshByMyLocation(type);
    }
}
