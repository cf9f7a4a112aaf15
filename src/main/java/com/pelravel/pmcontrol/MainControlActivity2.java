/*
 * Drives the remote-control screen for one device whose address comes from the launching intent.
 * It reads the device's key, vibration and memory counts and lays out either a key grid taken from
 * KeyBoardSource (entry 1) or a fixed chair layout (entry 2), with a scrollable row of memory
 * slots. Touching a key marks a slot in a 12-entry table, and a 60 ms timer scans that table to
 * send the held key's frame, or a short burst of stop frames after release, through CmdFormater.
 * Long-pressing a memory slot queues the stored positions onto a second timer, or offers to ask
 * the device for its position so it can be saved. Lifecycle and connection events go to and come
 * from two notification centers, and a reconnect timer repeats its request while the link is down.
 */
package com.pelravel.pmcontrol;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.rentebex.datasource.DeviceConfigSource;
import com.rentebex.datasource.DeviceRuntimeSource;
import com.rentebex.datasource.MemData;
import com.rentebex.datasource.MemDataSource;
import com.rentebex.datasource.SysConfigSource;
import com.rentebex.mainservice.CmdFormater;
import com.rentebex.notify.ConnectionNotificationCenter;
import com.rentebex.notify.ControlNotificationCenter;
import com.rentebex.xlib.XByteFormat;
import com.rentebex.xlib.XLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps all screen state in instance fields. The UI thread's touch handlers and layout methods
 * write _codeSendingTable, _cmdCode and _motoReverses, and the sender Timer thread reads them.
 */
public class MainControlActivity2 extends BasicActivity {
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	/**
	 * Milliseconds between reconnect attempts. startReconnectTask schedules with zero delay, so
	 * the first attempt runs at once.
	 */
	private static final int TICK_FOR_RECONNECT = 8000;
	/**
	 * Starts true and is changed only by mConnHandler (arg1 0 sets false, 1 sets true). onStart
	 * and ReconnectTimerTask read it to decide whether to keep retrying.
	 */
	private boolean mIsConnected = true;

	/**
	 * Size of both per-key tables. The listeners ignore button tags outside 0 to 11, so indices
	 * always stay inside these arrays.
	 */
	private static final int PELRAVEL_MAX_KEY_SUPPORT = 12;
	/**
	 * Sender timer period in milliseconds, also used as its first delay.
	 */
	public static final long PELRAVEL_SENDING_INTERVAL = 60;
	/**
	 * One flag per key index: 1 from ACTION_DOWN until release, then 0. startSenderTimer clears
	 * it, so no key stays held across a pause.
	 */
	private byte[] _codeSendingTable = new byte[PELRAVEL_MAX_KEY_SUPPORT];
	/**
	 * Command byte per key index, written by setUpButtons, setUpChairButtons and KeyDataAdapter.
	 * sendCodeByButtonIndex puts it first in the frame.
	 */
	private byte[] _cmdCode = new byte[PELRAVEL_MAX_KEY_SUPPORT];
	/**
	 * Non-null only between startSenderTimer and stopSenderTimer. A cancelled Timer cannot be
	 * scheduled again, so each start builds a new one.
	 */
	private Timer mSenderTaskTimer = null;

	/**
	 * Placeholder position of eight zero characters. setMotorPosition treats a stored value equal
	 * to it as an empty slot and sends nothing for that motor.
	 */
	public static final String zero8 = "00000000";

	private Button buttonBack;
	private Button buttonSet;
	private Button buttonA1;
	private Button buttonB1;
	private Button buttonC1;
	private Button buttonD1;
	private Button buttonA2;
	private Button buttonB2;
	private Button buttonC2;
	private Button buttonD2;

	private HorizontalScrollView horizontalScrollView;
	private GridView gridViewMemory;
	private DisplayMetrics dm;
	/**
	 * Static, so every instance shares it. Each path that shows a message first cancels the
	 * previous one if it is non-null, so the new message replaces the old one instead of waiting
	 * behind it.
	 */
	private static Toast toast;
	private SharedPreferences sharedPreferences;
	/**
	 * Icon table indexed by the values in intArrayMemoryResIdSeq. Index 7 is the default icon for
	 * slots 3 and above (see loadMemory).
	 */
	private int[] intArrayResId = new int[] { R.drawable.mem_01_dining, R.drawable.mem_02_reading, R.drawable.mem_03_sleeping,
			R.drawable.mem_04_game, R.drawable.mem_05_movie, R.drawable.mem_06_music, R.drawable.mem_07_working,
			R.drawable.mem_99_custom };
	/**
	 * Per-slot icon index and per-slot title. Both hold 8 entries, so they cover memory counts up
	 * to 8.
	 */
	private int[] intArrayMemoryResIdSeq = new int[8];
	private String[] stringArrayMemoryTitle = new String[8];
	private DataAdapter dataAdapter;

	private int intMemoryCount;
	private int intTypeAMotorCount;
	private int intTypeBMotorCount;
	private int intMotorCount;
	private int intWhoIsRun;
	/**
	 * Slot that the dialogs, the icon result and the rename act on. It is set on item click or
	 * long click before any of them runs, and starts at 99, outside any slot.
	 */
	private int intSelectedIndex = 99;
	/**
	 * Filled from the same extra as mMacAddr. It prefixes every SharedPreferences key for slot
	 * icons, titles and motor positions.
	 */
	private String stringDeviceAddress;
	private String stringM1Position;
	private String stringM2Position;
	private String stringM3Position;
	private String stringM4Position;

	private boolean isSetMotorPosition;
	private LinearLayout linearLayoutMainControl;

	/**
	 * Poll rounds done so far by Save2MemoryTask. The loop gives up once this reaches 10.
	 */
	private int intProcessedCount;
	/**
	 * Per-motor flags for Save2MemoryTask's loop. Each becomes true once a non-null position has
	 * been read back, or at once for motors beyond intMotorCount.
	 */
	private boolean hasGotM1Position;
	private boolean hasGotM2Position;
	private boolean hasGotM3Position;
	private boolean hasGotM4Position;

	private String 	mMacAddr = "";
	private GridView 	mGridViewKeyBoard = null;
	private TableLayout mKeyTableLayout = null;
	/**
	 * mKeyNum, mVbrNum and mMemNum are copied from DeviceRuntimeSource by refreshKeyCounts. mEntry
	 * is the saved layout choice: 0 means none yet, 1 uses setUpButtons and 2 uses
	 * setUpChairButtons.
	 */
	private int 		mKeyNum = 0;
	private int 		mVbrNum = 0;
	private int 		mMemNum = 0;
	private int 		mEntry = 0;
	private LinearLayout linearLayoutMemButtons = null;
	private LinearLayout linearLayoutEntrySelection = null;
	private Button 		buttonEntryBed 	= null;
	private Button 		buttonEntryChair = null;

	/**
	 * Set to true when retriveMemory starts sending a stored group. The memory grid's touch
	 * listener sends stop frames on release only while it is true, then clears it.
	 */
	private boolean	_bMemRstoreStarted = false;

