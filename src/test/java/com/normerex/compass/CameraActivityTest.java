/*
 * Robolectric tests for the camera screen: the location overlay and photo capture to JPEG, the
 * mapping from seek bar to hardware zoom steps plus extra scaling, the storage permission flow,
 * retrying a camera that fails to open, and the result of the location settings request. setUp
 * grants camera and location permissions, registers one back camera mounted at 90 degrees and
 * enables only the GPS provider. startCamera launches the activity with the intent the main screen
 * produces and then reaches the activity's Camera through private fields by reflection. Tests run
 * the main looper by hand, so posted work happens only when idle or idleFor is called.
 */
package com.normerex.compass;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.normerex.compass.utils.AppManager;
import com.normerex.compass.utils.CameraHelper;
import com.normerex.compass.utils.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    private Application app;
    private LocationManager locationManager;
    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;
    /**
     * The Camera object inside the activity's camera holder, fetched by reflection after start.
     */
    private Camera camera;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Camera id 0, back facing at 90 degrees; the capture test's left/right colour checks
        // depend on this rotation.
        ShadowCamera.addCameraInfo(0, back);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With the network provider off, GPS is the only source of fixes.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Metric units make altitude and accuracy read in M.
        AppManager.getInstance().isMetric = true;
    }

    /**
     * Clicks the camera button on a real main activity and takes the intent it started, so the
     * camera screen gets the same extras as in the app.
     */
    private Intent cameraIntent() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnCamera).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private void startCamera() {
        // setup runs create, start, resume and visible; the following idle runs whatever those
        // steps posted before the camera field is read.
        controller = Robolectric.buildActivity(CameraActivity.class, cameraIntent()).setup();
        activity = controller.get();
        idle();
        // The fields are read by name, so renaming mCamera or mCameraInstance breaks every test
        // here.
        camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mCamera"), "mCameraInstance");
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * 48.85° is 175860 seconds of arc, shown as 48°51'0" N; 2.35° is 8460 seconds, shown as
     * 2°21'0" E. Altitude 35, accuracy 4.5 and bearing 45 feed the other overlay texts.
     */
    private void sendLocation() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        location.setAltitude(35);
        location.setAccuracy(4.5f);
        location.setBearing(45);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
        idle();
    }

    /**
     * Storage is granted before start, so capturing writes the file without a permission prompt.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void captureStampsLocationAndWritesNewestJpeg() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startCamera();
        assertTrue(shadowOf(camera).isPreviewing());

        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Rue de Rivoli");
        // The shadow geocoder answers every lookup with this single address.
        shadowOf((Geocoder) ReflectionHelpers.getField(activity, "geocoder")).setFromLocation(Collections.singletonList(address));
        sendLocation();
        // The address arrives later than the coordinates; this waits until its text appears, at
        // most 50 rounds of 20 ms with the looper idled each round.
        for (int i = 0; i < 50 && text(R.id.txtAddress).isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("48°51'0\" N 2°21'0\" E", text(R.id.txtLat));
        assertEquals("COURSE 45° GPS", text(R.id.txtGPSCourse));
        assertEquals("35 M", text(R.id.lblAlt));
        assertEquals("4.5 M", text(R.id.lblAccur));
        // The overlay shows the geocoded address in upper case.
        assertEquals("1 RUE DE RIVOLI", text(R.id.txtAddress));

        // NV21 frame: red upper half, blue lower half; the back camera's 90° turns the upper half right.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 layout: a luma plane of width times height bytes, then an interleaved V/U plane of
        // half that size, hence pixels * 3 / 2.
        int pixels = size.width * size.height;
        byte[] frame = new byte[pixels * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            // For luma the first half of the rows is upper; in the chroma plane the first half of
            // its bytes, up to pixels * 5 / 4, is upper.
            boolean upper = i < pixels ? i < pixels / 2 : i < pixels * 5 / 4;
            // Even chroma offsets are V and odd ones U: the upper half has high V and low U, the
            // lower half the reverse.
            frame[i] = (byte) (i < pixels ? (upper ? 82 : 41) : (i - pixels) % 2 == 0 ? (upper ? 240 : 110) : (upper ? 90 : 240));
        }
        // The frame reaches the preview callback before capture, so it is the picture that gets
        // saved.
        shadowOf(camera).invokePreviewCallback(frame);
        activity.findViewById(R.id.btnCapture).performClick();
        // The shutter waits for autofocus; reporting success lets the description dialog open.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.txtDesc)).setText("Summit");
        dialog.findViewById(R.id.btnOK).performClick();
        // idleFor runs work posted with a delay after OK, which a plain idle would leave waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals("Summit", text(R.id.txtDescPort));
        assertEquals("1 RUE DE RIVOLI", text(R.id.txtAddress1));
        // Index 0 is expected to be the photo just written.
        File photo = new File(FileManager.getInstance().getPath(0));
        assertEquals(new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES), "Compass"), photo.getParentFile());
        assertTrue(photo.getName().matches("\\d+\\.jpg"));
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        View root = activity.findViewById(R.id.layRoot);
        // The saved image has the root layout's size, so it is the whole screen with the overlay,
        // not the raw frame.
        assertEquals(root.getWidth(), saved.getWidth());
        assertEquals(root.getHeight(), saved.getHeight());
        // Samples the left and right quarters at mid height; after the 90-degree turn the blue
        // lower half is on the left and the red upper half on the right, each channel within 10.
        int left = saved.getPixel(saved.getWidth() / 4, saved.getHeight() / 2);
        int right = saved.getPixel(saved.getWidth() * 3 / 4, saved.getHeight() / 2);
        assertEquals(239, Color.blue(left), 10);
        assertEquals(16, Color.red(left), 10);
        assertEquals(239, Color.red(right), 10);
        assertEquals(15, Color.blue(right), 10);
        // A saved photo also fills the gallery thumbnail.
        assertNotNull(((ImageView) activity.findViewById(R.id.imgGallery)).getDrawable());
    }

    /**
     * The camera reports ratios 1x, 2x and 3x with max zoom index 2.
     */
    @Test
    public void zoomUsesLowerHardwareStepAndScalesPastTheLast() {
        startCamera();
        Camera.Parameters params = camera.getParameters();
        params.set("zoom-supported", "true");
        params.set("max-zoom", "2");
        params.set("zoom-ratios", "100,200,300");
        camera.setParameters(params);
        SeekBar zoom = activity.findViewById(R.id.seekBarZoom);

        // Each row pairs a seek bar position with the expected hardware index, view scale and
        // label. Inside the hardware range the lower step is used and the view is not scaled: 2.5x
        // uses index 1 and scale 1. Past 3x the rest is made up by scaling: 4.0 / 3 gives 4/3 and
        // 30.0 / 3 gives 10.
        int[][] cases = {{24, 1}, {19, 0}, {39, 2}, {299, 2}};
        float[] scales = {1f, 1f, 4f / 3, 10f};
        String[] labels = {"X 2.5", "X 2.0", "X 4.0", "X 30.0"};
        for (int i = 0; i < cases.length; i++) {
            zoom.setProgress(cases[i][0]);
            assertEquals(labels[i], text(R.id.txtZoom));
            assertEquals(cases[i][1], camera.getParameters().getZoom());
            assertEquals(scales[i], (float) ReflectionHelpers.getField(activity, "currentScale"), 1e-4f);
        }
        zoom.setProgress(0);
        // Position 0 reads as 1x.
        assertEquals("X 1.0", text(R.id.txtZoom));
    }

    /**
     * A plain file named Compass in Pictures stands where the photo folder would be made.
     */
    @Test
    public void captureAsksForStorageThenShowsPanelOrRetries() throws Exception {
        File pictures = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        new File(pictures, "Compass").createNewFile();
        startCamera();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.btnCapture).performClick();
        // Without storage permission, capture asks for it with request code 100 and opens no
        // dialog.
        assertEquals(100, shadow.getLastRequestedPermission().requestCode);
        assertNull(ShadowDialog.getLatestDialog());

        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // -1 is PERMISSION_DENIED: the info panel appears, and its first child hides it and opens
        // this app's details page in system settings.
        activity.onRequestPermissionsResult(100, storage, new int[]{-1});
        View panel = activity.findViewById(R.id.layPermissionInfo);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ((ViewGroup) panel).getChildAt(0).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.normerex.compass", settings.getDataString());

        shadowOf(app).grantPermissions(storage);
        // 0 is PERMISSION_GRANTED: capture then proceeds, with a one-second idle for delayed work
        // before autofocus succeeds and the dialog opens.
        activity.onRequestPermissionsResult(100, storage, new int[]{0});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A file stands where the photo folder should be, so nothing is written and nothing recorded.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The blocked folder leaves no photo recorded.
        assertEquals(0, FileManager.getInstance().getFilesCount());
    }

    /**
     * Only create and start run first, so a helper whose first openCamera throws can be swapped in
     * before resume opens the camera.
     */
    @Test
    public void busyCameraOnResumeIsOpenedByTheRetry() {
        controller = Robolectric.buildActivity(CameraActivity.class, cameraIntent()).create().start();
        activity = controller.get();
        int[] opens = {0};
        ReflectionHelpers.setField(activity, "mCameraHelper", new CameraHelper(activity) {
            @Override
            public Camera openCamera(int id) {
                // The first open fails as a busy camera would; later opens reach the real helper.
                if (opens[0]++ == 0) throw new RuntimeException("Fail to connect to camera service");
                return super.openCamera(id);
            }
        });
        controller.postCreate(null).resume().visible();
        // Three seconds of looper time let a delayed retry run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(activity.isFinishing());
        // The activity stays open and the retry has opened a camera.
        assertNotNull(ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mCamera"), "mCameraInstance"));
    }

    /**
     * GPS is off at start, so the activity asks for location settings with request code 1.
     */
    @Test
    public void locationSettingsResolutionStartsUpdatesOnlyWhenAccepted() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        startCamera();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, request.intent.getAction());
        assertEquals(1, request.requestCode);

        // GPS is switched on before either result, so only the result code differs between the two
        // sends below.
        controller.pause();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        sendLocation();
        // A cancelled request starts no updates, so the fix leaves the latitude empty.
        assertEquals("", text(R.id.txtLat));

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        sendLocation();
        // An accepted request starts updates, and the same fix now fills the latitude.
        assertEquals("48°51'0\" N 2°21'0\" E", text(R.id.txtLat));
        assertFalse(activity.isFinishing());
    }
}
