// Stand-in for Google Mobile Ads' RewardedVideoAd: Play services can't run here; only records
// loads and shows.
package com.google.android.gms.ads;

public class RewardedVideoAd {
    public int loads;
    public int shows;

    public void loadAd(String adUnitId, AdRequest request) {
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
