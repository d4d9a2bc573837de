/*
 * Shows a Google map with a live clock, a compass, the map centre's coordinates in three formats,
 * a scale length and a reverse-geocoded address of the centre, plus buttons to share, zoom, switch
 * map type and recentre. onCreateView binds the views and buttons and asks for the map
 * asynchronously, so the map is null until onMapReady runs. onResume starts the compass, a
 * one-second clock loop and location updates, and onPause stops all three. Each time the camera
 * comes to rest, the coordinates, the scale and the address are refreshed. Address lookups run on
 * a background pool, one at a time, guarded by a busy flag.
 */
package com.normerex.compass;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.normerex.compass.utils.AppManager;
import com.normerex.compass.utils.Compass;
import com.normerex.compass.utils.UnitConverter;
import com.normerex.compass.widgets.GridView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The fragment is its own map-ready callback and camera listener; only the idle callback does
 * work, while the start, move and cancel callbacks only write log lines.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener {
    /**
     * Joda formatters are immutable, so they can be shared fields; the local, date and weekday
     * formats use the default zone, while the GMT one is pinned to UTC so the same instant shows
     * both clocks.
     */
    private final DateTimeFormatter localFormat = DateTimeFormat.forPattern("HH:mm:ss");
    private final DateTimeFormatter gmtFormat = DateTimeFormat.forPattern("HH:mm:ss").withZone(DateTimeZone.UTC);
    private final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("dd.MM.yyyy");
    private final DateTimeFormatter dayOfWeekFormat = DateTimeFormat.forPattern("EEE");


    /**
     * Returns true only when neither the GPS nor the network provider reports as enabled; a
     * provider whose check throws counts as disabled.
     */
    public boolean checkLocationServiceAvailability(Context context){
        LocationManager manager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );

        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
        } catch (Exception ignored) {}

        try {
            network_enabled = manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
        } catch (Exception ignored) {}

        return !(gps_enabled || network_enabled);
    }
    private RelativeLayout layAddress;
    private ImageButton btnArrow;
    private TextView lblAddress;
    private TextView localTimeTextView;
    private TextView gmtTimeTextView;
    private TextView dateTextView;
    private TextView txtDayOfWeek;
    private TextView azimuthTextView;
    private TextView latDmsTextView;
    private TextView lonDmsTextView;
    private TextView latDTextView;
    private TextView lonDTextView;
    private TextView latDmTextView;
    private TextView lonDmTextView;
    private TextView txtDistance;
    private GridView gridView;
    private Compass compass;
    /**
     * Null until onMapReady, which is why the button handlers test it or catch the exception.
     */
    private GoogleMap mMap;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view =  inflater.inflate(R.layout.map_fragment, container, false);
        try {
            // If Maps initialisation fails, the error is only logged and the layout is still
            // built.
            MapsInitializer.initialize( getActivity() );
        } catch (Exception e){
            e.printStackTrace();
        }

        localTimeTextView = view.findViewById(R.id.localTimeTextView);
        gmtTimeTextView = view.findViewById(R.id.gmtTimeTextView);
        dateTextView = view.findViewById(R.id.dateTextView);
        txtDayOfWeek = view.findViewById(R.id.txtDayOfWeek);
        azimuthTextView = view.findViewById(R.id.azimuthTextView);
        latDmsTextView = view.findViewById(R.id.latDmsTextView);
        lonDmsTextView = view.findViewById(R.id.lonDmsTextView);
        latDTextView = view.findViewById(R.id.latDTextView);
        lonDTextView = view.findViewById(R.id.lonDTextView);
        latDmTextView = view.findViewById(R.id.latDmTextView);
        lonDmTextView = view.findViewById(R.id.lonDmTextView);
        txtDistance = view.findViewById(R.id.txtDistance);
        gridView = view.findViewById(R.id.gridView);
        layAddress = view.findViewById(R.id.layAddress);
        lblAddress = view.findViewById(R.id.lblAddress);

        btnArrow = view.findViewById(R.id.btnArrow);
        // Runs after the first layout pass, when widths are known, and removes itself so later
        // layouts don't move the panel again. It slides the address panel left so that only the
        // arrow's width plus 10 px stays on screen: with the panel at x 0, 600 px wide and a 80 px
        // arrow, addressX is 0 - 600 + 80 + 10 = -510, leaving 90 px visible.
        btnArrow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Below API 16 only the older, differently spelled removal method exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    btnArrow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    btnArrow.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                addressX = layAddress.getX() - layAddress.getWidth() + btnArrow.getWidth() + 10;

                layAddress.setX(addressX);
            }
        });

        // Toggles the arrow's selected state and animates the panel over 500 ms. Selected means
        // open: the target is the current x plus the panel width, minus the arrow width, minus 72
        // dp. Unselected means closed, returning to addressX.
        btnArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAd();
                btnArrow.setSelected(!btnArrow.isSelected());
                if(btnArrow.isSelected()){
                    // The open target is computed from the panel's current x, so a tap during the
                    // closing animation starts from an intermediate position.
                    layAddress.animate().x(layAddress.getX() + layAddress.getWidth() - (btnArrow.getWidth()) - AppManager.getInstance().pxFromDp(72)).setDuration(500);
                }else{
                    layAddress.animate().x(addressX).setDuration(500);
                }
            }
        });

        // Builds a maps place link from the camera centre and hands it to an SMS composer through
        // the mms-sms MIME type; if no app handles it, a toast is shown instead.
        view.findViewById(R.id.smsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mMap != null) {
                        LatLng center = mMap.getCameraPosition().target;
                        // With the US locale, %f prints six decimals with a dot, e.g. 48.858370.
                        String lat = String.format(Locale.US,"%f",center.latitude).replace(",",".");
                        String lon = String.format(Locale.US,"%f",center.longitude).replace(",",".");
                        String geoLocation = String.format(Locale.US,"http://www.google.com/maps/place/%s,%s", lat, lon);
                        Intent shareIntent = new Intent(Intent.ACTION_VIEW);
                        shareIntent.setType("vnd.android-dir/mms-sms");
                        shareIntent.putExtra("sms_body", geoLocation);
                        try {
                            startActivity(shareIntent);
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), "SMS application not found", Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Sends the same centre link as plain text through the system chooser, so any sharing app
        // can take it.
        view.findViewById(R.id.shareButton).setOnClickListener(v -> {
            try {
                if (mMap != null) {
                    LatLng center = mMap.getCameraPosition().target;
                    String lat = String.format(Locale.US, "%f", center.latitude).replace(",", ".");
                    String lon = String.format(Locale.US, "%f", center.longitude).replace(",", ".");
                    String geoLocation = String.format(Locale.US, "http://www.google.com/maps/place/%s,%s", lat, lon);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, geoLocation);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, "Share Location"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Switches the grid overlay's target-only mode, then sends the SHOW_AD action on the
        // in-process local broadcast bus.
        view.findViewById(R.id.gridButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAd();
                gridView.toggleShowOnlyTarget();
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            }
        });
        view.findViewById(R.id.btnZoomIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mMap != null)
                        mMap.animateCamera(CameraUpdateFactory.zoomIn());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            }
        });
        view.findViewById(R.id.btnZoomOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mMap != null)
                        mMap.animateCamera(CameraUpdateFactory.zoomOut());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            }
        });
        // Each tap moves to the next map type; see changeMapType for the cycle.
        view.findViewById(R.id.mapModeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAd();
                changeMapType();
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            }
        });

        view.findViewById(R.id.myLocationButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAd();
                centerMap();
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            }
        });

        // The compass drives the arrow image and the azimuth label; it is started in onResume and
        // stopped in onPause.
        compass = new Compass(getActivity());
        compass.setArrowImageView(view.findViewById(R.id.compassImageView));
        compass.setAzimuthTextView(azimuthTextView);

        // Uses the device locale, so address parts come back in the user's language where the
        // service supports it.
        geocoder = new Geocoder(getActivity(), Locale.getDefault());


        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // The map is delivered later to onMapReady on the main thread; until then, every
        // map-dependent path has to cope with mMap being null.
        mapFragment.getMapAsync(this);

        return view;
    }
    /**
     * Recreated by each startTimer call and bound to the main thread's looper.
     */
    private Handler handler;


    @Override
    public void onResume() {
        super.onResume();

        compass.start();
        startTimer();

        // The manager must be set before requestLocationUpdates runs, because that method and
        // cancelLocationUpdates both use it.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        requestLocationUpdates();
    }
    private LocationManager locationManager;

    /**
     * Latest fix from either listener, or the last known GPS fix seeded on resume; it may be null.
     */
    private Location currentLocation;

    @Override
    public void onPause() {
        // Tears down in the reverse order of onResume; this relies on onResume having created the
        // handler and the location manager.
        stopTimer();
        compass.stop();
        cancelLocationUpdates();
        super.onPause();
    }
    /**
     * Set to false when the user denies permission. Returning from the permission dialog resumes
     * the fragment, so the next requestLocationUpdates call sees false, skips asking and resets
     * the flag. A denial therefore doesn't reopen the dialog straight away, but a later resume
     * asks again.
     */
    private boolean locationPermissionAllowed = true;

    /**
     * Builds text from the raw centre coordinates plus the address label; it needs mMap to be set.
     */
    private String shareInfo(){
        String info;
        LatLng latLng = mMap.getCameraPosition().target;
        info = "LAT: " + latLng.latitude +" LNG: "+ latLng.longitude + "\n";
        // Only the exact no-results text is left out; any other label text, including the offline
        // message, is appended.
        if(!lblAddress.getText().toString().contentEquals("Sorry no results found")){
            info += lblAddress.getText();
        }
        return info;
    }

    /**
     * When no fix has been stored, it falls back to the map's my-location layer. If that also
     * yields null, or mMap is null, the exception is caught and logged, so the tap does nothing.
     * Otherwise it zooms to level 16 on the fix.
     */
    private void centerMap(){
        try {
            if(currentLocation == null)
                currentLocation = mMap.getMyLocation();
            LatLng center = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(center,16));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void requestLocationUpdates(){
        // Skips exactly once after a denial; see the locationPermissionAllowed field.
        if (!locationPermissionAllowed) {
            locationPermissionAllowed = true;
            return;
        }

        // Either fine or coarse permission is enough, but only fine is requested, with code 777.
        // On a grant, onRequestPermissionsResult calls this method again.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 777);
            return;
        }
        try {
            // Each provider is registered only if it is enabled. Updates are at most once per 1000
            // ms, and only after a move of 10 m for network or 50 m for GPS.
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 10, networkLocationListener);

            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 50, gpsLocationListener);
            // Seeds currentLocation so the recentre button can work before the first update; the
            // value is null if GPS has never had a fix.
            currentLocation =  locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // Covers the case where the map became ready before permission was granted; onMapReady
            // covers the opposite order.
            if(mMap != null)
                mMap.setMyLocationEnabled(true);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    private void cancelLocationUpdates(){
        // Returns early under the same permission test that guarded registration.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager.removeUpdates(gpsLocationListener);
        locationManager.removeUpdates(networkLocationListener);
    }

    private void startTimer(){
        handler = new Handler();
        // Posting rather than delaying makes the first clock update happen at once instead of
        // after a second.
        handler.post(timerRunnable);
    }

    private void stopTimer(){
        // Removes the pending tick, which ends the self-rescheduling loop.
        handler.removeCallbacks(timerRunnable);
    }

    /**
     * Reschedules itself 1000 ms after each update, so ticks drift by the update's run time rather
     * than aligning to whole seconds.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateTimes();
            handler.postDelayed(this,1000);
        }
    };

    private void updateTimes(){
        // A single instant feeds all four labels, so they never disagree across a second or
        // midnight boundary.
        DateTime now = new DateTime();
        localTimeTextView.setText(now.toString(localFormat));
        gmtTimeTextView.setText(now.toString(gmtFormat));
        dateTextView.setText(now.toString(dateFormat));
        txtDayOfWeek.setText(now.toString(dayOfWeekFormat).toUpperCase());
    }

    /**
     * Shows the map centre (targetLocation), not the device position, in degrees-minutes-seconds,
     * decimal degrees and degrees-decimal-minutes.
     */
    private void updateLocation(){
        updateDmsTextViews();
        updateDTextViews();
        updateDmTextViews();
    }
    private void updateDmsTextViews(){
        // targetLocation stays null until the first camera idle, so the placeholder is shown until
        // then.
        if(targetLocation == null){
            latDmsTextView.setText("--:--");
            lonDmsTextView.setText("--:--");
        } else {
            latDmsTextView.setText(UnitConverter.convertLatitudeToDMS(targetLocation.latitude));
            lonDmsTextView.setText(UnitConverter.convertLongitudeToDMS(targetLocation.longitude));
        }
    }

    private void updateDTextViews(){
        if(targetLocation == null){
            latDTextView.setText("--:--");
            lonDTextView.setText("--:--");
        } else {
            // No locale is passed, so the default locale picks the decimal separator; this gives
            // six decimals and a degree sign, e.g. 48.858370°.
            latDTextView.setText(String.format("%f\u00b0", targetLocation.latitude));
            lonDTextView.setText(String.format("%f\u00b0", targetLocation.longitude));
        }
    }
    private void updateDmTextViews(){
        if(targetLocation == null){
            latDmTextView.setText("--:--");
            lonDmTextView.setText("--:--");
        } else {
            latDmTextView.setText(UnitConverter.convertCoordinateToDMM(targetLocation.latitude));
            lonDmTextView.setText(UnitConverter.convertCoordinateToDMM(targetLocation.longitude));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        //Setting up the map
        mMap = googleMap;
        mMap.setOnCameraIdleListener(this);

        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        // The my-location layer needs a location permission; without one it stays off until
        // requestLocationUpdates enables it after a grant.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setMyLocationEnabled(true);

    }
    /**
     * Is only ever set to true here, so just the first fix recentres the map and later fixes don't
     * pull the view away from where the user panned.
     */
    private boolean isMapCentered = false;
    private Geocoder geocoder;
    /**
     * The network and GPS listeners share the same logic; whichever provider delivers first
     * triggers the one-time centring.
     */
    private LocationListener networkLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            currentLocation = location;
            // center map when first location received
            if(currentLocation !=  null &&!isMapCentered){
                isMapCentered = true;
                centerMap();
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };
    private LocationListener gpsLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            currentLocation = location;
            // center map when first location received
            if(currentLocation !=  null && !isMapCentered){
                isMapCentered = true;
                centerMap();
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is read, because only one permission is requested, and any request
        // code is handled the same way. An empty result array counts as a denial.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationPermissionAllowed = true;
            requestLocationUpdates();
        } else {
            locationPermissionAllowed = false;
        }
    }
    /**
     * Acts as a busy flag. Only one geocoder lookup runs at a time; when it ends, a centre that
     * camera idles moved to meanwhile is looked up in turn.
     */
    private boolean loadAddress = true;

    /**
     * X position of the closed address panel, computed once after the first layout.
     */
    float addressX = 0;

    /**
     * Logs why the camera started moving; the GESTURE, API_ANIMATION and DEVELOPER_ANIMATION
     * reasons each get a message.
     */
    @Override
    public void onCameraMoveStarted(int reason) {
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            Log.d("Tovrin", "The user gestured on the map.");
        } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
            Log.d("Tovrin", "The user tapped something on the map.");
        } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
            Log.d("Tovrin", "The app moved the camera.");
        }
    }

    @Override
    public void onCameraMove() {
        Log.d("Tovrin", "The camera is moving");
    }

    @Override
    public void onCameraMoveCanceled() {
        Log.d("Tovrin", "Camera movement canceled.");
    }

    /**
     * Camera centre at the last idle; GetAddressTask compares its captured copy with this field.
     */
    private LatLng targetLocation;

    @Override
    public void onCameraIdle() {
        try {
            // Must be set first, because the address lookup, the coordinate labels and the scale
            // all read it.
            targetLocation = mMap.getCameraPosition().target;
            getAddress();
            updateLocation();
            calcDistance();
         } catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Measures the visible width along the centre latitude and shows a fifth of it as the scale
     * length.
     */
    private void calcDistance(){
        try {
            VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();

            double left = visibleRegion.latLngBounds.southwest.longitude;
            double top = visibleRegion.latLngBounds.northeast.latitude;
            double right = visibleRegion.latLngBounds.northeast.longitude;
            double bottom = visibleRegion.latLngBounds.southwest.latitude;

            // Both end points sit on the centre latitude, because the distance between two
            // longitudes shrinks away from the equator; measuring across the middle matches the
            // centre of the view.
            Location leftLocation = new Location("left");
            leftLocation.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
            leftLocation.setLongitude(left);

            Location rightLocation = new Location("right");
            rightLocation.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
            rightLocation.setLongitude(right);


            // scale length: one fifth of the visible map width
            float distanceMeters = leftLocation.distanceTo(rightLocation)/5;
            // Imperial mode shows miles when the converted value is at least one whole mile, and
            // otherwise feet truncated to an integer. Metric mode shows metres up to 1000 and km
            // above that. For a 6 km visible width, the scale is 1200 m, which is over 1000, so it
            // is shown in km.
            if(!AppManager.getInstance().isMetric) {
                Double miles = UnitConverter.meterToMiles(distanceMeters);
                if ((int) miles.doubleValue() > 0) {
                    txtDistance.setText(String.format("%s miles", stringDistance(miles)));
                } else {
                    txtDistance.setText(String.format("%d feet", (int) UnitConverter.meterToFeet(distanceMeters)));
                }
            } else {
                if (distanceMeters <= 1000) {
                    txtDistance.setText(String.format("%d m", (int) distanceMeters));
                } else {
                    txtDistance.setText(String.format("%s km", stringDistance(UnitConverter.meterToKm(distanceMeters))));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the default locale, at most two decimals, rounding away from zero and no grouping:
     * 1.231 becomes "1.24" and 1234.5 stays "1234.5".
     */
    private String stringDistance(double distance){
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMaximumFractionDigits(2);
        formatter.setRoundingMode(RoundingMode.UP);
        formatter.setGroupingUsed(false);
        return formatter.format(distance);
    }
    /**
     * Cycles normal, hybrid, satellite, terrain, then back to normal; any other map type is left
     * as it is.
     */
    private void changeMapType() {
        if(mMap == null)
            return;

        switch (mMap.getMapType()) {
            case GoogleMap.MAP_TYPE_NORMAL:
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
        }
    }

    private void getAddress(){
        // While a lookup is running, further calls are dropped; onPostExecute then catches up with
        // the latest centre.
        if(loadAddress) {
            loadAddress = false;
            GetAddressTask getAddressTask = new GetAddressTask();
            // Given the thread pool explicitly, because plain execute runs AsyncTasks one after
            // another on a single shared thread. The latitude and longitude are passed as param[0]
            // and param[1].
            getAddressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, targetLocation.latitude, targetLocation.longitude);
        }
    }
    /**
     * An inner class, so it reads and writes the fragment's fields (geocoder, loadAddress,
     * lblAddress, targetLocation) directly.
     */
    class GetAddressTask extends AsyncTask<Double, Void, String>{
        /**
         * Captured when the task is created. The comparison uses != by reference, so any other
         * LatLng assigned since counts as a move, even one with equal coordinates.
         */
        private final LatLng target = targetLocation;

        @Override
        protected String doInBackground(Double... param) {
            String result = "Sorry no results found";
            if(isOnline()){

                try {
                    // Asks for at most one result; an IOException, for example when the service
                    // can't be reached, turns into the no-results text.
                    List<Address> addresses = geocoder.getFromLocation(param[0], param[1], 1);
                    if(addresses.size() == 0){
                        result = "Sorry no results found";
                    } else {
                        Address a = addresses.get(0);
                        String addressLine = a.getAddressLine(0);
                        String area = a.getAdminArea();
                        String locality = a.getLocality();
                        String country = a.getCountryName();
                        String postCode = a.getPostalCode();

                        result = "";
                        // Placeholder address lines reading "Unnamed Road" are left out, and the
                        // area, locality, country and postcode still appear.
                        if (addressLine != null && addressLine.length() > 0 && !addressLine.contentEquals("Unnamed Road")){
                            result += addressLine;
                            result += ", ";
                        }
                        if (area != null && area.length() > 0){
                            result += area;
                            result += ", ";
                        }
                        if (locality != null && locality.length() > 0){
                            result += locality;
                            result += ", ";
                        }
                        if (country != null && country.length() > 0){
                            result += country;
                            result += ", ";
                        }
                        if (postCode != null && postCode.length() > 0){
                            result += postCode;
                            result += ", ";
                        }
                        // Each non-empty part is followed by ", ", so the last two characters are
                        // cut: "Paris, France, " becomes "Paris, France". If every part was empty,
                        // the no-results text is used.
                        if (result.length() > 0)
                            result = result.substring(0, result.length() - 2);
                        else {
                            result = "Sorry no results found";
                        }

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    result = "Sorry no results found";
                }
            } else {
                result = "No Internet Connection";
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            loadAddress = true;
            if(lblAddress != null)
                lblAddress.setText(result);
            // If the camera came to rest somewhere else while the lookup ran, only the newest
            // centre is looked up; centres in between are skipped.
            if(target != targetLocation)
                getAddress();
        }
    }
    public boolean isOnline() {
        // The application's context, since this runs on a background thread and getContext is null
        // once the fragment is detached.
        ConnectivityManager cm = (ConnectivityManager) NVApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and that yields
        // false.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    private void showAd(){
    }
}
