/*
 * Runs a full-screen OpenGL view drawn by EarthRenderer, with a vertical ad banner on the left and
 * Sensor, Light and save controls on the right layered over it. Touch input goes through a scale
 * detector and a gesture detector: drags rotate the view, double taps call the renderer's reset,
 * lifting a finger applies scaleFactor as zoom, and a long press that picks an object opens
 * StorageClientFragment to choose an image. The chosen image comes back in onActivityResult, is
 * decoded, scaled to 512 by 512 and handed to the renderer as a pending bitmap. While
 * sensorEnabled is true, accelerometer readings pan the view, and a looping song from a raw
 * resource plays from onCreate on.
 */
package com.elmelin.prigo;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainApp extends Activity implements SensorEventListener, GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener{
	private Uri selectedImageUri = null;
	/**
	 * Full path of the last JPEG written by saveBitmap; it is set before the write is tried, so it
	 * holds the path even when the write fails.
	 */
	String savedImagePath;
	/**
	 * Created once by playRawSong during onCreate; onBackPressed stops it and onDestroy releases
	 * it.
	 */
	private MediaPlayer mp = null;
	EarthRenderer renderer;
	private GLSurfaceView glView;
	/**
	 * Passed to the renderer as the zoom each time a finger lifts; starts at 1.
	 */
	float scaleFactor = 1f;
	private ScaleGestureDetector scaleDetector;
	private GestureDetectorCompat touchHelper;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Position of the latest down or long press; onScroll reads touchY to tell where the drag
	 * began.
	 */
	private float touchX;
	private float touchY;
	/**
	 * Requested together in onCreate when any one of them is not granted.
	 */
	private static String [] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MANAGE_DOCUMENTS};
	private String imagesDir;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private float[] accelVar;
	/**
	 * Smallest change on x or y between accepted readings that causes a pan.
	 */
	private static float threshold = 0.1f; // Threshold for the shake
	/**
	 * Values from the previous accepted accelerometer reading; both start at 0, so the first
	 * reading is compared with zero.
	 */
	private float lastX=0,lastY=0;
	boolean sensorEnabled = false;
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

    @Override
    public void onBackPressed() {
    	mp.stop();
        finish();
    }

	@Override
	protected void onDestroy() {
		// However the activity closes, the player is released with it.
		mp.release();
		super.onDestroy();
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event: the scale detector for pinches, touchHelper for taps,
		// scrolls and long presses, which call back into the methods of this class.
		scaleDetector.onTouchEvent(event);
		touchHelper.onTouchEvent(event);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// Zoom is pushed to the renderer only when a finger lifts, not on every move.
		case MotionEvent.ACTION_UP:
			renderer.setZoom(scaleFactor);
			break;
		}       
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent ev) {

		renderer.reset();
		return true;
	}
	
	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return true;
	}	
	@Override
	public boolean onDown(MotionEvent e) {
		// Records where each gesture starts so onScroll can tell whether a drag began near the
		// top.
		int id = e.getActionIndex();
		touchX = e.getX(id);
	    touchY = e.getY(id);
		return true;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return true;
	}
	@Override
	public void onLongPress(MotionEvent e) {		
		int id = e.getActionIndex();
		this.touchX = e.getX(id);
	    this.touchY = e.getY(id);
	    // The image chooser opens only when the renderer reports a hit at that point and the press
	    // is more than 10 pixels below the top; request code 1337 is matched in onActivityResult.
	    boolean picked = this.renderer.pick(touchX, touchY);
	    if(picked && touchY > 10){
			Intent i = new Intent(this.getApplication(), StorageClientFragment.class);    
			startActivityForResult(i, 1337);
	    	}
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,	float distanceY) {
		// Scrolls of 10 pixels or less on both axes are dropped, as are drags that began within 60
		// pixels of the top: distanceX 12 with touchY 100 rotates, distanceX 8 with distanceY 5
		// does not. The distances are negated because the detector reports the previous position
		// minus the current one.
		if(Math.abs(distanceX)>10.0
		   || Math.abs(distanceY)>10.0){
			if(touchY>60){
				renderer.rotateView(-distanceX, -distanceY);
			}
		}
		return true;
	}
	@Override
	public void onShowPress(MotionEvent e) {
	}	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return true;
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}	
	
	@Override
	protected void onPause() {
		// The GL view pauses with the activity, and the accelerometer listener is removed so no
		// readings arrive in the background; onResume undoes both.
		this.glView.onPause();
		super.onPause();
		this.sensorManager.unregisterListener(this);			
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
		this.glView.onResume();
		
		// Readings arrive at the UI delay rate and are acted on only while sensorEnabled is true.
		this.sensorManager.registerListener(this, this.accelerometer, SensorManager.SENSOR_DELAY_UI);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	/**
	 * Opens the content URI read-only and decodes it; any exception gives null, which
	 * onActivityResult checks before using the result.
	 */
	private Bitmap loadBitmap(Uri imageUri) {

		Bitmap image = null;
		ParcelFileDescriptor pfd = null;
		try {
			pfd = MainApp.this.getContentResolver().openFileDescriptor(imageUri, "r");
			image = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
			pfd.close();
		} catch (Exception e) {
			return null;
		} finally {
			if (pfd != null) {
				try {
					pfd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return image;
	}
	/**
	 * Writes b as a JPEG at quality 100 into imagesDir, with a name built from the current date
	 * and time to the second. It returns the path of the private imageDir folder, which getDir
	 * creates if needed, not the path of the saved file; write errors are only printed.
	 */
	String saveBitmap(Bitmap b) 
	{
	    ContextWrapper cw = new ContextWrapper(getApplicationContext());
	    File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
	    
		Bitmap bmp = b;
		FileOutputStream out;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String pictureName = "IMG_"+sdf.format(new Date())+".JPG";
			savedImagePath = imagesDir+"/"+pictureName;
			out = new FileOutputStream(savedImagePath);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return directory.getAbsolutePath();
	}	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean loadNewImage = false;
		if (requestCode == 1337 && resultCode == RESULT_OK) {
			selectedImageUri = null;
			if (data != null) {
				selectedImageUri = data.getData();
				loadNewImage = true;
			}	
		}
		if (loadNewImage) {

			Bitmap picBitmap = loadBitmap(selectedImageUri);
			if (picBitmap != null) {
				// The decoded image is always scaled to a 512 by 512 square, whatever its size: a
				// 1024 by 768 picture becomes 512 by 512, changing its aspect ratio.
				int maxSize = 256*2;
				int bmpMax = Math.max(picBitmap.getWidth(), picBitmap.getHeight());
				if(bmpMax > maxSize){
					int div = bmpMax / maxSize;
				}
				Bitmap thumbnail = Bitmap.createScaledBitmap(picBitmap, maxSize, maxSize, true);
				// Below API level 11 the full-size bitmap is recycled at once, since only the
				// thumbnail goes on to the renderer.
				if(AppConstants.sdkVersion < 11) picBitmap.recycle();
				renderer.setPendingBitmap(thumbnail);
			}
		}	
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void updateScreenSize(){
		
		Display display = getWindowManager().getDefaultDisplay();
		
		// This relies on onCreate having stored the real SDK level first; with the default of 1 it
		// would take the older getWidth and getHeight path.
		if(AppConstants.sdkVersion >= 13) {
			Point size = new Point();
			display.getSize(size);
			this.screenWidth = size.x;
			this.screenHeight = size.y;
		}else{
			this.screenWidth = display.getWidth();  //pre HONEYCOMB_MR2
			this.screenHeight = display.getHeight();
		}
	}
	private void playRawSong(int resId) {
		// Only the first call builds a player; later calls do nothing while mp is set, even if
		// setup threw.
		if(mp == null){
			AssetFileDescriptor afd = this.getApplicationContext().getResources().openRawResourceFd(resId);
						
			mp = new MediaPlayer();
			try {
			    mp.reset(); // Set the player to uninitialized
			    mp.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),
			    		afd.getDeclaredLength());
			    mp.prepare();
			    // The song repeats until the player is stopped or released.
			    mp.setLooping(true);
			    mp.start();
			    afd.close();
			} catch (Exception e) {
			    e.printStackTrace();
			}
			
		}
	}
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before updateScreenSize and the other sdkVersion checks, because the field
		// starts at 1.
		AppConstants.sdkVersion = android.os.Build.VERSION.SDK_INT;
		int permission_READ = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
		int permission_WRITE = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int permission_MANAGER = ActivityCompat.checkSelfPermission(this, Manifest.permission.MANAGE_DOCUMENTS);
		// The request does not block, so the rest of setup runs before the user answers.
		if (permission_READ != PackageManager.PERMISSION_GRANTED || permission_WRITE != PackageManager.PERMISSION_GRANTED || permission_MANAGER != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 1);
		}
					
        // The title and fullscreen flags are set before setContentView, since a window feature
        // cannot be requested once content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				
		// The screen size has to be known before the renderer is built with it.
		this.updateScreenSize();
				
		setContentView(R.layout.activity_main);
		LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.main_layout);
		glView = new GLSurfaceView(this);
		// 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no stencil,
		// matching the RGBA_8888 surface format.
		glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		glView.getHolder().setFormat(PixelFormat.RGBA_8888);		
		renderer = new EarthRenderer(this, screenWidth, screenHeight);				
		glView.setRenderer(renderer);
				
		buttonLayout.addView(this.glView);
		//Setup gesture detectors
		this.touchHelper = new GestureDetectorCompat(this, this);
		this.touchHelper.setOnDoubleTapListener(this);
		
		//setup accelerometers
		this.sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		// Folder on external storage that saveBitmap writes to, created here if absent; mkdir
		// makes only this last level.
		this.imagesDir = Environment.getExternalStorageDirectory()+"/Prigo Images";		
		File f = new File(this.imagesDir);
		if (!(f.exists() && f.isDirectory())){
			f.mkdir();
		}
		
		// The overlay is split by weight: 0.75 of the width for the ad column on the left, 0.25
		// for the controls on the right.
		LinearLayout bottomLayout = new LinearLayout(this);
		bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
		float boxWidth = 0.75f; // 0-1
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, boxWidth);
		LinearLayout leftContainer = new LinearLayout(this);
		leftContainer.setLayoutParams(params);
		leftContainer.setOrientation(LinearLayout.VERTICAL);

		//============AD BANNER==================== 	
		LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.05f);
		// Spacers of weight 0.05 above and below the banner's 0.9 weight surround it within the
		// column.
		TextView space1 = new TextView(this);
		space1.setLayoutParams(spaceParams);
		leftContainer.addView(space1);
		
		LinearLayout.LayoutParams adContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 0.9f);
		adContainerParams.gravity = Gravity.LEFT;
		
		AdView adView = new AdView(this);
		adView.setLayoutParams(adContainerParams);
		// Turned a quarter turn counter-clockwise so the banner runs along the column.
		adView.setRotation(-90);
		adView.setX((-0.75f*screenWidth)/2+AdSize.a.a(this)/2);

		adView.setAdSize(AdSize.a);
		adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
		leftContainer.addView(adView, adContainerParams);
		
		TextView space2 = new TextView(this);
		space2.setLayoutParams(spaceParams);
		leftContainer.addView(space2);
		
		//============BUTTONS==================== 	
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 1.0f-boxWidth);
		LinearLayout buttonContainer = new LinearLayout(this);
		buttonContainer.setLayoutParams(params1);
		buttonContainer.setOrientation(LinearLayout.VERTICAL);
		buttonContainer.setGravity(Gravity.RIGHT);
		

		Button saveButton = null;
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		CheckBox sensorSwitch = (CheckBox) inflater.inflate(R.layout.right_check_box,null);
		sensorSwitch.setText("Sensor");
		sensorSwitch.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
		buttonContainer.addView(sensorSwitch);
		
		CheckBox lightingSwitch = (CheckBox) inflater.inflate(R.layout.right_check_box,null);
		lightingSwitch.setText("Light");
		lightingSwitch.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
		buttonContainer.addView(lightingSwitch);		
		
		// A weight-1 spacer pushes the save button to the bottom of the control column.
		View space3 = new View(this);
		space3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1.0f));
		buttonContainer.addView(space3);	
		
		saveButton = new Button(this);
		saveButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		saveButton.setText("SAVE IT");
		buttonContainer.addView(saveButton);
		
		bottomLayout.addView(leftContainer);
		bottomLayout.addView(buttonContainer);
		bottomLayout.setGravity(Gravity.RIGHT|Gravity.TOP);
		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		// Added on top of activity_main, so these controls sit over the GL view.
		addContentView(bottomLayout, params3);

		adView.a(new com.google.android.gms.ads.f().a());
		
		// The boxes are set unchecked before their listeners are attached, so those
		// setChecked(false) calls trigger no listener.
		saveButton.setOnClickListener(new SaveClickListener(this));
		sensorSwitch.setChecked(false);
		sensorSwitch.setOnCheckedChangeListener(new FlagToggleListener(this));
		lightingSwitch.setChecked(false);
		lightingSwitch.setOnCheckedChangeListener(new LightingListener(this));
		this.scaleDetector = 
			new ScaleGestureDetector(getApplicationContext(), new ScaleListener(this));	
		
		// The song starts with the activity, and the screen stays on while the activity is shown.
		this.playRawSong(R.raw.song);
		this.getWindow().addFlags((WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
		Toast.makeText(getApplicationContext(), "To continue, long press on any object.", Toast.LENGTH_LONG).show();
}
	@Override
	public void onSensorChanged(SensorEvent event) {
	    if ( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER  && sensorEnabled) {
	          accelVar = event.values.clone();
	          // current x,y,z values of the accelerometer
	          float deltaX = accelVar[0];
	          float deltaY = accelVar[1];
	          float deltaZ = accelVar[2];
	          // Readings with x below 3 and y above 3 are skipped without updating lastX and
	          // lastY; for example x 1, y 5 is ignored.
	          if((deltaX < 3.0f && deltaY > 3.0f)) return;
	          // Change in x-axis
	          float deltaXAbsolute = Math.abs(deltaX - lastX);
	          // Change in y-axis
	          float deltaYAbsolute = Math.abs(deltaY - lastY);

	          // Pans when x or y moved by more than 0.1 since the last accepted reading; y scaled
	          // by 10 is the first pan argument and x the second. With last values 4.0, 2.0 and
	          // new values 4.05, 2.3, y moved 0.3, so panView(23, 4.05) is called.
	          if ((deltaXAbsolute > threshold ) || (deltaYAbsolute > threshold )) {
	              renderer.panView(deltaY*10f, deltaX);
	          }
	          // The stored values update on every accepted reading, moved or not, so a slow drift
	          // under 0.1 per reading never pans.
	          lastX = deltaX;
	          lastY = deltaY;
	    }
	}

	  
}
