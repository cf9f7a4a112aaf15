package com.pelravel.pmcontrol;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class KeyButton {

	// shows pressed while the key is held, normal otherwise
	public static Drawable genDrawable(Drawable normal, Drawable pressed) {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed }, pressed);
		drawable.addState(new int[] {}, normal);
		return drawable;
	}
}
