/*
 * Shows one delivery order to a rider and lets the rider start the delivery, finish it, call the
 * orderer, view the shop and orderer locations, and attach a receipt photo. Each onResume reloads
 * the order by id from the server. The response fills the labels and the shared product list, then
 * setData builds the list adapter and rePrice sums a subtotal from the item rows and the price
 * labels just written. The main button either confirms and posts a start-delivery request or, once
 * the loaded state is "Delivering", opens DeliveryFinishActivity and closes this screen when it
 * returns OK. Network callbacks run off the main thread and hop back with runOnUiThread before
 * touching views.
 */
package com.fenmero.rider;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.fenmero.BaseCompatActivity;
import com.fenmero.R;
import com.fenmero.library.tedpermission.PermissionListener;
import com.fenmero.library.tedpermission.TedPermission;
import com.fenmero.map.CustomMapActivity;
import com.fenmero.model.ProductData;
import com.fenmero.order.adapter.OrderProductListAdapter;
import com.fenmero.user.PhotoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener for the views wired in init and as the RecyclerView's
 * item-touch listener, so both view taps and confirmed row taps end in onClick.
 */
public class DeliveryDetailActivity extends BaseCompatActivity implements View.OnClickListener, RecyclerView.OnItemTouchListener{

    ImageView top_back;
    TextView call_button;

    ProductData[] pd;
    /**
     * Static, so it is shared by all instances of this activity; setData replaces it with a new
     * adapter on each load, and rePrice reads item counts and prices through it. It is null until
     * the first setData runs, which is why getOrderItem and startDelivery check it before
     * notifying.
     */
    public static OrderProductListAdapter op_adapter;

    /**
     * Static list that backs the adapter and outlives this activity instance; getOrderItem and
     * startDelivery clear it before each request and the order response refills it, so each load
     * starts from an empty list.
     */
    public static ArrayList<ProductData> productData = new ArrayList<ProductData>();

    //Views
    static RecyclerView rv_order_menu;
    /**
     * Receives every intercepted touch from onInterceptTouchEvent; its listener turns confirmed
     * single taps on rows into onClick calls.
     */
    GestureDetectorCompat gestureDetector;

    /**
     * Empty until an order load or an upload sets it; while it is empty, tapping the receipt image
     * sends a default drawable to PhotoActivity instead of a URL.
     */
    String bill_image_path = "";
    TextView bill_tv;
    ImageView bill_iv;
    ImageView location_iv;
    ImageView consumer_iv;
    /**
     * Request code for the gallery pick, kept apart from 914, the code used for
     * DeliveryFinishActivity, so onActivityResult can tell the two results apart.
     */
    private static final int PICK_IMAGE = 9189;

    TextView delivery_price_title, delivery_price, total_price, order_id_tv;
    TextView free_delivery_price, free_delivery_price_title;
    TextView cooperation_price, cooperation_price_title;
    LinearLayout free_delivery_ll;
    LinearLayout cooperation_ll;
    LinearLayout rider_ll;
    TextView shop_name;
    TextView order_status, consumer_name;
    TextView tv_payment;
    TextView total_menu_count;
    TextView orderer_name, orderer_address_description, orderer_phone, tv_request;
    TextView order_time;

    TextView button;
    /**
     * Set to true only when a loaded order's state is "Delivering", and nothing in this class sets
     * it back to false; it decides whether the main button finishes or starts the delivery.
     */
    boolean isDelivery = false;

    SharedPreferences sp_login;

    /**
     * These stay 0.0 when the server sends "null" for a coordinate, and the static map images and
     * map screens then use 0,0.
     */
    double consumer_lat;
    double consumer_lng;
    double shop_lat;
    double shop_lng;
    String google_key;
    /**
     * Taken from the order response and sent by startDelivery, so starting a delivery before the
     * first load finishes sends 0.
     */
    int orderer_id;

    RequestManager mGlideRequestManager;


