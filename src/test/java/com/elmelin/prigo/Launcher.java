package com.elmelin.prigo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmelin.prigo.gl.StandInGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a tap on its icon would, lets it run a few seconds and prints what the screen
 * shows. The README's start command runs it; it asserts nothing, and the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		Host host = new Host(StandInGL.create());
		for (int i = 0; i < 30; i++) {
			host.idle(100);
			Thread.sleep(100);
		}
		System.out.println("Screen:");
		print(host.app.getWindow().getDecorView(), "  ");
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println("Song playing: " + host.player.isPlaying());
		System.out.println("Frames drawn: " + host.glThread.frames());
		host.glThread.finish();
	}

	private static void print(View view, String indent) {
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight() + text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
