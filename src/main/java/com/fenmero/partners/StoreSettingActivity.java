/*
 * Loads one partner location from the server and shows it in two tabs: a store tab with a photo
 * pager, a map preview and shop details, and a menu tab with a grouped product list. Animated
 * title taps switch between the tabs. onCreate binds the views in init, and initData asks
 * getLocationData for location 16. That method posts a runnable on handler h which clears the
 * shared lists and sends a form request with OkHttp. The response is parsed on the UI thread:
 * setData fills the store tab and starts the pager through setLocationPhoto, then products are
 * grouped under header rows and passed to setProductData. The static fields productData,
 * tmp_productData, p_adapter, data, lat and lng hold the last loaded location, and h carries both
 * the request and the pager's auto-advance loop until onDestroy clears it.
 */
package com.fenmero.partners;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for back, map and the two tab titles. onClick returns
 * early while isAnim, a field from BaseCompatActivity, is true, so a tap cannot start one tab
 * switch while another is still animating.
 */
public class StoreSettingActivity extends BaseCompatActivity implements  View.OnClickListener {

    /**
     * Holds either "store" or "menu". onClick only animates a switch when the tapped title differs
     * from this value, and it sets the new value as soon as the animation starts, not when it
     * ends.
     */
    String cur_tab = "store";

    LinearLayout blue_bar_ll;

    RelativeLayout store_rl;
    RelativeLayout menu_rl;

    ViewPager pager;
    CustomCirclePageIndicator indicator;

    RecyclerView rv_menu;

    GestureDetectorCompat gestureDetector;

    static String google_key;

    Animation alpha, disalpha;

    /**
     * Photo URLs for the pager, with the main photo first. The response handler fills it, and the
     * pager's click listener checks that it is not empty before opening PictureActivity.
     */
    ArrayList<String> al_path = new ArrayList<>();

    boolean free_delivery;

    /**
     * productData holds only header rows, one per category and type pair, each carrying its
     * products in invisibleChildren. tmp_productData holds the flat list of products in server
     * order. Both are static, and both are cleared at the start of each request run.
     */
    public static ArrayList<ProductData> productData = new ArrayList<>();
    public static ArrayList<ProductData> tmp_productData = new ArrayList<>();

    /**
     * Replaced by setProductData with a new adapter over productData each time products load.
     */
    public static StoreProductListExpandableRecyclerAdapter p_adapter;

    /**
     * Keys of the form categoryId_typeId, used so that each distinct pair gets only one header
     * row.
     */
    ArrayList<String> category = new ArrayList<>();
    static ProductData ar_pd[];

    /**
     * r is the request runnable. h runs it and also the self-reposting pager loop, so clearing h
     * in onDestroy stops both.
     */
    Runnable r;
    Handler h;
    Runnable r2;

    /**
     * Current page of the auto-advance loop. It starts at 0 and wraps back to 0 after the last
     * page.
     */
    int page = 0;

    int location_id;

    SharedPreferences sp_login;

    /**
     * The last parsed location. The map and photo click handlers read its subject, so they need
     * setData to have run first.
     */
    static LocationData data;

    /**
     * Copied from the location in setData, and later passed to the map screen as the marker
     * position.
     */
    static double lat, lng;

