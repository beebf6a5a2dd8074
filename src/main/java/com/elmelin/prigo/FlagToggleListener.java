/*
 * Checkbox listener that writes each checked state straight into MainApp's sensorEnabled field.
 */
package com.elmelin.prigo;

import android.widget.CompoundButton;

class FlagToggleListener implements CompoundButton.OnCheckedChangeListener
{
	final MainApp app;
	
	FlagToggleListener(MainApp a)
	{
		app = a;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		app.sensorEnabled = isChecked;
	}
}
