/*
 * Builds a launched app for tests and drives it with input. The constructor configures the shadow
 * media player and sensor manager before MainApp is set up, then starts a GLThreadStandIn over the
 * app's renderer at the GL view's laid-out size, so frames draw on a background thread while the
 * test thread advances the main looper. Touches are built as MotionEvents and sent through the
 * activity's dispatchTouchEvent. resurface replaces glThread, so callers must read that field
 * afresh rather than keep an old reference.
 */
package com.elmelin.prigo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.elmelin.prigo.gl.GLThreadStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Starts the app as its users do: MainApp launched through Robolectric on a device with an
 * accelerometer and a player that knows the song, and the GL-thread stand-in drawing its renderer.
 * Then touches it as a finger would.
 */
final class Host {
	final ActivityController<MainApp> controller;
	final MainApp app;
	final View glView;
	private final GL10 gl;
	GLThreadStandIn glThread;
	final SensorManager sensors;
	/**
	 * Set by the create listener, so it holds the last MediaPlayer created after that listener was
	 * installed, and is null until the app makes one.
	 */
	MediaPlayer player;

	Host(GL10 gl) {
		// Both hooks are set before setup so the player the app creates finds its source: every
		// source reports 500 ms long with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
		sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer exists before the activity is built, so getDefaultSensor finds it when
		// the app registers.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		controller = Robolectric.buildActivity(MainApp.class).setup();
		app = controller.get();
		glView = app.<ViewGroup>findViewById(R.id.main_layout).getChildAt(0);
		this.gl = gl;
		// Read after setup has laid the view out; the renderer receives this size through
		// onSurfaceChanged.
		glThread = new GLThreadStandIn(app.renderer, gl, glView.getWidth(), glView.getHeight());
		glThread.start();
	}

	/** The surface takes a new size, as when the device turns: the GL thread starts again with it. */
	void resurface(int width, int height) throws InterruptedException {
		// finish joins the old thread first, so two threads never call the renderer at once; the
		// new thread calls onSurfaceCreated again.
		glThread.finish();
		glThread = new GLThreadStandIn(app.renderer, gl, width, height);
		glThread.start();
	}

	void awaitFrames(int count) throws InterruptedException {
		// Counted from the current total, so a frame already in progress may be among those waited
		// for. There is no time limit: once the thread has stopped, the count no longer grows and
		// this loop does not end.
		int target = glThread.frames() + count;
		while (glThread.frames() < target)
			Thread.sleep(5);
	}

	View view(String text) {
		ArrayList<View> found = new ArrayList<>();
		app.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// The first match in the decor view's tree order; an empty result throws
		// IndexOutOfBoundsException.
		return found.get(0);
	}

	void accelerate(float x, float y) {
		// The event reaches the registered listeners before this returns, so callers can assert
		// right after it.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { x, y, 9.8f }).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
	}

	/** The next activity started for a result with the picker's request code, or null. */
	ShadowActivity.IntentForResult pickerRequest() {
		ShadowActivity.IntentForResult request;
		// Drains the queue of activities started for a result, so any others before the picker's,
		// such as the permission request, are consumed too.
		do
			request = shadowOf(app).getNextStartedActivityForResult();
		while (request != null && request.requestCode != 1337);
		return request;
	}

	void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** One finger: ACTION_DOWN at the first point, a move to each next one, then ACTION_UP. */
	void drag(float... points) {
		// Every event of the gesture shares this down time.
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, points[0], points[1]);
		// Points come as x,y pairs, at least one: drag(160, 200, 220, 240) sends a down at (160,
		// 200), one move to (220, 240) and an up there.
		for (int i = 2; i < points.length; i += 2)
			touch(down, MotionEvent.ACTION_MOVE, points[i], points[i + 1]);
		// The up repeats the last point, so lifting adds no movement.
		touch(down, MotionEvent.ACTION_UP, points[points.length - 2], points[points.length - 1]);
	}

	void doubleTap(float x, float y) {
		for (int tap = 0; tap < 2; tap++) {
			long down = SystemClock.uptimeMillis();
			touch(down, MotionEvent.ACTION_DOWN, x, y);
			touch(down, MotionEvent.ACTION_UP, x, y);
			// Advances the clock 100 ms between taps and runs any tap messages that fall due.
			idle(100);
		}
	}

	void longPress(float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, x, y);
		// Holds past the long-press and tap timeouts with a 100 ms margin, so the detector's
		// delayed long-press message runs while the finger is still down.
		idle(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100);
		touch(down, MotionEvent.ACTION_UP, x, y);
	}

	private void touch(long down, int action, float x, float y) {
		app.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** Two fingers on a vertical line through the screen's centre, their span going through spans. */
	void pinch(float... spans) {
		long down = SystemClock.uptimeMillis();
		pinch(down, MotionEvent.ACTION_DOWN, 1, spans[0]);
		// The second finger's pointer index 1 goes in the action's index bits.
		pinch(down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, spans[0]);
		// spans[0] is sent again as the first move, so pinch(180, 215, 430) moves through spans
		// 180, 180, 215, 430.
		for (float span : spans)
			pinch(down, MotionEvent.ACTION_MOVE, 2, span);
		float last = spans[spans.length - 1];
		// The second finger lifts before the first, both at the last span, so lifting changes no
		// span.
		pinch(down, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, last);
		pinch(down, MotionEvent.ACTION_UP, 1, last);
	}

	private void pinch(long down, int action, int fingers, float span) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = glView.getWidth() / 2f;
			// Pointer 0 sits span/2 above the centre and pointer 1 span/2 below, so their distance
			// is span: 430 puts them at height/2 - 215 and height/2 + 215.
			coords[i].y = glView.getHeight() / 2f + (i == 0 ? -span : span) / 2;
		}
		app.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
