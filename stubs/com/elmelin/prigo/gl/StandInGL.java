// Stand-in for the device's GPU behind GL10 (the GPU is not rebuilt here): it draws nothing.
// glGenTextures hands out new names; glClear with the glClearColor colour, and glColor4f, set the
// current colour; glReadPixels fills every pixel asked for with it. Every other call does nothing.
package com.elmelin.prigo.gl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class StandInGL implements InvocationHandler {
	private final float[] clearColour = new float[4];
	private final float[] colour = new float[4];
	private int lastName;

	public static GL10 create() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				new StandInGL());
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
		case "glGenTextures":
			int[] names = (int[]) args[1];
			for (int i = 0; i < (int) args[0]; i++)
				names[(int) args[2] + i] = ++lastName;
			break;
		case "glClearColor":
		case "glColor4f":
			float[] target = method.getName().equals("glClearColor") ? clearColour : colour;
			for (int i = 0; i < 4; i++)
				target[i] = (float) args[i];
			break;
		case "glClear":
			System.arraycopy(clearColour, 0, colour, 0, 4);
			break;
		case "glReadPixels":
			// Written by index, as GL does: the buffer's position stays where it was.
			ByteBuffer pixels = (ByteBuffer) args[6];
			int start = pixels.position();
			for (int p = 0; p < (int) args[2] * (int) args[3]; p++)
				for (int i = 0; i < 4; i++)
					pixels.put(start + p * 4 + i, (byte) Math.round(colour[i] * 255));
			break;
		}
		return null;
	}
}
