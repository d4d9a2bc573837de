// Stand-in for GPUImage's GPUImageView: GPUImage is a GL renderer that can't run here; a
// FrameLayout whose SurfaceView shows the camera preview.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class GPUImageView extends FrameLayout {
    private final GPUImage gpuImage;
    private GPUImageFilter filter = new GPUImageFilter();

    public GPUImageView(Context context) {
        super(context);
        SurfaceView surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        gpuImage = new GPUImage(surfaceView.getHolder());
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public void onPause() {
        gpuImage.onPause();
    }

    /**
     * Hands the listener the current frame, filtered, as a bitmap of this view's size; the caller
     * composes and writes the file itself.
     */
    public void saveToPictures(String folderName, String fileName, int degree, OnPictureSavedListener listener) {
        // folderName, fileName and degree go unused; the real view saves the file there itself.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        gpuImage.drawFrame(new Canvas(bitmap), filter);
        listener.onPictureSaved(bitmap);
    }

    public interface OnPictureSavedListener {
        void onPictureSaved(Bitmap bitmap);
    }
}
