/*
 * Callback contract for a received byte array tagged with a task id string.
 */
package com.rentebex.xlib;

public interface XTcpClientDataReceivedListener {
	public void OnTcpClientDataReceived(byte[] data, String taskId);
}
