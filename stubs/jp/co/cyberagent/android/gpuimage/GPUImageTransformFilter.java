// Stand-in for GPUImage's GPUImageTransformFilter: GPUImage is a GL renderer that can't run here;
// keeps the x/y scale of the 4x4 transform and scales the frame about its centre.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Matrix;
import android.graphics.Paint;

public class GPUImageTransformFilter extends GPUImageFilter {
    private float scaleX = 1, scaleY = 1;

    public void setTransform3D(float[] transform3D) {
        scaleX = transform3D[0];
        scaleY = transform3D[5];
    }

    @Override
    void apply(Matrix matrix, Paint paint, int width, int height) {
        matrix.postScale(scaleX, scaleY, width / 2f, height / 2f);
    }
}
