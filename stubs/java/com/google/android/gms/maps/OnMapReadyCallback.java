// Stand-in for Google Maps' OnMapReadyCallback: the app's hook for receiving the map.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
