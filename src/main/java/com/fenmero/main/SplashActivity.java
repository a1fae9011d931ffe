/*
 * Runs the app's entry screen. On start it makes sure runtime permissions are granted on API 23
 * and later, binds the login and sign-up views, and then asks the server for the published app
 * version before doing anything else. If the installed build is current, it either replays a saved
 * login from the "login" SharedPreferences or slides up the manual login panel. Email, Facebook
 * and Google logins all end in a POST to the server through email_login() or login(). The JSON
 * reply is saved for the next autologin, and next() then hands off to MainActivity. A Facebook
 * CallbackManager and a Google API client are kept as fields so onActivityResult can route sign-in
 * results back to them.
 */
package com.fenmero.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.fenmero.BaseCompatActivity;
import com.fenmero.R;
import com.fenmero.library.tedpermission.PermissionListener;
import com.fenmero.library.tedpermission.TedPermission;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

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
 * Acts as its own click, focus and Google connection-failure listener, so every button wired in
 * init() lands in onClick and is dispatched there by view id.
 */
public class SplashActivity extends BaseCompatActivity implements View.OnClickListener, View.OnFocusChangeListener, GoogleApiClient.OnConnectionFailedListener {

    /**
     * View references are looked up in init(), not in onCreate. They stay null until init() has
     * run, which on API 23 and later happens only after the permission request is granted.
     */
    ImageView center_logo, login_facebook, login_google, top_back, bg;
    TextView login, signup, findpw, signup_title;
    EditText et_id, et_pw, signup_name, signup_email, signup_pw, signup_pw_re;
    /**
     * Filled in by onWindowFocusChanged from the display height and the laid-out heights of the
     * bottom panel and the logo.
     */
    float display_h, bottom_rl_h, center_logo_h;
    int aaa, bbb, logo_rl_h;
    float h = 0;
    /**
     * Private preferences file "login". It holds autologin, logintype, user_id and user_grade. For
     * email logins it also holds email_id and pw. For Facebook and Google it holds autologin_id,
     * autologin_email, autologin_name and autologin_profile. checkVersion reads these keys back to
     * choose an automatic login.
     */
    SharedPreferences sp_login;
    LinearLayout login_ll, signup_ll, blue_bar_ll;
    RelativeLayout logo_rl, bottom_rl;
    boolean isOpened = false;
    /**
     * Fade-in and fade-out animations loaded once in init() and reused by the panel switches in
     * onClick.
     */
    Animation disalpha, alpha;
    ScrollView sv;

    // firebase 변수
    String TAG = "FIREBASE";
    /**
     * Obtained in login_api_init. The listener in mAuthListener is attached in onStart and
     * detached in onStop, and it only records the current user and photo URL.
     */
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    FirebaseUser mUser;
    String mUsername, mPhotoUrl;
    /**
     * Built on the first Google login and then kept, so later attempts reconnect this client
     * instead of building a new one.
     */
    GoogleApiClient mGoogleApiClient;
    /**
     * Created in login_api_init before any Facebook login. onActivityResult forwards every
     * non-Google result to it so the FacebookCallback registered in facebook_login fires.
     */
    CallbackManager callbackManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before login_api_init runs, because that path can call init()
        // synchronously, and init() looks up views in this layout.
        setContentView(R.layout.activity_splash);

        // activity and ctx are inherited fields. They are set before anything else because the
        // toasts, Glide, animation loading and finish calls in the callbacks below all go through
        // them.
        activity = this;
        ctx = this;
        sp_login = getSharedPreferences("login", Context.MODE_PRIVATE);

