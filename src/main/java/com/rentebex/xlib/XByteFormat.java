/*
 * Formats byte ranges as hex text and fills array ranges with one value.
 */
package com.rentebex.xlib;

public class XByteFormat {
public static void showBytes(byte[] bytes, int start, int len){
}
 
public static final String bytesToStr(byte[] bytes, int start, int len){		
	StringBuilder sb = new StringBuilder();  
	for(int idx = 0; idx < len; idx++){
		// Each byte becomes two uppercase hex digits plus a space, so {0x0A, -1} gives "0A FF "
		// with a trailing space.
		sb.append(String.format("%02X ", bytes[start + idx]));	
	}
	return sb.toString();
}
public static final void memset(byte[] bytes,int start, int end, byte b){
	for(;start < end; start++){
		bytes[start] = b;
	}
}
}
