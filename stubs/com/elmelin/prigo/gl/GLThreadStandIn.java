// Stand-in for GLSurfaceView's GL thread, which never runs without a device surface: it calls the
// renderer as that thread would, onSurfaceCreated, onSurfaceChanged with the view's size, then
// onDrawFrame over and over until stopped.
package com.elmelin.prigo.gl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.opengles.GL10;

public final class GLThreadStandIn extends Thread {
	private final GLSurfaceView.Renderer renderer;
	private final GL10 gl;
	private final int width, height;
	private volatile boolean running = true;
	private volatile int frames;

	public GLThreadStandIn(GLSurfaceView.Renderer renderer, GL10 gl, int width, int height) {
		super("GLThreadStandIn");
		this.renderer = renderer;
		this.gl = gl;
		this.width = width;
		this.height = height;
		setDaemon(true);
	}

	@Override
	public void run() {
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, width, height);
		while (running) {
			renderer.onDrawFrame(gl);
			frames++;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Frames drawn so far. */
	public int frames() {
		return frames;
	}

	/** Stops drawing and waits for the thread to end. */
	public void finish() throws InterruptedException {
		running = false;
		join();
	}
}
