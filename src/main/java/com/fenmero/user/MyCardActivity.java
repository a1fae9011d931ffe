/*
 * Shows the signed-in user's membership card. onCreate opens the "login" preferences and init
 * binds the views, sets the typefaces and wires the clicks. onResume then calls getUserInfo, so
 * the card is fetched again each time the screen comes to the front. getUserInfo posts a delayed
 * task that sends the stored user_id to the server. Its response callback hops back to the UI
 * thread, saves user fields into the same preferences and switches the card between its premium
 * and normal looks. onClick closes the screen, opens ProfileActivity, starts a dial intent or
 * shows a toast.
 */
package com.fenmero.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.fenmero.BaseCompatActivity;
import com.fenmero.R;

import java.io.IOException;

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
 * One listener serves the back arrow and the three menu rows; onClick tells them apart by view id.
 */
public class MyCardActivity extends BaseCompatActivity implements View.OnClickListener {

    // top
    ImageView top_back;

    // textview
    TextView edit_profile_tv;
    TextView join_tv;
    TextView benefit_tv;

    // linearlayout
    LinearLayout edit_profile_ll;
    LinearLayout join_ll;
    LinearLayout benefit_ll;

    // id
    TextView user_name;
    TextView user_number;
    TextView user_number_title;

    // grade
    LinearLayout grade_ll;
    ImageView iv_grade;

    // premium
    ImageView premium_p;
    ImageView premium_bg;
    View premium_bg2;
    View premium_bg3;
    LinearLayout premium_date_ll;
    TextView premium_date_title;
    TextView premium_date_start_title;
    TextView premium_date_start;
    TextView premium_date_end_title;
    TextView premium_date_end;
    ImageView cooperation_logo;

    // sp
    SharedPreferences sp_login;

