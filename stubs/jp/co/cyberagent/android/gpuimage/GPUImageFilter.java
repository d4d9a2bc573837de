// Stand-in for GPUImage's GPUImageFilter: GPUImage is a GL renderer that can't run here; a filter
// only adds its effect to the matrix and paint used to draw a saved frame.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Matrix;
import android.graphics.Paint;

public class GPUImageFilter {

    void apply(Matrix matrix, Paint paint, int width, int height) {
    }
}
