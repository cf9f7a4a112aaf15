package com.pelravel.pmcontrol.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelravel.pmcontrol.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: `mvn -q test -Dtest=AppStart`. Sets up the phone, switches on two stand-in bed
 * controllers, launches the manifest's launcher activity, lets it scan, prints the device list it
 * shows and saves a screenshot of it to target/device_list.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Phone.start();
		new BedController("00:11:22:33:44:04", "pelravel bed 4", 4, 0, 4).switchOn();
		new BedController("00:11:22:33:44:08", "pelravel bed 8", 8, 2, 8).switchOn();

		Context context = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		ResolveInfo launcher = context.getPackageManager().queryIntentActivities(launch, 0).get(0);
		Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, launch).setup().get();
		for (int n = 0; n < 30; n++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}

		ListView list = (ListView) activity.findViewById(R.id.listViewDeviceList);
		System.out.println("Device list (" + list.getCount() + "):");
		for (int n = 0; n < list.getChildCount(); n++) {
			View row = list.getChildAt(n);
			TextView name = (TextView) row.findViewById(R.id.device_name);
			System.out.println("  " + name.getText() + (row.isEnabled() ? "" : " (offline)") + "  " + list.getItemAtPosition(n));
		}

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/device_list.png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
