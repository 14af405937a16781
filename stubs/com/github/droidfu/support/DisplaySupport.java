// Stands in for droid-fu's DisplaySupport: converts density-independent pixels to pixels.
package com.github.droidfu.support;

import android.content.Context;

public class DisplaySupport {

	public static int dipToPx(Context context, int dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
