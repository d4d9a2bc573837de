package com.normerex.compass;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.normerex.compass.utils.AppManager;
import com.normerex.compass.utils.CameraHelper;
import com.normerex.compass.utils.Compass;
import com.normerex.compass.utils.CustomTypefaceSpan;
import com.normerex.compass.utils.FileManager;
import com.normerex.compass.utils.GPUImageFilterTools;
import com.normerex.compass.utils.Typefaces;
import com.normerex.compass.utils.UnitConverter;
import com.normerex.compass.widgets.CompassView;
import com.normerex.compass.widgets.RotateImageViewN;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

@SuppressLint("RestrictedApi")
public class CameraActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
        ResultCallback<LocationSettingsResult> {

    /**
     * getOutputMediaFile uses these type codes to choose an IMG_ .jpg name or a VID_ .mp4 name;
     * any other value makes it return null.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    private View viewAnim, layInfo;
    private RelativeLayout layRoot;
    private ImageView imgFocus;
    private ImageView btnCapture;
    private ImageView btnFlash, btnNV;
    private RotateImageViewN imgGallery, btnSwitchCamera, btnRefresh;
    private TextView txtGPSCourse, txtCourse, lblAlt, lblAccur;
    private CameraHelper mCameraHelper;
    /**
     * Holds the open android.hardware.Camera in mCameraInstance, which is null while no camera is
     * open; nearly every camera call in this class checks for that null first.
     */
    private CameraLoader mCamera;
    /**
     * Tracks the torch state. turnOnFlash and turnOffFlash only touch the hardware when this flag
     * differs from the request, and toggleButtonImage copies it into btnFlash's selected state.
     */
    private boolean isFlashOn;
    private boolean hasFlash;

    private View layExp;

    private View layZoom;
    private TextView txtZoom;
    private SeekBar seekBarExposure, seekBarZoom;

    /**
     * Views ending in 1 belong to the portrait export layout (layPort) and views ending in 2 to
     * the landscape one (layLand); takePicture fills both from the live overlay before one of them
     * is drawn into the saved image.
     */
    private ImageView imgLand, imgPort;
    private View layLand, layPort, layLandInfo;
    private TextView txtLat, txtDateTime, txtAddress;
    private TextView txtDescPort, txtLat1, txtDateTime1, txtAddress1, txtAddress2, txtDescLand, txtGPSCourse1, lblAccur1, lblAlt1, txtCourse1;
    private TextView txtGPSCourse2, lblAccur2, lblAlt2, txtCourse2, txtLat2, txtDateTime2;

    private OrientationEventListener myOrientationEventListener;

    /**
     * Only updateTimes uses these formats, and it runs from timerRunnable on the main-thread
     * handler, so the non-thread-safe SimpleDateFormat instances are never shared across threads.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yyyy", Locale.US);

    private GPUImageFilter mFilter;
    private GPUImageView mGPUImageView;

    /**
     * First filter of the group. updateZoom writes the GPU-side zoom scale into its 3D transform.
     * setFilter replaces it on each call, so any reference to an older instance no longer affects
     * the preview.
     */
    private GPUImageTransformFilter scaleFilter;

    private GPUImageExposureFilter exposureFilter;

    /**
     * Wraps the current exposureFilter; onProgressChanged passes the exposure seek bar progress
     * through it, and setFilter rebuilds it together with the filter.
     */
    private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;

    private int screenWidth, screenHeight;

    /**
     * Reads the display size once, in onCreate. The values reflect the orientation at that moment
     * and drive the zoom panel placement, the off-screen parking of the export layouts and the
     * landscape rotation math in saveImage.
     */
    public void initScreenSize() {
        // Auto layout size
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
    }

    /**
     * Scales by the physical horizontal dpi (xdpi) over the 160 dpi baseline rather than by the
     * logical density. For example, on a screen with xdpi 320, 32 dp gives 32 * 320 / 160 = 64 px.
     */
    public int dpToPx(int dp) {
        float px = dp * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(px);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, otherwise Android
        // throws an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_camera);
        initScreenSize();
        layInfo = findViewById(R.id.layPermissionInfo);
        viewAnim = findViewById(R.id.viewAnim);
        layRoot = findViewById(R.id.layRoot);
        imgFocus = findViewById(R.id.imgFocus);
        btnFlash = findViewById(R.id.btnFlash);
        btnCapture = findViewById(R.id.btnCapture);
        btnNV = findViewById(R.id.btnNV);
        imgGallery = findViewById(R.id.imgGallery);
        btnRefresh = findViewById(R.id.btnRefresh);
        txtGPSCourse = findViewById(R.id.txtGPSCourse);
        txtCourse = findViewById(R.id.txtCourse);
        lblAlt = findViewById(R.id.lblAlt);
        lblAccur = findViewById(R.id.lblAccur);

        txtGPSCourse1 = findViewById(R.id.txtGPSCourse1);
        txtCourse1 = findViewById(R.id.txtCourse1);
        lblAlt1 = findViewById(R.id.lblAlt1);
        lblAccur1 = findViewById(R.id.lblAccur1);

        txtGPSCourse2 = findViewById(R.id.txtGPSCourse2);
        txtCourse2 = findViewById(R.id.txtCourse2);
        lblAlt2 = findViewById(R.id.lblAlt2);
        lblAccur2 = findViewById(R.id.lblAccur2);

        txtLat = findViewById(R.id.txtLat);
        txtDateTime = findViewById(R.id.txtDateTime);
        txtAddress = findViewById(R.id.txtAddress);

        layPort = findViewById(R.id.layPort);
        imgPort = findViewById(R.id.imgPort);
        txtLat1 = findViewById(R.id.txtLat1);
        txtDateTime1 = findViewById(R.id.txtDateTime1);
        txtAddress1 = findViewById(R.id.txtAddress1);
        txtDescPort = findViewById(R.id.txtDescPort);

        layLand = findViewById(R.id.layLand);
        layLandInfo = findViewById(R.id.layLandInfo);
        imgLand = findViewById(R.id.imgLand);
        txtLat2 = findViewById(R.id.txtLat2);
        txtDateTime2 = findViewById(R.id.txtDateTime2);
        txtAddress2 = findViewById(R.id.txtAddress2);
        txtDescLand = findViewById(R.id.txtDescLand);

        btnRefresh.setOnClickListener(this);
        btnFlash.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        imgGallery.setOnClickListener(this);
        btnNV.setOnClickListener(this);
        findViewById(R.id.btnBack).setOnClickListener(this);

        layExp = findViewById(R.id.layExp);
        seekBarExposure = findViewById(R.id.seekBarExposure);
        seekBarExposure.setOnSeekBarChangeListener(this);

        layZoom = findViewById(R.id.layZoom);
        txtZoom = findViewById(R.id.txtZoom);
        seekBarZoom = findViewById(R.id.seekBarZoom);
        seekBarZoom.setOnSeekBarChangeListener(this);

        // Creating the loader does not open a camera; CameraLoader.onResume does that from
        // onResume, after the GPUImageView exists.
        mCameraHelper = new CameraHelper(this);
        mCamera = new CameraLoader();

        btnSwitchCamera = findViewById(R.id.btnSwitchCamera);
        btnSwitchCamera.setOnClickListener(this);
        // The switch button is shown only when the device has both a front and a back camera, so
        // switchCamera always has a second camera to move to.
        if (!mCameraHelper.hasFrontCamera() || !mCameraHelper.hasBackCamera()) {
            btnSwitchCamera.setVisibility(View.INVISIBLE);
        }

        // Turns raw sensor degrees into screenDegree buckets: [315,45) gives 0, [45,135) gives 90,
        // [135,225) also gives 0, and [225,315) gives 270. For example, a reading of 100 gives 90.
        // takePicture copies screenDegree at the shutter to choose the portrait or landscape
        // export.
        myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Unknown is reported when the device is flat; the last screenDegree is kept.
                if (orientation == ORIENTATION_UNKNOWN)
                    return;

                if (orientation >= 315 || orientation < 45) {
                    if (screenDegree != 0) {
                        screenDegree = 0;
                    }
                } else if (orientation >= 45 && orientation < 135) {
                    if (screenDegree != 90) {
                        screenDegree = 90;
                    }
                } else if (orientation >= 135 && orientation < 225) {
                    if (screenDegree != 0) {
                        screenDegree = 0;
                    }
                } else if (orientation >= 225 && orientation < 315) {
                    if (screenDegree != 270) {
                        screenDegree = 270;
                    }
                }

                // Called on every orientation event with a known angle, whether or not the bucket
                // changed.
                rotateViews(screenDegree);
            }
        };

        // Checks the system flash feature once. The flash button only shows a toast when the
        // feature is absent.
        hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        seekBarExposure.setProgress(0);

        // Configures the horizontal strip compass with white lines and text, no marker, starting
        // at 0° and spanning 270° of heading.
        CompassView compass = findViewById(R.id.compass);
        compass.setDegrees(0f);

        compass.setLineColor(Color.WHITE);
        compass.setTextColor(Color.WHITE);

        compass.setShowMarker(false);
        compass.setRangeDegrees(270f);

        // The Compass helper drives the strip compass and writes the azimuth into txtCourse. It is
        // started in onResume and stopped in onPause.
        this.compass = new Compass(this);
        this.compass.setHorizontalCompass(compass);
        this.compass.setAzimuthTextView(txtCourse, true);

        // Used only by GetAddressTask, which runs on a background thread; the device locale
        // decides the language of the returned address.
        geocoder = new Geocoder(this, Locale.getDefault());

        // The order matters: buildLocationSettingsRequest adds mLocationRequest, so
        // createLocationRequest must run before it.
        buildGoogleApiClient();
        createLocationRequest();
        buildLocationSettingsRequest();

        // Gives the landscape info strip a width equal to the screen height, so that after
        // saveImage rotates it by 90 or 270 degrees it spans the long side of the layout.
        layLandInfo.getLayoutParams().width = screenHeight;

        // Parks both export layouts one screen width to the right, off screen, so they are laid
        // out and can be drawn by captureView without covering the preview.
        layPort.setX(screenWidth);
        layLand.setX(screenWidth);

        // Runs once after layZoom has been measured, because its width and height are 0 before the
        // first layout. The listener removes itself so later layout passes do not move the panel
        // again. The API check is needed because removeOnGlobalLayoutListener only exists from
        // Jelly Bean onward.
        layZoom.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            layZoom.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            layZoom.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        View bottomBar = findViewById(R.id.bottomBar);
                        View layTools = findViewById(R.id.layTools);
                        // Centres the zoom column 32 dp (xdpi-based) in from the right edge. Its y
                        // value centres it between the bottom of layTools and the top of
                        // bottomBar, then lifts it by 25 dp as converted by AppManager. For
                        // example, with screenHeight 1920, a 600 px panel, a 300 px bottom bar and
                        // layTools at y 0 with height 200, the value before the lift is (1920 -
                        // 600 - 300 + 200) / 2 = 610.
                        layZoom.setX(screenWidth - layZoom.getWidth() / 2 - dpToPx(32));
                        layZoom.setY((screenHeight - layZoom.getHeight() - bottomBar.getHeight() + layTools.getY() + layTools.getHeight()) / 2 - AppManager.getInstance().pxFromDp(25));
                    }
                });

        // The coordinates line uses the regular font and every other overlay line uses bold, in
        // each of the three copies (live, portrait export, landscape export).
        txtLat.setTypeface(Typefaces.get(this, getString(R.string.font_arial)));
        txtGPSCourse.setTypeface(Typefaces.get(this, getString(R.string.font_arial_bold)));
        txtAddress.setTypeface(Typefaces.get(this, getString(R.string.font_arial_bold)));
        txtDateTime.setTypeface(Typefaces.get(this, getString(R.string.font_arial_bold)));
        lblAccur.setTypeface(Typefaces.get(this, getString(R.string.font_arial_bold)));
        lblAlt.setTypeface(Typefaces.get(this, getString(R.string.font_arial_bold)));

        txtLat1.setTypeface(Typefaces.get(this, getString(R.string.font_arial)));
        txtGPSCourse1.setTypeface(Typefaces.get(this, getString(R.string.font_arial_bold)));
        txtAddress1.setTypeface(Typefaces.get(this, getString(R.string.font_arial_bold)));
        txtDateTime1.setTypeface(Typefaces.get(this, getString(R.string.font_arial_bold)));
        lblAccur1.setTypeface(Typefaces.get(this, getString(R.string.font_arial_bold)));
        lblAlt1.setTypeface(Typefaces.get(this, getString(R.string.font_arial_bold)));

        txtLat2.setTypeface(Typefaces.get(this, getString(R.string.font_arial)));
        txtGPSCourse2.setTypeface(Typefaces.get(this, getString(R.string.font_arial_bold)));
        txtAddress2.setTypeface(Typefaces.get(this, getString(R.string.font_arial_bold)));
        txtDateTime2.setTypeface(Typefaces.get(this, getString(R.string.font_arial_bold)));
        lblAccur2.setTypeface(Typefaces.get(this, getString(R.string.font_arial_bold)));
        lblAlt2.setTypeface(Typefaces.get(this, getString(R.string.font_arial_bold)));
    }

    /**
     * Called from every onResume, because onPause removes the view. Inserting it at index 0 keeps
     * the preview below every other child of layRoot, so the overlays and buttons stay on top.
     */
    @SuppressLint("ClickableViewAccessibility")
    void initGpuImageView() {
        mGPUImageView = new GPUImageView(this);
        layRoot.addView(mGPUImageView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        mGPUImageView.setOnTouchListener(new View.OnTouchListener() {
            private float startX, startY;
            // The largest movement in pixels, on either axis, that still counts as a tap.
            private int CLICK_ACTION_THRESHOLD = 200;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Touches are consumed only while a camera is open. Returning false otherwise lets
                // the event pass through.
                if (mCamera != null && mCamera.mCameraInstance != null) {

                    // Only single-finger gestures are tracked, and only while canFocus is set.
                    if (event.getPointerCount() == 1 && canFocus) {
                        // non-multi touch
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                startX = event.getX();
                                startY = event.getY();
                                break;

                            case MotionEvent.ACTION_UP:
                                float endX = event.getX();
                                float endY = event.getY();
                                // For example, a touch down at (100,100) and up at (250,180) moves
                                // 150 and 80 px, so it counts as a tap and focuses. An up at
                                // (400,100) moves 300 px on x, so nothing happens.
                                if (isAClick(startX, endX, startY, endY)) {
                                    autoFocus(event);
                                }
                                break;
                        }
                    }

                    // Sets canFocus again on every finger lift while a camera is open.
                    if ((event.getAction() == MotionEvent.ACTION_UP)) {
                        canFocus = true;
                    }

                    return true;
                }
                return false;

            }

            private boolean isAClick(float startX, float endX, float startY, float endY) {
                float differenceX = Math.abs(startX - endX);
                float differenceY = Math.abs(startY - endY);
                if (differenceX > CLICK_ACTION_THRESHOLD || differenceY > CLICK_ACTION_THRESHOLD) {
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Request code passed to startResolutionForResult; onActivityResult matches on it to recognise
     * the location settings dialog.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 1;
    private boolean canFocus = true;
    /**
     * Main-thread handler that runs focusRunnable, which hides the focus ring. autoFocus clears
     * and re-posts it.
     */
    private Handler focusHandler = new Handler();

    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            imgFocus.setVisibility(View.GONE);
        }
    };

    /**
     * Shows the focus ring centred on the touch point, switches the camera to FOCUS_MODE_AUTO and
     * runs one autofocus cycle. The ring image then shows success or failure and is hidden 1 s
     * later. The touch point only places the ring; no focus area is given to the camera. The mode
     * stays AUTO afterwards, so the next capture runs its own autofocus before shooting.
     */
    void autoFocus(MotionEvent event) {
        if (mCamera == null || mCamera.mCameraInstance == null) {
            return;
        }
        // Drops the hide timer from any earlier tap, so it cannot hide the ring of this tap too
        // early.
        focusHandler.removeCallbacks(focusRunnable);

        imgFocus.setX(event.getX() - imgFocus.getWidth() / 2);
        imgFocus.setY(event.getY() - imgFocus.getHeight() / 2);
        imgFocus.setImageResource(R.drawable.focus);
        imgFocus.setVisibility(View.VISIBLE);

        try {
            Camera camera = mCamera.mCameraInstance;
            // Cancels any autofocus still running before the parameters change.
            camera.cancelAutoFocus();
            Camera.Parameters parameters = camera.getParameters();
            if (!parameters.getFocusMode().contentEquals(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);
            }

            camera.cancelAutoFocus();
            camera.setParameters(parameters);
            // The preview is restarted before autoFocus, because the Camera API only focuses while
            // a preview is running.
            camera.startPreview();
            camera.autoFocus(new Camera.AutoFocusCallback() {
                public void onAutoFocus(boolean success, Camera camera) {
                    if (success) {
                        imgFocus.setImageResource(R.drawable.focus_succeed);
                    } else {
                        imgFocus.setImageResource(R.drawable.focus_failed);
                    }
                    // The focus result stays on screen for 1 s before the ring is hidden.
                    focusHandler.postDelayed(focusRunnable, 1000);
                }
            });

        } catch (Exception e) {
            // Any failure to reconfigure or start focusing is shown as a failed focus and hidden
            // on the same 1 s timer.
            e.printStackTrace();
            imgFocus.setImageResource(R.drawable.focus_failed);
            focusHandler.postDelayed(focusRunnable, 1000);
        }
    }

    /**
     * currentZoom is the requested zoom factor, kept between 1 and TOTAL_ZOOM by zoomTo.
     * currentScale is the GPU scale that updateZoom derives from it.
     */
    private float currentZoom = 1;
    private float currentScale = 1;

    /**
     * screenDegree follows the orientation listener. capturedScreenDegree freezes it at the
     * shutter, so saveImage uses the orientation of the moment of capture even if the device turns
     * while the description dialog is open.
     */
    private int screenDegree = 0;
    private int capturedScreenDegree = 0;

    /**
     * Upper bound for currentZoom, as a factor (30x).
     */
    private static final float TOTAL_ZOOM = 30;

    private void rotateViews(int degree) {
    }

    /**
     * Builds a fresh group of a transform filter followed by an exposure filter, and points
     * scaleFilter and mFilterAdjuster at the new instances. With continueSeekBars true, the
     * current seek bar values are applied again to the new filters. With false, the bars are set
     * to 0; SeekBar only notifies its listener when the value actually changes, and the new
     * filters are created at their base values anyway.
     */
    private void setFilter(boolean continueSeekBars) {
        List<GPUImageFilter> filters = new LinkedList<>();

        scaleFilter = new GPUImageTransformFilter();
        filters.add(scaleFilter);

        exposureFilter = new GPUImageExposureFilter(0);
        filters.add(exposureFilter);
        mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(exposureFilter);

        mFilter = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(mFilter);

        if (continueSeekBars) {
            // Zoom is applied again first, so the new transform filter gets the scale and txtZoom
            // matches the seek bar.
            onProgressChanged(seekBarZoom, seekBarZoom.getProgress(), false);
            onProgressChanged(seekBarExposure, seekBarExposure.getProgress(), false);
        } else {
            // reset
            seekBarExposure.setProgress(0);
            seekBarZoom.setProgress(0);
        }
    }

    /**
     * The order matters: the clock and location updates stop first, and the GoogleApiClient stays
     * connected until onStop. The flash is turned off while the camera is still open, because
     * turnOffFlash needs the open instance. Then the camera is released and the GL view is paused
     * and removed; onResume builds a new one.
     */
    protected void onPause() {
        super.onPause();
        stopTimer();

        // Stop location updates to save battery, but don't disconnect the GoogleApiClient object.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
        }

        turnOffFlash();
        compass.stop();
        myOrientationEventListener.disable();
        // Exceptions are swallowed here, for example when onResume finished early for missing
        // permissions and mGPUImageView was never created.
        try {
            mCamera.onPause();
            mGPUImageView.onPause();
            layRoot.removeView(mGPUImageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onResume() {
        super.onResume();
        startTimer();
        compass.start();
        imgFocus.setVisibility(View.GONE);

        // checkSelfPermission only returns GRANTED or DENIED, so this branch needs all three
        // permissions. Otherwise the activity finishes without opening the camera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_DENIED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_DENIED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_DENIED) {

            // Within {@code onPause()}, we pause location updates, but leave the
            // connection to GoogleApiClient intact.  Here, we resume receiving
            // location updates while it is connected.

            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                startLocationUpdates();
            }

            // The GPU view must exist before mCamera.onResume, because setUpCamera hands the
            // camera to its GPUImage, and before setFilter, which installs filters on it.
            initGpuImageView();
            mCamera.onResume();
            // true keeps the zoom and exposure values the user had before the pause.
            setFilter(true);

            if (myOrientationEventListener.canDetectOrientation()) {
                myOrientationEventListener.enable();
            }

            // Reloads the photo list and then shows the newest photo as the gallery thumbnail,
            // without the flash animation.
            FileManager.getInstance().initPhotosPaths();
            displayImage(false);
        } else {
            finish();
        }
    }


    /**
     * Loads the newest photo URI into the gallery thumbnail when there is one. With hasAnimation,
     * viewAnim fades to full alpha over 200 ms and then snaps back to 0, giving a shutter flash
     * after a save.
     */
    private void displayImage(boolean hasAnimation) {
        String newUri = FileManager.getInstance().getNewPhotoUri();
        if (newUri != null) {
            ImageLoader.getInstance().displayImage(newUri, imgGallery);
        }

        if (hasAnimation) {
            viewAnim.animate()
                    .alpha(1f).setDuration(200)
                    .setInterpolator(new AccelerateInterpolator())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            viewAnim.setAlpha(0f);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    })
                    .start();
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
            // Toggles the exposure panel. Showing it fades its alpha to 1. Hiding it fades alpha
            // to 0 and resets exposure to 0, while its visibility stays as it is.
            case R.id.btnNV:
                view.setSelected(!view.isSelected());
                if (view.isSelected()) {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(layExp, "alpha", 1);
                    animator.setDuration(300);
                    animator.start();
                    layExp.setVisibility(View.VISIBLE);
                } else {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(layExp, "alpha", 0);
                    animator.setDuration(300);
                    animator.start();
                    seekBarExposure.setProgress(0);
                }

                break;
            case R.id.btnBack:
                finish();
                break;

            // Reopens the current camera, resets both seek bars and rebuilds the filters with
            // reset values.
            case R.id.btnRefresh:
                mCamera.refreshCamera();
                seekBarZoom.setProgress(0);
                seekBarExposure.setProgress(0);

                setFilter(false);
                break;

            // Starts the gallery and, when photos exist, PhotoViewActivity at position 0 on top of
            // it. The newest photo is shown first, and back returns to the gallery.
            case R.id.imgGallery:
                startActivity(new Intent(CameraActivity.this, GalleryActivity.class));
                if (FileManager.getInstance().getFilesCount() > 0) {
                    Intent intent = new Intent(CameraActivity.this, PhotoViewActivity.class);
                    intent.putExtra("pos", 0);
                    startActivity(intent);
                }
                break;

            case R.id.btnCapture:
                capture();
                break;

            // The torch is turned off while the old camera is still open, because switchCamera
            // releases that instance and turnOffFlash needs it to clear the mode.
            case R.id.btnSwitchCamera:
                if (isFlashOn) {
                    turnOffFlash();
                }
                mCamera.switchCamera();
                break;

            case R.id.btnFlash:
                if (!hasFlash) {
                    Toast.makeText(NVApplication.getContext(), "Sorry, your device doesn't support flash light!", Toast.LENGTH_SHORT).show();
                } else {
                    if (isFlashOn)
                        turnOffFlash();
                    else
                        turnOnFlash();
                }
                break;
        }
    }

    /**
     * Sets the torch through the camera parameters. It does nothing when the torch is already on
     * or no camera is open. isFlashOn and the button change only after setParameters succeeds; any
     * exception is printed and leaves both unchanged.
     */
    private void turnOnFlash() {
        try {
            if (!isFlashOn) {
                if (mCamera.mCameraInstance == null) return;

                // Turn on the camera flash.
                Camera.Parameters p = mCamera.mCameraInstance.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.mCameraInstance.setParameters(p);
                isFlashOn = true;
                toggleButtonImage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The mirror of turnOnFlash: it acts only when the flag says the torch is on and a camera is
     * open, and it clears the flag only after setParameters succeeds.
     */
    private void turnOffFlash() {
        if (isFlashOn) {
            if (mCamera.mCameraInstance == null)
                return;

            // Turn off the camera flash.
            try {
                Camera.Parameters p = mCamera.mCameraInstance.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.mCameraInstance.setParameters(p);
                isFlashOn = false;
                toggleButtonImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * Toggle the button icon when user touches the button
     * */
    private void toggleButtonImage() {
        btnFlash.setSelected(isFlashOn);
    }


    /**
     * Copies the live overlay text into the portrait and landscape export layouts and freezes the
     * orientation. It then saves the GPU frame; the callback receives the bitmap and opens the
     * description dialog. The file name is the current epoch milliseconds plus .jpg, and saveImage
     * later writes the composited image under the same folder and name.
     */
    private void takePicture() {
        txtLat1.setText(txtLat.getText());
        txtDateTime1.setText(txtDateTime.getText());
        txtAddress1.setText(txtAddress.getText());
        txtAddress1.setVisibility(txtAddress.getVisibility());
        txtGPSCourse1.setText(txtGPSCourse.getText());
        txtCourse1.setText(txtCourse.getText());
        lblAlt1.setText(lblAlt.getText());
        lblAccur1.setText(lblAccur.getText());

        txtLat2.setText(txtLat.getText());
        txtDateTime2.setText(txtDateTime.getText());
        txtAddress2.setText(txtAddress.getText());
        txtGPSCourse2.setText(txtGPSCourse.getText());
        txtCourse2.setText(txtCourse.getText());
        lblAlt2.setText(lblAlt.getText());
        lblAccur2.setText(lblAccur.getText());

        final String folderName = getString(R.string.folder_name);
        final String fileName = System.currentTimeMillis() + ".jpg";
        // Frozen here, because saveImage runs only after the dialog closes.
        capturedScreenDegree = screenDegree;
        mGPUImageView.saveToPictures(folderName, fileName, capturedScreenDegree, bitmap -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(CameraActivity.this);
            View dialogView = LayoutInflater.from(CameraActivity.this).inflate(R.layout.dialog_desc, null);
            builder.setView(dialogView);
            // The dialog cannot be cancelled, so one of its two buttons must close it, and both
            // lead to saveImage.
            builder.setCancelable(false);
            final AlertDialog dialog = builder.show();
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            final EditText txtDesc = dialogView.findViewById(R.id.txtDesc);
            txtDesc.setTypeface(Typefaces.get(CameraActivity.this, getString(R.string.font_arial)));
            dialogView.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // OK shows the typed description in both export layouts. Cancel instead makes
                    // them INVISIBLE, which keeps their layout space but draws nothing.
                    txtDescPort.setVisibility(View.VISIBLE);
                    txtDescLand.setVisibility(View.VISIBLE);
                    txtDescPort.setText(txtDesc.getText());
                    txtDescLand.setText(txtDesc.getText());
                    dialog.dismiss();

                    // The 200 ms delay lets a layout pass apply the changed description text
                    // before captureView draws the layouts.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            saveImage(folderName, fileName, bitmap);
                        }
                    }, 200);
                }
            });

            dialogView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    txtDescPort.setVisibility(View.INVISIBLE);
                    txtDescLand.setVisibility(View.INVISIBLE);
                    dialog.dismiss();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            saveImage(folderName, fileName, bitmap);
                        }
                    }, 200);
                }
            });

            // focus on desc edittext
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    txtDesc.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                    txtDesc.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                }
            }, 300);
        });
    }

    /**
     * Draws the captured frame into the overlay layout for its orientation, writes it as JPEG
     * quality 100 under Pictures/folderName and, once written, records it and adds it to the
     * media store.
     */
    private void saveImage(final String folderName, final String fileName, final Bitmap bitmap) {
        Bitmap bitmapExport;

        // Orientation 0 or 180 uses the portrait layout, which is drawn unrotated.
        if (capturedScreenDegree == 0 || capturedScreenDegree == 180) {
            // portrait
            imgPort.setImageBitmap(bitmap);
            bitmapExport = captureView(layPort);

        } else {
            // For 270 the description and the info strip are turned 90° about their centres. For
            // example, with screenHeight 1920 and a 200 px strip (width 1920 from onCreate), y =
            // 860 and x = -860, which puts its centre at (100, 960), so the turned strip covers x
            // 0 to 200 along the left edge.
            if (capturedScreenDegree == 270) {

                txtDescLand.setRotation(90);
                txtDescLand.setY((screenHeight - txtDescLand.getHeight()) / 2);
                txtDescLand.setX(txtDescLand.getWidth() / 2 - txtDescLand.getHeight() / 2);

                layLandInfo.setRotation(90);
                layLandInfo.setY((screenHeight - layLandInfo.getHeight()) / 2);
                layLandInfo.setX((-screenHeight + layLandInfo.getHeight()) / 2);
            } else {
                // For 90 the same strip is turned 270°, and x = -860 + screenWidth - 200 puts its
                // centre at screenWidth - 100, against the right edge.
                txtDescLand.setRotation(270);
                txtDescLand.setY((screenHeight - txtDescLand.getHeight()) / 2);
                txtDescLand.setX(-(txtDescLand.getWidth() / 2 - txtDescLand.getHeight() / 2));

                layLandInfo.setRotation(270);
                layLandInfo.setY((screenHeight - layLandInfo.getHeight()) / 2);
                layLandInfo.setX(-(screenHeight - layLandInfo.getHeight()) / 2 + screenWidth - layLandInfo.getHeight());
            }

            // The landscape layout is drawn as laid out and then rotated by the captured degree,
            // so the saved bitmap has the proportions of the device orientation at capture.
            imgLand.setImageBitmap(bitmap);
            Bitmap viewScreenshot = captureView(layLand);

            Matrix matrix = new Matrix();
            matrix.postRotate(capturedScreenDegree);

            bitmapExport = Bitmap.createBitmap(viewScreenshot, 0, 0, viewScreenshot.getWidth(),
                    viewScreenshot.getHeight(), matrix, true);
        }

        // Writes into public Pictures/folderName and creates the folder when needed. A failed
        // compress or an IOException returns before the photo is recorded, so the thumbnail and
        // the media store only learn of files that were fully written.
        File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File mediaFile = new File(mediaStorageDir, folderName + "/" + fileName);
        try {
            mediaFile.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(mediaFile);
            boolean saved = bitmapExport.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            if (!saved) return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Records the file, then refreshes the thumbnail with the shutter flash.
        FileManager.getInstance().addPhoto(mediaFile);
        displayImage(true);

        try {
            //add to android gallery
            ContentValues image = new ContentValues();
            image.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name));
            image.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.app_name));
            image.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            // The media store row gets a bucket id from the hash of the lowercased full path and a
            // bucket name from the lowercased file name. The _data column gives the absolute file
            // location. Failures here are printed and do not undo the saved file.
            image.put(MediaStore.Images.ImageColumns.BUCKET_ID, mediaFile.toString().toLowerCase(Locale.US).hashCode());
            image.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, mediaFile.getName().toLowerCase(Locale.US));
            image.put("_data", mediaFile.getAbsolutePath());

            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Draws the view into a new ARGB_8888 bitmap of its current size. The view must already be
     * laid out: a width or height of 0 makes Bitmap.createBitmap throw IllegalArgumentException.
     */
    public Bitmap captureView(View v) {
        Bitmap viewImage = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(viewImage);
        v.draw(c);
        return viewImage;
    }

    /**
     * Create a File for saving an image or video
     */
    private File getOutputMediaFile(int type) {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), getString(R.string.folder_name));
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // Returns null when the folder is missing and cannot be created.
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // The name is built from the current local time in the form yyyyMMdd_HHmmss, prefixed with
        // IMG_ and ending in .jpg, or with VID_ and .mp4. Any other type returns null.
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Exposure progress goes unchanged to the adjuster, which is null only before the first
        // setFilter.
        if (seekBar.getId() == R.id.seekBarExposure) {
            if (mFilterAdjuster != null) {
                mFilterAdjuster.adjust(i);
            }
        } else if (seekBar.getId() == R.id.seekBarZoom) {
            // Zoom progress i maps to (i + 1) / 10. Progress 0 gives 0.1, which zoomTo raises to
            // 1; progress 19 gives 2.0; progress 299 gives 30.
            zoomTo((i + 1) / 10f);
        }
    }

    /**
     * Clamps the requested factor to 1..TOTAL_ZOOM, starts currentScale equal to it, and lets
     * updateZoom split it between hardware and GPU.
     */
    public void zoomTo(float value) {
        currentZoom = value;
        if (value > TOTAL_ZOOM) {
            currentZoom = TOTAL_ZOOM;
        } else if (currentZoom < 1) {
            currentZoom = 1;
        }

        currentScale = currentZoom;
        updateZoom();
    }

    /**
     * Sets the hardware zoom step and the GPU scale for currentZoom. With no open camera the GPU
     * scale alone is set; any exception here finishes the activity.
     */
    private void updateZoom() {
        try {
            Camera.Parameters params = mCamera.mCameraInstance == null ? null : mCamera.mCameraInstance.getParameters();

            if (params != null && params.isZoomSupported()) {
                // Camera zoom ratios are in hundredths, so 100 means 1x. An empty or missing list
                // is treated as a single 1x step.
                List<Integer> ratios = params.getZoomRatios();
                if (ratios == null || ratios.size() == 0) {
                    ratios = new ArrayList<>();
                    ratios.add(100);
                }

                int currentZoomHardwareStep = getCurrentZoomIndex(ratios);

                // setParameters is called only when the hardware step actually changes.
                boolean zoomChanged = params.getZoom() != currentZoomHardwareStep;
                if (zoomChanged) {
                    params.setZoom(currentZoomHardwareStep);
                    mCamera.mCameraInstance.setParameters(params);
                }

                // Below the top hardware step, the camera alone zooms and the GPU scale stays 1,
                // so the preview shows the step's ratio. At the top step the GPU scales the rest.
                // For example, with ratios [100,150,200,400], 2.5x picks step 2 (2x hardware,
                // scale 1), while 5x matches no interval, picks step 3, and gets a scale of 5 / 4
                // = 1.25.
                if (currentZoomHardwareStep < ratios.size() - 1) {
                    currentScale = 1;
                } else {
                    double factor = ratios.get(currentZoomHardwareStep) / 100f;

                    //You can't set zoom value offset so we use scale
                    currentScale = currentZoom / (float) (factor);
                }
            }

            // A uniform scale on an identity matrix; with no open camera or no zoom support,
            // currentScale is simply the requested factor.
            float[] mMVPMatrix = new float[16];
            android.opengl.Matrix.setIdentityM(mMVPMatrix, 0);
            android.opengl.Matrix.scaleM(mMVPMatrix, 0, currentScale, currentScale, currentScale);
            scaleFilter.setTransform3D(mMVPMatrix);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while zooming, including a missing camera parameter set, closes the
            // screen.
            finish();
        }

        // The label shows the requested factor, for example "X 2.5", even when the hardware step
        // gives less.
        txtZoom.setText(String.format(Locale.US, "X %.1f", currentZoom));
    }

    /**
     * Returns the first step i where ratio[i] <= currentZoom <= ratio[i+1]; a value on a boundary
     * such as 1.5 with [100,150,...] matches the lower step 0. Factors above every pair, or a
     * single-entry list, give the last index.
     */
    private int getCurrentZoomIndex(List<Integer> ratios) {

        for (int i = 0; i < ratios.size() - 1; i++) {
            double min = ratios.get(i) / (double) 100;
            double max = ratios.get(i + 1) / (double) 100;

            if (min <= currentZoom && currentZoom <= max) {
                return i;
            }
        }

        return ratios.size() - 1;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    /**
     * The compass helper created in onCreate, started in onResume and stopped in onPause.
     */
    private Compass compass;

    // LOCATION
    protected static final String TAG = "NarKira";

    // The desired interval for location updates. Inexact. Updates may be more or less frequent.
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;

    // The fastest rate for active location updates. Updates will never be more frequent
    // than this value.
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    /**
     * Provides the entry point to Google Play services.
     */
    protected GoogleApiClient mGoogleApiClient;

    /**
     * Stores parameters for requests to the FusedLocationProviderApi.
     */
    protected LocationRequest mLocationRequest;

    /**
     * Stores the types of location services the client is interested in using. Used for checking
     * settings to determine if the device has optimal location settings.
     */
    protected LocationSettingsRequest mLocationSettingsRequest;

    /**
     * Represents a geographical location.
     */
    protected Location mCurrentLocation;

    /**
     * Tracks whether location updates are currently requested.
     */
    protected Boolean mRequestingLocationUpdates = false;

    /**
     * Updates the coordinates, course, address, accuracy and altitude in the UI.
     */
    private void updateLocationUI() {
        // Does nothing until a location exists; getLastLocation in onConnected may still leave it
        // null.
        if (mCurrentLocation != null) {
            txtLat.setText(UnitConverter.convertLatitudeToDMS(mCurrentLocation.getLatitude())
                    + " " + UnitConverter.convertLongitudeToDMS(mCurrentLocation.getLongitude()));

            // The bearing is rounded to whole degrees between the COURSE and GPS labels. For
            // example, 87.6 becomes "COURSE 88° GPS".
            txtGPSCourse.setText(getSpannableString(String.format(Locale.US, " %.0f° ", mCurrentLocation.getBearing())));

            // Called on every fix, but getAddress only starts a lookup when no earlier one is
            // still running.
            getAddress();

            double accuracy = mCurrentLocation.getAccuracy();
            double altitude = mCurrentLocation.getAltitude();

            // Accuracy keeps one decimal place and altitude none, in metres or, when AppManager's
            // isMetric is off, converted to feet.
            if (AppManager.getInstance().isMetric) {
                lblAccur.setText(String.format(Locale.US, "%.1f M", accuracy));
                lblAlt.setText(String.format(Locale.US, "%.0f %s", altitude, "M"));
            } else {
                lblAccur.setText(String.format(Locale.US, "%.1f FT", UnitConverter.meterToFeet(accuracy)));
                lblAlt.setText(String.format(Locale.US, "%.0f %s", UnitConverter.meterToFeet(altitude), "FT"));
            }
        }
    }

    /**
     * Wraps text between "COURSE" and "GPS". The first 6 characters are drawn at 0.8 size and the
     * last 3 at 0.9, both in the regular font, while the middle keeps the view's bold face. For "
     * 88° " the result has 14 characters, with spans on [0,6) and [11,14).
     */
    private SpannableString getSpannableString(String text) {
        SpannableString spannableString = new SpannableString("COURSE" + text + "GPS");
        spannableString.setSpan(new RelativeSizeSpan(0.8f), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new CustomTypefaceSpan("", Typefaces.get(this, getString(R.string.font_arial))), 0, 6,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new RelativeSizeSpan(0.9f), spannableString.length() - 3, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new CustomTypefaceSpan("", Typefaces.get(this, getString(R.string.font_arial))),
                spannableString.length() - 3, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * mRequestingLocationUpdates is cleared only when the removal result arrives, not at the call.
     */
    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this).setResultCallback(new ResultCallback<Status>() {
            public void onResult(Status status) {
                mRequestingLocationUpdates = false;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting here pairs with the disconnect in onStop; onConnected runs once the
        // connection is up and starts updates.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnecting drops the client's location updates along with the connection; onPause has
        // already asked for them to stop.
        mGoogleApiClient.disconnect();
    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.i(TAG, "Building GoogleApiClient");
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Sets up the location request with high accuracy priority.
     */
    protected void createLocationRequest() {
        // The request asks for updates about every 10 s, never more often than every 5 s, at high
        // accuracy.
        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Uses a {@link LocationSettingsRequest.Builder} to build
     * a {@link LocationSettingsRequest} that is used for checking
     * if a device has the needed location settings.
     */
    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Check if the device's location settings are adequate for the app's needs using the
     * {@link com.google.android.gms.location.SettingsApi#checkLocationSettings(GoogleApiClient,
     * LocationSettingsRequest)} method, with the results provided through a {@code PendingResult}.
     */
    protected void checkLocationSettings() {
        // The check runs asynchronously, and this activity's onResult receives the outcome.
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(
                        mGoogleApiClient,
                        mLocationSettingsRequest
                );
        result.setResultCallback(this);
    }

    /**
     * The callback invoked when
     * {@link com.google.android.gms.location.SettingsApi#checkLocationSettings(GoogleApiClient,
     * LocationSettingsRequest)} is called. Examines the
     * {@link LocationSettingsResult} object and determines if
     * location settings are adequate. If they are not, begins the process of presenting a location
     * settings dialog to the user.
     */
    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        // SUCCESS starts updates. RESOLUTION_REQUIRED opens the system dialog, whose answer comes
        // back through onActivityResult under REQUEST_CHECK_SETTINGS. SETTINGS_CHANGE_UNAVAILABLE
        // only logs, and updates are not started from here.
        final Status status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                Log.i(TAG, "All location settings are satisfied.");
                startLocationUpdates();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to" +
                        "upgrade location settings ");

                try {
                    // Show the dialog by calling startResolutionForResult(), and check the result
                    // in onActivityResult().
                    status.startResolutionForResult(this, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    Log.i(TAG, "PendingIntent unable to execute request.");
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog " +
                        "not created.");
                break;
        }
    }

    /**
     * Callback received when the location settings dialog has been closed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check for the integer request code originally supplied to startResolutionForResult().
        switch (requestCode) {
            // Only the settings dialog result is handled; if the user accepted, updates start, and
            // any other request code is ignored.
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.i(TAG, "User agreed to make required location settings changes.");
                        startLocationUpdates();
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.i(TAG, "User chose not to make required location settings changes.");
                        break;
                }
        }
    }


    /**
     * Requests location updates from the FusedLocationApi if location permission is granted.
     */
    protected void startLocationUpdates() {
        // Fine location is checked first, with coarse as a fallback; either one is enough to
        // request updates.
        @SuppressLint("MissingPermission") int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission != PackageManager.PERMISSION_GRANTED)
            permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            // The guard stops repeated requests, but the flag is only set when the request's
            // result arrives, so two calls made before that (from onResume and onConnected, for
            // example) both pass it.
            if (mRequestingLocationUpdates) return;

            try {
                // The final argument to {@code requestLocationUpdates()} is a LocationListener.
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this)
                        .setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                // Set to true whatever status the request returned.
                                mRequestingLocationUpdates = true;
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    @Override
    public void onConnected(@Nullable Bundle connectionHint) {
        Log.i(TAG, "Connected to GoogleApiClient");

        // Updates start first. Only when no location is known yet is the last cached fix read (it
        // may be null) and the settings check run.
        startLocationUpdates();

        // If no location is known yet, use FusedLocationApi.getLastLocation() to get one
        // and then check the location settings.
        if (mCurrentLocation == null) {
            // It is a sanity check that the device has location permission.
            @SuppressLint("MissingPermission") int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (permission != PackageManager.PERMISSION_GRANTED)
                permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                updateLocationUI();
                checkLocationSettings();
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix replaces the stored location and refreshes the overlay.
        mCurrentLocation = location;
        updateLocationUI();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The connection to Google Play services was lost for some reason.
        Log.i(TAG, "Connection suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        // Refer to the javadoc for ConnectionResult to see what error codes might be returned in
        // onConnectionFailed.
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    /**
     * Created anew on every startTimer from onResume; stopTimer removes the ticking runnable from
     * the current instance in onPause.
     */
    private Handler handler;

    private void startTimer() {
        handler = new Handler();
        handler.post(timerRunnable);
    }

    private void stopTimer() {
        handler.removeCallbacks(timerRunnable);
    }

    /**
     * Runs once right away through post, then re-posts itself every 1 s until stopTimer removes
     * it.
     */
    private final Runnable timerRunnable = new Runnable() {
        public void run() {
            updateTimes();
            handler.postDelayed(this, 1000);
        }
    };

    private void updateTimes() {
        Date nowDate = new Date();
        // Shows HH:mm:ss, three spaces, then MM.dd.yyyy in US format.
        txtDateTime.setText(String.format("%s   %s", timeFormat.format(nowDate), dateFormat.format(nowDate)));
    }

    private Geocoder geocoder;

    /**
     * loadAddress stays false while a task runs and is set again in onPostExecute, so fixes that
     * arrive meanwhile start no new lookup. The thread pool executor lets the task run next to
     * other AsyncTasks instead of queueing behind them.
     */
    private void getAddress() {
        if (loadAddress) {
            loadAddress = false;
            new GetAddressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
        }
    }

    /**
     * True when no address lookup is in progress.
     */
    private boolean loadAddress = true;

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // True when the active network is connected or connecting; false when there is no active
        // network.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Requires storage permission first. Without it, the permission is requested and capture is
     * retried from onRequestPermissionsResult. A camera is opened if none is open.
     */
    private void capture() {
        if (!checkPermissionsForCapture()) return;
        if (mCamera.mCameraInstance == null) {
            mCamera.mCameraInstance = mCamera.getCameraInstance(mCamera.mCurrentCameraId);
        }

        if (mCamera.mCameraInstance == null) {
            return;
        }

        try {
            String currentFocusMode = mCamera.mCameraInstance.getParameters().getFocusMode();
            // With continuous-picture focus the shot is taken at once. Otherwise, when auto focus
            // is supported, one focus cycle runs and the shot is taken whatever its result.
            // Without auto focus, or on any exception, the shot is taken directly.
            if (currentFocusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                takePicture();
            } else {
                List<String> focusModes = mCamera.mCameraInstance.getParameters().getSupportedFocusModes();
                if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    try {
                        mCamera.mCameraInstance.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                                takePicture();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        takePicture();
                    }
                } else {
                    takePicture();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            takePicture();
        }
    }

    /**
     * Request code 100 ties this request to the branch in onRequestPermissionsResult.
     */
    private boolean checkPermissionsForCapture() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // granted stays true when every result is granted, and also for an empty result array;
        // capture checks the permission again in any case.
        boolean granted = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }

        if (requestCode == 100) {
            if (granted) {
                // Retries capture 1 s after the grant, if the GPU view exists by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mGPUImageView != null) {
                            capture();
                        }
                    }
                }, 1000);
            } else {
                // On denial, shows the info panel; btnTurnOn_Click hides it and opens the app's
                // system settings page.
                layInfo.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Has the public (View) signature that an android:onClick layout attribute requires.
     */
    public void btnTurnOn_Click(View view) {
        layInfo.setVisibility(View.GONE);
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the permission info panel if it is open, and only otherwise leaves the
        // screen.
        if (layInfo.getVisibility() == View.VISIBLE){
            layInfo.setVisibility(View.GONE);
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Takes latitude and longitude and returns one line of address text, or "" when offline, when
     * there is no result or on an IOException. The first address line is used unless it is empty
     * or "Unnamed Road". In that case the admin area, locality, country and postal code that are
     * present are joined with ", ". For example, "Bavaria", "Munich", "Germany" and no postal code
     * give "Bavaria, Munich, Germany".
     */
    class GetAddressTask extends AsyncTask<Double, Void, String> {

        @Override
        protected String doInBackground(Double... latlon) {
            if (!isOnline()) {
                return "";
            }

            try {
                // Asks the Geocoder for at most one match.
                List<Address> list = geocoder.getFromLocation(latlon[0], latlon[1], 1);
                if (list == null || list.size() == 0) {
                    return "";
                }
                Address address = list.get(0);

                String street = address.getAddressLine(0);
                String city = address.getAdminArea();
                String municipality = address.getLocality();
                String country = address.getCountryName();
                String zipCode = address.getPostalCode();

                String ret = "";

                if (street != null && street.length() > 0 && !street.contentEquals("Unnamed Road")) {
                    ret += street;
                } else {
                    if (city != null && city.length() > 0) {
                        ret += city;
                        ret += ", ";
                    }

                    if (municipality != null && municipality.length() > 0) {
                        ret += municipality;
                        ret += ", ";
                    }

                    if (country != null && country.length() > 0) {
                        ret += country;
                        ret += ", ";
                    }

                    if (zipCode != null && zipCode.length() > 0) {
                        ret += zipCode;
                        ret += ", ";
                    }

                    if (ret.length() > 0) {
                        // Removes the trailing ", " left by the last part added.
                        ret = ret.substring(0, ret.length() - 2);
                    }
                }
                return ret;
            } catch (IOException e) {
                e.printStackTrace();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread and re-arms loadAddress, so the next fix can start a new
            // lookup.
            loadAddress = true;

            if (txtAddress != null) {
                // A non-empty result is shown in upper case. An empty result keeps any earlier
                // address on screen, and the view is hidden only when it has never held text.
                if (result.length() > 0) {
                    txtAddress.setText(result.toUpperCase());
                    if (txtAddress.getVisibility() != View.VISIBLE) {
                        txtAddress.setVisibility(View.VISIBLE);
                    }
                } else if (txtAddress.getText().length() == 0) {
                    if (txtAddress.getVisibility() != View.GONE) {
                        txtAddress.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Owns the camera lifecycle for this screen. The current id chooses which camera to open,
     * mCameraInstance is null whenever none is open, and isCameraResumed tells getCameraInstance
     * whether to schedule a retry.
     */
    private class CameraLoader {
        private int mCurrentCameraId = 0;
        private Camera mCameraInstance;
        private boolean isCameraResumed = false;

        void onResume() {
            isCameraResumed = true;
            setUpCamera(mCurrentCameraId);
        }

        void onPause() {
            isCameraResumed = false;
            releaseCamera();
        }

        void switchCamera() {
            releaseCamera();
            // Cycles through camera ids modulo the camera count; with 2 cameras this goes 0, 1, 0.
            mCurrentCameraId = (mCurrentCameraId + 1) % mCameraHelper.getNumberOfCameras();
            setUpCamera(mCurrentCameraId);
        }

        void refreshCamera() {
            releaseCamera();
            setUpCamera(mCurrentCameraId);
        }

        /**
         * Opens the camera and prefers continuous-picture focus when supported. It then computes
         * the display orientation and passes the camera to the GPUImage renderer, with a
         * horizontal flip for a front-facing camera so the preview acts as a mirror.
         */
        private void setUpCamera(final int id) {
            mCameraInstance = getCameraInstance(id);

            // When the open fails, nothing is bound; getCameraInstance may already have scheduled
            // a retry.
            if (mCameraInstance == null) {
                return;
            }

            try {
                Camera.Parameters params = mCameraInstance.getParameters();
                if (params.getSupportedFocusModes().contains(
                        android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    params.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }

                mCameraInstance.setParameters(params);
            } catch (Exception exp) {
                // A failure to set the focus mode is printed, and the camera is still handed to
                // the renderer.
                exp.printStackTrace();
            }

            int orientation = mCameraHelper.getCameraDisplayOrientation(CameraActivity.this, mCurrentCameraId);
            CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
            mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);

            boolean flipHorizontal = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            mGPUImageView.getGPUImage().
                    setUpCamera(mCameraInstance, orientation, flipHorizontal, false);
        }

        /**
         * A safe way to get an instance of the Camera object.
         */
        private Camera getCameraInstance(final int id) {
            // Returns null when opening fails. If the loader is resumed at that moment,
            // refreshCamera is scheduled 3 s later, so failures keep retrying every 3 s.
            Camera c = null;
            try {
                c = mCameraHelper.openCamera(id);
            } catch (Exception e) {
                e.printStackTrace();
                if (isCameraResumed) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshCamera();
                        }
                    }, 3000);
                }
            }
            return c;
        }

        /**
         * Clears the preview callback before release so no frame callback reaches a released
         * camera, then nulls the field so every "no camera" check sees it.
         */
        void releaseCamera() {
            if (mCameraInstance != null) {
                mCameraInstance.setPreviewCallback(null);
                mCameraInstance.release();
                mCameraInstance = null;
            }
        }

        /**
         * Switches to continuous video focus when supported and clears the focus areas (null lets
         * the camera choose) on devices that support them. It needs an open camera.
         */
        void changeToVideo() {
            Camera.Parameters params = mCameraInstance.getParameters();
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            if (params.getMaxNumFocusAreas() > 0) {
                params.setFocusAreas(null);
            }

            mCameraInstance.setParameters(params);
        }

        /**
         * The photo counterpart of changeToVideo: it prefers continuous-picture focus and clears
         * any focus areas. It also needs an open camera.
         */
        void changeToPhoto() {
            Camera.Parameters params = mCameraInstance.getParameters();
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            if (params.getMaxNumFocusAreas() > 0) {
                params.setFocusAreas(null);
            }
            mCameraInstance.setParameters(params);
        }
    }
}
