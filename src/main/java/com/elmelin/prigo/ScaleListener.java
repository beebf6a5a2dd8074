package com.elmelin.prigo;

import android.view.ScaleGestureDetector;

class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
{
	final MainApp app;
	
	ScaleListener(MainApp a)
	{
		app = a;
	}
	
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) 
	{
		// Each pinch counts its own factor; MainApp hands it to the renderer on ACTION_UP.
		app.scaleFactor = 1f;
		return true;
	}
	
	@Override
	public boolean onScale(ScaleGestureDetector detector) 
	{
		app.scaleFactor *= detector.getScaleFactor();
		return true;
	}
}
