// Stand-in for GPUImage's GPUImage: the GL renderer can't run here, so the camera previews straight
// into the view's SurfaceView and the last preview frame is kept to draw a saved picture.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.view.SurfaceHolder;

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
        // NV21: a full-size Y plane, then one V,U pair for each 2x2 block.
        int[] pixels = new int[frameWidth * frameHeight];
        for (int row = 0; row < frameHeight; row++) {
            for (int col = 0; col < frameWidth; col++) {
                int y = frame[row * frameWidth + col] & 0xff;
                int vu = frameWidth * frameHeight + row / 2 * frameWidth + (col & ~1);
                int v = (frame[vu] & 0xff) - 128, u = (frame[vu + 1] & 0xff) - 128;
                pixels[row * frameWidth + col] = Color.rgb(clamp(y + 1.402f * v),
                        clamp(y - 0.344f * u - 0.714f * v), clamp(y + 1.772f * u));
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, frameWidth, frameHeight, Bitmap.Config.ARGB_8888);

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

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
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
