/*
 * Base activity that binds to a Messenger-based service and registers its own Messenger for
 * replies. doBindService starts the binding; when the connection arrives, mConnection wraps the
 * binder in mService, sends MSG_REGISTER_CLIENT with replyTo set, then calls onServiceConnection.
 * doUnbindService sends MSG_UNREGISTER_CLIENT before unbinding, and sendMessageToService forwards
 * messages only while bound and connected.
 */
package com.rentebex.xlib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

abstract public class XBaseServiceActivity extends Activity{
	private static final String LOG_TAG = "BaseServiceActivity";
	 public static final int MSG_REGISTER_CLIENT = 1;
	 public static final int MSG_UNREGISTER_CLIENT = 2;
	 
     /**
      * Runs as a field initializer during construction, before any subclass field is initialized,
      * so the override must not depend on subclass fields.
      */
     final Messenger mMessenger = createMessengerToHandleMessagesFromService();
     
     abstract protected Messenger createMessengerToHandleMessagesFromService();
     abstract protected void onServiceConnection(ComponentName className, IBinder service);
     abstract public void onServiceDisconnected(ComponentName className);
     
     private boolean mIsBound = false;
     
     public boolean isBound() {
		return mIsBound;
	}
     
     private Messenger mService = null;
     
     private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			// register mMessenger with the service
			try {
				Message msg = Message.obtain(null, MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
			}
			onServiceConnection(className, service);
		}
	
		@Override
		public void onServiceDisconnected(ComponentName className) {	
			mService = null;
			XBaseServiceActivity.this.onServiceDisconnected(className);
		}
    };
    
	protected void doBindService(Intent intent) {
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		// mIsBound records only that bindService was called; mService stays null until
		// onServiceConnected, which is why sending checks both.
		mIsBound = true;
    }
    
    protected void doUnbindService() {
		if (mIsBound) {
		    // If we have received the service, and hence registered with it, then now is the time to unregister.
		    if (mService != null) {
			try {
			    Message msg = Message.obtain(null, MSG_UNREGISTER_CLIENT);
			    msg.replyTo = mMessenger;
			    mService.send(msg);
			} catch (RemoteException e) {
			    // There is nothing special we need to do if the service has crashed.
			}
		    }
		    // Detach our existing connection.
		    unbindService(mConnection);
		    mIsBound = false;
		    Log.v(LOG_TAG, "doUnbindService");
		}
    }
    
    protected boolean sendMessageToService(int what, int arg1, int arg2, Object obj, Bundle data){
    	// Returns false when unbound, not yet connected, or when the send throws; true means the
    	// message was handed to the service's Messenger.
    	if( isBound() && mService != null){
    		try {
    	        Message msg = Message.obtain();
    	        msg.what = what;
    	        msg.arg1 = arg1;
    	        msg.arg2 = arg2;
    	        msg.obj = obj;
    	        msg.setData(data);
    	        mService.send(msg);
    	        return true;
    	    } 
    		catch (RemoteException e) {
    		}
    	}
    	return false;
    }
	
}
