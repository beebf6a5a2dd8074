/*
 * Builds a sphere from triangle strips that each run from pole to pole, with detail chosen by
 * kind, and draws it with one texture or a flat colour. The constructor computes every strip once
 * into float arrays and direct buffers kept in parallel lists. draw replays the strips.
 * uploadTexture replaces the single texture name that draw binds and turns texturing on.
 */
package com.elmelin.prigo;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class Sphere extends Model {

	/**
	 * These four lists are indexed by strip number; the float arrays are kept so draw can read
	 * each strip's vertex count.
	 */
	private final List vertexBuffers = new ArrayList();
	private final List vertexArrays = new ArrayList();
	private final List texCoordBuffers = new ArrayList();
	private final List texCoordArrays = new ArrayList();
	private final int segmentCount;
	/**
	 * Texture name; 0 until uploadTexture generates one.
	 */
	private final int[] textureIds3 = new int[1];

	public Sphere(float x, float y, float z, int kind, float radius, String type_) {
		super(x, y, z);
		type = type_;

		// SphereLOD normalized between 1 and 5
		kind = Math.max(1, Math.min(5, kind));

		// calculate the division of the sphere
		segmentCount = MathUtil.power(2, kind - 1) * 5;
		// Vertices per strip. Reading power as a to the b, kind 3 gives 20 strips of 24 vertices.
		int l = MathUtil.power(2, kind) * 3;

		// angles for sphere segments
		double phiStep = (2 * Math.PI / 3) / MathUtil.power(2, kind);
		// With kind 3, phiStep is 15 degrees and thetaStep 18 degrees. The loop takes l/2 passes,
		// and l/2 times phiStep is always pi, so each strip descends from phi = pi/2 to -pi/2.
		double thetaStep = (2 * Math.PI) / segmentCount;

		for (int k = 0; k < segmentCount; k++) {

			float[] vertexArray = new float[l * 3];
			float[] texArray = new float[l * 2];
			int i = 0, j = 0;
			double phi = Math.PI / 2.0;
			double theta = thetaStep * k;
			// Each pass emits a vertex at (phi, theta), then one a row lower at theta minus half a
			// step, then moves theta a full step on, a net half step per pass.
			for (int q = 0; q < l; q += 2) {
				double py = radius * Math.sin(phi);
				double xzRadius = radius * Math.cos(phi);
				double pz = xzRadius * Math.sin(theta);
				double px = xzRadius * Math.cos(theta);
				vertexArray[i++] = (float) px;
				vertexArray[i++] = (float) py;
				vertexArray[i++] = (float) pz;
				// u falls from 1 as theta grows; v is 0 at phi = pi/2 and 1 at phi = -pi/2, so the
				// bitmap's top row wraps the north pole.
				texArray[j++] = (float) (1.0 - (theta / (Math.PI * 2.0)));
				texArray[j++] = (float) (1.0 - (((Math.PI / 2) + phi) / Math.PI));
				phi -= phiStep;
				theta -= thetaStep / 2;
				py = radius * Math.sin(phi);
				xzRadius = radius * Math.cos(phi);
				pz = (float) (xzRadius * Math.sin(theta));
				px = (float) (xzRadius * Math.cos(theta));
				vertexArray[i++] = (float) px;
				vertexArray[i++] = (float) py;
				vertexArray[i++] = (float) pz;
				texArray[j++] = (float) (1.0 - (theta / (Math.PI * 2.0)));
				texArray[j++] = (float) (1.0 - (((Math.PI / 2) + phi) / Math.PI));
				theta += thetaStep;
			}
			// new vertex array object
			vertexArrays.add(vertexArray);

			// vertices of the sphere				
			ByteBuffer vertByteBuf = ByteBuffer.allocateDirect(java.lang.Float.SIZE * 3 * l);
			vertByteBuf.order(ByteOrder.nativeOrder());
			FloatBuffer vertFloatBuff = vertByteBuf.asFloatBuffer();
			// Fills from the stored array and rewinds so GL reads from the first vertex.
			vertFloatBuff.put((float[]) vertexArrays.get(k));
			vertFloatBuff.position(0);
			vertexBuffers.add(vertFloatBuff);

			// new texture array
			texCoordArrays.add(texArray);

			// texture coordinates of the sphere			
			ByteBuffer tcBuff = ByteBuffer.allocateDirect(java.lang.Float.SIZE * 2 * l);
			tcBuff.order(ByteOrder.nativeOrder());
			FloatBuffer tcFloatBuff = tcBuff.asFloatBuffer();
			tcFloatBuff.put((float[]) texCoordArrays.get(k));
			tcFloatBuff.position(0);
			texCoordBuffers.add(tcFloatBuff);			
		}

	}

	@Override
	public void draw(GL10 gl, int kind, float rotY, boolean wireframe) {
		gl.glPushMatrix();
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		// With texturing off, the strips take the flat color set below.
		if(wireframe){
			// Colour mode also drops the texture-coordinate array and picks green or blue from
			// type.
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			if(type == "sphere1")
				gl.glColor4f(AppConstants.greenColor[0], AppConstants.greenColor[1], AppConstants.greenColor[2], 0);
			else
				gl.glColor4f(AppConstants.blueColor[0], AppConstants.blueColor[1], AppConstants.blueColor[2], 0);
		}else{
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds3[0]);
		}
		// When this test passes, rotating before the translate swings the position around the y
		// axis; the rotation after the translate spins the sphere in place.
		if (type == "Sphere2")
			gl.glRotatef(rotY * 10, 0, -1, 0);
		gl.glTranslatef(posX, posY, posZ);
		gl.glRotatef(rotY * 10, 0, -1, 0);

		// Clockwise front faces, unlike the counter-clockwise Cube and Frame.
		gl.glFrontFace(GL10.GL_CW);
		for (int k = 0; k < segmentCount; k++) {
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, (Buffer) vertexBuffers.get(k));
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, (Buffer) texCoordBuffers.get(k));
			// 3 floats per vertex, so each strip draws l vertices.
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, ((float[]) vertexArrays.get(k)).length / 3);
		}
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glPopMatrix();
	}

	public void uploadTexture(GL10 gl, Bitmap tex, boolean isDynamic) {
		if (isDynamic) {
			recycleIfOld(texture);
			texture = tex.copy(AppConstants.bitmapConfig, true);
		}
		// The old name is deleted before a new one is made; on the first call it is 0, which
		// glDeleteTextures ignores.
		gl.glDeleteTextures(1, textureIds3, 0);
		gl.glGenTextures(1, textureIds3, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds3[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		// Re-enables the texturing that a colour-mode draw leaves off.
		gl.glEnable(GL10.GL_TEXTURE_2D);
		// Uploads tex itself, not the stored copy.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, tex, 0);
	}
}
