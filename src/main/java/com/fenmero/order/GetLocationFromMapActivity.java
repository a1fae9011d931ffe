/*
 * Lets the user choose a point on a Google map and returns it to the caller as lat and lng extras
 * with RESULT_OK. Start-up runs as a chain: onCreate requests the map, onMapReady stops unless a
 * location permission is granted, and CheckEnableGPS blocks with a settings dialog until a
 * location provider is on. Only then does init wire the views and initData place the camera. A
 * text search queries the Places text-search endpoint, fills al_marker on the UI thread and lets
 * setMarkerData show or hide the result list.
 */
package com.fenmero.order;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.fenmero.BaseCompatActivity;
import com.fenmero.R;
import com.fenmero.model.OverlayData;
import com.fenmero.order.adapter.MarkerListAdapter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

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

public class GetLocationFromMapActivity extends BaseCompatActivity implements OnMapReadyCallback, View.OnClickListener {

    /**
     * Static so that the static goMarker can reach it; it keeps its last value after this activity
     * is destroyed, until onMapReady assigns it again.
     */
    private static GoogleMap mMap;
    Context ctx;
    Activity activity;

    TextView set_location;
    ImageView top_back;
    ImageView search_iv, iv_mylocation;
    EditText search_et;
    Handler handler;
    Runnable runnable;
    /**
     * firstMap records that the first device fix has moved the camera. isFirst limits reading of
     * the intent coordinates to the first initData call, so later calls keep the current lat and
     * lng.
     */
    boolean firstMap = false;
    boolean isFirst = true;
    /**
     * Coordinates in use: either the starting point from the intent or the fix stored by
     * getMyLocation. A value of 0 in either one means there is no point.
     */
    double lat, lng;
    LatLng myloc;
    /**
     * Search results that back the list; each search clears the list first, and the response fills
     * it on the UI thread.
     */
    ArrayList<OverlayData> al_marker = new ArrayList<>();
    LinearLayout bottom_ll;
    RecyclerView rv_marker;
    MarkerListAdapter ml_adapter;

