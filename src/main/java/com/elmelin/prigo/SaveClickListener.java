/*
 * On a click, fades the button in, then blocks until the renderer has captured a frame, has
 * MainApp save that bitmap, and tells the media scanner about the file at savedImagePath. On SDK
 * 19 and above it broadcasts a scan request for that single file. Below that, it broadcasts a
 * media-mounted event for the whole external storage directory.
 */
package com.elmelin.prigo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Toast;

import java.io.File;

class SaveClickListener implements View.OnClickListener
{
	final MainApp app;
	
	SaveClickListener(MainApp a)
	{
		app = a;
	}
	
	@Override
	public void onClick(View v) 
	{
		AlphaAnimation alpha = new AlphaAnimation(0.2F, 1.0F);
    	alpha.setDuration(2000);//fade in over two seconds
    	v.startAnimation(alpha);
    	Bitmap screenshot = app.renderer.takeScreenshot();
		app.saveBitmap(screenshot);
		Toast.makeText(v.getContext().getApplicationContext(), "Image saved.",Toast.LENGTH_LONG).show();
		//inform the system of the new file
		File imageFile = new File(app.savedImagePath);
		if(AppConstants.sdkVersion >= 19)
		{
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(imageFile);
			mediaScanIntent.setData(contentUri);
			app.sendBroadcast(mediaScanIntent);
		}
		else
		{
   			//older versions: announce the whole external storage as remounted
			app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, 
				Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		} 
	}
}
