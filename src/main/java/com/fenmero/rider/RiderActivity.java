/*
 * Rider home screen that shows whether the rider is accepting deliveries and lets them flip that
 * state. On every resume getRiderInfo posts the stored user_id as rider_id and passes the returned
 * deliverable value to setDeliveryState. The toggle button calls setRiderToggle, whose reply's
 * result goes through the same setDeliveryState, which updates the label, the toggle text and the
 * rider_state preference. A bottom menu panel, opened from the menu icon, leads to the rider
 * profile, and the delivery log button opens DeliveryListActivity.
 */
package com.fenmero.rider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmero.BaseCompatActivity;
import com.fenmero.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RiderActivity extends BaseCompatActivity implements View.OnClickListener {
    ImageView top_back, rider_menu;
    LinearLayout bottom_ll, delivery_log, rider_profile;
    /**
     * Clicking this view hides the bottom menu panel when it is open.
     */
    View bottom_empty;
    SharedPreferences sp_login;
    TextView toggle_state, toggle;
    boolean isFirstActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rider);

        activity = this;
        ctx = this;

        sp_login = getSharedPreferences("login", Context.MODE_PRIVATE);

        init();
    }

    public void init(){
        top_back = (ImageView) findViewById(R.id.top_back);
        rider_menu = (ImageView) findViewById(R.id.rider_menu);
        bottom_ll = (LinearLayout) findViewById(R.id.bottom_ll);
        delivery_log = (LinearLayout) findViewById(R.id.delivery_log);
        rider_profile = (LinearLayout) findViewById(R.id.rider_profile);
        bottom_empty = findViewById(R.id.bottom_empty);
        toggle_state = (TextView) findViewById(R.id.toggle_state);
        toggle = (TextView) findViewById(R.id.toggle);

        top_back.setOnClickListener(this);
        rider_menu.setOnClickListener(this);
        delivery_log.setOnClickListener(this);
        rider_profile.setOnClickListener(this);
        bottom_empty.setOnClickListener(this);
        toggle.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the deliverable state each time the screen comes to the front, including right
        // after onCreate.
        getRiderInfo();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            // The menu panel bottom_ll opens only through rider_menu and closes through
            // bottom_empty or rider_profile; rider_menu never closes it.
            case R.id.bottom_empty:
                if(bottom_ll.getVisibility() == View.VISIBLE){
                    bottom_ll.setVisibility(View.GONE);
                }
                break;

            case R.id.top_back:
                finish();
                break;

            case R.id.rider_menu:
                if(bottom_ll.getVisibility() == View.VISIBLE){

                }else{
                    bottom_ll.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.delivery_log:
                startActivity(new Intent(ctx, DeliveryListActivity.class));
                break;

            // The profile screen opens only while the menu panel is visible, and the panel is
            // hidden first so it is closed on return.
            case R.id.rider_profile:
                if(bottom_ll.getVisibility() == View.VISIBLE){
                    bottom_ll.setVisibility(View.GONE);
                    startActivity(new Intent(ctx, RiderInfoActivity.class));
                }
                break;

            case R.id.toggle:
                setRiderToggle();
                break;
        }
    }

    /**
     * Reads user_id on the calling thread, then sends the request 100 ms later. A network failure
     * only stops the loading indicator, and a reply whose result is not "true" leaves the screen
     * as it was.
     */
    public void getRiderInfo(){
        startBaseLoading();

        final String user_id = sp_login.getString("user_id", "");

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final OkHttpClient client = new OkHttpClient();
                RequestBody requestBody = new FormBody.Builder()
                        .add("rider_id", user_id)
                        .build();

                String server = getResources().getString(R.string.server);

                Request request = new Request.Builder()
                        .url(server+"riders/getRiderInfoByRiderId")
                        .post(requestBody)
                        .build();

                if(getResources().getString(R.string.test_location).equals("true")){
                    Log.d("api_request", server+"riders/getRiderInfoByRiderId?rider_id="+user_id);
                }

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        RiderActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopBaseLoading();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            // The body is read once into a string for logging and parsing; result
                            // and msg are both required, or the JSONException branch runs.
                            final String str_res = response.body().string();

                            if(getResources().getString(R.string.test_location).equals("true")){
                                Log.d("str_res", ""+str_res);
                            }
                            final JSONObject jobj = new JSONObject(str_res);
                            final String result = jobj.getString("result");
                            final String msg = jobj.getString("msg");

                            // OkHttp calls back on a background thread, so view updates go through
                            // runOnUiThread.
                            RiderActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopBaseLoading();

                                    if (result.equals("true")) {
                                        try {
                                            JSONObject rider_info = jobj.getJSONObject("rider_info");
                                            // Passed on unchanged; only "true" and "false" change
                                            // the display in setDeliveryState.
                                            String deliverable = rider_info.getString("deliverable");

                                            setDeliveryState(deliverable);

                                        } catch (JSONException e2) {
                                            e2.printStackTrace();
                                        }
                                    }
                                }
                            });
                        } catch (IOException e) {
                            // These catches run on the OkHttp thread and hand the activity and
                            // exception to stopBaseLoading.
                            e.printStackTrace();
                            stopBaseLoading(RiderActivity.this, e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopBaseLoading(RiderActivity.this, e);
                        }
                    }
                });
            }
        }, 100);
    }

    /**
     * Matches only the exact strings "true" and "false"; any other value leaves the views and the
     * stored rider_state untouched, and the toggle keeps its layout visibility. The toggle text
     * names the state a tap would switch to, so while available it reads "Not available".
     */
    public void setDeliveryState(String deliverable){
        switch(deliverable){
            case "true":
                toggle.setVisibility(View.VISIBLE);
                String string_line = getResources().getString(R.string.delivery_available);
                toggle_state.setText(""+string_line);
                toggle_state.setAlpha(1.0f);
                toggle.setText("Not available");
                // rider_state "on" or "off" mirrors the server's deliverable flag in the login
                // preferences; apply writes it asynchronously.
                sp_login.edit().putString("rider_state", "on").apply();
                break;
            case "false":
                toggle.setVisibility(View.VISIBLE);

                // delivery unavailable
                String string_line2 = getResources().getString(R.string.delivery_unavailable);
                toggle_state.setText(""+string_line2);
                // The label is dimmed to mark the unavailable state.
                toggle_state.setAlpha(0.4f);
                toggle.setText("Available");
                sp_login.edit().putString("rider_state", "off").apply();
                break;
        }
    }

    /**
     * Asks the server to flip the rider's deliverable flag; the request carries only rider_id,
     * with no desired state. The reply's result is treated as the new state, so a result of
     * "false" after a tap while available shows the unavailable view.
     */
    public void setRiderToggle(){
        startBaseLoading();

        final String user_id = sp_login.getString("user_id", "");

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final OkHttpClient client = new OkHttpClient();
                RequestBody requestBody = new FormBody.Builder()
                        .add("rider_id", user_id)
                        .build();

                String server = getResources().getString(R.string.server);

                Request request = new Request.Builder()
                        .url(server+"riders/toggleDeliverable")
                        .post(requestBody)
                        .build();

                if(getResources().getString(R.string.test_location).equals("true")){
                    Log.d("api_request", server+"riders/toggleDeliverable?rider_id="+user_id);
                }

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        RiderActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopBaseLoading();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            final String str_res = response.body().string();

                            if(getResources().getString(R.string.test_location).equals("true")){
                                Log.d("str_res", ""+str_res);
                            }
                            final JSONObject jobj = new JSONObject(str_res);
                            // Unlike in getRiderInfo, result here is the new deliverable value
                            // rather than a success flag, and msg is not required.
                            final String result = jobj.getString("result");

                            RiderActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopBaseLoading();

                                    if(getResources().getString(R.string.test_location).equals("true")){
                                        Log.d("result", ""+result);
                                    }

                                    setDeliveryState(""+result);
                                }
                            });
                        } catch (IOException e) {
                            // Failures here stop the loading indicator but keep the previously
                            // shown state.
                            e.printStackTrace();
                            stopBaseLoading(RiderActivity.this, e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopBaseLoading(RiderActivity.this, e);
                        }
                    }
                });
            }
        }, 100);
    }
}
