package com.elmelin.prigo;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Base for the scene models. draw does nothing here, and posZ is what picking compares against the
 * camera.
 */
public class Model 
{
	/**
	 * One GL handle shared by all models; setGl must be called before loadTexture.
	 */
	public static GL10 gl;
	protected float posX,posY,posZ;//translation attributes for rotation
	public ArrayList children = new ArrayList();
	Bitmap texture; 
	int[] textureIds = new int[1];
	/**
	 * EarthRenderer picks which model gets a new texture by this label.
	 */
	public String type;//models are classified by label that combines geometry and texture size
	
	  public Model(float xPos, float yPos, float zPos) 
	  {
		posX=xPos;
		posY=yPos;
		posZ=zPos;
      }
	 
    public static void setGl(GL10 g)
    {
    	gl = g;
    }  
    
	public void recycleIfOld(Bitmap bitmap) 
	{
		if (bitmap != null && AppConstants.sdkVersion < 11) 
			bitmap.recycle();
	}
    
    public void draw(GL10 gl, int rows, float spin, boolean isPicking)
    {	
    }
    
	//create a set of buffers for the sides of a 3D model
	public void drawQuad(Segment segment, float w, float h)
	{
		// Two triangles form a w by h rectangle centred on the origin in the z = 0 plane.
		float vertices[] = new float[]
		{ -w/2,  h/2, 0,
	      -w/2, -h/2, 0,
	      w/2,  h/2, 0,
	      w/2,  -h/2, 0,
	      w/2,  h/2, 0,
	      -w/2, -h/2, 0 };

		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		FloatBuffer vertexBuffer = byteBuffer.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
		// the texture buffer
		float t[] = new float[]
		{0,0,
		0,1,
		1,0,
		1,1,
		1,0,
		0,1};
			
		byteBuffer = ByteBuffer.allocateDirect(t.length *4);
		byteBuffer.order(ByteOrder.nativeOrder());
		FloatBuffer texCoordBuffer = byteBuffer.asFloatBuffer();
		texCoordBuffer.put(t);
		texCoordBuffer.position(0);
		// the normal buffer
		float n[] = new float[18];
		for(int j=0; j <18; j+=3)
		{
			n[j] = 0;
			n[j+1] = 0;
			n[j+2] = 1;
		}
		byteBuffer = ByteBuffer.allocateDirect(n.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		FloatBuffer normalBuffer = byteBuffer.asFloatBuffer();
		normalBuffer.put(n);
		normalBuffer.position(0);

		// 18 floats at 3 per vertex give 6 vertices.
		segment.setBuffers(vertexBuffer, texCoordBuffer, normalBuffer, vertices.length/3);
	}
	
	//feed model geometry and corresponding texture to the OpenGL API
    public int loadTexture(Bitmap bitmap)
    {
		// Each call frees the texture it replaces and generates a new name into textureIds.
		gl.glDeleteTextures(1, textureIds, 0);
		gl.glGenTextures(1, textureIds, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
		// Nearest filtering when shrunk, linear when enlarged, without mipmaps.
		gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		return textureIds[0];
    }    
}