    TextView shop_name, min_order_price, time_weekday, time_weekend, time_break,
            holiday, full_address, description, contact_number_tv, store_title, menu_title;
    ImageView top_back, store_setting, iv_map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partners);

        // activity and ctx are fields of BaseCompatActivity. They are set again in onResume so they
        // point at this instance when the screen returns.
        activity = this;
        ctx = this;

        // The same "login" file supplies user_id for the request.
        sp_login = getSharedPreferences("login", MODE_PRIVATE);

        // alpha fades a view in and disalpha fades it out; onClick reuses both for the tab switch.
        alpha = AnimationUtils.loadAnimation(ctx, R.anim.alpha);
        disalpha = AnimationUtils.loadAnimation(ctx, R.anim.disalpha);

        // Read once, then appended to the static map image request in setData.
        google_key = getResources().getString(R.string.google_maps_key);

        // init binds every view before it starts the request, so the views all exist when the
        // response arrives.
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();

        activity = this;
        ctx = this;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending runnable on h: a request not yet run and the pager
        // loop that keeps reposting itself. h is assigned in getLocationData, which onCreate
        // reaches through init.
        h.removeCallbacksAndMessages(null);
    }

    public void init() {

        top_back = (ImageView) findViewById(R.id.top_back);
        top_back.setOnClickListener(this);

        store_title = (TextView) findViewById(R.id.store_title);
        store_title.setOnClickListener(this);
        menu_title = (TextView) findViewById(R.id.menu_title);
        menu_title.setOnClickListener(this);

        blue_bar_ll = (LinearLayout) findViewById(R.id.blue_bar_ll);
        store_rl = (RelativeLayout) findViewById(R.id.store_rl);
        menu_rl = (RelativeLayout) findViewById(R.id.menu_rl);

        pager = (ViewPager) findViewById(R.id.pager);
        indicator = (CustomCirclePageIndicator) findViewById(R.id.indicator);

        rv_menu = (RecyclerView) findViewById(R.id.rv_menu);
        // A vertical list. Its adapter is attached later, in setProductData, once the products are
        // grouped.
        rv_menu.setLayoutManager(new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false));

        shop_name = (TextView) findViewById(R.id.shop_name);
        time_weekday = (TextView) findViewById(R.id.time_weekday);
        time_weekend = (TextView) findViewById(R.id.time_weekend);
        time_break = (TextView) findViewById(R.id.time_break);
        holiday = (TextView) findViewById(R.id.holiday);
        full_address = (TextView) findViewById(R.id.full_address);
        min_order_price = (TextView) findViewById(R.id.min_order_price);
        description = (TextView) findViewById(R.id.description);
        contact_number_tv = (TextView) findViewById(R.id.contact_number_tv);

        iv_map = (ImageView) findViewById(R.id.iv_map);
        iv_map.setOnClickListener(this);

        store_setting = (ImageView) findViewById(R.id.store_setting);
        store_setting.setOnClickListener(this);

        initData();
    }

    public void initData() {

        // The location id is fixed here and goes into the request form as location_id.
        getLocationData(16);
    }

    //거래처 데이터 가져오기
    public void getLocationData(final int location_id) {

        // The base loading indicator shows at once. The failure paths below stop it, and a
        // successful parse stops it in setProductData.
        startBaseLoading();

        if (activity == null) {
            return;
        }

        if (r != null) {

            r = null;
        }

        // The runnable only builds and enqueues the request. OkHttp does the network call and runs
        // the callbacks on its own thread, which is why every view update below goes through
        // runOnUiThread.
        r = new Runnable() {
            @Override
            public void run() {

                // Clearing the static lists before the new response keeps products from an earlier
                // load out of the new grouping.
                if (data != null)
                    data = null;

                if (productData != null)
                    productData.clear();

                if (tmp_productData != null)
                    tmp_productData.clear();

                // An empty user_id is sent when no login has been stored.
                String user_id = sp_login.getString("user_id", "");

                OkHttpClient client = new OkHttpClient();

                // Sent as form fields. The current position is always sent as 0, 0.
                FormBody body = new FormBody.Builder()
                        .add("location_id", "" + location_id)
                        .add("user_id", user_id)
                        .add("cur_lat", "0")
                        .add("cur_lng", "0")
                        .build();

                // The endpoint path is joined straight onto the server resource string, so that
                // string must end with a slash.
                String server = getResources().getString(R.string.server);

                Request request = new Request.Builder().url(server + "locations/getLocationItem2").post(body).build();

                client.newCall(request).enqueue(new Callback() {
                    // Runs on OkHttp's thread, so stopping the loader and showing the message are
                    // moved to the UI thread.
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

                            // The response body can be read only once. It is kept in str_res and
                            // parsed here, off the UI thread.
                            String str_res = response.body().string();
                            Log.d("str_res", "" + str_res);
                            final JSONObject jobj = new JSONObject(str_res);
                            final String result = jobj.getString("result");
                            // A response without "result" or "msg" throws here and is caught
                            // below, where the loading stops and the error is shown.
                            final String msg = jobj.getString("msg");

                            // Everything that touches views or the shared lists runs inside this
                            // UI-thread runnable.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Only the exact text "true" goes on to parse the item. Any
                                    // other result stops the loading and shows msg.
                                    if (result.equals("true")) {
                                        try {
                                            // Every key read below must exist. One missing key
                                            // throws JSONException, which stops the loading and
                                            // shows the error; a missing product key drops the
                                            // products only.
                                            JSONObject json = jobj.getJSONObject("location_item");
                                            int id = json.getInt("location_id");
                                            String subject = json.getString("subject");
                                            String main_photo = json.getString("main_photo");

                                            int reg_state = json.getInt("reg_state");
                                            boolean cooperation_state = json.getBoolean("cooperation_state");
                                            boolean active_state = json.getBoolean("active_state");
                                            int min_order_price = json.getInt("min_order_price");

                                            String contact_number_1 = json.getString("contact_number_1");
                                            String contact_number_2 = json.getString("contact_number_2");
                                            String contact_number_3 = json.getString("contact_number_3");

                                            String m_contact_number_1 = json.getString("m_contact_number_1");
                                            String m_contact_number_2 = json.getString("m_contact_number_2");
                                            String m_contact_number_3 = json.getString("m_contact_number_3");

                                            String town = json.getString("town");
                                            String full_address = json.getString("full_address");
                                            String description = json.getString("description");
                                            String s_description = json.getString("s_description");

                                            String weekday_start_time = json.getString("weekday_start_time");
                                            String weekday_end_time = json.getString("weekday_end_time");

                                            String weekend_start_time = json.getString("weekend_start_time");
                                            String weekend_end_time = json.getString("weekend_end_time");

                                            String break_time_start = json.getString("break_time_start");
                                            String break_time_end = json.getString("break_time_end");
                                            String holiday = json.getString("holiday");
                                            free_delivery = json.getBoolean("free_delivery");

                                            double distance = json.getDouble("distance");

                                            double location_lat = Double.valueOf(json.getString("lat"));
                                            double location_lng = Double.valueOf(json.getString("lng"));
                                            String created = json.getString("created");
                                            String avg_rating = "";
                                            float star = 0;

                                            // The server may send the text "null" for avg_rating.
                                            // Then avg_rating stays "" and star stays 0. Otherwise
                                            // the value is parsed, so "4.5" gives star 4.5.
                                            if (!json.getString("avg_rating").equals("null")) {
                                                avg_rating = json.getString("avg_rating");
                                                star = Float.valueOf(avg_rating);
                                            }

                                            String img_server = getResources().getString(R.string.img_server);

                                            // The main photo always goes first, and each sub photo
                                            // is inserted at i + 1 so they keep server order. For
                                            // main "a.jpg" and subs "b", "c" the list is
                                            // main/a.jpg, sub/b, sub/c.
                                            al_path.add(0, img_server + "static/uploaded/main_photo/" + main_photo);

                                            JSONArray sub_photo_list = jobj.getJSONArray("sub_photo_list");

                                            for (int i = 0; i < sub_photo_list.length(); i++) {
                                                JSONObject sub_photo = sub_photo_list.getJSONObject(i);
                                                int photo_id = sub_photo.getInt("photo_id");
                                                int location_id = sub_photo.getInt("location_id");
                                                int user_id = sub_photo.getInt("user_id");
                                                String name = sub_photo.getString("name");

                                                al_path.add(i + 1, img_server + "static/uploaded/sub_photo/" + name);
                                            }

                                            // setData runs before the product list is parsed, so
                                            // the store tab is already filled if a product key is
                                            // missing. The popular_* fields use opt methods and
                                            // fall back to false, "", "" and 0 when absent.
                                            setData(new LocationData(id, subject, main_photo, reg_state, cooperation_state, active_state, min_order_price,
                                                    contact_number_1, contact_number_2, contact_number_3, m_contact_number_1, m_contact_number_2,
                                                    m_contact_number_3, town, full_address, description, s_description, weekday_start_time,
                                                    weekday_end_time, weekend_start_time, weekend_end_time, break_time_start, break_time_end, holiday,
                                                    location_lat, location_lng, created, json.optBoolean("popular_state"), json.optString("popular_description"),
                                                    json.optString("popular_s_description"), json.optInt("popular_number")), al_path, star);

                                            JSONArray product_list = jobj.getJSONArray("product_list");

                                            for(int i = 0; i < product_list.length(); i++) {
                                                JSONObject product = product_list.getJSONObject(i);

                                                int product_id = product.getInt("product_id");
                                                int location_id = product.getInt("location_id");
                                                int product_category_id = product.getInt("product_category_id");
                                                int product_type_id = product.getInt("product_type_id");

                                                String product_img = product.getString("img");
                                                // The response carries no image size, so each
                                                // product gets 0.0.
                                                double product_img_size = 0.0;

                                                String product_name = product.getString("name");
                                                int product_price = product.getInt("price");
                                                String product_description = product.getString("description");

                                                String order_number_str = product.getString("order_number");

                                                int product_order_number = 0;

                                                // order_number may come back as an empty string or
                                                // null. In that case it stays 0 rather than going
                                                // through getInt.
                                                if (!order_number_str.equals("") && !order_number_str.equals("null")) {
                                                    product_order_number = product.getInt("order_number");
                                                }

                                                boolean product_active_state = product.getBoolean("active_state");
                                                String product_created = product.getString("created");
                                                String product_category_name = product.getString("product_category_name");
                                                String product_type_name = product.getString("product_type_name");

                                                // Products are built with 1 as the first argument,
                                                // and the header rows below with 0. Only headers go
                                                // into productData, so each product reaches the
                                                // adapter only through its header's
                                                // invisibleChildren.
                                                tmp_productData.add(new ProductData(1, product_id, location_id, product_category_id, product_type_id, product_img, product_img_size,
                                                        product_name, product_price, product_description, product_order_number,
                                                        product_active_state, product_created, false, 1, product_category_name,
                                                        product_type_name, ""));

                                            }

                                            if (category != null) {
                                                category.clear();
                                            }

                                            //카테고리 수집
                                            for (int i = 0; i < tmp_productData.size(); i++) {

                                                ProductData tmp_pd = tmp_productData.get(i);

                                                // The key joins the category id and type id with an
                                                // underscore, so category 3 with type 2 gives "3_2".
                                                // A linear scan of category checks whether that pair
                                                // already has a header. Headers are appended in the
                                                // order in which each pair first appears among the
                                                // products.
                                                String o = tmp_pd.getProductCategoryId() + "_" + tmp_pd.getProductTypeId();
                                                int exist = 0;

                                                for (int j = 0; j < category.size(); j++) {
                                                    if (category.get(j).equals(o)) {

                                                        exist = 1;
                                                        break;
                                                    }
                                                }

                                                if (exist == 0) {
                                                    ProductData header = new ProductData(0, 0, 0, tmp_pd.getProductCategoryId(),
                                                            tmp_pd.getProductTypeId(), "", 0.0, "", 0, "", 0, false, "", false, 0, tmp_pd.getProductCategoryName(),
                                                            tmp_pd.getProductTypeName(), "");

                                                    // Starts empty. The next loop fills it.
                                                    header.invisibleChildren = new ArrayList<>();
                                                    productData.add(header);
                                                    category.add(tmp_pd.getProductCategoryId() + "_" + tmp_pd.getProductTypeId());
                                                }
                                            }

                                            //부모 안에 자식 넣기
                                            for (int i = 0; i < tmp_productData.size(); i++) {

                                                // Each product is added to every header that matches
                                                // both its category id and its type id. Headers are
                                                // unique per pair, so each product lands under one
                                                // header, in server order. For products A (3,2), B
                                                // (1,1) and C (3,2), the headers are 3_2 and then
                                                // 1_1, with children A, C and B.
                                                ProductData tmp_pd = tmp_productData.get(i);

                                                for (int j = 0; j < productData.size(); j++) {

                                                    ProductData header = productData.get(j);

                                                    if (header.getProductCategoryId() == tmp_pd.getProductCategoryId() &&
                                                            header.getProductTypeId() == tmp_pd.getProductTypeId()) {
                                                        header.invisibleChildren.add(tmp_pd);
                                                    }
                                                }
                                            }

                                            // Passes the static productData list itself, headers
                                            // only, to the adapter.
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
                            // These errors come before anything is posted to the UI thread. They
                            // are handed, still on OkHttp's thread, to BaseCompatActivity's
                            // stopBaseLoading overload along with this activity and the exception.
                            e.printStackTrace();
                            stopBaseLoading(StoreSettingActivity.this, e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopBaseLoading(StoreSettingActivity.this, e);
                        }
                    }
                });

            }
        };

        if (h != null) {
            h = null;
        }

        // The Handler binds to the calling thread, which is the UI thread when the call comes from
        // onCreate. r therefore runs there after onCreate returns.
        h = new Handler();
        h.post(r);
    }

    //거래처 데이터 세팅하기
    public void setData(LocationData _data, ArrayList<String> location_photo, float star) {

        if (data != null) {
            data = null;
        }

        // Stored in the static field so that the map and photo click handlers can read the
        // subject.
        data = _data;

        // The pager is set up before the text fields. setLocationPhoto also starts the
        // auto-advance loop on h.
        setLocationPhoto(location_photo);

        lat = _data.getLat();
        lng = _data.getLng();

        // Requests a static road map image centred on the location, with one red marker at the
        // same point, zoom 15 and size 600x300, signed with google_key.
        String path = "http://maps.googleapis.com/maps/api/staticmap?center=" + lat + "," + lng + "&zoom=" + 15 + "&size=600x300&maptype=roadmap" + "&markers=color:red%7C" + lat + "," + lng + "&key=" + google_key;

        // thumbnail(0.1F) first shows a tenth-size version while the full map image loads.
        Glide.with(ctx).load(path).thumbnail(0.1F).into(iv_map);

        //데이터 설정
        //shop_name, time, holiday, full_address, min_order_price, description, contact_number_tv
        String contact_number = "";

        shop_name.setText(_data.getSubject());

        // Each time string is cut to hours and minutes, for example "09:00:00" becomes "09:00". A
        // pair with a shorter time text, such as "" or "null" for a shop without those hours, shows "-".
        String weekday = _data.getWeekdayStartTime().length() < 5 || _data.getWeekdayEndTime().length() < 5 ? "-" : _data.getWeekdayStartTime().substring(0, 5) + "~" + _data.getWeekdayEndTime().substring(0, 5);
        String weekend = _data.getWeekendStartTime().length() < 5 || _data.getWeekendEndTime().length() < 5 ? "-" : _data.getWeekendStartTime().substring(0, 5) + "~" + _data.getWeekendEndTime().substring(0, 5);
        String break_time = _data.getBreakTimeStart().length() < 5 || _data.getBreakTimeEnd().length() < 5 ? "-" : _data.getBreakTimeStart().substring(0, 5) + "~" + _data.getBreakTimeEnd().substring(0, 5);

        time_weekday.setText("WeekDay " + weekday);
        time_weekend.setText("WeekEnd " +  weekend);
        time_break.setText("BreakTime " + break_time);

        // Only an empty holiday string is replaced with "-".
        if (_data.getHoliday().equals("")) {
            holiday.setText("-");
        } else {
            holiday.setText(_data.getHoliday());
        }

        full_address.setText(_data.getFullAddress());

        // Groups thousands, so a minimum of 15000 shows as "15,000ks".
        DecimalFormat df = new DecimalFormat("#,###");
        min_order_price.setText(df.format(_data.getMinOrderPrice()) + "ks");
        description.setText(_data.getDescription());

        // The three parts are joined with hyphens, so "09", "123" and "4567" give "09-123-4567".
        // Empty parts still keep their hyphens.
        contact_number = _data.getContactNumber1() + "-" + _data.getContactNumber2() + "-" + _data.getContactNumber3();

        contact_number_tv.setText(contact_number);
    }

    //top 이미지 설정
    public void setLocationPhoto(final ArrayList<String> location_photo) {

        Log.d("location_photo_size", "" + location_photo.size());

        for (int i =0; i < location_photo.size(); i++) {
            Log.d("location_photo", i + ":" + location_photo.get(i));
        }

        // The adapter reads location_photo directly, which is the al_path list that setData passed
        // in. Its count is the list size at the moment the pager asks.
        PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return location_photo.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {

                // Each page is a new ImageView that is added to the container and returned as its
                // own key. isViewFromObject compares it by identity, and destroyItem removes it.
                ImageView img = new ImageView(ctx);

                String photo_path = location_photo.get(position);

                Glide.with(ctx).load(photo_path).thumbnail(0.1F).into(img);
                container.addView(img);

                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent intent;

                        intent = new Intent(ctx, PictureActivity.class);

                        // A tap opens PictureActivity at the tapped index, with the whole path
                        // list and the location's subject. It does this only when al_path is not
                        // empty.
                        if (al_path.size() != 0) {
                            intent.putExtra("name", data.getSubject());
                            intent.putStringArrayListExtra("path", location_photo);
                            intent.putExtra("idx", position);

                            startActivity(intent);
                        }
                    }
                });
                return img;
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

        // Auto start of ViewPager
        pager.setAdapter(pagerAdapter);
        indicator.setViewPager(pager);

        final Runnable Update;

        Update = new Runnable() {
            public void run() {
                // With 3 photos the count is 3, so page goes 1, then 2, then wraps to 0. With one
                // photo, or none, it stays at 0.
                if (page >= pager.getAdapter().getCount() - 1) page = 0;
                else page++;

                pager.setCurrentItem(page);

                // The runnable reposts itself every 7000 ms on h until onDestroy removes it. Each
                // call to setLocationPhoto starts one more such loop.
                h.postDelayed(this, 7000);
            }
        };

        // The first advance comes 7000 ms after the pager is set up.
        h.postDelayed(Update, 7000);
    }

    //상품 데이터 세팅
    public void setProductData(final ArrayList<ProductData> product_data) {

        // The new Handler binds to the current thread, which is the UI thread here. The adapter
        // swap therefore runs after the current response handling finishes.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                stopBaseLoading();

                // Creates a new adapter over the given list each time and also keeps it in the
                // static p_adapter.
                p_adapter = new StoreProductListExpandableRecyclerAdapter(ctx, product_data);
                // rv_menu is made visible only here, once products have been grouped.
                rv_menu.setVisibility(View.VISIBLE);
                rv_menu.setAdapter(p_adapter);

                stopBaseLoading();
            }
        });
    }

    @Override
    public void onClick(View v) {

        // isAnim is set when a tab switch starts and cleared in its last onAnimationEnd. Until
        // then, every tap reaching this handler, including back and map, is ignored.
        if (isAnim) {
            return;
        }

        Intent intent;
        Animation a1;

        switch (v.getId()) {
            case R.id.top_back:
                finish();
                break;

            case R.id.iv_map:
                // Opens the map screen with a single marker at lat and lng. data must already be
                // set, because its subject is passed as name.
                intent = new Intent(ctx, CustomMapActivity.class);
                intent.putExtra("type", "single_marker");
                intent.putExtra("lat", lat);
                intent.putExtra("lng", lng);
                intent.putExtra("name", data.getSubject());

                startActivity(intent);

                break;

            case R.id.store_title:

                // Switching to the store tab fades menu_rl out with disalpha. As that starts,
                // store_rl is hidden and then faded in with alpha. When it ends, menu_rl is gone,
                // store_rl is visible and on top, and the blue bar plays the left animation.
                if (cur_tab.equals("menu")) {
                    isAnim = true;

                    a1 = AnimationUtils.loadAnimation(ctx, R.anim.disalpha);

                    a1.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            store_rl.setVisibility(View.INVISIBLE);
                            store_rl.startAnimation(alpha);

                            menu_title.setTextColor(getResources().getColor(R.color.colorPrimary));
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            isAnim = false;

                            menu_rl.setVisibility(View.GONE);
                            store_rl.setVisibility(View.VISIBLE);

                            store_rl.bringToFront();

                            blue_bar_ll.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.left));

                            store_title.setTextColor(getResources().getColor(R.color.colorAccent));
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    menu_rl.startAnimation(a1);

                    // cur_tab changes while the animation is still running. isAnim blocks a second
                    // tap until the animation ends.
                    cur_tab = "store";
                }

                break;

            case R.id.menu_title:

                // Switching to the menu tab takes two steps. The blue bar first moves with the
                // right animation. Then store_rl fades out with disalpha while menu_rl fades in
                // with alpha, and isAnim is cleared only at the end of that fade.
                if (cur_tab.equals("store")) {
                    isAnim = true;

                    a1 = AnimationUtils.loadAnimation(ctx, R.anim.right);

                    a1.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            Animation a2 = AnimationUtils.loadAnimation(ctx, R.anim.disalpha);

                            a2.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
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

                            // menu_rl is made invisible before its fade-in starts. a2's end
                            // handler makes it visible again after store_rl is gone.
                            menu_rl.setVisibility(View.INVISIBLE);

                            store_rl.startAnimation(a2);
                            menu_rl.startAnimation(alpha);

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    blue_bar_ll.startAnimation(a1);

                    cur_tab = "menu";
                }

                break;
        }
    }
}
