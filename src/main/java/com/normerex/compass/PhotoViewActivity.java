/*
 * Shows one image from FileManager's list full screen and closes on the close button. The delete
 * button removes the image file from storage and its list entry, then closes. The file path is
 * read with getPath(pos) before deleteFile(pos) is called.
 */
package com.normerex.compass;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.normerex.compass.utils.FileManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * Full-screen view of the item at extra "pos" of FileManager's list; can delete it.
 */
public class PhotoViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_photo_view);
        // Without the extra, the first item (index 0) is shown.
        int pos = getIntent().getIntExtra("pos", 0);
        ImageLoader.getInstance().displayImage(FileManager.getInstance().getUriForPosition(pos), (ImageView) findViewById(R.id.imgPhoto));
        findViewById(R.id.btnClose).setOnClickListener(view -> finish());
        findViewById(R.id.btnDelete).setOnClickListener(view -> {
            new File(FileManager.getInstance().getPath(pos)).delete();
            FileManager.getInstance().deleteFile(pos);
            finish();
        });
    }
}
