/*
 * Shows the signed-in rider's profile (photo, name, email, contact number) and lets the rider
 * change the contact number through RiderNumberDialog. Every onResume calls getRiderInfo, which
 * posts the rider_id from the "login" preferences to riders/getRiderInfoByRiderId and fills the
 * views from the JSON reply on the UI thread. The change_tel click opens the dialog, which calls
 * the static updateRiderNumber. That method reads the static sp_login and rnd fields and the
 * activity and ctx set in onCreate, so onCreate and the click must run before it. After a
 * successful update it recreates the activity, and the profile is loaded again with the new
 * number.
 */
package com.fenmero.rider;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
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

public class RiderInfoActivity extends BaseCompatActivity implements View.OnClickListener{

    ImageView top_back;

    ImageView rider_iv;
    TextView rider_name;
    TextView rider_email;
    TextView rider_contact_number;
    TextView change_tel;

    /**
     * Glide request manager created with this activity in onCreate, so image loads follow the
     * activity's lifecycle; every photo load in getRiderInfo goes through it.
     */
    public RequestManager mGlideRequestManager;

    /**
     * Static so the static updateRiderNumber can read the stored user_id without an activity
     * instance; assigned in onCreate.
     */
    static SharedPreferences sp_login;
    /**
     * The most recently opened number dialog; updateRiderNumber dismisses it after a successful
     * update.
     */
    static RiderNumberDialog rnd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rider_info);

        // activity and ctx are used by the static updateRiderNumber, so they must be set here
        // before the dialog can trigger an update.
        activity = this;
        ctx = this;

        sp_login = getSharedPreferences("login", MODE_PRIVATE);


        mGlideRequestManager = Glide.with(RiderInfoActivity.this);

        init();

    }
    public void init(){
        top_back = (ImageView) findViewById(R.id.top_back);

        rider_iv = (ImageView) findViewById(R.id.rider_iv);
        rider_name = (TextView) findViewById(R.id.rider_name);
        rider_email = (TextView) findViewById(R.id.rider_email);
        rider_contact_number = (TextView) findViewById(R.id.rider_contact_number);

        change_tel = (TextView) findViewById(R.id.change_tel);

        top_back.setOnClickListener(this);
        change_tel.setOnClickListener(this);
    }
    @Override
    public void onClick(View view) {
        // Clicks are ignored while isAnim is true.
        if(!isAnim) {
            switch (view.getId()) {
                case R.id.top_back:
                    finish();
                    break;
                case R.id.change_tel:
                    // The dialog is prefilled with the number currently shown, which is empty text
                    // when the server sent null.
                    rnd = new RiderNumberDialog(activity, ctx, "" + rider_contact_number.getText().toString());
                    rnd.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    rnd.show();
                    break;
            }
        }
    }
    /**
     * Loads the rider profile and fills the views; called from onResume, so it runs on first show,
     * on return to the foreground and after recreate.
     */
    public void getRiderInfo(){
        sp_login.getString("user_id","");

        startBaseLoading();

        // Falls back to an empty string when no user_id is stored, so the request is still sent
        // with an empty rider_id.
        final String user_id = sp_login.getString("user_id","");

        // A Handler made without arguments posts to the calling thread's looper, here the main
        // thread; the request is started 100 ms later, after the loading indicator is shown.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final OkHttpClient okHttpClient = new OkHttpClient();



                RequestBody formBody = new FormBody.Builder()
                        .add("rider_id", "" + user_id)
                        .build();


                // No separator is added between server_url and the endpoint path, so the server
                // resource value has to end with one.
                String server_url = getResources().getString(R.string.server);
                final String img_url = getResources().getString(R.string.img_server);
                final Request request = new Request.Builder()
                        .url(server_url+"riders/getRiderInfoByRiderId")
                        .post(formBody)
                        .build();

                // The request is logged only when the test_location resource is the text "true".
                if (getResources().getString(R.string.test_location).equals("true")) {
                    Log.d("api_request", server_url+"riders/getRiderInfoByRiderId?rider_id=" + user_id);
                }

                Call call = okHttpClient.newCall(request);
                // enqueue runs the request off the main thread, so the callbacks below must switch
                // back with runOnUiThread before touching views.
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
                    public void onResponse(Call call, final Response response) throws IOException {
                        try {
                            // Reads the whole body as a string; a read failure is caught as
                            // IOException below.
                            final String str_res = response.body().string();

                            if (getResources().getString(R.string.test_location).equals("true")) {
                                Log.d("str_res", str_res + "");
                            }

                            final JSONObject jobj = new JSONObject(str_res);

                            // A missing "result" key throws JSONException here, before any view is
                            // changed.
                            final String result = jobj.getString("result");
                            // Read only to require the key: a missing "msg" throws JSONException,
                            // which stops the loading and shows the error.
                            jobj.getString("msg");

                            // Parsing happens on the OkHttp thread and only the view updates run
                            // on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopBaseLoading();
                                    // Any result other than the exact string "true" only stops the
                                    // loading, and the views keep their previous contents.
                                    if (result.equals("true")) {

                                        try {
                                            // The fields are read in order, so a missing key stops
                                            // at that point: for example, with no "profile_name",
                                            // the email and photo are already set but the name and
                                            // number are not.
                                            JSONObject rider_info = jobj.getJSONObject("rider_info");
                                            String register_type = rider_info.getString("register_type");
                                            String email = rider_info.getString("email");
                                            rider_email.setText(email);

                                            String main_photo = "" + rider_info.getString("main_photo");
                                            // The uploaded file name is appended to the image
                                            // server path; main_photo_url therefore always
                                            // contains at least the fixed path text.
                                            String main_photo_url = img_url+"static/uploaded/profile_photo/" + main_photo;

                                            String profile_photo_url = "" + rider_info.getString("profile_photo_url");
                                            // Removes every occurrence of the R.string.slash text
                                            // from the external photo URL before the emptiness
                                            // test below.
                                            profile_photo_url = profile_photo_url.replace(getResources().getString(R.string.slash),"");

                                            // Because main_photo_url is never empty, the choice
                                            // turns on profile_photo_url. An empty value after
                                            // stripping loads the uploaded photo. Otherwise,
                                            // register_type "email" still picks the uploaded photo
                                            // and any other type picks the external URL.
                                            if (!main_photo_url.equals("") && profile_photo_url.equals("")) {
                                                // Each load shows a tenth-size thumbnail first and
                                                // crops the image to a circle.
                                                mGlideRequestManager.load(main_photo_url)
                                                        .thumbnail(0.1f)
                                                        .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                                                        .into(rider_iv);
                                            } else if (main_photo_url.equals("") && !profile_photo_url.equals("")) {
                                                mGlideRequestManager.load(profile_photo_url)
                                                        .thumbnail(0.1f)
                                                        .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                                                        .into(rider_iv);
                                            } else {
                                                if (register_type.equals("email")) {
                                                    mGlideRequestManager.load(main_photo_url)
                                                            .thumbnail(0.1f)
                                                            .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                                                            .into(rider_iv);
                                                } else {
                                                    mGlideRequestManager.load(profile_photo_url)
                                                            .thumbnail(0.1f)
                                                            .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                                                            .into(rider_iv);
                                                }
                                            }

                                            String profile_name = rider_info.getString("profile_name");
                                            rider_name.setText(profile_name);

                                            String contact_number = rider_info.getString("contact_number");

                                            // org.json returns the text "null" for a JSON null, so
                                            // this shows an empty number in that case.
                                            rider_contact_number.setText(contact_number.replace("null",""));

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }



                                    }


                                }
                            });

                        } catch (IOException e) {
                            e.printStackTrace();
                            // This runs on the OkHttp callback thread, not inside runOnUiThread;
                            // the two-argument stopBaseLoading receives the activity and the
                            // exception.
                            stopBaseLoading(RiderInfoActivity.this, e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopBaseLoading(RiderInfoActivity.this, e);
                        }
                    }
                });
            }
        }, 100);

    }
    /**
     * Static so RiderNumberDialog can call it without a reference to the activity. It relies on
     * sp_login, activity, ctx and rnd set by an earlier onCreate and onClick. On success it dismisses
     * the dialog and recreates the activity, whose onResume reloads the profile with the new number.
     */
    public static void updateRiderNumber(final String new_number){
        // Starts the loading before reading the user_id, in the same way as getRiderInfo.
        startBaseLoading();

        final String user_id = sp_login.getString("user_id","");

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final OkHttpClient okHttpClient = new OkHttpClient();



                // Sends the new number together with the rider_id read from the static
                // preferences.
                RequestBody formBody = new FormBody.Builder()
                        .add("rider_id", "" + user_id)
                        .add("contact_number",""+new_number)
                        .build();


                // Resources come through the static activity reference because this method has no
                // instance.
                String server_url = activity.getResources().getString(R.string.server);

                final Request request = new Request.Builder()
                        .url(server_url+"riders/updateRiderInfo")
                        .post(formBody)
                        .build();

                Call call = okHttpClient.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        activity.runOnUiThread(new Runnable() {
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
                            final String str_res = response.body().string();

                            if (ctx.getResources().getString(R.string.test_location).equals("true")) {
                                Log.d("str_res", str_res + "");
                            }

                            final JSONObject jobj = new JSONObject(str_res);

                            final String result = jobj.getString("result");
                            jobj.getString("msg");

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopBaseLoading();
                                    // A successful update shows a toast, then closes the dialog
                                    // and recreates the activity, but only if the dialog is still
                                    // showing; otherwise the screen is not reloaded.
                                    if (result.equals("true")){
                                        Toast.makeText(ctx,"Update Success",Toast.LENGTH_SHORT).show();
                                        if(rnd.isShowing()){
                                            rnd.dismiss();
                                            activity.recreate();
                                        }
                                    }else{
                                        Toast.makeText(ctx,"Update Failed.",Toast.LENGTH_SHORT).show();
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
        }, 100);
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Reloading here rather than in onCreate also refreshes the profile after returning from
        // other screens.
        getRiderInfo();
    }


    /**
     * Hides the soft keyboard only when some view has focus, since getCurrentFocus returns null
     * otherwise.
     */
    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), 0);
        }
    }
}
