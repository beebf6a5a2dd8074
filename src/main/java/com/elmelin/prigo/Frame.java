/*
 * Draws a model as a closed box built by stretching one unit square six ways, and rebuilds the
 * child segment that carries its bitmap. The constructor sets up the shared square. setBitmap
 * clears the children list and adds one new segment built from the given bitmap. draw positions
 * the box and binds the same texture name on every side.
 */
package com.elmelin.prigo;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Frame extends Model {
	
	private FloatBuffer vertexBuffer;
	/**
	 * Scale passed to drawQuad when setBitmap builds the segment.
	 */
	protected float scaleX = 1f, scaleY = 1f;
	private float baseSize = 1.0f;	

	public Frame(float x, float y, float z, String type_) {		
		super(x, y, z);
		type = type_;

		// Unit square from -1 to 1 in x and y, in strip order; draw scales it per face instead of
		// storing six vertex sets.
		float[] vertexArray = {-baseSize, -baseSize, 0.0f,
							baseSize, -baseSize, 0.0f,
							-baseSize, baseSize, 0.0f,
							baseSize, baseSize, 0.0f};

		ByteBuffer vBuff = ByteBuffer.allocateDirect(vertexArray.length * 4);
		vBuff.order(ByteOrder.nativeOrder());
		vertexBuffer = vBuff.asFloatBuffer();
		vertexBuffer.put(vertexArray);
		vertexBuffer.position(0);
	}

	// replace the frame's segment with one built from the bitmap
	public void setBitmap(Bitmap tex, boolean isDynamic) {
		// Only a dynamic bitmap is copied into texture, after recycling the previous copy; the
		// segment is built from tex either way.
		if (isDynamic == true) {
			recycleIfOld(texture);
			texture = tex.copy(AppConstants.bitmapConfig, true);
		}

		// Clearing first stops repeated calls from stacking segments.
		if (children.size() > 0) {
			children.clear();
		}
		float[] pos = { 0, 0, 0 };
		Segment s = new Segment(loadTexture(tex), pos[0], pos[1], pos[2]);
		drawQuad(s, scaleX, scaleY);
		children.add(s);
	}
	
	// draw the frame with the children
	@Override
	public void draw(GL10 gl, int kind, float rotAngle, boolean wireframe) {

		gl.glPushMatrix();
		// The doubled angle turns about the negative y axis before the translate, so the frame's
		// position swings around the origin.
		gl.glRotatef(rotAngle * 2, 0, -1, 0);
		gl.glTranslatef(posX, posY, posZ);
		
		// Types 011 and 012 tilt the frame 30 degrees either way about its own vertical axis;
		// applied after the translate, the tilt does not move it.
		if(type.equals("011"))
			gl.glRotatef(-30f, 0, 1, 0);
		else if(type.equals("012"))
			gl.glRotatef(30f, 0, 1, 0);
		
		gl.glFrontFace(GL10.GL_CCW);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		// These locals shadow the field and act as half-extents: 0.4 wide, 3 tall, 5 deep.
		float baseSize = 0.4f, longLength = 3f, sideLength = 5f;
		
		// Front
		gl.glPushMatrix();
		// Front and back become 0.8 by 6 at z = ±5. The sides, moved out 0.4 and scaled 5 by 3,
		// span z from -5 to 5. Top and bottom sit at y = ±3 and span 0.8 by 10. Together they
		// close a 0.8 by 6 by 10 box.
		gl.glTranslatef(0.0f, 0.0f, sideLength);
		gl.glScalef(baseSize, longLength, 1.0f);		
		// This flag turns texturing off and fills each face with cyan at zero alpha.
		if(wireframe){
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glColor4f(AppConstants.cyanColor[0], AppConstants.cyanColor[1], AppConstants.cyanColor[2], 0);
		}else{
			// Every face binds textureIds[0], so all six sides share one image.
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
		}		
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glPopMatrix();

		// Right
		gl.glPushMatrix();
		gl.glRotatef(270.0f, 0, 1, 0);
		gl.glTranslatef(0.0f, 0.0f, baseSize);
		gl.glScalef(sideLength, longLength, 1.0f);
		if(wireframe){
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glColor4f(AppConstants.cyanColor[0], AppConstants.cyanColor[1], AppConstants.cyanColor[2], 0);
		}else{
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
		}		
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glPopMatrix();

		// Back
		gl.glPushMatrix();
		gl.glRotatef(180.0f, 0, 1, 0);
		gl.glTranslatef(0.0f, 0.0f, sideLength);
		gl.glScalef(baseSize, longLength, 1.0f);
		if(wireframe){
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glColor4f(AppConstants.cyanColor[0], AppConstants.cyanColor[1], AppConstants.cyanColor[2], 0);
		}else{
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
		}		
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glPopMatrix();

		// Left
		gl.glPushMatrix();
		gl.glRotatef(90.0f, 0, 1, 0);
		gl.glTranslatef(0.0f, 0.0f, baseSize);
		gl.glScalef(sideLength, longLength, 1.0f);
		if(wireframe){
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glColor4f(AppConstants.cyanColor[0], AppConstants.cyanColor[1], AppConstants.cyanColor[2], 0);
		}else{
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
		}		
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glPopMatrix();

		// Top
		gl.glPushMatrix();
		gl.glRotatef(270.0f, 1, 0, 0);
		gl.glTranslatef(0.0f, 0.0f, longLength);
		gl.glScalef(baseSize, sideLength, 1.0f);
		if(wireframe){
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glColor4f(AppConstants.cyanColor[0], AppConstants.cyanColor[1], AppConstants.cyanColor[2], 0);
		}else{
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
		}		
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glPopMatrix();		

		// Bottom
		gl.glPushMatrix();
		gl.glRotatef(90.0f, 1, 0, 0);
		gl.glTranslatef(0.0f, 0.0f, longLength);
		gl.glScalef(baseSize, sideLength, 1.0f);
		if(wireframe){
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glColor4f(AppConstants.cyanColor[0], AppConstants.cyanColor[1], AppConstants.cyanColor[2], 0);
		}else{
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
		}		
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glPopMatrix();

		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glPopMatrix();
	}
}
