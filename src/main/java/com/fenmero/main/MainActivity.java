/*
 * Runs the home screen: a drawer menu, a pager of slide banners with a popup banner, shortcut
 * tiles, and a map that can be shown or hidden and is filled with location markers fetched for its
 * visible area. Startup runs onCreate, then CheckEnableGPS, which calls init only once location
 * providers are on; init wires the views, fetches banners and, after short delays, loads the
 * signed-in user's profile. Server calls share one shape: a Handler posts the work, OkHttp
 * enqueues a POST, the JSON reply is parsed on the network thread, and the result is applied on
 * the UI thread through runOnUiThread. Static members (mMap, sp_login, und and the activity and
 * ctx fields assigned in onCreate) let static helpers such as onHeader, goOrderList and
 * updateUserNumber act on the live screen, so those helpers only work after onCreate has run.
 */
package com.fenmero.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.fenmero.BaseCompatActivity;
import com.fenmero.R;
import com.fenmero.library.MyanmarTime;
import com.fenmero.library.ZoomLevelConverter;
import com.fenmero.main.adapter.DrawerAdapter;
import com.fenmero.model.BannerData;
import com.fenmero.model.OverlayData;
import com.fenmero.order.OrderListActivity;
import com.fenmero.partners.PartnersActivity;
import com.fenmero.rider.DeliveryListActivity;
import com.fenmero.rider.RiderActivity;
import com.fenmero.shop.DetailActivity;
import com.fenmero.shop.MoreActivity;
import com.fenmero.user.MyCardActivity;
import com.fenmero.user.ProfileActivity;
import com.fenmero.user.UserNumberDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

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
 * Serves as its own listener: onMapReady receives the map, onClick handles the tiles and map
 * buttons, onTouch tracks a finger on the map view, and onMarkerClick handles marker taps.
 */
public class MainActivity extends BaseCompatActivity implements OnMapReadyCallback, View.OnClickListener, View.OnTouchListener, GoogleMap.OnMarkerClickListener {

    /**
     * Stays null until setToolbar runs; init checks it to decide whether the drawer still needs
     * building.
     */
    private ListView mDrawerList;
    public com.bumptech.glide.RequestManager mGlideRequestManager;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    RelativeLayout restaurant,mycard,benefit;
    RelativeLayout show_map,map_rl;
    /**
     * Corners of the visible map region, written by getOverlay on the UI thread and read by its
     * delayed runnable when it builds the request body.
     */
    LatLng geo_ne, geo_sw;

    ImageView profile_iv,gotome;
    TextView tv_profile_name;

    Toolbar toolbar;

    Handler h;
    Runnable r;

    /**
     * Result of ZoomLevelConverter.GtoD on the camera zoom, refreshed on each camera change while
     * the map is not touched; onMarkerClick compares it with 8.
     */
    int zoom_level;
    /**
     * Every banner from the latest getBanner reply; cleared when each fetch starts and then split
     * by setAdv.
     */
    ArrayList<BannerData> banners = new ArrayList<>();
    /**
     * Drawer row marked as checked each time the list is built.
     */
    int mCurrentSelectedPosition = 0;

    public static String main_photo = "";
    /**
     * The "login" preferences, static so static helpers can read user_id and user_grade; assigned
     * in onCreate and again in goDeliveryList.
     */
    static SharedPreferences sp_login;
    /**
     * Set by getUserInfo from the reply, with every occurrence of the R.string.slash text removed.
     */
    public static String profile_photo_url = "";
    public static String register_type = "";



    /**
     * Both lists are final, so the null checks in setAdv always pass; setAdv clears and refills
     * them on each call, and the pager reads slide_banner by position.
     */
    final ArrayList<BannerData> slide_banner = new ArrayList<>();
    final ArrayList<BannerData> pop_banner = new ArrayList<>();

    ArrayList<OverlayData> al_marker = new ArrayList<>();


    /**
     * False until the first show_map tap; gates a one-time camera move.
     */
    boolean isFirstMap;
    /**
     * True between ACTION_DOWN and ACTION_UP on the map view while the map is visible; while true,
     * camera changes do not reload markers.
     */
    boolean isMapTouched = false;
    boolean isFood;

    TextView hide_map;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // ctx and activity must be set before CheckEnableGPS, because it and init use them for
        // resources, dialogs and the Glide manager.
        activity = this;
        ctx = this;
        sp_login = getSharedPreferences("login", Context.MODE_PRIVATE);
        // The pager's slide images load through this manager.
        mGlideRequestManager = Glide.with(ctx);

        isFirstMap = false;

