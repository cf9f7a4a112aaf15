/*
 * Byte buffer that stays null until data arrives; append and replace build a new array each time
 * instead of resizing in place.
 */
package com.rentebex.xlib;

public class XData {
	private byte[] buffer = null;
	public XData(){
		buffer = null;
	}
	
	public long length(){
		return buffer != null ? buffer.length : 0;
	}
	public final byte[] data(){
		return buffer;
	}
	public final byte[] subData(int offset, int count){
		// Reads past the end are clamped: with 10 bytes, offset 8 and count 5 copies 2 bytes; an
		// empty buffer, zero count or offset out of range gives null.
		if(buffer != null && count > 0 && offset >= 0 && buffer.length > offset){
			if(offset+count > buffer.length)
				count = buffer.length - offset;
			if(count > 0){
				byte[] subData = new byte[count];
				System.arraycopy(buffer, offset, subData, 0, count);
				return subData;
			}
		}
		return null;
	} 
	
	public XData(byte[] sourceBytes, long offset, long count){
		// Same clamping as subData, but inputs failing the check leave the buffer null;
		// sourceBytes must be non-null.
		if(count > 0 && sourceBytes.length > 0 && offset < sourceBytes.length ){
			if( offset + count > sourceBytes.length)
				count = sourceBytes.length - offset;
			buffer = new byte[(int )count];
			System.arraycopy(sourceBytes, (int )offset, buffer, 0, (int )count);
		}
	}
	public void append(byte[] sourceBytes, int offset, int count){
		if(sourceBytes != null && sourceBytes.length != 0 && offset >= 0 && offset < sourceBytes.length){
			if((offset + count) > sourceBytes.length)
				count = sourceBytes.length - offset;
			if(buffer == null) {
				buffer = new byte[count];
				System.arraycopy(sourceBytes, offset, buffer, 0, count);
			}
			else {
				byte[] tempBuffer = buffer;
				// Every append copies the whole existing buffer, so cost grows with its length.
				buffer = new byte[ buffer.length + count ];
				if(tempBuffer.length > 0)
					System.arraycopy(tempBuffer, 0, buffer, 0, tempBuffer.length);
				System.arraycopy(sourceBytes, offset, buffer, tempBuffer.length, count);
			}
		}
	}
	
	public  void replace(int location, int len, byte[] newBytes){
		if(buffer != null && len > 0 && location >= 0)
		{
			if(location < buffer.length)
			{
				// New length is prefix plus replacement plus surviving tail: with 10 bytes,
				// location 2, len 3 and 4 new bytes it is 2 + 4 + 5 = 11.
				int newLength= location;
				
				if(newBytes != null)
					newLength += newBytes.length;
				
				// When location + len reaches past the end, the tail is dropped and the
				// replacement ends the buffer.
				if(location + len < buffer.length)
					newLength += buffer.length - location - len;
				
				// newLength is 0 only for location 0 with no newBytes and no tail; the buffer then
				// becomes null.
				byte[] newBuffer = newLength > 0 ? new byte[newLength] : null;
				
				if(location > 0)
					System.arraycopy(buffer, 0, newBuffer, 0, location);
				
				int destLoc = location;
				
				if(newBytes != null && newBytes.length > 0){
					System.arraycopy(newBytes, 0, newBuffer, destLoc, newBytes.length);
					destLoc+=newBytes.length;
				}
					
				if(location + len < buffer.length)
					System.arraycopy(buffer, location + len, newBuffer, destLoc, buffer.length - location - len);
				
				buffer = newBuffer;
			}
		}
		else
		{
			//buffer == null and len > 0 and location == 0 and newBytes != null
			if( buffer == null &&  location == 0 && len > 0 && newBytes != null && newBytes.length > 0)
			{
				byte newBuffer[] = new byte[newBytes.length];
				System.arraycopy(newBytes, 0, newBuffer, 0, newBytes.length);
				
			    buffer = newBuffer;
			}
		}
	}
	
	public void clear(){
		buffer = null;
	}
}
