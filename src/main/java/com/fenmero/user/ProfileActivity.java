/*
 * Shows and edits the signed-in user's profile. onResume fetches the record for the user_id saved
 * in the "login" preferences, fills the name, birth date, phone, gender and township fields and
 * loads the photo. The update button checks those fields before posting them back. Each server
 * call is posted through a Handler on the main thread, sent with OkHttp enqueue, parsed from JSON
 * on OkHttp's callback thread and applied on the UI thread through runOnUiThread. The sp_login
 * preferences are the shared state: getUserInfo rewrites the account keys, updateUserInfo stores
 * the new phone, and both a rejected fetch and a successful logout clear the auto-login keys and
 * restart at SplashActivity.
 */
package com.fenmero.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.fenmero.BaseCompatActivity;
import com.fenmero.R;
import com.fenmero.main.SplashActivity;
import com.fenmero.main.adapter.CustomSpinnerAdapter;
import com.google.firebase.auth.FirebaseAuth;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseCompatActivity implements View.OnClickListener {

    TextView update,logout;
    ImageView top_back, iv_profile;
    SharedPreferences sp_login;

    EditText et_username;
    EditText et_birth;
    EditText et_phone;

    /**
     * URL of the photo now shown. It stays empty until getUserInfo picks one, and until then the
     * photo click sends the default drawable instead.
     */
    String image_path = "";

    Spinner spinner_gender;
    Spinner spinner_township;

    CustomSpinnerAdapter c_gender_adapter;
    CustomSpinnerAdapter c_township_adapter;

    /**
     * Copied from the inputs when updateUserInfo or logOut starts. The update callback reads phone
     * after the reply arrives, so it saves the value that was sent.
     */
    String name;
    String phone;

    /**
     * Glide requests bound to this activity through Glide.with, used for every photo load in
     * getUserInfo.
     */
    RequestManager mGlideRequestManager;
    //==================================================================================================================
    // Base Override -->
    //==================================================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        activity = this;
        ctx = this;
        mGlideRequestManager = Glide.with(ctx);

        // getUserInfo and logOut rewrite this same "login" file.
        sp_login = getSharedPreferences("login", MODE_PRIVATE);

        // init finds the views and builds the spinner adapters that getUserInfo fills on the
        // following onResume.
        init();
    }
    //==================================================================================================================
    @Override
    protected void onResume() {
        super.onResume();

        activity = this;
        ctx = this;

        // Runs on every resume, including the return from PhotoActivity, so the fields are
        // reloaded from the server each time and any edits not yet sent are overwritten.
        getUserInfo();
    }