	/**
	 * Set just before SetActivity opens, so that onUserLeaveHint and onStop skip posting 161.
	 * onStart and onResume clear it. It is static, so all instances share it.
	 */
	private static boolean mEascapeUserLeaveHint = false;
	/**
	 * True once this screen has posted 161 on leaving. While it is true, a disconnect does not
	 * start reconnect attempts. onStart and onResume clear it.
	 */
	private static boolean mBackgroundHolding = false;
	/**
	 * Registered with ControlNotificationCenter in onCreate. On message 163 it marks the screen as
	 * held in background and posts 161 with arg 0 for this device. Other messages are ignored.
	 */
	private Handler mCtlHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 163:
					//notify suspend device check.
					mBackgroundHolding = true;
					ControlNotificationCenter.defaultCenter().notify(161
																	 , 0
																	 , 0
																	 , mMacAddr
																	 );
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Handles 1011 from ConnectionNotificationCenter. arg1 0 marks the link down and starts the
	 * reconnect timer unless the screen is held in background. arg1 1 marks the link up and stops
	 * the timer. Other arg1 values change nothing.
	 */
	private Handler mConnHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case 1011:
				{
					// The background check keeps the reconnect timer off after the screen posted
					// 161 on leaving. onStart restarts it if the link is still down.
					if (0 == msg.arg1) {
						mIsConnected 	= false;
						if( !mBackgroundHolding ) {
							startReconnectTask();
						}
					}
					else {
						if (1 == msg.arg1) {
							mIsConnected = true;
							stopReconnectTask();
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
	 * When DeviceRuntimeSource knows the device, reads the saved entry choice and the key,
	 * vibration and memory counts. Otherwise it posts 161 with arg 1 and leaves the local counts
	 * at 0. mEntry changes only in the known-device branch.
	 */
	private void refreshKeyCounts() {
		DeviceConfigSource 	devSrc 		= DeviceConfigSource.defaultSrc(this);
		DeviceRuntimeSource	runtimeSrc 	= DeviceRuntimeSource.defaultSrc();
		int  key_num = 0
			,vbr_num = 0
			,mem_num = 0
			; 

		if (runtimeSrc.existDevice(mMacAddr)) {
			mEntry = devSrc.getIntValueWithKey("PELRAVEL_CONFIG_KEYNAME_ENTRY", mMacAddr);
			key_num = runtimeSrc.getIntValue(mMacAddr, "KEY_NUM");
			vbr_num = runtimeSrc.getIntValue(mMacAddr, "VBR_NUM");
			mem_num = runtimeSrc.getIntValue(mMacAddr, "MEM_NUM");
		}
		else {
			ControlNotificationCenter.defaultCenter().notify(161
															 , 1
															 , 0
															 , mMacAddr
															 );
			XLog.v("tag", "try to reconnect to :"+mMacAddr);
		}
		
		// Counts are copied only when the key count is positive. An unknown device, or one
		// reporting 0 keys, keeps the previous values, which are all 0 on the first call.
		if (key_num > 0) {
			mKeyNum = key_num;
			mVbrNum = vbr_num;
			mMemNum = mem_num;
		}
	}

	/**
	 * Reads the counts before inflating, because loadMemory and setUpMemoryGrid size the memory grid
	 * from intMemoryCount. The motor count is fixed at 2 type-A motors.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		mIsConnected = true;
		// The static flag may still be true from an earlier instance that went to background, and
		// would otherwise block reconnect attempts.
		mBackgroundHolding = false;
		Log.e("test", "onCreate()");
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		
		mMacAddr = intent.getStringExtra(MainControlActivity2.EXTRAS_DEVICE_ADDRESS);

		// Same extra as mMacAddr. mMacAddr addresses the device and the data sources, and this
		// copy prefixes preference keys.
		stringDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
		refreshKeyCounts();
		
		{
			DeviceRuntimeSource runtimeSrc = DeviceRuntimeSource.defaultSrc();
			
			intTypeAMotorCount = 2;
			intTypeBMotorCount = 0;
			intMotorCount = intTypeAMotorCount + intTypeBMotorCount;

			// The memory count sets the grid size. 0 hides the memory row in setUpMemoryGrid.
			intMemoryCount = mMemNum;
			XLog.v("mem", "mem:"+intMemoryCount);
		}
		
		setContentView(R.layout.main_control_layout2);
		
		// loadMemory needs intMemoryCount and stringDeviceAddress set above. It also opens
		// sharedPreferences, which the rename, icon and save paths use later.
		loadMemory();

		mKeyTableLayout 		= (TableLayout)findViewById(R.id.tableLayoutKeyBoard);
		linearLayoutMemButtons 	= (LinearLayout)findViewById(R.id.linearLayoutMemButtons);
		linearLayoutEntrySelection = (LinearLayout)findViewById(R.id.linearLayoutEntrySelection);

		buttonEntryBed 	= (Button)findViewById(R.id.buttonBedEntry);
		buttonEntryChair 	= (Button)findViewById(R.id.buttonChairEntry);

		// Stores the choice "1" for this device, shows the keys and memory row, and builds the
		// matching layout. mEntry was just set to 1, so only the first branch runs.
		buttonEntryBed.setOnClickListener(new Button.OnClickListener(){

				@Override
				public void onClick(View v) {
					DeviceConfigSource 	devSrc 		= DeviceConfigSource.defaultSrc(MainControlActivity2.this);
					devSrc.setValueWithKey("PELRAVEL_CONFIG_KEYNAME_ENTRY", "1", mMacAddr);
					mEntry = 1;

					//UI update
					linearLayoutMemButtons.setVisibility(LinearLayout.VISIBLE);
					mKeyTableLayout.setVisibility(TableLayout.VISIBLE);
					linearLayoutEntrySelection.setVisibility(LinearLayout.INVISIBLE);
				
					if (1 == mEntry) {
						setUpButtons(mKeyNum, mVbrNum, mMemNum);
					}
					else if (2 == mEntry) {
						setUpChairButtons(mKeyNum, mVbrNum, mMemNum);
					}
				}
			});

		// Same as the bed entry, but stores "2", so setUpChairButtons builds the chair layout.
		buttonEntryChair.setOnClickListener(new Button.OnClickListener(){

				@Override
				public void onClick(View v) {
					DeviceConfigSource 	devSrc 		= DeviceConfigSource.defaultSrc(MainControlActivity2.this);
					devSrc.setValueWithKey("PELRAVEL_CONFIG_KEYNAME_ENTRY", "2", mMacAddr);
					mEntry = 2;
					
					//UI update
					linearLayoutMemButtons.setVisibility(LinearLayout.VISIBLE);
					mKeyTableLayout.setVisibility(TableLayout.VISIBLE);
					linearLayoutEntrySelection.setVisibility(LinearLayout.INVISIBLE);

					if (1 == mEntry) {
						setUpButtons(mKeyNum, mVbrNum, mMemNum);
					}
					else if (2 == mEntry) {
						setUpChairButtons(mKeyNum, mVbrNum, mMemNum);
					}
				}
			});
		
		// mEntry is still 0 when no choice was saved or the device is unknown. The keys stay
		// hidden until one of the two entry buttons is pressed.
		if (mEntry == 0) {
			//no entry chosen yet: show the entry selection
			linearLayoutMemButtons.setVisibility(LinearLayout.GONE);
			mKeyTableLayout.setVisibility(TableLayout.INVISIBLE);
			linearLayoutEntrySelection.setVisibility(LinearLayout.VISIBLE);
		}
		else {
			//UI update
			linearLayoutMemButtons.setVisibility(LinearLayout.VISIBLE);
			mKeyTableLayout.setVisibility(TableLayout.VISIBLE);
			linearLayoutEntrySelection.setVisibility(LinearLayout.INVISIBLE);
		
		}

		buttonBack = (Button) findViewById(R.id.buttonBack);
		buttonSet = (Button) findViewById(R.id.buttonSet);

		horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
		gridViewMemory = (GridView) findViewById(R.id.gridViewMemory);
		linearLayoutMainControl = (LinearLayout) findViewById(R.id.linearLayoutMainControl);

		buttonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// Opens settings for this device. The toast is cancelled first so it does not linger over
		// the next screen.
		buttonSet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(MainControlActivity2.this, SetActivity.class);
				intent.putExtra(MainControlActivity2.EXTRAS_DEVICE_ADDRESS, mMacAddr);
				if( toast != null ) {
					toast.cancel();
				}
				mEascapeUserLeaveHint = true; //指示onUserLeaveHint(),不要发通知挂起.
				startActivity(intent);
			}
		});


		// Tapping a memory slot opens one reusable dialog with change-icon, rename, save-position
		// and cancel. Its view is inflated once per listener. The button listeners are attached
		// again on every tap, and each reads intSelectedIndex only when pressed.
		gridViewMemory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			private LayoutInflater inflaterDialog;
			private Dialog alertDialog;
			private View layoutDialog;

			{
				inflaterDialog = MainControlActivity2.this.getLayoutInflater();
				layoutDialog = inflaterDialog.inflate(R.layout.dialog_memory_layout, (ViewGroup) findViewById(R.id.linearLayoutMemory));
			}

			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				intSelectedIndex = position;

				// The dialog is built once and reused. setView with zero padding runs on every
				// show.
				if (alertDialog == null)
					alertDialog = new AlertDialog.Builder(MainControlActivity2.this).setTitle("").setView(layoutDialog).create();
				((AlertDialog) alertDialog).setView(layoutDialog, 0, 0, 0, 0);
				alertDialog.show();

				Button buttonChangeIcon = (Button) layoutDialog.findViewById(R.id.buttonChangeIcon);
				Button buttonRename = (Button) layoutDialog.findViewById(R.id.buttonRename);
				Button buttonSave2Memory = (Button) layoutDialog.findViewById(R.id.buttonSave2Memory);
				Button buttonCancel = (Button) layoutDialog.findViewById(R.id.buttonCancel);

				// requestCode 1 matches the check in onActivityResult, which applies the chosen
				// icon to intSelectedIndex.
				buttonChangeIcon.setOnClickListener(new View.OnClickListener() {
					private int requestCode = 1;

					public void onClick(View v) {
						alertDialog.cancel();

						Intent intent = new Intent(MainControlActivity2.this, ChangeIconActivity.class);
						startActivityForResult(intent, requestCode);	// result handled in onActivityResult()
					}
				});

				// The rename dialog and its view are created once per listener instance. A new
				// title shows at once through notifyDataSetChanged and is stored under address +
				// "_Title_" + slot, the key loadMemory reads.
				buttonRename.setOnClickListener(new View.OnClickListener() {
					private Dialog alertDialogRename;
					private LayoutInflater inflaterRename;
					private View layoutRename;
					{
						inflaterRename = MainControlActivity2.this.getLayoutInflater();
						layoutRename = inflaterRename.inflate(R.layout.rename, (ViewGroup) findViewById(R.id.linearLayoutRename));
					}

					public void onClick(View v) {
						alertDialog.cancel();
						if (alertDialogRename == null)
							alertDialogRename = new AlertDialog.Builder(MainControlActivity2.this).setTitle("").setView(layoutRename).create();
						final EditText editTextNewName = (EditText) layoutRename.findViewById(R.id.editTextNewName);
						Button buttonCancel = (Button) layoutRename.findViewById(R.id.buttonCancel);
						Button buttonRename = (Button) layoutRename.findViewById(R.id.buttonRename);
						buttonCancel.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								alertDialogRename.cancel();
							}
						});
						buttonRename.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// An empty entry is stored as it is, and loadMemory later shows
								// the default: slot 2 becomes "M3".
								stringArrayMemoryTitle[intSelectedIndex] = editTextNewName.getText().toString();
								dataAdapter.notifyDataSetChanged();

								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString(stringDeviceAddress + "_Title_" + intSelectedIndex, stringArrayMemoryTitle[intSelectedIndex]);
								editor.commit();
								alertDialogRename.cancel();
							}
						});

						alertDialogRename.show();
					}
				});

				/*
				 * MEM_HANDLEING == "r" → 
				 * 	reading memory of group MEM_CUR_GROUP_ID_READ
				 * */
				buttonSave2Memory.setOnClickListener(new View.OnClickListener() {
					// saveMemory only records the target group in DeviceRuntimeSource and sends
					// the ask frame. Nothing here waits for an answer.
					public void onClick(View v) {
						saveMemory(mMacAddr, intSelectedIndex);
						alertDialog.cancel();
					}
				});
				
				buttonCancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						alertDialog.cancel();
					}
				});
			}
		});
		
		// A long press recalls the slot through retriveMemory. Returning true consumes the long
		// click, so the short-click dialog does not also open.
		gridViewMemory.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
										   int position, long id) {
				intSelectedIndex = position;
				XLog.v("long", "pos:"+position);
				retriveMemory(mMacAddr, position);
				return true;
			}
		});
		// This touch listener reacts only to release, cancel or outside. It sends stop frames for
		// a recall started by the long press, and its false return leaves the click handling
		// intact.
		gridViewMemory.setOnTouchListener(mMemButtonListener);
		/*
		 * MEM_HANDLEING == "w" → 
		 * 	writing memory
		 * 	MEM_CUR_BUTTON_ID_WRITE & MEM_CUR_GROUP_ID_WRITE 
		 * */

		horizontalScrollView.setHorizontalScrollBarEnabled(false);
		// getScreenDm must run before setUpMemoryGrid, which reads dm.widthPixels.
		getScreenDm();
		setUpMemoryGrid(intMemoryCount);
		
		if (1 == mEntry) {
			setUpButtons(mKeyNum, mVbrNum, mMemNum);
		}
		else if (2 == mEntry) {
			setUpChairButtons(mKeyNum, mVbrNum, mMemNum);
		}
		
		//Request permission if need select the dialog icons.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so prompt the user
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}
		
		// onDestroy removes both observers. Both handlers were created during construction, so
		// they are bound to the UI thread's looper.
		ControlNotificationCenter.defaultCenter().addObserver(this, mCtlHandler);
		ConnectionNotificationCenter.defaultCenter().addObserver(this, mConnHandler);
	}

	/**
	 * Refreshes the counts and rebuilds the keys every time the screen returns, since the counts,
	 * reverse flags and background settings may have changed while it was away.
	 */
	protected void onResume() {
		Log.e("test", "onResume()");
		super.onResume();
		mEascapeUserLeaveHint = false;
		mBackgroundHolding = false;
		// in case of mem&number changed
		refreshKeyCounts();

		// Reverse flags must be loaded before the sender timer starts, because every key and stop
		// frame carries them.
		retriveMotoReverses();
		startSenderTimer();
		
		if (1 == mEntry) {
			setUpButtons(mKeyNum, mVbrNum, mMemNum);
		}
		else if (2 == mEntry) {
			setUpChairButtons(mKeyNum, mVbrNum, mMemNum);
		}
		
		SysConfigSource sysSrc = SysConfigSource.defaultSrc(this);
		Drawable dr = sysSrc.getBackgroundDrawable();
		// Falls back to the built-in background when SysConfigSource has no custom drawable.
		if (dr != null) {
			linearLayoutMainControl.setBackground(dr);
		}
		else {
			linearLayoutMainControl.setBackgroundResource(R.drawable.freectrl_background);
		}
	}
	
	/**
	 * On return after a disconnect, restarts the reconnect attempts that were held off while the
	 * screen was in background.
	 */
	protected void onStart() {
		Log.e("test", "onStart()");
		super.onStart();
		
		mEascapeUserLeaveHint = false;
		mBackgroundHolding = false;
		
		if( !mIsConnected ) {
			startReconnectTask();
			XLog.e("bga", "reconnect it from bg");
		}
	}

	/**
	 * When leaving by any route other than the settings button, posts 161 with arg 0 and marks the
	 * screen as held in background. That blocks reconnect attempts in mConnHandler until onStart.
	 */
	protected void onStop() {
		Log.e("test", "onStop()");
		super.onStop();
		if( !mEascapeUserLeaveHint) {
			Log.e("Close", " "+mEascapeUserLeaveHint);
			{
				ControlNotificationCenter.defaultCenter().notify(161
																 , 0
																 , 0
																 , mMacAddr
																 );
			}
			mBackgroundHolding = true;
		}
	}

	/**
	 * Stopping the timer here means no key or stop frames go out while paused. onResume restarts
	 * it with a cleared key table.
	 */
	protected void onPause() {
		Log.e("test", "onPause()");
		stopSenderTimer();
		
		super.onPause();
	}

	/**
	 * Posts 161 first, then drops the runtime entry for the device, then detaches both observers
	 * and stops the reconnect timer.
	 */
	protected void onDestroy() {
		Log.e("test", "onDestroy()");
		ControlNotificationCenter.defaultCenter().notify(161
														 , 0
														 , 0
														 , mMacAddr);
	
		{
			// After the runtime entry is dropped, a later refreshKeyCounts for this address takes
			// the unknown-device branch.
			DeviceRuntimeSource runtimeSrc = DeviceRuntimeSource.defaultSrc();
			runtimeSrc.removeDevice(mMacAddr);
		}

		ControlNotificationCenter.defaultCenter().removeObserver(this);
		ConnectionNotificationCenter.defaultCenter().removeObserver(this);
		stopReconnectTask();
		super.onDestroy();
		System.gc();
	}

	/**
	 * With no memory slots, hides the memory row. Otherwise it sets the grid's width and column
	 * width. The size tests read intMemoryCount, which the only caller also passes as intCount.
	 */
	private void setUpMemoryGrid(int intCount) {//intCount = intMemoryCount
		if (intMemoryCount <= 0) {
			((LinearLayout) findViewById(R.id.linearLayoutMemButtons)).setVisibility(View.GONE);
		} 
		else {
			dataAdapter = new DataAdapter(this);
			gridViewMemory.setAdapter(dataAdapter);
			
			int intGridViewWidth;
			int intColumnWidth;
			// Exactly 4 slots fill the screen at a quarter width each. Any other count makes the
			// grid twice the width minus 35 px, with columns 8/33 of the width. Example: 1080 px
			// gives a 2125 px grid and 261 px columns, so 8 slots use 2088 px.
			if (intMemoryCount == 4) {
				intGridViewWidth = dm.widthPixels;
				intColumnWidth = dm.widthPixels / 4;
			}else {
				intGridViewWidth = (dm.widthPixels * 2) - 35;
				intColumnWidth = (dm.widthPixels * 8) / 33;
			}

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(intGridViewWidth, ViewGroup.LayoutParams.WRAP_CONTENT);//对gridview的layout赋值
			gridViewMemory.setLayoutParams(layoutParams);
			gridViewMemory.setColumnWidth(intColumnWidth);//单个列的宽度
			gridViewMemory.setStretchMode(GridView.NO_STRETCH);//不拉伸

			// Both branches set one column per slot, so all slots sit in a single horizontally
			// scrolled row.
			if (intCount <= 3)//小于3个
				gridViewMemory.setNumColumns(intCount);//有多少列
			else
				gridViewMemory.setNumColumns(intCount);//有多少列
		}
	}

	/**
	 * Fills dm with the default display's metrics. setUpMemoryGrid sizes the grid from its
	 * widthPixels.
	 */
	private void getScreenDm() {
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
	}

	/**
	 * Reads the stored positions for the selected slot, one motor per threshold of intMotorCount
	 * (above 0, 2, 4 and 6). It sends each one that is not the placeholder, pausing 100 ms on the
	 * calling thread between motors, then toasts whether anything was sent. With intMotorCount at
	 * 2, only the first motor is considered.
	 */
	private void setMotorPosition() {
		int intSentCount = 0;
		stringM1Position = sharedPreferences.getString(stringDeviceAddress + "memory_m1_" + intSelectedIndex, zero8);
		if (intMotorCount > 0) {
			if (!stringM1Position.equals(zero8)) {
				BT.bleService.setMotorPosition("11", stringM1Position);
				intSentCount++;
			}
		}
		if (intMotorCount > 2) {
			try {
				Thread.sleep(100l);
			} catch (Exception e) {
				e.printStackTrace();
			}
			stringM2Position = sharedPreferences.getString(stringDeviceAddress + "memory_m2_" + intSelectedIndex, zero8);
			if (!stringM2Position.equals(zero8)) {
				BT.bleService.setMotorPosition("21", stringM2Position);
				intSentCount++;
			}
		}
		if (intMotorCount > 4) {
			try {
				Thread.sleep(100l);
			} catch (Exception e) {
				e.printStackTrace();
			}
			stringM3Position = sharedPreferences.getString(stringDeviceAddress + "memory_m3_" + intSelectedIndex, zero8);
			if (!stringM3Position.equals(zero8)) {
				BT.bleService.setMotorPosition("31", stringM3Position);
				intSentCount++;
			}
		}
		if (intMotorCount > 6) {
			try {
				Thread.sleep(100l);
			} catch (Exception e) {
				e.printStackTrace();
			}
			stringM4Position = sharedPreferences.getString(stringDeviceAddress + "memory_m4_" + intSelectedIndex, zero8);
			if (!stringM4Position.equals(zero8)) {
				BT.bleService.setMotorPosition("41", stringM4Position);
				intSentCount++;
			}
		}
		if (intSentCount > 0) {
			if( toast != null ) {
				toast.cancel();
			}
			toast = Toast.makeText(this, R.string.reading_memory, Toast.LENGTH_SHORT);
			toast.show();
		} else {
			if( toast != null ) {
				toast.cancel();
			}
			toast = Toast.makeText(this, R.string.memory_is_empty, Toast.LENGTH_SHORT);
			toast.show();
		}
		isSetMotorPosition = false;
	}

	/**
	 * For each slot, reads the icon index and title from keys built from the device address and
	 * slot number. A missing icon defaults to the slot number for slots 0 to 2 and to 7 beyond
	 * that. A missing or empty title becomes "M" + (slot + 1). Example: slot 4 with nothing stored
	 * gets icon 7 and title M5.
	 */
	private void loadMemory() {
		sharedPreferences = getSharedPreferences("Memory_ResIdSeqAndTitle", MODE_PRIVATE);
		for (int i = 0; i < intMemoryCount; i++) {
			String stringResIdSeqKey = stringDeviceAddress + "_ResIdSeq_" + i;
			String stringTitleKey = stringDeviceAddress + "_Title_" + i;

			int intResIdSeq = sharedPreferences.getInt(stringResIdSeqKey, -1);
			if (intResIdSeq == -1) {
				if (i >= 3)
					intResIdSeq = 7;
				else
					intResIdSeq = i;
			}
			intArrayMemoryResIdSeq[i] = intResIdSeq;

			String stringTitle = sharedPreferences.getString(stringTitleKey, "");
			if (stringTitle.equals(""))
				stringTitle = "M" + (i + 1);
			stringArrayMemoryTitle[i] = stringTitle;
		}
	}

	/**
	 * Polls for the current motor positions off the UI thread. onProgressUpdate shows a toast on
	 * the UI thread after the first round. onPostExecute stores the four positions for the
	 * selected slot only when doInBackground returns "0".
	 */
	class Save2MemoryTask extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String stringResultCode) {
			// "0" means every polled motor answered. "-1" comes from running out of rounds, and
			// then nothing is stored.
			if( stringResultCode.equals("0") ) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString(stringDeviceAddress + "memory_m1_" + intSelectedIndex, stringM1Position);
				editor.putString(stringDeviceAddress + "memory_m2_" + intSelectedIndex, stringM2Position);
				editor.putString(stringDeviceAddress + "memory_m3_" + intSelectedIndex, stringM3Position);
				editor.putString(stringDeviceAddress + "memory_m4_" + intSelectedIndex, stringM4Position);
				editor.commit();
				if( toast != null ) 
					toast.cancel();
				toast = Toast.makeText(MainControlActivity2.this, R.string.save_successful, Toast.LENGTH_SHORT);
				toast.show();
			} 
			else {
				if( toast != null ) {
					toast.cancel();
				}
				toast = Toast.makeText(MainControlActivity2.this, R.string.save_failed, Toast.LENGTH_SHORT);
				toast.show();
			}
			super.onPostExecute(stringResultCode);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			// 50 is the only progress value published, so each round after the first refreshes the
			// same toast.
			if( values[0].intValue() == 50 ) {
				if( toast != null ) {
					toast.cancel();
				}
				toast = Toast.makeText(MainControlActivity2.this, R.string.save_to_memory, Toast.LENGTH_SHORT);
				toast.show();
			}

		}

		@Override
		protected String doInBackground(Integer... params) {
			String stringReturnCode = "0";

			// Motors beyond intMotorCount are pre-filled with the placeholder and marked done, so
			// the loop waits only for motors that exist. With 2 motors, only M1 is polled.
			intProcessedCount = 0;
			if (intMotorCount > 0) {
				BT.bleService.setM1Position(null);
				hasGotM1Position = false;
			} else {
				BT.bleService.setM1Position(zero8);
				hasGotM1Position = true;
			}
			if (intMotorCount > 2) {
				BT.bleService.setM2Position(null);
				hasGotM2Position = false;
			} else {
				BT.bleService.setM2Position(zero8);
				hasGotM2Position = true;
			}
			if (intMotorCount > 4) {
				BT.bleService.setM3Position(null);
				hasGotM3Position = false;
			} else {
				BT.bleService.setM3Position(zero8);
				hasGotM3Position = true;
			}
			if (intMotorCount > 6) {
				BT.bleService.setM4Position(null);
				hasGotM4Position = false;
			} else {
				BT.bleService.setM4Position(zero8);
				hasGotM4Position = true;
			}

			// Each round sends an ask for each missing motor, waits 515 ms in total (5 + 5 + 5 +
			// 500), then reads back any reply. The check at count 10 returns "-1", so there are at
			// most 10 rounds, about 5.2 s.
			while (!hasGotM1Position || !hasGotM2Position || !hasGotM3Position || !hasGotM4Position) {
				if (intProcessedCount > 9) {
					stringReturnCode = "-1";
					break;
				}
				// No toast on the first round, so a quick reply saves without a "saving" message.
				if( intProcessedCount > 0 )
					publishProgress(50);
				Log.i("TMD", "intCount:" + intProcessedCount);
				if (!hasGotM1Position)
					BT.bleService.getMotorPosition("10");
				try {
					Thread.sleep(5l);
				} catch (Exception e) {
				}
				if (!hasGotM2Position)
					BT.bleService.getMotorPosition("20");
				try {
					Thread.sleep(5l);
				} catch (Exception e) {
				}
				if (!hasGotM3Position)
					BT.bleService.getMotorPosition("30");
				try {
					Thread.sleep(5l);
				} catch (Exception e) {
				}
				if (!hasGotM4Position)
					BT.bleService.getMotorPosition("40");
				try {
					Thread.sleep(500l);
				} catch (Exception e) {
				}

				// A non-null reading counts as received. The positions were set to null before the
				// loop, so only a reply that arrives afterwards ends the wait.
				if (!hasGotM1Position) {
					stringM1Position = BT.bleService.getM1Position();
					hasGotM1Position = stringM1Position != null;
				}
				if (!hasGotM2Position) {
					stringM2Position = BT.bleService.getM2Position();
					hasGotM2Position = stringM2Position != null;
				}
				if (!hasGotM3Position) {
					stringM3Position = BT.bleService.getM3Position();
					hasGotM3Position = stringM3Position != null;
				}
				if (!hasGotM4Position) {
					stringM4Position = BT.bleService.getM4Position();
					hasGotM4Position = stringM4Position != null;
				}
				intProcessedCount++;
			}
			return stringReturnCode;
		}

	}

	/**
	 * Caches the two child views of a recycled memory cell, stored as the cell's tag.
	 */
	static class ViewHolder {
		ImageView imageView;
		TextView textView;
	}

	/**
	 * Copies the icon indices at construction only to count the cells. getView reads the live
	 * arrays, so icon and title changes appear after notifyDataSetChanged, but a new slot count
	 * needs a new adapter.
	 */
	public class DataAdapter extends BaseAdapter {
		public Context context;
		private List listResIdSeq;

		public DataAdapter(Context mContext) {
			context = mContext;
			listResIdSeq = new ArrayList();
			for (int i = 0; i < intMemoryCount; i++)
				listResIdSeq.add(Integer.valueOf(intArrayMemoryResIdSeq[i]));
		}

		public int getCount() {
			return listResIdSeq.size();
		}

		public Object getItem(int position) {
			return listResIdSeq.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (null == convertView) {//加载自定义画面
				convertView = LayoutInflater.from(context).inflate(R.layout.memory_item_layout, null);
				viewHolder = new ViewHolder();
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageViewMemory);
				viewHolder.textView = (TextView) convertView.findViewById(R.id.textViewMemory);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Maps slot to icon index to drawable. The indices come from loadMemory or from the
			// ChangeIconActivity result.
			viewHolder.imageView.setImageResource(intArrayResId[intArrayMemoryResIdSeq[position]]);//图片资源
			viewHolder.textView.setText(stringArrayMemoryTitle[position]);// 内容
			return convertView;
		}
	}

	/**
	 * Applies an icon picked in ChangeIconActivity to the selected slot. A missing "Res_Id_Seq"
	 * extra yields 99 and is ignored. Otherwise the new index shows at once and is stored under
	 * the slot's "_ResIdSeq_" key.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) { // RESULT_OK = -1
			int newResIdSeq = data.getExtras().getInt("Res_Id_Seq", 99);
			if (newResIdSeq != 99) {
				intArrayMemoryResIdSeq[intSelectedIndex] = newResIdSeq;
				dataAdapter.notifyDataSetChanged();
				SharedPreferences.Editor editor = sharedPreferences.edit();//标识ID；图标标识
				editor.putInt(stringDeviceAddress + "_ResIdSeq_" + intSelectedIndex, newResIdSeq);
				editor.commit();
			}
		}
	}

    /**
     * Runs every PELRAVEL_SENDING_INTERVAL (60 ms). While exactly one key is held it sends that
     * key's frame on each tick. After release it sends the stop frame on the next 5 ticks (5 × 60
     * ms = 300 ms) and then goes quiet. With two or more keys held it sends nothing, not even the
     * stop frame.
     */
    private class SenderTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread, while touch events on the UI thread may change the table
            // between the count and the send pass.
            int nCount = 0;
            int n;
            for (n = 0; n < PELRAVEL_MAX_KEY_SUPPORT; n++) {
                    if (_codeSendingTable[n] > 0 ) {
                        nCount++;
                    }
            }

            // several keys pressed at once: send nothing
            if (nCount <= 1) {
                for (n = 0; n < PELRAVEL_MAX_KEY_SUPPORT; n++) {
                    if (_codeSendingTable[n] > 0 ) {
                        sendCodeByButtonIndex(n);
						StopCount = 5;
                        return;
                    }
                }
                if (nCount == 0 && StopCount != 0) {
                    StopCount --;
                    sendCodeStop();

                }

            }
        }
    }
  
  /**
   * Ticks of stop frames still to send after a release: 5 after a key frame, counting down to 0.
   * It starts at 0, so a fresh screen sends no stop frames. startSenderTimer leaves it as it is,
   * so stop frames pending at pause still go out after resume.
   */
  private int StopCount = 0;
	/**
	 * Cancels any running timer first, so two never run at once. It then clears the held-key flags
	 * and schedules the task every 60 ms after a first 60 ms delay.
	 */
	private void startSenderTimer() {
		stopSenderTimer();
		
        mSenderTaskTimer = new Timer();
        XByteFormat.memset(_codeSendingTable, 0, _codeSendingTable.length, (byte)0);
        mSenderTaskTimer.scheduleAtFixedRate(new SenderTimerTask(), PELRAVEL_SENDING_INTERVAL, PELRAVEL_SENDING_INTERVAL);
	}

	/**
	 * Does nothing when no timer exists. Nulling the field lets the next start build a new Timer.
	 */
	private void stopSenderTimer() {
		if (mSenderTaskTimer != null) {
			mSenderTaskTimer.cancel();
			mSenderTaskTimer = null;
		}
	}

	/**
	 * One flag per motor, 1 when DeviceConfigSource marks that motor reversed. These fill bytes 1
	 * to 4 of every key and stop frame.
	 */
	private byte[] _motoReverses = new byte[4];
	/**
	 * Clears and then reloads the four flags from config keys numbered 1 to 4, so index 0 reads
	 * the key for motor 1. A missing setting reads as whatever getBooleanValueWithKey returns for
	 * it.
	 */
	private void retriveMotoReverses() {
		DeviceConfigSource devSrc 	= DeviceConfigSource.defaultSrc(this);
		XByteFormat.memset(_motoReverses, 0, 4, (byte) 0);
		for (int n = 0; n < 4; ++n) {
			boolean on = devSrc.getBooleanValueWithKey(
					String.format("PELRAVEL_CONFIG_KEYNAME_MOTO_%d_REVERSE", n + 1)
					, mMacAddr
					);
			_motoReverses[n] = (on ? (byte) 1 : (byte) 0);
		}
	}
    
    /**
     * One buffer reused by sendCodeByButtonIndex and sendCodeStop. Both are called only from
     * SenderTimerTask, so only the sender Timer thread writes it.
     */
    private byte[] cSend = new byte[5];
    /**
     * Frame layout: the key's command byte, then the four reverse flags. Example: a key with code
     * 0x22 and only motor 1 reversed gives 22 01 00 00 00.
     */
    private void sendCodeByButtonIndex(int n) {
		cSend[0] = _cmdCode[n];
		cSend[1] = _motoReverses[0];
		cSend[2] = _motoReverses[1];
		cSend[3] = _motoReverses[2];
		cSend[4] = _motoReverses[3];
		CmdFormater.write(mMacAddr, cSend);
    }
    
    /**
     * Same layout with 0x80 in place of a key code, so the reverse flags still go out with the
     * stop.
     */
    private void sendCodeStop() {
		cSend[0] = (byte)0x80;
		cSend[1] = _motoReverses[0];
		cSend[2] = _motoReverses[1];
		cSend[3] = _motoReverses[2];
		cSend[4] = _motoReverses[3];        	
		CmdFormater.write(mMacAddr, cSend);
    }

    /**
     * Records the group to write in DeviceRuntimeSource. If a memory read is in progress, it
     * clears the handling mode and sends nothing. Otherwise it sets mode "w", then either recalls
     * the stored group or offers to save the current position into it.
     */
    private void retriveMemory(String macAddr, int nGroupId) {
        DeviceRuntimeSource runtimeSrc = DeviceRuntimeSource.defaultSrc();        
        runtimeSrc.setValue(mMacAddr, "MEM_CUR_GROUP_ID_WRITE", String.format("%d", nGroupId));
        // The group id has already been written at this point, even on the path that cancels
        // handling.
        if (runtimeSrc.isMemReading(macAddr)) {
            runtimeSrc.setValue(mMacAddr, "MEM_HANDLEING", "");
        }
        else {
            runtimeSrc.setValue(macAddr, "MEM_HANDLEING", "w");
            runtimeSrc.setValue(macAddr, "MEM_CUR_BUTTON_ID_WRITE", "0");

            //to check if the group exist data.
            MemDataSource  memSrc = MemDataSource.defaultSrc(this);
            // Only the entry for key index 0 decides whether the group holds data.
            MemData memData = memSrc.dataFor(macAddr, 0, nGroupId);
            if (memData != null) {
                toast = Toast.makeText(this, getString(R.string.reading_memory), Toast.LENGTH_SHORT);
                toast.show();
                sendMemTotal(nGroupId, macAddr, 1);
                
                _bMemRstoreStarted = true;
            }
            else { 
                _bMemRstoreStarted = false;
            	//当前位保存先没有设定内存，弹出提示。
                nSaveingGroupId = nGroupId;
            	CustomDialog.Builder abuilder = new CustomDialog.Builder(this);
                abuilder.setTitle(R.string.save_to_memory);
                abuilder.setNegativeButton(R.string.cancel,null);
                abuilder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        saveMemory(mMacAddr, nSaveingGroupId);
                        dialog.dismiss(); 
                    }
                });
                abuilder.create().show();
            }
        }
    }

    /**
     * Queues set-position frames for each stored entry of the group, nCount times over, on
     * sendCMD. If sendCMD is idle, the queue is reset first and the timer restarted afterwards. If
     * it is already ticking, the frames are appended to the running batch.
     */
    private void sendMemTotal(int nGroupId, String macAddr, int nCount) {
    	MemDataSource  memSrc = MemDataSource.defaultSrc(this);
        DeviceRuntimeSource runtimeSrc = DeviceRuntimeSource.defaultSrc();
        int nKeyNum = runtimeSrc.getIntValue(macAddr, "KEY_NUM");
        // The entry count is half of KEY_NUM: 4 keys give indices 0 and 1. A missing entry is
        // skipped, and the others are still queued.
        nKeyNum /= 2;
        Log.e("Check", "sendMemTotal "+nKeyNum);
        byte[] c = new byte[5];
        
        if (!sendCMD.getIsTicking()) {
        	ListSendIndex = 0;
        	listSend.clear();
        }
        
        for (int m = 0; m < nCount; m++) {
	    	for (int n = 0; n < nKeyNum; n++) {
	            MemData memData = memSrc.dataFor(macAddr, n, nGroupId);
	            if (memData != null) {
	            	int nPosValue = memData.getPosValue();
	            	
	            	// The first byte is the set-position base command plus 0x10 per index,
	            	// followed by the position in big-endian order. Example: index 1 with position
	            	// 0x00012345 gives base+0x10, 00, 01, 23, 45.
	            	c[0] = (byte) (CmdFormater.kPelravelCmd_Machine01SetPos + n*0x10);
	            	c[1] = (byte)(nPosValue >> 24);
	            	c[2] = (byte)(nPosValue >> 16);
	            	c[3] = (byte)(nPosValue >> 8);
	            	c[4] = (byte)nPosValue;
	            	
	            	// c is reused for the next entry, so each queued frame must be its own copy.
	            	// Otherwise every entry would end up holding the last frame.
	            	listSend.add(c.clone());
	            	runtimeSrc.setValue(macAddr, "MEM_CUR_BUTTON_ID_WRITE", "0");
	            }
        	}
        }
        
        // Restarting only when idle keeps a running batch from starting over at index 0.
        if (!sendCMD.getIsTicking()) {
        	sendCMD.restart();
        }
    }
    
    /**
     * Sets mode "r" with button 0 and the given group in DeviceRuntimeSource, then sends one
     * ask-position frame: the ask command followed by four zero bytes. Nothing is stored here.
     */
    private void saveMemory(String macAddr, int nGroupId) {
        //按下保存的数据收录瞬间，从底层物理，读取
        DeviceRuntimeSource runtimeSrc = DeviceRuntimeSource.defaultSrc();
        runtimeSrc.setValue(macAddr, "MEM_HANDLEING", "r");
        runtimeSrc.setValue(macAddr, "MEM_CUR_BUTTON_ID_READ", "0");
        runtimeSrc.setValue(macAddr, "MEM_CUR_GROUP_ID_READ", String.format("%d", nGroupId));
        
        byte[] c = {0x00,0x0,0x0,0x0,0x0};
        c[0] = CmdFormater.kPelravelCmd_Machine01AskPos;
        CmdFormater.write(macAddr, c);
    }

    /**
     * Queues nCount copies of the five-byte stop-both frame on sendCMD, following the same reset
     * and restart rules as sendMemTotal.
     */
    private void sendStopMem(String macAddr, int nCount) {
    	byte[] c = {0x00,0x0,0x0,0x0,0x0};
    	Log.e("Check", "sendStopMem");
    	c[0] = CmdFormater.kPelravelCmd_StopBoth;
    	
        if (!sendCMD.getIsTicking()) {
        	ListSendIndex = 0;
        	listSend.clear();
        }
        
        for (int m = 0; m < nCount; m++) {		
        	listSend.add(c.clone());
		}
        
        if (!sendCMD.getIsTicking()) {
        	sendCMD.restart();
        } 
        
    }

    /**
     * Serves as the memory grid's touch listener. Its onClick clears a key slot by tag, in the
     * same way as KeyButtonListenr.
     */
    private class MemButtonListenr implements View.OnClickListener, View.OnTouchListener {
        public MemButtonListenr() {
        }
        
      @Override
      public boolean onTouch(View v, MotionEvent event) {
    	  int nAction = event.getAction();
    	  // Any of release, cancel or outside ends a recall. The flag is cleared so a later touch
    	  // does not queue stop frames again.
    	  if (MotionEvent.ACTION_UP == nAction 
    			  || MotionEvent.ACTION_CANCEL == nAction
    			  || MotionEvent.ACTION_OUTSIDE == nAction) {
    		  if (_bMemRstoreStarted) {
        		  sendStopMem(mMacAddr, 5);
        		  _bMemRstoreStarted = false;
    		  }
    	  }
    	  
    	  return false;
      }

      @Override
      public void onClick(View v) {
          // Tags hold the index as text, so "" + tag followed by parseInt turns the tag "3" into
          // 3.
          String s = "" + v.getTag();
          int position = Integer.parseInt(s);
          if (position < 0 || position >= PELRAVEL_MAX_KEY_SUPPORT)
              return;
          _codeSendingTable[position] = 0;
      }

    }

  /**
   * Attached to every key button for both touch and click. ACTION_DOWN marks the tagged index as
   * held, and release, cancel or outside clears it, which is all the sender timer needs. Returning
   * false lets the button handle the touch itself, including its pressed look.
   */
  private class KeyButtonListenr implements View.OnClickListener, View.OnTouchListener {
	    public KeyButtonListenr() {
	    }
	      
	      @Override
	      public boolean onTouch(View v, MotionEvent event) {
	          String s = "" + v.getTag();
	          int position = Integer.parseInt(s);
	          // Indices outside 0 to 11 are ignored, so writes stay inside the 12-entry table.
	          if (position < 0 || position >= PELRAVEL_MAX_KEY_SUPPORT)
	              return false;
	          
	          int nAction = event.getAction();
	          XLog.v("touch", "action:"+nAction);
	          // Any ending action clears the flag. After that the sender timer sends stop frames
	          // on the next 5 ticks, unless another key is still held.
	          if (MotionEvent.ACTION_UP == nAction 
	        		  || MotionEvent.ACTION_CANCEL == nAction
	        		  || MotionEvent.ACTION_OUTSIDE == nAction) {
	        	  _codeSendingTable[position] = 0;
	        	  XLog.v("touch", "0");
	          }
	          else if (MotionEvent.ACTION_DOWN == nAction) {
	        	  _codeSendingTable[position] = 1;
	        	  XLog.v("touch", "1");
	          }
	          
	          return false;
	      }

	      @Override
	      public void onClick(View v) {
	          // A completed click clears the flag again, so the key ends up released even when the
	          // touch listener sees events in a different order.
	          String s = "" + v.getTag();
	          int position = Integer.parseInt(s);
	          if (position < 0 || position >= PELRAVEL_MAX_KEY_SUPPORT)
	              return;
	          _codeSendingTable[position] = 0;
	      }

	    }
  
  
  /**
   * One listener instance is shared by every key and tells keys apart only by tag.
   */
  private KeyButtonListenr mKeyButtonListener = new KeyButtonListenr();
  /**
   * Turns message codes 12, 13, 22, 23, 32, 33, 42 and 43 into the same digits as a string for
   * runMotor. Any other code is ignored.
   */
  private Handler handlerButton = new Handler() {
      @Override
      public void handleMessage(Message msg) {
          super.handleMessage(msg);
          switch (msg.what) {
              case 12: {
                  BT.bleService.runMotor("12");
                  break;
              }
              case 13: {
                  BT.bleService.runMotor("13");
                  break;
              }
              case 22: {
                  BT.bleService.runMotor("22");
                  break;
              }
              case 23: {
                  BT.bleService.runMotor("23");
                  break;
              }
              case 32: {
                  BT.bleService.runMotor("32");
                  break;
              }
              case 33: {
                  BT.bleService.runMotor("33");
                  break;
              }
              case 42: {
                  BT.bleService.runMotor("42");
                  break;
              }
              case 43: {
                  BT.bleService.runMotor("43");
                  break;
              }
          }
      }
  };
  
  private boolean isA1Run;
  /**
   * Loops while isA1Run is set, posting 12 every intSendRunMotorDelayTime ms. It posts only when
   * intWhoIsRun has no low-byte bit set other than 0x80. Each of the eight runnables owns one bit,
   * from 0x80 for A1 down to 0x01 for D2.
   */
  private Runnable runnableA1 = new Runnable() {
      public void run() {
          while (isA1Run) {
              if ((intWhoIsRun & 0x7f) == 0) {
                  handlerButton.sendEmptyMessage(12);
              }
              try {
                  Thread.sleep(intSendRunMotorDelayTime);
              } catch (InterruptedException e) {
                  e.printStackTrace();
              }
          }
      }
  };

  /**
   * Index of the next frame in listSend. Both are reset when the queue drains, or before a batch
   * is added while sendCMD is idle.
   */
  int ListSendIndex= 0;
  private List<byte[]> listSend = new ArrayList<byte[]>();
  
  /**
   * Each tick sends the frame at ListSendIndex and logs the whole queue. Once the index reaches
   * the end, it clears the queue and stops sendCMD, so any later batch has to restart it.
   */
  private MTimer sendCMD = new MTimer(60, new Runnable()
  {
      public void run()
      {
      	// An empty queue takes the else branch at once and stops the timer.
      	if (ListSendIndex < listSend.size()) {
	    	byte[] aSend = listSend.get(ListSendIndex);
	    	Log.e("Timer Send", "Size= "+listSend.size()+" Index= "+ListSendIndex+"  "+XByteFormat.bytesToStr(aSend, 0, aSend.length));
	    	CmdFormater.write(mMacAddr, aSend);
	    	ListSendIndex++;
	    	
	    	for (int uu = 0; uu < listSend.size(); uu++) {
	    		aSend = listSend.get(uu);
				Log.e("Timer Send", "Data "+uu+"  == "+XByteFormat.bytesToStr(aSend, 0, aSend.length));
			}
    	}
    	else {
    		ListSendIndex = 0;
    		listSend.clear();
    		sendCMD.stop();
    	}
      }
  });
  
  /**
   * Milliseconds each runnable sleeps between posts. It is static, so all instances share it.
   */
  public static int intSendRunMotorDelayTime = 70;
  private boolean isA2Run;
  /**
   * Same loop for message 13, posting only while no low-byte bit other than 0x40 is set.
   */
  private Runnable runnableA2 = new Runnable() {
      public void run() {
          while (isA2Run) {
              if ((intWhoIsRun & 0xbf) == 0) {
                  handlerButton.sendEmptyMessage(13);
              }
              try {
                  Thread.sleep(intSendRunMotorDelayTime);
              } catch (InterruptedException e) {
                  e.printStackTrace();
              }
          }
      }
  };
  
  private boolean isB1Run;
  /**
   * Same loop for message 22, with 0x20 as its own bit.
   */
  private Runnable runnableB1 = new Runnable() {
      public void run() {
          while (isB1Run) {
              if ((intWhoIsRun & 0xdf) == 0) {
                  handlerButton.sendEmptyMessage(22);
              }
              try {
                  Thread.sleep(intSendRunMotorDelayTime);
              } catch (InterruptedException e) {
                  e.printStackTrace();
              }
          }
      }
  };
  private boolean isB2Run;
  /**
   * Same loop for message 23, with 0x10 as its own bit.
   */
  private Runnable runnableB2 = new Runnable() {
      public void run() {
          while (isB2Run) {
              if ((intWhoIsRun & 0xef) == 0) {
                  handlerButton.sendEmptyMessage(23);
              }
              try {
                  Thread.sleep(intSendRunMotorDelayTime);
              } catch (InterruptedException e) {
                  e.printStackTrace();
              }
          }
      }
  };
  private boolean isC1Run;
  /**
   * Same loop for message 32, with 0x08 as its own bit.
   */
  private Runnable runnableC1 = new Runnable() {
      public void run() {
          while (isC1Run) {
              if ((intWhoIsRun & 0xf7) == 0) {
                  handlerButton.sendEmptyMessage(32);
              }
              try {
                  Thread.sleep(intSendRunMotorDelayTime);
              } catch (InterruptedException e) {
                  e.printStackTrace();
              }
          }
      }
  };
  private boolean isC2Run;
  /**
   * Same loop for message 33, with 0x04 as its own bit.
   */
  private Runnable runnableC2 = new Runnable() {
      public void run() {
          while (isC2Run) {
              if ((intWhoIsRun & 0xfb) == 0) {
                  handlerButton.sendEmptyMessage(33);
              }
              try {
                  Thread.sleep(intSendRunMotorDelayTime);
              } catch (InterruptedException e) {
                  e.printStackTrace();
              }
          }
      }
  };
  private boolean isD1Run;
  /**
   * Same loop for message 42, with 0x02 as its own bit.
   */
  private Runnable runnableD1 = new Runnable() {
      public void run() {
          while (isD1Run) {
              if ((intWhoIsRun & 0xfd) == 0) {
                  handlerButton.sendEmptyMessage(42);
              }
              try {
                  Thread.sleep(intSendRunMotorDelayTime);
              } catch (InterruptedException e) {
                  e.printStackTrace();
              }
          }
      }
  };
  private boolean isD2Run;
  /**
   * Same loop for message 43, with 0x01 as its own bit.
   */
  private Runnable runnableD2 = new Runnable() {
      public void run() {
          while (isD2Run) {
              if ((intWhoIsRun & 0xfe) == 0) {
                  handlerButton.sendEmptyMessage(43);
              }
              try {
                  Thread.sleep(intSendRunMotorDelayTime);
              } catch (InterruptedException e) {
                  e.printStackTrace();
              }
          }
      }
  };
 
	private MemButtonListenr mMemButtonListener = new MemButtonListenr();

    /**
     * Group offered by retriveMemory's save prompt and read by that dialog's OK handler.
     */
    private int nSaveingGroupId = 0;

	/**
	 * Tag object of a recycled keyboard cell, holding its key button.
	 */
	static class KeyViewHolder {
		public int col, row;
		public Button keyButton;
	}
  
	/**
	 * Adapter form of the keyboard. Its cell count, codes and images come from the same sources
	 * and name rules as setUpButtons and setUpChairButtons.
	 */
	public class KeyDataAdapter extends BaseAdapter {
		public Context context;
		
		public KeyDataAdapter(Context mContext) {
			context = mContext;
		}
		
		@Override
		public int getCount() {
			// Entry 1 counts columns × rows from KeyBoardSource for the current light and
			// vibration settings, so blank cells are included. Any other entry counts mKeyNum.
			int nCount = 0;
			
			if (1 == mEntry) {
				SysConfigSource sysSrc = SysConfigSource.defaultSrc(MainControlActivity2.this);
				KeyBoardSource kbsrc = KeyBoardSource.defaultSrc();
				boolean bUnderBedLight = sysSrc.getBooleanValueWithKey("UNDER_BED_LIGHT_ONOFF");
				boolean bVibrate = sysSrc.getBooleanValueWithKey("MASSAGE_MOTO_ONOFF");
				int nState = kbsrc.checkStateWithUnderBedLight(bUnderBedLight, bVibrate);
				KeyBoardColRow cr = kbsrc.columnsRowsForKeyNumber(mKeyNum, nState);
				nCount = cr.col * cr.row;
			}
			else {
				nCount = mKeyNum;
			}
			
			return nCount;
		}

		@Override
		public Object getItem(int position) {
			return "";
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A null inflate leaves viewHolder null, and the entry 1 branch then skips the button
			// setup.
			KeyViewHolder viewHolder = null;
			
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.keyboard_item_layout, null);
				if (convertView != null) {
					viewHolder = new KeyViewHolder();
					viewHolder.keyButton = (Button)convertView.findViewById(R.id.key_borad_button);
					convertView.setTag(viewHolder);
				}
			}
			else {
				viewHolder = (KeyViewHolder)convertView.getTag();
			}
			
			if (1 == mEntry) {
				SysConfigSource sysSrc = SysConfigSource.defaultSrc(MainControlActivity2.this);
				KeyBoardSource kbsrc = KeyBoardSource.defaultSrc();
				boolean bUnderBedLight = sysSrc.getBooleanValueWithKey("UNDER_BED_LIGHT_ONOFF");
				boolean bVibrate = sysSrc.getBooleanValueWithKey("MASSAGE_MOTO_ONOFF");
				int nState = kbsrc.checkStateWithUnderBedLight(bUnderBedLight, bVibrate);
				KeyBoardColRow cr = kbsrc.columnsRowsForKeyNumber(mKeyNum, nState);
				XLog.v("cr", "col:"+cr.col+",row:"+cr.row);
				
				// The key code is written when the cell is bound, so _cmdCode fills only for
				// positions the grid has drawn.
				_cmdCode[position] = (byte) kbsrc.codeForKeyNumber(mKeyNum, nState, position);
				String sNormalFile = kbsrc.imageNameForKeyNumber(mKeyNum, nState, position);
				// The pressed image is found by column and row. Position 5 with 2 columns gives
				// column 1, row 2.
				String sPressFile = kbsrc.imageNamePressedForKeyNumber(mKeyNum, nState, position%cr.col, position/cr.col);
				
				if (sNormalFile != null && viewHolder != null) {
					Drawable normal = ImageTools.getDrawableFromAsset(MainControlActivity2.this, sNormalFile);
					Drawable pressed = ImageTools.getDrawableFromAsset(MainControlActivity2.this, sPressFile);
					viewHolder.keyButton.setBackground(KeyButton.genDrawable(normal, pressed));
					viewHolder.keyButton.setTag(""+position);
					viewHolder.keyButton.setOnClickListener(mKeyButtonListener);
					viewHolder.keyButton.setOnTouchListener(mKeyButtonListener);
				}
				else if (viewHolder != null) {
					viewHolder.keyButton.setVisibility(View.INVISIBLE);
					convertView.setVisibility(View.INVISIBLE);
				}
			}
			else if (2 == mEntry) {
			    KeyBoardColRow cr = new KeyBoardColRow();
                String[] imgItems = new String[PELRAVEL_MAX_KEY_SUPPORT];

                // The chair image lists match setUpChairButtons. Key counts 6 and 8 share the same
                // eight images.
                if (2 == mKeyNum) {
                	imgItems[0] = "chair_button_0x50.png";
                	imgItems[1] = "chair_button_0x51.png";
                	
                	cr.col = 2;
                	cr.row = 1;
                }
                else if (4 == mKeyNum) {
                	imgItems[0]	= "chair_button_0x12.png";
                	imgItems[1]	= "chair_button_0x13.png";
					imgItems[2]	= "chair_button_0x22.png";
					imgItems[3]	= "chair_button_0x23.png";
                	imgItems[4] = "chair_button_0x50.png";
					imgItems[5] = "chair_button_0x51.png";
                	
					cr.col = 2;
					cr.row = 3;
                }
                else if (6 == mKeyNum) {
					imgItems[0]	= "small_chair_button_0x12.png";
					imgItems[1]	= "small_chair_button_0x13.png";
					imgItems[2]	= "small_chair_button_0x22.png";
					imgItems[3]	= "small_chair_button_0x23.png";
					imgItems[4] = "small_chair_button_0x50.png";
					imgItems[5] = "small_chair_button_0x51.png";
					imgItems[6]	= "small_chair_button_0x32.png";
					imgItems[7]	= "small_chair_button_0x33.png";
                	
					cr.col = 2;
					cr.row = 4;
                }
                else if (8 == mKeyNum) {
					imgItems[0]	= "small_chair_button_0x12.png";
					imgItems[1]	= "small_chair_button_0x13.png";
					imgItems[2]	= "small_chair_button_0x22.png";
					imgItems[3]	= "small_chair_button_0x23.png";
					imgItems[4] = "small_chair_button_0x50.png";
					imgItems[5] = "small_chair_button_0x51.png";
					imgItems[6]	= "small_chair_button_0x32.png";
					imgItems[7]	= "small_chair_button_0x33.png";
                	
					cr.col = 2;
					cr.row = 4;
                }

				String sNormalItem = imgItems[position];
				// The command byte is the two hex digits after "0x" in the file name:
				// "chair_button_0x50.png" gives 0x50.
				int nIndex = sNormalItem.indexOf("0x");
				String sCode = sNormalItem.substring(nIndex+2, nIndex+4);
				_cmdCode[position] = (byte)Integer.parseInt(sCode, 16);
				
				if (sNormalItem.indexOf("small") >= 0) {
					sNormalItem = "small_chair_buttons/"+sNormalItem;
				}
				
				sNormalItem = "chairs/"+sNormalItem;
				String sPressedItem = sNormalItem.substring(0, sNormalItem.length()-4)+"_pressed@2x.png";
				sNormalItem = sNormalItem.substring(0, sNormalItem.length()-4)+"@2x.png";
				XLog.v("1", sNormalItem);
				XLog.v("2", sPressedItem);
				
				Drawable normal = ImageTools.getDrawableFromAsset(MainControlActivity2.this, sNormalItem);
				Drawable pressed = ImageTools.getDrawableFromAsset(MainControlActivity2.this, sPressedItem);
				viewHolder.keyButton.setBackground(KeyButton.genDrawable(normal, pressed));
				viewHolder.keyButton.setTag(""+position);
				viewHolder.keyButton.setOnClickListener(mKeyButtonListener);
				viewHolder.keyButton.setOnTouchListener(mKeyButtonListener);
			
			}
			return convertView;
		}
		
	}

	/**
	 * Replaces any running reconnect timer with one that fires at once and then every 8 s.
	 */
	public void startReconnectTask() {
		stopReconnectTask();

		mReconnectTaskTimer = new Timer();
		mReconnectTaskTimer.schedule(new ReconnectTimerTask(), 0, TICK_FOR_RECONNECT);
	}

	/**
	 * Cancels and drops the timer, and does nothing when none exists. onDestroy calls it, so no
	 * reconnect ticks outlive the screen.
	 */
	public void stopReconnectTask() {
		if (mReconnectTaskTimer != null) {
			mReconnectTaskTimer.cancel();
			mReconnectTaskTimer = null;
		}
	}

	private Timer mReconnectTaskTimer = null;
	/**
	 * On each tick while the link is down, posts 160 and then 161 with arg 1 for this device. Once
	 * the link is back, ticks do nothing until stopReconnectTask cancels the timer.
	 */
	private class ReconnectTimerTask extends TimerTask {

		public void run() {
			if( !mIsConnected ) {
				ControlNotificationCenter.defaultCenter().notify(160
																 , 0
																 , 0);
				{
					//silent reconnect to device
					ControlNotificationCenter.defaultCenter().notify(161
																	 , 1
																	 , 0
																	 , mMacAddr
																	 );
				}
				XLog.v("RCC", "reconnect to "+mMacAddr);
			}
		}
	}

	/**
	 * Rebuilds the key table for the chair entry from a fixed image list per key count. 2 keys
	 * give one row of two, 4 keys three rows of two, and 6 or 8 keys four rows of two. Each cell's
	 * command byte comes from its image name.
	 */
	private void setUpChairButtons(int nButtons, int nVbrNum, int nMemNum) {
		KeyBoardColRow cr = new KeyBoardColRow();
        String[] imgItems = new String[PELRAVEL_MAX_KEY_SUPPORT];

        if (2 == mKeyNum) {
        	imgItems[0] = "chair_button_0x50.png";
        	imgItems[1] = "chair_button_0x51.png";
        	
        	cr.col = 2;
        	cr.row = 1;
        }
        else if (4 == mKeyNum) {
        	imgItems[0]	= "chair_button_0x12.png";
        	imgItems[1]	= "chair_button_0x13.png";
			imgItems[2]	= "chair_button_0x22.png";
			imgItems[3]	= "chair_button_0x23.png";
        	imgItems[4] = "chair_button_0x50.png";
			imgItems[5] = "chair_button_0x51.png";
        	
			cr.col = 2;
			cr.row = 3;
        }
        else if (6 == mKeyNum) {
			imgItems[0]	= "small_chair_button_0x12.png";
			imgItems[1]	= "small_chair_button_0x13.png";
			imgItems[2]	= "small_chair_button_0x22.png";
			imgItems[3]	= "small_chair_button_0x23.png";
			imgItems[4] = "small_chair_button_0x50.png";
			imgItems[5] = "small_chair_button_0x51.png";
			imgItems[6]	= "small_chair_button_0x32.png";
			imgItems[7]	= "small_chair_button_0x33.png";
        	
			cr.col = 2;
			cr.row = 4;
        }
        else if (8 == mKeyNum) {
			imgItems[0]	= "small_chair_button_0x12.png";
			imgItems[1]	= "small_chair_button_0x13.png";
			imgItems[2]	= "small_chair_button_0x22.png";
			imgItems[3]	= "small_chair_button_0x23.png";
			imgItems[4] = "small_chair_button_0x50.png";
			imgItems[5] = "small_chair_button_0x51.png";
			imgItems[6]	= "small_chair_button_0x32.png";
			imgItems[7]	= "small_chair_button_0x33.png";
        	
			cr.col = 2;
			cr.row = 4;
        }

		// removeAllViewsInLayout does not request a layout by itself. Toggling visibility does, so
		// the rebuilt table is measured again.
		mKeyTableLayout.removeAllViewsInLayout();
		mKeyTableLayout.setVisibility(TableLayout.GONE);
		mKeyTableLayout.setVisibility(TableLayout.VISIBLE);
		// A key count with no list here (0 while the device is not known yet) shows no keys.
		if (cr.col == 0) {
			return;
		}

		int nSplitV = dp2px(this, 30);
		int nSplitH = dp2px(this, 30);
		int nKeyViewWidth = calcKeyBoardWidth();
		int nKeyViewHeight = calcKeyBoardHeight();
XLog.v("cal", "key view height:"+nKeyViewHeight);
		int nThumbWidth = dp2px(this, 100);
		int nThumbHeight = dp2px(this, 100);

		// The button side is the smaller of the two sizes, so buttons are square. Example: width
		// 1080 px with 2 columns and 90 px gaps gives (1080 − 3 × 90) / 2 = 405.
		int nBtnWidth = (nKeyViewWidth - (cr.col+1) * nSplitH) / cr.col;
		int nBtnHeight = (nKeyViewHeight - (cr.row+1) * nSplitV) / cr.row;
			
		nBtnWidth = Math.min(nBtnWidth, nBtnHeight);
		nBtnHeight = nBtnWidth;
			
		// n walks the image list row by row. With two columns, row 1 holds keys 2 and 3, and those
		// indices become the button tags and _cmdCode slots.
		int n = 0;
		for (int row = 0; row < cr.row; ++row) {
			TableLayout.LayoutParams tableParam = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
																			   , ViewGroup.LayoutParams.WRAP_CONTENT
																			   , 1.0f);
			TableRow.LayoutParams linearParam = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
																		  , ViewGroup.LayoutParams.WRAP_CONTENT
																		  , 1.0f);				
			TableRow.LayoutParams buttonParam = new TableRow.LayoutParams(nBtnWidth
																		  , nBtnHeight
																		  , 1.0f);
				
			TableRow tbrow = new TableRow(this);
			tbrow.setGravity(Gravity.CENTER);
			for (int col = 0; col < cr.col; col++) {
				String sNormalItem = imgItems[n];
				int nIndex = sNormalItem.indexOf("0x");
				String sCode = sNormalItem.substring(nIndex+2, nIndex+4);
				_cmdCode[n] = (byte)Integer.parseInt(sCode, 16);

				if (sNormalItem.indexOf("small") >= 0) {
					sNormalItem = "small_chair_buttons/"+sNormalItem;
				}
				
				sNormalItem = "chairs/"+sNormalItem;
				
				String sPressedItem = sNormalItem.substring(0, sNormalItem.length()-4)+"_pressed@2x.png";
				sNormalItem = sNormalItem.substring(0, sNormalItem.length()-4)+"@2x.png";
				
				Drawable normal = ImageTools.getDrawableFromAsset(this, sNormalItem);
				Drawable pressed = ImageTools.getDrawableFromAsset(this, sPressedItem);
				Button button = new Button(this);
				button.setTag(""+n);
				button.setBackground(KeyButton.genDrawable(normal, pressed));
				button.setOnClickListener(mKeyButtonListener);
				button.setOnTouchListener(mKeyButtonListener);
				tbrow.setGravity(Gravity.CENTER);
				// Each button follows an empty weighted LinearLayout, and one more ends the row.
				// The spacers share the leftover width, which centres the buttons.
				tbrow.addView(new LinearLayout(this)
							  , linearParam
							  );
				
			    tbrow.addView(button
							  , buttonParam 
							  );
			    
		        ++n;
	    	}

			// The first row gets extra top padding only when memory slots exist.
			if (row == 0 && mMemNum > 0) {
				int topPadding = dp2px(this, 30);
				tbrow.setPadding(0, topPadding, 0, 0);
			}
			 
			tbrow.addView(new LinearLayout(this)
						  , linearParam
						  );
			mKeyTableLayout.addView(tbrow
						            , tableParam
						            );
		}
	}
	
	/**
	 * Rebuilds the key table for entry 1 from KeyBoardSource. The state derived from the
	 * under-bed-light and massage settings picks the grid size, and each cell gets its code and
	 * images by index. Cells without an image keep a hidden button so the grid stays aligned.
	 */
	private void setUpButtons(int nButtons, int nVbrNum, int nMemNum) {
			SysConfigSource sysSrc = SysConfigSource.defaultSrc(this);
			KeyBoardSource kbsrc = KeyBoardSource.defaultSrc();
			boolean bUnderBedLight =sysSrc.getBooleanValueWithKey("UNDER_BED_LIGHT_ONOFF");
			boolean bVibrate = sysSrc.getBooleanValueWithKey("MASSAGE_MOTO_ONOFF");
			
			/** 取得状态 */
			int nState = kbsrc.checkStateWithUnderBedLight(bUnderBedLight, bVibrate);
			KeyBoardColRow cr = kbsrc.columnsRowsForKeyNumber(mKeyNum, nState);
			XLog.v("cr", "col:"+cr.col+",row:"+cr.row);

			mKeyTableLayout.removeAllViewsInLayout();
			mKeyTableLayout.setVisibility(TableLayout.GONE);
			mKeyTableLayout.setVisibility(TableLayout.VISIBLE);
			// A key count KeyBoardSource has no grid for (0 while the device is not known yet)
			// shows no keys.
			if (cr.col == 0) {
				return;
			}

			int nSplitV = dp2px(this, 30);
			int nSplitH = dp2px(this, 30);
			int nKeyViewWidth = calcKeyBoardWidth();
			int nKeyViewHeight = calcKeyBoardHeight();
	XLog.v("cal", "key view height:"+nKeyViewHeight);
			int nThumbWidth = dp2px(this, 100);
			int nThumbHeight = dp2px(this, 100);

			int nBtnWidth = (nKeyViewWidth - (cr.col+1) * nSplitH) / cr.col;
			int nBtnHeight = (nKeyViewHeight - (cr.row+1) * nSplitV) / cr.row;
			
			nBtnWidth = Math.min(nBtnWidth, nBtnHeight);
			nBtnHeight = nBtnWidth;
			
			int n = 0;
			for (int row = 0; row < cr.row; ++row) {
				TableLayout.LayoutParams tableParam = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
																				   , ViewGroup.LayoutParams.WRAP_CONTENT
																				   , 1.0f);
				TableRow.LayoutParams linearParam = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
																			  , ViewGroup.LayoutParams.WRAP_CONTENT
																			  , 1.0f);				
				TableRow.LayoutParams buttonParam = new TableRow.LayoutParams(nBtnWidth
																			  , nBtnHeight
																			  , 1.0f);
				
				TableRow tbrow = new TableRow(this);
				tbrow.setGravity(Gravity.CENTER);
				for (int col = 0; col < cr.col; col++) {
					// Images are looked up by running index n, and pressed images by column n %
					// cols and row n / cols.
					String sNormalFile = kbsrc.imageNameForKeyNumber(mKeyNum, nState, n);
					String sPressFile = kbsrc.imageNamePressedForKeyNumber(mKeyNum, nState, n%cr.col, n/cr.col);
					
				    Button button = new Button(this);
				    button.setTag(""+n);
				    // The code is written even for hidden cells. Their flag can never be set,
				    // because the hidden button gets no touch listener.
				    _cmdCode[n] = (byte)kbsrc.codeForKeyNumber(mKeyNum, nState, n);

				    if (sNormalFile != null) {
						Drawable normal = ImageTools.getDrawableFromAsset(this, sNormalFile);
						Drawable pressed = ImageTools.getDrawableFromAsset(this, sPressFile);
						button.setBackground(KeyButton.genDrawable(normal, pressed));
						button.setOnClickListener(mKeyButtonListener);
						button.setOnTouchListener(mKeyButtonListener);
				    }
				    else {
				    	button.setVisibility(View.INVISIBLE);
				    }
				    tbrow.addView(new LinearLayout(this)
								  , linearParam
								  );
				    tbrow.addView(button
								  , buttonParam 
								  );
				    
					++n;
				}

				 if (row == 0 && mMemNum > 0) {
				 	int topPadding = dp2px(this, 30);
					tbrow.setPadding(0, topPadding, 0, 0);
				 }
				 
				 tbrow.addView(new LinearLayout(this)
						 	   , linearParam
						 	   );
	             mKeyTableLayout.addView(tbrow
						 		         , tableParam
						 		         );
			}
	}
	
	/**
	 * Rounds to the nearest pixel: 30 dp at density 3.0 gives 90 px.
	 */
	private int dp2px(Context ctx, int dp) {
		final float scale = ctx.getResources().getDisplayMetrics().density;
		return (int) (dp*scale + 0.5f);
	}
	
	/**
	 * Inverse of dp2px, with the same rounding. A zero density returns px unchanged.
	 */
	private int px2dp(Context ctx, int px) {
		final float scale = ctx.getResources().getDisplayMetrics().density;
		return (scale != 0) ? (int) (px/scale + 0.5f) : px;
	}
	
	/**
	 * Full display width in pixels. Button widths are computed from it in both layout methods.
	 */
	private int calcKeyBoardWidth() {
		Display display = getWindowManager().getDefaultDisplay();
		return display.getWidth();
	}
	
	/**
	 * Height left for the keys: the display height minus the area above the visible frame, the
	 * title bar, and the memory row when slots exist. Example: 1920 − 72 − 150 − 300 = 1398 px.
	 */
	private int calcKeyBoardHeight() {
		Display display = getWindowManager().getDefaultDisplay();
		int nScrHeight = display.getHeight();
		
		// The visible frame's top is taken as the height of the area above the window content.
		Rect outRect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
		
		int w = View.MeasureSpec.makeMeasureSpec(0,
		                View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
		                View.MeasureSpec.UNSPECIFIED);

		RelativeLayout titleLayout = (RelativeLayout)findViewById(R.id.mainControlTitleLayout);
		titleLayout.measure(w, h);

		LinearLayout memLayout = (LinearLayout)findViewById(R.id.linearLayoutMemButtons);
		memLayout.measure(w, h);
				 
		// The views are measured with unspecified specs, so the result does not depend on a layout
		// pass having run, as is the case during onCreate.
		return (nScrHeight - outRect.top 
				 - titleLayout.getMeasuredHeight()
				 - ((mMemNum > 0) ? memLayout.getMeasuredHeight() : 0)
				 );
		
	}
	
	/**
     * 判断当前应用程序处于前台还是后台
     */
    public boolean isBackground(final Context context) {
        // Finds this app's process in the running list and reports background unless its
        // importance is foreground. It returns false when the process is not listed.
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        for (RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
	            Log.i(context.getPackageName(), "此appimportace ="
	                    + appProcess.importance
	                    + ",context.getClass().getName()="
	                    + context.getClass().getName());
	            if (appProcess.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
	                Log.i(context.getPackageName(), "处于后台"
	                        + appProcess.processName);
	                return true;
	            } else {
	                Log.i(context.getPackageName(), "处于前台"
	                        + appProcess.processName);
	                return false;
	            }
            }
        }
            return false;
    }
	
    //home
	protected void onUserLeaveHint() {
		// Called when the user leaves the screen on purpose. Unless the user is going to settings,
		// it marks the screen as held in background and posts 161 with arg 0, as onStop does.
		super.onUserLeaveHint();
		if( !mEascapeUserLeaveHint ) {
			mBackgroundHolding = true;
			ControlNotificationCenter.defaultCenter().notify(161
															 , 0
															 , 0
															 , mMacAddr
															 );
		}
		Log.v("home", "onUserLeaveHint");
	}
	
	private TelephonyManager mTelManager = null;
	/**
	 * Closes the screen when a call rings or is answered. A return to idle changes nothing.
	 */
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
				//电话等待接听
				case TelephonyManager.CALL_STATE_RINGING:
					Log.v("home", "TelephonyManager.CALL_STATE_RINGING");
					finish();
					break;
				//空闲
				case TelephonyManager.CALL_STATE_IDLE:
					Log.v("home", "TelephonyManager.CALL_STATE_IDLE");
					break;
				//电话接听
				case TelephonyManager.CALL_STATE_OFFHOOK:
					Log.v("home", "TelephonyManager.CALL_STATE_OFFHOOK");
					finish();
					break;
			}
		}
	};
	
	/**
	 * Subscribes the listener to call-state changes. A null TelephonyManager leaves nothing
	 * subscribed.
	 */
	private void initTelManager() {
		mTelManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (mTelManager != null) {
			mTelManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}
	
	/**
	 * Unsubscribes with LISTEN_NONE and drops the reference, so a second call does nothing.
	 */
	private void doneTelManager() {
		if (mTelManager != null) {
			mTelManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			mTelManager = null;
		}
	}
	
  
}
