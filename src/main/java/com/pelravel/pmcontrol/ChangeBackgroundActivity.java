/*
 * Lets the user set the screen background from a new camera photo, a picked image or the built-in
 * default, and shows it on this screen's root layout. Camera and picker results arrive in
 * onActivityResult, which sets mCurrentPhotoPath and calls setPic. setPic hands that path and the
 * display size to SysConfigSource and shows the drawable it returns. onResume reads the same
 * stored drawable, as ChangeIconActivity also does. A connection observer is registered in
 * onCreate and removed in onDestroy.
 */
package com.pelravel.pmcontrol;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.rentebex.datasource.SysConfigSource;
import com.rentebex.notify.ConnectionNotificationCenter;
import com.rentebex.notify.ControlNotificationCenter;
import com.rentebex.xlib.XLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ChangeBackgroundActivity extends Activity {

	private static final int TAKE_PICTURE = 0;
	private static final int CHOOSE_PICTURE = 1;
	/**
	 * Single file name shared by the camera target on external storage and the private copy made
	 * by copyToFile, so each new photo or copy overwrites the last one.
	 */
	private static final String IMAGE_FILE = "pelravel_control_background.jpg";
	
	private Uri imageUri;
	
	private Button buttonBack;
	private Button buttonTakePhoto;
	private Button buttonCameraRoll;
	private Button buttonRestoreDefault;
	
	private LinearLayout linearLayoutChangeBackground;
	
	/**
	 * Path of the image that setPic stores; it starts at the camera target and is replaced by a
	 * picked image's path or a copy's path.
	 */
	String mCurrentPhotoPath;
	
	/**
	 * Passed to ConnectionNotificationCenter as this activity's observer handler; handleMessage
	 * ignores every message.
	 */
	private Handler mConnHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
		}
		
	};
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_background_layout);
		// Same path that createImageFile builds, so setPic after a photo reads the file the camera
		// wrote.
		mCurrentPhotoPath = Environment.getExternalStorageDirectory()
				+"/"+IMAGE_FILE;
		
		
		imageUri = Uri.parse(Environment.getExternalStorageDirectory() + "/"
				+ IMAGE_FILE);

		buttonBack = (Button) findViewById(R.id.buttonBack);
		buttonTakePhoto = (Button) findViewById(R.id.buttonTakePhoto);
		buttonCameraRoll = (Button) findViewById(R.id.buttonCameraRoll);
		buttonRestoreDefault = (Button) findViewById(R.id.buttonRestoreDefault);

		linearLayoutChangeBackground = (LinearLayout) findViewById(R.id.linearLayooutChangeBackground);

		buttonBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				ChangeBackgroundActivity.this.finish();
			}
		});
		
		buttonTakePhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dispatchTakePictureIntent();
			}
		});
		
		buttonCameraRoll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				intent.putExtra("return-data", true);
				startActivityForResult(intent, CHOOSE_PICTURE);
			}
		});
		
		buttonRestoreDefault.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Shows the built-in background at once and hands SysConfigSource a zero width,
				// zero height and an empty path in place of a picture.
				linearLayoutChangeBackground.setBackground(getResources().getDrawable(R.drawable.freectrl_background));
				SysConfigSource.defaultSrc(ChangeBackgroundActivity.this).setBackgroundDraw(ChangeBackgroundActivity.this, 0, 0, "");	
			}
		});
		
		// Paired with removeObserver in onDestroy, which uses this activity as the key.
		ConnectionNotificationCenter.defaultCenter().addObserver(this, mConnHandler);
		
	}
	
	
	@Override
	protected void onDestroy() {
		ConnectionNotificationCenter.defaultCenter().removeObserver(this);
		super.onDestroy();
	}
	
	/**
	 * Static, so it is shared by every instance; while false, each leave hint posts control
	 * notification 163, and the flag is reset to false after each hint.
	 */
	private static boolean mEascapeUserLeaveHint = false;
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		if(!mEascapeUserLeaveHint){
			ControlNotificationCenter.defaultCenter().notify(163);
		}
		mEascapeUserLeaveHint = false;
		Log.v("home", "onUserLeaveHint");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Canceled or failed results fall through and leave the background untouched.
		if (resultCode == RESULT_OK) {

			switch (requestCode) {
			// The camera has written into the file whose path dispatchTakePictureIntent put in
			// mCurrentPhotoPath, so setPic can use it directly.
			case TAKE_PICTURE:
				setPic();
				break;
			case CHOOSE_PICTURE:
				try {
					Uri originalUri = data.getData(); // 获得图片的uri

					XLog.w("CC", "choose pic:"+ originalUri);
					
					String[] proj = { MediaStore.Images.Media.DATA };

					// Asks the provider for the DATA column; getColumnIndex returns -1 when it has
					// no such column, and -1 sends the uri to copyToFile instead of reading a
					// path.
					Cursor cursor = managedQuery(originalUri, proj, null, null,
							null);
					int column_index = cursor
							.getColumnIndex(MediaStore.Images.Media.DATA);
					
					XLog.v("CC", "col index:"+ column_index);
					
					// Moves to the first row so getString can read the path from it.
					cursor.moveToFirst();
					// A uri without the DATA column, such as a document uri, is copied into the
					// app's own file, and the copy's path is used.
					String stringBackgroundPath = column_index < 0 ? copyToFile(originalUri) : cursor.getString(column_index);
					
					// A null path leaves both the path and the background unchanged. Any exception
					// in the lookup or the copy, including null result data, is printed and
					// otherwise ignored.
					if (stringBackgroundPath != null) {
						XLog.w("CC", stringBackgroundPath);
				
						mCurrentPhotoPath = stringBackgroundPath;
						setPic();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Shows whatever background SysConfigSource has stored; a null drawable falls back to the
		// built-in resource.
		SysConfigSource sysSrc = SysConfigSource.defaultSrc(this);	
		Drawable dr = sysSrc.getBackgroundDrawable();
		if(dr != null) {
			linearLayoutChangeBackground.setBackground(dr);
		} else {
			linearLayoutChangeBackground.setBackgroundResource(R.drawable.freectrl_background);
		}
	}
	
	// Decodes the image behind the uri into a Bitmap, or null if it can't be opened
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(getContentResolver()
					.openInputStream(uri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}
	
	// Copies the picture behind the uri into the app's files folder and returns the copy's path
	private String copyToFile(Uri uri) throws IOException {
		// Uses the app's private files folder, so each later copy overwrites this one.
		File file = new File(getFilesDir(), IMAGE_FILE);
		InputStream in = getContentResolver().openInputStream(uri);
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				// read returns -1 at end of stream; each pass writes only the n bytes read, so a
				// last partial chunk of, say, 100 bytes is written as 100, not 8192.
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				// The output is closed before the input, and each close runs even if copying
				// throws; the exception still reaches the catch in onActivityResult.
				out.close();
			}
		} finally {
			in.close();
		}
		return file.getPath();
	}
	
	private File createImageFile() throws IOException {
	    // Create an image file name
	    File storageDir = Environment.getExternalStorageDirectory();
	    // Builds the File object only; the camera app creates the file when it saves the photo to
	    // EXTRA_OUTPUT.
	    return new File(storageDir+"/"+IMAGE_FILE);
	}

	private void dispatchTakePictureIntent() {
		// resolveActivity returns null when no installed app handles image capture, and then the
		// tap does nothing.
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    // Ensure that there's a camera activity to handle the intent
	    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
	        // Create the File where the photo should go
	        File photoFile = null;
	        try {
	            photoFile = createImageFile();
	        } catch (IOException ex) {
	            // Error occurred while creating the File
	        	
	        }
	        // Continue only if the File was successfully created
	        if (photoFile != null) {
	            // Set before launching so the TAKE_PICTURE branch of onActivityResult reads this
	            // path.
	            mCurrentPhotoPath = photoFile.getPath();
	            // EXTRA_OUTPUT makes the camera save the full image to this file.
	            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
	                    Uri.fromFile(photoFile));
	            startActivityForResult(takePictureIntent, TAKE_PICTURE);
	        }
	    }
	}
	
	private void setPic() {
		SysConfigSource sysSrc = SysConfigSource.defaultSrc(this);
		// Passes the current display width and height with the path so SysConfigSource can size
		// the stored background; the drawable it then returns replaces the layout background at
		// once.
		sysSrc.setBackgroundDraw(ChangeBackgroundActivity.this, getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight(), mCurrentPhotoPath);
		linearLayoutChangeBackground.setBackground(sysSrc.getBackgroundDrawable());
	}
	
}
