/*
 * Lists the slide banners fetched from the server in a vertical RecyclerView with pull-to-refresh.
 * init wires the back button, the list, the gesture detector and the refresh listener, then calls
 * getBanner, which also serves as the refresh action. getBanner empties the shared slide_banner
 * list, shows the base loading indicator and sends a POST through OkHttp. The response is parsed
 * on the OkHttp callback thread, and every view change is moved to the UI thread with
 * runOnUiThread. Slide entries fill slide_banner, and a new PromotionListAdapter over that list is
 * set on the RecyclerView once the last array element has been read.
 */
package com.fenmero.main;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenmero.BaseCompatActivity;
import com.fenmero.R;
import com.fenmero.main.adapter.PromotionListAdapter;
import com.fenmero.model.BannerData;

import java.io.IOException;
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

public class PromotionActivity extends BaseCompatActivity implements View.OnClickListener, RecyclerView.OnItemTouchListener {

    /**
     * The one list behind the adapter. It is final and is cleared and refilled in place on every
     * load, so each adapter built from it reads this same object.
     */
    final ArrayList<BannerData> slide_banner = new ArrayList<>();
    RecyclerView rv;
    SwipeRefreshLayout srl;
    GestureDetectorCompat gestureDetector;
    PromotionListAdapter pl_adapter;
    ImageView top_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion);
        // activity and ctx are inherited fields; onResume points them back at this activity
        // whenever it returns to the front.
        activity = this;
        ctx = this;
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activity = this;
        ctx = this;
    }
    public void init(){
        top_back = findViewById(R.id.top_back);
        top_back.setOnClickListener(this);
        rv = findViewById(R.id.rv);

        LinearLayoutManager llm = new LinearLayoutManager(ctx,LinearLayoutManager.VERTICAL,false);

        rv.setLayoutManager(llm);
        // setHasFixedSize tells the RecyclerView that changes to its items do not change the size
        // of the RecyclerView itself.
        rv.setHasFixedSize(true);
        rv.setItemAnimator(new DefaultItemAnimator());
        // The activity is its own item touch listener, so every touch that reaches the list is
        // first fed to gestureDetector.
        rv.addOnItemTouchListener(this);
        gestureDetector = new GestureDetectorCompat(this,new RecyclerViewOnGestureListener());

        srl = findViewById(R.id.srl);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getBanner();
            }
        });
        // The first load runs at once; later loads come from swipe-to-refresh.
        getBanner();
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.top_back:
                finish();
                break;
        }
    }
    public void getBanner(){
        if(slide_banner!=null){
            // The list is emptied before the request, so each load starts from no slides and never
            // appends to the previous result.
            slide_banner.clear();
        }
        startBaseLoading();

        Handler handler = new Handler();
        // The request is built and enqueued 10 ms later on the calling thread's looper. The
        // network call itself runs on OkHttp's own threads because of enqueue.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                // The form body has no fields, so the POST to server + "banners/getAllBanners"
                // carries an empty body.
                FormBody formBody = new FormBody.Builder()
                        .build();

                String server=getResources().getString(R.string.server);
                Request request_banner = new Request.Builder()
                        .url(server + "banners/getAllBanners")
                        .post(formBody)
                        .build();

                // Request and response logging happens only when the test_location string resource
                // equals "true".
                if(getResources().getString(R.string.test_location).equals("true")){
                    Log.d("banner_request",server + "banners/getAllBanners");
                }

                client.newCall(request_banner).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        // onFailure runs off the UI thread, so hiding the loading indicator,
                        // stopping the refresh spinner and toasting the exception message are all
                        // posted through runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopBaseLoading();
                                srl.setRefreshing(false);
                                Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {

                            // body().string() reads the whole response at once. An IOException
                            // here, or a JSONException from the lines below, lands in the catches
                            // at the end, which end loading and stop the refresh spinner.
                            String str_res =response.body().string();

                            if(getResources().getString(R.string.test_location).equals("true")){
                                Log.d("str_res",str_res+"");
                            }

                            final JSONObject jobj = new JSONObject(str_res);
                            final String result =jobj.getString("result");
                            // getString throws JSONException when "msg" is missing, which ends
                            // parsing.
                            final String msg = jobj.getString("msg");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Ends the refresh spinner and, when isAnim is set, the
                                    // loading indicator before the list is rebuilt.
                                    onItemsLoadComplete();
                                    // slide_banner was cleared before the request; the shown list
                                    // follows it even when no new adapter is made below.
                                    if(pl_adapter!=null) pl_adapter.notifyDataSetChanged();
                                    // result is compared as the string "true".
                                    if(result.equals("true")){
                                        try {
                                            final JSONArray ja = jobj.getJSONArray("banners");
                                            for(int i=0;i<ja.length();i++){
                                                final JSONObject jo = ja.getJSONObject(i);

                                                int banner_id = jo.getInt("banner_id");
                                                String img = jo.getString("img");


                                                // Only "slide" banners enter the list. A "pop" entry
                                                // has its link_url read but not kept, and any other
                                                // type is skipped. A missing field throws
                                                // JSONException, which stops the loop at that
                                                // element.
                                                String type = jo.getString("banner_type");

                                                switch (type) {
                                                    case "slide":
                                                        int location_id = jo.getInt("location_id");
                                                        String link_url = jo.getString("link_url");
                                                        slide_banner.add(new BannerData(banner_id, img, type, link_url, location_id));

                                                        break;
                                                    case "pop":
                                                        jo.getString("link_url");

                                                        break;
                                                }

                                                // The adapter is created only on the last element.
                                                // With an empty banners array it is not, and the
                                                // notified old one shows the empty list.
                                                if(i==ja.length()-1){
                                                    // For three elements this runs at i = 2, after all
                                                    // three have been handled, so the adapter sees the
                                                    // complete list. If an earlier element throws, the
                                                    // loop stops and no new adapter is set.
                                                    stopBaseLoading();
                                                    pl_adapter = new PromotionListAdapter(ctx,slide_banner);
                                                    rv.setAdapter(pl_adapter);
                                                }
                                            }
                                        } catch (JSONException e) {
                                            // A JSONException while reading banners is only
                                            // printed, because it is caught inside the UI
                                            // runnable; onItemsLoadComplete has already stopped
                                            // the refresh spinner.
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // When result is anything other than "true", the server's
                                        // msg is toasted and slide_banner stays empty as cleared.
                                        Toast.makeText(ctx, "" + msg, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                        } catch (IOException e) {
                            e.printStackTrace();
                            // The two-argument stopBaseLoading receives the activity and the
                            // exception. The spinner reset is posted to the UI thread because this
                            // callback runs off it.
                            stopBaseLoading(PromotionActivity.this, e);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    srl.setRefreshing(false);
                                }
                            });
                        }catch (JSONException e) {
                            e.printStackTrace();
                            stopBaseLoading(PromotionActivity.this, e);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    srl.setRefreshing(false);
                                }
                            });
                        }
                    }

                });
            }
        },10);
    }
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // The detector only observes the event. Returning false leaves scrolling and child touches
        // to the RecyclerView, so this listener's onTouchEvent is not called.
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    /**
     * Shared end step of a response. It always ends the pull-to-refresh spinner, and it stops the
     * base loading indicator only when the inherited isAnim flag is set.
     */
    public void onItemsLoadComplete(){
        srl.setRefreshing(false);
        if(isAnim){
            stopBaseLoading();
        }
    }

    private class RecyclerViewOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // A confirmed single tap is mapped to the row under the touch point and passed to
            // onClick, which acts only on the top_back id. Taps between rows find no child and are
            // ignored.
            View childView = rv.findChildViewUnder(e.getX(),e.getY());
            if(childView !=null) {
                onClick(childView);
            }
            return super.onSingleTapConfirmed(e);
        }

        public void onLongPress(MotionEvent e) {

            super.onLongPress(e);
        }
    }

}
