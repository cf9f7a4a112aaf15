/*
 * Forwards to android.util.Log at each level only while the static mOn switch is set; it starts
 * on, and turnOff silences every level at once.
 */
package com.rentebex.xlib;

import android.util.Log;

public class XLog {
	public static boolean mOn = true;
	
	public static void v(String tag, String msg){
		if(mOn) Log.v(tag, msg);
	}
	public static void d(String tag, String msg){
		if(mOn) Log.d(tag, msg);
	}
	public static void i(String tag, String msg){
		if(mOn) Log.i(tag, msg);
	}
	public static void w(String tag, String msg){
		if(mOn) Log.w(tag, msg);
	}
	public static void e(String tag, String msg){
		if(mOn) Log.e(tag, msg);
	}
	
	public static void turnOn(){
		mOn = true;
	}
	
	public static void turnOff(){
		mOn = false;
	}
	
	public static boolean isOn(){
		return mOn;
	}
}
