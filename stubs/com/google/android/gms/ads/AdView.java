// Stand-in for the ad service's banner view (the ad service is not rebuilt here): a View that
// shows and loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize size) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	/** Would load an ad for the request; the stand-in loads nothing. */
	public void a(f.Request request) {
	}
}
