/*
 * Checkbox listener that passes each checked state to the renderer's setLighting, which takes
 * effect at the start of the next frame.
 */
package com.elmelin.prigo;

import android.widget.CompoundButton;

class LightingListener implements CompoundButton.OnCheckedChangeListener
{
	final MainApp app;
	
	LightingListener(MainApp a)
	{
		app = a;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		app.renderer.setLighting(isChecked);
	}
}
