/*
 * Queries ConnectivityManager: one method checks only the Wi-Fi network state, the other logs the
 * type name of every network the device reports.
 */
package com.rentebex.xlib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.util.Log;

public class XNetworkConnectionState {
	public static String TAG = "XNetworkConnectionState";
	 
	 public static boolean isInternetConnectedWithBSDSocket(Context context){
		 boolean ret = false;
		 ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);  
		 // Devices without Wi-Fi return null here, which yields false; mobile data is never
		 // checked, so a phone on cellular alone also gets false.
		 if(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) == null) return ret;
		 State inetState = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();   
		 
		 if(State.CONNECTED == inetState ){
			 ret = true;
		 }
		 return ret;
	 }
	 
	 public static void dumpAllAvialableNetworks(Context context){
		 ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);  
		 NetworkInfo info[] = cm.getAllNetworkInfo();
		 
		 for(int i = 0; i < info.length; i++){
			 Log.v(TAG, info[i].getTypeName());
		 }
	 }
}
