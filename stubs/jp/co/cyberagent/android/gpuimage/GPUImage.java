// Stand-in for GPUImage's GPUImage: the GL renderer can't run here, so the camera previews straight
// into the view's SurfaceView and the last preview frame is kept to draw a saved picture.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GPUImage implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final SurfaceHolder holder;
    private boolean surfaceReady;
    private Camera camera;
    private int degrees, frameWidth, frameHeight;
    private boolean flipHorizontal, flipVertical;
    private byte[] frame;

    GPUImage(SurfaceHolder holder) {
        this.holder = holder;
        holder.addCallback(this);
    }

    /**
     * The frame is shown turned by degrees, then mirrored; Android's preview mirrors only front
     * cameras, which is what flipHorizontal is asked for.
     */
    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        this.camera = camera;
        this.degrees = degrees;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        frame = null;
        Camera.Size size = camera.getParameters().getPreviewSize();
        frameWidth = size.width;
        frameHeight = size.height;
        camera.setDisplayOrientation(flipHorizontal ? (360 - degrees) % 360 : degrees);
        camera.setPreviewCallback(this);
        if (surfaceReady) {
            showPreview();
        }
        camera.startPreview();
    }

    void onPause() {
        camera = null;
    }

    private void showPreview() {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the last preview frame turned and mirrored as on screen, stretched over the canvas as
     * the preview is, through the filter.
     */
    void drawFrame(Canvas canvas, GPUImageFilter filter) {
        if (frame == null) {
            return;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        new YuvImage(frame, ImageFormat.NV21, frameWidth, frameHeight, null)
                .compressToJpeg(new Rect(0, 0, frameWidth, frameHeight), 95, jpeg);
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());

        boolean turned = degrees % 180 != 0;
        float width = canvas.getWidth(), height = canvas.getHeight();
        Matrix matrix = new Matrix();
        matrix.postTranslate(-frameWidth / 2f, -frameHeight / 2f);
        matrix.postRotate(degrees);
        matrix.postScale((flipHorizontal ? -width : width) / (turned ? frameHeight : frameWidth),
                (flipVertical ? -height : height) / (turned ? frameWidth : frameHeight));
        matrix.postTranslate(width / 2, height / 2);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        filter.apply(matrix, paint, canvas.getWidth(), canvas.getHeight());
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        frame = data;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            showPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }
}
