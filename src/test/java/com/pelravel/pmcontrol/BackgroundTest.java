package com.pelravel.pmcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelravel.pmcontrol.stubs.BedController;
import com.rentebex.datasource.SysConfigSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Job 14: a background from the camera or the camera roll, or the default, on every screen and
 * after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	// the camera roll: one picture, whose file path is in the DATA column
	public static class CameraRoll extends ContentProvider {
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private static File picture(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	private static Bitmap chosen(Activity activity) {
		Drawable dr = SysConfigSource.defaultSrc(activity).getBackgroundDrawable();
		return dr == null ? null : ((BitmapDrawable) dr).getBitmap();
	}

	// the screen shows the stored picture itself, or the built-in background when none is stored
	private static void showsBackground(Activity activity, int layout) {
		Drawable shown = activity.findViewById(layout).getBackground();
		Bitmap picture = chosen(activity);
		if (picture != null) {
			assertSame(activity.getClass().getSimpleName(), picture, ((BitmapDrawable) shown).getBitmap());
		} else {
			assertEquals(activity.getClass().getSimpleName(), R.drawable.freectrl_background, shadowOf(shown).getCreatedFromResId());
		}
	}

	@Test
	public void pictureFromCameraOrRollOrDefaultOnEveryScreenAfterRestart() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		BedController bed = new BedController("00:11:22:33:44:04", "pelravel bed 4", 4, 0, 4);
		ActivityController<DeviceListActivity> list = Flow.start(bed);
		ActivityController<MainControlActivity2> remote = Flow.connect(list, bed);
		remote.get().findViewById(R.id.buttonSet).performClick();
		ActivityController<SetActivity> set = Flow.open(remote.get(), SetActivity.class);
		set.get().findViewById(R.id.buttonChangeBackground).performClick();
		ActivityController<ChangeBackgroundActivity> change = Flow.open(set.get(), ChangeBackgroundActivity.class);
		ChangeBackgroundActivity screen = change.get();
		ShadowActivity shadow = shadowOf(screen);
		assertNull(chosen(screen));
		showsBackground(screen, R.id.linearLayooutChangeBackground);

		// Take photo: the camera writes where EXTRA_OUTPUT says
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
		shadowOf(screen.getPackageManager()).addActivityIfNotPresent(camera);
		IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(screen.getPackageManager()).addIntentFilterForActivity(camera, capture);
		screen.findViewById(R.id.buttonTakePhoto).performClick();
		Intent shot = shadow.getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		File photo = picture(new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadow.receiveResult(shot, Activity.RESULT_OK, null);
		assertNotNull(chosen(screen));
		showsBackground(screen, R.id.linearLayooutChangeBackground);

		screen.findViewById(R.id.buttonRestoreDefault).performClick();
		assertNull(chosen(screen));
		showsBackground(screen, R.id.linearLayooutChangeBackground);
		assertTrue(photo.delete());

		// Camera roll: the path comes from the DATA column of the picked picture's Uri
		CameraRoll.path = picture(new File(screen.getFilesDir(), "roll/beach.jpg")).getPath();
		Robolectric.setupContentProvider(CameraRoll.class, "test.cameraroll");
		screen.findViewById(R.id.buttonCameraRoll).performClick();
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.cameraroll/images/1")));
		Bitmap beach = chosen(screen);
		assertNotNull(beach);
		showsBackground(screen, R.id.linearLayooutChangeBackground);

		// a cancelled camera changes nothing
		screen.findViewById(R.id.buttonTakePhoto).performClick();
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertSame(beach, chosen(screen));

		screen.findViewById(R.id.buttonBack).performClick();
		assertTrue(screen.isFinishing());
		set.pause().resume();
		showsBackground(set.get(), R.id.linearLayoutSet);
		remote.pause().resume();
		showsBackground(remote.get(), R.id.linearLayoutMainControl);
		list.restart().resume();
		showsBackground(list.get(), R.id.linearLayoutDeviceList);

		// restart: settings are saved when the list stops
		list.pause().stop();
		list = Flow.start(bed);
		assertNotNull(chosen(list.get()));
		showsBackground(list.get(), R.id.linearLayoutDeviceList);
	}
}
