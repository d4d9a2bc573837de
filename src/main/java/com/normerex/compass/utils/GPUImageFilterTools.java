package com.normerex.compass.utils;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;

public class GPUImageFilterTools {

    /**
     * Maps the NV bar's progress (0 to 100) to an exposure of 0 to 2 stops; 0 leaves the frame as
     * it is.
     */
    public static class FilterAdjuster {
        private static final float MAX_EXPOSURE = 2f;
        private final GPUImageExposureFilter filter;

        public FilterAdjuster(GPUImageExposureFilter filter) {
            this.filter = filter;
        }

        public void adjust(int percentage) {
            // For example, 50 gives 1 stop and 100 gives 2 stops.
            filter.setExposure(percentage * MAX_EXPOSURE / 100f);
        }
    }
}
