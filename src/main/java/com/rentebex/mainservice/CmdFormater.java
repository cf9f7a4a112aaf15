/*
 * Frames 5-byte commands for a Bluetooth device link and decodes incoming frames back into 5-byte
 * payloads. On the way out, format wraps the payload with a 0xaa marker, a running counter and an
 * inner checksum, and encrypts those 8 bytes with the Tea helper. It then adds a 0xdd header and
 * an outer checksum, and write posts the frame on ControlNotificationCenter for the service to
 * send. On the way in, pushReceivedData appends bytes to the buffer, findFrame locates checksummed
 * 10-byte frames, and dispatchCommand decrypts, verifies and hands the payload to the listener. If
 * registerListener has not been called, decoded frames are consumed and dropped.
 */
package com.rentebex.mainservice;

import android.os.Bundle;

import com.pelravel.pmcontrol.Tea;

import com.rentebex.notify.ControlNotificationCenter;
import com.rentebex.xlib.XByteFormat;
import com.rentebex.xlib.XData;
import com.rentebex.xlib.XLog;
import com.rentebex.xlib.XRange;

public class CmdFormater {
	
	private final static String TAG = CmdFormater.class.getSimpleName();
	/**
	 * The same key array is passed to both encrypt and decrypt, so both directions share one key.
	 */
	private final static long[] teaKey ={0x00000000,0x00000000,0x00000000,0x00000000};
	/**
	 * Static, so every instance shares one sequence. The byte cast keeps only the low 8 bits: a
	 * counter of 255 goes out as 0xff and 256 goes out as 0x00.
	 */
	private static int frameCounter = 0;

	private CmdFormaterListener listener = null;
	/**
	 * Holds received bytes across calls, because a frame can arrive split over several
	 * notifications.
	 */
	private XData buffer = null;
	
	public static final int kBtCmdMinLength = 3;

	
	public static final byte kPelravelCmd_HWVersion = 0x00;
	public static final byte kPelravelCmd_SWVersion = 0x01;
	public static final byte kPelravelCmd_KeyNumber = 0x02;
	public static final byte kPelravelCmd_StopBoth = 0x03;
	public static final byte kPelravelCmd_SetOK = 0x04;
	public static final byte kPelravelCmd_CalibrationOK = 0x05;
	public static final byte kPelravelCmd_SerialCode = 0x06;
 	
	/**
	 * The machine codes follow one pattern: the high nibble selects machine 1 to 4 and the low
	 * nibble selects ask (0), set (1), do (2) or do-counter (3).
	 */
	public static final byte kPelravelCmd_Machine01SetPos = 0x11;
	public static final byte kPelravelCmd_Machine01AskPos = 0x10;
	public static final byte kPelravelCmd_Machine01Do = 0x12;
	public static final byte kPelravelCmd_Machine01DoCounter = 0x13;
	
	public static final byte kPelravelCmd_Machine02SetPos = 0x21;
	public static final byte kPelravelCmd_Machine02AskPos = 0x20;
	public static final byte kPelravelCmd_Machine02Do = 0x22;
	public static final byte kPelravelCmd_Machine02DoCounter = 0x23;
	
	public static final byte kPelravelCmd_Machine03SetPos = 0x31;
	public static final byte kPelravelCmd_Machine03AskPos = 0x30;
	public static final byte kPelravelCmd_Machine03Do = 0x32;
	public static final byte kPelravelCmd_Machine03DoCounter = 0x33;
	
	public static final byte kPelravelCmd_Machine04SetPos = 0x41;
	public static final byte kPelravelCmd_Machine04AskPos = 0x40;
	public static final byte kPelravelCmd_Machine04Do = 0x42;
	public static final byte kPelravelCmd_Machine04DoCounter = 0x43;
	
	public static final byte kPelravelCmd_StopMoto = 0x66;
	
	public static final byte kPelravelCmd_VolUp = (byte)0x91;//0x91
	public static final byte kPelravelCmd_VolDn = (byte)0x92;//0x92
	
	public static final byte kPelravelCmd_StopLight = (byte)0x71;//0x71
	
	public CmdFormater(){
		buffer = new XData();
	}
	
	public void registerListener(CmdFormaterListener l){
		listener = l;
	}
	
	public void clear(){
		buffer.clear();
	}
	
	//Buffers incoming bytes and dispatches every complete 10-byte frame
	public void pushReceivedData(byte[] data,String addr){
		
		// Null or empty input skips the append but still runs the loop below, which rescans the
		// bytes already buffered.
		if(data!=null && data.length>0){
			XLog.e(TAG, "ReceivedData: <-"+ XByteFormat.bytesToStr(data,0,data.length));
			buffer.append(data,0, data.length);
		}
		XRange r;
		while(buffer.length()>=10){
			
			r = findFrame(buffer.data());
			// When nothing matches, r keeps its constructed values and the length is treated as no
			// frame. The bytes stay buffered so that the next call can complete a partial frame.
			if(r.length <10){
				
				XLog.v(TAG,"FETCH FAILED: r("+r.location+","+r.length);
				return ;
			}
			else
			{
				dispatchCommand(buffer.subData(r.location, r.length),addr);
			}
			
			// Widens the range to start at 0 so that any junk bytes before the header are dropped
			// along with the frame. Example: a frame found at index 3 turns into range (0,13),
			// which removes 13 bytes.
			r.length+=r.location;
			r.location=0;
			buffer.replace(r.location, r.length, null);
		}
	}
	
