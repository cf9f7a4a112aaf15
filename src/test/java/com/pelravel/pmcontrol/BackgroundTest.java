/*
 * Drives one run through the app under Robolectric with native graphics. It starts the device
 * list, connects a BedController, and opens the settings and change-background screens through
 * Flow. There the background is set by camera, reset to default, picked from the camera roll by
 * file path, left alone by a cancelled camera, replaced by a new photo, and picked as a document
 * Uri without a path. Each step is checked by drawing the screen and sampling a pixel. The test
 * then goes back, resumes each earlier screen and opens help to check the picture shows there.
 * Finally it stops the list and starts it again.
 */
package com.pelravel.pmcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;

import com.pelravel.pmcontrol.stubs.BedController;
import com.rentebex.datasource.SysConfigSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * A background from the camera or the camera roll, or the default, on every screen and
 * after a restart. Native graphics decode and draw the pictures' pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundTest {

	// the camera roll: one picture, whose file path is in the DATA column; without a path, a
	// document, whose cursor has no DATA column
	public static class CameraRoll extends ContentProvider {
		/**
		 * Static so the test can set it before the provider answers. null switches the cursor to
		 * the document form.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One column: DATA holding the path, or, when path is null, DISPLAY_NAME holding null.
			MatrixCursor cursor = new MatrixCursor(new String[] { path == null ? OpenableColumns.DISPLAY_NAME : MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Fully opaque colours, so a drawn pixel equals the colour exactly.
	 */
	private static final int PHOTO = 0xff2060a0;
	private static final int BEACH = 0xffc08020;

	// a picture of one colour
	private static File picture(File file, int colour) throws Exception {
		file.getParentFile().mkdirs();
		// A small uniform picture. Scaled to any screen size, its pixel (1,1) keeps the same
		// colour.
		Bitmap bitmap = Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the decoded colour matches, even for a file named .jpg.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static Bitmap chosen(Activity activity) {
		Drawable dr = SysConfigSource.defaultSrc(activity).getBackgroundDrawable();
		// The cast holds because getBackgroundDrawable returns a BitmapDrawable or null.
		return dr == null ? null : ((BitmapDrawable) dr).getBitmap();
	}

	// the screen is drawn in the picture's colour, or shows the built-in background for 0
	private static void showsBackground(Activity activity, int layout, int colour) {
		View view = activity.findViewById(layout);
		if (colour != 0) {
			// The view must already be laid out with a nonzero size, or createBitmap throws.
			Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(shot));
			assertEquals(activity.getClass().getSimpleName(), colour, shot.getPixel(1, 1));
		} else {
			// The default is checked by the resource the background was created from, since its
			// pixels are not a single colour.
			assertEquals(activity.getClass().getSimpleName(), R.drawable.freectrl_background, shadowOf(view.getBackground()).getCreatedFromResId());
		}
	}

	@Test
	public void pictureFromCameraOrRollOrDefaultOnEveryScreenAfterRestart() throws Exception {
		BedController bed = new BedController("00:11:22:33:44:04", "pelravel bed 4", 4, 0, 4);
		ActivityController<DeviceListActivity> list = Flow.start(bed);
		ActivityController<MainControlActivity2> remote = Flow.connect(list, bed);
		remote.get().findViewById(R.id.buttonSet).performClick();
		ActivityController<SetActivity> set = Flow.open(remote.get(), SetActivity.class);
		set.get().findViewById(R.id.buttonChangeBackground).performClick();
		ActivityController<ChangeBackgroundActivity> change = Flow.open(set.get(), ChangeBackgroundActivity.class);
		ChangeBackgroundActivity screen = change.get();
		ShadowActivity shadow = shadowOf(screen);
		// Nothing is chosen yet, so the screen starts on the built-in background.
		assertNull(chosen(screen));
		showsBackground(screen, R.id.linearLayooutChangeBackground, 0);

		// Take photo: the camera writes where EXTRA_OUTPUT says
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
		// Registers an activity answering ACTION_IMAGE_CAPTURE with the default category, so the
		// capture intent resolves.
		shadowOf(screen.getPackageManager()).addActivityIfNotPresent(camera);
		IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(screen.getPackageManager()).addIntentFilterForActivity(camera, capture);
		screen.findViewById(R.id.buttonTakePhoto).performClick();
		Intent shot = shadow.getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		// The test plays the camera, writing a PHOTO picture at the file the screen named in
		// EXTRA_OUTPUT.
		File photo = picture(new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), PHOTO);
		// The result carries no data, so the screen must read the file it asked for.
		shadow.receiveResult(shot, Activity.RESULT_OK, null);
		showsBackground(screen, R.id.linearLayooutChangeBackground, PHOTO);

		screen.findViewById(R.id.buttonRestoreDefault).performClick();
		assertNull(chosen(screen));
		showsBackground(screen, R.id.linearLayooutChangeBackground, 0);
		// delete returning true shows the photo was at that path. Removing it means later steps
		// cannot pass by reading it.
		assertTrue(photo.delete());

		// Camera roll: the path comes from the DATA column of the picked picture's Uri
		CameraRoll.path = picture(new File(screen.getFilesDir(), "roll/beach.jpg"), BEACH).getPath();
		// Registered under the authority used in the picked Uri below, so the screen's query
		// reaches CameraRoll.
		Robolectric.setupContentProvider(CameraRoll.class, "test.cameraroll");
		screen.findViewById(R.id.buttonCameraRoll).performClick();
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// This Uri's cursor has the DATA column, so the screen can decode the file at its path.
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.cameraroll/images/1")));
		// Kept to compare against after the cancelled camera.
		Bitmap beach = chosen(screen);
		assertNotNull(beach);
		showsBackground(screen, R.id.linearLayooutChangeBackground, BEACH);

		// a cancelled camera changes nothing
		screen.findViewById(R.id.buttonTakePhoto).performClick();
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// The cancelled result leaves the cached bitmap as it was.
		assertEquals(beach, chosen(screen));

		// a photo taken after a pick from the roll is the one shown
		screen.findViewById(R.id.buttonTakePhoto).performClick();
		shot = shadow.getNextStartedActivityForResult().intent;
		// Written at the path of this new request, since each capture intent carries its own
		// EXTRA_OUTPUT.
		picture(new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), PHOTO);
		shadow.receiveResult(shot, Activity.RESULT_OK, null);
		showsBackground(screen, R.id.linearLayooutChangeBackground, PHOTO);

		// a document picked from the roll: its cursor has no DATA column, the picture is read from the Uri
		Uri document = Uri.parse("content://test.cameraroll/document/image%3A1");
		// Registers the beach picture's bytes for the document Uri, so they are reachable only by
		// opening its stream.
		shadowOf(screen.getContentResolver()).registerInputStream(document, new FileInputStream(CameraRoll.path));
		// Cleared before the pick, so the cursor has no DATA column and the path route cannot be
		// used.
		CameraRoll.path = null;
		screen.findViewById(R.id.buttonCameraRoll).performClick();
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(document));
		// BEACH after PHOTO shows the picture read from the stream replaced the photo.
		showsBackground(screen, R.id.linearLayooutChangeBackground, BEACH);

		screen.findViewById(R.id.buttonBack).performClick();
		assertTrue(screen.isFinishing());
		change.pause().stop().destroy();
		// After destroy, Flow must no longer report the change screen as observing.
		assertFalse(Flow.observing(screen));
		// pause then resume reruns onResume, where the settings screen reapplies the background.
		set.pause().resume();
		showsBackground(set.get(), R.id.linearLayoutSet, BEACH);
		set.get().findViewById(R.id.buttonHelp).performClick();
		// HelpActivity is opened fresh and must show the picture in its first onResume.
		showsBackground(Flow.open(set.get(), HelpActivity.class).get(), R.id.linearLayoutHelp, BEACH);
		remote.pause().resume();
		showsBackground(remote.get(), R.id.linearLayoutMainControl, BEACH);
		// The list is restarted and resumed to check it reapplies the picture too.
		list.restart().resume();
		showsBackground(list.get(), R.id.linearLayoutDeviceList, BEACH);

		// restart: settings are saved when the list stops
		list.pause().stop();
		// A new list activity, started after the old one stopped, must still show the beach
		// picture.
		list = Flow.start(bed);
		showsBackground(list.get(), R.id.linearLayoutDeviceList, BEACH);
	}
}
