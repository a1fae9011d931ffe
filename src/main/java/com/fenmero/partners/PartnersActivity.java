/*
 * Shows one store's detail screen with two tabs, store info and menu, filled from a single POST
 * request. onCreate loads the fade animations and the maps key, then init binds the views and the
 * menu list and calls initData, which starts getLocationData. That method posts a Runnable on the
 * screen's Handler; the Runnable clears the shared static lists and enqueues an OkHttp call. The
 * reply is parsed on the UI thread. setData fills the store tab and starts the photo pager's
 * auto-advance loop on that same Handler, then the products are grouped under header rows and
 * given to setProductData. onClick switches tabs through chained animations guarded by isAnim, and
 * onDestroy clears the Handler's pending callbacks, which ends the pager loop.
 */
package com.fenmero.partners;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.fenmero.BaseCompatActivity;
import com.fenmero.R;
import com.fenmero.library.pageindicator.CustomCirclePageIndicator;
import com.fenmero.map.CustomMapActivity;
import com.fenmero.model.LocationData;
import com.fenmero.model.ProductData;
import com.fenmero.partners.adapter.StoreProductListExpandableRecyclerAdapter;
import com.fenmero.picture.PictureActivity;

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
 * Implements RecyclerView.OnItemTouchListener only so that touches on the menu list reach
 * gestureDetector; View.OnClickListener serves every clickable view, told apart by id in onClick.
 */
public class PartnersActivity extends com.fenmero.BaseCompatActivity implements View.OnClickListener, RecyclerView.OnItemTouchListener{

    LinearLayout blue_bar_ll;
    RelativeLayout store_rl, menu_rl;
    CustomCirclePageIndicator indicator;
    ViewPager pager;
    ImageView menu_add, iv_map, top_back, store_setting;
    TextView store_title, shop_name, time_weekday, time_weekend, time_break, holiday, full_address, min_order_price, description, contact_number_tv, menu_title;
    /**
     * Holds "store" or "menu". onClick starts a tab switch only when the tapped title names the
     * other tab, and updates this right after starting the animation.
     */
    String cur_tab = "store";
    /**
     * Static; written by setData and read when the map or a photo is tapped, for the store name.
     */
    static LocationData data;
    /**
     * Static; written by setData from the reply, then used to build the static map URL and passed
     * as extras when the map is tapped.
     */
    static double lat, lng;
    /**
     * Read from resources in onCreate and appended as the key parameter of the static map URL in
     * setData.
     */
    static String google_key;
    /**
     * Created in getLocationData. The photo loop in setLocationPhoto also posts on it, so
     * onDestroy's removeCallbacksAndMessages stops both.
     */
    Handler handler;
    Runnable loadRunnable;

    /**
     * Loaded once in onCreate. alpha is the fade started on the tab that is coming in; onClick
     * loads its own local disalpha for each switch.
     */
    Animation alpha, disalpha;

    /**
     * Photo URLs for the pager: the main photo first, then the sub photos in reply order.
     */
    ArrayList<String> al_path = new ArrayList<>();;

    int location_id;
    boolean free_delivery;
    /**
     * Static shared state. productData holds one header row per category/type pair, each carrying
     * its products in invisibleChildren. tmp_productData holds the flat product rows in reply
     * order.
     */
    public static StoreProductListExpandableRecyclerAdapter p_adapter;
    public static ArrayList<ProductData> productData = new ArrayList<>();
    public static ArrayList<ProductData> tmp_productData = new ArrayList<>();
    /**
     * Keys of the form "catId_typeId" that already have a header row. For example, products with
     * pairs (3,1), (3,2), (3,1) give the keys "3_1" and "3_2".
     */
    ArrayList<String> category = new ArrayList<>();

    RecyclerView rv_menu;
    GestureDetectorCompat gestureDetector;
    static ProductData [] ar_pd;

    /**
     * Index of the photo pager's auto-advance; it keeps its value across loads.
     */
    int page = 0;

