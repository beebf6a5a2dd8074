/*
 * Checks MainApp end to end through Host. Each test launches the app with a GL10 proxy that
 * records every call in calls before forwarding it to a StandInGL, then asserts on that call
 * stream, on the renderer's fields, and on views, toasts, broadcasts and saved files. Because the
 * GL thread appends while the test reads, tests wait on frame counts and clear the list between
 * frames so that whole frames lie between clears. The pick helper answers a long press the way the
 * system would, through StorageClientFragment, and model finds a model by its type string.
 */
package com.elmelin.prigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;

import com.elmelin.prigo.gl.StandInGL;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class MainAppTest {
	/** The GL calls drawn, each with its argument where it takes one. */
	private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
	private Host host;
	private EarthRenderer renderer;

	@Before
	public void launch() {
		// Made fresh for each test, so texture names and colours start anew.
		GL10 standIn = StandInGL.create();
		host = new Host((GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					// A one-argument call is recorded with its argument, as "glClear 17664"; any
					// other call is recorded by its name only.
					calls.add(method.getName() + (args != null && args.length == 1 ? " " + args[0] : ""));
					return method.invoke(standIn, args);
				}));
		renderer = host.app.renderer;
	}

	@After
	public void stop() throws InterruptedException {
		// Joins the GL thread, so no renderer calls run after the test ends.
		host.glThread.finish();
	}

	@Test
	public void launchShowsThePanelOverTheGLViewAsksForStorageAndPlaysTheSong() {
		Window window = host.app.getWindow();
		assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
		int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		// Masking checks that both flags are set, whatever other flags the window carries.
		assertEquals(flags, window.getAttributes().flags & flags);
		assertTrue(host.glView instanceof GLSurfaceView);
		assertEquals(window.getDecorView().getWidth(), host.glView.getWidth());
		// The panel is the Sensor box's grandparent; the banner is the second child of its first
		// child.
		ViewGroup panel = (ViewGroup) host.view("Sensor").getParent().getParent();
		View banner = ((ViewGroup) panel.getChildAt(0)).getChildAt(1);
		assertTrue(banner instanceof AdView);
		assertEquals(-90, banner.getRotation(), 0);
		assertTrue(host.view("Sensor") instanceof CheckBox);
		assertTrue(host.view("Light") instanceof CheckBox);
		assertTrue(host.view("SAVE IT").isShown());
		assertEquals("To continue, long press on any object.", ShadowToast.getTextOfLatestToast());
		// The first activity started for a result is the platform's permission request.
		Intent permissions = shadowOf(host.app).getNextStartedActivityForResult().intent;
		assertTrue(Arrays.asList(permissions.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
				.contains("android.permission.WRITE_EXTERNAL_STORAGE"));
		assertTrue(host.player.isPlaying());
		assertTrue(host.player.isLooping());
	}

	@Test
	public void everyFrameDrawsTheModelsAndTheirMirrorOverTheGroundAsTheSpinAdvances() throws Exception {
		List<String> types = new ArrayList<>();
		// The list is read as Object, hence the casts.
		for (Object model : renderer.models)
			types.add(((Model) model).type);
		assertEquals(Arrays.asList("010", "001", "101", "011", "012"), types);
		// The first wait lets the frame in progress end; the two after the clear then hold at
		// least one whole frame between two clears.
		host.awaitFrames(1);
		float spin = renderer.spin;
		calls.clear();
		host.awaitFrames(2);
		List<String> frame = new ArrayList<>(calls);
		// One whole frame: from a frame's first call, its clear, to the next frame's.
		frame = frame.subList(frame.indexOf("glClear 17664") + 1, frame.size());
		frame = frame.subList(0, frame.indexOf("glClear 17664"));
		// Twice (models and mirror): two spheres of 20 strips, a box of 6 faces, two frames of 6
		// faces; then the ground twice (stencil and blended).
		assertEquals(2 * (20 + 20 + 6 + 6 + 6) + 2, Collections.frequency(frame, "glDrawArrays"));
		assertTrue(renderer.spin > spin);
	}

	@Test
	public void longPressedModelsWearTheImagesPickedOnTheNextFrame() throws Exception {
		// Kept to show that picks leave other models' bitmaps as they are.
		Bitmap cloud = model("001").texture;
		// The camera starts on the side of the nearer frame.
		pick(Activity.RESULT_OK, image(Color.RED));
		Model frame = renderer.selected;
		assertEquals("011", frame.type);
		// The 600 by 400 picked image ends up as a 512 by 512 texture.
		assertFilled(Color.RED, frame.texture);
		assertEquals(6 * 3, ((Segment) frame.children.get(0)).vertices.capacity());
		assertPickedFlatAndOldTexturesFreed();
		// From the far side of the orbit the earth is the nearest.
		host.view("Sensor").performClick();
		// By the formula the sensor test checks, y = 79 moves the angle to pi/180 + 790/(80 pi),
		// about 3.16 rad, roughly half a turn.
		host.accelerate(5, 79);
		pick(Activity.RESULT_OK, image(Color.BLUE));
		assertEquals("010", renderer.selected.type);
		assertFilled(Color.BLUE, renderer.selected.texture);
		// The earlier pick stays on the frame.
		assertFilled(Color.RED, frame.texture);
		assertSame(cloud, model("001").texture);
		assertPickedFlatAndOldTexturesFreed();
	}

	@Test
	public void dragTurnsTheViewWithTheFinger() {
		// The first move past the slop turns by its whole distance, the next by its step.
		host.drag(160, 200, 220, 240, 250, 260);
		// The first move gives dx 60, dy 40 and the next dx 30, dy 20: yaw falls by 90/20 to -4.5
		// and tilt rises from 12 by 60/20 to 15, at 20 pixels per unit.
		assertEquals(-(60 + 30) / 20f, renderer.yaw, 1e-4);
		assertEquals(12 + (40 + 20) / 20f, renderer.tilt, 1e-4);
	}

	@Test
	public void pinchDividesTheOrbitRadiusByItsFactorWhenTheFingersLift() {
		// The pinch begins once its span has moved past the slop, at 215, and doubles from there.
		host.pinch(180, 215, 430);
		assertEquals(40 / 2f, renderer.radius, 1e-3);
	}

	@Test
	public void doubleTapResetsTheCamera() {
		host.drag(160, 200, 220, 240);
		host.pinch(180, 215, 430);
		// After a drag and a pinch have changed the camera, one double tap puts yaw, tilt, radius
		// and camZ back to their starting values.
		host.doubleTap(100, 300);
		assertEquals(0, renderer.yaw, 0);
		assertEquals(12, renderer.tilt, 0);
		assertEquals(40, renderer.radius, 0);
		assertEquals(40, renderer.camZ, 0);
	}

	@Test
	public void saveItWritesTheFrameAsAJpegAndTellsTheMediaScanner() throws Exception {
		// The device turns: the frame saved has the surface's new size.
		host.resurface(host.glView.getHeight(), host.glView.getWidth());
		View save = host.view("SAVE IT");
		save.performClick();
		assertTrue(save.getAnimation() instanceof AlphaAnimation);
		// Exactly one file shows that one click saves one image.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "Prigo Images").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("IMG_\\d{8}_\\d{6}\\.JPG"));
		BitmapFactory.Options size = new BitmapFactory.Options();
		// Reads only the size and MIME type, without decoding pixels.
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(saved[0].getPath(), size);
		assertEquals("image/jpeg", size.outMimeType);
		// The image's width is the old height, so the frame was taken at the surface's new size.
		assertEquals(host.glView.getHeight(), size.outWidth);
		assertEquals(host.glView.getWidth(), size.outHeight);
		assertEquals("Image saved.", ShadowToast.getTextOfLatestToast());
		List<Intent> broadcasts = shadowOf(host.app.getApplication()).getBroadcastIntents();
		// The scan request is the latest broadcast.
		Intent scan = broadcasts.get(broadcasts.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(saved[0]), scan.getData());
	}

	@Test
	public void lightTurnsGlLightingOnAndOffFromTheNextFrame() throws Exception {
		View light = host.view("Light");
		// Each click toggles lighting, so the first expects enabling and the second disabling;
		// neither pair of frames may carry the opposite call.
		for (String expected : new String[] { "glEnable 2896", "glDisable 2896" }) {
			light.performClick();
			// One frame lets the click reach the renderer before the list is cleared.
			host.awaitFrames(1);
			calls.clear();
			host.awaitFrames(2);
			assertTrue(calls.contains(expected));
			assertFalse(calls.contains(expected.startsWith("glEnable") ? "glDisable 2896" : "glEnable 2896"));
		}
	}

	@Test
	public void sensorBoxLetsTheAccelerometerPanTheCamera() {
		host.accelerate(5, 2);
		// With the Sensor box unchecked, readings leave the camera where it was.
		assertEquals(40, renderer.camZ, 0);
		host.view("Sensor").performClick();
		// y pans along the orbit ten times over; x lifts the camera.
		host.accelerate(5, 2);
		// y = 2 gives 20, so the angle is pi/180 + 20/(80 pi), about 0.097 rad; camY, which starts
		// at 2, rises by x to 7.
		assertEquals(Math.PI / 180 + 20 / (80 * Math.PI), renderer.angle, 1e-6);
		assertEquals(2 + 5, renderer.camY, 1e-6);
	}

	@Test
	public void backStopsTheSongAndClosesWhilePauseAndResumeReleaseAndRetakeTheAccelerometer() {
		host.controller.pause();
		// The app itself is the sensor listener: pause removes it and resume adds it back.
		assertFalse(shadowOf(host.sensors).hasListener(host.app));
		host.controller.resume();
		assertTrue(shadowOf(host.sensors).hasListener(host.app));
		// Back is pressed as a key down followed by a key up.
		host.app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(host.player).getState());
		assertTrue(host.app.isFinishing());
	}

	@Test
	public void aCancelledPickOrAnUnreadableImageChangesNothing() throws Exception {
		// Kept to show that none of the three failed picks below replaces it.
		Bitmap frame = model("011").texture;
		pick(Activity.RESULT_CANCELED, null);
		// A .png name with text inside, then a file that does not exist.
		File text = new File(host.app.getCacheDir(), "note.png");
		try (FileOutputStream out = new FileOutputStream(text)) {
			out.write("not an image".getBytes());
		}
		pick(Activity.RESULT_OK, Uri.fromFile(text));
		pick(Activity.RESULT_OK, Uri.fromFile(new File(host.app.getCacheDir(), "missing.png")));
		assertSame(frame, model("011").texture);
	}

	@Test
	public void aLongPressWithinTheTopTenPixelsOpensNothing() {
		host.longPress(160, 10);
		// null means no picker request was started; draining the queue also consumes the
		// permission request.
		assertNull(host.pickerRequest());
	}

	@Test
	public void smallDragStepsAndDragsFromTheTopTurnNothing() {
		host.drag(160, 60, 220, 120);
		assertEquals(0, renderer.yaw, 0);
		// Moves of dx 40, then dx 10 dy 10, then back by 10: only the first, whole move past the
		// slop turns, by -40/20 = -2, and tilt keeps 12.
		host.drag(160, 200, 200, 200, 210, 210, 200, 200);
		assertEquals(-40 / 20f, renderer.yaw, 1e-4);
		assertEquals(12, renderer.tilt, 0);
	}

	@Test
	public void setZoomIgnoresOneAndARepeatAndKeepsTheRadiusWithin15To150() {
		// A factor of 1 is ignored; the repeated 2 is ignored too, so the radius goes 40 to 20
		// rather than to 10. Then 20/4 = 5 is raised to 15, and 15/0.05 = 300 is cut to 150.
		renderer.setZoom(1);
		assertEquals(40, renderer.radius, 0);
		renderer.setZoom(2);
		renderer.setZoom(2);
		assertEquals(20, renderer.radius, 0);
		renderer.setZoom(4);
		assertEquals(15, renderer.radius, 0);
		renderer.setZoom(0.05f);
		assertEquals(150, renderer.radius, 0);
	}

	@Test
	public void accelerometerReadingsWithXBelow3AndYAbove3AreDropped() {
		host.view("Sensor").performClick();
		// x 2.9 below 3 with y 3.1 above 3 is dropped; y of exactly 3 is kept, adding 2.9 to camY.
		host.accelerate(2.9f, 3.1f);
		assertEquals(2, renderer.camY, 0);
		host.accelerate(2.9f, 3);
		assertEquals(2 + 2.9f, renderer.camY, 1e-6);
	}

	@Test
	public void scaleBitmapDividesSidesOver320ByAnIntegerFactor() throws Exception {
		// Reached by reflection because it is private.
		Method scale = EarthRenderer.class.getDeclaredMethod("scaleBitmap", Bitmap.class);
		scale.setAccessible(true);
		// Each row gives the input width and height, then the expected ones: 1000 over 320
		// truncates to 3, so 1000x500 becomes 333x166; 640 gives 2; 320 gives 1 and leaves the
		// size unchanged.
		int[][] sizes = { { 1000, 500, 333, 166 }, { 640, 100, 320, 50 }, { 320, 200, 320, 200 } };
		for (int[] size : sizes) {
			Bitmap scaled = (Bitmap) scale.invoke(renderer, Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888));
			assertEquals(size[2], scaled.getWidth());
			assertEquals(size[3], scaled.getHeight());
		}
	}

	@Test
	public void powerSquaresItsWayThroughTheExponentsBits() {
		assertEquals(243, MathUtil.power(3, 5));
		assertEquals(1, MathUtil.power(3, 0));
		// 2 to the 31 overflows int arithmetic and wraps to Integer.MIN_VALUE.
		assertEquals(Integer.MIN_VALUE, MathUtil.power(2, 31));
	}

	/**
	 * Linear search; returns null when no type matches.
	 */
	private Model model(String type) {
		for (Object model : renderer.models)
			if (((Model) model).type.equals(type))
				return (Model) model;
		return null;
	}

	/** Long press at the screen's centre, then the picker's answer through StorageClientFragment. */
	private void pick(int result, Uri image) throws Exception {
		// As the other tests do: a frame drawn first, so the surface's own texture uploads come before the clear.
		host.awaitFrames(1);
		calls.clear();
		// At the screen's centre.
		host.longPress(160, 235);
		ShadowActivity.IntentForResult request = host.pickerRequest();
		assertEquals(StorageClientFragment.class.getName(), request.intent.getComponent().getClassName());
		// Built from the request's own intent, as a real launch would be.
		StorageClientFragment storage = Robolectric.buildActivity(StorageClientFragment.class, request.intent).setup().get();
		Intent open = shadowOf(storage).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
		assertTrue(open.hasCategory(Intent.CATEGORY_OPENABLE));
		assertEquals("image/*", open.getType());
		// A null image gives a null data intent, as a cancelled pick does.
		shadowOf(storage).receiveResult(open, result, image == null ? null : new Intent().setData(image));
		assertTrue(storage.isFinishing());
		assertEquals(result, shadowOf(storage).getResultCode());
		// Returns the fragment's result to the app under the original request.
		shadowOf(host.app).receiveResult(request.intent, result, shadowOf(storage).getResultIntent());
		// Two frames, so the picked texture has been applied on the GL thread before any
		// assertion.
		host.awaitFrames(2);
	}

	/** Since the pick: texturing is turned off as a capability, and each new texture name replaces a freed one. */
	private void assertPickedFlatAndOldTexturesFreed() {
		// A copy taken under the list's lock: the GL thread goes on adding while the test reads.
		List<String> drawn = new ArrayList<>(calls);
		assertFalse(drawn.contains("glDisableClientState " + GL10.GL_TEXTURE_2D));
		// Equal counts mean each glGenTextures since the pick is matched by a glDeleteTextures.
		assertEquals(Collections.frequency(drawn, "glGenTextures"), Collections.frequency(drawn, "glDeleteTextures"));
	}

	private Uri image(int colour) throws Exception {
		// Neither side is square or 512, so the 512 by 512 result shows a resize.
		Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		File file = File.createTempFile("picked", ".png", host.app.getCacheDir());
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(file);
	}

	private static void assertFilled(int colour, Bitmap texture) {
		// Checks only the size and the centre pixel.
		assertEquals(512, texture.getWidth());
		assertEquals(512, texture.getHeight());
		assertEquals(colour, texture.getPixel(256, 256));
	}
}
