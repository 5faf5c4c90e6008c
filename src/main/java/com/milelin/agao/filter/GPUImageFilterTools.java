package com.milelin.agao.filter;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class GPUImageFilterTools {
	// no filter type has an adjustable strength here, so nothing can be adjusted
	public static class FilterAdjuster {
		public FilterAdjuster(GPUImageFilter filter) {
		}

		public boolean canAdjust() {
			return false;
		}
	}
}
