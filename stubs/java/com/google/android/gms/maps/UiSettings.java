// Stand-in for Google Maps' UiSettings: the map's buttons are a renderer's; it draws nothing.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {}

    /**
     * Empty, unlike Google Maps, which shows or hides the my-location button.
     */
    public void setMyLocationButtonEnabled(boolean enabled) {}
}