    public RequestManager mGlideRequestManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_location_from_map);
        activity = this;
        ctx = this;

        mGlideRequestManager = Glide.with(ctx);

        // The map loads asynchronously, so everything that needs mMap or the views bound in init
        // waits for onMapReady.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    /**
     * Called once the map is available. Enables the my-location layer when a location
     * permission is granted and then checks that GPS is turned on.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // With neither fine nor coarse permission, this returns before CheckEnableGPS, so init
        // never runs and none of the click listeners are set.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setMyLocationEnabled(true);
        CheckEnableGPS();
    }

    /**
     * Binds the views and listeners and hides the back arrow until initData finds starting
     * coordinates. It ends by positioning the camera through initData.
     */
    public void init(){
        iv_mylocation = (ImageView) findViewById(R.id.iv_mylocation);
        iv_mylocation.setOnClickListener(this);
        top_back = (ImageView) findViewById(R.id.top_back);
        top_back.setOnClickListener(this);
        top_back.setVisibility(View.GONE);
        set_location = (TextView) findViewById(R.id.set_location);
        set_location.setOnClickListener(this);

        bottom_ll = (LinearLayout) findViewById(R.id.bottom_ll);
        rv_marker = (RecyclerView) findViewById(R.id.rv_marker);

        search_et = (EditText) findViewById(R.id.search_et);
        search_iv = (ImageView) findViewById(R.id.search_iv);
        search_iv.setOnClickListener(this);
        // The keyboard's search action reuses the search button's click path. Returning false in
        // every case leaves the action's default handling in place.
        search_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search_iv.performClick();
                    return false;
                }
                return false;
            }
        });

        initData();
    }

    /**
     * An empty LOCATION_PROVIDERS_ALLOWED string means no location provider is enabled. In that
     * case a dialog that cannot be cancelled offers only a button to the location settings.
     * onActivityResult repeats this check on return, so init runs only once some provider is on.
     */
    public void CheckEnableGPS(){
        String locationProviders = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        if(locationProviders.equals("")){
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage("You must turn-on GPS to use Fenmero.\n[Settings] > [Location]\n'Turn On' and Mode is High accuracy.")
                    .setCancelable(false)
                    .setPositiveButton("Go Settings", new DialogInterface.OnClickListener() {
                        public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id){
                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            activity.startActivityForResult(myIntent, 5959);
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.setOnShowListener( new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    // Buttons and the message view are styled in onShow because the dialog's views
                    // are available only after it is shown.
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ctx.getResources().getColor(R.color.colorAccent));

                    TextView txt = (TextView)alert.findViewById(android.R.id.message);
                    Typeface font = Typeface.createFromAsset(ctx.getAssets(), "FiraSans-Light.ttf");
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(font);
                    txt.setTypeface(font);
                    txt.setTextColor(Color.rgb(0, 0, 0));
                }
            });
            alert.getWindow().setBackgroundDrawableResource(R.color.white);
            alert.show();
        } else {
            init();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is ignored; coming back from settings for this request code simply repeats
        // the provider check.
        if (requestCode == 5959) {
            CheckEnableGPS();
        }
    }

    // Moves to the lat/lng passed in the intent, otherwise waits for the current location.
    public void initData(){
        if(isFirst) {
            lat = 0;
            lng = 0;

            if(getIntent().hasExtra("lat") && getIntent().hasExtra("lng")) {
                lat = getIntent().getExtras().getDouble("lat", 0);
                lng = getIntent().getExtras().getDouble("lng", 0);
            }

            isFirst = false;
        }

        // The camera moves only when both coordinates are nonzero. For lat 16.8 and lng 0 the
        // point counts as missing, and the fix poll below runs instead. Zoom 17 is used for every
        // camera move on this screen.
        if(lat != 0 && lng != 0){
            top_back.setVisibility(View.VISIBLE);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 17));
        } else {
            // Polls first after 300 ms and then every 10 ms until the map reports a device
            // location. It then animates there once and makes the search field and button visible.
            // An IllegalStateException from the map ends the poll without reposting it.
            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mMap != null) {
                            if (mMap.getMyLocation() != null) {
                                if (!firstMap) {
                                    LatLng myLoc = new LatLng(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude());
                                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLoc, 17));

                                    firstMap = true;
                                    search_et.setVisibility(View.VISIBLE);
                                    search_iv.setVisibility(View.VISIBLE);
                                } else {
                                    handler.postDelayed(this, 10);
                                }
                            } else {
                                handler.postDelayed(this, 10);
                            }
                        } else {
                            handler.postDelayed(this, 10);
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, 300);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_mylocation:
                getMyLocation();
                break;
            case R.id.top_back:
                finish();
                break;
            case R.id.search_iv:
                // An empty query only shows a toast and refocuses the field; otherwise the
                // keyboard is hidden before the network search starts.
                final String query = search_et.getText().toString();
                if (query.equals("")) {
                    Toast.makeText(ctx, "Please enter your search location.", Toast.LENGTH_LONG).show();
                    search_et.requestFocus();
                } else {
                    hideSoftKeyboard();
                    searchLocation(query);
                }
                break;
            case R.id.set_location:
                // Asks for confirmation first. OK returns the current camera centre through
                // setLocationFinish, and NO just closes the dialog.
                final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setMessage("Set Location Here?")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id){
                                setLocationFinish();
                            }
                        })
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id){
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources ().getColor(R.color.dark_grey));
                        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources ().getColor(R.color.colorAccent));

                        TextView txt = (TextView) alert.findViewById(android.R.id.message);
                        Typeface font = Typeface.createFromAsset(getAssets(), "FiraSans-Light.ttf");
                        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(font);
                        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(font);
                        txt.setTypeface(font);
                        txt.setTextColor(Color.rgb(0, 0, 0));
                    }
                });
                alert.getWindow().setBackgroundDrawableResource(R.color.white);
                alert.show();
                break;
        }
    }

    /**
     * Shows the shared loading indicator and clears old results, then queues the request 10 ms
     * later. OkHttp runs its callbacks off the main thread, so each path switches to the UI thread
     * before it touches views or stops the loader.
     */
    public void searchLocation(final String query){
        startBaseLoading();

        if (al_marker != null) {
            al_marker.clear();
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                FormBody formBody = new FormBody.Builder().build();
                // The query is URL-encoded and given a "+in+Myanmar" suffix, so "Sule Pagoda"
                // becomes query=Sule%20Pagoda+in+Myanmar. The POST body is an empty form, so every
                // parameter travels in the URL.
                String url = getResources().getString(R.string.google_api_server) +
                        "/maps/api/place/textsearch/json?language=en" +
                        "&query=" + Uri.encode(query) + "+in+Myanmar" +
                        "&key=" + getResources().getString(R.string.google_maps_key);
                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .build();
                client.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e){
                        GetLocationFromMapActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BaseCompatActivity.stopBaseLoading();
                                Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException{
                        try {
                            String json = response.body().string();
                            if(getResources().getString(R.string.test_location).equals("true"))
                                Log.d("search_res", "" + json);
                            Log.d("search_res", "" + json);
                            try{
                                // JSON parsing and the status read happen on the callback thread.
                                // Malformed JSON or a missing status goes to the catch below,
                                // which passes this activity and the exception to stopBaseLoading.
                                final JSONObject jobj = new JSONObject(json);

                                final String result = jobj.getString("status");
                                GetLocationFromMapActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        BaseCompatActivity.stopBaseLoading();
                                        // Markers are built only when the status is OK. Any other
                                        // status, such as the one for no matches, shows a toast
                                        // naming the query and does not call setMarkerData.
                                        if (result.equals("OK")) {
                                            try {
                                                JSONArray jsonArray = jobj.getJSONArray("results");
                                                for (int i = 0; i < jsonArray.length(); i++) {
                                                    // Each result becomes an OverlayData numbered by its
                                                    // index i, using geometry.location lat and lng, name
                                                    // and formatted_address.
                                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                                    JSONObject geometry = jsonObject.getJSONObject("geometry");
                                                    JSONObject location = geometry.getJSONObject("location");

                                                    double lat = location.getDouble("lat");
                                                    double lng = location.getDouble("lng");
                                                    String name = jsonObject.getString("name");
                                                    String addr = jsonObject.getString("formatted_address");
                                                    OverlayData overlayData = new OverlayData(i, name, addr, "", lat, lng);
                                                    al_marker.add(overlayData);
                                                }
                                                setMarkerData();
                                            } catch (JSONException e) {
                                                // If a result lacks one of these keys, the loop
                                                // stops there. Markers added before it stay in
                                                // al_marker, but setMarkerData is not called.
                                                e.printStackTrace();
                                            }
                                        } else {
                                            Toast.makeText(ctx, "Can't find Location\n'" + query + "'", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                                stopBaseLoading(GetLocationFromMapActivity.this, e);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            stopBaseLoading(GetLocationFromMapActivity.this, e);
                        }
                    }
                });
            }
        }, 10);
    }

    /**
     * Clears everything drawn on the map and shows a progress dialog. It then polls first after
     * 300 ms and every 100 ms after that, until the map has a fix. The fix is stored in lat, lng
     * and myloc, the camera animates there, and the dialog is dismissed; until a fix arrives the
     * dialog stays up.
     */
    public void getMyLocation(){
        mMap.clear();
        final ProgressDialog my_loc_pd = new ProgressDialog(ctx, ProgressDialog.THEME_HOLO_LIGHT);
        my_loc_pd.setMessage("Find My Location...");
        my_loc_pd.show();

        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                if (mMap != null) {
                    if (mMap.getMyLocation() != null) {
                        lat = mMap.getMyLocation().getLatitude();
                        lng = mMap.getMyLocation().getLongitude();
                        myloc = new LatLng(lat, lng);
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myloc, 17));

                        my_loc_pd.dismiss();
                    } else {
                        handler.postDelayed(this, 100);
                    }
                } else {
                    handler.postDelayed(this, 100);
                }
            }
        };
        handler.postDelayed(runnable, 300);
    }

    public void setLocationFinish(){
        // The camera target is the centre of the visible map, so the result is wherever the user
        // panned to, whatever the device location.
        LatLng pin_pos = mMap.getCameraPosition().target;
        double lat = pin_pos.latitude;
        double lng = pin_pos.longitude;

        Intent intent = new Intent();
        // The result uses the same lat and lng keys that initData reads from its own intent.
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Draws a view into an ARGB_8888 bitmap. It lays the view out with the display's pixel size,
     * then draws it onto a bitmap matching the measured width and height. The context is cast to
     * Activity, so it has to be one.
     */
    private Bitmap createDrawableFromView(Context context, View view) {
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

    /**
     * Shows the result list when al_marker has entries and hides the bottom panel otherwise.
     * Hiding sets a negative bottom margin of 200 dp converted to pixels: at density 2.0 that is
     * 400 px, giving a margin of -400. Showing resets the margin to 0. Only LinearLayout and
     * RelativeLayout parameters are adjusted; other parameter types leave the panel as it is.
     */
    public void setMarkerData(){
        if(ml_adapter != null){
            ml_adapter = null;
        }

        if(al_marker.size() == 0){
            int mtop_highest_limit = 200;
            final float scale = ctx.getResources().getDisplayMetrics().density;
            int mtop_highest_limit_px = (int) (mtop_highest_limit * scale);

            ViewGroup.LayoutParams bottom_ll_param = bottom_ll.getLayoutParams();
            if(bottom_ll_param instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottom_ll.getLayoutParams();
                params.setMargins(0, 0, 0, -mtop_highest_limit_px);
                bottom_ll.setLayoutParams(params);
            } else if (bottom_ll_param instanceof RelativeLayout.LayoutParams){
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottom_ll.getLayoutParams();
                params.setMargins(0, 0, 0, -mtop_highest_limit_px);
                bottom_ll.setLayoutParams(params);
            }
        } else {
            // A fresh adapter over al_marker is built for each non-empty result set and replaces
            // the previous one on the list.
            ml_adapter = new MarkerListAdapter(ctx, al_marker);
            LinearLayoutManager llm = new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false);
            rv_marker.setLayoutManager(llm);
            rv_marker.setHasFixedSize(true);
            rv_marker.setItemAnimator(new DefaultItemAnimator());
            rv_marker.setAdapter(ml_adapter);

            final float scale = ctx.getResources().getDisplayMetrics().density;
            ViewGroup.LayoutParams bottom_ll_param = bottom_ll.getLayoutParams();
            if(bottom_ll_param instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottom_ll.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                bottom_ll.setLayoutParams(params);
            } else if(bottom_ll_param instanceof RelativeLayout.LayoutParams){
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottom_ll.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                bottom_ll.setLayoutParams(params);
            }
        }
    }

    /**
     * Static so that code without a reference to this activity can move the camera. onMapReady
     * must have set mMap first, or this throws NullPointerException.
     */
    public static void goMarker(double lat, double lng){
        LatLng latLng = new LatLng(lat, lng);
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
    }

    /**
     * The keyboard is hidden only when some view has focus, because the window token comes from
     * that view.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Location polls still waiting for a fix stop with the screen.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false without calling super.onKeyDown, so Activity's default key handling is
        // skipped for every key.
        return false;
    }
}