    // etc
    int grade = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mycard);

        activity = this;
        ctx = this;

        // PhotoActivity reads user_id from this same "login" file, and the
        // response handler below writes fields back into it.
        sp_login = getSharedPreferences("login", MODE_PRIVATE);

        init();
    }

    /**
     * Must run after setContentView, because every findViewById here searches that layout; an id
     * missing from it leaves a null field, and the setTypeface or setOnClickListener call that
     * follows would throw.
     */
    public void init() {
        // top
        top_back = findViewById(R.id.top_back);
        top_back.setOnClickListener(this);

        // textview
        edit_profile_tv = findViewById(R.id.edit_profile_tv);
        join_tv = findViewById(R.id.join_tv);
        benefit_tv = findViewById(R.id.benefit_tv);

        edit_profile_tv.setTypeface(tf_regular);
        join_tv.setTypeface(tf_regular);
        benefit_tv.setTypeface(tf_regular);

        // id
        user_name = findViewById(R.id.user_name);
        user_number = findViewById(R.id.user_number);
        user_number_title = findViewById(R.id.user_number_title);

        // The font is loaded from the app's assets folder, and createFromAsset throws if no asset
        // has exactly this name; the same Typeface is reused for the ID and the premium date text
        // below.
        Typeface lcd = Typeface.createFromAsset(getAssets(), "LCDMono_Bold.ttf");
        user_name.setTypeface(lcd);
        user_number.setTypeface(lcd);
        user_number_title.setTypeface(lcd);

        // grade
        iv_grade = findViewById(R.id.iv_grade);

        // grade
        grade_ll = findViewById(R.id.grade_ll);

        // premium
        premium_bg = findViewById(R.id.premium_bg);
        premium_bg2 = findViewById(R.id.premium_bg2);
        premium_bg3 = findViewById(R.id.premium_bg3);
        premium_p = findViewById(R.id.premium_p);
        premium_date_ll = findViewById(R.id.premium_date_ll);
        premium_date_title = findViewById(R.id.premium_date_title);
        premium_date_start_title = findViewById(R.id.premium_date_start_title);
        premium_date_start = findViewById(R.id.premium_date_start);
        premium_date_end_title = findViewById(R.id.premium_date_end_title);
        premium_date_end = findViewById(R.id.premium_date_end);
        premium_date_title.setTypeface(lcd);
        premium_date_start_title.setTypeface(lcd);
        premium_date_start.setTypeface(lcd);
        premium_date_end_title.setTypeface(lcd);
        premium_date_end.setTypeface(lcd);

        // cooperation logo
        cooperation_logo = findViewById(R.id.cooperation_logo);
        // Glide only fills the logo view here; whether it is shown is decided later by the
        // membership type in getUserInfo.
        Glide.with(ctx).load(R.drawable.kogam_logo).into(cooperation_logo);

        // linearlayout
        edit_profile_ll = findViewById(R.id.edit_profile_ll);
        join_ll = findViewById(R.id.join_ll);
        benefit_ll = findViewById(R.id.benefit_ll);

        edit_profile_ll.setOnClickListener(this);
        join_ll.setOnClickListener(this);
        benefit_ll.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fetching here rather than in onCreate refreshes the card every time the activity returns
        // to the foreground, for example after coming back from ProfileActivity.
        getUserInfo();
    }

    /**
     * Shows the loading indicator, then sends the stored user_id as a form POST to
     * users/getUserInfoByUserId/. onFailure and both catch blocks stop the indicator, and the
     * success runnable stops it before it checks the result.
     */
    public void getUserInfo() {
        startBaseLoading();

        // If no user_id has been stored, an empty string is posted.
        String user_id = sp_login.getString("user_id", "");

        // new Handler() binds to the calling thread's looper; getUserInfo runs from onResume on
        // the main thread, so the runnable runs there too, 100 ms later, and only the network call
        // itself leaves it.
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                FormBody body = new FormBody.Builder()
                        .add("user_id", user_id)
                        .build();

                String url = getResources().getString(R.string.server);
                Request request = new Request.Builder()
                        .url(url + "users/getUserInfoByUserId/")
                        .post(body)
                        .build();

                // url log
                if(getResources().getString(R.string.test_location).equals("true")) {
                    // The logged URL shows user_id as a query string for reading only; the actual
                    // request carries it in the POST form body.
                    Log.d("api_request", url + "users/getUserInfoByUserId/?user_id=" + user_id);
                }

                //response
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
                            // string() reads the whole body into memory and can be called only
                            // once per response.
                            final String str_res = response.body().string();
                            if(getResources().getString(R.string.test_location).equals("true")) {
                                Log.d("str_res", "" + str_res);
                            }

                            // Parsing happens on the OkHttp thread, before the hop to the UI. A
                            // body that is not a JSON object, or that lacks "result", throws
                            // JSONException and goes to the catch below.
                            final JSONObject jobj = new JSONObject(str_res);
                            final String result = jobj.getString("result");
                            // The value is unused, but getString throws when "msg" is missing.
                            // Such a response stops the loading and shows the error, as an
                            // unparseable one does.
                            jobj.getString("msg");

                            // save preferences
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopBaseLoading();

                                    // Only the exact string "true" counts as success; any other
                                    // result only stops the loading and leaves the card and
                                    // preferences unchanged.
                                    if(result.equals("true")) {
                                        // Each field is saved as soon as it is read. If a later
                                        // key is missing, the JSONException skips everything after
                                        // it, while the keys and views handled before it stay
                                        // updated.
                                        try {
                                            // user_id
                                            String user_id = jobj.getString("user_id");
                                            sp_login.edit().putString("user_id", user_id).commit();
                                            // user_id must parse as an int; it is zero-padded to
                                            // ten digits for the card, so "42" is shown as
                                            // 0000000042.
                                            user_number.setText(String.format("%010d", Integer.valueOf(user_id)));

                                            // user_grade
                                            String user_grade = jobj.getString("user_grade");
                                            sp_login.edit().putString("user_grade", user_grade).commit();

                                            // email
                                            String email = jobj.getString("email");
                                            sp_login.edit().putString("email", email).commit();

                                            // register type
                                            String register_type = jobj.getString("register_type");
                                            sp_login.edit().putString("register_type", register_type).commit();

                                            // photo
                                            String main_photo = jobj.getString("main_photo");
                                            String source_photo = img_server + "static/uploaded/profile_photo/" + main_photo;
                                            String profile_photo_url = jobj.getString("profile_photo_url");
                                            profile_photo_url = profile_photo_url.replace(getResources().getString(R.string.slash), "");

                                            // name
                                            String profile_name = jobj.getString("profile_name");
                                            user_name.setText(profile_name);

                                            // membership
                                            JSONObject membership = jobj.getJSONObject("membership");
                                            boolean membership_state = membership.getBoolean("membership_state");

                                            // Both branches set every premium view's visibility
                                            // explicitly, because onResume refetches and the
                                            // membership may have changed since the last fetch.
                                            if(membership_state) {
                                                // grade records the card shown: 1 for premium, 0 for
                                                // normal.
                                                grade = 1;

                                                // grade > premium
                                                iv_grade.setImageResource(R.drawable.membership_premium);

                                                premium_bg.setVisibility(View.VISIBLE);
                                                premium_bg2.setVisibility(View.VISIBLE);
                                                premium_bg3.setVisibility(View.VISIBLE);
                                                premium_p.setVisibility(View.VISIBLE);
                                                premium_date_ll.setVisibility(View.VISIBLE);

                                                // The active id points into membership_log; the loop
                                                // below keeps the first log entry with that
                                                // membership_id and stops there.
                                                int membership_active_id = membership.getInt("membership_active_id");

                                                // These stay empty when no log entry matches, so the
                                                // date texts keep whatever they held before and the
                                                // cooperation logo is not made visible.
                                                String start_date = "";
                                                String end_date = "";
                                                String type = "";
                                                JSONArray membership_log = membership.getJSONArray("membership_log");
                                                for(int i=0; i<membership_log.length(); i++) {
                                                    JSONObject obj = membership_log.getJSONObject(i);
                                                    int membership_id = obj.getInt("membership_id");

                                                    if(membership_id == membership_active_id) {
                                                        start_date = obj.getString("start_date");
                                                        end_date = obj.getString("end_date");
                                                        type = obj.getString("type");

                                                        break;
                                                    }
                                                }

                                                // Dates are read as eight-digit yyyyMMdd strings and
                                                // rearranged to dd/MM/yyyy by position, so
                                                // "12345678" becomes "78/56/1234"; a non-empty
                                                // string shorter than eight characters makes
                                                // substring throw.
                                                if(!start_date.equals("") && !end_date.equals("")) {
                                                    start_date = start_date.substring(6, 8) + "/" + start_date.substring(4, 6) + "/" + start_date.substring(0, 4);
                                                    end_date = end_date.substring(6, 8) + "/" + end_date.substring(4, 6) + "/" + end_date.substring(0, 4);

                                                    premium_date_start.setText(start_date);
                                                    premium_date_end.setText(end_date);
                                                }

                                                // Only the type "kogam" makes the cooperation logo
                                                // visible.
                                                if(type.equals("kogam")) {
                                                    cooperation_logo.setVisibility(View.VISIBLE);
                                                }
                                            } else {
                                                grade = 0;

                                                // grade > normal
                                                iv_grade.setImageResource(R.drawable.membership_normal);

                                                premium_bg.setVisibility(View.GONE);
                                                premium_bg2.setVisibility(View.GONE);
                                                premium_bg3.setVisibility(View.GONE);
                                                premium_p.setVisibility(View.GONE);
                                                premium_date_ll.setVisibility(View.GONE);
                                            }
                                        } catch (JSONException e) {
                                            // This catch runs after the loading indicator has
                                            // already stopped, so a missing key here shows the
                                            // user no error.
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        } catch (IOException e) {
                            // These catches run on the OkHttp thread and hand the activity and the
                            // exception to the base class's two-argument stopBaseLoading.
                            e.printStackTrace();
                            stopBaseLoading(MyCardActivity.this, e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopBaseLoading(MyCardActivity.this, e);
                        }
                    }
                });
            }
        };
        // The request is built and sent 100 ms after the loading indicator starts.
        handler.postDelayed(r, 100);
    }

    @Override
    public void onClick(View view) {
        Intent intent;

        // A switch on view ids needs them to be compile-time constants, as R ids are in an
        // application module.
        switch(view.getId()) {
            case R.id.top_back: {
                finish();
            } break;

            case R.id.edit_profile_ll: {
                intent = new Intent(ctx, ProfileActivity.class);
                startActivity(intent);
            } break;

            case R.id.join_ll: {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call, so no call permission is needed.
                intent = new Intent(Intent.ACTION_DIAL);
                // FLAG_ACTIVITY_NEW_TASK opens the dialer in its own task, and
                // FLAG_ACTIVITY_NO_USER_ACTION keeps this activity from getting onUserLeaveHint as
                // it goes to the background.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                intent.setData(Uri.parse("tel://00000000000"));
                startActivity(intent);
            } break;

            case R.id.benefit_ll: {
                // The benefit row only shows a toast.
                Toast.makeText(ctx, "Coming Soon.", Toast.LENGTH_SHORT).show();
            } break;
        }
    }
}
