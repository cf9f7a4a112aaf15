/*
 * Android service that runs the Bluetooth LE side of the app: it scans, connects, enables
 * notifications and moves framed bytes between devices and the notification buses. Requests arrive
 * as messages on controlHandler from ControlNotificationCenter: 150 reports whether the adapter is
 * enabled, 160 scans, 161 connects or disconnects, and 162 writes. Results go out through
 * ConnectionNotificationCenter. Links live in gattSource, keyed by device address; gattCallback
 * updates it on connect and disconnect, runs discovery and setupGattServices, and feeds notified
 * bytes to the shared cmdFormater. Decoded commands reach clients through cmdListener, which is
 * attached only in onClientRegister.
 */
package com.rentebex.mainservice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rentebex.datasource.DeviceListSource;
import com.rentebex.datasource.DeviceRuntimeSource;
import com.rentebex.datasource.GattDataSource;
import com.rentebex.datasource.NewDeviceDataSource;
import com.rentebex.datasource.NewDeviceSource;
import com.rentebex.notify.ConnectionNotificationCenter;
import com.rentebex.notify.ControlNotificationCenter;
import com.rentebex.uuid.CharacteristicUUID;
import com.rentebex.uuid.ServiceUUID;
import com.rentebex.xbluetooth.XBluetoothGatt;
import com.rentebex.xlib.XBaseService;
import com.rentebex.xlib.XByteFormat;
import com.rentebex.xlib.XData;
import com.rentebex.xlib.XLog;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class MainService extends XBaseService{

	public final static String TAG = MainService.class.getSimpleName();
	
	private BluetoothManager 	bluetoothManager 	= null;
	private BluetoothAdapter 	bluetoothAdapter 	= null;
	private Handler				mainHandler 		= null;
	//Gatt
	private GattDataSource gattSource = GattDataSource.defaultSrc();
	/**
	 * Guards startLeScan and stopLeScan so they are called in matching pairs. It is set only by
	 * the delayed runnable in startScan and cleared only in stopScan.
	 */
	private boolean 	scanning 				= false;
	/**
	 * Set when a device not yet in DeviceRuntimeSource connects, and cleared on any disconnect.
	 * ReadPollTask polls whichever single address it holds.
	 */
	private String 		lastConnectedAddress 	= null;
	
	//Handlers
	private Handler controlHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case 150:	//Quick Check Bt Enable
				
				XLog.e(TAG, "ControlNotify.CTL_NOTIFY_CHECK_BT_ENABLED");
			    // Replies with arg1 set to 1 when the adapter is enabled and 0 otherwise.
			    ConnectionNotificationCenter.defaultCenter().notify(1000, (bluetoothAdapter.isEnabled()?1:0), 0);
			    
				break;
			case 160:	//Scan
				
				// Empties the found-device list for every scan request, stop included, so a
				// restarted scan reports each device afresh.
				NewDeviceDataSource.defaultSrc().clear();
				
				if(bluetoothAdapter.isEnabled()){
						// arg1 selects the action: 0 stops, 1 starts with false and 2 starts with
						// true. Any other value changes nothing, and nothing happens while the
						// adapter is off.
						if(msg.arg1==0)
							stopScan(false);
						else
						if(1==msg.arg1)
							startScan(false);
						else
						if(2==msg.arg1)
							startScan(true);
				}
				
				// Sent even when the adapter is disabled, so the requester always gets an answer
				// to a scan request.
				sendMessageToActivity(1010, 0, 0);
				
				break;
			case 161:
				
				// msg.obj carries the device address. arg1 set to 1 connects, 0 disconnects, and
				// other values are ignored.
				if(1==msg.arg1){
					Log.e(TAG, "Activity need Connect");
					connect((String)msg.obj);
				}else
				if(0==msg.arg1){
					Log.e(TAG, "Activity need Disconnect");
					disconnect((String)msg.obj);
				}
				
				break;
			case 162:
				
				// For an address with no link, bgatt is null. findCharacteristic then throws
				// inside the try, and the exception is only logged.
				XBluetoothGatt gatt = gattSource.itemFor((String)msg.obj);
				BluetoothGatt bgatt = gattSource.itemForCore((String)msg.obj);
				Bundle b= msg.getData();
				if(b!=null){
					byte[] data = b.getByteArray("data");
					if(data!=null){
						try {
							BluetoothGattCharacteristic writer = findCharacteristic(bgatt, ServiceUUID.SERVICE_BOLUTEK, CharacteristicUUID.BODY_TONER_WRITE);
							if(writer!=null){
								gatt.Write_Now(writer, new XData(data,0,data.length));
								XLog.e(TAG, "CTL_NOTIFY_WRITE_DATA:->"+XByteFormat.bytesToStr(data, 0, data.length));
							}
						} 
						catch (Exception e) { XLog.e(TAG,e.toString());}
					}
				}
				break;
			}
		}
	};
	
	//Scaning
	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
	        public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
	        	
	        	//Ignore devices already listed
	        	if(!NewDeviceDataSource.defaultSrc().contain(device))
	        	{
	       
		    		boolean rt = false;
		    		String name = device.getName();
		    		// Devices that report no name are never listed, even when their scan record
		    		// contains the text.
		    		if(name!=null){
			    		// The raw scan record is checked for the text first, and the device name
			    		// only when the record has no match.
			    		rt = containsText("pelravel",scanRecord);
			    		if(!rt && name!=null){
			    			rt = name.contains("pelravel");
			    		}
			    		
			    		if(rt)
			    			NewDeviceDataSource.defaultSrc().addItem(device);
			            if (rt)
			            {
			            	Log.e(TAG, "find Device :" + device.getName());
			                NewDeviceSource.defaultSrc().addUUIDWithName(device.getAddress(),device.getName());
			                NewDeviceSource.defaultSrc().ReflashDeivce(device.getAddress());
	        				ConnectionNotificationCenter.defaultCenter().notify(1010, 0, 0,device.getAddress());
			            }
		    		}
	        	}//end of if(contain()
          }
	};
	
	/**
	 * Counts repeated service discoveries after setup fails. It is reset on each new connection
	 * and is shared by all links.
	 */
	int discoverRetries = 0;
	//Gatt Callbacks
    private final BluetoothGattCallback gattCallback =  new BluetoothGattCallback() {
    	@Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    		XLog.w(TAG, "onConnectionStateChange:"+newState);
    		DeviceRuntimeSource devDataSrc = DeviceRuntimeSource.defaultSrc();
    		String address = gatt.getDevice().getAddress();
       		XBluetoothGatt xgatt = gattSource.itemFor(address);
    		// The wrapper exists only for links created through connect, so its state is updated
    		// only when gattSource has an entry for this address.
    		if(null!=xgatt){
    			xgatt.setConnectionState(newState);
    		}
    		
            if (newState == BluetoothProfile.STATE_CONNECTED) {
            	
                if(DeviceListSource.defaultSrc().checkUUID(address)){
                	XLog.i("Unamed", "Already to connect to unamed device for detecting, then waiting for service discovery "+address);
                }
            
                 // Only an address not yet in DeviceRuntimeSource is registered and sent to
                 // discovery. A second connected event for a known address starts nothing.
                 if(!devDataSrc.existDevice(address)){
	            	devDataSrc.addNewDevice(address);
	            	
	                lastConnectedAddress = address;
	                
	            	XLog.v(TAG, "Connected:"+address);
	                //Attempts to discover services after successful connection.
	    			gatt.discoverServices();
	    			discoverRetries =0;
            	 }
            }
            else
            if(newState == BluetoothProfile.STATE_DISCONNECTED)
            {
            	XLog.v(TAG, "DisConnected:"+address);
            	// Turns notifications off and clears the receive buffer before the client is
            	// closed. After close and removal, the next connect for this address builds a
            	// fresh link.
            	setupGattServices(gatt,false);
            	gatt.disconnect();
            	gatt.close();
            	
            	gattSource.removeItem(address);
            	devDataSrc.removeDevice(address);
            	
            	lastConnectedAddress = null;
            	
            	// Addresses accepted by checkUUID get no 1011 notice on disconnect; all others do.
            	if(DeviceListSource.defaultSrc().checkUUID(address)){
            		XLog.i("Unamed", "Do not Remove unamed device from Unamed device source for "+address);
            	}else{
            		ConnectionNotificationCenter.defaultCenter().notify(1011, 0, 0,address);
            	}
            }
    	}
	
        // New services discovered
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        	XLog.v(TAG, "onServicesDiscovered:"+gatt.getDevice().getAddress());
        	String address = gatt.getDevice().getAddress();
         	// For these addresses, discovery ends by posting 161 with arg1 0, which controlHandler
         	// turns into a disconnect request for the same address.
         	if(DeviceListSource.defaultSrc().checkUUID(address)){
        		ControlNotificationCenter.defaultCenter().notify(161, 0, 0, address);
        		XLog.i("Unamed", "After service discovery, try to disconnect unamed device for detecting "+address);
        	}
        	//Setup services, retrying discovery on failure
        	else{
	            if (status == BluetoothGatt.GATT_SUCCESS) {
	            	
	           		// The post-increment allows 5 retries: counters 0 to 4 pass the test, so there
	           		// are at most 6 discoveries per connection.
	           		if(!setupGattServices(gatt,true)){
	           			if(discoverRetries++ <5)
	           				gatt.discoverServices();
	           		}
	            	
	            } else {
	            	XLog.v(TAG, "onServicesDiscovered received: " + status);
	            }
        	}
        }
	
    	@Override
        public void onDescriptorWrite(final BluetoothGatt gatt,final BluetoothGattDescriptor descriptor,int status) {
    	
    		if(status==BluetoothGatt.GATT_SUCCESS){
    	   		XLog.v(TAG,  "Callback: Wrote GATT Descriptor successfully.");
        	}else{
        		XLog.v(TAG, "Callback: Error writing GATT Descriptor: "+ status);
        	}
        }
	
    	@Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
    		XLog.i(TAG, "onReadRemoteRssi:"+rssi);
        }
    	
    	@Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
    		XLog.v(TAG, "onCharacteristicRead:");
    		if(status == BluetoothGatt.GATT_SUCCESS)
	            {
	                handleCharacteristic(gatt,characteristic);
            }
        }
	
    	@Override
        public void onCharacteristicChanged(BluetoothGatt gatt,final BluetoothGattCharacteristic characteristic) {
           handleCharacteristic(gatt,characteristic);
        }
    	
	
		@Override
    	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
    		// Measures the gap between successive successful write callbacks. Only gaps strictly
    		// between 88 and 300 ms are reported as 1019: 150 ms is reported, while 50 ms or 500
    		// ms are not.
    		if(status==BluetoothGatt.GATT_SUCCESS){
    			long ts = System.currentTimeMillis();
    			long delta = ts-lastWriteTime;
    			if(delta>88 && delta<300){
    				XLog.e(TAG, "Write Timeout...   "+delta);
    				ConnectionNotificationCenter.defaultCenter().notify(1019, 0, 0,"Write Timeout... "+delta+"ms");
    			}
    			lastWriteTime = ts;
    		}
    		else
    		{
    			XLog.e(TAG, "onCharacteristicWrite failed..");
    			ConnectionNotificationCenter.defaultCenter().notify(1019, 0, 0,"CharacteristicWrite failed..");
    		}
    		
			// The wrapper is told the outcome whether the write succeeded or failed.
			XBluetoothGatt xgatt = gattSource.itemFor(gatt.getDevice().getAddress());
			if(xgatt!=null)xgatt.doSpeedTestOnWriteOver();
					
    		if(xgatt!=null){
	    		xgatt.onWriteResult(characteristic,status);
	    	}
    	}
    	
    	@Override
    	public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status){
    		XLog.v(TAG, "onDescriptorRead:");
    	}
    	
    	@Override
    	public void onReliableWriteCompleted(BluetoothGatt gatt, int status){
    		XLog.v(TAG, "onReliableWriteCompleted:");
    	}
    	
	};
		
	/**
	 * Starts at construction time, so the first write gap is measured from when the service was
	 * created.
	 */
	long lastWriteTime =System.currentTimeMillis();
	
	//Timers
	private Timer readTimer 	= null;
	private Timer scanWatcherTimer	= null;
	private Timer gattLoopTimer	= null;
	//data
	private CmdFormater cmdFormater = new CmdFormater();
	
	/**
	 * 服务回调 
	 */
	private CmdFormaterListener cmdListener = new CmdFormaterListener() {
		@Override
		public void OnCommandReady(byte[] data,String addr) {
			XLog.i(TAG, "OnCommandReady:"+XByteFormat.bytesToStr(data, 0, data.length));
			 
			Bundle b = new Bundle();
			b.putByteArray("data", data);
			ConnectionNotificationCenter.defaultCenter().notify(1012, 0, 0,addr,b);
		}
	};
	
	public void onCreate(){
		super.onCreate();
		
		bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
	    bluetoothAdapter = bluetoothManager.getAdapter(); 

	    if(bluetoothAdapter!=null){
	    	// Created before startScan, because startScan posts its delayed start through this
	    	// handler.
	    	mainHandler = new Handler(getMainLooper());
	    	if(bluetoothAdapter.isEnabled())
	    		startScan(false);
	    }
	    
		startGattMainLoopSession();
		
	    //Add Control NotificationObserver To Bus
	    ControlNotificationCenter.defaultCenter().addObserver(this, controlHandler);
	}
	
	/**
	 * Clears each wrapper and then asks its link to disconnect. Afterwards the timers stop and the
	 * observer is removed.
	 */
	public void onDestroy(){
		
		XLog.v("MAIN", "onDestroy");
		for (String addr : gattSource.allKeys()) {
			XLog.v(TAG, "onDestroy="+addr);
		
			//Disconnect First
			XBluetoothGatt xgatt = gattSource.itemFor(addr);
			if(xgatt!=null)xgatt.clearAll();
			
			BluetoothGatt bgatt = gattSource.itemForCore(addr);
			if(bgatt!=null){
				XLog.v(TAG, "onDestroy-close");
				bgatt.disconnect();
			}
		}
		
		stopScaningWatcherSession();
		stopGattMainLoopSession();
		stopReadSession();
		
		ControlNotificationCenter.defaultCenter().removeObserver(this);
		super.onDestroy();
	}
	
	@Override
	protected void onIncomingMsgHandling(Message msg) {
		
	}

	@Override
	protected void onClientRegister(Object obj) {
		// Until a client registers, the formatter has no listener, and decoded frames are dropped
		// in dispatchCommand.
		cmdFormater.registerListener(this.cmdListener);
	}

	@Override
	protected void onClientUnregister(Object obj) {
		
		stopScan(false);
		
		if(bluetoothAdapter!=null && bluetoothAdapter.isEnabled()){
			// each link closes itself on its disconnected callback
			for (XBluetoothGatt item : gattSource.allItems()) {
				item.getGatt().disconnect();
			}
		}
	    // Cleared right after the disconnect requests, so the later disconnected callbacks find no
	    // wrapper and skip the state update.
	    gattSource.clear();
		
	}
	
	/**
	 * Decodes the record with the platform default charset. Any exception yields false.
	 */
	private boolean containsText(String strKey,byte[] byteScanRecord)
	{
    	boolean rt=false;
        try{
        	if(new String(byteScanRecord).indexOf(strKey)>0)
        		rt = true;
        }
        catch (Exception e) {
		}
        return rt;
    }
	
     Timer checkDieTimer;
    public void startCheckDie(){
    	
    	stopCheckDie();
    }
    
    public void stopCheckDie(){
    	
    	if(checkDieTimer!=null){
    		checkDieTimer.cancel();
    		checkDieTimer=null;
    	}
    }
    
	/**
	 * Stops any running scan, then waits 500 ms before starting again. A stopScan issued during
	 * that wait does not cancel the pending start, and 1010 is posted even when a scan was already
	 * running.
	 */
	private void startScan(boolean deviceOnly){
		stopScan(deviceOnly);
		NewDeviceSource.defaultSrc().clear();
		/*delay after stop scan*/
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				 //Begin Scan
				if(!scanning){
					 bluetoothAdapter.startLeScan(leScanCallback);
					 scanning = true;
					 startCheckDie();
			    }
				ConnectionNotificationCenter.defaultCenter().notify(1010, 0, 0);
			}
		}, 500);
	}
    
    private void stopScan(boolean deviceOnly){
		if(scanning){
			stopCheckDie();
			bluetoothAdapter.stopLeScan(leScanCallback);
			scanning = false;
		}
    }
    
    /**
     * The address must be exactly 17 characters long, the colon-separated MAC form; anything else
     * returns false with no effect. The result reports that an attempt started, not that the link
     * is up.
     */
    public boolean connect( String address) {

    	boolean rt = false;
    	
    	XLog.v(TAG, "Connect to:"+address);
        if (bluetoothAdapter == null || address == null) {
        	XLog.v(TAG, "BluetoothAdapter not initialized or unspecified address.");
        	return false;
        }

        if(address.length()==17){
	        //Stop Scan
	        if(bluetoothAdapter.isEnabled()){
	        	stopScan(false);
	        }
	    	
	        BluetoothGatt gatt = gattSource.itemForCore(address);
	        
	        // An existing client is reused by reconnecting it, so the same gattCallback and
	        // wrapper stay in place.
	        if (gatt != null) {
	        	XLog.v(TAG,"Reconnt");
	        	rt= gatt.connect();
	        }
	        else{
		        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		        
		        if (device == null) {
		            XLog.v(TAG, "Device not found.  Unable to connect.");
		            return false;
		        }
	
		        // autoConnect set to false requests a direct connection attempt. The wrapper is
		        // stored under the device's own address.
		        gatt = device.connectGatt(MainService.this, false, gattCallback);
		        if(gatt!=null){
		        	gattSource.addItem(gatt.getDevice().getAddress(), new XBluetoothGatt(gatt));
		        }
		        XLog.v(TAG,"Trying to create a new connection.");
		        rt =true;
	        }
        }
        return rt;
    }
    
    /**
     * The work is deferred by 100 ms on the main handler, and the method returns true at once,
     * even for a null or malformed address.
     */
    public boolean disconnect(final String address) {
    	
    	mainHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (bluetoothAdapter == null || address == null) {
		            return ;
		        }
		        if( address.length()==17 ){
		            if(bluetoothAdapter.isEnabled()){
		            	XLog.v(TAG, "Stop scan before disconnect!");
		            	stopScan(false);
		            }
		            
		            XBluetoothGatt xg = gattSource.itemFor(address);
		            if(null!=xg)xg.clearAll();
		            
		        	final BluetoothGatt gatt = gattSource.itemForCore(address);
		            if(gatt!=null){
		            	XLog.v(TAG, "disconnect");
		            	gatt.disconnect();
		            }
		        }
			}
		},100);
       return true;
    }
	
	/**
	 * Clears the receive buffer on every call. It succeeds only when the service exists, the
	 * notifier is present, notification setup is accepted and the writer is present. Only enabling
	 * posts 1011 with arg1 set to 1.
	 */
	private boolean setupGattServices(final BluetoothGatt gatt,final boolean enable)
	{
		boolean result =false;
		
		XLog.v(TAG, "setupGattServices:"+gatt.getDevice().getAddress());
    	
    	cmdFormater.clear();
    	
    	if(gatt.getService(ServiceUUID.SERVICE_BOLUTEK)==null)
    		return false;
    
		BluetoothGattCharacteristic notifier = findCharacteristic(gatt, ServiceUUID.SERVICE_BOLUTEK, CharacteristicUUID.BODY_TONER_BOLUTEK);
		BluetoothGattCharacteristic writer = findCharacteristic(gatt, ServiceUUID.SERVICE_BOLUTEK, CharacteristicUUID.BODY_TONER_WRITE);
		
		// The && chain short-circuits, so setNotify runs only when the notifier exists.
		// Notifications can therefore be switched even when the missing writer makes the result
		// false.
		if((notifier!= null
				&& setNotify(gatt, notifier, enable)) && (writer!=null)){
			
			if(enable)
				ConnectionNotificationCenter.defaultCenter().notify(1011, 1, 0, gatt.getDevice().getAddress());
			
			result = true;
		}
		
		return result;
	}	
	
	/**
	 * Switches notification locally, then writes the client configuration descriptor. It returns
	 * whether that write was queued, and the outcome arrives later in onDescriptorWrite.
	 */
	private boolean setNotify(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,boolean enabled)
	{
		if(bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
		{
			return false;
		}
    	   
		if(gatt.setCharacteristicNotification(characteristic, enabled))
		{
			// the device itself sends only after its client configuration descriptor is written
			BluetoothGattDescriptor d = characteristic.getDescriptor(CharacteristicUUID.CLIENT_CHARACTERISTIC_CONFIG);
			d.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			return gatt.writeDescriptor(d);
		}
		else{
	      return false;
	  	}
   }
	
	/**
	 * Returns null when either the service or the characteristic is absent, so callers test for
	 * null instead of catching.
	 */
	private final BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, UUID service, UUID characteristic)
	{
		// Check if the service is available on the device.
	    final BluetoothGattService mCustomService = gatt.getService(service);
	    if(mCustomService == null)
	    {
	        return null;
	    }
	    // Check if the characteristic is available in the service.
	    final BluetoothGattCharacteristic mCustomCharateristic = mCustomService.getCharacteristic(characteristic);
	    if(mCustomCharateristic == null)
	    {
	        return null;
	    }
	    return mCustomCharateristic;
    }
	
	/**
	 * Read Session
	 */
	public void startReadSession(){
		
		stopReadSession();
    	
    	readTimer =new Timer();
    	// First run after 200 ms, then every 400 ms on the Timer's own thread, not the main
    	// thread.
    	readTimer.schedule(new ReadPollTask(), 200, 400);
    }
	
    public void stopReadSession(){
    	if(readTimer!=null){
      		readTimer.cancel();
    		readTimer = null;
    	}
    }
    
    private class ReadPollTask extends TimerTask{
    	public void run(){

    		XBluetoothGatt xg = gattSource.itemFor(lastConnectedAddress);
    		// Calls onWriteResult with no characteristic and status 0 on the last connected link,
    		// as a periodic poll.
    		if(null!=xg)xg.onWriteResult(null,0);
   		
    	}
    };
    
    
    public void startScaningWatcherSession(){
		stopScaningWatcherSession();
		scanWatcherTimer =new Timer();
		// Runs every 3 seconds after an initial 3-second delay, on the Timer thread.
		scanWatcherTimer.schedule(new ScanWatcherTask(), 3000, 3000);
    }
	
    public void stopScaningWatcherSession(){
    	
    	if(scanWatcherTimer!=null){
    		scanWatcherTimer.cancel();
    		scanWatcherTimer = null;
    	}
    }
    
    private class ScanWatcherTask extends TimerTask{
    	@Override
		public void run(){
    		if(bluetoothAdapter!=null && bluetoothAdapter.isEnabled()){
    			
    			XLog.v(TAG,"Rest scaning");
    			BluetoothGatt bluetoothGatt ;
    			
    			for (XBluetoothGatt item : gattSource.allItems()) {
					bluetoothGatt = item.getGatt();
					if(bluetoothGatt.getDevice().getAddress()!=null){
						if(item.getConnectionState()==BluetoothProfile.STATE_DISCONNECTED){
						}
					}
				}
    		}
    	}
    };
    
    public void startGattMainLoopSession(){
    	
    	stopGattMainLoopSession();
    }
    
    public void stopGattMainLoopSession(){
    	
    	if(gattLoopTimer!=null){
    		gattLoopTimer.cancel();
    		gattLoopTimer = null;
    	}
    }
    
    /**
     * Reads and notifications both arrive here. Null or empty values are ignored, and only the
     * notifier characteristic feeds the formatter.
     */
    private void handleCharacteristic(BluetoothGatt gatt,final BluetoothGattCharacteristic characteristic){
    	
    	UUID uid = characteristic.getUuid();
		final byte[] data = characteristic.getValue();
		if(data!=null && data.length >= 1){
			
			String addr = gatt.getDevice().getAddress();
			if(uid.equals(CharacteristicUUID.BODY_TONER_BOLUTEK))
			{
				cmdFormater.pushReceivedData(data,addr);
			}
		}
    }
}
