// Stand-in for Google Mobile Ads' InterstitialAd: Play services can't run here; only records
// loads and shows.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public int loads;
    public int shows;

    public InterstitialAd(Context context) {
    }

    public void loadAd(AdRequest request) {
        loads++;
    }

    public boolean isLoaded() {
        // True from the first loadAd call; the real ad waits until loading finishes.
        return loads > 0;
    }

    public void show() {
        shows++;
    }
}