        // Starts the whole chain: Firebase and Facebook setup, then the permission check or
        // init(), then the version check.
        login_api_init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reassigned on each resume so the inherited references point at this instance whenever it
        // returns to the foreground.
        activity = this;
        ctx = this;
    }

    /*
    *  1. Permission check and init after
    * */

    public void ted(){

        // init() runs only from the granted callback. Until every requested permission is allowed,
        // no view is bound and no version check happens. A denial shows a toast and closes the
        // screen.
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {

                // 앱 시작 하기 전에는 권한이 허용된 상태로 만들어야 한다.
                init();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                Toast.makeText(ctx, getResources().getString(R.string.permission_denied) , Toast.LENGTH_LONG).show();
                finish();
            }

        };

        // Asks for location, phone state, internet and vibrate in one request; the listener above
        // decides what follows.
        new TedPermission(this)
                .setPermissionListener(permissionlistener)
                .setDeniedMessage(getResources().getString(R.string.permission_denied_message))
                .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE, Manifest.permission.VIBRATE)
                .check();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Sampled on every focus change, so the values follow the current layout. getHeight
        // reports 0 for a view that has not been laid out yet.
        display_h = getWindowManager().getDefaultDisplay().getHeight();
        bottom_rl_h = bottom_rl.getHeight();
        center_logo_h = center_logo.getHeight();
    }

    /**
     * Called exactly once, either from ted()'s granted callback or directly on platforms below API
     * 23. It binds views and listeners, then starts checkVersion.
     */
    public void init(){

        bottom_rl = (RelativeLayout) findViewById(R.id.bottom_rl);
        login_ll = (LinearLayout) findViewById(R.id.login_ll);
        signup_ll = (LinearLayout) findViewById(R.id.signup_ll);
        blue_bar_ll = (LinearLayout) findViewById(R.id.blue_bar_ll);
        login = (TextView) findViewById(R.id.login);
        signup_title = (TextView) findViewById(R.id.signup_title);
        signup = (TextView) findViewById(R.id.signup);
        top_back = (ImageView) findViewById(R.id.top_back);
        login_facebook = (ImageView) findViewById(R.id.login_facebook);
        login_google = (ImageView) findViewById(R.id.login_google);
        center_logo = (ImageView) findViewById(R.id.center_logo);
        findpw = (TextView) findViewById(R.id.findpw);
        sv = (ScrollView)findViewById(R.id.sv);
        bg = (ImageView) findViewById(R.id.bg);


        findpw.setOnClickListener(this);

        // Glide loads a thumbnail at 0.3 of the full size first, then the full background
        // drawable, decoding off the main thread.
        Glide.with(ctx).load(R.drawable.app_bg).thumbnail(0.3f).into(bg);

        et_id = (EditText) findViewById(R.id.et_id);
        et_pw = (EditText) findViewById(R.id.et_pw);

        logo_rl = (RelativeLayout) findViewById(R.id.logo_rl);
        signup_name = (EditText) findViewById(R.id.signup_name);
        signup_email = (EditText) findViewById(R.id.signup_email);
        signup_pw = (EditText) findViewById(R.id.signup_pw);
        signup_pw_re = (EditText) findViewById(R.id.signup_pw_re);

        signup_title.setOnClickListener(this);
        top_back.setOnClickListener(this);
        login.setOnClickListener(this);
        login_facebook.setOnClickListener(this);
        login_google.setOnClickListener(this);
        signup.setOnClickListener(this);

        et_id.setOnFocusChangeListener(this);
        et_pw.setOnFocusChangeListener(this);
        signup_name.setOnFocusChangeListener(this);
        signup_email.setOnFocusChangeListener(this);
        signup_pw.setOnFocusChangeListener(this);
        signup_pw_re.setOnFocusChangeListener(this);

        // The sign-up fields start disabled because the login panel is shown first.
        // signupTitleInit and topBackInit swap which panel's fields accept input.
        signup_name.setEnabled(false);
        signup_email.setEnabled(false);
        signup_pw.setEnabled(false);
        signup_pw_re.setEnabled(false);

        alpha = AnimationUtils.loadAnimation(ctx, R.anim.alpha);
        disalpha = AnimationUtils.loadAnimation(ctx, R.anim.disalpha);

        // Only the login button uses this font from the assets folder.
        Typeface fontFile = Typeface.createFromAsset(getAssets(), "FiraSans-Regular.ttf");
        login.setTypeface(fontFile);

        // 로그인 자동시도 전에 버전체크 먼저!
        checkVersion();
    }

    /**
     * Posts the app name to the version endpoint. On the main thread it then does one of three
     * things: shows a notice, sends the user to the store, or moves on to autologin or the manual
     * login panel.
     */
    public void checkVersion(){

        startBaseLoading();

        // Posted 10 ms later on the main looper rather than run inline. The HTTP call itself is
        // asynchronous, so its callbacks run on an OkHttp worker thread, and every UI change below
        // is wrapped in runOnUiThread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                OkHttpClient client = new OkHttpClient();
                RequestBody formBody = new FormBody.Builder()
                        .add("app_name", "fenmero")
                        .build();

                // The base URL comes from a string resource and must end with a slash, because
                // endpoint paths are appended to it directly.
                String serverUrl = getResources().getString(R.string.server);
                Request request = new Request.Builder()
                        .url(serverUrl + "app/vcheck.php")
                        .post(formBody)
                        .build();

                // On a network failure the loading indicator stops and the exception message is
                // shown. No retry is made and the login panel is not shown.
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
                            // A response body can be read only once, so it is kept in str_res for
                            // both logging and parsing.
                            final String str_res = response.body().string();
                            // Logging is gated on the test_location string resource being exactly
                            // "true". The same check guards the debug logs throughout this class.
                            if(getResources().getString(R.string.test_location).equals("true")) {
                                Log.d("str_res", "" + str_res);
                            }

                            // 대개 리턴값은 어레이안에 오브젝트로 돌아옴. 그러니까 제이슨어레이로 받아야..
                            final JSONArray jarr = new JSONArray(str_res);
                            // Only the first element is used. An empty array makes getJSONObject
                            // throw JSONException, which is handled by the outer catch.
                            final JSONObject jobj = jarr.getJSONObject(0);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    stopBaseLoading();

                                    try {

                                        // Both version strings are split on literal dots. The
                                        // backslash escape is needed because split takes a regular
                                        // expression.
                                        String[] server_parts = jobj.getString("app_version").split("\\.");
                                        String[] install_parts = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName.split("\\.");
                                        // Versions are compared part by part: the first part that differs
                                        // decides, and a missing part counts as 0.
                                        int server_version = 0, install_version = 0;
                                        // For example, server "1.2.10" against installed "1.2.9"
                                        // compares 1=1, then 2=2, then 10 against 9 and stops, so
                                        // an update is required. Server "1.3" against installed
                                        // "1.3.1" ends with 0 against 1, so no update is needed.
                                        // Parts compare as integers, so 10 beats 9.
                                        for (int i = 0; server_version == install_version && i < Math.max(server_parts.length, install_parts.length); i++) {
                                            server_version = i < server_parts.length ? Integer.valueOf(server_parts[i]) : 0;
                                            install_version = i < install_parts.length ? Integer.valueOf(install_parts[i]) : 0;
                                        }
                                        // server_version holds the part where the loop stopped,
                                        // not the whole version string. This branch only shows a
                                        // toast; no login panel follows it.
                                        if (server_version == 99999) {

                                            // if server_version is 99999 then Server is checking status

                                            Toast.makeText(ctx, "Sorry. Service is being checked.", Toast.LENGTH_SHORT).show();

                                        } else if (server_version > install_version) {

                                            // if Server app-version is higher than install version, App is not updated.

                                            Toast.makeText(ctx, "Sorry, Updating the server.\nWe apologize for any inconvenience.", Toast.LENGTH_LONG).show();
                                            // Opens the store listing for this package and closes
                                            // the splash, so an outdated build never reaches the
                                            // login step.
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fenmero"));
                                            startActivity(intent);
                                            finish();
                                        } else {

                                            // server app version is not higher than install version, So the App is updated
                                            // check autologin

                                            if (sp_login.getString("autologin", "false").equals("true")) {

                                                // An empty login type means no successful login has
                                                // been saved, so the manual panel is shown instead.
                                                String type = sp_login.getString("logintype", "");

                                                if (type.equals("")) {

                                                    // then maunally login

                                                    loginFromBottom();
                                                } else {

                                                    if (getResources().getString(R.string.test_login).equals("true")) {

                                                        switch (type) {
                                                            case "email":

                                                                break;
                                                            case "facebook":

                                                                break;
                                                            case "naver":

                                                                break;
                                                        }

                                                    } else {

                                                        switch (type) {
                                                            case "email":

                                                                // Email autologin replays the stored email and
                                                                // password through email_login. Both values must be
                                                                // non-empty.
                                                                String e_id = sp_login.getString("email_id", "");
                                                                String pw = sp_login.getString("pw", "");
                                                                if (e_id.equals("") || pw.equals("")) {

                                                                    // then maunally login

                                                                    loginFromBottom();
                                                                } else {
                                                                    email_login(e_id, pw);
                                                                }
                                                                break;

                                                            case "facebook":

                                                                // Facebook autologin skips the SDK and sends the
                                                                // profile saved by login() straight to the server.
                                                                // id and email are required; name and photo may be
                                                                // empty.
                                                                String id = sp_login.getString("autologin_id", "");
                                                                String email = sp_login.getString("autologin_email", "");
                                                                String username = sp_login.getString("autologin_name", "");
                                                                String photo_url = sp_login.getString("autologin_profile", "");

                                                                if (id.equals("") || email.equals("")) {

                                                                    //then maunally login

                                                                    loginFromBottom();
                                                                } else {
                                                                    login(type, id, email, username, photo_url);
                                                                }

                                                                break;

                                                            default:

                                                                // Any other saved type, such as "google", reads the
                                                                // same stored profile keys and passes its type
                                                                // through to login(), which picks the endpoint from
                                                                // it.
                                                                String id2 = sp_login.getString("autologin_id", "");
                                                                String email2 = sp_login.getString("autologin_email", "");
                                                                String username2 = sp_login.getString("autologin_name", "");
                                                                String photo_url2 = sp_login.getString("autologin_profile", "");

                                                                if (id2.equals("") || email2.equals("")) {

                                                                    //then maunally login

                                                                    loginFromBottom();
                                                                } else {
                                                                    login(type, id2, email2, username2, photo_url2);
                                                                }

                                                                break;
                                                        }
                                                    }
                                                }
                                            } else {

                                                loginFromBottom();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        // A missing app_version key or an unknown package name
                                        // only prints the stack trace. Loading has already stopped
                                        // at this point, and no panel is shown.
                                        e.printStackTrace();
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Malformed JSON is reported through the inherited two-argument
                            // stopBaseLoading overload, called here from the OkHttp callback
                            // thread.
                            stopBaseLoading(SplashActivity.this, e);
                        }
                    }
                });

            }
        }, 10);
    }

    /**
     * Must run before any login. It creates the Firebase listener and the Facebook callback
     * manager that onStart, facebook_login and onActivityResult depend on, and then decides how
     * init() is reached.
     */
    public void login_api_init(){

        mAuth = FirebaseAuth.getInstance();

        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // mUser and mPhotoUrl mirror the Firebase session. mPhotoUrl keeps its previous
                // value when the new user has no photo.
                mUser = firebaseAuth.getCurrentUser();
                if (mUser != null) {
                    // SigneIn
                    if(mUser.getPhotoUrl() != null) {
                        mPhotoUrl = mUser.getPhotoUrl().toString();
                    }
                    // This listener only logs and records state; it starts no navigation.
                    if(getResources().getString(R.string.test_location).equals("true")){
                        Log.d(TAG, "onAuthStateChanged:signed_in:" + mUser.getUid());
                    }

                } else {
                    // SigneOut
                    Log.d(TAG, "onAuthStateChanged:signed_out");

                }
            }
        };

        callbackManager = CallbackManager.Factory.create();


        // marshmallow에선 ted!
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permissions exist only from API 23 (M). Below that they are granted at
            // install time, so init() can run at once.
            ted();
        } else {

            init();
        }

    }

    /*
    *   2. GOOGLE login
    * */

    public void google_login(){


        // Reuses an existing client. After onStop has disconnected it, connect() is called again
        // so the sign-in intent below has a live client.
        if(mGoogleApiClient != null) {
            if (!mGoogleApiClient.isConnected())
                mGoogleApiClient.connect();
        } else {

            // request init

            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.default_web_client_id))
                    .requestEmail()
                    .build();

            // enableAutoManage ties the client's connection to this activity's lifecycle and
            // reports failures to onConnectionFailed. It can be registered once per activity, so
            // the client is built only while the field is null.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }

        // The request code 9189 is what onActivityResult checks to tell a Google result from a
        // Facebook one, so the two values must match.
        Intent mIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(mIntent, 9189);
    }

    /*
    *  3. FIREBASE EMAIL LOGIN/SIGNUP
    * */

    public void firebase_email_login(String id, String pw){

        // Signs into Firebase directly with email and password. Success is observed only through
        // mAuthListener, and failure only through a toast.
        mAuth.signInWithEmailAndPassword(id, pw)
                .addOnCompleteListener(SplashActivity.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        Log.d(TAG, "signInWithEmail:onComplete:" + task.isSuccessful());

                        // If sign in fails, display a message to the user. If sign in succeeds
                        // the auth state listener will be notified and logic to handle the
                        // signed in user can be handled in the listener.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "signInWithEmail:failed", task.getException());
                            Toast.makeText(ctx, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    public void firebase_email_signup(String id, String pw){

        // Creates a Firebase user. A failed task shows the same generic toast as sign-in, without
        // the exception text.
        mAuth.createUserWithEmailAndPassword(id, pw)
                .addOnCompleteListener(SplashActivity.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        Log.d(TAG, "createUserWithEmail:onComplete:" + task.isSuccessful());

                        // If sign in fails, display a message to the user. If sign in succeeds
                        // the auth state listener will be notified and logic to handle the
                        // signed in user can be handled in the listener.
                        if (!task.isSuccessful()) {
                            Toast.makeText(ctx, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Attached only for the visible lifetime and removed in onStop, so the listener never
        // fires while the screen is stopped.
        mAuth.addAuthStateListener(mAuthListener);
        if(mGoogleApiClient != null ) {
            // Reconnects a Google client built by an earlier google_login. Before the first Google
            // login the field is null and nothing happens here.
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
        // Auto-management is released before disconnecting, so the client is no longer tied to the
        // lifecycle. onStart or google_login reconnect it by hand afterwards.
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.stopAutoManage(this);
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

        // Connection failures are only logged; nothing is retried.
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }


    // FACEBOOK LOGIN

    public void facebook_login(){

        // Public profile and email are requested because the Graph request in getUserInfoFacebook
        // reads the id, name and email fields.
        LoginManager.getInstance().logInWithReadPermissions
                (activity, Arrays.asList("public_profile", "email"));

        // The callback is registered on each facebook_login call, after the login has started.
        // Results reach it only when onActivityResult forwards them to callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        // Turns the Facebook access token into a Firebase credential. The result
                        // of this sign-in is not observed here; getUserInfoFacebook signs in again
                        // with a completion listener.
                        AuthCredential credential = FacebookAuthProvider.getCredential(loginResult.getAccessToken().getToken());
                        mAuth.signInWithCredential(credential);

                        if(getResources().getString(R.string.test_location).equals("true")) {

                            Log.d("TAG", "Facebook UserID -> " + loginResult.getAccessToken().getUserId());
                        }

                        getUserInfoFacebook(loginResult.getAccessToken(), loginResult.getAccessToken().getUserId());
                    }

                    @Override
                    public void onCancel() {

                        Log.d("TAG", "취소됨");

                    }

                    @Override
                    public void onError(FacebookException error) {

                        Toast.makeText(ctx, "Facebook Exception Error.\nPlease try again.", Toast.LENGTH_SHORT).show();
                        error.printStackTrace();
                    }
                }
        );

    }

    /**
     * Signs into Firebase with the Facebook token. Once that task completes, it fetches the user's
     * Graph profile and sends it to the server through login("facebook", ...).
     */
    public void getUserInfoFacebook(final AccessToken accessToken, final String facebook_id) {

        if(getResources().getString(R.string.test_location).equals("true")) {
            Log.d(TAG, "handleFacebookAccessToken:" + accessToken);
        }

        AuthCredential credential = FacebookAuthProvider.getCredential(accessToken.getToken());

        mAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                Log.d(TAG, "signInWithCredential:onComplete:" + task.isSuccessful());

                // The Graph "me" request runs whether or not the Firebase sign-in succeeded. Only
                // the failure toast further down depends on the task result.
                GraphRequest request = GraphRequest.newMeRequest(
                        accessToken,
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {

                                if(getResources().getString(R.string.test_location).equals("true")) {
                                    Log.d("TAG", "페이스북 로그인 결과" + response.toString());
                                }

                                try {

                                    // get userinfo

                                    String id = object.getString("id");
                                    // getString throws when a field is absent from the response.
                                    // The catch below then shows a toast, and no server login
                                    // happens.
                                    String email = "" + object.getString("email");
                                    String username = object.getString("name");

                                    // The photo address is built from the Graph id with a large
                                    // picture size, rather than read from the response.
                                    String photo_path = "https://graph.facebook.com/" + id + "/picture?type=large";

                                    login("facebook", id, email, username, photo_path);


                                } catch (Exception e) {
                                    Toast.makeText(ctx, "Facebook Login Auth Exception error", Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                // Limits the response to the listed fields, so object carries at most id, name,
                // email and gender.
                parameters.putString("fields", "id,name,email,gender");
                request.setParameters(parameters);
                request.executeAsync();

                // If sign in fails, display a message to the user. If sign in succeeds
                // the auth state listener will be notified and logic to handle the
                // signed in user can be handled in the listener.
                if (!task.isSuccessful()) {
                    Log.w(TAG, "signInWithCredential", task.getException());
                    Toast.makeText(ctx, "Authentication failed.",
                            Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    // Google Login & Facebook LOGIN

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9189 is the request code set by google_login. Every other request code is passed to the
        // Facebook callback manager.
        if(requestCode == 9189) {
            try{

                // GOOGLE LOGIN
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

                // On success, the Google id token becomes a Firebase credential. The account's id,
                // email, name and photo are then sent to the server as a "google" login, with a
                // missing photo sent as an empty string.
                if(result.isSuccess()){
                    AuthCredential credential = GoogleAuthProvider.getCredential(result.getSignInAccount().getIdToken(), null);
                    mAuth.signInWithCredential(credential);

                    String id = result.getSignInAccount().getId();
                    String email = result.getSignInAccount().getEmail();
                    String name = result.getSignInAccount().getDisplayName();
                    String photo_url = result.getSignInAccount().getPhotoUrl() != null ? result.getSignInAccount().getPhotoUrl().toString() : "";

                    login("google", id, email, name, photo_url);

                } else {
                    Log.d(TAG, "Google Login Failed." + result.getStatus());
                }
            } catch (RuntimeException e){
                e.printStackTrace();
            }
        } else {

            // FACEBOOK LOGIN
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /*
    *  EMAIL LOGIN
    * */

    public void email_login(String id, String pw){

        // This login goes to the app's own server, not to Firebase. The Firebase registration
        // token is sent along as cur_token.
        startBaseLoading();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // getToken can return null before registration has finished. In that case ""+token
                // sends the literal text "null".
                String token = FirebaseInstanceId.getInstance().getToken();

                OkHttpClient client = new OkHttpClient();
                RequestBody formBody = new FormBody.Builder()
                        .add("email", id)
                        .add("password", pw)
                        .add("cur_token", ""+token)
                        .build();

                String serverUrl = getResources().getString(R.string.server);
                Request request = new Request.Builder()
                        .url(serverUrl + "auth/login/")
                        .post(formBody)
                        .build();
                if(getResources().getString(R.string.test_location).equals("true")) {
                    // The logged line masks the password and is for debugging only. The actual
                    // request sends these values as a POST form body.
                    Log.d("api_request", serverUrl + "auth/login/?email=" + id + "&password=***");
                }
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
                            final String str_res = response.body().string();
                            if(getResources().getString(R.string.test_location).equals("true")) {
                                Log.d("str_res", "" + str_res);

                            }

                            // The reply is a single JSON object. result must be the string "true"
                            // for success; otherwise msg is shown to the user. A missing result or
                            // msg key throws and goes to the catch.
                            final JSONObject jobj = new JSONObject(str_res);
                            final String result = jobj.getString("result");
                            final String msg = jobj.getString("msg");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    stopBaseLoading();

                                    if (result.equals("true")) {

                                        // YES. Login SUCCESS
                                        String user_id, email, register_type, profile_name, main_photo, user_grade;

                                        try {

                                            user_id = jobj.getString("user_id");
                                            email = jobj.getString("email");
                                            register_type = jobj.getString("register_type");
                                            profile_name = jobj.getString("profile_name");
                                            main_photo = jobj.getString("main_photo");
                                            user_grade = jobj.getString("user_grade");

                                            // Each key is committed separately and synchronously.
                                            // Together they make the next launch replay this email
                                            // login through checkVersion.
                                            sp_login.edit().putString("autologin", "true").commit();
                                            sp_login.edit().putString("email_id", id).commit();
                                            sp_login.edit().putString("pw", pw).commit();
                                            sp_login.edit().putString("logintype", "email").commit();
                                            sp_login.edit().putString("user_id", user_id).commit();
                                            sp_login.edit().putString("user_grade", user_grade).commit();

                                            // Subscribes the user to the Firebase Messaging topic
                                            // named after their grade. A grade outside these four
                                            // subscribes to nothing.
                                            switch (user_grade) {
                                                case "consumer":
                                                    FirebaseMessaging.getInstance().subscribeToTopic("consumer");
                                                    break;
                                                case "rider":
                                                    FirebaseMessaging.getInstance().subscribeToTopic("rider");
                                                    break;
                                                case "admin":
                                                    FirebaseMessaging.getInstance().subscribeToTopic("admin");
                                                    break;
                                                case "partners":
                                                    FirebaseMessaging.getInstance().subscribeToTopic("partners");
                                                    break;
                                            }


                                            // false means no profile setup: the main screen opens
                                            // directly.
                                            next(false);

                                        } catch(JSONException e){
                                            // All fields are read before any preference is
                                            // written, so a missing key saves nothing. The user
                                            // stays on this screen with loading stopped.
                                            e.printStackTrace();
                                        }

                                    } else {

                                        Toast.makeText(ctx, ""+msg, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                        } catch (IOException e) {
                            // An IOException from reading the body and a JSONException from
                            // parsing both end loading through the inherited error overload.
                            e.printStackTrace();
                            stopBaseLoading(SplashActivity.this, e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopBaseLoading(SplashActivity.this, e);
                        }

                    }
                });
            }
        }, 10);
    }

    /*
    *  register
    * */

    public void email_signup(){

        // Fields are checked in the order name, email, password, confirmation, and the first empty
        // one produces its toast and stops the check. Values are not trimmed here, so a single
        // space counts as filled, although login() trims the name before sending.
        String name = signup_name.getText().toString();
        String email = signup_email.getText().toString();
        String pw = signup_pw.getText().toString();
        String pw_re = signup_pw_re.getText().toString();

        if(name.equals("")){
            Toast.makeText(ctx, "Enter Username please.", Toast.LENGTH_SHORT).show();
        } else {

            if(email.equals("")) {
                Toast.makeText(ctx, "Enter E-Mail please.", Toast.LENGTH_SHORT).show();
            } else {

                if(pw.equals("")) {
                    Toast.makeText(ctx, "Enter Password please.", Toast.LENGTH_SHORT).show();
                } else {

                    if(pw_re.equals("")) {
                        Toast.makeText(ctx, "Enter Password again please.", Toast.LENGTH_SHORT).show();
                    } else {

                        // The password goes into login()'s id position because login() sends that
                        // argument under a key chosen per type, and for "email" that key is
                        // password.
                        if(pw.equals(pw_re)){

                            //pass1 = pass2, next step!

                            login("email", pw, email, name, "");

                        } else {

                            //pass1 != pass2

                            Toast.makeText(ctx, "Password is differnt.\nEnter Password again please.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
         }
    }

    /*
    *   LOGIN CHECK LOGIC
    * */


    public void login(final String t, final String id, final String email, final String name, final String profile){

        // Shared server call for email registration and for Facebook or Google sign-in. t picks
        // the endpoint and the form key for id. The reply is saved for autologin, and next() is
        // told whether profile setup is needed.
        startBaseLoading();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                String ID = "";
                String api_path = "";
                // For example, t="google" posts id under google_id to auth/google_auth/, and
                // t="email" posts it under password to auth/register/. Any type not listed keeps
                // both strings empty.
                switch(t){

                    case "email":
                        api_path = "auth/register/";
                        ID = "password";
                        break;

                    case "facebook":
                        api_path = "auth/facebook_auth/";
                        ID = "facebook_id";
                        break;

                    case "google":
                        api_path = "auth/google_auth/";
                        ID = "google_id";
                        break;
                }

                String token = FirebaseInstanceId.getInstance().getToken();

                OkHttpClient client = new OkHttpClient();
                // device_id is always sent empty. The name is trimmed, but email and profile go as
                // given.
                RequestBody formBody = new FormBody.Builder()
                        .add("device_id", "")
                        .add(ID, id)
                        .add("register_type", t)
                        .add("email", email)
                        .add("name", name.trim())
                        .add("profile_photo_url", profile)
                        .add("cur_token", ""+token)
                        .build();

                String serverUrl = getResources().getString(R.string.server);
                Request request = new Request.Builder()
                        .url(serverUrl + api_path)
                        .post(formBody)
                        .build();
                if(getResources().getString(R.string.test_location).equals("true")) {
                    // The same debug-only log as in email_login, which masks the value only when
                    // the key is password.
                    Log.e("api_request", serverUrl + api_path + "?"+ID+"=" + (ID.equals("password") ? "***" : id) + "&register_type=" + t + "&email=" + email + "&name=" + name + "&profile_photo_url=" + profile + "&device_id=&cur_token=" + token);
                }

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
                            final String str_res = response.body().string();
                            if(getResources().getString(R.string.test_location).equals("true")) {
                                Log.e("str_res", "" + str_res);
                            }

                            final JSONObject jobj = new JSONObject(str_res);
                            final String result = jobj.getString("result");
                            final String msg = jobj.getString("msg");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    stopBaseLoading();

                                    if (result.equals("true")) {

                                        // YES. Login SUCCESS
                                        String user_id, user_email, register_type, profile_name, main_photo, user_grade, user_token, profile_photo_url;

                                        switch (t) {

                                            // Facebook and Google profiles are stored before the
                                            // reply's fields are read, so checkVersion can later
                                            // replay them through login() without the SDK. These
                                            // keys are written even if a field read below is
                                            // missing. An email registration stores nothing here.
                                            case "facebook":

                                                sp_login.edit().putString("autologin_id", id).commit();
                                                sp_login.edit().putString("autologin_email", email).commit();
                                                sp_login.edit().putString("autologin_name", name).commit();
                                                sp_login.edit().putString("autologin_profile", profile).commit();

                                                break;

                                            case "google":

                                                sp_login.edit().putString("autologin_id", id).commit();
                                                sp_login.edit().putString("autologin_email", email).commit();
                                                sp_login.edit().putString("autologin_name", name).commit();
                                                sp_login.edit().putString("autologin_profile", profile).commit();

                                                break;

                                        }

                                        try {

                                            user_id = jobj.getString("user_id");
                                            user_email = jobj.getString("email");
                                            register_type = t;
                                            profile_name = "";
                                            main_photo = "";
                                            profile_photo_url = "";
                                            // Defaults for email registration, where only user_id
                                            // and email are read from the reply.
                                            user_grade = "consumer";
                                            user_token = "";

                                            String finalID = "";
                                            int exist_code = 0;

                                            switch (t) {

                                                case "email":

                                                    // for email sign-up, id holds the password
                                                    sp_login.edit().putString("email_id", user_email).commit();
                                                    sp_login.edit().putString("pw", id).commit();

                                                    exist_code = 1;

                                                    break;

                                                case "facebook":

                                                    // Social logins require the provider id,
                                                    // register_type, profile_name, main_photo,
                                                    // profile_photo_url, user_grade and an integer
                                                    // exist_code. Any missing key jumps to the catch
                                                    // before the shared autologin keys are written.
                                                    finalID = jobj.getString("facebook_id");
                                                    register_type = jobj.getString("register_type");
                                                    profile_name = jobj.getString("profile_name");
                                                    main_photo = jobj.getString("main_photo");
                                                    profile_photo_url = jobj.getString("profile_photo_url");
                                                    user_grade = jobj.getString("user_grade");
                                                    exist_code = jobj.getInt("exist_code");

                                                    break;

                                                case "google":

                                                    finalID = jobj.getString("google_id");
                                                    register_type = jobj.getString("register_type");
                                                    profile_name = jobj.getString("profile_name");
                                                    main_photo = jobj.getString("main_photo");
                                                    profile_photo_url = jobj.getString("profile_photo_url");
                                                    user_grade = jobj.getString("user_grade");
                                                    exist_code = jobj.getInt("exist_code");

                                                    break;

                                                default:

                                                    register_type = jobj.getString("register_type");
                                                    profile_name = jobj.getString("profile_name");
                                                    main_photo = jobj.getString("main_photo");
                                                    profile_photo_url = jobj.getString("profile_photo_url");
                                                    user_grade = jobj.getString("user_grade");
                                                    exist_code = jobj.getInt("exist_code");

                                                    break;
                                            }

                                            // These shared keys make the next launch take the
                                            // autologin path with this login type.
                                            sp_login.edit().putString("autologin", "true").commit();
                                            sp_login.edit().putString("logintype", t).commit();
                                            sp_login.edit().putString("user_id", user_id).commit();
                                            sp_login.edit().putString("user_grade", user_grade).commit();

                                            // Email registration always opens profile setup. For
                                            // social logins exist_code decides, and any non-zero
                                            // value goes straight to the main screen.
                                            if(t.equals("email")){

                                                next(true);
                                            } else {

                                                // FACEBOOK / GOOGLE LOGIN

                                                if(exist_code == 0){

                                                    // PROFILE NAME, MAIN, USER GRADE EXIST NOT EXIST. first SETTING
                                                    // 어디로 보낼것인가.. go to Profile
                                                    next(true);
                                                } else {
                                                    next(false);
                                                }

                                            }

                                        } catch(JSONException e){
                                            e.printStackTrace();
                                        }

                                    } else {

                                        Toast.makeText(ctx, ""+msg, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                        } catch (IOException e) {
                            e.printStackTrace();
                            stopBaseLoading(SplashActivity.this, e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopBaseLoading(SplashActivity.this, e);
                        }

                    }
                });
            }
        }, 10);
    }

    /*
    *  하단 로그인창 보이기
    * */

    public void loginFromBottom(){

        // After a 1.5 second pause the bottom panel becomes visible and slides in from the bottom
        // over 300 ms, while the logo glides up in step with it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bottom_rl.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.makeInChildBottomAnimation(ctx);
                anim.setDuration(300L);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                        // Centres the logo in the space left above the panel: target y = (logo_rl
                        // height − bottom_rl height)/2 − logo height/2, in integer pixels. For
                        // example, heights 1600, 800 and 200 give 400 − 100 = 300.
                        center_logo.animate().y((logo_rl.getHeight() - bottom_rl.getHeight())/2 - center_logo.getHeight()/2).setDuration(300).start();
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                bottom_rl.startAnimation(anim);

            }
        }, 1500);
    }



    @Override
    public void onClick(View view) {

        // Clicks are ignored while the inherited isAnim flag is set.
        if(!isAnim) {

            switch (view.getId()) {

                case R.id.findpw:

                    Toast.makeText(ctx, "Sorry. You can't find password from App yet. Call to Fenmero Please.", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // The dial intent gets the new-task and no-user-action flags; the number is
                    // fixed in code.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    intent.setData(Uri.parse("tel://" + "0000000000"));
                    startActivity(intent);
                    break;

                case R.id.login:
                    String id = et_id.getText().toString();
                    String pw = et_pw.getText().toString();

                    // Only emptiness is checked here. Wrong credentials are reported by the
                    // server's msg in email_login.
                    if (id.equals("") || pw.equals("")) {

                        Toast.makeText(ctx, "Email or Password is Wrong.", Toast.LENGTH_SHORT).show();
                    } else {

                        email_login(id, pw);
                    }

                    break;

                case R.id.login_facebook:

                    facebook_login();
                    break;

                case R.id.login_google:

                    google_login();
                    break;

                case R.id.signup:

                    email_signup();
                    break;

                // Switching to sign-up is chained: the blue bar slides right, then the login panel
                // fades out while the sign-up panel fades in and the back arrow appears.
                case R.id.signup_title:

                    Animation right = AnimationUtils.loadAnimation(ctx, R.anim.right);
                    right.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            Animation dis = AnimationUtils.loadAnimation(ctx, R.anim.disalpha);
                            dis.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    top_back.setVisibility(View.INVISIBLE);
                                    top_back.startAnimation(alpha);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // bringToFront puts the newly shown panel above its sibling
                                    // within the shared parent.
                                    signup_ll.setVisibility(View.VISIBLE);
                                    signup_ll.bringToFront();
                                    login_ll.setVisibility(View.GONE);
                                    top_back.setVisibility(View.VISIBLE);
                                    top_back.setEnabled(true);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            // signup_ll stays INVISIBLE while its fade-in runs. It becomes VISIBLE
                            // only when login_ll's fade-out ends.
                            signup_ll.setVisibility(View.INVISIBLE);
                            login_ll.startAnimation(dis);
                            signup_ll.startAnimation(alpha);
                            // Input switches to the sign-up fields immediately, not after the
                            // animations finish.
                            signupTitleInit();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    blue_bar_ll.startAnimation(right);
                    break;

                case R.id.top_back:

                    // The reverse of the sign-up switch. The back arrow and the sign-up panel fade
                    // out together on one Animation instance, then the login panel is restored and
                    // the blue bar slides back left.
                    Animation dis = AnimationUtils.loadAnimation(ctx, R.anim.disalpha);
                    dis.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                            login_ll.setVisibility(View.INVISIBLE);
                            login_ll.startAnimation(alpha);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            top_back.setVisibility(View.GONE);
                            top_back.setEnabled(false);
                            signup_ll.setVisibility(View.GONE);
                            login_ll.setVisibility(View.VISIBLE);
                            login_ll.bringToFront();
                            Animation left = AnimationUtils.loadAnimation(ctx, R.anim.left);
                            blue_bar_ll.startAnimation(left);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    top_back.startAnimation(dis);
                    signup_ll.startAnimation(dis);
                    // Login fields are re-enabled right away, before the fade-out completes.
                    topBackInit();
                    break;
            }
        }
    }

    public void signupTitleInit(){

        // Disables the login inputs and the sign-up tab, and enables the four sign-up inputs.
        // topBackInit is its exact inverse, so the two must stay in step.
        signup_title.setEnabled(false);
        et_id.setEnabled(false);
        et_pw.setEnabled(false);
        signup_name.setEnabled(true);
        signup_email.setEnabled(true);
        signup_pw.setEnabled(true);
        signup_pw_re.setEnabled(true);
    }

    public void topBackInit(){

        signup_name.setEnabled(false);
        signup_email.setEnabled(false);
        signup_pw.setEnabled(false);
        signup_pw_re.setEnabled(false);
        signup_title.setEnabled(true);
        et_id.setEnabled(true);
        et_pw.setEnabled(true);
    }

    @Override
    public void onFocusChange(View view, boolean b) {

        switch (view.getId()){

            case R.id.et_id:
                break;

            case R.id.et_pw:
                break;

            case R.id.signup_name:
                break;

            case R.id.signup_email:
                break;

            case R.id.signup_pw:

                break;

            case R.id.signup_pw_re:
                break;

        }
    }

    /*
    *  NEXT ACTION ACTIVITY
    * */

    public void next(boolean b){

        // Closes the keyboard before leaving, since the activity finishes in both branches.
        hideSoftKeyboard();
        Toast.makeText(ctx, "Logic Success", Toast.LENGTH_SHORT).show();

        if(b){

            // GO SETTING

            startActivity(new Intent(ctx, MainActivity.class));

            // goProfileSetting is a static call on MainActivity made 300 ms after starting it, so
            // it relies on MainActivity being ready by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.goProfileSetting();
                }
            }, 300);
            activity.finish();
        } else {


            // When the splash was opened from a link, its id query parameter is forwarded as
            // location_id. For example, a data Uri ending in ?id=42 gives location_id "42";
            // without that parameter the extra is null.
            if(getIntent() != null){

                Uri data = getIntent().getData();
                if(data != null) {

                    String id = data.getQueryParameter("id");

                    startActivity(new Intent(ctx, MainActivity.class).putExtra("location_id", id));

                } else {

                    startActivity(new Intent(ctx, MainActivity.class));
                }

            } else {

                startActivity(new Intent(ctx, MainActivity.class));
            }

            activity.finish();
        }
    }


    /*
    *  BACK BUTTON
    * */

    private Timer timer;
    private boolean pan = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(keyCode == KeyEvent.KEYCODE_BACK) {

            // Back on the sign-up panel acts as the back arrow and returns to login instead of
            // exiting.
            if(signup_ll.getVisibility() == View.VISIBLE) {

                top_back.performClick();
            } else {

                // Exiting takes two presses within 2 seconds. The first press sets pan and shows
                // finish_msg, and a Timer clears pan after 2000 ms. A second press while pan is
                // still set calls onBackPressed.
                if (!pan) {

                    String finish_msg = getResources().getString(R.string.finish_msg);
                    Toast.makeText(getApplicationContext(), "" + finish_msg, Toast.LENGTH_LONG).show();
                    pan = true;

                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the Timer's own thread, not the main thread, and clears both
                            // the flag and the timer field.
                            timer.cancel();
                            timer = null;
                            pan = false;
                        }
                    };
                    // Any earlier timer is cancelled before a new one is scheduled, so only one
                    // reset is ever pending.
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
        }
        // Returns false for every key, including back.
        return false;
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when a view has focus, since the window token comes from
        // that view.
        if(this.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Logs the Base64 SHA digest of each certificate this package is signed with. Lookup and
     * algorithm errors are caught and nothing is logged for them.
     */
    public void getDebugHashKey(){

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);

            for (Signature signature : packageInfo.signatures){
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("Debug Key Hash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
                String hashKey = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {

        }

    }
}
