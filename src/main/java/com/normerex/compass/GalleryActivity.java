/*
 * Shows a full-screen grid of the files FileManager lists, with a banner ad, and opens
 * PhotoViewActivity at the tapped position. The grid has three columns, or five when the display
 * is rotated 90 or 270 degrees, and each cell is a square whose side is the screen width divided
 * by the column count. The first visible position is saved across recreation; on a first show,
 * onResume instead scrolls near the end of the list. onResume also redraws the grid when
 * FileManager's fileDeleted flag is set. Items that are not photos get a video icon and a duration
 * label, read with one shared MediaMetadataRetriever that is released in onDestroy.
 */
package com.normerex.compass;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normerex.compass.utils.FileManager;
import com.normerex.compass.utils.GridSpacingItemDecoration;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.Locale;

public class GalleryActivity extends AppCompatActivity {

    /**
     * -1 means no position was saved, so onResume picks one near the end of the list.
     */
    private int lastFirstVisiblePosition = -1;
    private static String LASTPOS = "lastPos";
    private int screenWidth;
    private GalleryAdapter adapter;
    private GridLayoutManager manager;
    /**
     * onCreate sets this again from the rotation before the adapter exists, because
     * RegularViewHolder divides screenWidth by it to size every cell.
     */
    private int spanCount = 3;
    /**
     * One retriever serves every video bind, and each bind points it at a new data source.
     */
    private MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_gallery);
        // Must run before the RecyclerView creates holders, since their cell size is computed from
        // screenWidth.
        initScreenWidth();
        findViewById(R.id.btnClose).setOnClickListener(view -> finish());
        if (savedInstance != null) {
            lastFirstVisiblePosition = savedInstance.getInt(LASTPOS, -1);
        }
        spanCount = 3;
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        // Example: at a 1080 px width, portrait gives three cells of 360 px; a 90 or 270 degree
        // rotation gives five cells of 1080/5 = 216 px.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            spanCount = 5;
        }
        RecyclerView rv = findViewById(R.id.recView);
        rv.setHasFixedSize(true);
        manager = new GridLayoutManager(this, spanCount);
        rv.setLayoutManager(manager);
        adapter = new GalleryAdapter();
        rv.setAdapter(adapter);
        int spacing = 10;
        boolean includeEdge = false;
        rv.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));
        // On a first start this is still -1, and onResume then chooses the real position.
        manager.scrollToPosition(lastFirstVisiblePosition);
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public void onBackPressed() {
        // Only the back press sends this broadcast before closing; the close button calls finish
        // directly.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the refresh, so a later resume does not redraw again unless
        // another deletion sets it.
        if (FileManager.getInstance().fileDeleted) {
            FileManager.getInstance().fileDeleted = false;
            adapter.notifyDataSetChanged();
        }
        if (lastFirstVisiblePosition == -1) {
            // Example: with 20 files this gives 17, the first item of the last row in a
            // three-column grid. After this assignment the value is no longer -1, so the jump
            // happens once per instance.
            lastFirstVisiblePosition = FileManager.getInstance().getFilesCount() - 3;
            manager.scrollToPosition(lastFirstVisiblePosition);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The try block is needed because release declares IOException.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void initScreenWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.screenWidth = displayMetrics.widthPixels;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a fully visible item is counted, so a half-scrolled top row restores to the row
        // below it.
        lastFirstVisiblePosition = manager.findFirstCompletelyVisibleItemPosition();
        outState.putInt(LASTPOS, lastFirstVisiblePosition);
    }

    public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery, parent, false);
            return new RegularViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RegularViewHolder regularHolder = (RegularViewHolder) holder;
            // position indexes FileManager's list directly, and getItemCount reads the same count,
            // so the two must stay in step.
            String url = FileManager.getInstance().getUriForPosition(position);
            ImageLoader.getInstance().displayImage(url, regularHolder.img);
            if (FileManager.isPhoto(url)) {
                regularHolder.iconVideo.setVisibility(View.GONE);
                regularHolder.txtLength.setVisibility(View.GONE);
            } else {
                regularHolder.iconVideo.setVisibility(View.VISIBLE);
                regularHolder.txtLength.setVisibility(View.VISIBLE);
                // Shown if the duration is missing or cannot be read or parsed; the exception is
                // caught below.
                regularHolder.txtLength.setText("00:00"); //default value, just in case
                try {
                    Uri uri = Uri.parse(url);
                    retriever.setDataSource(NVApplication.getContext(), uri);
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    long timeInMillisec = Long.parseLong(duration);
                    // Example: 3725000 ms is 3725 s, giving hours 1, minutes (3725 - 3600) / 60 =
                    // 2 and seconds 3725 - 3600 - 120 = 5, shown as 01:02:05.
                    long timeInSec = timeInMillisec / 1000;
                    long hours = timeInSec / 3600;
                    long minutes = 0;
                    long seconds = 0;
                    if (hours > 0) {
                        minutes = timeInSec - (hours * 3600);
                    } else {
                        minutes = timeInSec;
                    }
                    minutes = minutes / 60;
                    seconds = timeInSec - ((hours * 3600) + (minutes * 60));
                    // Values below 10 get a leading zero by hand, so 65000 ms shows as 01:05.
                    String strMinutes = minutes >= 10 ? String.valueOf(minutes) : String.format(Locale.US, "0%d", minutes);
                    String strSeconds = seconds >= 10 ? String.valueOf(seconds) : String.format(Locale.US, "0%d", seconds);
                    if (hours == 0) {
                        regularHolder.txtLength.setText(String.format("%s:%s", strMinutes, strSeconds));
                    } else {
                        regularHolder.txtLength.setText(String.format(Locale.US, "0%d:%s:%s", hours, strMinutes, strSeconds));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The tag keeps the position from bind time, but the click handler reads
            // getAdapterPosition, so it opens the holder's current position.
            regularHolder.img.setTag(position);
            regularHolder.img.setOnClickListener(view -> {
                Intent intent = new Intent(GalleryActivity.this, PhotoViewActivity.class);
                // PhotoViewActivity receives the position under the "pos" key.
                intent.putExtra("pos", holder.getAdapterPosition());
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return FileManager.getInstance().getFilesCount();
        }

        private class RegularViewHolder extends RecyclerView.ViewHolder {
            ImageView img;
            ImageView iconVideo;
            TextView txtLength;

            RegularViewHolder(View v) {
                super(v);
                img = v.findViewById(R.id.img);
                iconVideo = v.findViewById(R.id.iconVideo);
                txtLength = v.findViewById(R.id.txtLength);
                // Integer division makes each cell an exact square: 1080 / 3 = 360 px for both
                // width and height.
                img.getLayoutParams().width = (screenWidth / spanCount);
                img.getLayoutParams().height = img.getLayoutParams().width;
            }
        }
    }
}
