/*
 * Renders a slowly spinning scene of models, plus a mirrored copy of them seen through a textured
 * ground plane, using OpenGL ES 1.x through GLSurfaceView. The constructor builds the models and
 * their scaled bitmaps, onSurfaceCreated sets GL state and uploads textures, and onDrawFrame draws
 * each frame. The main-thread methods pick, takeScreenshot and setPendingBitmap only store inputs
 * and raise volatile flags. onDrawFrame does the GL work on the render thread and clears those
 * flags, and pick and takeScreenshot poll until that happens. Camera methods move the eye and set
 * viewDirty so the projection is rebuilt on the next frame.
 */
package com.elmelin.prigo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class EarthRenderer implements GLSurfaceView.Renderer 
{
	private Context context;
	/**
	 * onDrawFrame writes capturedBitmap before clearing captureRequested. setPendingBitmap hands
	 * over pendingBitmap, and applyPendingTexture consumes it.
	 */
	private Bitmap capturedBitmap,pendingBitmap = null;
	private Sphere earthSphere;//earth model
	private Sphere cloudSphere;//cloud model
	private Cube seaBox;//box model
	private Frame sea1;//frame model
	private Frame sea2;//frame model
	private int width, height;
	/**
	 * These three values are passed to gluLookAt as the point the camera looks at, not as angles.
	 */
	float yaw = 0f, tilt = 12.0f, roll = 0;//spatial view coordinates
	float radius = 40f, camX = 0f, camY = 2.0f, camZ = 40f, zoom = 1f;
	/**
	 * angle is the camera's orbit angle in radians around the y axis. circumference is kept equal
	 * to 2π·radius so panView can turn a drag length into an angle step.
	 */
	double angle = Math.PI/180, circumference = radius*2*Math.PI;
	float spin = 0f;//rotation of models
	/**
	 * These flags are written on one thread and read on the other. onDrawFrame clears each flag a
	 * main-thread method sets once its work is done, and pick and takeScreenshot wait for that.
	 */
	volatile boolean textureDirty = false, pickPending = false, pickHit = false,
	 	viewDirty = false, captureRequested =false, lightingEnabled = false;
	private float touchX, touchY;
	public Vector models;//collection of references to all models
	/**
	 * pickModel sets this to the hit model nearest the camera in z. applyPendingTexture reads its
	 * type, so a pick must have set it before a pending bitmap is applied.
	 */
	Model selected;//pointer to current handled model
	FloatBuffer vertexBuffer;//ground plane
    FloatBuffer texCoordBuffer;
    int[] textureIds = new int[1];
    
	
    public EarthRenderer(Context context, int w, int h) 
    {
        super();
        this.context = context;
        width = w;
        height = h;
        
        //Instantiate model objects and load textures
        earthSphere = new Sphere(-4f, 6f, 0f, 3, 3f,"010");
        cloudSphere = new Sphere(20f, 2, 0f, 3, 2f,"001");
        seaBox = new Cube(5, -4,1);
        sea1 = new Frame(-8, -3, 16f, "011");
        sea2 = new Frame(13, -4, 10f, "012");
        
        // Each model gets its own mutable copy of the scaled image, so the shared base can be
        // recycled afterwards on old SDKs.
        Bitmap base = scaleBitmap(BitmapFactory.decodeResource(context.getResources(),R.drawable.earth));
    	earthSphere.texture = base.copy(AppConstants.bitmapConfig, true);
    	cloudSphere.texture = base.copy(AppConstants.bitmapConfig, true);
    	recycleIfOld(base);
    	
    	base = scaleBitmap(BitmapFactory.decodeResource(context.getResources(),R.drawable.sea1));
    	for(int i=0;i<6;i++)  
    		seaBox.bitmaps[i] = base.copy(AppConstants.bitmapConfig, true);
    	recycleIfOld(base);

    	base = scaleBitmap(BitmapFactory.decodeResource(context.getResources(),R.drawable.sea2));
    	sea1.texture = base.copy(AppConstants.bitmapConfig, true);
    	sea2.texture = base.copy(AppConstants.bitmapConfig, true);
    	recycleIfOld(base);

    	//generate and initialize collection of models
    	models = new Vector(10);
    	models.add(earthSphere);
    	models.add(cloudSphere);
    	models.add(seaBox);
    	models.add(sea1);
    	models.add(sea2);

    	//buffer objects for the reflection plane
		float vertices[] = new float[]
		{ -250f,  8, 250f,
          250f,  8, 250f,
          -250f,  8, -250f,
          250f,  8, -250f };
		// The plane's four corners span ±250 in x and z at height 8, in triangle-strip order, and
		// the texture coordinates below follow the same order. GL pointer calls read native
		// memory, hence direct buffers in native byte order at four bytes per float.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuffer.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
		float t[] = new float[]
		{0,1,              //bl         
		1,1,             //br
		0,0,            //tl
		1,0};           //tr     
			
		byteBuffer = ByteBuffer.allocateDirect(t.length *4);
		byteBuffer.order(ByteOrder.nativeOrder());
		texCoordBuffer = byteBuffer.asFloatBuffer();
		texCoordBuffer.put(t);
		texCoordBuffer.position(0); 
    }
    
    //call OpenGL API to adjust screen to current aspect ratio and view angle
	private void updateProjection(GL10 gl, int width, int height) 
	{
        // A zero height is treated as 1 so the aspect ratio never divides by zero.
        float ratio = (float) width / (height == 0 ? 1 : height);
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        GLU.gluPerspective(gl, 45.0f, ratio, 1f, 200f);
        // gluLookAt is multiplied onto the projection matrix here, so the modelview can be reset
        // to identity and rebuilt each frame by applyRotation. With the defaults, the eye is at
        // (0, 2, 40) looking at (0, 12, 0).
        GLU.gluLookAt(gl, camX, camY, camZ, yaw, tilt, roll, 0, 1, 0);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
	}
	
	//recycle a bitmap that is not used anymore
   	private void recycleIfOld(Bitmap bitmap) 
   	{
		// Bitmaps are recycled explicitly only below SDK 11. On newer versions they are left to
		// the garbage collector.
		if (AppConstants.sdkVersion < 11) 
			bitmap.recycle();
   	}

   	//obtain bitmaps from resources and set as textures
   	private void loadTextures(GL10 gl)
    {    	
    	// This runs from onSurfaceCreated, so every texture is uploaded again whenever a new GL
    	// context is created.
    	earthSphere.uploadTexture(gl, earthSphere.texture, false);
    	cloudSphere.uploadTexture(gl, cloudSphere.texture, false);
    	for(int i=0;i<6;i++)  
    		seaBox.uploadBitmap(gl, seaBox.bitmaps[i],false, i);
    	
    	// Frame's static GL handle is set before each setBitmap call.
    	Frame.setGl(gl);
    	sea1.setBitmap(sea1.texture,false);
    	Frame.setGl(gl);
    	sea2.setBitmap(sea2.texture,false);

    	// The ground texture is decoded at full size without scaleBitmap and stored in
    	// textureIds[0], which drawGround binds.
    	Bitmap reflection = BitmapFactory.decodeResource(context.getResources(), R.drawable.sea3);
    	gl.glGenTextures(1, textureIds, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
		gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, reflection, 0);
    }

   	//scale image down by an integer factor so that its larger side is about 320 pixels at most
   	private Bitmap scaleBitmap(Bitmap bitmap)
   	{
    	int larger = java.lang.Math.max(bitmap.getWidth(), bitmap.getHeight());
    	int factor = 1;
    	// factor is larger/320, truncated. 640 px gives factor 2 and 320 px, 1000 px gives 3 and
    	// 333 px, and 600 px gives 1 and stays 600 px.
    	if (larger > 320) 
        	factor = larger / 320;
		// The copy converts the scaled image to AppConstants.bitmapConfig, after which the decoded
		// original is no longer needed.
		Bitmap replaced = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / factor, bitmap.getHeight() / factor, true)
				.copy(AppConstants.bitmapConfig, false);
		recycleIfOld(bitmap);
		return replaced;
   	}
    
	//six directional lights with colored ambient components
    private void setupLights(GL10 gl) 
	{
		// A w component of 0 makes each light directional. The six directions sit around the y
		// axis at the same height, with two red, two green and two blue ambient terms.
		float[] LightPosition1  = { -34f, 25f, 20.0f, 0f };
		float[] LightAmbient1   = { 0.5f, 0f, 0f, 0.1f };
		float[] LightPosition2  = { 0f, 25f, 40f, 0f };
		float[] LightAmbient2   = { 0.5f, 0f, 0f, 0.1f };
		float[] LightPosition3  = { 34f, 25f, 20.0f, 0f };
		float[] LightAmbient3   = { 0f, 0.5f, 0f, 0.1f };
		float[] LightPosition4  = { 34f, 25f, -20.0f, 0f };
		float[] LightAmbient4   = { 0f, 0.5f, 0f, 0.1f };
		float[] LightPosition5  = { 0f, 25f, -40f, 0f };
		float[] LightAmbient5   = { 0f, 0f, 0.5f, 0.1f };
		float[] LightPosition6  = { -34f, 25f, -20.0f, 0f };
		float[] LightAmbient6   = { 0f, 0f, 0.5f, 0.1f };

		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, LightPosition1, 0);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT,  LightAmbient1, 0);
		gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_POSITION, LightPosition2, 0);
		gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_AMBIENT,  LightAmbient2, 0);
		gl.glLightfv(GL10.GL_LIGHT2, GL10.GL_POSITION, LightPosition3, 0);
		gl.glLightfv(GL10.GL_LIGHT2, GL10.GL_AMBIENT,  LightAmbient3, 0);
		gl.glLightfv(GL10.GL_LIGHT3, GL10.GL_POSITION, LightPosition4, 0);
		gl.glLightfv(GL10.GL_LIGHT3, GL10.GL_AMBIENT,  LightAmbient4, 0);
		gl.glLightfv(GL10.GL_LIGHT4, GL10.GL_POSITION, LightPosition5, 0);
		gl.glLightfv(GL10.GL_LIGHT4, GL10.GL_AMBIENT,  LightAmbient5, 0);
		gl.glLightfv(GL10.GL_LIGHT5, GL10.GL_POSITION, LightPosition6, 0);
		gl.glLightfv(GL10.GL_LIGHT5, GL10.GL_AMBIENT,  LightAmbient6, 0);
		gl.glEnable(GL10.GL_LIGHT0);
		gl.glEnable(GL10.GL_LIGHT1);
		gl.glEnable(GL10.GL_LIGHT2);
		gl.glEnable(GL10.GL_LIGHT3);
		gl.glEnable(GL10.GL_LIGHT4);
		gl.glEnable(GL10.GL_LIGHT5);
		// onDrawFrame overrides this GL_LIGHTING setting every frame according to lightingEnabled.
		gl.glEnable(GL10.GL_LIGHTING);
    }

	//table top tilt
    private void applyRotation(GL10 gl)
    {
	    // Starting from identity means earlier frames' transforms never accumulate, since the
	    // projection matrix holds the camera.
	    gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		// Tilts the whole scene 20 degrees about x. The push is popped at the end of drawModels, or
		// after pickModel.
		gl.glRotatef(20.0f, 1.0f, 0f, 0f);
		gl.glPushMatrix();
		//lift models above floor level
		gl.glTranslatef(0f, 16f, 0);  
		//rotate models
		gl.glRotatef(spin, 0, 1, 0); 
    }
    
    //draw all models to 3D space
    private void drawModels(GL10 gl)
    {
    	// This second spin rotation stacks on the one from applyRotation, so the models turn by
    	// 2·spin.
    	gl.glRotatef(spin, 0, 1, 0);
    	gl.glEnable(GL10.GL_TEXTURE_2D);
		Enumeration en = models.elements();
		while (en.hasMoreElements())
				((Model)en.nextElement()).draw(gl, 30, spin, false);
		// This pops the matrix pushed before the call (by applyRotation, or before the reflection
		// pass in onDrawFrame), leaving only the 20-degree tilt.
		gl.glPopMatrix();
    }

    //assign bitmap to current model, depending on identification number
    private void applyPendingTexture(GL10 gl)
    {
    	// The branch is chosen by the picked model's type label. A type matching none of the
    	// branches leaves textures unchanged, but the pending bitmap is still recycled on old
    	// SDKs.
    	if(selected.type == "101")//if box
    		seaBox.uploadBitmap(gl, pendingBitmap, true, 0);
    	else if(selected.type == "011")//if frame
    		sea1.setBitmap(pendingBitmap, true);
    	else if(selected.type == "012")//if frame
    		sea2.setBitmap(pendingBitmap, true);
    	else if(selected.type == "010"){//if earth
    		// After the new earth texture is uploaded, the cloud sphere's stored bitmap is
    		// uploaded again if it has one. The cloud branch below mirrors this.
    		earthSphere.uploadTexture(gl, pendingBitmap, true);
    		if(cloudSphere.texture !=null)
    			cloudSphere.uploadTexture(gl, cloudSphere.texture, false);
    		}
    	else if(selected.type == "001"){//if cloud
    		cloudSphere.uploadTexture(gl, pendingBitmap, true);
    		if(earthSphere.texture !=null)
    			earthSphere.uploadTexture(gl, earthSphere.texture, false);
    		}
    	recycleIfOld(pendingBitmap);
    }

    //check and keep track of the model to which the given touch corresponds
    private void pickModel(GL10 gl)
    {
    	// Each model is drawn alone into a cleared buffer, without textures or depth test. The
    	// single pixel under the touch is then read back to see whether that model covers it.
    	pickHit = false;
    	gl.glDisable(GL10.GL_TEXTURE_2D);
    	gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    	gl.glDisable(GL10.GL_DEPTH_TEST);
    	gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		Enumeration en = models.elements();
		// 999 means no hit yet. Among the hits, the model with the smallest |posZ − camZ| wins:
		// with camZ 40, a hit at posZ 20 (distance 20) beats one at posZ 0 (distance 40). If
		// nothing is hit, selected keeps its earlier value.
		float depth = 999;
		byte b[] = new byte[4];
		while (en.hasMoreElements())
		{
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT | GL10.GL_STENCIL_BUFFER_BIT);
			Model m = (Model)en.nextElement();
			m.draw(gl, 30, spin, true);
			ByteBuffer buff = ByteBuffer.allocate(4);
			buff.order(ByteOrder.nativeOrder());
			// GL window coordinates start at the bottom-left while touch y starts at the top, so y
			// is flipped using height.
			gl.glReadPixels((int)touchX,height-(int)touchY,1,1,GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buff);
			buff.position(0);
			buff.get(b);
			// Any nonzero red, green or blue byte counts as a hit, and alpha is ignored.
			if ( b[0] != 0 || b[1] != 0 ||  b[2] != 0)
			{
				pickHit = true;
				if (Math.abs(m.posZ - camZ) < depth)
				{
					selected = m;
					depth = Math.abs(m.posZ - camZ);
				}
			}
		}
    	// This restores the texturing and depth state switched off for picking, with the clear
    	// colour left at alpha 0.5.
    	gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glClearColor(0,0,0,0.5f);
        gl.glClearDepthf(1.0f);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);
    	gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
    }

	public Bitmap takeScreenshot()//called from main thread
	{
		// The caller blocks in 100 ms steps until onDrawFrame has read a frame into
		// capturedBitmap, so this returns only after the render thread draws another frame.
		captureRequested = true;
		while(captureRequested) 
			SystemClock.sleep(100);//synchronize with renderer thread
		return capturedBitmap;
	}

    public void setZoom(float z)
    {
    	// A z of 1, or the value already stored, is ignored. Otherwise radius is divided by z and
    	// clamped to [15, 150]: radius 40 with z 2 gives 20, and with z 0.2 gives 200, clamped to
    	// 150. Each accepted call divides again, so the scaling compounds.
    	if(zoom!=z && z!=1)
    	{
    		zoom = z;
    		radius /= z;
    		radius = Math.min(150, Math.max(15, radius));
        	circumference = radius*2*Math.PI;
    		// panView(0, 0) moves the eye onto the new radius at the current angle.
    		panView(0,0);
    		viewDirty = true;
    	}
    }
	
	public void setPendingBitmap(Bitmap b)//called from main thread
	{
		// This only hands the bitmap over. The upload happens in applyPendingTexture on the render
		// thread.
		pendingBitmap = b;
		textureDirty = true;
	}
	
    /**
     * Draws the 4-vertex strip with the ground texture and an upward normal, under whatever matrix
     * the caller has set.
     */
    void drawGround(GL10 gl)
    {
		gl.glPushMatrix();
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
		gl.glNormal3f(0f,1f,0f);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0,vertexBuffer); 
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glPopMatrix();
    }
    
    public void setLighting(boolean lightOn)
    {
    	// This is read at the start of each frame, where GL lighting is enabled or disabled to
    	// match.
    	lightingEnabled = lightOn;
    }
    
	/**
	 * Like takeScreenshot, this blocks until onDrawFrame has run pickModel. The coordinates are
	 * view pixels with y measured from the top.
	 */
	public boolean pick(float x, float y)//called from main thread
	{
		touchX = x;
		touchY = y;
		pickPending = true;
		while(pickPending) SystemClock.sleep(100);//synchronize with renderer thread
		return pickHit;
	}

	public void reset()
	{
    	radius = 40f;
    	circumference = radius*2*Math.PI;
    	yaw = 0f;
    	tilt = 12.0f;
    	roll = 0;
    	camX = 0f;
    	camY = 2.0f;
    	camZ = 40f;
    	// Angle 0 puts the eye on the +z axis, matching camX 0 and camZ 40.
    	angle = 0f;
		viewDirty = true;
	}
	
    public void rotateView(float dx, float dy)
    {
    	//adjust yaw and tilt coordinates for view orbiting with touch event
    	if(Math.abs(angle % (Math.PI*2)) < Math.PI/2)
    		yaw -= dx/20;
    	else
    		yaw += dx/20;
    	tilt += dy/20;//up-down rotation has no wrap-around point
		viewDirty = true;
    }

    public void panView(float dx, float dy)
    {
    	//on curved path around the current rotation angle, combine horizontal and vertical movements
    	angle += dx/circumference;
    	// angle has just advanced by dx/circumference, taken as radians. With radius 40
    	// (circumference ≈ 251.3), a 251 px drag adds about 1 rad before the eye is placed back on
    	// the circle.
    	camX = (float) (radius*Math.sin(angle));//dynamic x due to zooming
    	camY = Math.max(0, Math.min(radius, camY+dy));//fixed y between 0 and radius
    	camZ = radius * (float) Math.cos(angle);//dynamic z due to zooming
		viewDirty = true;
    }
    
    @Override
    public void onDrawFrame(GL10 gl)
    {	
    	// The stencil is cleared too, because the reflection pass relies on a stencil of 0 outside
    	// the ground.
    	gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT |  GL10.GL_STENCIL_BUFFER_BIT);
		if(lightingEnabled)
    		gl.glEnable(GL10.GL_LIGHTING);
    	else
    		gl.glDisable(GL10.GL_LIGHTING);
   		if(textureDirty)
   		{
   			applyPendingTexture(gl);
   			textureDirty = false;
   		}
   		// Picking runs before the visible frame, under the same tilt, lift and 2·spin rotation as
   		// drawModels, using the spin of the frame last shown. This way a hit matches what the user
   		// sees.
   		if(pickPending)//touch event
   		{
   			applyRotation(gl);
	    	gl.glRotatef(spin, 0, 1, 0);
	    	gl.glDisable(GL10.GL_TEXTURE_2D);
            pickModel(gl);
            // Pops the matrix pushed by applyRotation.
            gl.glPopMatrix();
        	gl.glColor4f(1f,1f,1f, 0.5f);
   			// This flag is cleared last so the waiting pick call sees the final pickHit and
   			// selected.
   			pickPending = false;
   		}	
   		if(viewDirty)
   		{
   			updateProjection(gl, width, height);
   			viewDirty = false;
   		}
	    // Advances 0.05 degrees per frame, wrapping at 360.
	    spin = (spin + 0.05f)%360;//run angle along horizontal axis
	    applyRotation(gl);
		drawModels(gl);	
		
        // The ground writes 1s into the stencil only. The mirrored models are then drawn only
        // where the stencil is 1, and the ground is blended over them.
        gl.glEnable(GL10.GL_STENCIL_TEST);
			
        // Place a 1 where rendered
        gl.glColorMask(false, false, false, false);
        // With depth testing off, the ground marks the stencil everywhere it covers, even behind
        // models already drawn.
        gl.glDisable(GL10.GL_DEPTH_TEST);
        
        // Render to the stencil buffer
        gl.glStencilFunc(GL10.GL_ALWAYS, 0x1, 0x1);    // always pass
        gl.glStencilOp(GL10.GL_KEEP, GL10.GL_KEEP, GL10.GL_REPLACE);
        
        drawGround(gl);
	    
        gl.glColorMask(true, true, true, true);//enable writing into the frame buffer
        gl.glEnable(GL10.GL_DEPTH_TEST); 
        
        // Render reflection if stencil buffer = 1
        gl.glStencilFunc(GL10.GL_EQUAL, 0x1, 0x1);    // draw if = 1
        gl.glStencilOp(GL10.GL_KEEP, GL10.GL_KEEP, GL10.GL_KEEP);
        
        // The pop at the end of drawModels balances this push. Scaling y by −1 mirrors the models
        // below the plane, and with the spin added in drawModels they turn by 2·spin, as in the
        // first pass.
        gl.glPushMatrix();
        gl.glScalef(1.0f, -1.0f, 1.0f);
        gl.glRotatef(spin, 0, 1, 0);
        drawModels(gl);	
        gl.glDisable(GL10.GL_STENCIL_TEST);
        // The ground is drawn again with blending at colour alpha 0.75 over the reflection.
        gl.glEnable(GL10.GL_BLEND);
        gl.glColor4f(1f,1f,1f, 0.75f);
        drawGround(gl);
	    gl.glDisable(GL10.GL_BLEND);
        
		if(captureRequested)
		{
			// Reads the whole finished frame as RGBA bytes, four per pixel.
			int screenshotSize = width * height;
			ByteBuffer bb = ByteBuffer.allocateDirect(screenshotSize * 4);
			bb.order(ByteOrder.nativeOrder());
			gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);
			
			int pixelsBuffer[] = new int[screenshotSize];
			bb.asIntBuffer().get(pixelsBuffer);
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			// An offset of screenshotSize−width with stride −width starts at the last row read and
			// walks upward. This flips GL's bottom-up rows into the bitmap's top-down order.
			bitmap.setPixels(pixelsBuffer, screenshotSize-width, -width, 	0, 0, width, height);
			
			short sBuffer[] = new short[screenshotSize];
			ShortBuffer sb = ShortBuffer.wrap(sBuffer);
			bitmap.copyPixelsToBuffer(sb);
			
            for(int i = 0; i < screenshotSize; ++i) 
			{
                short v = sBuffer[i];
                // Swaps the 5-bit fields at both ends of each RGB_565 value, exchanging red and
                // blue while green (0x07E0) stays. 0x001F becomes 0xF800, and 0xF800 becomes
                // 0x001F.
                sBuffer[i] = (short) (((v&0x1f) << 11) | (v&0x07e0) | ((v&0xf800) >> 11));
            }
            sb.rewind();
            bitmap.copyPixelsFromBuffer(sb);
			capturedBitmap = bitmap;
			// The flag is cleared only after capturedBitmap is assigned, so takeScreenshot returns
			// the new bitmap.
			captureRequested = false;
		}
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) 
	{
		// The size is stored for pickModel's y flip and for the screenshot.
		this.width = width;
		this.height = height;
        updateProjection(gl, width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) 
	{
	    // This runs on each new GL context, so lights and all textures are set up here, since GL
	    // objects belong to that context.
	    gl.glEnable(GL10.GL_DEPTH_TEST);
	    gl.glDepthFunc(GL10.GL_LEQUAL);
	    gl.glDepthRangef(0, 1);
        gl.glClearColor(0,0,0,0);
	    gl.glEnable(GL10.GL_NORMALIZE);
	    gl.glEnable(GL10.GL_COLOR_MATERIAL);
	    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glShadeModel(GL10.GL_SMOOTH);
    	gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
	    setupLights(gl);
	    loadTextures(gl);
	}
}