//==================================================================================================================
    // Base Override <--
    //==================================================================================================================

    public void init(){
        update = (TextView) findViewById(R.id.update);
        logout = (TextView) findViewById(R.id.logout);
        top_back = (ImageView) findViewById(R.id.top_back);

        iv_profile = (ImageView) findViewById(R.id.iv_profile);
        et_username = (EditText) findViewById(R.id.et_username);
        et_birth = (EditText) findViewById(R.id.et_birth);
        et_phone = (EditText) findViewById(R.id.et_phone);

        iv_profile.setOnClickListener(this);

        top_back.setOnClickListener(this);
        update.setOnClickListener(this);
        logout.setOnClickListener(this);

        // The adapters are installed once here, so setSpinnerItem can search their entries when
        // the profile arrives.
        setSpinner();
    }

    public void setSpinner(){
        spinner_gender = (Spinner) findViewById(R.id.spinner_gender);
        spinner_township = (Spinner) findViewById(R.id.spinner_township);

        // Position 0 holds the "Gender" placeholder, which the update check rejects and which
        // setSpinnerItem falls back to when the server's gender matches no entry.
        ArrayList<String> gender_list = new ArrayList<String>();
        gender_list.add("Gender");
        gender_list.add("Male");
        gender_list.add("Female");

        c_gender_adapter = new CustomSpinnerAdapter(ctx, gender_list);
        spinner_gender.setAdapter(c_gender_adapter);

        // Township entries come from the spinner_township string array, and the server's town
        // value is matched against them ignoring case.
        c_township_adapter = new CustomSpinnerAdapter(ctx, getResources().getStringArray(R.array.spinner_township));
        spinner_township.setAdapter(c_township_adapter);
    }


    //==================================================================================================================
    // Event -->
    //==================================================================================================================

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.update:{

                // Checks run in order and stop at the first failure, so one tap shows at most one
                // toast.
                if (et_username.getText().toString().equals("")){
                    Toast.makeText(ctx, "Enter Username", Toast.LENGTH_SHORT).show();
                    et_username.requestFocus();
                }else if (spinner_gender.getSelectedItemId() == 0){
                    Toast.makeText(ctx, "Enter your Gender", Toast.LENGTH_SHORT).show();
                }else if (et_birth.getText().toString().equals("")){
                    Toast.makeText(ctx, "Enter your Date of Birth.\nex)19890111", Toast.LENGTH_SHORT).show();
                    et_birth.requestFocus();
                }else if (!et_birth.getText().toString().matches("\\d{8}") || Integer.parseInt(et_birth.getText().toString()) < 19000000){
                    Toast.makeText(ctx, "Wrong Date of Birth.\nex)19890111", Toast.LENGTH_SHORT).show();
                }else if (Integer.parseInt(et_birth.getText().toString()) > 20170000){
                    Toast.makeText(ctx, "It's too young.\nex)19890111", Toast.LENGTH_SHORT).show();
                }else if (et_phone.getText().toString().equals("")){
                    Toast.makeText(ctx, "Enter your Contact Number(Phone)", Toast.LENGTH_SHORT).show();
                    et_phone.requestFocus();
                }else {

                    hideSoftKeyboard();
                    updateUserInfo();
                }
                break;
            }
            case R.id.top_back:{
                finish();
                break;
            }
            case R.id.iv_profile:{
                // The "path" extra is an int drawable id when no photo has loaded and a String URL
                // otherwise, so PhotoActivity receives either type under the same key.
                Intent intent = new Intent(ctx, PhotoActivity.class);
                if (image_path.equals("")){
                    intent.putExtra("path", R.drawable.img_profile_default);
                }else {
                    intent.putExtra("path", image_path);
                }
                intent.putExtra("type", "profile");
                startActivity(intent);

                break;
            }

            case R.id.logout:{
                logOut();

                break;
            }
        }
   }
    //==================================================================================================================
    // Event <--
    //==================================================================================================================


    //==================================================================================================================
    // Custom Function-->
    //==================================================================================================================
    public  void getUserInfo(){
        // startBaseLoading is paired with stopBaseLoading in onFailure and in the UI runnable.
        // When reading or parsing the reply throws, the two-argument overload is used instead.
        startBaseLoading();

        // With no saved login an empty user_id is sent, and the server's reply then decides
        // between filling the form and returning to SplashActivity.
        final String user_id = sp_login.getString("user_id", "");

        // The Handler is created on the main thread, so this runnable runs there 100 ms later; the
        // network call leaves the main thread only through enqueue.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();

                FormBody body = new FormBody.Builder()
                        .add("user_id", user_id)
                        .build();

                // The endpoint path is appended straight after the server string resource, so that
                // resource has to end with a slash.
                String domain = getResources().getString(R.string.server);
                Request request = new Request.Builder()
                        .url(domain + "users/getUserInfoByUserId/")
                        .post(body)
                        .build();

                // When the test_location string is "true", the request is logged in query-string
                // form, although it is sent as a form POST.
                if (getResources().getString(R.string.test_location).equals("true")){
                    Log.d("api_request", domain + "users/getUserInfoByUserId/?user_id="+user_id);
                }

                // enqueue delivers onFailure and onResponse on an OkHttp worker thread, which is
                // why every view and Toast call below is wrapped in runOnUiThread.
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
                    public void onResponse(Call call, final Response response) throws IOException {
                        try {
                            // The body is read and parsed on the worker thread. A missing result
                            // or msg key throws JSONException and skips the UI runnable entirely.
                            String str_res = response.body().string();
                            if (getResources().getString(R.string.test_location).equals("true")){
                                Log.d("str_res", "" + str_res);
                            }
                            final JSONObject json = new JSONObject(str_res);

                            final String result = json.getString("result");
                            final String msg = json.getString("msg");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopBaseLoading();
                                    // Any result other than "true" is handled as an invalid
                                    // session, not as an error that can be retried.
                                    if (result.equals("true")){

                                        // user_id
                                        try {
                                            final String user_id = json.getString("user_id");

                                            // Each key gets its own edit and synchronous commit. A
                                            // JSONException part-way through the reply leaves the
                                            // keys before it written and the later ones unchanged.
                                            sp_login.edit().putString("user_id", user_id).commit();

                                            // user_grade
                                            final String user_grade = json.getString("user_grade");
                                            sp_login.edit().putString("user_grade", user_grade).commit();

                                            // email
                                            final String email = json.getString("email");
                                            sp_login.edit().putString("email", email).commit();

                                            final String register_type = json.getString("register_type");
                                            sp_login.edit().putString("register_type", register_type).commit();

                                            // main-photo=====================================================================
                                            // main-photo -->
                                            final String main_photo = "" + json.getString("main_photo");
                                            // profile photo
                                            String main_photo_profile_url =  img_server + "static/uploaded/profile_photo/" + main_photo;
                                            // profile photo url
                                            String profile_photo_url = "" + json.getString("profile_photo_url");
                                            // strip the slash resource from the profile photo url
                                            profile_photo_url = profile_photo_url.replace(getResources().getString(R.string.slash), "");

                                            // In effect the external URL, after the slash resource
                                            // is stripped, is used only when it is non-empty and
                                            // register_type is not "email". In every other case
                                            // the uploaded photo under
                                            // static/uploaded/profile_photo/ is shown. For
                                            // example, a non-email account with a non-empty
                                            // profile_photo_url loads that URL.
                                            if (!main_photo_profile_url.equals("") && profile_photo_url.equals("")){
                                                // Each branch records its URL in image_path, so a
                                                // later photo click opens the same image.
                                                image_path = main_photo_profile_url;

                                                // thumbnail(0.1f) shows a tenth-size load first, and
                                                // CircleCrop crops the result to a circle. All
                                                // branches load the same way and differ only in the
                                                // URL.
                                                mGlideRequestManager
                                                        .load(main_photo_profile_url)
                                                        .thumbnail(0.1f)
                                                        .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                                                        .into(iv_profile);
                                            }else if (main_photo_profile_url.equals("") && !profile_photo_url.equals("")){
                                                image_path = profile_photo_url;
                                                mGlideRequestManager
                                                        .load(profile_photo_url)
                                                        .thumbnail(0.1f)
                                                        .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                                                        .into(iv_profile);
                                            }else if (register_type.equals("email")){
                                                image_path = main_photo_profile_url;
                                                mGlideRequestManager
                                                        .load(main_photo_profile_url)
                                                        .thumbnail(0.1f)
                                                        .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                                                        .into(iv_profile);
                                            }else {
                                                image_path = profile_photo_url;
                                                mGlideRequestManager
                                                        .load(profile_photo_url)
                                                        .thumbnail(0.1f)
                                                        .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                                                        .into(iv_profile);
                                            }

                                            // profile_name=====================================================================
                                            final String profile_name = json.getString("profile_name");
                                            // name keeps the loaded profile name until
                                            // updateUserInfo reads it again from the field.
                                            name = "" + profile_name;
                                            et_username.setText(name);

                                            // b_day=====================================================================
                                            final String b_day = json.getString("b_day");
                                            // A date such as 1989-01-11 becomes 19890111, the form
                                            // the update check requires. A JSON null arrives as
                                            // the text null and becomes an empty field.
                                            String birth = b_day.replace("null", "").replace("-", "");
                                            et_birth.setText(""+birth);

                                            // gender=====================================================================
                                            final String gender = json.getString("gender");
                                            // An unknown or empty gender leaves the placeholder
                                            // selected, which the update check then rejects.
                                            setSpinnerItem(spinner_gender, gender);

                                            // contact_number=====================================================================
                                            final String contact_number = json.getString("contact_number");
                                            et_phone.setText(contact_number.replace("null", ""));
                                            // town=====================================================================
                                            final String town = json.getString("town");
                                            // A town of "none" leaves the township spinner where
                                            // it is instead of forcing position 0.
                                            if (!town.equals("none")) setSpinnerItem(spinner_township, town);

                                            // facebook_id
                                            json.getString("facebook_id");
                                            // google_id
                                            json.getString("google_id");
                                            // created
                                            json.getString("created");

                                        } catch (JSONException e) {
                                            // A missing key stops the fields after it from being
                                            // filled but keeps everything already applied; only a
                                            // stack trace is printed.
                                            e.printStackTrace();
                                        }

                                    }else {
                                        Toast.makeText(ctx, "" + msg, Toast.LENGTH_SHORT).show();
                                        // A rejected fetch turns off auto-login and clears the
                                        // login type and grade. finishAffinity then closes this
                                        // task's activities before SplashActivity starts.
                                        sp_login.edit().putString("autologin", "false").commit();

                                        sp_login.edit().putString("logintype", "").commit();
                                        sp_login.edit().putString("user_grade", "").commit();
                                        finishAffinity();
                                        startActivity(new Intent(ctx, SplashActivity.class));
                                    }
                                }
                            });

                        } catch (final IOException e) {
                            e.printStackTrace();
                            // These catches run on the OkHttp thread and hand the exception to the
                            // base class's two-argument stopBaseLoading.
                            stopBaseLoading(ProfileActivity.this, e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopBaseLoading(ProfileActivity.this, e);
                        }
                    }
                });
            }
        }, 100);
    }

    /**
     * Selects the first entry whose text equals myString ignoring case, so "male" picks "Male" at
     * position 1. With no match or an empty spinner it selects position 0.
     */
    private void setSpinnerItem(Spinner spinner, String myString){
        int index = 0;
        for (int i=0;i<spinner.getCount();i++){
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)){
                index = i;
                break;
            }
        }

        spinner.setSelection(index);
    }

    public  void updateUserInfo(){
        startBaseLoading();

        final String user_id = sp_login.getString("user_id", "");
        // Gender, town, name and phone are read at tap time. The birth date is read inside the
        // delayed runnable, 10 ms later, still on the main thread.
        final String gender = "" + spinner_gender.getSelectedItem();
        final String town = spinner_township.getSelectedItem().toString();
        name = "" + et_username.getText().toString();
        phone = "" + et_phone.getText().toString();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();

                // The form keys mirror the ones getUserInfo reads back, so saved values return
                // under the same names on the next load.
                FormBody body = new FormBody.Builder()
                        .add("user_id", user_id)
                        .add("profile_name", name)
                        .add("b_day", et_birth.getText().toString())
                        .add("gender", gender)
                        .add("town", town)
                        .add("contact_number", phone)
                        .build();

                String domain = getResources().getString(R.string.server);
                Request request = new Request.Builder()
                        .url(domain + "users/updateUserInfo/")
                        .post(body)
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
                    public void onResponse(Call call, final Response response) throws IOException {
                        try {
                            String str_res = response.body().string();
                            if (getResources().getString(R.string.test_location).equals("true")){
                                Log.d("str_res", "" + str_res);
                            }
                            final JSONObject json = new JSONObject(str_res);

                            final String result = json.getString("result");
                            // A reply lacking msg throws JSONException here, so it takes the
                            // parse-failure path instead of showing the success or failure toast.
                            json.getString("msg");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopBaseLoading();
                                    if (result.equals("true")){
                                        Toast.makeText(ctx, "Update Success", Toast.LENGTH_SHORT).show();
                                        // Only the phone is stored locally after success. The
                                        // other fields come from the server again the next time
                                        // this screen resumes.
                                        sp_login.edit().putString("contact_number", phone).commit();
                                        finish();
                                    }else {
                                        Toast.makeText(ctx, "Update Failed.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                        } catch (final IOException e) {
                            e.printStackTrace();
                            stopBaseLoading(ProfileActivity.this, e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopBaseLoading(ProfileActivity.this, e);
                        }
                    }
                });
            }
        }, 10);
    }

    /**
     * Posts the saved user_id to auth/DestroyfcmTokenByUserId. Only a "true" result clears the
     * local login state and signs out of Firebase; any other outcome keeps the user signed in.
     */
    public  void logOut(){
        startBaseLoading();

        final String user_id = sp_login.getString("user_id", "");
        final String gender = "" + spinner_gender.getSelectedItem();
        final String town = spinner_township.getSelectedItem().toString();
        name = "" + et_username.getText().toString();
        phone = "" + et_phone.getText().toString();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();

                FormBody body = new FormBody.Builder()
                        .add("user_id", user_id)
                        .build();

                String domain = getResources().getString(R.string.server);
                Request request = new Request.Builder()
                        .url(domain + "auth/DestroyfcmTokenByUserId")
                        .post(body)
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
                    public void onResponse(Call call, final Response response) throws IOException {
                        try {
                            String str_res = response.body().string();
                            if (getResources().getString(R.string.test_location).equals("true")){
                                Log.d("str_res", "" + str_res);
                            }
                            final JSONObject json = new JSONObject(str_res);

                            final String result = json.getString("result");
                            json.getString("msg");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopBaseLoading();
                                    if (result.equals("true")){
                                        // sp_login is fetched again for the same "login" file, so
                                        // these writes land in the preferences that getUserInfo
                                        // uses.
                                        sp_login = getSharedPreferences("login", MODE_PRIVATE);
                                        sp_login.edit().putString("autologin", "false").commit();
                                        sp_login.edit().putString("logintype", "").commit();
                                        sp_login.edit().putString("user_grade", "").commit();

                                        // Firebase sign out
                                        FirebaseAuth.getInstance().signOut();
                                        // finishAffinity clears this task's activities, so back
                                        // cannot return to the signed-in screens, and
                                        // SplashActivity starts fresh.
                                        finishAffinity();
                                        startActivity(new Intent(ctx, SplashActivity.class));
                                    }else {
                                        Toast.makeText(ctx, "Log-Out Failed.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                        } catch (final IOException e) {
                            e.printStackTrace();
                            stopBaseLoading(ProfileActivity.this, e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopBaseLoading(ProfileActivity.this, e);
                        }
                    }
                });
            }
        }, 10);
    }
    //==================================================================================================================
    // Custom Function<--
    //==================================================================================================================

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // getCurrentFocus is null when no view holds focus, and then nothing is hidden. The
        // focused view's window token is what hideSoftInputFromWindow needs.
        if (getCurrentFocus()!=null) inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }
}
