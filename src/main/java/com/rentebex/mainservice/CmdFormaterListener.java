/*
 * Callback that receives each decoded 5-byte command payload with its device address.
 */
package com.rentebex.mainservice;

public interface CmdFormaterListener {

	void OnCommandReady(byte[] data,String addr);
}
