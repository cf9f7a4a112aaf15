package com.pelravel.pmcontrol;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.rentebex.xlib.XLog;

import java.io.IOException;
import java.io.InputStream;

public class ImageTools {

	// the picture at an assets path, or null when it is missing
	public static Drawable getDrawableFromAsset(Context context, String path) {
		try {
			// open throws IOException when no asset exists at path, and the catch below turns that
			// into null.
			InputStream in = context.getAssets().open(path);
			try {
				return new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in));
			} finally {
				// Closed in finally, so the stream is released after decoding even if decoding
				// throws.
				in.close();
			}
		} catch (IOException e) {
			XLog.e("ImageTools", "no asset " + path);
			return null;
		}
	}
}
