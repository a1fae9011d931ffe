/*
 * Shows a Google map. onCreate asks the map fragment for its map, and onMapReady stores it, turns
 * on the location layer if fine or coarse location permission is held, then calls init(). init()
 * wires the back and my-location buttons. When the intent's "type" extra is "single_marker",
 * init() also adds one marker titled by "name" at the "lat"/"lng" extras and centres the camera
 * there. onClick either finishes the activity or animates the camera to the device position.
 */
package com.fenmero.map;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;

import com.fenmero.BaseFragmentActivity;
import com.fenmero.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class CustomMapActivity extends BaseFragmentActivity implements OnMapReadyCallback, View.OnClickListener {

    private GoogleMap mMap;
    ImageView top_back;
    ImageView iv_mylocation;
    Activity activity;
    Context context;
    String intent_type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_map);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later in onMapReady, which runs init(), so the buttons and the marker
        // are not set up here.
        mapFragment.getMapAsync(this);

        activity = this;
        context = this;
    }

    @Override
    protected void onResume() {
        super.onResume();

        activity = this;
        context = this;
    }

    /**
     * Either fine or coarse location permission is enough for the location layer. With neither
     * granted, init() still runs, the my-location button is hidden and the layer stays off.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        //디바이스의 위치 정보 수신 동의
        if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            init();
            // Must follow init(), which binds iv_mylocation; before that call the field is still
            // null.
            iv_mylocation.setVisibility(View.GONE);
            return;
        }

        //내위치 표시
        mMap.setMyLocationEnabled(true);

        //내위치 버튼 있지만 사용하기 않기
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        //기타 초기 설정
        init();
    }

    /**
     * Needs mMap to be set, because the single_marker case draws on it; onMapReady calls it on
     * both permission paths.
     */
    public void init() {
        top_back = (ImageView) findViewById(R.id.top_back);
        top_back.setOnClickListener(this);

        iv_mylocation = (ImageView) findViewById(R.id.iv_mylocation);
        iv_mylocation.setOnClickListener(this);

        if(getIntent().hasExtra("type")) {
            // getString returns "default" if the extra holds null, so the switch below never
            // receives null.
            intent_type = getIntent().getExtras().getString("type", "default");

            switch (intent_type) {
                case "single_marker":
                    double lat = getIntent().getExtras().getDouble("lat", 0);
                    double lng = getIntent().getExtras().getDouble("lng", 0);
                    String name = getIntent().getExtras().getString("name", "");

                    // A zero in either coordinate counts as absent: for example, lat 37.5 with lng
                    // 0 adds no marker and leaves the camera where it was.
                    if(lat != 0 && lng != 0) {
                        LatLng marker = new LatLng(lat, lng);

                        mMap.addMarker(new MarkerOptions().position(marker).title(name));
                        // The same zoom of 17 is used when onClick moves to the device position.
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker, 17));
                    }
                    break;

                case "default":
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.top_back:
                finish();
                break;

            case R.id.iv_mylocation:
                //내위치로 이동
                if(mMap != null && mMap.getMyLocation() != null) {
                    LatLng location = new LatLng(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude());
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 17));
                }
                break;
        }
    }
}