    /**
     * Comes from the "order_id" intent extra; if the extra is missing it keeps the int default 0,
     * and every request then sends 0.
     */
    int order_id;
    /**
     * Only wires up views here; the order itself is loaded by onResume, which runs after onCreate,
     * so the first load starts once init has found all the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_detail);

        // ctx and activity both point at this instance; later code uses ctx for toasts, dialogs,
        // intents and resources, and activity to start the dial intent.
        activity = this;
        ctx = this;

        // A single Glide request manager created from this activity and reused for every image
        // load in the class, covering the map images and the receipt.
        mGlideRequestManager = Glide.with(ctx);
        // user_id is read from this file for the upload and start-delivery requests.
        sp_login = getSharedPreferences("login", MODE_PRIVATE);
        // Appended as the key parameter of both static map image URLs built in getOrderItem.
        google_key = getResources().getString(R.string.google_maps_key);

        init();
    }

    /**
     * Looks up the views, attaches this activity as their click listener, sets up the vertical
     * product list and its touch detector, and reads the order id from the launching intent. It
     * must run before any request, because the response handlers write straight into these fields.
     */
    public void init(){
        top_back = (ImageView)findViewById(R.id.top_back);

        location_iv = (ImageView)findViewById(R.id.location_iv);
        consumer_iv = (ImageView)findViewById(R.id.consumer_iv);
        order_id_tv = (TextView)findViewById(R.id.order_id);
        shop_name = (TextView)findViewById(R.id.shop_name);
        order_status = (TextView)findViewById(R.id.order_status);
        consumer_name = (TextView)findViewById(R.id.consumer_name);
        total_menu_count = (TextView)findViewById(R.id.total_menu_count);

        delivery_price_title = (TextView)findViewById(R.id.delivery_price_title);
        delivery_price = (TextView)findViewById(R.id.delivery_price);
        total_price = (TextView)findViewById(R.id.total_price);
        tv_payment = (TextView)findViewById(R.id.tv_payment);

        orderer_name = (TextView)findViewById(R.id.orderer_name);
        orderer_address_description = (TextView)findViewById(R.id.orderer_address_description);
        orderer_phone = (TextView)findViewById(R.id.orderer_phone);

        tv_request = (TextView)findViewById(R.id.tv_request);

        order_time = (TextView)findViewById(R.id.order_time);

        button = (TextView)findViewById(R.id.button);

        free_delivery_ll = (LinearLayout)findViewById(R.id.free_delivery_ll);
        free_delivery_price = (TextView)findViewById(R.id.free_delivery_price);
        free_delivery_price_title = (TextView)findViewById(R.id.free_delivery_price_title);

        cooperation_ll = (LinearLayout)findViewById(R.id.cooperation_ll);
        cooperation_price = (TextView)findViewById(R.id.cooperation_price);
        cooperation_price_title = (TextView)findViewById(R.id.cooperation_price_title);

        rider_ll = (LinearLayout)findViewById(R.id.rider_ll);

        rv_order_menu = (RecyclerView)findViewById(R.id.rv_order_menu);
        // setHasFixedSize assumes the list's own size does not change with its contents.
        LinearLayoutManager llm = new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false);
        rv_order_menu.setLayoutManager(llm);
        rv_order_menu.setHasFixedSize(true);
        rv_order_menu.setItemAnimator(new DefaultItemAnimator());
        // The item-touch listener only observes: onInterceptTouchEvent passes each event to
        // gestureDetector and returns false, so rows still receive their own touches.
        rv_order_menu.addOnItemTouchListener(this);
        gestureDetector = new GestureDetectorCompat(this, new RecyclerViewOnGestureListener());

        bill_iv = (ImageView)findViewById(R.id.bill_iv);
        bill_iv.setOnClickListener(this);
        bill_tv = (TextView)findViewById(R.id.bill_tv);
        bill_tv.setOnClickListener(this);

        top_back = (ImageView)findViewById(R.id.top_back);
        top_back.setOnClickListener(this);

        call_button = (TextView)findViewById(R.id.call_button);
        call_button.setOnClickListener(this);

        location_iv.setOnClickListener(this);
        consumer_iv.setOnClickListener(this);
        button.setOnClickListener(this);

