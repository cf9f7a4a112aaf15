/*
 * Returns true for a call under 500 ms after the last accepted call; fast calls leave the shared
 * static timestamp unchanged.
 */
package com.rentebex.xlib;

public class XFastClickCheck {
	private static long lastClickTime = 0;  
    public static boolean isFastDoubleClick() {  
        long time = System.currentTimeMillis();   
        long timeD = time - lastClickTime;   
        if ( 0 < timeD && timeD < 500) {   
            return true;   
        }
        lastClickTime = time;   
        return false;   
    } 
}
