/*
 * Tracks live activities in a static list: each instance adds itself in onCreate and removes
 * itself in onDestroy.
 */
package com.pelravel.pmcontrol;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

public class BasicActivity extends Activity {
	public static ArrayList<Activity> mBufActivites = new ArrayList<Activity>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addBufActivity(this);
	}
	
	@Override
	protected void onDestroy() {
		removeActivity(this);
		super.onDestroy();
	}

	public void addBufActivity(Activity activity) {
		// The contains check keeps an activity from being listed twice if it is added again.
		if (!mBufActivites.contains(activity)) {
			mBufActivites.add(activity);
		}
	}

	public void removeActivity(Activity activity) {
		mBufActivites.remove(activity);
	}
	
}
