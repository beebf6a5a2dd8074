/*
 * Shared settings held as static fields, plus fixed three-component colour arrays and the bitmap
 * format; sdkVersion starts at 1 and is replaced with the device's real API level in
 * MainApp.onCreate.
 */
package com.elmelin.prigo;

import android.graphics.Bitmap;

public class AppConstants {
	public static float pi = (float)Math.PI;
	public static float rightAngle = 90f;
	public static float moveSpeed = 9f;
	public static float unitScale = 1f;
	public static int gridSize = 20;
	public static int targetSize = 400;
	public static float smoothing = 0.3f;

	public final static float [] whiteColor = {1f,1f,1f};
	public final static float [] yellowColor = {1f,1f,0f};
	public final static float [] magentaColor = {1f,0f,1f};
	public final static float [] cyanColor = {0f,1f,1f};
	public final static float [] greenColor = {0f,1f,0f};
	public final static float [] blueColor = {0f,0f,1f};
	
	public final static Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
				
	/**
	 * Checked by MainApp to choose API-specific calls, so it must be set before those checks run.
	 */
	public static int sdkVersion = 1;
}
