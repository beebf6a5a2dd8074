// Stand-in for the ad service's banner size (the ad service is not rebuilt here).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.TypedValue;

public final class AdSize {
	/** The standard banner, 320 by 50 dp. */
	public static final AdSize a = new AdSize(320);

	private final int widthDp;

	private AdSize(int widthDp) {
		this.widthDp = widthDp;
	}

	/** The width in pixels on the given context's screen. */
	public int a(Context context) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp,
				context.getResources().getDisplayMetrics());
	}
}
