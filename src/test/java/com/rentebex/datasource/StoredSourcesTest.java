/*
 * Checks what MemDataSource and SysConfigSource return after Phone.newProcess(). Each test writes
 * through the source from defaultSrc, calls newProcess, takes defaultSrc again and reads the
 * values back.
 */
package com.rentebex.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.pelravel.pmcontrol.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * What MemDataSource and SysConfigSource keep for a new process (Phone.newProcess()).
 */
@RunWith(RobolectricTestRunner.class)
public class StoredSourcesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds one record. dataFor below takes the same button and group after the device name, so
	 * mem(0, 2, ...) is read back with dataFor(..., 0, 2).
	 */
	private static MemData mem(int button, int group, int position, boolean valid) {
		MemData data = new MemData();
		data.setButtonId(button);
		data.setGroupId(group);
		data.setPosValue(position);
		data.setValid(valid);
		return data;
	}

	@Test
	public void memoriesAreKeptPerDeviceMotorAndSlot() {
		Phone.newProcess();
		MemDataSource src = MemDataSource.defaultSrc(context);
		assertTrue(src.storeOrUpdate("AA", mem(0, 2, 100, true)));
		// Same device, button and group as the line above, so this replaces 100 with 250 instead
		// of adding a second record.
		assertTrue(src.storeOrUpdate("AA", mem(0, 2, 250, true)));
		assertTrue(src.storeOrUpdate("AA", mem(1, 2, -7, true)));
		// Stored with valid false: the store still reports true, but the read below finds nothing.
		assertTrue(src.storeOrUpdate("BB", mem(0, 2, 300, false)));

		Phone.newProcess();
		src = MemDataSource.defaultSrc(context);
		assertEquals("the second store updates", 250, src.dataFor("AA", 0, 2).getPosValue());
		assertEquals(-7, src.dataFor("AA", 1, 2).getPosValue());
		assertNull("another slot", src.dataFor("AA", 0, 3));
		assertNull("another device", src.dataFor("CC", 0, 2));
		assertNull("not valid", src.dataFor("BB", 0, 2));
	}

	@Test
	public void settingsAndBackgroundAreKeptUntilTheFileIsGone() throws Exception {
		// as on a phone: a missing file decodes to null
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File picture = new File(context.getFilesDir(), "picture.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// The file holds a 40x30 image while the background is set to 64x48, so the size
			// checks below show that the stored size is used, not the file's.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Phone.newProcess();
		SysConfigSource src = SysConfigSource.defaultSrc(context);
		src.load();
		assertNull("the default background", src.getBackgroundDrawable());
		// Stored as the strings "1" and "0", which getBooleanValueWithKey reads back as true and
		// false.
		src.setValueWithKey("UNDER_BED_LIGHT_ONOFF", "1");
		src.setValueWithKey("MASSAGE_MOTO_ONOFF", "0");
		src.setBackgroundDraw(context, 64, 48, picture.getPath());
		assertTrue(src.save());

		Phone.newProcess();
		src = SysConfigSource.defaultSrc(context);
		src.load();
		assertTrue(src.getBooleanValueWithKey("UNDER_BED_LIGHT_ONOFF"));
		assertFalse(src.getBooleanValueWithKey("MASSAGE_MOTO_ONOFF"));
		Bitmap shown = ((BitmapDrawable) src.getBackgroundDrawable()).getBitmap();
		assertEquals("shown at the stored size", 64, shown.getWidth());
		assertEquals(48, shown.getHeight());

		// Only the picture file is removed; the saved settings are not touched before the reload.
		assertTrue(picture.delete());
		Phone.newProcess();
		src = SysConfigSource.defaultSrc(context);
		src.load();
		assertNull(src.getBackgroundDrawable());
		assertTrue("the other settings stay", src.getBooleanValueWithKey("UNDER_BED_LIGHT_ONOFF"));
	}
}