        // If location providers are off, this shows a dialog and init waits until onActivityResult
        // rechecks, so view fields such as map_rl stay null until then.
        CheckEnableGPS();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady arrives later on the main thread; until then mMap holds null or whatever an
        // earlier instance stored, since it is static.
        mapFragment.getMapAsync(this);
        // Touches on the map fragment's view go to onTouch, which sets isMapTouched.
        mapFragment.getView().setOnTouchListener(this);


        // The test_location resource equal to "true" turns on this toast and the debug logging
        // throughout the class.
        if(ctx.getResources().getString(R.string.test_location).equals("true")){
            Toast.makeText(ctx, "This is Test Version", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs only from CheckEnableGPS when providers are enabled, and runs again if a later recheck
     * passes.
     */
    public void init(){
        final Typeface fira_regular = Typeface.createFromAsset(getAssets(), "FiraSans-Regular.ttf");



        show_map = (RelativeLayout) findViewById(R.id.show_map);
        hide_map = (TextView)findViewById(R.id.hide_map);
        map_rl = (RelativeLayout)findViewById(R.id.map_rl);
        gotome = (ImageView)findViewById(R.id.gotome);

        restaurant = (RelativeLayout) findViewById(R.id.restaurant);
        mycard = (RelativeLayout)findViewById(R.id.mycard);
        mycard.setOnClickListener(this);
        benefit = (RelativeLayout)findViewById(R.id.benefit);
        benefit.setOnClickListener(this);


        isFood = true;

        show_map.setOnClickListener(this);
        hide_map.setOnClickListener(this);
        restaurant.setOnClickListener(this);
        gotome.setOnClickListener(this);

        // Banners are requested before the drawer is built; the reply arrives asynchronously and
        // fills the pager through setAdv.
        getBanner();

        // Builds the drawer only when it has not been built yet; onPostCreate calls setToolbar
        // again regardless.
        if (mDrawerList == null) {
            setToolbar();
        }

        new MyanmarTime().getRunningTime(ctx);

        // Runs after 100 ms; getUserInfo then waits a further 500 ms before sending its request.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                getUserInfo();
                // A launch intent whose "location_id" extra is a numeric string opens that
                // location. Any other intent, such as a link without an id, opens nothing.
                if(getIntent() != null && getIntent().getExtras() != null && ("" + getIntent().getExtras().getString("location_id")).matches("\\d+")){
                    Intent i = new Intent(ctx, DetailActivity.class);
                    // For an extra of "42", Integer.valueOf gives 42, passed on as the int extra
                    // "id". A missing extra becomes the text "null" through the string
                    // concatenation and fails the \d+ pattern.
                    i.putExtra("id", Integer.valueOf(getIntent().getExtras().getString("location_id")));
                    startActivity(i);
                }


            }
        },100);
    }


    /**
     * Builds the drawer rows from the user grade stored at call time, so a grade that getUserInfo
     * saves later is reflected only when the list is built again.
     */
    public void setToolbar() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.drawer);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        //Drawer menu list
        final ArrayList<String> arrlist = new ArrayList<>();
        arrlist.add("Menu1");
        arrlist.add("Menu2");
        arrlist.add("Menu3");
        arrlist.add("Menu4");
        arrlist.add("Menu5");
        // An unset grade falls back to "consumer". Only other grades get the sixth row, which is
        // index 5 in the click handler below.
        String type = sp_login.getString("user_grade", "consumer");
        if(!type.equals("consumer")){
            arrlist.add("Menu6");
        }


        mDrawerList.setAdapter(new DrawerAdapter(ctx, arrlist));
        // mCurrentSelectedPosition is 0, so the first row is marked checked.
        mDrawerList.setItemChecked(mCurrentSelectedPosition, true);

        // Title is cleared so only the toolbar's own layout shows; home button enabled lets the
        // toggle open the drawer.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(null);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Both callbacks refresh the options menu; opening also calls getUserInfo, which shows
        // loading and, on a "false" result, logs the user out.
        mDrawerToggle = new ActionBarDrawerToggle(activity, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }


            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
                getUserInfo();
            }
        };

        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long _id) {

                // Positions follow the order of arrlist: 0 only closes the drawer, 1 opens
                // favorites through onHeader, 2 orders, 3 promotions, 4 the dialer, 5 the
                // grade-specific screen. Each case closes the drawer after starting its screen.
                switch (position) {
                    case 0:
                        if (mDrawerLayout != null) {
                            mDrawerLayout.closeDrawer(Gravity.LEFT);
                        }
                        break;
                    case 1:
                        onHeader("favorite");
                        if (mDrawerLayout != null) {
                            mDrawerLayout.closeDrawer(Gravity.LEFT);
                        }
                        break;
                    case 2:
                        startActivity(new Intent(ctx, OrderListActivity.class));
                        if (mDrawerLayout != null) {
                            mDrawerLayout.closeDrawer(Gravity.LEFT);
                        }
                        break;
                    case 3:
                        startActivity(new Intent(ctx, PromotionActivity.class));
                        if (mDrawerLayout != null) {
                            mDrawerLayout.closeDrawer(Gravity.LEFT);
                        }
                        break;
                    case 4:
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call, so no call permission is needed.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("tel://0900000000"));
                        startActivity(intent);
                        if (mDrawerLayout != null) {
                            mDrawerLayout.closeDrawer(Gravity.LEFT);
                        }
                        break;
                    case 5:
                        // The grade is read again at tap time and can differ from the grade used
                        // when the rows were built.
                        String type = sp_login.getString("user_grade", "consumer");
                        if (!type.equals("consumer")) {
                            if (type.equals("partners")) {
                                startActivity(new Intent(ctx, PartnersActivity.class));
                            }
                            else if (type.equals("rider")) {
                                // Of the non-consumer grades, "partners" and "rider" start an
                                // activity here. Any other grade just closes the drawer.
                                startActivity(new Intent(ctx, RiderActivity.class));
                            }
                        }
                        if (mDrawerLayout != null) {
                            mDrawerLayout.closeDrawer(Gravity.LEFT);
                        }
                        break;
                    default:
                        break;
                }


            }
        });

        // The toggle must be registered as the drawer listener so its open and close callbacks
        // fire; syncState matches the icon to the drawer's current state.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        // ListView.getChildAt returns only rows already laid out, so on the first build it is
        // usually null and profile_iv stays unset.
        if (mDrawerList.getChildAt(0) != null) {

            profile_iv = (ImageView) mDrawerList.getChildAt(0).findViewById(R.id.profile_iv);
        }
    }


    /**
     * Shows loading, then after 100 ms posts a fixed message to the test/push endpoint and toasts
     * the server's "msg" whether the result is "true" or not.
     */
    public void push() {
        startBaseLoading();
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                final String api_key = getResources().getString(R.string.fcm_api_key);


                OkHttpClient client = new OkHttpClient();
                FormBody body = new FormBody.Builder()
                        .add("message", "Test Success")
                        .build();

                String server = getResources().getString(R.string.server);

                Request request = new Request.Builder().url(server + "test/push").post(body).build();


                if (getResources().getString(R.string.test_location).equals("true")) {
                }

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            public void run() {

                                stopBaseLoading();
                                Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            // An OkHttp response body can be read only once, so the text is kept
                            // in str_res for both logging and parsing.
                            final String str_res = response.body().string();

                            if (getResources().getString(R.string.test_location).equals("true")) {
                                Log.d("push_response", "" + str_res);
                            }

                            // The reply must carry "result" and "msg"; if either is missing,
                            // getString throws JSONException and the catch below passes the error
                            // to stopBaseLoading.
                            final JSONObject jobj = new JSONObject(str_res);
                            final String result = jobj.getString("result");
                            final String msg = jobj.getString("msg");
                            MainActivity.this.runOnUiThread(new Runnable() {
                                public void run() {


                                    stopBaseLoading();

                                    if (result.equals("true")) {
                                        Toast.makeText(ctx, "" + msg, Toast.LENGTH_SHORT).show();

                                    } else {
                                        Toast.makeText(ctx, "" + msg, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                        } catch (IOException e) {
                            e.printStackTrace();
                            stopBaseLoading(MainActivity.this, e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopBaseLoading(MainActivity.this, e);
                        }
                    }
                });
            }
        }, 100);
    }

    /**
     * Fetches all banners; an empty form body is still sent so the request goes out as a POST.
     */
    public void getBanner() {
        // banners is cleared before the request, so a failed request leaves it empty while the
        // pager keeps its previous adapter.
        if (banners != null) {
            banners.clear();
        }


        Handler h;
        h = new Handler();
        // The Handler runs this on the main thread; enqueue keeps the network call off it, and the
        // callbacks below run on an OkHttp worker thread, which is why UI work goes through
        // runOnUiThread.
        h.post(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                FormBody body = new FormBody.Builder()
                        .build();
                final String server = getResources().getString(R.string.server);
                Request request = new Request.Builder().url(server + "banners/getAllBanners").post(body).build();


                if (getResources().getString(R.string.test_location).equals("true")) {
                    Log.d("banner_request",server+"banners/getAllBanners");
                }

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            String str_res = response.body().string();

                            if (getResources().getString(R.string.test_location).equals("true")) {
                                Log.d("str_res", "" + str_res);
                            }

                            // A reply missing "result" or "msg" throws here; the catch only prints
                            // it, so neither a toast nor setAdv runs.
                            final JSONObject jobj = new JSONObject(str_res);
                            final String result = jobj.getString("result");
                            String msg = jobj.getString("msg");
                            MainActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    // Any result other than "true" is ignored without a message.
                                    if (result.equals("true")) {
                                        try {
                                            JSONArray jarr_banners = jobj.getJSONArray("banners");

                                            for (int i = 0; i < jarr_banners.length(); i++) {


                                                JSONObject jobj_banners = jarr_banners.getJSONObject(i);
                                                int banner_id = jobj_banners.getInt("banner_id");
                                                String img = jobj_banners.getString("img");
                                                String banner_type = jobj_banners.getString("banner_type");
                                                String link_url = "";
                                                int location_id = 0;
                                                // Only "slide" and "pop" read location_id and
                                                // link_url; any other type keeps "" and 0, and
                                                // setAdv later drops it because it matches neither
                                                // list.
                                                switch (banner_type) {
                                                    case "slide":
                                                        location_id = jobj_banners.getInt("location_id");
                                                        link_url = jobj_banners.getString("link_url");
                                                        break;
                                                    case "pop":
                                                        location_id = jobj_banners.getInt("location_id");
                                                        link_url = jobj_banners.getString("link_url");
                                                        break;
                                                }


                                                banners.add(new BannerData(banner_id, img, banner_type, link_url, location_id));


                                            }
                                            // setAdv runs only after the whole array parses; a
                                            // JSONException partway through skips it, leaving
                                            // banners partly filled and the pager unchanged.
                                            setAdv(banners);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

    }

    /**
     * Splits the fetched banners by type, installs a new pager adapter for the slide banners, and
     * may show the first pop banner as a dialog.
     */
    public void setAdv(ArrayList<BannerData> banners) {

        if (slide_banner != null) {
            slide_banner.clear();
        }
        if (pop_banner != null) {
            pop_banner.clear();
        }

        // Ends equal to slide_banner.size(), and is copied into a final local so the anonymous
        // adapter can return it from getCount.
        int slide_banner_count = 0;
        for (int i = 0; i < banners.size(); i++) {
            if (banners.get(i).getBannerType().equals("slide")) {
                slide_banner_count++;
                slide_banner.add(banners.get(i));
            }else if(banners.get(i).getBannerType().equals("pop")){
                pop_banner.add(banners.get(i));
            }
        }


        final int finalSlide_banner_count = slide_banner_count;
        // A new adapter on each call replaces every page the pager showed before.
        PagerAdapter adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return finalSlide_banner_count;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key, so the view and its key
                // are the same object.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup pager, int position) {
                final String server = getResources().getString(R.string.server);
                final String img_server = getResources().getString(R.string.img_server);

                View view = LayoutInflater.from(ctx).inflate(R.layout.item_loading_imageview, pager, false);
                final ImageView iv = (ImageView) view.findViewById(R.id.iv);
                final ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);


                final BannerData banner = slide_banner.get(position);

                // Built from img_server, a fixed upload path and the banner's file name; the same
                // form is used for the popup below.
                String url = img_server + "/static/uploaded/banners/" + banner.getImg();

                final int location_id = banner.getLocationId();

                mGlideRequestManager.load(url).into(iv);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A location_id of 0 opens link_url in any app that handles ACTION_VIEW,
                        // and does nothing when link_url is ""; any other id opens DetailActivity.
                        // Example: id 0 with link "" does nothing; id 7 opens DetailActivity with
                        // id 7.
                        if(location_id == 0){
                            if(!banner.getLinkUrl().equals("")){
                                Uri webpage = Uri.parse(banner.getLinkUrl());
                                Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
                                startActivity(myIntent);
                            }
                        }else{
                            Intent i = new Intent(ctx,DetailActivity.class);
                            i.putExtra("id",location_id);
                            startActivity(i);
                        }

                    }
                });
                // The pager shows only views added here, and destroyItem removes the same view
                // when the page leaves.
                pager.addView(view);


                return view;
            }

            @Override
            public void destroyItem(ViewGroup pager, int position, Object view) {
                pager.removeView((View) view);
            }
        };
        ((ViewPager) findViewById(R.id.pager)).setAdapter(adapter);


        // The popup shows whenever the stored popup_date, 0 if unset, differs from MyanmarTime's
        // date for today; this method only reads the value.
        int popup_date = sp_login.getInt("popup_date", 0);
        if(new MyanmarTime().getTodayDate(ctx) != popup_date){

            final Handler h = new Handler();
            h.post(new Runnable() {
                @Override
                public void run() {
            // Loading is stopped whether or not a popup follows.
            stopBaseLoading();
                    // With no pop banners nothing shows; with several, only the first is used.
                    if(pop_banner.size() != 0){
                        final BannerData banner = pop_banner.get(0);
                        String server = getResources().getString(R.string.server);
                        String img_server = getResources().getString(R.string.img_server);
                        String url = img_server + "/static/uploaded/banners/" + banner.getImg();

                        PopupAdDialog ad = new PopupAdDialog(activity, ctx, url, banner.getLinkUrl(), banner.getLocationId());
                        ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        // The dialog is created before this check, so the check decides only
                        // whether it is shown.
                        if (activity != null) {
                            ad.show();
                        } else {
                            Log.e("Main", "Activity is Null");
                        }
                    }

                }
            });

        }
    }

    /**
     * Runs after onCreate, so setToolbar builds the drawer again, replacing the adapter and toggle
     * set in init; the extra syncState runs only when isAnim is false.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setToolbar();
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (!isAnim)
            mDrawerToggle.syncState();
    }

    /**
     * Static so the static addMarker can reach the map.
     */
    private static GoogleMap mMap;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // With neither location permission granted, this returns before any listener is set, so no
        // markers load and marker taps go unhandled; permission is not requested here.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }



        mMap.setMyLocationEnabled(true);

        // The built-in location button is hidden; the gotome tile moves to the current location
        // instead.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        // Each settled camera change, unless a finger is down, recomputes zoom_level and runs
        // getOverlay, which clears and reloads every marker.
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                if (!isMapTouched) {
                    ZoomLevelConverter g2d = new ZoomLevelConverter();
                    zoom_level = g2d.GtoD(mMap.getCameraPosition().zoom);

                    getOverlay();
                }

            }
        });
        mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                if (isMapTouched) {
                }
            }
        });
        // Marker taps go to onMarkerClick below.
        mMap.setOnMarkerClickListener(this);

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Touches are tracked only while the map panel is shown; other actions such as MOVE or
        // CANCEL leave isMapTouched as it was.
        if (map_rl.getVisibility() == View.VISIBLE) {


            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isMapTouched = true;

                    break;
                case MotionEvent.ACTION_UP:
                    isMapTouched = false;



                    break;
            }

        }
        // Returning true marks every touch as handled by this listener, whether or not the map is
        // visible.
        return true;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // At zoom_level 8 or below, the marker's title is parsed as the location id and
        // DetailActivity opens; above 8 the camera zooms in one step on the marker. Returning true
        // stops the map's default marker behaviour.
        if (zoom_level <= 8) {
            Intent i = new Intent(ctx, DetailActivity.class);

            int location_id = Integer.valueOf(marker.getTitle());
            Log.d("loc_id", "" + location_id);
            i.putExtra("id", location_id);
            startActivity(i);
        } else {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), mMap.getCameraPosition().zoom + 1));
        }

        return true;
    }

    /**
     * The title carries the location id as text so onMarkerClick can parse it back with
     * Integer.valueOf.
     */
    private static void addMarker(OverlayData overlay) {
        LatLng location = new LatLng(overlay.getLat(), overlay.getLng());

        mMap.addMarker(new MarkerOptions().position(location).title("" + overlay.getLocationId()));

    }

    /**
     * Draws a view into an ARGB_8888 bitmap of the size it measures to; the context must be an
     * Activity because of the cast used to read the display metrics.
     */
    private static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }


    @Override
    public void onClick(View v) {
        // While isAnim is true, every tap in this handler is ignored.
        if (!isAnim) {
            switch (v.getId()) {

                case R.id.show_map:
                    map_rl.setVisibility(View.VISIBLE);
                    // isFirstMap is set before the null checks, so the fixed camera move is
                    // attempted only on the first show, and it happens only if the map exists and
                    // already has a location fix.
                    if(isFirstMap == false){
                        isFirstMap = true;
                        if(mMap != null){
                            if(mMap.getMyLocation() != null){
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(16.82571,96.158999),11));
                            }
                        }
                    }

                    break;
                case R.id.hide_map:
                    map_rl.setVisibility(View.GONE);
                    break;

                case R.id.gotome:

                    if (mMap != null) {

                        // Without either location permission, this returns from onClick without
                        // moving the camera.
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        mMap.setMyLocationEnabled(true);

                        // getMyLocation is null before the first fix, in which case the tap does
                        // nothing; otherwise the camera animates to the fix at zoom 17.
                        if (mMap.getMyLocation() != null) {
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude()), 17));
                        }
                    }

                    break;


                case R.id.restaurant:
                    onHeader("restaurant");
                    break;
                case R.id.mycard:
                    startActivity(new Intent(ctx, MyCardActivity.class));
                    break;
                case R.id.benefit:
                    Toast.makeText(ctx, "Coming Soon.", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Static, so it uses the static ctx and activity; the type string ("favorite" or "restaurant"
     * in this class) reaches MoreActivity as the "type" extra.
     */
    public static void onHeader(String type) {
        Intent i = new Intent(ctx, MoreActivity.class);
        i.putExtra("type", type);
        activity.startActivity(i);
    }


    /**
     * True for two seconds after a first back press, during which a second press exits.
     */
    private boolean pan = false;
    private Timer timer;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first hides the map panel, then closes an open drawer, then asks for a second press
        // to exit. Returns false in every case.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (!isAnim) {

                // If init or setToolbar has not run, map_rl or mDrawerLayout is null; the catch
                // prints the NullPointerException and the press does nothing.
                try {
                    if (map_rl.getVisibility() == View.VISIBLE) {
                        hide_map.performClick();

                    } else if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                    } else {
                        if (!pan) {
                            String msg = getResources().getString(R.string.finish_msg);
                            Toast.makeText(getApplicationContext(), "" + msg, Toast.LENGTH_LONG).show();
                            pan = true;

                            // A second back press within two seconds exits
                            final TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    // Runs on the Timer's own thread after 2000 ms and resets pan.
                                    // Example: a press at 0 s shows the toast, one at 1.5 s exits,
                                    // and one at 2.5 s shows the toast again.
                                    timer.cancel();
                                    timer = null;
                                    pan = false;
                                }
                            };
                            // Cancels any earlier timer so only one reset is pending.
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                            timer = new Timer();
                            timer.schedule(task, 2000);

                        } else {
                            super.onBackPressed();
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }


    /**
     * The no-argument Handler binds to the calling thread's Looper, so this and the helpers below
     * must be called from a thread with one, normally the main thread; the screen starts 100 ms
     * later through the static activity.
     */
    public static void getDetailActivity(final int location_id){
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(ctx,DetailActivity.class);
                i.putExtra("id",location_id);
                activity.startActivity(i);
            }
        },100);

    }


    public static void goOrderList(final int order_id){
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(ctx, OrderListActivity.class);
                i.putExtra("order_id", order_id);
                activity.startActivity(i);
            }
        },100);

    }

    /**
     * Opens the delivery list only for the "rider" grade; any other grade makes this a no-op.
     */
    public static void goDeliveryList(final int order_id){
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {

                sp_login = ctx.getSharedPreferences("login", Context.MODE_PRIVATE);
                String type = sp_login.getString("user_grade", "consumer");

                if(type.equals("rider")){
                    Intent i = new Intent(ctx, DeliveryListActivity.class);
                    i.putExtra("order_id", order_id);
                    activity.startActivity(i);
                }


            }
        },100);

    }



    public static void goProfileSetting(){
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(new Intent(ctx, ProfileActivity.class));
            }
        },100);
    }




    /**
     * Loads the profile for the stored user_id (sent as "" when unset), saves its fields to
     * preferences, asks for a phone number when none is on file, and logs the user out when the
     * server answers with a result other than "true".
     */
    public void getUserInfo() {

        startBaseLoading();
        final String user_id = sp_login.getString("user_id", "");


        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                FormBody body = new FormBody.Builder()
                        .add("user_id", user_id)
                        .build();

                final String server = getResources().getString(R.string.server);


                Request request = new Request.Builder().url(server + "users/getUserInfoByUserId/").post(body).build();

                if (getResources().getString(R.string.test_location).equals("true")) {
                    Log.d("api_request", server + "users/getUserInfoByUserId/?user_id=" + user_id);
                }

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        MainActivity.this.runOnUiThread(new Runnable() {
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

                            if (getResources().getString(R.string.test_location).equals("true")) {
                                Log.d("str_res", "" + str_res);
                            }

                            final JSONObject jobj = new JSONObject(str_res);
                            final String result = jobj.getString("result");
                            final String msg = jobj.getString("msg");
                            MainActivity.this.runOnUiThread(new Runnable() {
                                public void run() {


                                    stopBaseLoading();

                                    // Each key is read and committed in order, so a missing key
                                    // throws at that point: earlier values stay saved and later
                                    // ones are skipped.
                                    if (result.equals("true")) {
                                        try {
                                            String user_id = jobj.getString("user_id");
                                            sp_login.edit().putString("user_id", user_id).commit();
                                            String user_grade = jobj.getString("user_grade");
                                            sp_login.edit().putString("user_grade", user_grade).commit();



                                            String email = jobj.getString("email");
                                            sp_login.edit().putString("email", email).commit();
                                            register_type = jobj.getString("register_type");
                                            sp_login.edit().putString("register_type", register_type).commit();

                                            String contact_number = jobj.getString("contact_number");
                                            // An empty value or the literal text "null" opens the
                                            // number dialog; it is kept in the static und so
                                            // updateUserNumber can dismiss it after a successful
                                            // save.
                                            if (contact_number.equals("") | contact_number.equals("null")) {

                                                und = new UserNumberDialog(activity, ctx, "");
                                                und.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                und.show();

                                            } else {
                                                sp_login.edit().putString("contact_number", contact_number).commit();
                                            }


                                            String temp_main_photo = "" + jobj.getString("main_photo");
                                            String main_photo_url = server + "static/uploaded/profile_photo/" + temp_main_photo;

                                            // Every occurrence of the R.string.slash text is
                                            // removed from the URL before it is stored in the
                                            // static field.
                                            profile_photo_url = "" + jobj.getString("profile_photo_url");
                                            String slash = getResources().getString(R.string.slash);
                                            profile_photo_url = profile_photo_url.replace(slash,"");

                                            String b_day = jobj.getString("b_day");
                                            String gender = jobj.getString("gender");
                                            String town = jobj.getString("town");
                                            String facebook_id = jobj.getString("facebook_id");
                                            String google_id = jobj.getString("google_id");
                                            String created = jobj.getString("created");



                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        Toast.makeText(ctx, "" + msg, Toast.LENGTH_SHORT).show();

                                        // Clears the auto-login flags and grade, closes this
                                        // task's activities with finishAffinity, and restarts from
                                        // SplashActivity.
                                        sp_login.edit().putString("autologin", "false").commit();
                                        sp_login.edit().putString("logintype", "").commit();
                                        sp_login.edit().putString("user_grade", "").commit();

                                        finishAffinity();
                                        startActivity(new Intent(ctx, SplashActivity.class));

                                    }
                                }
                            });

                        } catch (IOException e) {
                            e.printStackTrace();
                            stopBaseLoading(MainActivity.this, e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopBaseLoading(MainActivity.this, e);
                        }
                    }
                });
            }
        },500);

    }


    /**
     * Must run on the UI thread with mMap set, since it clears the map and reads its projection;
     * it is called only from the camera listener set in onMapReady.
     */
    public void getOverlay() {
        // Clears every marker before the request, so the map stays empty until the reply adds the
        // new set.
        mMap.clear();
        geo_sw = mMap.getProjection().getVisibleRegion().latLngBounds.southwest;
        geo_ne = mMap.getProjection().getVisibleRegion().latLngBounds.northeast;

        if (al_marker != null) {
            al_marker.clear();
        }


        Log.d("getOverlay", geo_sw.latitude + "," + geo_sw.longitude + "," + geo_ne.latitude + "," + geo_ne.longitude);

        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                // The four corners of the visible region are sent as decimal text.
                FormBody body = new FormBody.Builder()
                        .add("swLat", geo_sw.latitude + "")
                        .add("swLng", geo_sw.longitude + "")
                        .add("neLat", geo_ne.latitude + "")
                        .add("neLng", geo_ne.longitude + "")
                        .build();

                String server = getResources().getString(R.string.server);
                Request request = new Request.Builder().url(server + "locations/getLocationMarkers").post(body).build();

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            public void run() {

                                Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            String str_res = response.body().string();

                            if (getResources().getString(R.string.test_location).equals("true")) {
                                Log.d("str_res", "" + str_res);
                            }

                            // A reply missing "result" or "msg" throws here and is only printed,
                            // leaving the map cleared.
                            final JSONObject jobj = new JSONObject(str_res);
                            final String result = jobj.getString("result");
                            String msg = jobj.getString("msg");
                            MainActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (result.equals("true")) {
                                        try {
                                            JSONArray jarr_markers = jobj.getJSONArray("markers");

                                            for (int i = 0; i < jarr_markers.length(); i++) {

                                                JSONObject jobj_markers = jarr_markers.getJSONObject(i);

                                                int location_id = jobj_markers.getInt("location_id");
                                                String subject = jobj_markers.getString("subject");
                                                String main_photo = jobj_markers.getString("main_photo");

                                                String lat_temp = jobj_markers.getString("lat");
                                                String lng_temp = jobj_markers.getString("lng");

                                                double lat = 0;
                                                double lng = 0;
                                                // An empty lat or lng leaves both values at 0, so
                                                // that marker lands at 0,0.
                                                if (!lat_temp.equals("") && !lng_temp.equals("")) {
                                                    lat = Double.valueOf(lat_temp);
                                                    lng = Double.valueOf(lng_temp);
                                                }

                                                // Open time is always empty in this list.
                                                String opentime = "";


                                                addMarker(new OverlayData(location_id, subject, opentime, main_photo, lat, lng));




                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });

                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, 100);
    }


    //GPS
    public void CheckEnableGPS() {
        // LOCATION_PROVIDERS_ALLOWED lists the enabled providers separated by commas, and is an
        // empty string when all are off.
        String provider = Settings.Secure.getString(
                ctx.getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED
        );

        // If any provider is on, init runs. Otherwise the dialog below appears; its settings
        // button returns through onActivityResult, which calls this method again until a provider
        // is on or the user cancels.
        if (!provider.equals("")) {
            init();
            //GPS Enabled
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage("You must turn-on GPS to use ParcelPoint.\n[Settings] > [Location]\n'Turn On' and Mode is High accuracy.")
                    .setCancelable(false)
                    .setPositiveButton("Go Settings", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Request code 5959 is the one onActivityResult matches to recheck
                            // providers.
                            activity.startActivityForResult(i, 5959);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            activity.finish();
                        }
                    });


            final AlertDialog alert = builder.create();
            // Dialog buttons exist only once the dialog is shown, so their colours and fonts are
            // set in this listener.
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ctx.getResources().getColor(R.color.dark_grey));
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ctx.getResources().getColor(R.color.colorAccent));
                    TextView tv = (TextView) alert.findViewById(android.R.id.message);

                    Typeface fira_light = Typeface.createFromAsset(ctx.getAssets(), "FiraSans-Light.ttf");

                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(fira_light);
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(fira_light);
                    tv.setTypeface(fira_light);
                    tv.setTextColor(Color.rgb(0, 0, 0));
                }
            });
            alert.getWindow().setBackgroundDrawableResource(R.color.white);
            alert.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5959) {
            CheckEnableGPS();
        }
    }

    /**
     * Dialog opened by getUserInfo when no contact number is on file; static so updateUserNumber
     * can close it.
     */
    static UserNumberDialog und;

    /**
     * Posts the stored user_id as rider_id, together with the new number, to
     * riders/updateRiderInfo. On a "true" result it saves the number locally and dismisses und if
     * showing; otherwise it toasts a failure and leaves the dialog open.
     */
    public static void updateUserNumber(final String new_number){


        startBaseLoading();
        final String user_id = sp_login.getString("user_id","");

        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {

                OkHttpClient client = new OkHttpClient();
                FormBody body = new FormBody.Builder()
                        .add("rider_id", user_id)
                        .add("contact_number", new_number)
                        .build();

                String server = activity.getResources().getString(R.string.server);

                Request request = new Request.Builder().url(server+ "riders/updateRiderInfo").post(body).build();

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        activity.runOnUiThread(new Runnable() {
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

                            if(ctx.getResources().getString(R.string.test_location).equals("true")){
                                Log.d("str_res",""+str_res);
                            }

                            // A reply missing "result" or "msg" throws here, and the catch passes
                            // the error to stopBaseLoading with the static activity.
                            final JSONObject jobj = new JSONObject(str_res);
                            final String result = jobj.getString("result");
                            String msg = jobj.getString("msg");
                            activity.runOnUiThread(new Runnable() {
                                public void run() {

                                    stopBaseLoading();
                                    if(result.equals("true")){

                                        Toast.makeText(ctx, "Update Success", Toast.LENGTH_SHORT).show();
                                        sp_login.edit().putString("contact_number",new_number).commit();
                                        if(und != null){
                                            if(und.isShowing()){
                                                und.dismiss();
                                            }
                                        }


                                    }else{
                                        Toast.makeText(ctx, "Update Failed.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            stopBaseLoading(activity, e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopBaseLoading(activity, e);
                        }
                    }
                });
            }
        },100);



    }

}
