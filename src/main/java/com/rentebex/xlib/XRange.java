/*
 * Pairs a location with a length, both public and zero on construction.
 */
package com.rentebex.xlib;

public class XRange {
	public int length;
	public int location;
	public XRange(){
		location =0;
		length = 0;
	}
}
