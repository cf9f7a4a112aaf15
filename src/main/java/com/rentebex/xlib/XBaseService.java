/*
 * Base for a bound service that exchanges android.os.Message objects with activities through
 * Messenger. onBind returns the binder of mMessenger, whose IncomingHandler handles
 * MSG_REGISTER_CLIENT and MSG_UNREGISTER_CLIENT by adding or removing the sender's replyTo
 * Messenger in mClients and telling the subclass through onClientRegister and onClientUnregister;
 * every other what code goes to onIncomingMsgHandling. Subclasses answer all registered clients
 * with the sendMessageToActivity overloads, which drop a client whose send throws. A connectivity
 * broadcast receiver is registered in onCreate and unregistered in onDestroy, so the two must stay
 * paired.
 */
package com.rentebex.xlib;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

abstract public class XBaseService extends Service {
	private static final String LOG_TAG = "BaseService";
    private NotificationManager mNM = null;
	private boolean mFirstNotification = true;
	
	/**
	 * Registered replyTo Messengers in registration order; a client that registers twice is stored
	 * twice and then receives every broadcast twice.
	 */
	ArrayList<Messenger> mClients = new ArrayList<Messenger>(); // Keeps track of all registered clients
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    
    /**
     * The no-argument Handler binds to the Looper of the thread constructing the service, so
     * incoming messages are handled on that thread.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
   
    /**
     * Receives every incoming message whose what is neither the register nor the unregister code,
     * so subclasses must use what values other than 1 and 2.
     */
    abstract protected void onIncomingMsgHandling(Message msg);
    
    @Override
	public void onCreate() {
		Log.v(LOG_TAG, "onCreate");
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		IntentFilter filter = new IntentFilter();
    	filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    	registerReceiver(mConnectivityChangeReceiver, filter);
	}
	
   @Override
	public void onDestroy() {
	   // Pairs with the registration in onCreate; Context throws when asked to unregister a
	   // receiver it does not hold.
	   unregisterReceiver(mConnectivityChangeReceiver);
		super.onDestroy();
	}
   
	@Override
	public void onStart(Intent intent, int startId) {
		Log.v(LOG_TAG, "onStart");
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.v(LOG_TAG, "onBind");
		return mMessenger.getBinder();
	}	
	
	//--for sub_class notification to activity ----------------
	protected abstract void onClientRegister(Object client);
    protected abstract void onClientUnregister(Object client);

    protected void sendMessageToActivity(int what, int arg1, int arg2) {
    	final int len = mClients.size();
        for (int i=len-1; i>=0; i--) {
            try {
                mClients.get(i).send(Message.obtain(null, what, arg1, arg2));
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                mClients.remove(i);
            }
        }
    }
    
    /**
     * Same back-to-front sweep as the first overload; a new Message is obtained for each client
     * because one Message cannot be queued twice.
     */
    protected void sendMessageToActivity(int what, int arg1, int arg2, Object obj) {
    	final int len = mClients.size();
        for (int i=len-1; i>=0; i--) {
            try {
            	Message m = Message.obtain();
            	m.what = what;m.arg1 = arg1;m.arg2 = arg2;
            	m.obj = obj;
                mClients.get(i).send(m);
            } catch (RemoteException e) {
                mClients.remove(i);
            }
        }
    }
    
    protected void sendMessageToActivity(int what, int arg1, int arg2, Object obj, Bundle data) {
    	final int len = mClients.size();
        for (int i=len-1; i>=0; i--) {
            try {
            	Message m = Message.obtain();
            	m.what = what;m.arg1 = arg1;m.arg2 = arg2;
            	m.obj = obj;
            	m.setData(data);
                mClients.get(i).send(m);
            } catch (RemoteException e) {
                mClients.remove(i);// the client is dead
            }
        }
    }
    
    //--for user action handling -> api of this service---------
    protected void startRenderActivity(String activityAction){ 
    	  Intent intent = new Intent(activityAction);
    	  // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK, otherwise
    	  // startActivity throws.
    	  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
    	   startActivity(intent);
    }
    
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        	Log.v(LOG_TAG, "IncomingHandler:msg.what=" + msg.what);
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    mClients.add(msg.replyTo);
                    onClientRegister(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    // ArrayList.remove(Object) drops only the first matching Messenger, so a
                    // client registered twice stays in the list once.
                    mClients.remove(msg.replyTo);
                    onClientUnregister(msg.replyTo);
                    break;
                default:
                    onIncomingMsgHandling(msg);
                  break;           
            }
        }
    }
   //--BroadcastReceiver--------------------------
    
    private BroadcastReceiver mConnectivityChangeReceiver = new BroadcastReceiver() {
    
    	@Override  
    	public void onReceive(Context context, Intent intent) {  
    	    Log.v(LOG_TAG, "mConnectivityChangeReceiver");  
    	}  
    };  
    
    private Object mSafeSyncObject = new Object();
}
