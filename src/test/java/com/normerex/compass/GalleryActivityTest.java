/*
 * Robolectric tests that drive the gallery flow end to end. Each test writes small JPEG files into
 * the Pictures/Compass directory, and some of them are registered with a video duration in the
 * shadow metadata retriever. MainActivity, CameraActivity, GalleryActivity and PhotoViewActivity
 * are then built from the intents each one starts. The grid helper forces a layout so view holders
 * exist before cells are read, and length reads a cell's duration label. The first test follows
 * camera thumbnail, gallery, photo view, delete and back; the second checks duration text without
 * hours and without any duration.
 */
package com.normerex.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.normerex.compass.utils.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    private File dir;

    @Before
    public void setUp() {
        // Granted before any activity is built, so the permission checks in the camera, location
        // and storage code pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // addFile writes here, and every item count the tests assert depends on the files placed
        // in this directory.
        dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Compass");
        dir.mkdirs();
        // Registers camera id 0 so the camera screen has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    /**
     * Every file is an 8x8 JPEG, even when it is named .mp4. A null durationMs registers no
     * duration metadata, so that file gets no length entry.
     */
    private void addFile(String name, String durationMs) throws IOException {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        if (durationMs != null) {
            // The shadow keys metadata by this exact DataSource, so the duration is returned only
            // to a retriever given an equal source.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    Uri.parse("file:///" + f.getAbsolutePath())), MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        }
    }

    /**
     * Measuring and laying out at 1080x4000 makes the RecyclerView create and bind holders;
     * without it findViewHolderForAdapterPosition returns null. It is called again after resume so
     * the grid picks up adapter changes.
     */
    private RecyclerView grid(Activity gallery) {
        RecyclerView rv = gallery.findViewById(R.id.recView);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    /**
     * Returns null when the label is hidden, as it is for photos. The position must be laid out,
     * or the holder lookup throws a NullPointerException.
     */
    private String length(RecyclerView rv, int pos) {
        View cell = rv.findViewHolderForAdapterPosition(pos).itemView;
        TextView txt = cell.findViewById(R.id.txtLength);
        return txt.getVisibility() == View.VISIBLE ? txt.getText().toString() : null;
    }

    @Test
    public void galleryAndPhotoViewFromCamera() throws Exception {
        // The asserts below expect newest first: 20240103.jpg at 0, 20240102.jpg at 1 and the
        // video at 2. 3725000 ms is 3725 s, that is 1 h 2 min 5 s, shown as "01:02:05".
        addFile("20240101.mp4", "3725000");
        addFile("20240102.jpg", null);
        addFile("20240103.jpg", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnCamera).performClick();
        Activity camera = Robolectric.buildActivity(CameraActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ImageView thumbnail = camera.findViewById(R.id.imgGallery);
        // Polls for at most 50 x 100 ms = 5 s until the thumbnail has become the 8 px bitmap; idle
        // runs the main-thread callbacks that the loading work posts.
        for (int i = 0; i < 50 && thumbnail.getDrawable().getIntrinsicWidth() != 8; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(8, thumbnail.getDrawable().getIntrinsicWidth());
        thumbnail.performClick();
        // getNextStartedActivity returns intents in start order, so the first one is expected to
        // carry pos 0 and the second to target GalleryActivity.
        Intent photoIntent = shadowOf(camera).getNextStartedActivity();
        Intent galleryIntent = shadowOf(camera).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), galleryIntent.getComponent().getClassName());
        assertEquals(0, photoIntent.getIntExtra("pos", -1));

        ActivityController<GalleryActivity> galleryController = Robolectric.buildActivity(GalleryActivity.class, galleryIntent).setup();
        GalleryActivity gallery = galleryController.get();
        RecyclerView rv = grid(gallery);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertNull(length(rv, 0));
        assertEquals("01:02:05", length(rv, 2));
        // The banner is expected to have been loaded exactly once during setup.
        assertEquals(1, ((AdView) gallery.findViewById(R.id.adView)).loads);

        // Clicking the image of cell 1 must open the photo view at that same position.
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img).performClick();
        assertEquals(1, shadowOf(gallery).getNextStartedActivity().getIntExtra("pos", -1));

        // The gallery is paused while the photo view is in front; the resume below must make it
        // drop the deleted file.
        galleryController.pause();
        PhotoViewActivity photo = Robolectric.buildActivity(PhotoViewActivity.class, photoIntent).setup().get();
        ImageView img = photo.findViewById(R.id.imgPhoto);
        for (int i = 0; i < 50 && img.getDrawable() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(img.getDrawable());
        // Deleting at pos 0 removes the newest file, 20240103.jpg, and finishes the photo screen.
        photo.findViewById(R.id.btnDelete).performClick();
        assertTrue(photo.isFinishing());
        assertFalse(new File(dir, "20240103.jpg").exists());
        galleryController.resume();
        // Laid out again so the child count reflects the rebound holders and not the three stale
        // ones.
        rv = grid(gallery);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(2, rv.getChildCount());

        // Leaving the gallery and idling the looper must show the main screen's interstitial once.
        gallery.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, main.interstitialAd.shows);
    }

    @Test
    public void videoLengthWithoutHoursOrDuration() throws Exception {
        addFile("20240101.mp4", null);
        addFile("20240102.mp4", "754000");
        // Fills FileManager's path list directly, because this test does not pass through
        // MainActivity and CameraActivity.
        FileManager.getInstance().initPhotosPaths();
        RecyclerView rv = grid(Robolectric.buildActivity(GalleryActivity.class).setup().get());
        // 754000 ms is 754 s, or 12 min 34 s, so no hours field appears. The file with no duration
        // metadata shows "00:00".
        assertEquals("12:34", length(rv, 0));
        assertEquals("00:00", length(rv, 1));
    }
}
