// Stand-in for the ad service's request builder (the ad service is not rebuilt here): it builds
// an empty request for AdView.a.
package com.google.android.gms.ads;

public final class f {

	public static final class Request {
	}

	public Request a() {
		return new Request();
	}
}