	/**
	 * Static, so callers need no instance. The frame travels as message 162 with the bytes under
	 * the "data" key, which MainService.controlHandler writes to the device at addr.
	 */
	public static void write(String addr,byte[] data){
		
		byte[] frame= format(data);
		if(frame!=null){
			Bundle b = new Bundle();
			b.putByteArray("data", frame);
			ControlNotificationCenter.defaultCenter().notify(162, 0, 0,addr,b);
		}
		
	}
	
	//Builds a 10-byte frame: 0xdd header, 8 encrypted bytes, checksum
	public final static byte[] format(byte[] data){
		
		// A null payload, or any length other than exactly 5, yields null, and write then sends
		// nothing.
		if(data==null)return null;
		if(data.length!=5)return null;
		
		byte[] temp = new byte[8];
		byte[] frame = new byte[10];
		
		temp[0] = (byte)0xaa;
		temp[1] = data[0];
		temp[2] = data[1];
		temp[3] = data[2];
		temp[4] = data[3];
		temp[5] = data[4];
		temp[6] = (byte)frameCounter++;
		// The inner checksum covers the marker, the payload and the counter. dispatchCommand
		// checks it again after decrypting.
		temp[7] = checksum(temp,0,7);
		
		frame[0] = (byte) 0xdd;
		encrypt(temp,0,frame,1);
		// The outer checksum covers the 0xdd header plus the 8 encrypted bytes, which is exactly
		// the sum that findFrame compares before anything is decrypted.
		frame[9] = checksum(frame,0,9);
		
		return frame;
	}
	
	/**
	 * Sums the count bytes from start as a wrapping byte, which is the total modulo 256. Example:
	 * 0x80 + 0x90 = 0x110, returned as 0x10.
	 */
	private static byte checksum(byte[] d,int start,int count){
		byte sum = 0;
		for(int end=start+count;start<end;start++) sum+=d[start];
		return sum;
	}
	
	//Locates the first 0xdd frame header whose 10 bytes are all in and whose checksum holds
	private final XRange findFrame(byte[] fdata){
		
		int L = fdata.length;
		XRange r = new XRange();
		// The bound i + 10 <= L ensures a whole frame is present before a header is tested. A 0xdd
		// byte whose following sum does not match is skipped as ordinary data.
		for (int i = 0; i + 10 <= L; ++i) {
			if( (byte)0xdd==fdata[i] && checksum(fdata, i, 9)==fdata[i+9] ){
				r.location = i;
				r.length = 10;
				break;
			}
		}
		return r;
	}
	
	/**
	 * With no listener registered, the frame is ignored here, although pushReceivedData still
	 * removes it from the buffer.
	 */
	private void dispatchCommand(byte[] cmd,String addr){
		
		if(listener!=null){
			byte[] t = new byte[8];
			byte[] b = new byte[8];
			byte[] data = new byte[5];
			System.arraycopy(cmd, 1, t, 0, 8);
			decrypt(t,0, b, 0);
			// Frames whose decrypted marker or inner checksum fail are dropped silently. The
			// counter byte b[6] is not passed on.
			if(b[0]!=(byte)0xaa || b[7]!=checksum(b,0,7))return;
			
			data[0] = b[1];
			data[1] = b[2];
			data[2] = b[3];
			data[3] = b[4];
			data[4] = b[5];
			
			listener.OnCommandReady(data,addr);
		}
	}
	
	/**
	 * Copies whatever Tea returns to out at out_offset. If it returns null, out keeps its zero
	 * bytes, and format still computes the outer checksum over them.
	 */
	private static void encrypt(byte[] d,int src_offset,byte[] out,int out_offset){
		Tea tea = new Tea();
		byte[] b = tea.encrypt(d,teaKey,16);

		if(b!=null){
			System.arraycopy(b, 0, out, out_offset, b.length);
		}
	}
	
	/**
	 * Copies exactly 8 bytes. If Tea returns null, out stays all zero, and the 0xaa marker check
	 * in dispatchCommand then rejects the frame.
	 */
	private static void decrypt(byte[] d,int src_offset,byte[] out,int out_offset){
		
		Tea tea = new Tea();
		byte[] b = tea.decrypt(d,teaKey,16);
		if(b!=null){
			System.arraycopy(b, 0, out, out_offset, 8);
		}
	}
}
