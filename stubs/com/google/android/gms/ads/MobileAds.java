// Stand-in for Google Mobile Ads' MobileAds: Play services can't run here; hands out a
// RewardedVideoAd that only records loads and shows.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
