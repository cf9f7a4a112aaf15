/*
 * Declares enc and dec as native methods backed by the xcorett library, which loads when the class
 * initializes.
 */
package com.rentebex.xlib;

public class XTea {
	static {
		System.loadLibrary("xcorett");
	}
	
	public native byte[] enc(byte[] src, int[] keys, int slen);
	public native byte[] dec(byte[] src, int[] keys, int slen);  
}