        // hasExtra guards the getExtras() call, which returns null for an intent with no extras;
        // an id of 125 shows "Order No.125".
        if(getIntent().hasExtra("order_id")){
            order_id = getIntent().getExtras().getInt("order_id");
            order_id_tv.setText("Order No." + order_id);
        }

    }

    /**
     * Posts the list setup to the main looper so that it runs after the current response handler
     * returns. The adapter is built over the static productData list while the count label reads
     * the argument; getOrderItem passes productData itself, so both agree, and three products show
     * "Total 3 Products".
     */
    public void setData(final ArrayList<ProductData> pd){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                op_adapter = new OrderProductListAdapter(ctx, productData);
                rv_order_menu.setVisibility(View.VISIBLE);
                rv_order_menu.setAdapter(op_adapter);
                total_menu_count.setText("Total " + pd.size() + " Products");
                // Must run after the adapter is set, because it reads item counts through
                // op_adapter, and after getOrderItem has written the delivery, free-delivery and
                // cooperation labels that it parses back.
                rePrice();
            }
        }, 10);

    }

    /**
     * Rebuilds the subtotal by parsing the amounts back out of the price labels: only their digits
     * are read, so "ks", the "-" and the locale's grouping separator are dropped; a label with no
     * digits makes Integer.valueOf throw NumberFormatException. Example: items 2×3,000 + 1×1,500 = 7,500,
     * delivery "2,000ks", free "-1,000ks", cooperation "500ks" gives 7,500 + 2,000 − 1,000 + 500 =
     * 9,000, shown as "SubTotal : 9,000ks".
     */
    public void rePrice(){
        int delivery_free = 0;
        int products = 0;
        // Each row adds its count times its unit price; with an empty list the product sum stays
        // 0.
        for(int i = 0; i < op_adapter.getItemCount(); i++){
            ProductData pd = op_adapter.getProductData(i);
            products += pd.getCount()*pd.getPrice();
        }

        // The free-delivery amount is subtracted only while its row is visible; getOrderItem makes
        // the row visible when cur_free_delivery_state parses as true, and otherwise any text in
        // the label is ignored.
        if(free_delivery_ll.getVisibility() == View.VISIBLE){
            String tmp = free_delivery_price.getText().toString().replaceAll("\\P{Nd}", "");
            delivery_free = Integer.valueOf(tmp);
        }

        // The cooperation and delivery labels are always parsed, so both must hold at least one
        // digit by the time this runs; getOrderItem writes either "0ks" or a formatted amount to
        // each.
        int cooperation = Integer.valueOf(cooperation_price.getText().toString().replaceAll("\\P{Nd}", ""));;

        int delivery = Integer.valueOf(delivery_price.getText().toString().replaceAll("\\P{Nd}", ""));

        int final_price = products + delivery - delivery_free + cooperation;

        // "#,###" groups thousands, so 9000 prints as "9,000" in a locale whose grouping separator
        // is a comma.
        DecimalFormat formatter = new DecimalFormat("#,###");
        total_price.setText("SubTotal : " + formatter.format(final_price) + "ks");

    }

    /**
     * Dispatches on the view id. A row view passed in from the gesture listener does nothing
     * unless its id matches one of these cases.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bill_iv:
                Intent pa = new Intent(ctx, PhotoActivity.class);
                // Before any order load or upload the path is empty, so PhotoActivity receives a
                // drawable resource id under "path" instead of a URL string.
                if(bill_image_path.equals("")){
                    pa.putExtra("path", R.drawable.img_profile_default);
                }else{
                    pa.putExtra("path", bill_image_path);
                }
                pa.putExtra("type", "bill");
                pa.putExtra("order_id", order_id);
                startActivity(pa);
                break;
            case R.id.bill_tv:
                // From Android 6.0 onward storage access is a runtime permission, so ted() asks
                // for it first and picks only once it is granted; older versions go straight to
                // the picker.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ted();
                }else{
                    getImage();
                }
                break;
            case R.id.button:
                // isDelivery reflects the last loaded state: "Delivering" leads to the finish
                // screen, and any other state leads to the start-delivery confirmation. An
                // "OrderComplete" order has the button hidden.
                if(isDelivery) {
                    Intent di = new Intent(ctx, DeliveryFinishActivity.class);
                    di.putExtra("order_id", order_id);
                    // Code 914 is matched in onActivityResult, where a RESULT_OK from the finish
                    // screen closes this activity as well.
                    startActivityForResult(di, 914);
                }else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    // setCancelable(false) stops back presses and outside taps from dismissing the
                    // dialog, so the rider must choose START or NO; NO only closes the dialog.
                    builder.setMessage("Pick up the Product?\nStart Delivery?")
                            .setCancelable(false)
                            .setPositiveButton("START", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // startDelivery closes this activity when the request
                                    // succeeds.
                                    startDelivery();
                                }
                            })
                            .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    final AlertDialog alert = builder.create();
                    // getButton and the message view exist only once the dialog is shown, so the
                    // colors and font are applied in onShow rather than right after create().
                    alert.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            Button nbutton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                            nbutton.setTextColor(getResources().getColor(R.color.dark_grey));
                            Button pbutton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                            pbutton.setTextColor(getResources().getColor(R.color.colorAccent));
                            TextView textView = (TextView) alert.findViewById(android.R.id.message);
                            Typeface face = Typeface.createFromAsset(getAssets(), "FiraSans-Light.ttf");
                            nbutton.setTypeface(face);
                            pbutton.setTypeface(face);
                            textView.setTypeface(face);
                            textView.setTextColor(Color.rgb(0, 0, 0));
                        }
                    });
                    alert.getWindow().setBackgroundDrawableResource(R.color.white);
                    alert.show();

                }
                break;
            case R.id.top_back:
                finish();
                break;
            case R.id.call_button:
                // When the phone label is empty, as it is before the order loads, the tap does
                // nothing.
                String phone = orderer_phone.getText().toString();
                if(phone.length() > 0){
                    // ACTION_DIAL only opens the dialer with the number filled in and the rider
                    // still places the call, so no call permission is requested here.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_NO_USER_ACTION);

                    intent.setData(Uri.parse("tel://" + phone));
                    activity.startActivity(intent);
                }
                break;
            case R.id.consumer_iv:
                // Both map buttons open CustomMapActivity in "single_marker" mode with one
                // coordinate pair; this one passes the orderer's coordinates, and the name extra
                // comes from the shop name label.
                Intent ci = new Intent(ctx, CustomMapActivity.class);
                ci.putExtra("type", "single_marker");
                ci.putExtra("lat", consumer_lat);
                ci.putExtra("lng", consumer_lng);
                ci.putExtra("name", shop_name.getText().toString());
                startActivity(ci);
                break;
            case R.id.location_iv:
                // Passes the shop coordinates, which are 0.0 if the order had "null" shop
                // coordinates.
                Intent si = new Intent(ctx, CustomMapActivity.class);
                si.putExtra("type", "single_marker");
                si.putExtra("lat", shop_lat);
                si.putExtra("lng", shop_lng);
                si.putExtra("name", shop_name.getText().toString());
                startActivity(si);
                break;


        }
    }

    /**
     * Asks for both external-storage permissions through TedPermission. onPermissionGranted
     * continues to getImage, while a denial only shows a toast; the denied message is also handed
     * to TedPermission.
     */
    public void ted() {
        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                getImage();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                Toast.makeText(ctx, "For access the photo gallery to update profile photo.\\n\\nPlease set permissions in [Application Information] to use." + "", Toast.LENGTH_LONG).show();

            }
        };

        new TedPermission(this)
                .setPermissionListener(permissionListener)
                .setDeniedMessage("For access the photo gallery to update profile photo.\\n\\nYou will not be able to use the service if you do not set permissions due to the marshmallow security update.\\nPlease set permissions in [Settings]> [Applications]> [Fenmero]> [Permissions]." + "")
                .setPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                .check();
    }

    /**
     * Opens the gallery for one image; the result comes back to onActivityResult under PICK_IMAGE.
     */
    public void getImage(){
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(android.provider.MediaStore.Images.Media.CONTENT_TYPE);
        intent.setData(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(intent, PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK) {
            if (requestCode == PICK_IMAGE) {
                Bitmap bitmap;
                try {

                    // getBitmap decodes the full-size image into memory before any scaling and
                    // throws IOException if the URI cannot be read; the catch below only logs
                    // that.
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());

                    // Halve the image until both sides fit within 1000px
                    while(1000 < bitmap.getWidth() || 1000 < bitmap.getHeight()){
                        int new_width = bitmap.getWidth() / 2;
                        int new_height = bitmap.getHeight() / 2;

                        // Each pass halves both sides with integer division: 4000×3000 becomes
                        // 2000×1500 and then 1000×750, where the loop stops because neither side
                        // exceeds 1000. An image already within 1000×1000 is left unchanged.
                        bitmap = Bitmap.createScaledBitmap(bitmap, new_width, new_height, true);
                    }

                    // The PNG is written to a "fenmero_receipt" folder under external storage,
                    // which mkdirs creates on first use.
                    String root = Environment.getExternalStorageDirectory().toString() + "/fenmero_receipt";

                    File myDir = new File(root);

                    if(!myDir.isDirectory()){
                        myDir.mkdirs();
                    }

                    // The name carries the current time to the second, in the form
                    // fenmero_yyyyMMdd_HHmmss.png, so a second pick within the same second gets
                    // the same name and replaces the earlier file.
                    SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    String strDate = sdfNow.format(new Date());

                    File file = new File (myDir, "fenmero_" + strDate +".png");
                    FileOutputStream out = new FileOutputStream(file);
                    file.createNewFile();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
                    out.close();

                    // Shows the local file at once, before the upload finishes; the upload
                    // response later replaces it with the server copy.
                    mGlideRequestManager.load(file).into(bill_iv);

                    // Uploads the saved file rather than the picked URI, so the server receives
                    // the shrunken PNG.
                    fileUpload(file);


                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else if(requestCode == 914){
                finish();
            }
        }
    }

    /**
     * Shows the loading indicator and, after a one-second delay on the main looper, posts the file
     * as a multipart form. The callback runs on an OkHttp thread, so every view change goes
     * through runOnUiThread, and each path ends in a stopBaseLoading call.
     */
    public void fileUpload(final File file){
        startBaseLoading();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                OkHttpClient client = new OkHttpClient();

                // user_id comes from the "login" preferences, and a missing value is sent as an
                // empty string.
                SharedPreferences sp_login = getSharedPreferences("login", MODE_PRIVATE);
                String str_user_id = sp_login.getString("user_id", "");

                // The form carries three parts: the PNG under "file" with its own file name, plus
                // "user_id" and "order_id" as text.
                RequestBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", file.getName(),
                                RequestBody.create(MediaType.parse("image/png"), file))
                        .addFormDataPart("user_id", str_user_id)
                        .addFormDataPart("order_id", "" + order_id)
                        .build();

                String server = getResources().getString(R.string.server);

                Request.Builder builder = new Request.Builder();
                builder.url(server + "images/upload_bill");

                Request request = builder
                        .post(requestBody)
                        .build();

                // enqueue runs the call asynchronously, so the main thread is not blocked while
                // the upload is in flight.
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
                            // string() reads the whole body once. The body must be a JSON object
                            // with "result", "msg" and "name"; otherwise JSONException leads to
                            // the catch below.
                            String str_res = response.body().string();

                            if(getResources().getString(R.string.test_location).equals("true")) {
                                Log.d("str_res", "" + str_res);
                            }

                            JSONObject jobj = new JSONObject(str_res);
                            final String str_result = jobj.getString("result");
                            final String str_msg = jobj.getString("msg");

                            String image_path = jobj.getString("name");

                            // The path is set from "name" before "result" is checked, so both
                            // branches below load whatever name the server returned; a name of
                            // "a.png" gives img_server + "static/uploaded/bill_photo/a.png".
                            bill_image_path = img_server + "static/uploaded/bill_photo/" + image_path;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopBaseLoading();
                                    // result is compared as the string "true", so any other value,
                                    // including "false", takes the failure branch.
                                    if(str_result.equals("true")){

                                        // On success, each file directly inside the "fenmero"
                                        // folder under external storage is deleted, and then the
                                        // folder itself. This is a different folder from
                                        // "fenmero_receipt", where the receipt was saved, so that
                                        // copy remains.
                                        File dir = new File(Environment.getExternalStorageDirectory() + "/fenmero");
                                        if(dir.isDirectory()) {
                                            String[] children = dir.list();
                                            for (int i = 0; i < children.length; i++) {
                                                new File(dir, children[i]).delete();
                                            }
                                            dir.delete();
                                        }

                                        // thumbnail(0.1f) first shows a copy at one tenth of the
                                        // size while the full image loads.
                                        mGlideRequestManager.load(bill_image_path).thumbnail(0.1f).into(bill_iv);
                                        Toast.makeText(ctx, "Upload Success", Toast.LENGTH_SHORT).show();

                                    }else{
                                        mGlideRequestManager.load(bill_image_path).thumbnail(0.1f).into(bill_iv);
                                        Toast.makeText(ctx, "Upload Failed.", Toast.LENGTH_SHORT).show();
                                    }

                                }
                            });

                        } catch (IOException e) {
                            // These catch blocks run on the OkHttp thread, and stopBaseLoading
                            // with the exception is called from there rather than through
                            // runOnUiThread.
                            e.printStackTrace();
                            stopBaseLoading(DeliveryDetailActivity.this, e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopBaseLoading(DeliveryDetailActivity.this, e);
                        }
                    }
                });

            }
        }, 1000);
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // The detector only watches the event stream; returning false lets the RecyclerView and
        // its rows handle every touch as usual.
        this.gestureDetector.onTouchEvent(e);
        return false;
    }

    /**
     * Turns gestures on the product list into taps; a long press goes to the default handler,
     * which does nothing with it.
     */
    private class RecyclerViewOnGestureListener extends GestureDetector.SimpleOnGestureListener {

        public void onLongPress(MotionEvent event) {
            super.onLongPress(event);

        }

        public boolean onSingleTapConfirmed(MotionEvent event) {
            // Looks up the row under the tap in list coordinates; a tap on empty space finds no
            // child and is ignored.
            View child = DeliveryDetailActivity.rv_order_menu.findChildViewUnder(event.getX(), event.getY());

            if(child != null) {
                // Reuses the activity's onClick, which dispatches by view id.
                onClick(child);
            }
            return super.onSingleTapConfirmed(event);

        }

    }

    /**
     * Loads one order and fills the whole screen from it. It clears the product list, shows
     * loading, and after one second posts order_id to the order-items endpoint. On a "true" result
     * it writes the state, people, addresses, map images, receipt, price labels and time, then
     * rebuilds the product list and hands it to setData, which reprices.
     */
    public void getOrderItem(final String order_id){
        startBaseLoading();
        // The list is cleared and the adapter notified before the request, so the old rows vanish
        // while the new order loads.
        if (productData != null) {
            productData.clear();
            if (op_adapter != null) op_adapter.notifyDataSetChanged();
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                String user_id = sp_login.getString("user_id", "");
                OkHttpClient client = new OkHttpClient();

                RequestBody body = new FormBody.Builder()
                        .add("order_id", order_id)
                        .build();
                String server = getResources().getString(R.string.server);

                Request request = new Request.Builder()
                        .url(server + "orders/getOrderItemByOrderId2")
                        .post(body)
                        .build();

                // Logs the request in GET-style URL form only when the test_location string is
                // "true"; the request itself is a POST form.
                if(getResources().getString(R.string.test_location).equals("true")) {
                    Log.d("api_request", server + "orders/getOrderItemByOrderId2?order_id=" + order_id);
                }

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
                    public void onResponse(Call call, okhttp3.Response response) throws IOException {
                        try {
                            // The whole body is read once and logged. It must be a JSON object
                            // with "result" and "msg"; otherwise the catch below ends the loading
                            // with the exception.
                            String str_res = response.body().string();
                            Log.d("push_response", "" + str_res);

                            final JSONObject jobj = new JSONObject(str_res);
                            final String str_result = jobj.getString("result");
                            final String str_msg = jobj.getString("msg");

                            // The order fields are parsed inside this UI-thread runnable, so a
                            // missing key throws JSONException here and is caught by the inner
                            // catch, which only logs it. Fields set before the failing key keep
                            // their new values.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopBaseLoading();
                                    if(str_result.equals("true")){

                                        try {
                                            JSONObject order_list = jobj.getJSONObject("order_list");

                                            int order_id = order_list.getInt("order_id");
                                            String cur_state = order_list.getString("cur_state");
                                            order_status.setText(cur_state);
                                            // Only "Delivering" switches the button to finishing
                                            // and only "OrderComplete" hides it; any other state
                                            // leaves the button and isDelivery as they were.
                                            if(cur_state.equals("Delivering")){
                                                isDelivery = true;
                                                button.setText("Finish Delivery");
                                            }else if(cur_state.equals("OrderComplete")){
                                                button.setVisibility(View.GONE);
                                            }

                                            int location_id = order_list.getInt("location_id");
                                            String location_address = order_list.getString("location_address");

                                            String rider_id = order_list.getString("rider_id");

                                            String rider_main_photo = order_list.getString("rider_main_photo");
                                            String rider_profile_name = order_list.getString("rider_profile_name");

                                            // org.json returns the text "null" for a JSON null, so
                                            // this comparison detects an order with no rider and
                                            // hides the rider row.
                                            if(rider_id.equals("null")){
                                                rider_ll.setVisibility(View.GONE);
                                            }else{
                                                String url = ctx.getResources().getString(R.string.img_server) + "static/uploaded/profile_photo/" + rider_main_photo;
                                            }

                                            // Kept in a field because startDelivery sends it as
                                            // orderer_id.
                                            orderer_id = order_list.getInt("orderer_id");
                                            String request = order_list.getString("request");
                                            tv_request.setText(request);

                                            String shop_name1 = order_list.getString("shop_name");
                                            shop_name.setText("" + shop_name1);

                                            String payment_method = order_list.getString("payment_method");
                                            tv_payment.setText(payment_method);

                                            boolean free_delivery = order_list.getBoolean("free_delivery");

                                            String orderer_profile_name = order_list.getString("orderer_profile_name");
                                            consumer_name.setText(orderer_profile_name);

                                            String orderer_contact_number = order_list.getString("orderer_contact_number");

                                            String address_description = order_list.getString("address_description");

                                            orderer_name.setText(orderer_profile_name);
                                            orderer_address_description.setText(address_description);
                                            orderer_phone.setText(orderer_contact_number);

                                            // The coordinates are reset before parsing so that a
                                            // reload does not keep values from an earlier
                                            // response; a "null" for either half of a pair leaves
                                            // that pair at 0.0.
                                            consumer_lat = 0.0;
                                            consumer_lng = 0.0;
                                            shop_lat = 0.0;
                                            shop_lng = 0.0;
                                            String lat = order_list.getString("lat");
                                            String lng = order_list.getString("lng");
                                            String shop_lat_string = order_list.getString("shop_lat");
                                            String shop_lng_string = order_list.getString("shop_lng");

                                            // Both halves must be present, and Double.valueOf
                                            // needs plain numeric text.
                                            if(!lat.equals("null") && !lng.equals("null")) {
                                                consumer_lat = Double.valueOf(lat);
                                                consumer_lng = Double.valueOf(lng);
                                            }

                                            if(!shop_lat_string.equals("null") && !shop_lng_string.equals("null")) {
                                                shop_lat = Double.valueOf(shop_lat_string);
                                                shop_lng = Double.valueOf(shop_lng_string);
                                            }

                                            // Builds a Static Maps image URL centred on the shop
                                            // with one red marker at the same point; "%7C" is the
                                            // URL-encoded "|" that separates the marker style from
                                            // its location. The coordinates use Java's
                                            // double-to-string form, so 16.8 and 96.15 give
                                            // "16.8,96.15".
                                            String img_path_shop = "https://maps.googleapis.com/maps/api/staticmap?center="
                                                    + shop_lat + "," + shop_lng
                                                    + "&zoom=17&size=600x300&maptype=roadmap" +
                                                    "&markers=color:red%7C" + shop_lat + "," + shop_lng + "&key=" + google_key;

                                            // Logs the URL only up to "&key=", so the maps key
                                            // stays out of the log.
                                            Log.d("img_path", "" + img_path_shop.substring(0, img_path_shop.indexOf("&key=")));

                                            mGlideRequestManager.load(img_path_shop).into(location_iv);


                                            // Same URL form as the shop image, centred on the
                                            // orderer's coordinates.
                                            String img_path_consumer = "https://maps.googleapis.com/maps/api/staticmap?center="
                                                    + consumer_lat + "," + consumer_lng
                                                    + "&zoom=17&size=600x300&maptype=roadmap" +
                                                    "&markers=color:red%7C" + consumer_lat + "," + consumer_lng + "&key=" + google_key;

                                            mGlideRequestManager.load(img_path_consumer).into(consumer_iv);



                                            String bill_img = order_list.getString("bill_img");
                                            // Replaces any earlier path, so after a load a tap on
                                            // the receipt opens this URL rather than the default
                                            // drawable.
                                            bill_image_path = img_server + "/static/uploaded/bill_photo/" + bill_img;

                                            mGlideRequestManager.load(bill_image_path).into(bill_iv);


                                            String walking_distance = order_list.getString("walking_distance");

                                            // An empty distance shows "?km"; otherwise the
                                            // distance is rounded to one decimal in the default
                                            // locale, so "3.46" shows "Delivery Distance (3.5km)".
                                            if(walking_distance.equals("")){
                                                delivery_price_title.setText("Delivery Distance (?km)");
                                            }else{
                                                double d = Double.valueOf(walking_distance);
                                                delivery_price_title.setText("Delivery Distance (" + String.format("%.1f", d) + "km)");
                                            }

                                            int i_dp = order_list.getInt("delivery_price");
                                            DecimalFormat formatter = new DecimalFormat("#,###");

                                            int free_delivery_charge = jobj.getInt("free_delivery_charge");
                                            int delivery_charge_by_distance = jobj.getInt("delivery_charge_by_distance");

                                            int cur_delivery_price = order_list.getInt("cur_delivery_price");
                                            String cur_free_delivery_state = order_list.getString("cur_free_delivery_state");
                                            int cur_free_delivery_price = order_list.getInt("cur_free_delivery_price");
                                            String cur_cooperation_state = order_list.getString("cur_cooperation_state");

                                            // Shows cur_delivery_price, so 2500 appears as
                                            // "2,500ks"; rePrice later reads the digits back, so
                                            // the format must keep the amount's digits intact.
                                            delivery_price.setText(formatter.format(cur_delivery_price) + "ks");

                                            // Here the distance is parsed again with the empty
                                            // check used above; an empty walking_distance counts
                                            // as 0km.
                                            if(Boolean.valueOf(cur_free_delivery_state)){
                                                free_delivery_ll.setVisibility(View.VISIBLE);
                                                double v_distance = walking_distance.equals("") ? 0 : Double.valueOf(walking_distance);
                                                // Only the title changes with distance: 7.2km reads
                                                // "Over 6km", 8km or more reads "Over 8km", and
                                                // under 6km reads plain. The amount is the same "-"
                                                // plus cur_free_delivery_price in all three cases.
                                                if(v_distance >= 6){
                                                    if(v_distance >= 8){
                                                        free_delivery_price_title.setText("Free Delivery Shop(Over 8km)");
                                                        free_delivery_price.setText("-" + formatter.format(cur_free_delivery_price) + "ks");
                                                    }else{
                                                        free_delivery_price_title.setText("Free Delivery Shop(Over 6km)");
                                                        free_delivery_price.setText("-" + formatter.format(cur_free_delivery_price) + "ks");
                                                    }
                                                }else{
                                                    free_delivery_price_title.setText("Free Delivery Shop");
                                                    free_delivery_price.setText("-" + formatter.format(cur_free_delivery_price) + "ks");
                                                }
                                            }

                                            int pickup_price = order_list.getInt("pickup_price");
                                            // A zero pickup price marks a cooperation shop and
                                            // writes "0ks", so rePrice parses 0. Any other value,
                                            // such as 1500, shows "Non-Cooperation Shop" with
                                            // "1,500ks", which rePrice adds to the subtotal.
                                            if(pickup_price == 0){
                                                cooperation_price_title.setText("Cooperation Shop");
                                                cooperation_price.setText("" + 0 + "ks");
                                            }else{
                                                cooperation_price_title.setText("Non-Cooperation Shop");
                                                cooperation_price.setText(formatter.format(pickup_price) + "ks");
                                            }

                                            String created = order_list.getString("created");
                                            // Keeps the first 16 characters, which for a
                                            // "yyyy-MM-dd HH:mm:ss" value drops the seconds; a
                                            // shorter string makes substring throw
                                            // StringIndexOutOfBoundsException.
                                            created = created.substring(0, 16);
                                            order_time.setText(created);

                                            JSONArray order_state_info_list = jobj.getJSONArray("order_state_info_list");

                                            for(int i = 0; i < order_state_info_list.length(); i++){
                                                JSONObject jo = order_state_info_list.getJSONObject(i);
                                                int k_order_state_id = jo.getInt("order_state_id");
                                                int k_order_id = jo.getInt("order_id");
                                                String k_cur_state = jo.getString("cur_state");
                                                int k_request_user_id = jo.getInt("request_user_id");
                                                String k_request_user_name = jo.getString("request_user_name");
                                                String k_created = jo.getString("created");
                                            }

                                            // Each product entry becomes a ProductData carrying
                                            // the product id, name, unit price, description,
                                            // photo, created text and ordered amount; the other
                                            // constructor arguments are fixed values.
                                            JSONArray order_product_list = jobj.getJSONArray("order_product_list");

                                            for(int i = 0; i < order_product_list.length(); i++){
                                                JSONObject jo = order_product_list.getJSONObject(i);
                                                int k_order_product_id = jo.getInt("order_product_id");
                                                int k_order_id = jo.getInt("order_id");
                                                int k_product_id = jo.getInt("product_id");
                                                String k_product_name = jo.getString("product_name");
                                                int k_price = jo.getInt("price");
                                                int k_count = jo.getInt("amount");
                                                String k_description = jo.getString("description");
                                                String k_product_photo = jo.getString("product_photo");
                                                String k_created = jo.getString("created");

                                                productData.add(new ProductData(1, k_product_id, 0, 0, 0, k_product_photo, 0.0, k_product_name, k_price, k_description, 0, true, k_created, true, k_count, "", "", ""));
                                            }

                                            // Called only after all the price labels above are
                                            // written, because setData ends in rePrice, which
                                            // parses those labels.
                                            setData(productData);


                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }else{
                                        // A result other than "true" leaves the labels from any
                                        // earlier load and an empty product list, since the list
                                        // was cleared before the request.
                                        Toast.makeText(ctx, "load Order Information Failed.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            stopBaseLoading(DeliveryDetailActivity.this, e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopBaseLoading(DeliveryDetailActivity.this, e);
                        }
                    }
                });

            }
        }, 1000);
    }

    /**
     * Asks the server to mark the order as being delivered by this rider. It clears the product
     * list, shows loading, and after a 100 ms delay posts order_id, the logged-in user_id as
     * rider_id, and orderer_id from the last load. Success closes the activity, while a failure or
     * an unreadable response is only reported.
     */
    public void startDelivery(){
        startBaseLoading();
        if (productData != null) {
            productData.clear();
            if (op_adapter != null) op_adapter.notifyDataSetChanged();
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                String user_id = sp_login.getString("user_id", "");
                OkHttpClient client = new OkHttpClient();

                // orderer_id is whatever the last getOrderItem response set, or 0 if no response
                // has arrived yet.
                RequestBody body = new FormBody.Builder()
                        .add("order_id", "" + order_id)
                        .add("rider_id", user_id)
                        .add("orderer_id", "" + orderer_id)
                        .build();

                String server = getResources().getString(R.string.server);

                Request request = new Request.Builder()
                        .url(server + "Push_ver2/startDelivering")
                        .post(body)
                        .build();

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
                    public void onResponse(Call call, okhttp3.Response response) throws IOException {
                        try {
                            String str_res = response.body().string();
                            Log.d("push_response", "" + str_res);

                            JSONObject jobj = new JSONObject(str_res);
                            final String str_result = jobj.getString("result");
                            final String str_msg = jobj.getString("msg");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopBaseLoading();
                                    // finish() follows the button text change at once, so the
                                    // screen closes and the next view of this order comes from a
                                    // fresh load.
                                    if(str_result.equals("true")){
                                        Toast.makeText(ctx, "Start Delivering.", Toast.LENGTH_SHORT).show();
                                        button.setText("Finish Delivery");
                                        finish();
                                    }else{
                                        // The failure toast reuses the order-loading message.
                                        Toast.makeText(ctx, "load Order Information Failed.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            stopBaseLoading(DeliveryDetailActivity.this, e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopBaseLoading(DeliveryDetailActivity.this, e);
                        }
                    }
                });

            }
        }, 100);
    }

    /**
     * Hides the soft keyboard only when a view has focus; with no focused view there is no window
     * token to pass, so the call is skipped.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

    }

    /**
     * Runs on first show and again whenever the rider returns from the dialer, gallery, map, photo
     * or finish screens, so each return reloads the order and rebuilds the product list.
     * onActivityResult runs before this, so a picked receipt has already started its upload when
     * the reload begins.
     */
    @Override
    protected void onResume(){
        super.onResume();

        getOrderItem("" + order_id);
    }
}