    /**
     * Login preferences; only "user_id" is read, and "" is sent when it is absent.
     */
    SharedPreferences sp_login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partners);

        // activity and ctx are inherited fields. They are set before init, because init and the
        // load callbacks use ctx for views, toasts and intents.
        activity = this;
        ctx = this;

        sp_login = getSharedPreferences("login", Context.MODE_PRIVATE);

        alpha = AnimationUtils.loadAnimation(ctx, R.anim.alpha);
        disalpha = AnimationUtils.loadAnimation(ctx, R.anim.disalpha);
        // Read before init so the map URL built later in setData has the key.
        google_key = getResources().getString(R.string.google_maps_key);

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reassigned on resume so the inherited fields point at this screen again after another
        // screen was shown.
        activity = this;
        ctx = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending Runnable and message on handler: a load that has not
        // started and the photo loop's next step.
        handler.removeCallbacksAndMessages(null);
    }

    public void init()
    {
        // Each clickable view registers this activity as its listener; onClick picks the action by
        // view id.
        top_back = (ImageView)findViewById(R.id.top_back); top_back.setOnClickListener(this);
        store_title = (TextView)findViewById(R.id.store_title); store_title.setOnClickListener(this);
        menu_title = (TextView)findViewById(R.id.menu_title); menu_title.setOnClickListener(this);
        blue_bar_ll = (LinearLayout)findViewById(R.id.blue_bar_ll);

        store_rl = (RelativeLayout)findViewById(R.id.store_rl);
        menu_rl = (RelativeLayout)findViewById(R.id.menu_rl);

        pager = (ViewPager)findViewById(R.id.pager);
        indicator = (CustomCirclePageIndicator)findViewById(R.id.indicator);

        shop_name = (TextView)findViewById(R.id.shop_name);
        time_weekday = (TextView)findViewById(R.id.time_weekday);
        time_weekend = (TextView)findViewById(R.id.time_weekend);
        time_break = (TextView)findViewById(R.id.time_break);
        holiday = (TextView)findViewById(R.id.holiday);
        full_address = (TextView)findViewById(R.id.full_address);
        min_order_price = (TextView)findViewById(R.id.min_order_price);
        description = (TextView)findViewById(R.id.description);
        contact_number_tv = (TextView)findViewById(R.id.contact_number_tv);
        iv_map = (ImageView)findViewById(R.id.iv_map); iv_map.setOnClickListener(this);

        store_setting = (ImageView)findViewById(R.id.store_setting); store_setting.setOnClickListener(this);
        rv_menu = (RecyclerView)findViewById(R.id.rv_menu);
        // The add button is looked up by R.id.menu_setting.
        menu_add = (ImageView)findViewById(R.id.menu_setting); menu_add.setOnClickListener(this);

        // A vertical list. addOnItemTouchListener(this) sends each touch through
        // onInterceptTouchEvent into gestureDetector.
        LinearLayoutManager l = new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false);
        rv_menu.setLayoutManager(l);
        rv_menu.setHasFixedSize(true);
        rv_menu.setItemAnimator(new DefaultItemAnimator());
        rv_menu.addOnItemTouchListener(this);
        gestureDetector = new GestureDetectorCompat(this, new RecyclerViewOnGestureListener());

        // Runs last, after every view is bound, because the reply handlers write into those views.
        initData();
    }

    public void initData()
    {
        // The id passed here is the location_id field sent in the request.
        getLocationData(16);
    }

    /**
     * Builds the load as a Runnable and posts it on a new Handler created on the calling thread,
     * so the request starts on a later pass of that thread's loop. The HTTP call runs on an OkHttp
     * worker thread, and each UI change goes back through runOnUiThread.
     */
    public void getLocationData(int location_id)
    {
        // The loading indicator is stopped in onFailure, in setProductData or when the reply
        // fails.
        startBaseLoading();

        // activity is the inherited field; the load is only scheduled when it is set, and onCreate
        // sets it before init.
        if(activity != null)
        {
            if(loadRunnable != null)
            {
                loadRunnable = null;
            }

            loadRunnable = new Runnable() {
                @Override
                public void run() {
                    // The lists are static and shared, so they are emptied before each request; a
                    // reload then rebuilds them from nothing instead of adding to old rows.
                    if(data != null)
                    {
                        data = null;
                    }
                    if(productData != null)
                    {
                        productData.clear();
                    }
                    if(tmp_productData != null)
                    {
                        tmp_productData.clear();
                    }


                    String user_id = sp_login.getString("user_id", "");

                    final OkHttpClient client = new OkHttpClient();
                    // The form sends the location id, the stored user id and fixed "0" strings for
                    // cur_lat and cur_lng.
                    RequestBody formBody = new FormBody.Builder()
                            .add("location_id", ""+location_id)
                            .add("user_id", user_id)
                            .add("cur_lat", "0")
                            .add("cur_lng", "0")
                            .build();

                    String strServerUrl = getResources().getString(R.string.server);
                    // The endpoint path is appended to the server base URL taken from resources.
                    final Request request = new Request.Builder().url(strServerUrl + "locations/getLocationItem2").post(formBody).build();
                    Call call = client.newCall(request);
                    // enqueue returns at once. Both callbacks run on an OkHttp worker thread, so
                    // every view update below is wrapped in runOnUiThread.
                    call.enqueue(new Callback() {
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
                                // The body is read in full as one string; reading it or building
                                // the JSONObject can throw and lands in the catches at the end.
                                String str_res = response.body().string();
                                Log.d("str_res", "" + str_res);
                                final JSONObject jo = new JSONObject(str_res);
                                // result and msg are required. If either is missing, getString
                                // throws, and control goes to the JSONException catch at the end
                                // of onResponse.
                                final String result = jo.getString("result");
                                final String msg = jo.getString("msg");

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Any result other than "true" leaves the product lists
                                        // empty, as they were cleared before the request, and
                                        // shows msg.
                                        if (result.equals("true")) {
                                            try {
                                                // Each getX call throws JSONException when its key
                                                // is missing or of the wrong type. Control then
                                                // jumps to the catch below, which stops loading and
                                                // shows the message, so the screen stays partly
                                                // filled.
                                                JSONObject item = jo.getJSONObject("location_item");
                                                int location_id = item.getInt("location_id");
                                                String subject = item.getString("subject");
                                                String main_photo = item.getString("main_photo");
                                                int reg_state = item.getInt("reg_state");
                                                boolean cooperation_state = item.getBoolean("cooperation_state");
                                                boolean active_state = item.getBoolean("active_state");

                                                int min_order_price = item.getInt("min_order_price");
                                                String contact_number_1 = item.getString("contact_number_1");
                                                String contact_number_2 = item.getString("contact_number_2");
                                                String contact_number_3 = item.getString("contact_number_3");

                                                String m_contact_number_1 = item.getString("m_contact_number_1");
                                                String m_contact_number_2 = item.getString("m_contact_number_2");
                                                String m_contact_number_3 = item.getString("m_contact_number_3");

                                                String town = item.getString("town");
                                                String full_address = item.getString("full_address");
                                                String description = item.getString("description");
                                                String s_description = item.getString("s_description");
                                                String weekday_start_time = item.getString("weekday_start_time");
                                                String weekday_end_time = item.getString("weekday_end_time");
                                                String weekend_start_time = item.getString("weekend_start_time");
                                                String weekend_end_time = item.getString("weekend_end_time");
                                                String break_time_start = item.getString("break_time_start");
                                                String break_time_end = item.getString("break_time_end");
                                                String holiday = item.getString("holiday");

                                                // Stored in the field; no code in this class reads
                                                // it after this.
                                                free_delivery = item.getBoolean("free_delivery");

                                                double distance = item.getDouble("distance");
                                                double lat = Double.valueOf(item.getString("lat"));
                                                double lng = Double.valueOf(item.getString("lng"));

                                                String created = item.getString("created");

                                                float avg_rating = 0.0f;
                                                // getString turns a JSON null into the text "null".
                                                // That case, meaning no rating, keeps the default
                                                // 0.0; any other text is parsed as a float.
                                                if (!item.getString("avg_rating").equals("null")) {
                                                    avg_rating = Float.valueOf(item.getString("avg_rating"));
                                                }

                                                // Base URL for images; the main photo and the sub
                                                // photos sit under different upload folders.
                                                String strImgServer = getResources().getString(R.string.img_server);

                                                // add(0, ...) puts the main photo at index 0, and
                                                // each sub photo goes at i + 1 after it. For a main
                                                // "a.jpg" and sub photos "x.jpg" and "y.jpg", the
                                                // list becomes main/a.jpg, sub_photo/x.jpg,
                                                // sub_photo/y.jpg.
                                                al_path.add(0, strImgServer + "static/uploaded/main_photo/" + main_photo);

                                                // sub_photo_list and product_list are read from the
                                                // top level of the reply, not from inside
                                                // location_item.
                                                JSONArray sub_photo_list = jo.getJSONArray("sub_photo_list");
                                                for (int i = 0; i < sub_photo_list.length(); i++) {
                                                    JSONObject tmpjo = sub_photo_list.getJSONObject(i);
                                                    int photo_id = tmpjo.getInt("photo_id");
                                                    int _location_id = tmpjo.getInt("location_id");
                                                    int user_id = tmpjo.getInt("user_id");
                                                    String name = tmpjo.getString("name");
                                                    al_path.add(i + 1, strImgServer + "static/uploaded/sub_photo/" + name);
                                                }

                                                // Before the product loop, which reuses created.
                                                setData(new LocationData(location_id, subject, main_photo, reg_state, cooperation_state, active_state,
                                                        min_order_price, contact_number_1, contact_number_2, contact_number_3, m_contact_number_1, m_contact_number_2,
                                                        m_contact_number_3, town, full_address, description,
                                                        s_description, weekday_start_time, weekday_end_time, weekend_start_time, weekend_end_time,
                                                        break_time_start, break_time_end, holiday, lat, lng, created, item.optBoolean("popular_state"),
                                                        item.optString("popular_description"), item.optString("popular_s_description"), item.optInt("popular_number")), al_path, avg_rating);

                                                JSONArray product_list = jo.getJSONArray("product_list");
                                                for (int i = 0; i < product_list.length(); i++) {
                                                    JSONObject temp = product_list.getJSONObject(i);

                                                    int product_id = temp.getInt("product_id");
                                                    int _location_id = temp.getInt("location_id");
                                                    int product_category_id = temp.getInt("product_category_id");
                                                    int product_type_id = temp.getInt("product_type_id");
                                                    String img = temp.getString("img");
                                                    String _name = temp.getString("name");
                                                    int price = temp.getInt("price");
                                                    String _description = temp.getString("description");
                                                    String order_number_str = temp.getString("order_number");
                                                    int order_number = 0;
                                                    // An empty or null order_number keeps the
                                                    // default 0. Otherwise getInt parses the value,
                                                    // including a numeric string.
                                                    if (!order_number_str.equals("") && !order_number_str.equals("null")) {
                                                        order_number = temp.getInt("order_number");
                                                    }
                                                    boolean product_active_state = temp.getBoolean("active_state");
                                                    created = temp.getString("created");

                                                    String product_category_name = temp.getString("product_category_name");
                                                    String product_type_name = temp.getString("product_type_name");

                                                    // Product rows pass 1 as the first argument, where
                                                    // the header rows built below pass 0. Their names
                                                    // and prices come from the reply.
                                                    tmp_productData.add(new ProductData(1, product_id, _location_id, product_category_id, product_type_id, img, 0.0, _name, price, _description, order_number, product_active_state, created, false, 1, product_category_name, product_type_name, ""));
                                                }

                                                if (category != null) {
                                                    category.clear();
                                                }

                                                // one header row per distinct category/type pair
                                                for (int i = 0; i < tmp_productData.size(); i++) {
                                                    ProductData pd = tmp_productData.get(i);
                                                    int cat_id = pd.getProductCategoryId();
                                                    int type_id = pd.getProductTypeId();

                                                    String tmp_cat_type = cat_id + "_" + type_id;

                                                    boolean has_category = false;

                                                    // Linear search over the keys seen so far. Headers
                                                    // come out in the order each pair first appears in
                                                    // the product list.
                                                    for (int j = 0; j < category.size(); j++) {
                                                        if (category.get(j).equals(tmp_cat_type)) {
                                                            has_category = true;
                                                            break;
                                                        }
                                                    }

                                                    if (!has_category) {
                                                        // A header row carries only the category and type
                                                        // ids and names, with an empty children list that
                                                        // the next loop fills.
                                                        ProductData pd2 = new ProductData(0, 0, 0, cat_id, type_id, "", 0.0, "", 0, "", 0, false, "", false, 0, pd.getProductCategoryName(), pd.getProductTypeName(), "");
                                                        pd2.invisibleChildren = new ArrayList<ProductData>();
                                                        productData.add(pd2);

                                                        category.add(cat_id + "_" + type_id);
                                                    }
                                                }

                                                // Attaches each product to the header with the same
                                                // category and type. Products P1 (3,1), P2 (3,2) and
                                                // P3 (3,1) give H(3,1) with [P1, P3] and H(3,2) with
                                                // [P2], keeping reply order inside each header.
                                                for (int i = 0; i < tmp_productData.size(); i++) {
                                                    ProductData pd = tmp_productData.get(i);
                                                    for (int j = 0; j < productData.size(); j++) {
                                                        ProductData pd2 = productData.get(j);
                                                        if (pd2.getProductCategoryId() == pd.getProductCategoryId() && pd2.getProductTypeId() == pd.getProductTypeId()) {
                                                            pd2.invisibleChildren.add(pd);
                                                        }
                                                    }
                                                }

                                                // Only productData, the header rows, is handed on.
                                                // The products reach the adapter through each
                                                // header's invisibleChildren.
                                                setProductData(productData);
                                            } catch (JSONException e) {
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
                                stopBaseLoading(PartnersActivity.this, e);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                stopBaseLoading(PartnersActivity.this, e);
                            }
                        }
                    });
                }
            };

            if(handler != null)
            {
                handler = null;
            }

            // The Handler belongs to the thread that called getLocationData, here the main thread.
            // The photo loop posts on this same instance later.
            handler = new Handler();
            handler.post(loadRunnable);
        }
    }

    /**
     * Fills the store tab and sets the static lat and lng read by the map click. substring(0,5)
     * keeps "HH:mm", turning "09:30:00" into "09:30"; a pair with a shorter time text, such as ""
     * or "null" for a store without those hours, shows "-".
     */
    public void setData(LocationData _data, ArrayList<String> location_photo, float rating)
    {
        // Replaces the static store record that the map and photo taps read.
        if(data != null)
        {
            data = null;
        }
        data = _data;

        // The pager is set up first; its auto-advance loop needs handler, which getLocationData
        // has already created.
        setLocationPhoto(location_photo);

        lat = data.getLat();
        lng = data.getLng();
        // A static map image centered on the store with a red marker at the same point; %7C is the
        // URL-encoded "|" separating the marker style from its position.
        String strMapUrl = "http://maps.googleapis.com/maps/api/staticmap?center="+lat+","+lng+"&zoom=15&size=600x300&maptype=roadmap&markers=color:red%7C"+lat+","+lng+"&key="+google_key;
        // thumbnail(0.1f) makes Glide show a tenth-size version first while the full image loads.
        Glide.with(ctx).load(strMapUrl).thumbnail(0.1f).into(iv_map);
        shop_name.setText(_data.getSubject());

        String weekday_time = _data.getWeekdayStartTime().length() < 5 || _data.getWeekdayEndTime().length() < 5 ? "-" : _data.getWeekdayStartTime().substring(0,5)+"~"+_data.getWeekdayEndTime().substring(0,5);
        String weekend_time = _data.getWeekendStartTime().length() < 5 || _data.getWeekendEndTime().length() < 5 ? "-" : _data.getWeekendStartTime().substring(0,5)+"~"+_data.getWeekendEndTime().substring(0,5);
        String breaktime_time = _data.getBreakTimeStart().length() < 5 || _data.getBreakTimeEnd().length() < 5 ? "-" : _data.getBreakTimeStart().substring(0,5)+"~"+_data.getBreakTimeEnd().substring(0,5);

        time_weekday.setText("WeekDay "+weekday_time);
        time_weekend.setText("WeekEnd "+weekend_time);
        time_break.setText("BreakTime "+breaktime_time);

        // Only an empty string is replaced by "-"; any other text, including "null", is shown as
        // sent.
        if(_data.getHoliday().equals(""))
        {
            holiday.setText("-");
        }
        else {
            holiday.setText(_data.getHoliday());
        }

        full_address.setText(_data.getFullAddress());
        // "#,###" groups thousands using the default locale's separator; with a comma separator,
        // 15000 becomes "15,000", shown as "15,000ks".
        DecimalFormat myFormatter = new DecimalFormat("#,###");
        min_order_price.setText(myFormatter.format(_data.getMinOrderPrice())+"ks");
        description.setText(_data.getDescription());

        // Joins the three parts with "-"; "09", "123", "456" gives "09-123-456".
        String contact_number = _data.getContactNumber1() + "-" + _data.getContactNumber2() + "-" + _data.getContactNumber3();
        contact_number_tv.setText(contact_number);
    }

    /**
     * Builds a PagerAdapter over the given list, binds the indicator to the pager and schedules
     * the auto-advance loop. Each page is an ImageView that opens PictureActivity at its own index
     * when tapped.
     */
    public void setLocationPhoto(final ArrayList<String> location_photo)
    {
        Log.d("location_photo_size", ""+location_photo.size());

        for(int i = 0; i< location_photo.size(); i++)
        {
            Log.d("location_photo", i+":"+location_photo.get(i));
        }


        PagerAdapter ad = new PagerAdapter() {
            @Override
            public int getCount() {
                return location_photo.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Pages are created on demand. The ImageView itself is returned as the page key,
                // which isViewFromObject compares by identity.
                ImageView iv = new ImageView(ctx);

                String path = location_photo.get(position);
                Glide.with(ctx).load(path).thumbnail(0.1f).into(iv);
                container.addView(iv);

                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(ctx, PictureActivity.class);
                        // The viewer gets the whole list and the tapped index, so it can open at
                        // that photo.
                        if (al_path.size() != 0) {
                            i.putExtra("name", data.getSubject());
                            i.putStringArrayListExtra("path", location_photo);
                            i.putExtra("idx", position);
                            startActivity(i);
                        }
                    }
                });

                return iv;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the same ImageView that instantiateItem added, since the page key is the
                // view.
                container.removeView((View)object);
            }

            @Override
            public boolean isViewFromObject(View v, Object o) {
                return v == o;
            }
        };

        pager.setAdapter(ad);

        // Bound after setAdapter so the indicator reads the page count from the pager.
        indicator.setViewPager(pager);

        Runnable r = new Runnable() {
            @Override
            public void run() {
                // page is compared to the count before it is incremented. With 3 photos, the
                // values passed to setCurrentItem are 1, 2, 3, then 0, 1, and so on.
                if(page == pager.getAdapter().getCount())
                {
                    page = 0;
                }
                else
                {
                    page++;
                }
                pager.setCurrentItem(page);

                // Reschedules itself on the screen's Handler. Each call to setLocationPhoto
                // starts a separate loop that keeps running until onDestroy.
                handler.postDelayed(this, 7000);
            }
        };

        // The first advance comes 7 seconds after the pager gets its adapter.
        handler.postDelayed(r, 7000);
    }

    /**
     * Posts the list binding on a new Handler for the calling thread, the UI thread when called
     * from the reply, so the adapter is set on the next loop pass.
     */
    public void setProductData(final ArrayList<ProductData> product_data)
    {
        final Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                stopBaseLoading();

                // Each load builds a new adapter over the grouped header list and stores it in the
                // static p_adapter, replacing the previous one.
                p_adapter = new StoreProductListExpandableRecyclerAdapter(ctx, product_data);
                rv_menu.setVisibility(View.VISIBLE);
                rv_menu.setAdapter(p_adapter);

                stopBaseLoading();
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Every touch on the list reaches gestureDetector. Returning false leaves the event to the
        // RecyclerView and its rows as usual.
        gestureDetector.onTouchEvent(e);
        return false;
    }

    /**
     * RecyclerView calls this only after onInterceptTouchEvent returns true, and that never
     * happens here.
     */
    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    @Override
    public void onClick(View v) {
        // isAnim is inherited. A tap while a tab animation is running is ignored, so two animation
        // chains cannot overlap.
        if(isAnim == true)
        {
            return;
        }

        switch(v.getId()) {
            case R.id.iv_map: {
                // The map screen gets a single-marker mode, the store's coordinates and its name.
                Intent intent = new Intent(ctx, CustomMapActivity.class);
                intent.putExtra("type", "single_marker");
                intent.putExtra("lat", lat);
                intent.putExtra("lng", lng);
                intent.putExtra("name", data.getSubject());
                startActivity(intent);
            }
            break;
            case R.id.store_setting:
                startActivity(new Intent(ctx, StoreSettingActivity.class));
                break;
            // Store to menu: the blue bar slides right first. When it ends, the store tab fades
            // out while the menu fades in. When the fade ends, the menu is shown and brought to
            // the front, the store is set GONE, and isAnim is cleared.
            case R.id.menu_title:
            {
                if(cur_tab.equals("store")) {
                    isAnim = true;
                    Animation slideRight = AnimationUtils.loadAnimation(ctx, R.anim.right);
                    slideRight.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            final Animation disalpha = AnimationUtils.loadAnimation(ctx, R.anim.disalpha);
                            disalpha.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    // The store title takes its inactive color as the fade-out
                                    // begins; the menu title becomes active only at the end.
                                    store_title.setTextColor(getResources().getColor(R.color.colorPrimary));
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    isAnim = false;

                                    menu_rl.setVisibility(View.VISIBLE);
                                    menu_rl.bringToFront();

                                    store_rl.setVisibility(View.GONE);

                                    menu_title.setTextColor(getResources().getColor(R.color.colorAccent));
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });

                            // The menu is made INVISIBLE before its fade-in starts, and becomes
                            // VISIBLE only when the store's fade-out ends.
                            menu_rl.setVisibility(View.INVISIBLE); store_rl.startAnimation(disalpha);
                            menu_rl.startAnimation(alpha);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    blue_bar_ll.startAnimation(slideRight);

                    // Set as soon as the chain starts; isAnim blocks further taps until the fade
                    // ends.
                    cur_tab = "menu";
                }
            }
            break;
            // Menu to store runs the steps the other way: the tabs fade first and the blue bar
            // slides left after that.
            case R.id.store_title:
            {
                if(cur_tab.equals("menu"))
                {
                    isAnim = true;
                    Animation disalpha = AnimationUtils.loadAnimation(ctx, R.anim.disalpha);
                    disalpha.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // The store tab's fade-in starts together with the menu's fade-out.
                            store_rl.setVisibility(View.INVISIBLE);
                            store_rl.startAnimation(alpha);
                            menu_title.setTextColor(getResources().getColor(R.color.colorPrimary));
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Cleared before the slide-left starts, so taps are accepted again
                            // while the bar is still moving.
                            isAnim = false;

                            menu_rl.setVisibility(View.GONE);
                            store_rl.setVisibility(View.VISIBLE);
                            store_rl.bringToFront();

                            Animation slideLeft = AnimationUtils.loadAnimation(ctx, R.anim.left);
                            blue_bar_ll.startAnimation(slideLeft);

                            store_title.setTextColor(getResources().getColor(R.color.colorAccent));
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    menu_rl.startAnimation(disalpha);

                    cur_tab = "store";
                }
            }
            break;
            case R.id.top_back:
                // Closes this screen; onDestroy then clears handler's pending callbacks.
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Turns a confirmed single tap on the menu list into a call to onClick with the row view under
     * the finger; onClick picks the action by that view's id.
     */
    private class RecyclerViewOnGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // findChildViewUnder uses the tap's coordinates within the list. It returns null over
            // empty space, and then nothing is dispatched.
            View view = rv_menu.findChildViewUnder(e.getX(), e.getY());
            if (view != null) {
                onClick(view);
            }

            // The result is not used to consume anything, because onInterceptTouchEvent always
            // returns false.
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }
    }
}
