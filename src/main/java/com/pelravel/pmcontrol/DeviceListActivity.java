/*
 * Lists nearby and previously saved controllers, connects to the one the user taps, and decodes
 * the reply packets that come back over the connection. A repeating timer posts scan
 * notifications, and ConnectionNotificationCenter messages arriving on mConnHandler drive the list
 * rebuild and the connect flow. After a successful connect, a key-number request repeats every
 * second until its reply arrives. That reply launches MainControlActivity2 and starts the
 * hardware-version and software-version polls, which nowAsk sequences. The lifecycle callbacks
 * reset these flags, clear the runtime sources, save configuration, and tear down the service.
 */
package com.pelravel.pmcontrol;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rentebex.datasource.DeviceConfigSource;
import com.rentebex.datasource.DeviceRuntimeSource;
import com.rentebex.datasource.MemData;
import com.rentebex.datasource.MemDataSource;
import com.rentebex.datasource.NewDeviceSource;
import com.rentebex.datasource.SysConfigSource;
import com.rentebex.mainservice.CmdFormater;
import com.rentebex.mainservice.MainService;
import com.rentebex.notify.ConnectionNotificationCenter;
import com.rentebex.notify.ControlNotificationCenter;
import com.rentebex.xlib.XBaseServiceActivity;
import com.rentebex.xlib.XByteFormat;
import com.rentebex.xlib.XLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity for scanning and displaying available Bluetooth LE devices.
 */
public class DeviceListActivity extends XBaseServiceActivity
{
	private static final String TAG = "DeviceListActivity";

	/**
	 * Base delay in milliseconds between steps of the polling loop in Start2ndScreenTask; each
	 * round sleeps 2x plus 3x this value, about 500 ms in total.
	 */
	static final int intBleDelayTime = 100;

	/**
	 * Interval in milliseconds at which the key-number, hardware-version and software-version
	 * requests are re-sent until their reply arrives.
	 */
	private static final long ASK_KEY_NUM_DELAY = 1000;

	/**
	 * Keeps runnableGetDeviceList looping; Start2ndScreenTask sets it true when it restarts
	 * polling.
	 */
	private static boolean isGetDeviceList;

	/**
	 * Static so that the static handler and the instance code share one adapter; onCreate replaces
	 * it each time the activity is created.
	 */
	private static DeviceListAdapter deviceListAdapter;

	private static String stringDeviceAddress;

	private static String stringDeviceName;

	/**
	 * Makes the first tick of handlerGetDeviceList take the current found list as its baseline
	 * before any comparison.
	 */
	private static boolean isFirstRun = true;

	/**
	 * Address-to-name pairs that onPause persists to the "Device" preferences and loadDevice reads
	 * back.
	 */
	private static Map<String, String> mapHashMapStore          = new HashMap<String, String>();

	/**
	 * Merged address-to-name view that rebuildListView builds from the found list first and then
	 * from the stored list.
	 */
	private static Map<String, String> mapHashMapScreen         = new HashMap<String, String>();

	/**
	 * Snapshot of the previous found list, refreshed by copyDeviceList, so that
	 * isDifferentDeviceList can detect changes.
	 */
	private static Map<String, String> mapHashMapFoundDeviceListB4 = new HashMap<String, String>();

	private static Map<String, String > mapHashMapFoundDeviceList = new HashMap<String, String >();

	/**
	 * Row order for mapHashMapScreen; Start2ndScreenTask maps intSelectedIndex back to an address
	 * through it.
	 */
	private static List<String> listViewIndex = new ArrayList<String>();

	private Handler handlerDeviceList;

	private SharedPreferences sharedPreferences;
	private ListView listViewDeviceList;
	private LinearLayout linearLayoutDeviceList;
	private ProgressBar progressBarDeviceList;

	/**
	 * Completion flags for the three queries that Start2ndScreenTask repeats until each one has
	 * produced a value.
	 */
	private boolean hasGotHardwareVersion;
	private boolean hasGotSoftwareVersion;
	private boolean hasGotMotorKeyAndMemory;
	private int intProcessedCount;

	/**
	 * Row position of the last long-pressed item; onPostExecute reads it as an index into
	 * listViewIndex.
	 */
	private int intSelectedIndex;

	private Toast toast;
	/**
	 * Once startMainControlActivity sets this, the connecting and connect-failed runnables do
	 * nothing, so a pending timeout stays silent after a successful connect.
	 */
	private static boolean bDisableToast = false;

	/**
	 * Addresses backing the adapter rows, rebuilt in priority order by retriveDevices; a clicked
	 * row position indexes straight into it.
	 */
	private static List<String> deviceArray= new ArrayList<String>();
	private static final int REQUEST_ENABLE_BT = 1;

