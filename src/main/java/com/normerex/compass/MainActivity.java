/*
 * Hosts the three pages in a pager that is switched through the page buttons, and opens the camera
 * screen once the camera and location permissions are all granted. While the activity is resumed,
 * fixes from the GPS and network providers go into AppManager's shared currentLocation, followed
 * by a LOCATION_UPDATED local broadcast with no extras. The first fix of the process also starts a
 * weather update. Other components ask for an ad by broadcasting SHOW_AD or SHOW_REWARDED_VIDEO,
 * and the receiver shows the matching ad only if it has already loaded.
 */
package com.normerex.compass;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RewardedVideoAd;
import com.normerex.compass.utils.AppManager;
import com.normerex.compass.utils.HelpUsManager;
import com.normerex.compass.weather.YahooWeatherHelper;
import com.normerex.compass.widgets.ViewPagerFixed;

/**
 * The start: the compass, map and weather pages, the way to the camera, the location feed and
 * the ads.
 */
public class MainActivity extends AppCompatActivity implements LocationListener {
    /**
     * Request codes that onRequestPermissionsResult tells apart; only REQUEST_CAMERA gets its own
     * handling there.
     */
    private static final int REQUEST_LOCATION = 1;
    private static final int REQUEST_CAMERA = 2;
    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * hasPermissions needs every entry granted, so the camera screen opens only when the camera
     * and both location permissions are held.
     */
    private static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private ViewPagerFixed viewPager;
    /**
     * Index i is the button for pager position i; showPage relies on this order.
     */
    private View[] pageButtons;
    private LocationManager locationManager;
    /**
     * Package-private so the anonymous adReceiver can read them; both are loaded once in onCreate.
     */
    InterstitialAd interstitialAd;
    RewardedVideoAd rewardedVideoAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        viewPager = findViewById(R.id.viewPager);
        viewPager.disablePaging();
        // With three pages, a limit of 2 keeps every page within reach of the current one, so
        // fragments are not torn down when switching.
        viewPager.setOffscreenPageLimit(2);
        // With this behaviour only the visible page's fragment is resumed; the others stay merely
        // started.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // 0 is the compass, 1 the map and any other position the weather; getCount keeps
                // positions within 0 to 2.
                return position == 0 ? new CompassFragment()
                        : position == 1 ? new MapFragment() : new WeatherFragment();
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
        pageButtons = new View[]{findViewById(R.id.btnCompass), findViewById(R.id.btnMap),
                findViewById(R.id.btnWeather)};
        for (int i = 0; i < pageButtons.length; i++) {
            // The lambda needs an effectively final copy because i keeps changing.
            final int page = i;
            pageButtons[i].setOnClickListener(v -> showPage(page));
        }
        showPage(0);
        findViewById(R.id.btnCamera).setOnClickListener(v -> {
            if (hasPermissions(CAMERA_PERMISSIONS)) {
                startActivity(new Intent(this, CameraActivity.class));
            } else {
                // The answer arrives in onRequestPermissionsResult, which opens the camera if all
                // three permissions are then granted.
                ActivityCompat.requestPermissions(this, CAMERA_PERMISSIONS, REQUEST_CAMERA);
            }
        });

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Nothing waits here; updates start in onResume, or right after the permission result.
        if (!hasPermissions(LOCATION_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, LOCATION_PERMISSIONS, REQUEST_LOCATION);
        }

        interstitialAd = new InterstitialAd(this);
        interstitialAd.loadAd(new AdRequest.Builder().build());
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.loadAd("rewarded", new AdRequest.Builder().build());
        IntentFilter filter = new IntentFilter(NVApplication.SHOW_AD);
        filter.addAction(NVApplication.SHOW_REWARDED_VIDEO);
        // Registered for the activity's whole lifetime, not just while it is resumed, and
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(adReceiver, filter);

        HelpUsManager.app_launched(this);
        HelpUsManager.checkAndShowRateDialog(this);
    }

    private void showPage(int page) {
        // false jumps straight to the page without a scroll animation.
        viewPager.setCurrentItem(page, false);
        for (int i = 0; i < pageButtons.length; i++) {
            pageButtons[i].setSelected(i == page);
        }
    }

    /**
     * Returns true only if every entry is granted; an empty array returns true.
     */
    private boolean hasPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        startLocationUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // One removeUpdates call drops both providers' registrations because they share this
        // listener.
        locationManager.removeUpdates(this);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(adReceiver);
        super.onDestroy();
    }

    @SuppressWarnings("MissingPermission")
    private void startLocationUpdates() {
        // Returns quietly without permission; the call after the permission result retries.
        if (!hasPermissions(LOCATION_PERMISSIONS)) {
            return;
        }
        // Each enabled provider is registered, so GPS and network fixes interleave and the latest
        // one wins.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                // Asks for a fix about every 1000 ms, with no minimum distance.
                locationManager.requestLocationUpdates(provider, 1000, 0, this);
                Location last = locationManager.getLastKnownLocation(provider);
                // A cached fix only seeds an empty location. For example, a cached GPS fix fills
                // currentLocation, so the network provider's cached fix is then skipped.
                if (last != null && AppManager.getInstance().currentLocation == null) {
                    onLocationChanged(last);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A location-only request, or a camera request with anything denied, opens nothing.
        if (requestCode == REQUEST_CAMERA && hasPermissions(CAMERA_PERMISSIONS)) {
            startActivity(new Intent(this, CameraActivity.class));
        }
        // Runs after every permission answer, so location starts as soon as it is granted.
        // Removing the earlier registrations first avoids stacking requests.
        locationManager.removeUpdates(this);
        startLocationUpdates();
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // Because AppManager is a single shared instance, this is true only for the first fix the
        // process sees, and later fixes never refresh the weather here.
        if (AppManager.getInstance().currentLocation == null) {
            YahooWeatherHelper.getInstance().updateWeather(location);
        }
        AppManager.getInstance().currentLocation = location;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.LOCATION_UPDATED));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
    }

    /**
     * SHOW_REWARDED_VIDEO shows the rewarded video, and any other action (only SHOW_AD is
     * registered) shows the interstitial. A request is dropped when its ad has not loaded.
     */
    private final BroadcastReceiver adReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NVApplication.SHOW_REWARDED_VIDEO.equals(intent.getAction())) {
                if (rewardedVideoAd.isLoaded()) {
                    rewardedVideoAd.show();
                }
            } else if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    };
}
