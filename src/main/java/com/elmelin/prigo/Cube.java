/*
 * Renders a cube as six copies of one flat square, each turned and pushed out to its own face,
 * with one GL texture per face. The constructor fills shared vertex and texture-coordinate buffers
 * once, and draw walks them four vertices per face. uploadBitmap fills the face textures and must
 * run on the GL thread before a textured draw, because its first call creates the six texture
 * names that draw binds.
 */
package com.elmelin.prigo;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Cube extends Model {

	private FloatBuffer vertexBuffer;
	private FloatBuffer texCoordBuffer;
	/**
	 * GL texture names, one per face in draw order: front, right, back, left, top, bottom.
	 */
	private int[] textureIds2 = new int[6];
	private int faceCount = 6;
	/**
	 * Per-face bitmap copies held by this cube; uploadBitmap hands a slot's old copy to
	 * recycleIfOld before replacing it.
	 */
	public Bitmap[] bitmaps = new Bitmap[6];
	/**
	 * Each face plane sits distance units from the centre; size is the edge length, so each face
	 * spans -3 to 3 on both axes.
	 */
	private float distance = 4f, size = 6f;
	/**
	 * Ring slot of the last face replaced; starting at -1 makes the first replacement land on slot
	 * 0.
	 */
	private int currentIndex = -1;
	private boolean texturesGenerated = false;

	public Cube(float x, float y, float z) {
		super(x, y, z);
		type = "101";

		// 6 faces times 12 floats (four xyz corners) times 4 bytes gives 288 bytes; native order
		// lets GL read the floats directly.
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(faceCount * 48);
		byteBuf.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuf.asFloatBuffer();
		
		float f1 = -size / 2.0f;
		float f2 = -f1;
		float f3 = size / 2.0f;
		float f4 = -f3;
				
		// Corners in triangle-strip order in the z = 0 plane: (-3,-3), (3,-3), (-3,3), (3,3).
		float vertexArray[] = {
			f1, f4, 0.0f, f2, f4, 0.0f,
			f1, f3, 0.0f, f2, f3, 0.0f };

		// Each face gets its own copy, so face n starts at vertex offset 4n (0, 4, 8 and so on up
		// to 20).
		for(int i=0; i < faceCount; i++)
			vertexBuffer.put(vertexArray);

		vertexBuffer.position(0);

		// v is 1 on the bottom edge and 0 on the top, so the bitmap's top row lands at the top of
		// each face.
		float texCoordArray[] = { 0.0f, 1.0f, 1.0f, 1.0f,
				0.0f, 0.0f, 1.0f, 0.0f };

		ByteBuffer byteBuf2 = ByteBuffer.allocateDirect(4
				* texCoordArray.length * faceCount);
		byteBuf2.order(ByteOrder.nativeOrder());
		texCoordBuffer = byteBuf2.asFloatBuffer();
		for(int i=0; i < faceCount; i++)
			texCoordBuffer.put(texCoordArray);

		texCoordBuffer.position(0);
	}

	// Draws a cube.
	@Override
	public void draw(GL10 gl, int orientation, float xrot, boolean generateColor) {
		gl.glPushMatrix();
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// Spins the whole cube xrot degrees about the diagonal through opposite corners.
		gl.glRotatef(xrot, 1, 1, 1);

		gl.glFrontFace(GL10.GL_CCW);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);

		// Front
		gl.glPushMatrix();
		// Each face pushes, turns the shared square to its side and moves it out along the turned
		// z axis; the pop keeps that turn from reaching the next face.
		gl.glTranslatef(0.0f, 0.0f, distance);
		// Colour mode paints magenta with zero alpha; draw never turns texturing back on, so later
		// textured drawing depends on a caller enabling it again.
		if(generateColor == true){
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glColor4f(AppConstants.magentaColor[0], AppConstants.magentaColor[1], AppConstants.magentaColor[2], 0);
		}else{
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds2[0]);			
		}
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glPopMatrix();

		// Right
		gl.glPushMatrix();
		gl.glRotatef(270.0f, 0, 1, 0);
		gl.glTranslatef(0.0f, 0.0f, distance);
		if(generateColor == true){
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glColor4f(AppConstants.magentaColor[0], AppConstants.magentaColor[1], AppConstants.magentaColor[2], 0f);
		}else{
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds2[1]);
		}
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 4, 4);
		gl.glPopMatrix();

		// Back
		gl.glPushMatrix();
		gl.glRotatef(180.0f, 0, 1, 0);
		gl.glTranslatef(0.0f, 0.0f, distance);
		if (generateColor == true) {
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glColor4f(AppConstants.magentaColor[0], AppConstants.magentaColor[1], AppConstants.magentaColor[2], 0f);
		} else {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds2[2]);
		}
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 8, 4);
		gl.glPopMatrix();

		// Left
		gl.glPushMatrix();
		gl.glRotatef(90.0f, 0, 1, 0);
		gl.glTranslatef(0.0f, 0.0f, distance);
		if(generateColor == true){
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glColor4f(AppConstants.magentaColor[0], AppConstants.magentaColor[1], AppConstants.magentaColor[2], 0f);
		}else{
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds2[3]);
		}
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 12, 4);
		gl.glPopMatrix();

		// Top
		gl.glPushMatrix();
		gl.glRotatef(270.0f, 1, 0, 0);
		gl.glTranslatef(0.0f, 0.0f, distance);
		if(generateColor == true){
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glColor4f(AppConstants.magentaColor[0], AppConstants.magentaColor[1], AppConstants.magentaColor[2], 0f);
		}else{
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds2[4]);
		}
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 16, 4);
		gl.glPopMatrix();

		// Bottom
		gl.glPushMatrix();
		gl.glRotatef(90.0f, 1, 0, 0);
		gl.glTranslatef(0.0f, 0.0f, distance);
		if(generateColor == true){
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glColor4f(AppConstants.magentaColor[0], AppConstants.magentaColor[1], AppConstants.magentaColor[2], 0f);
		}else{
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds2[5]);
		}
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 20, 4);
		gl.glPopMatrix();

		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glPopMatrix();
	}

	public void uploadBitmap(GL10 gl, Bitmap tex, boolean regenerate, int textureid) {
		if(texturesGenerated == false){
			gl.glGenTextures(faceCount, textureIds2, 0);
			texturesGenerated = true;
		}
		if (regenerate == true) {
			// A seventh regenerating call wraps the ring back and overwrites slot 0.
			currentIndex++;
			if (currentIndex == 6)
				currentIndex = 0;

			recycleIfOld(bitmaps[currentIndex]);			
			// The mutable copy, not tex, is what gets stored and uploaded.
			bitmaps[currentIndex] = tex.copy(AppConstants.bitmapConfig, true);

			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds2[currentIndex]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmaps[currentIndex], 0);
		} else {			
			// Here tex is ignored: the copy already in bitmaps[textureid] is uploaded again, so
			// textureid must be 0 to 5 and that slot must have been filled by an earlier
			// regenerating call.
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds2[textureid]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmaps[textureid], 0);
		}
	}
}