	/**
	 * Sends an empty message to handlerGetDeviceList about every 10 ms until isGetDeviceList is
	 * cleared; it runs on whatever thread starts it.
	 */
	private static Runnable runnableGetDeviceList = new Runnable()
	{
		@Override
		public void run()
		{
			while (isGetDeviceList)
			{
				handlerGetDeviceList.sendEmptyMessage(0);
				try { Thread.sleep(10);}
				catch (InterruptedException e) {e.printStackTrace();}
			}
		}
	};
	/**
	 * Compares the found device list with the last snapshot on each tick. It rebuilds the list
	 * only when the set of addresses has changed, and only while BT.bleService reports no scan in
	 * progress.
	 */
	private static Handler handlerGetDeviceList = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if(isFirstRun)
			{
				copyDeviceList();
				isFirstRun = false;
			}
			if (!BT.bleService.isScanning())
			{
				// Replaces the reference instead of copying, so the static field now points at the
				// map that getDeviceList returned.
				mapHashMapFoundDeviceList = BT.bleService.getDeviceList();
				if (isDifferentDeviceList())
				{
					// Rebuild, notify the adapter and then snapshot; without copyDeviceList the
					// same difference would trigger a rebuild on every 10 ms tick.
					rebuildListView();
					deviceListAdapter.notifyDataSetChanged();
					copyDeviceList();
				}
			}
		}
	};

	private Handler mHandler = new Handler();

	/**
	 * Address of the row last clicked or long-pressed; the click, delete and rename handlers act
	 * on this field, not on a captured value.
	 */
	private String mCurSelMacAddr = null;

	private  String mCurSelDevName = null;

	/**
	 * While true and mAskingMacAddr is set, mAskKeyNumRunnable keeps re-sending the key-number
	 * request; the key-number reply and the pause, stop and destroy callbacks clear it.
	 */
	private boolean mIsAskingKeyNum = false;

	private String mAskingMacAddr = null;

	/**
	 * When set, the next onUserLeaveHint does not finish the activity; it is raised before
	 * launching the Bluetooth-enable prompt or the control screen.
	 */
	private static boolean mEscapeUserLeaveHint = false;

	/**
	 * Stops startMainControlActivity from pushing a second control screen until onStart, onResume
	 * or a failed connection sets it back to true.
	 */
	private static boolean CAN_PUSH_MAIN = true;



	/**
	 * Dispatches connection notifications on the main thread. The what value selects the action,
	 * arg1 carries the result, and obj carries the device address.
	 */
	private Handler mConnHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1000:
					// When arg1 is 0, asks the user to turn Bluetooth on; the answer comes back in
					// onActivityResult, which either finishes the activity or restarts scanning.
					if (msg.arg1 == 0)
					{
						mEscapeUserLeaveHint = true;
						// 提示打开蓝牙
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
					}
					else
					{
						// 启动设备扫描
						startScannerTask();
					}
					break;

				case 1010:
					retriveDevices();
					break;

				case 1011:
					// On success, remember the address, start the repeating key-number request
					// right away, and stop scanning while the device is being queried.
					if (1 == msg.arg1) // 连接成功
					{
						mAskingMacAddr = (String)msg.obj;
						mIsAskingKeyNum = true;
						mHandler.postDelayed(mAskKeyNumRunnable, 0);

						stopScannerTask();
					}
					else if (msg.arg1 == 0)// 连接失败
					{
						mAskingMacAddr = null;
						String macAddr = (String)msg.obj;
						DeviceRuntimeSource runtimeSrc = DeviceRuntimeSource.defaultSrc();
						// On failure, drops the runtime entry for the address, resumes scanning
						// and allows the control screen to be pushed again.
						if (runtimeSrc.existDevice(macAddr))
						{
							runtimeSrc.removeDevice(macAddr);
							XLog.v("", "remove device:" + macAddr);
						}
						startScannerTask();
						CAN_PUSH_MAIN = true;
					}
					// Both outcomes refresh the rows so that the device's online state and
					// position are redrawn.
					retriveDevices();
					break;

				case 1012:
				{
					// The payload arrives as a byte array under the bundle key "data" with the
					// device address in obj, and onDataReceived decodes it starting at offset 0.
					Bundle bundle = msg.getData();
					if (bundle != null)
					{
						byte[] data = bundle.getByteArray("data");
						if (data != null)
						{
							XLog.v(TAG, "" + XByteFormat.bytesToStr(data, 0, data.length));
							onDataReceived(data, 0, data.length, (String)msg.obj);
						}
					}
				}
					break;

				default:
					break;
			}
		}
	};

	/**
	 * Shows the connecting toast and arms a 3000 ms timeout that reports failure unless a
	 * key-number reply has set bDisableToast first.
	 */
	private Runnable mConnectingRunnable = new Runnable()
	{
		public void run()
		{
			if (!bDisableToast)
			{
				toast = Toast.makeText(DeviceListActivity.this, getString(R.string.connecting), Toast.LENGTH_SHORT);
				toast.show();
				mHandler.postDelayed(mConnectFailRunnable, 3000);
			}
		}
	};

	/**
	 * When the timeout fires during a pending query, posts code 161 with arg1 0 for that address
	 * and stops the key-number retries. In every non-suppressed case it shows the failure toast
	 * and restarts the scanner.
	 */
	private Runnable mConnectFailRunnable = new Runnable()
	{
		public void run()
		{
			if (!bDisableToast)
			{
				if (mAskingMacAddr != null)
				{
					ControlNotificationCenter.defaultCenter().notify(161, 0, 0, mAskingMacAddr);
					XLog.e(TAG, "Connect timeout, so disconnect the connection for " + mAskingMacAddr);
					mIsAskingKeyNum = false;
				}
				toast = Toast.makeText(DeviceListActivity.this, getString(R.string.connect_failed), Toast.LENGTH_SHORT);
				toast.show();

				startScannerTask();
			}
		}
	};

	/**
	 * Re-sends the key-number request every ASK_KEY_NUM_DELAY ms. Each send resets nowAsk to 0, so
	 * the version polls only start after the key-number reply raises it.
	 */
	private Runnable mAskKeyNumRunnable = new Runnable() {
		@Override
		public void run() {
			if ((mIsAskingKeyNum) && (mAskingMacAddr != null)) {
				askKeyNum(mAskingMacAddr);
				nowAsk = 0;
				mHandler.postDelayed(mAskKeyNumRunnable, ASK_KEY_NUM_DELAY);
			}
		}
	};

	/**
	 * Step counter for the version polls: the key-number reply sets it to 1, which enables
	 * mAskHwVersionRunable, the hardware reply sets it to 2, which enables mAskSwVersionRunable,
	 * and the software reply sets it to 3, which ends both.
	 */
	private int nowAsk = 0;
	/**
	 * Repeats the hardware-version request every second while nowAsk is 1; it stops by itself once
	 * the hardware reply raises nowAsk.
	 */
	private Runnable mAskHwVersionRunable = new Runnable()
	{
		@Override
		public void run()
		{
			if (nowAsk == 1)
				if (mAskingMacAddr != null)
				{
					askHwVersion(mAskingMacAddr);
					mHandler.postDelayed(mAskHwVersionRunable, ASK_KEY_NUM_DELAY);
				}
		}
	};
	/**
	 * Repeats the software-version request every second while nowAsk is 2; it is first posted 120
	 * ms after the hardware reply.
	 */
	private Runnable mAskSwVersionRunable = new Runnable()
	{
		@Override
		public void run()
		{
			if(nowAsk == 2)
			if (mAskingMacAddr != null)
			{
				askSwVersion(mAskingMacAddr);
				mHandler.postDelayed(mAskSwVersionRunable, ASK_KEY_NUM_DELAY);
			}
		}
	};

	private Timer mScannerTaskTimer = null;

	/**
	 * Period of the scanner timer in milliseconds; the first tick fires immediately.
	 */
	private static final int TICK_FOR_SCANNER = 8000;

	/**
	 * Runs on the Timer's own thread, not the main thread, and posts code 160 with arg1 1 on each
	 * tick.
	 */
	private class ScanTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			// 通知扫描设备
			ControlNotificationCenter.defaultCenter().notify(160, 1, 0);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i("START", "onCreate");
		Log.e("check", "onCreateGO");
		// 检查权限
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// Requests at most one location permission per creation: fine location first, and
			// coarse location only when fine location is already granted.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
		}
		else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
		}

		// Loads both configuration sources before any row is drawn, because getView reads device
		// names from DeviceConfigSource.
		loadConfigs();
		setContentView(R.layout.device_list_layout);

		sharedPreferences = getSharedPreferences("Device", Context.MODE_PRIVATE);
		// Without Bluetooth LE the activity finishes right away, and nothing below is set up,
		// including the service binding.
		if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
			toast = Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT);
			toast.show();
			finish();
		}
		else
		{
			progressBarDeviceList = (ProgressBar) findViewById(R.id.progressBarDeviceList);
			listViewDeviceList = (ListView) findViewById(R.id.listViewDeviceList);
			linearLayoutDeviceList = (LinearLayout) findViewById(R.id.linearLayoutDeviceList);
			deviceListAdapter = new DeviceListAdapter();
			listViewDeviceList.setAdapter(deviceListAdapter);

			listViewDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Only rows that getView activated, meaning devices that NewDeviceSource
					// currently reports, can be connected; any other row only shows a toast.
					if (!view.isActivated())
					{
						Toast.makeText(DeviceListActivity.this, R.string.not_found_pelravel_device, Toast.LENGTH_SHORT).show();
					}
					else
					{
						// Saves the device into the configuration before connecting, so a device
						// first seen during this session appears as stored from now on.
						mCurSelMacAddr = deviceArray.get(position);

						DeviceConfigSource devSrc = DeviceConfigSource.defaultSrc(DeviceListActivity.this);
						if (!devSrc.existDevice(mCurSelMacAddr))
						{
							devSrc.addDeviceInConfigSrc(mCurSelMacAddr);
						}
						devSrc.save();

						XLog.v(TAG, "Connect to :" + mCurSelMacAddr);

						// 停止扫描
						stopScannerTask();

						// Stops the scanner first, then posts code 161 with arg1 1 and the
						// address; the outcome returns to mConnHandler as message 1011.
						ControlNotificationCenter.defaultCenter().notify(161, 1, 0, mCurSelMacAddr);

						// Clears the suppression left by an earlier successful connect, so that
						// this attempt's connecting toast and timeout work.
						bDisableToast = false;
						mHandler.postDelayed(mConnectingRunnable, 0);
					}
				}

			});

			listViewDeviceList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				private LayoutInflater inflaterDialog = null;
				private Dialog alertDialogDevice;
				private View layoutDialog;
				{
					// The dialog layout is inflated once when the listener is created, and the
					// same view is reused for every long press.
					inflaterDialog = getLayoutInflater();
					layoutDialog = inflaterDialog.inflate(R.layout.dialog_device, (ViewGroup)findViewById(R.id.linearLayoutDevice));
				}
				
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
				{
					TextView txtView = (TextView)view.findViewById(R.id.device_name);
					// Records the address, the displayed name and the row position so that the
					// dialog buttons act on the item that was long-pressed.
					mCurSelMacAddr = deviceArray.get(position);
					mCurSelDevName = txtView.getText().toString();
					intSelectedIndex = position;

					// Builds the dialog only on the first long press; later presses show the same
					// instance again.
					if (alertDialogDevice == null)
					{
						alertDialogDevice = new AlertDialog.Builder(DeviceListActivity.this)
												.setTitle("")
												.setView(layoutDialog)
												.create();
					}
					((AlertDialog)alertDialogDevice).setView(layoutDialog, 0,0,0,0);
					alertDialogDevice.show();

					Button buttonDelete = (Button)layoutDialog.findViewById(R.id.buttonDelete);
					Button buttonRename = (Button)layoutDialog.findViewById(R.id.buttonRename);
					Button buttonCancel = (Button)layoutDialog.findViewById(R.id.buttonCancel);

					// Click listeners are set again on every long press; they read mCurSelMacAddr
					// at click time, so they always act on the latest selection.
					buttonDelete.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							DeviceConfigSource devSrc = DeviceConfigSource.defaultSrc(DeviceListActivity.this);
							String stringAddress = mCurSelMacAddr;
							// Deletes only addresses present in the configuration; for other
							// addresses it just closes the dialog.
							if (devSrc.existDevice(stringAddress))
							{
								devSrc.removeDeviceInConfigSrc(stringAddress);
								devSrc.save();

								retriveDevices();
							}
							alertDialogDevice.hide();
						}
					});

					buttonRename.setOnClickListener(new View.OnClickListener()
					{
						private Dialog alertDialogRename;
						private LayoutInflater inflaterRename = null;
						private View layoutRename;
						{
							// Like the device dialog, the rename layout and its dialog are created
							// once per listener and reused.
							inflaterRename = getLayoutInflater();
							layoutRename = inflaterRename.inflate(R.layout.rename, (ViewGroup)findViewById(R.id.linearLayoutRename));
						}

						@Override
						public void onClick(View v)
						{
							alertDialogDevice.hide();
							if (alertDialogRename== null)
							{
								alertDialogRename= new AlertDialog.Builder(DeviceListActivity.this)
										.setTitle("")
										.setView(layoutRename)
										.create();
							}

							// Pre-fills the field with the name shown on the row, which may
							// include the new-device suffix that getView appends.
							final EditText editTextNewName = (EditText)layoutRename.findViewById(R.id.editTextNewName);
							editTextNewName.setText(mCurSelDevName);

							Button buttonCancel = (Button)layoutRename.findViewById(R.id.buttonCancel);
							Button buttonRename = (Button)layoutRename.findViewById(R.id.buttonRename);

							buttonCancel.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									alertDialogRename.hide();
								}
							});

							buttonRename.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									String stringName = editTextNewName.getText().toString().trim();
									// A name that is empty after trimming is rejected with a toast
									// and the dialog stays open.
									if (stringName.length() == 0)
									{
										toast = Toast.makeText(DeviceListActivity.this, R.string.can_not_be_blank, Toast.LENGTH_LONG);
										toast.show();
									}
									else
									{
										DeviceConfigSource devSrc = DeviceConfigSource.defaultSrc(DeviceListActivity.this);
										// Renaming a device that is not yet stored adds it to the
										// configuration first, so the name has an entry to attach
										// to.
										if (!devSrc.existDevice(mCurSelMacAddr))
										{
											devSrc.addDeviceInConfigSrc(mCurSelMacAddr);
										}
										// getView reads this same key, so the next retriveDevices
										// shows the new name.
										devSrc.setValueWithKey("PELRAVEL_CONFIG_KEYNAME_NAME", stringName, mCurSelMacAddr);
										devSrc.save();

										retriveDevices();

										alertDialogRename.hide();
									}
								}
							});

							alertDialogRename.show();
						}
					});


					buttonCancel.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							alertDialogDevice.hide();
						}
					});

					return true;
				}
			});
			// Starts the service explicitly before binding to it; onDestroy later unbinds and then
			// stops it.
			startService();
			doBindService(new Intent(this, MainService.class));
			// Registers mConnHandler as the receiver of connection notifications; onResume
			// registers it again on every resume.
			ConnectionNotificationCenter.defaultCenter().addObserver(this, mConnHandler);//通知中心
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		Log.i("START", "onStart");
		// Resets the navigation guards every time the activity becomes visible, so that a later
		// connect can push the control screen again.
		mEscapeUserLeaveHint = false;
		CAN_PUSH_MAIN = true;
	}

	@Override
	protected void onResume()
	{
		ConnectionNotificationCenter.defaultCenter().addObserver(this, mConnHandler);//通知中心
		super.onResume();
			CAN_PUSH_MAIN = true;
			Log.i("START", "onResume");
			mEscapeUserLeaveHint = false;

			// Posts code 150 on each resume; onServiceConnection posts the same code once the
			// binding is established.
			ControlNotificationCenter.defaultCenter().notify(150, 0, 0, null, null);

			NewDeviceSource newSrc = NewDeviceSource.defaultSrc();
			DeviceRuntimeSource runtimeSrc = DeviceRuntimeSource.defaultSrc();
			// Clears the discovered and runtime device lists, so every resume starts with no
			// device online until the scans report again.
			newSrc.clear();
			runtimeSrc.clear();
			retriveDevices();

			SysConfigSource sysSrc = SysConfigSource.defaultSrc(this);
			// Uses the background configured in SysConfigSource, or the bundled drawable when none
			// is set.
			Drawable dr = sysSrc.getBackgroundDrawable();
			if (dr != null)
			{
				linearLayoutDeviceList.setBackground(dr);
			}
			else
			{
				linearLayoutDeviceList.setBackgroundResource(R.drawable.freectrl_background);
			}
			// Restarts the repeating scan; startScannerTask cancels any earlier timer first.
			startScannerTask();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelling the Bluetooth-enable prompt closes the activity; any other result restarts
		// the scanner.
		if ((requestCode == REQUEST_ENABLE_BT) && (resultCode == Activity.RESULT_CANCELED)) {
			finish();
			return;
		}
		startScannerTask();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.i("STOP", "onPause");
		
		// Stops the key-number retry loop at its next tick while the activity is not in the
		// foreground.
		mIsAskingKeyNum = false;
		
		
		// Store the device map in the preferences
		int intStoreIndex =0;
		// Writes the stored map as Device_Count followed by Device_Address_i and Device_Name_i for
		// i from 0 to count-1, the same format that loadDevice reads.
		int intStoreCount = mapHashMapStore.size();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("Device_Count", intStoreCount);
		editor.commit();
		Iterator<Map.Entry<String, String>> iterator = mapHashMapStore.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry<String,String> entry = iterator.next();
			String stringAddress =  entry.getKey().toString();
			String stringName = entry.getValue().toString();
			// Index order follows HashMap iteration, so the index for a given address can differ
			// between saves.
			editor.putString("Device_Address_"+intStoreIndex, stringAddress);
			editor.commit();
			editor.putString("Device_Name_"+intStoreIndex, stringName);
			editor.commit();
			intStoreIndex++;
		}
    }
	
	@Override
	protected void onStop()
	{
		super.onStop();
		Log.i("STOP", "onStop");

		mIsAskingKeyNum = false;

		// Cancels the scan timer and posts code 160 with arg1 0, then persists both configuration
		// sources.
		stopScannerTask();

		saveConfigs();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.i("STOP", "onDestroy");
		mIsAskingKeyNum = false;

		// If a connection is still pending, posts code 161 with arg1 0 for that address before the
		// activity shuts down.
		if (mAskingMacAddr != null)
		{
			ControlNotificationCenter.defaultCenter().notify(161, 0, 0, mAskingMacAddr);
		}

		 try
		 {
			 // Blocks the main thread for 3.5 seconds before removing the observer and tearing
			 // down the service binding.
			 Thread.sleep(3500);
		 }
		 catch (Exception e)
		 {

		 }

		// 需要保存并断开绑定
		ConnectionNotificationCenter.defaultCenter().removeObserver(this);
		// Saves again because onDestroy can run without a matching onStop after changes.
		saveConfigs();
		Log.i("STOP", "onDestroy2");

		doUnbindService();
		Log.i("STOP", "onDestroy3");
		stopService();
		Log.i("STOP", "onDestroy4");

		// Ends the whole process after the service is stopped, so every static field here starts
		// fresh on the next launch.
		System.exit(0);

		Log.i("STOP", "onDestroy2");
	}

	private void loadDevice()
	{
        // Writes an explicit zero when the count is missing or zero, so the key always exists
        // afterwards.
        if (sharedPreferences.getInt("Device_Count",0) == 0)
	    {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("Device_Count", 0);
	        editor.commit();
		}
        // Reads only indices below Device_Count; any entries with higher indices left from a
        // larger earlier save are ignored.
        for(int i = 0 ; i < sharedPreferences.getInt("Device_Count", 0) ; i++)
		{
			mapHashMapStore.put(
					sharedPreferences.getString("Device_Address_"+i, ""),
					sharedPreferences.getString("Device_Name_"+i, "")
			);
		}
		// Merges the found list and the stored entries into mapHashMapScreen and listViewIndex.
		rebuildListView();
	}

	private void loadBackground()
	{
		// Passes the display width and height to setDW and setDH before any background is applied.
		BT.bleService.setDW(getWindowManager().getDefaultDisplay().getWidth());
		BT.bleService.setDH(getWindowManager().getDefaultDisplay().getHeight());
		// Only consults preferences when BT.bleService has no background path yet; an existing
		// path is kept unchanged.
		if ((BT.bleService.getBackgroundPath() == null) || (BT.bleService.getBackgroundPath().equals("")))
		{
			String stringBackgroundPath = sharedPreferences.getString("BackgroundPath", "");
			if (!stringBackgroundPath.equals(""))
			{
				boolean isError = false;
				try
				{
					File file = new File(stringBackgroundPath);
					// A path that no longer exists, or any exception while checking it, clears the
					// background path to "" instead of applying it.
					if (!file.exists())
					{
						isError = true;
				    }
				}
				catch (Exception e)
				{
					isError = true;
			    }
				if (!isError)
				{
					BT.bleService.setBackgroundPath(stringBackgroundPath);
					BT.bleService.setDrawableBackground();
				}
				else
				{
					BT.bleService.setBackgroundPath("");
				}
			}
		}
	}

	/**
	 * Found devices come first and stored devices after them. An address in both keeps the found
	 * name and appears only once, and the order within each group follows HashMap iteration.
	 */
	private static void rebuildListView()
	{
		mapHashMapScreen.clear();
		listViewIndex.clear();
		Iterator<Map.Entry<String, String>> iterator = mapHashMapFoundDeviceList.entrySet().iterator();
		while (iterator.hasNext() )
		{
			Map.Entry<String,String> entry = iterator.next();
			stringDeviceAddress =  entry.getKey().toString();
			stringDeviceName = entry.getValue().toString();
			if(!mapHashMapScreen.containsKey(stringDeviceAddress))
			{
				mapHashMapScreen.put(stringDeviceAddress, stringDeviceName);
				listViewIndex.add(stringDeviceAddress);
			}
	    }
		iterator = mapHashMapStore.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry<String,String> entry = iterator.next();
			stringDeviceAddress =  entry.getKey().toString();
			stringDeviceName = entry.getValue().toString();
			if(!mapHashMapScreen.containsKey(stringDeviceAddress))
			{
				mapHashMapScreen.put(stringDeviceAddress, stringDeviceName);
				listViewIndex.add(stringDeviceAddress);
			}
	    }
	}

	private boolean isFound(String stringAddress)
	{
		return false;
	}

	/**
	 * Compares only the address keys: the sizes must match and every key must appear in both maps.
	 * A change of name alone does not count as a difference.
	 */
	private static boolean isDifferentDeviceList()
	{
		boolean isDifferent = false;
		// For example, {A, B} against {A, C} has the same size but C is missing from the snapshot,
		// so the first loop reports a difference.
		if (mapHashMapFoundDeviceList.size() != mapHashMapFoundDeviceListB4.size())
		{
			isDifferent = true;
		}
		else
		{
			Iterator<Map.Entry<String, String>> iterator = mapHashMapFoundDeviceList.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<String, String> entry = iterator.next();
				if (!mapHashMapFoundDeviceListB4.containsKey(entry.getKey().toString()))
				{
					isDifferent = true;
					break;
				}
			}
			iterator = mapHashMapFoundDeviceListB4.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<String, String> entry = iterator.next();
				if (!mapHashMapFoundDeviceList.containsKey(entry.getKey().toString()))
				{
					isDifferent = true;
					break;
				}
			}
		}
		return isDifferent;
	}

	/**
	 * Copies each entry into the existing snapshot map instead of sharing the reference, so a
	 * later swap of mapHashMapFoundDeviceList cannot change the snapshot.
	 */
	private static void copyDeviceList()
	{
		mapHashMapFoundDeviceListB4.clear();
		Iterator<Map.Entry<String, String>> iterator = mapHashMapFoundDeviceList.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry<String, String> entry = iterator.next();
			String stringDeviceAddress =  entry.getKey().toString();
			String stringDeviceName = entry.getValue().toString();
			mapHashMapFoundDeviceListB4.put(stringDeviceAddress, stringDeviceName);
	    }
	}

	private void loadConfigs() {
		// Both configuration sources are singletons reached through defaultSrc; loading and saving
		// always handle the pair together.
		DeviceConfigSource.defaultSrc(this).load();
		SysConfigSource.defaultSrc(this).load();
	}

	private void saveConfigs() {
		DeviceConfigSource.defaultSrc(this).save();
		SysConfigSource.defaultSrc(this).save();
	}

	/**
	 * Rebuilds deviceArray in three passes and skips duplicates, then redraws the list. The passes
	 * are: stored devices that are online, then unsaved online devices, then stored devices that
	 * are offline.
	 */
	private void retriveDevices() {
		deviceArray.clear();
		NewDeviceSource newSrc = NewDeviceSource.defaultSrc();
		DeviceConfigSource devSrc = DeviceConfigSource.defaultSrc(this);

		// 过滤 0 已存储过，且在线的设备
		int nCount = devSrc.itemCount();
		// A stored address counts as online when NewDeviceSource.checkUUID accepts it.
		for (int i = 0; i < nCount; ++i) {
			String uuidString = devSrc.itemUUIDAtIndex(i);
			if (uuidString != null) {
				if (newSrc.checkUUID(uuidString)) {
					if (!deviceArray.contains(uuidString)) {
						deviceArray.add(uuidString);
					}
				}
			}
		}
		// 过滤 1 未存储过，且符合要求的设备
		nCount = newSrc.count();
		// Since isPreferDevice returns true, this pass adds every discovered address that is not
		// in the configuration.
		for (int i = 0; i < nCount; ++i) {
			String uuidString = newSrc.itemAtIndex(i);
			if (uuidString != null) {
				if (!devSrc.existDevice(uuidString)) {
					if (isPreferDevice(uuidString)) {
						if (!deviceArray.contains(uuidString)) {
							deviceArray.add(uuidString);
						}
					}
				}
			}
		}
		// 过滤 2 已存储过，但是不在线的设备
		nCount = devSrc.itemCount();
		// Stored devices that are offline go last; getView draws them grey and disabled.
		for (int i = 0; i < nCount; ++i) {
			String uuidString = devSrc.itemUUIDAtIndex(i);
			if (uuidString != null) {
				if (!newSrc.checkUUID(uuidString)) {
					if (!deviceArray.contains(uuidString)) {
						deviceArray.add(uuidString);
					}
				}
			}
		}

		// deviceArray is shared with the adapter, so notifying it after the passes redraws every
		// row in the new order.
		deviceListAdapter.notifyDataSetChanged();
	}
	/**
	 * A device counts as unnamed when NewDeviceSource has no name for it or an empty one.
	 */
	private boolean isUnamedDevice(String uuid) {
		String name = NewDeviceSource.defaultSrc().itemNameFor(uuid);
		return (name == null) || (name.length() == 0);
	}
	private boolean isNewDevice(String uuidString) {
		return (!DeviceConfigSource.defaultSrc(this).existDevice(uuidString));
	}
	private boolean isPreferDevice(String uuid) {
		return true;
	}
	/**
	 * Online here means NewDeviceSource currently lists the address, which is the same test the
	 * first and third passes use.
	 */
	private boolean isOnline(String uuidString) {
		return NewDeviceSource.defaultSrc().checkUUID(uuidString);
	}

	/**
	 * Caches the name TextView of a recycled row, so getView does not look it up again.
	 */
	static class ViewHolder
	{
		TextView deviceName;
	}

	/**
	 * Adapts deviceArray to rows. Labels come from DeviceConfigSource, and online state comes from
	 * NewDeviceSource on each draw.
	 */
	private class DeviceListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflator;
		private String stringAddress;
		private String stringName;

		public DeviceListAdapter()
		{
			super();
			mInflator = DeviceListActivity.this.getLayoutInflater();
		}

		/**
		 * Reads the static deviceArray directly, so every retriveDevices call changes the count
		 * before notifyDataSetChanged.
		 */
		public int getCount()
		{
			return deviceArray.size();
		}

		public Object getItem(int i)
		{
			return deviceArray.get(i);
		}

		public long getItemId(int i)
		{
			return i;
		}

		public View getView(int i, View view, ViewGroup viewGroup)
		{
			ViewHolder viewHolder;
			// General ListView optimization code.
			if (view == null)
			{
				// Inflates a new row only when no recycled view is offered; otherwise it reuses
				// the holder stored in the view's tag.
				view = mInflator.inflate(R.layout.device_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
				view.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) view.getTag();
			}

			DeviceConfigSource devSrcs = DeviceConfigSource.defaultSrc(DeviceListActivity.this);

			stringAddress = deviceArray.get(i);
			stringName = devSrcs.getValueWithKey("PELRAVEL_CONFIG_KEYNAME_NAME", stringAddress);
			// A missing or empty stored name falls back to the default product name.
			if (stringName == null || stringName.length() == 0) {
				stringName = getResources().getString(R.string.pm_name);
			}
			// The new-device suffix appears only for online devices that are not in the
			// configuration; stored or offline rows show the plain name.
			if (isOnline(stringAddress)) {
				if (isNewDevice(stringAddress)) {
					stringName += getResources().getString(R.string.new_device);
				}
			}
			viewHolder.deviceName.setText(stringName);

			// The activated flag set here is what the row click handler tests, so offline rows
			// cannot start a connection.
			if (isOnline(stringAddress))
			{
				view.setActivated(true);
				view.setEnabled(true);
				viewHolder.deviceName.setTextColor(Color.WHITE);
			}
			else
			{
				view.setActivated(false);
				view.setEnabled(false);
				viewHolder.deviceName.setTextColor(Color.GRAY);
			}

			return view;
		}
	}

	/**
	 * Handles replies from the bound service; every message is ignored.
	 */
	class IncomingHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
		}
	}

	@Override
	protected Messenger createMessengerToHandleMessagesFromService()
	{
		return new Messenger(new IncomingHandler());
	}

	/**
	 * Posts code 150 as soon as the service connection is established.
	 */
	@Override
	protected void onServiceConnection(ComponentName className, IBinder service)
	{
		ControlNotificationCenter.defaultCenter().notify(150, 0, 0, null, null);
	}

	/**
	 * Resets ControlNotificationCenter when the service disconnects.
	 */
	@Override
	public void onServiceDisconnected(ComponentName className)
	{
		ControlNotificationCenter.defaultCenter().reset();
	}

	/**
	 * Polls for hardware version, software version and motor counts in the background, then either
	 * opens MainControlActivity or reports failure and restarts discovery.
	 */
	class Start2ndScreenTask extends AsyncTask<Integer, Integer, String>
	{
		protected void onCancelled()
		{
			super.onCancelled();
		}

		protected void onPostExecute(String stringResultCode)
		{
			// A result of "0" means all three values arrived. The address is then taken from
			// listViewIndex at intSelectedIndex and added to the stored map if it is missing.
			if (stringResultCode.equals("0"))
			{
				stringDeviceAddress = listViewIndex.get(intSelectedIndex);
				stringDeviceName = mapHashMapScreen.get(stringDeviceAddress);
				if (!mapHashMapStore.containsKey(stringDeviceAddress))
				{
					mapHashMapStore.put(stringDeviceAddress, stringDeviceName);
				}
				Intent intent = new Intent(DeviceListActivity.this, MainControlActivity.class);

				if (toast != null)
				{
					toast.cancel();
				}

				startActivity(intent);
			}
			else
			{
				// A failure re-enables scanning on BT.bleService and starts a new polling thread
				// for the device list.
				toast = Toast.makeText(DeviceListActivity.this, R.string.connect_failed, Toast.LENGTH_SHORT);
				toast.show();
				BT.bleService.setQuering(false);
				BT.bleService.scanLeDevice(true);
				isGetDeviceList = true;
				new Thread(runnableGetDeviceList).start();
			}
			super.onPostExecute(stringResultCode);
		}

		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);
			// Progress 50 is published from the second round onward, so the connecting toast
			// appears only after the first round fails.
			if (values[0] == 50)
			{
				toast = Toast.makeText(DeviceListActivity.this, R.string.connecting, Toast.LENGTH_SHORT);
				toast.show();
			}
		}

		/**
		 * Each round sleeps about 500 ms and sends only the queries still unanswered. Rounds with
		 * counts 0 to 9 run, so about ten rounds, or roughly 5 seconds, pass before "-1".
		 */
		protected String doInBackground(Integer... params)
		{
			String stringReturnCode = "0";
			intProcessedCount = 0;
			hasGotHardwareVersion = false;
			hasGotSoftwareVersion = false;
			hasGotMotorKeyAndMemory = false;
			// If the tenth round completes all three values, the count reaches 10 but the loop
			// condition already fails, so the result is still "0".
			while ((!hasGotHardwareVersion) || (!hasGotMotorKeyAndMemory) || (!hasGotSoftwareVersion))
			{
				if (intProcessedCount > 9)
				{
					stringReturnCode = "-1";
					break;
				}
				else
				{
					if (intProcessedCount > 0)
					{
						publishProgress(50);
					}
					Log.i("", "intCount:"+intProcessedCount);
					try
					{
						// Waits twice the base delay before the first query of each round.
						Thread.sleep(intBleDelayTime*2);
					}
					catch (Exception exception)
					{
					}
					if (!hasGotHardwareVersion)
					{
						BT.bleService.queryHardwareVersion();
					}
					try
					{
						Thread.sleep(intBleDelayTime);
					}
					catch (Exception exception)
					{
					}
					if (!hasGotSoftwareVersion)
					{
						BT.bleService.querySoftwareVersion();
					}
					try
					{
						Thread.sleep(intBleDelayTime);
					}
					catch (Exception exception)
					{
					}
					if (!hasGotMotorKeyAndMemory)
					{
						BT.bleService.queryKeyAndMemoryCount();
					}
					try
					{
						Thread.sleep(intBleDelayTime);
					}
					catch (Exception exception)
					{
					}
					// Each flag is checked once per round after the queries have had time to be
					// answered, and stays true once it is set.
					if (!hasGotHardwareVersion)
					{
						hasGotHardwareVersion = (BT.bleService.getHardwareVersion() != null);
					}
					if (!hasGotSoftwareVersion)
					{
						hasGotSoftwareVersion = (BT.bleService.getSoftwareVersion() != null);
					}
					if (!hasGotMotorKeyAndMemory)
					{
						// Counts as answered when either motor count is nonzero; two zero counts
						// keep the query repeating.
						hasGotMotorKeyAndMemory = ((BT.bleService.getTypeAMotorCount() != 0 )
		      					|| (BT.bleService.getTypeBMotorCount() != 0 ));
					}
					intProcessedCount++;
				}
			}

			return stringReturnCode;
		}
	}

	/**
	 * Each request is five bytes: the command byte followed by four zero bytes, written to the
	 * given address through CmdFormater.
	 */
	private void askKeyNum(String macAddr)
	{
		XLog.e(TAG, "ask Key Num");
		if (macAddr != null)
		{
			byte []  c = {CmdFormater.kPelravelCmd_KeyNumber, 0, 0, 0, 0};

			CmdFormater.write(macAddr, c);
		}
	}

	private void askHwVersion(String macAddr)
	{
		byte [] c = {CmdFormater.kPelravelCmd_HWVersion, 0, 0, 0, 0};

		CmdFormater.write(macAddr, c);
	}

	private void askSwVersion(String macAddr)
	{
		byte [] c = {CmdFormater.kPelravelCmd_SWVersion, 0, 0, 0, 0};

		CmdFormater.write(macAddr, c);
	}

	// The first byte of a reply packet selects its type
	private void onDataReceived(byte[] src, int offset, int length, String macAddr)
	{
		XLog.v(TAG, "onData:" + XByteFormat.bytesToStr(src, offset, length));

		// Drops packets that are null, empty or outside the array. Every branch except the
		// calibration one also needs at least five bytes.
		if (src == null || offset < 0 || length < 1 || offset + length > src.length)
		{
			return;
		}

		// Headers that match no case below are ignored.
		byte pk_header = src[offset];

		switch (pk_header)
		{
			case CmdFormater.kPelravelCmd_HWVersion: // hardware version
			{
				if (length < 5)
					break;
				DeviceRuntimeSource runtimeSrc = DeviceRuntimeSource.defaultSrc();
				// The hardware reply adds the device to the runtime source if it is missing, then
				// stores the formatted version under "HW".
				if (!runtimeSrc.existDevice(macAddr))
				{
					runtimeSrc.addNewDevice(macAddr);
				}
				runtimeSrc.setValue(macAddr, "HW", formatSHVersion(src, 1, 4));

				// Raising nowAsk from 1 to 2 stops the hardware poll and lets the software poll
				// start 120 ms later.
				nowAsk++;
				mHandler.postDelayed(mAskSwVersionRunable, 120);
				break;
			}

			case CmdFormater.kPelravelCmd_SWVersion:	// software version
			{
				if (length < 5)
					break;
				// Raising nowAsk to 3 stops the software poll; unlike the hardware case, no
				// runtime entry is created here.
				nowAsk++;
				DeviceRuntimeSource runtimeSrc = DeviceRuntimeSource.defaultSrc();
				runtimeSrc.setValue(macAddr, "SW", formatSHVersion(src, 1, 4));
				break;
			}

			case CmdFormater.kPelravelCmd_KeyNumber: // 按键与内存数量
			{
				if (length < 5)
					break;
				// These reads use fixed indices, which match offset 0 from mConnHandler.
				int wKeyNum = (src[1] & 0x00ff);
				int wVbrNum = (src[2] & 0x00ff); // 振动马达数量
				// The memory count is big-endian over bytes 3 and 4; for example, 0x01 and 0x2C
				// give 256 + 44 = 300.
				int wMemNum = (src[3] << 8 & 0xff00) | (src[4] & 0x00ff); // 内存数量
				XLog.v(TAG, "key number:" + wKeyNum + "," + wVbrNum + "," + wMemNum);

				// A key count other than 2, 4, 6 or 8 is replaced by 8; for example, a reported 5
				// becomes 8.
				if (2 != wKeyNum
						&& 4 != wKeyNum
						&& 6 != wKeyNum
						&& 8 != wKeyNum) {
					wKeyNum = 8;
				}

				DeviceRuntimeSource runtimeSrc = DeviceRuntimeSource.defaultSrc();
				// Values are stored only when the runtime source already holds the address; the
				// reply still completes the connect flow either way.
				if (runtimeSrc.existDeviceWithUUID(macAddr))
				{
					runtimeSrc.setValue(macAddr, "COMMUNICATION_OK", "1");
					runtimeSrc.setValue(macAddr, "KEY_NUM", "" + wKeyNum);
					runtimeSrc.setValue(macAddr, "VBR_NUM", "" + wVbrNum);
					runtimeSrc.setValue(macAddr, "MEM_NUM", "" + wMemNum);
				}

				// Moves nowAsk to 1 so that the hardware-version poll runs, and clears the
				// key-number retry flag so its loop stops at the next tick.
				nowAsk++;
				mHandler.postDelayed(mAskHwVersionRunable, 120);
				mIsAskingKeyNum = false;
				// Launching the control screen also sets bDisableToast, which silences the connect
				// timeout that is still pending.
				startMainControlActivity(macAddr);
				DeviceConfigSource.defaultSrc(this).save();

				ConnectionNotificationCenter.defaultCenter().notify(1016, 0, 0, macAddr);
				break;
			}

			// Write OK!
			case CmdFormater.kPelravelCmd_SetOK:
			{
				if (length < 5)
					break;
				// Builds a 32-bit big-endian value from bytes 1 to 4; for example, 00 00 01 F4
				// gives 500.
				long dwVal = ((long)src[offset + 1] << 24 & 0xff000000) |
						((long)src[offset + 2] << 16 & 0x00ff0000L) |
						((long)src[offset + 3] << 8 & 0x0000ff00L) |
						((long)src[offset + 4] & 0x000000ffL);
				// The write reply does not carry a button id, so the id comes from the runtime
				// source.
				int buttonId = DeviceRuntimeSource.defaultSrc().curMemButtonIdForWrite(macAddr);

				onPelravelSetOkReceived(macAddr, buttonId, dwVal);
				break;
			}

			// 驱动板校准成功
			case CmdFormater.kPelravelCmd_CalibrationOK:
			{
				// Calibration success clears "ON_CALIBRATION", posts code 1017 for the address and
				// shows a toast; it has no length check.
				DeviceRuntimeSource.defaultSrc().setValue(macAddr, "ON_CALIBRATION", "");
				ConnectionNotificationCenter.defaultCenter().notify(1017, 0, 0, macAddr);

				toast = Toast.makeText(this, getText(R.string.calibration_successful), Toast.LENGTH_SHORT);
				toast.show();

				break;
			}

			case CmdFormater.kPelravelCmd_SerialCode:  // 控制板序列号
			{
				if (length < 5)
					break;
				long dwSerialCode = ((long)src[offset + 1] << 24 & 0xff000000) |
						((long)src[offset + 2] << 16 & 0x00ff0000L) |
						((long)src[3] << 8 & 0x0000ff00L) |
						((long)src[offset+4] & 0x000000ffL);
				// The serial number is stored as a decimal string both in NewDeviceSource and in
				// the device configuration.
				NewDeviceSource.defaultSrc().setItemSerialFor(macAddr, dwSerialCode + "");
				DeviceConfigSource.defaultSrc(this).
						setValueWithKey("PELRAVEL_CONFIG_KEYNAME_CODE", dwSerialCode + "", macAddr);
				break;
			}

			case CmdFormater.kPelravelCmd_Machine01AskPos:	// A position
			case CmdFormater.kPelravelCmd_Machine02AskPos:	// B position
			case CmdFormater.kPelravelCmd_Machine03AskPos:	// C position
			case CmdFormater.kPelravelCmd_Machine04AskPos:	// D position
			{
				if (length < 5)
					break;
				long dwVal =
						((long)src[offset + 1] << 24 & 0xff000000) |
						((long)src[offset + 2] << 16 & 0x00ff0000L) |
						((long)src[offset + 3] << 8 & 0x0000ff00L) |
						((long)src[offset + 4] & 0x000000ffL);
				// The header sets the button id through (header - 16) / 16, so headers 16 apart
				// map to consecutive ids; for example, 48 gives (48 - 16) / 16 = 2.
				onPelravelPosReceived(macAddr, (src[offset] - 16) / 16, dwVal);

				break;
			}
		}
	}

	/**
	 * Joins byte 0 and byte 1, a dot, then bytes 2 and 3 as decimal numbers; for example, {1, 2,
	 * 0, 5} gives "12.05". Any length other than 4 returns "1.0".
	 */
	private String formatSHVersion(byte[] src, int offset, int length) {
		String s = "1.0";
		if (4 == length) {
			StringBuilder sb = new StringBuilder();
			// A negative value at position 0, 2 or 3 is left out of the string, while position 1
			// is always appended.
			if (src[offset] >= 0)
				sb.append("" + (int)src[offset]);
			sb.append("" + (int)src[offset + 1]);
			sb.append(".");
			if (src[offset + 2] >= 0)
				sb.append("" + (int)src[offset + 2]);
			if (src[offset + 3] >= 0)
				sb.append("" + (int)src[offset + 3]);
			s = sb.toString();
		}
		return s;
	}

	private void startMainControlActivity(String macAddr)
	{
		boolean isExist = false;

		// Skips the launch when a MainControlActivity2 is already among the activities tracked in
		// BasicActivity.mBufActivites.
		for (Activity act : BasicActivity.mBufActivites)
		{
			if (act instanceof MainControlActivity2)
			{
				isExist = true;
				break;
			}
		}

		if (isExist)
		{
			Log.v("START", "MPE is already there now");
		}
		else
		{
			// CAN_PUSH_MAIN blocks repeated launches from later key-number replies until the guard
			// is reset.
			if (!CAN_PUSH_MAIN)
			{
				Log.v("START", "MPE is already there now 2");
			}
			else
			{
				Intent intent = new Intent(DeviceListActivity.this, MainControlActivity2.class);
				intent.putExtra(MainControlActivity2.EXTRAS_DEVICE_ADDRESS, macAddr);
				if (toast != null)
					toast.cancel();
				// Setting mEscapeUserLeaveHint keeps onUserLeaveHint from finishing this activity
				// while the control screen opens.
				mEscapeUserLeaveHint = true;
				bDisableToast = true;
				CAN_PUSH_MAIN = false;
				startActivity(intent);
			}
		}
	}

	/**
	 * Clears the pending memory-write markers for the device and shows a toast; buttonId and data
	 * are not used.
	 */
	private void onPelravelSetOkReceived(String macAddr, int buttonId, long data) {

		DeviceRuntimeSource runtimeSrc = DeviceRuntimeSource.defaultSrc();
		runtimeSrc.setValue(macAddr, "MEM_HANDLEING", "");		// 已经完成处理
		runtimeSrc.setValue(macAddr, "MEM_CUR_BUTTON_ID_WRITE", "");	// 按钮ID
		runtimeSrc.setValue(macAddr, "MEM_CUR_GROUP_ID_WRITE", "");	// 组ID

		toast = Toast.makeText(this, getString(R.string.read_successful), Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Stores the reported position for the button, then either requests the next button or, after
	 * the last one, posts code 1014 for the address and clears "MEM_HANDLEING".
	 */
	private void onPelravelPosReceived(String macAddr, int buttonId, long data) {

		DeviceRuntimeSource runtimeSrc = DeviceRuntimeSource.defaultSrc();
		int nKeyNum = runtimeSrc.getIntValue(macAddr, "KEY_NUM");
		// Half of KEY_NUM buttons are read; for example, KEY_NUM 8 gives ids 0 to 3, and id 3 ends
		// the sequence.
		nKeyNum /= 2;
		// A position is stored only for ids below the half count; each one is saved with the group
		// id the runtime source holds for the read.
		if (buttonId < nKeyNum) {

			// 保存
			MemDataSource memSrc = MemDataSource.defaultSrc(this);
			MemData memData = new MemData();
			memData.setUuidString(macAddr);
			memData.setButtonId(buttonId);
			memData.setPosValue((int) data);
			memData.setValid(true);
			memData.setGroupId(runtimeSrc.curMemGroupIdForRead(macAddr));
			memSrc.storeOrUpdate(macAddr, memData);
		}

		// The sequence ends at id nKeyNum - 1 or above, which also ends it for any out-of-range
		// id.
		if (buttonId >= nKeyNum - 1) {

			ConnectionNotificationCenter.defaultCenter().notify(1014, 0, 0, macAddr);
			runtimeSrc.setValue(macAddr, "MEM_HANDLEING", "");
			toast = Toast.makeText(this, getString(R.string.save_successful), Toast.LENGTH_SHORT);
			toast.show();

		} else {
			// 继续读下一个按钮
			byte []  c = {(byte)(CmdFormater.kPelravelCmd_Machine01AskPos + (buttonId + 1) * 0x10), 0, 0, 0, 0};

			// Requests the next button by adding 0x10 per step to the first position command, the
			// same spacing that onDataReceived divides out, and records which id is being read.
			CmdFormater.write(macAddr, c);
			runtimeSrc.setValue(macAddr, "MEM_CUR_BUTTON_ID_READ", String.format("%d" , buttonId + 1));
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		// Pressing Home finishes this activity unless a launch set the escape flag; the flag holds
		// for only one hint and is then cleared.
		if (!mEscapeUserLeaveHint)
		{
			this.finish();
		}
		mEscapeUserLeaveHint = false;
		Log.v("STOP", "onUserLeaveHint");
	}

	private void startService()
	{
		startService(new Intent(this, MainService.class));
	}

	private void stopService()
	{
		stopService(new Intent(this, MainService.class));
	}

	// 辅助函数
	public void startScannerTask() {
		// Cancels any running timer first, so at most one scan timer runs at a time; the first
		// tick fires at once and then every TICK_FOR_SCANNER ms.
		stopScannerTask();

		mScannerTaskTimer = new Timer();
		mScannerTaskTimer.schedule(new ScanTimerTask(), 0, TICK_FOR_SCANNER);
	}

	public void stopScannerTask()
	{
		if (mScannerTaskTimer != null)
		{
			mScannerTaskTimer.cancel();
			mScannerTaskTimer = null;
		}
		// Posts code 160 with arg1 0 even when no timer was running, so every call to
		// startScannerTask sends this before its first tick.
		ControlNotificationCenter.defaultCenter().notify(160, 0, 0);
	}
}
