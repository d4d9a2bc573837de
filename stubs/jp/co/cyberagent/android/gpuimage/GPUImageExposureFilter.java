// Stand-in for GPUImage's GPUImageExposureFilter: GPUImage is a GL renderer that can't run here;
// multiplies the colours by 2^exposure.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

public class GPUImageExposureFilter extends GPUImageFilter {
    private float exposure;

    public GPUImageExposureFilter(float exposure) {
        this.exposure = exposure;
    }

    public void setExposure(float exposure) {
        this.exposure = exposure;
    }

    @Override
    void apply(Matrix matrix, Paint paint, int width, int height) {
        float gain = (float) Math.pow(2, exposure);
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setScale(gain, gain, gain, 1);
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    }
}
