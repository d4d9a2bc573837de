// Stand-in for Google Maps' UiSettings: Google Play services can't run here; the stand-in map draws no
// controls and takes no gestures, so these settings change nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setCompassEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
