// Stand-in for GPUImage's GPUImageFilterGroup: GPUImage is a GL renderer that can't run here;
// applies its filters in order.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {
    private final List<GPUImageFilter> filters;

    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
        this.filters = filters;
    }

    @Override
    void apply(Matrix matrix, Paint paint, int width, int height) {
        for (GPUImageFilter filter : filters) {
            filter.apply(matrix, paint, width, height);
        }
    }
}
