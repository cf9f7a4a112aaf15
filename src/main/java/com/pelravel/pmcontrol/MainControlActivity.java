/*
 * Runs the remote-control screen for one device, whose address comes from the launching intent and
 * keys every data-source call, preference key and command write. Pressing a key grid button sets
 * that key's slot in a shared byte table on the UI thread, and a Timer task reads the table every
 * 60 ms and sends the key's command byte plus four motor-reverse flags through CmdFormater. Memory
 * tiles can be renamed, given a new icon or saved from a dialog; a long press restores the stored
 * group or offers to save one. Icons and titles persist in SharedPreferences per address, while
 * counts and memory markers go through DeviceRuntimeSource. The entry chosen (1 or 2) decides
 * whether the key layout comes from KeyBoardSource or from a fixed chair image table.
 */
package com.pelravel.pmcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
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
import android.widget.TextView;
import android.widget.Toast;

import com.rentebex.datasource.DeviceConfigSource;
import com.rentebex.datasource.DeviceRuntimeSource;
import com.rentebex.datasource.MemData;
import com.rentebex.datasource.MemDataSource;
import com.rentebex.datasource.SysConfigSource;
import com.rentebex.mainservice.CmdFormater;
import com.rentebex.notify.ControlNotificationCenter;
import com.rentebex.xlib.XByteFormat;
import com.rentebex.xlib.XLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainControlActivity extends Activity {
	public final static String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public final static String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	private static Toast toast;
	/**
	 * Milliseconds each runnable sleeps between repeats of its run command, so a held direction is
	 * resent about 14 times a second; it is static, so every instance shares it.
	 */
	public static int intSendRunMotorDelayTime = 70;
	
	private DisplayMetrics dm;
	
	/**
	 * Counts polling rounds in Save2MemoryTask.doInBackground; once it passes 9 the save gives up
	 * with "-1".
	 */
	private int intProcessedCount; // for reading memory respond from pm control box
	/**
	 * Set by the memory grid click and long-click handlers before any dialog, icon result or save
	 * uses it, so it indexes the 8 tile arrays and forms the suffix of per-tile preference keys;
	 * it stays 99 until the first selection.
	 */
	private int intSelectedIndex = 99;
	private String stringDeviceAddress;
	private boolean isSetMotorPosition;
	
	/**
	 * Per-motor "done" flags for the save polling loop: they start true for motors that are not
	 * present and turn true once the service returns a non-null position.
	 */
	private boolean hasGotM1Position;
	private boolean hasGotM2Position;
	private boolean hasGotM3Position;
	private boolean hasGotM4Position;
	
	/**
	 * Position strings filled by the save polling loop, written to preferences in onPostExecute,
	 * and read back under the same keys by setMotorPosition.
	 */
	private String stringM1Position;
	private String stringM2Position;
	private String stringM3Position;
	private String stringM4Position;
	  
	private SharedPreferences sharedPreferences;
	/**
	 * Eight zero characters serve both as the default for a missing stored position and as the
	 * placeholder for absent motors; setMotorPosition skips any motor whose stored value equals
	 * it.
	 */
	public static final String zero8 = "00000000";
	
	/**
	 * Bit mask read by the eight runnables: each masks out only its own bit (A1 0x80, A2 0x40, B1
	 * 0x20, B2 0x10, C1 0x08, C2 0x04, D1 0x02, D2 0x01) and sends only when every other low bit
	 * is clear.
	 */
	private int intWhoIsRun;
	/**
	 * Motor counts are fixed in onCreate to 2 + 0, so intMotorCount is 2; setMotorPosition and the
	 * save task handle only motor 1, because their later branches need more than 2, 4 or 6.
	 */
	private int intTypeAMotorCount;
	private int intTypeBMotorCount;
	private int intMotorCount;
	private int intMemoryCount;		
	
	/**
	 * Each flag keeps its matching runnable looping; clearing it ends that loop within one sleep
	 * interval.
	 */
	private boolean isA1Run;
	private boolean isA2Run;
	
	private boolean isB1Run;
	private boolean isB2Run;
	
	private boolean isC1Run;
	private boolean isC2Run;
	
	private boolean isD1Run;
	private boolean isD2Run;	
	
	private Button buttonBack;
	private Button buttonSet;
	private Button buttonA1;
	private Button buttonA2;
	private Button buttonB1;
	private Button buttonB2;
	private Button buttonC1;
	private Button buttonC2;
	private Button buttonD1;
	private Button buttonD2;
	
	private HorizontalScrollView horizontalScrollView;
	private DataAdapter dataAdapter;
	private GridView gridViewMemory;
	private GridView mGridViewKeyBoard;
	private LinearLayout linearLayoutMainControl;
	
	/**
	 * Milliseconds used as both the first delay and the period of the sender timer.
	 */
	private static final long    PELRAVEL_SENDING_INTERVAL =  60;
	/**
	 * Size of both key tables and the upper bound checked by the key listeners before they index
	 * them.
	 */
	private static final int     PELRAVEL_MAX_KEY_SUPPORT  =  12;
	/**
	 * One byte per key position: 1 while the finger is down on that key, 0 otherwise; the
	 * UI-thread touch listener writes it and the timer thread reads it.
	 */
	private byte[]               _codeSendingTable = new byte[PELRAVEL_MAX_KEY_SUPPORT];
	/**
	 * Command byte per key position, filled by KeyDataAdapter.getView as each key is bound; the
	 * timer sends _cmdCode[n] for a pressed slot n, so a slot that was never bound still holds 0.
	 */
	private byte[]               _cmdCode = new byte[PELRAVEL_MAX_KEY_SUPPORT];
	private Timer                mSenderTaskTimer = null; 
	
	/**
	 * Eight tile icons; entries of intArrayMemoryResIdSeq are indexes into this array, and index 7
	 * is the custom icon.
	 */
	private int[] intArrayResId = {R.drawable.mem_01_dining, R.drawable.mem_02_reading, R.drawable.mem_03_sleeping, 
                                   R.drawable.mem_04_game, R.drawable.mem_05_movie, R.drawable.mem_06_music, 
                                   R.drawable.mem_07_working, R.drawable.mem_99_custom};

	/**
	 * Per-tile icon index and title for the 8 memory tiles, both filled by loadMemory and read
	 * directly by DataAdapter.getView.
	 */
	private int[] intArrayMemoryResIdSeq = new int[8];
	private String [] stringArrayMemoryTitle = new String[8];

	private String mMacAddr = "";
	/**
	 * Key, vibration and memory counts are copied from the runtime source once and then kept;
	 * mEntry is 0 until an entry is stored, 1 for the bed layout and 2 for the chair layout.
	 */
	private int mKeyNum = 0, mVbrNum = 0, mMemNum = 0, mEntry = 0;
	private KeyDataAdapter mKeyDataAdapter = null;
	private LinearLayout linearLayoutMemButtons = null, linearLayoutKeyBoard = null, linearLayoutEntrySelection = null;
	private Button buttonEntryBed = null, buttonEntryChair = null;
	/**
	 * True only after a long press has started a restore; the memory grid touch listener sends a
	 * stop command on release only while it is true.
	 */
	private boolean _bMemRstoreStarted = false;

	/**
	 * Created with the no-argument Handler constructor while the activity is being built, so
	 * runMotor runs on that thread's looper rather than on the runnable threads that post the
	 * messages.
	 */
	private Handler handlerButton = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
            
			// Each message code maps to the run-motor string with the same two digits, for example
			// 22 to "22"; any other code is ignored.
			switch (msg.what) {
			case 12:
				BT.bleService.runMotor("12");
				break;
			case 13:
				BT.bleService.runMotor("13");
				break;
			case 22:
				BT.bleService.runMotor("22");
				break;
			case 23:
				BT.bleService.runMotor("23");
				break;
			case 32:
				BT.bleService.runMotor("32");
				break;
			case 33:
				BT.bleService.runMotor("33");
				break;
			case 42:
				BT.bleService.runMotor("42");
				break;
			case 43:
				BT.bleService.runMotor("43");
				break;
			}
		}
	};
	
	// Each runnable repeats its motor run command while its flag is set and no other motor bit is set
	private Runnable runnableA1 = new Runnable() {
		@Override
		public void run() {
			// The flag is rechecked once per pass, so a motor keeps being commanded until its flag
			// is cleared; a round where another bit is set is skipped, but the loop goes on.
			while (isA1Run) {
				// Example: intWhoIsRun 0x80 masks to 0 and message 12 is sent; 0x81 masks to 0x01
				// and that round is skipped.
				if ((intWhoIsRun & 0x7f) == 0) {
					handlerButton.sendEmptyMessage(12);
				}
				// An interrupt is only printed; it does not end the loop, so only the flag stops
				// it.
				try {
					Thread.sleep(intSendRunMotorDelayTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	private Runnable runnableA2 = new Runnable() {
		@Override
		public void run() {
			while (isA2Run) {
				// 0xbf clears only bit 0x40, the A2 bit, so message 13 goes out only when no other
				// motor bit is set.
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
	
	private Runnable runnableB1 = new Runnable() {
		@Override
		public void run() {
			while (isB1Run) {
				// 0xdf leaves out bit 0x20 for B1, which sends message 22.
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
	
	private Runnable runnableB2 = new Runnable() {
		@Override
		public void run() {
			while (isB2Run) {
				// 0xef leaves out bit 0x10 for B2, which sends message 23.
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
	
	private Runnable runnableC1 = new Runnable() {
		@Override
		public void run() {
			while (isC1Run) {
				// 0xf7 leaves out bit 0x08 for C1, which sends message 32.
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
	
	private Runnable runnableC2 = new Runnable() {
		@Override
		public void run() {
			while (isC2Run) {
				// 0xfb leaves out bit 0x04 for C2, which sends message 33.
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
	
	private Runnable runnableD1 = new Runnable() {
		@Override
		public void run() {
			while (isD1Run) {
				// 0xfd leaves out bit 0x02 for D1, which sends message 42.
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
	
	private Runnable runnableD2 = new Runnable() {
		@Override
		public void run() {
			while (isD2Run) {
				// 0xfe leaves out bit 0x01 for D2, which sends message 43.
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
	
	
	/**
	 * Reads the stored entry and the device's key, vibration and memory counts, but only when the
	 * runtime source knows the address; the counts are adopted only while mKeyNum is still 0 or
	 * less, so the first non-zero reading sticks and an absent device leaves them at 0 for a later
	 * call (such as the one in onResume) to fill.
	 */
	private void refreshKeyCounts() {
		DeviceConfigSource devSrc = DeviceConfigSource.defaultSrc(this);
		DeviceRuntimeSource runtimeSrc = DeviceRuntimeSource.defaultSrc();
		
		int nKeyNum = 0;
		int nVbrNum = 0;
		int nMemNum = 0;
		if (runtimeSrc.existDevice(mMacAddr)) {
			mEntry = devSrc.getIntValueWithKey("PELRAVEL_CONFIG_KEYNAME_ENTRY", mMacAddr);
			nKeyNum = runtimeSrc.getIntValue(mMacAddr, "KEY_NUM");
			nVbrNum = runtimeSrc.getIntValue(mMacAddr, "VBR_NUM");
			nMemNum = runtimeSrc.getIntValue(mMacAddr, "MEM_NUM");
		} else {
			// Posts notification 161 with argument 1, the counterpart of the 161 with 0 sent from
			// onDestroy; the log records it as a reconnect attempt to this address.
			ControlNotificationCenter.defaultCenter().notify(161, 1, 0, mMacAddr);
			XLog.v("tag", "try to reconnect to :"+mMacAddr);
		}
		
		if (mKeyNum <= 0) {
			mKeyNum = nKeyNum;
			mVbrNum = nVbrNum;
			mMemNum = nMemNum;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters below: refreshKeyCounts supplies mEntry before the panel visibility is
		// chosen, loadMemory fills the tile arrays before DataAdapter copies them, and getScreenDm
		// sets dm before setUpGrids reads it.
		super.onCreate(savedInstanceState);
		
		
		final Intent intent = getIntent();
        // The same extra is kept twice: mMacAddr for data sources and command writes,
        // stringDeviceAddress for preference keys.
        mMacAddr = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
		stringDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
		
		refreshKeyCounts();

		intTypeAMotorCount = 2;
		intTypeBMotorCount = 0;
		
		intMotorCount = intTypeAMotorCount + intTypeBMotorCount;
		
		// Must not exceed 8, since the icon-index and title arrays hold 8 entries.
		intMemoryCount = 8;
		setContentView(R.layout.main_control_layout);
		
		loadMemory();
		
		linearLayoutMemButtons = (LinearLayout)findViewById(R.id.linearLayoutMemButtons);
		linearLayoutKeyBoard = (LinearLayout)findViewById(R.id.linearLayoutKeyBoard);
		linearLayoutEntrySelection = (LinearLayout) findViewById(R.id.linearLayoutEntrySelection);
		buttonEntryBed = (Button) findViewById(R.id.buttonBedEntry);
		buttonEntryChair = (Button) findViewById(R.id.buttonChairEntry);
		
		// Choosing bed stores entry "1" for this address, shows the keys and memory buttons, and
		// calls notifyDataSetChanged so getCount and getView recompute for mEntry 1; the column
		// count stays as setUpGrids left it until the next onResume.
		buttonEntryBed.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceConfigSource.defaultSrc(MainControlActivity.this)
						.setValueWithKey("PELRAVEL_CONFIG_KEYNAME_ENTRY", "1", mMacAddr);
				mEntry = 1;
				linearLayoutMemButtons.setVisibility(View.VISIBLE);
				linearLayoutKeyBoard.setVisibility(View.VISIBLE);
				linearLayoutEntrySelection.setVisibility(View.INVISIBLE);
				mKeyDataAdapter.notifyDataSetChanged();
			}
		});
		
		// Same as the bed choice but stores entry "2", which makes getView use the fixed chair
		// image table.
		buttonEntryChair.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceConfigSource.defaultSrc(MainControlActivity.this)
						.setValueWithKey("PELRAVEL_CONFIG_KEYNAME_ENTRY", "2", mMacAddr);
				mEntry = 2;
				linearLayoutMemButtons.setVisibility(View.VISIBLE);
				linearLayoutKeyBoard.setVisibility(View.VISIBLE);
				linearLayoutEntrySelection.setVisibility(View.INVISIBLE);
				mKeyDataAdapter.notifyDataSetChanged();
			}
		});
		
		// With no stored entry, only the entry chooser is shown, so no key can be pressed before a
		// layout is chosen.
		if (mEntry == 0) {
			linearLayoutMemButtons.setVisibility(View.GONE);
			linearLayoutKeyBoard.setVisibility(View.INVISIBLE);
			linearLayoutEntrySelection.setVisibility(View.VISIBLE);
		} else {
			linearLayoutMemButtons.setVisibility(View.VISIBLE);
			linearLayoutKeyBoard.setVisibility(View.VISIBLE);
			linearLayoutEntrySelection.setVisibility(View.INVISIBLE);
		}
		
		buttonBack = (Button) findViewById(R.id.buttonBack);
		buttonSet = (Button) findViewById(R.id.buttonSet);
		
		horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
		gridViewMemory = (GridView) findViewById(R.id.gridViewMemory);
		mGridViewKeyBoard = (GridView) findViewById(R.id.gridViewKeyBoard);
		linearLayoutMainControl = (LinearLayout) findViewById(R.id.linearLayoutMainControl);
		
		// Back button action
		buttonBack.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Set button action
		buttonSet.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainControlActivity.this, SetActivity.class);
				intent.putExtra(EXTRAS_DEVICE_ADDRESS, mMacAddr);
				
				if (toast != null){
    		    	toast.cancel();
    		    }
				
				startActivity(intent);
			}
		});
	
			// The dialog and its inflated layout belong to this one listener and are reused on
			// every tap; the four buttons get new listeners on each tap, and they act on
			// intSelectedIndex, which is set first.
			gridViewMemory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
		        private Dialog alertDialog;
		        private LayoutInflater inflaterDialog = getLayoutInflater();
				private View layoutDialog = inflaterDialog.inflate(R.layout.dialog_memory_layout, 
				        (ViewGroup) findViewById(R.id.linearLayoutMemory));
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					intSelectedIndex = position;
					
					// Built on the first tap only, so later taps reuse the same dialog around the
					// same layout.
					if (alertDialog == null){
						alertDialog = new AlertDialog.Builder(MainControlActivity.this).
						    setTitle("").setView(layoutDialog).create();
					}
					
					((AlertDialog) alertDialog).setView(layoutDialog, 0, 0, 0, 0);
					
					alertDialog.show();
					
					Button buttonChangeIcon = (Button)layoutDialog.findViewById(R.id.buttonChangeIcon); 
					Button buttonRename = (Button)layoutDialog.findViewById(R.id.buttonRename); 
					Button buttonSave2Memory = (Button)layoutDialog.findViewById(R.id.buttonSave2Memory); 
					Button buttonCancel = (Button)layoutDialog.findViewById(R.id.buttonCancel); 
					
					// Request code 1 is the one onActivityResult accepts, where the chosen icon
					// index is applied to intSelectedIndex.
					buttonChangeIcon.setOnClickListener(new Button.OnClickListener() {
			  	            int requestCode = 1;
							@Override
			  	            public void onClick(View buttonView) {
								alertDialog.cancel();
			  	            	Intent intent = new Intent(MainControlActivity.this, ChangeIconActivity.class);
			  	            	startActivityForResult(intent, requestCode);
			  	            }
					});
					
					// The rename dialog is built on first use and then reused; confirming stores
					// the title under address_Title_index, the same key loadMemory reads.
					buttonRename.setOnClickListener(new Button.OnClickListener() {
						
						private Dialog alertDialogRename;
						private LayoutInflater inflaterRename 
						        = getLayoutInflater();
						private View layoutRename = 
								inflaterRename.inflate(R.layout.rename, 
						        (ViewGroup) findViewById(R.id.linearLayoutRename));
			  	            @Override
			  	            public void onClick(View buttonView) {
			  	            	alertDialog.cancel();
			  	            	
			  	            	if (alertDialogRename == null){
									alertDialogRename = new AlertDialog.Builder(MainControlActivity.this).
									    setTitle("").setView(layoutRename).create();
								}
			  	            	
			  	                EditText editTextNewName = (EditText) layoutRename.findViewById(R.id.editTextNewName);
			  	            	Button buttonCancel = (Button) layoutRename.findViewById(R.id.buttonCancel);
			  	            	Button buttonRename = (Button) layoutRename.findViewById(R.id.buttonRename);
			  	            	
			  	            	
			  	            	buttonCancel.setOnClickListener(new Button.OnClickListener() {
			  	            		@Override
									public void onClick(View v) {
			  	            			alertDialogRename.cancel();
									}
			  	            	});
			  	            	
			  	            	buttonRename.setOnClickListener(new Button.OnClickListener() {
									@Override
									public void onClick(View v) {
										// DataAdapter.getView reads this array directly, so
										// notifyDataSetChanged is enough to show the new title.
										stringArrayMemoryTitle[intSelectedIndex] = editTextNewName.getText().toString();
										dataAdapter.notifyDataSetChanged();
			  	            		    
			  	            		    SharedPreferences.Editor editor = sharedPreferences.edit();
				  	            		editor.putString(stringDeviceAddress + "_" + "Title" + "_" + intSelectedIndex, stringArrayMemoryTitle[intSelectedIndex]);
				  	            		editor.commit();
			  	            			alertDialogRename.cancel();
									}
			  	            	});
			  	            	
			  	            	alertDialogRename.show();
			  	            }
					});
					
					// Asks the device for motor positions to store them as this tile's group, then
					// closes the dialog.
					buttonSave2Memory.setOnClickListener(new Button.OnClickListener() {
			  	            @Override
			  	            public void onClick(View buttonView) {
			  	            	saveMemory(mMacAddr, intSelectedIndex);
			  	            	alertDialog.cancel();
			  	            }
					});
					
					buttonCancel.setOnClickListener(new Button.OnClickListener() {
			  	            @Override
			  	            public void onClick(View buttonView) {
			  	                alertDialog.cancel();			  	                
			  	            }
					});
				}
			});
			
			// Returning true consumes the long press, so the tap handler does not also open the
			// dialog for the same tile.
			gridViewMemory.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					intSelectedIndex = position;
					XLog.v("long", "pos:"+position);
					retriveMemory(mMacAddr, intSelectedIndex);
					
					return true;
				}
			});
			// The touch listener returns false, so taps and long presses still reach the item
			// listeners; it only adds the stop command on release.
			gridViewMemory.setOnTouchListener(mMemButtonListener);
			
			// Hide horizontal scroll bar
			horizontalScrollView.setHorizontalScrollBarEnabled(false);
			
			// get screen size
			getScreenDm();
			
			// Lays out all 8 tiles in one row and builds the key grid adapter.
			setUpGrids(intMemoryCount);
	}

	@Override
	protected void onResume() {
		// Counts are refreshed again (they are only filled while still 0), reverse flags are
		// reloaded for the outgoing packets, and the timer is restarted with a cleared key table.
		super.onResume();
		
		refreshKeyCounts();
		
		retriveMotoReverses();
		startSenderTimer();
		if (mGridViewKeyBoard != null) {
			// Two columns are used for the chair entry and for no entry; for the bed entry the
			// column count comes from the layout KeyBoardSource picks for the key count and the
			// under-bed-light and massage settings.
			int nCol = 2;
			
			if (1 == mEntry) {
				SysConfigSource sysSrc = SysConfigSource.defaultSrc(this);
				KeyBoardSource kbsrc = KeyBoardSource.defaultSrc();
				boolean bUnderBedLight = sysSrc.getBooleanValueWithKey("UNDER_BED_LIGHT_ONOFF");
				boolean bVibrate = sysSrc.getBooleanValueWithKey("MASSAGE_MOTO_ONOFF");
				int nState = kbsrc.checkStateWithUnderBedLight(bUnderBedLight, bVibrate);
				KeyBoardColRow cr = kbsrc.columnsRowsForKeyNumber(mKeyNum, nState);
				nCol = cr.col;
			}
			mGridViewKeyBoard.setNumColumns(nCol);
		}
		if (mKeyDataAdapter != null) {
			mKeyDataAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		// Stopping the timer first means no key command is sent while the screen is not in front.
		stopSenderTimer();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Sends 161 with 0 and drops the device from the runtime source, so another screen opening
		// for this address starts without its counts.
		ControlNotificationCenter.defaultCenter().notify(161, 0, 0, mMacAddr);
		DeviceRuntimeSource.defaultSrc().removeDevice(mMacAddr);
		super.onDestroy();
		System.gc();
	}
	
	/**
	 * Four tiles span the screen in quarter-width columns; otherwise the grid is twice the screen
	 * width less 35 px with columns of width*8/33, for example 2125 px wide and 261 px columns on
	 * a 1080 px screen, so 8 columns (2088 px) fit inside the horizontal scroll view.
	 */
	private void setUpGrids(int intCount) {
		dataAdapter = new DataAdapter(this);
		gridViewMemory.setAdapter(dataAdapter);
		
		int intGridViewWidth;
		int intColumnWidth;
		if (intMemoryCount == 4) {
		    intGridViewWidth = dm.widthPixels;
		    intColumnWidth = dm.widthPixels / 4;
		} else {
			intGridViewWidth = dm.widthPixels * 2 - 35;
			intColumnWidth = dm.widthPixels * 8 / 33;
		}
		
		  LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(intGridViewWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		  gridViewMemory.setLayoutParams(layoutParams);
		  gridViewMemory.setColumnWidth(intColumnWidth);
		  gridViewMemory.setStretchMode(GridView.NO_STRETCH);
		  // Both branches set the column count to intCount, so all tiles sit in one row.
		  if (intCount <= 3) {
			  gridViewMemory.setNumColumns(intCount);   
		  } else {
			  gridViewMemory.setNumColumns(intCount);
		  }
		
		
		// The key grid's first column count comes from KeyBoardSource whatever the entry; onResume
		// replaces it with 2 for the chair entry.
		SysConfigSource sysSrc = SysConfigSource.defaultSrc(this);
		KeyBoardSource kbsrc = KeyBoardSource.defaultSrc();
		boolean bUnderBedLight = sysSrc.getBooleanValueWithKey("UNDER_BED_LIGHT_ONOFF");
		boolean bVibrate = sysSrc.getBooleanValueWithKey("MASSAGE_MOTO_ONOFF");
		int nState = kbsrc.checkStateWithUnderBedLight(bUnderBedLight, bVibrate);
		KeyBoardColRow cr = kbsrc.columnsRowsForKeyNumber(mKeyNum, nState);
		
		mKeyDataAdapter = new KeyDataAdapter(this);
		
		mGridViewKeyBoard.setAdapter(mKeyDataAdapter);
		mGridViewKeyBoard.setNumColumns(cr.col);
		// In onCreate the grid has not been laid out yet, so the logged width and height are
		// usually 0.
		int nWidth = mGridViewKeyBoard.getWidth();
		int nHeight = mGridViewKeyBoard.getHeight();
		XLog.v("gvkb", "-=-w="+nWidth+",h="+nHeight);
	}
	
	// Get screen size
	private void getScreenDm(){
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
	}
	
	// Restore the saved motor positions of the selected memory
	private void setMotorPosition(){
		
		int intSentCount = 0;
		
		stringM1Position = sharedPreferences.getString(stringDeviceAddress + 
                                                       "memory_m1_" + intSelectedIndex, zero8);
		if (intMotorCount > 0) {
			if (!stringM1Position.equals(zero8)){
		    	BT.bleService.setMotorPosition("11", stringM1Position);
		    	intSentCount = intSentCount + 1;
			}
		} 
			
		if (intMotorCount > 2){
		    try {
				Thread.sleep(100);
			} catch (Exception e) {
				 e.printStackTrace();
			}
	
		    stringM2Position = sharedPreferences.getString(stringDeviceAddress + 
	                "memory_m2_" + intSelectedIndex, zero8);
		    if (!stringM2Position.equals(zero8)){
		    	BT.bleService.setMotorPosition("21", stringM2Position);
		    	intSentCount = intSentCount + 1;
		    }
		}
		
		if (intMotorCount > 4) {
			try {
			    Thread.sleep(100);
			} catch (Exception e) {
				 e.printStackTrace();
			}
			  
			stringM3Position = sharedPreferences.getString(stringDeviceAddress + 
		            "memory_m3_" + intSelectedIndex, zero8);
			if (!stringM3Position.equals(zero8)){
		        BT.bleService.setMotorPosition("31", stringM3Position);
		        intSentCount = intSentCount + 1;
			}
		}
		
		if (intMotorCount > 6) {
			try {
			    Thread.sleep(100);
			} catch (Exception e) {
				 e.printStackTrace();
			}
			
			stringM4Position = sharedPreferences.getString(stringDeviceAddress + 
                    "memory_m4_" + intSelectedIndex, zero8);
			if (!stringM4Position.equals(zero8)){
				BT.bleService.setMotorPosition("41", stringM4Position);
				intSentCount = intSentCount + 1;
			}
		}
			
		if ( intSentCount > 0){
			if (toast != null){
    		    toast.cancel();
    		}
			toast = Toast.makeText(this, R.string.reading_memory, Toast.LENGTH_SHORT);
		    toast.show();
		} else {
			if (toast != null){
    		    toast.cancel();
    		}
			toast = Toast.makeText(this, R.string.memory_is_empty, Toast.LENGTH_SHORT);
		    toast.show();
		}
	    
		isSetMotorPosition = false;
    }
	
	/**
	 * Opens the preference file that also holds the saved positions; a tile with no stored icon
	 * gets its own preset for tiles 0 to 2 and the custom icon 7 for tiles 3 to 7, and an empty
	 * title becomes "M" plus the 1-based number, for example tile 4 shows icon 7 and "M5".
	 */
	private void loadMemory(){		
		sharedPreferences = getSharedPreferences("Memory_ResIdSeqAndTitle", MODE_PRIVATE);			
		
		for (int i = 0; i < intMemoryCount; i++){
			int intResIdSeq;
			
			String stringResIdSeqKey = stringDeviceAddress + "_ResIdSeq_" + i;
			
			String stringTitleKey = stringDeviceAddress + "_Title_" + i;
			
			intResIdSeq = sharedPreferences.getInt(stringResIdSeqKey, -1);
			
			if (intResIdSeq == -1) {
				if (i >= 3) {
					intResIdSeq = 7;
				} else {
				    intResIdSeq = i;
				}
			}
			intArrayMemoryResIdSeq[i] = intResIdSeq;
			
			String stringTitle = sharedPreferences.getString(stringTitleKey, "");
			
			if (stringTitle.equals("")) {
				stringTitle = "M" + (i + 1);
			}
			
			stringArrayMemoryTitle[i] = stringTitle;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// 99 stands for "no icon returned"; a valid index replaces the tile's icon, refreshes the
		// grid and is stored under address_ResIdSeq_index.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			int newResIdSeq = data.getExtras().getInt("Res_Id_Seq", 99);
			
			if (newResIdSeq != 99) {
				intArrayMemoryResIdSeq[intSelectedIndex] = newResIdSeq;
			
			    dataAdapter.notifyDataSetChanged();
			    
			    SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putInt(stringDeviceAddress + "_ResIdSeq_" + intSelectedIndex, newResIdSeq);
			    editor.commit();
			}
		}
	}
	
	/**
	 * Stopping any running timer first keeps at most one sender active, and clearing the table
	 * drops any key left marked as pressed from before a pause.
	 */
	private void startSenderTimer() {
		stopSenderTimer();
		mSenderTaskTimer = new Timer();
		
		XByteFormat.memset(_codeSendingTable, 0, _codeSendingTable.length, (byte)0);
		mSenderTaskTimer.schedule(new SenderTimerTask(), 
				PELRAVEL_SENDING_INTERVAL, PELRAVEL_SENDING_INTERVAL);
	}
	
	/**
	 * Timer.cancel discards the scheduled task; nulling the field lets start and stop be called
	 * repeatedly.
	 */
	private void stopSenderTimer() {
		if (mSenderTaskTimer != null) {
			mSenderTaskTimer.cancel();
			mSenderTaskTimer = null;
		}
	}
	
	private byte[] _motoReverses = new byte[4];
	/**
	 * Loads four 0/1 flags from the device config keys for motors 1 to 4, which are copied into
	 * every key command.
	 */
	private void retriveMotoReverses() {
		DeviceConfigSource devSrc = DeviceConfigSource.defaultSrc(this);
		boolean on = false;
		XByteFormat.memset(_motoReverses, 0, 4, (byte)0);
		for (int n = 0; n < 4; n++) {
			 on = devSrc.getBooleanValueWithKey(String.format("PELRAVEL_CONFIG_KEYNAME_MOTO_%d_REVERSE", n+1), mMacAddr);
			 _motoReverses[n] = (byte)(on ? 1 : 0);
		}
	}
	
	
	/**
	 * Reused buffer for each key packet: the command byte followed by the four reverse flags, for
	 * example key code 0x22 with only motor 2 reversed gives {0x22, 0, 1, 0, 0}.
	 */
	private byte[] cSend = new byte[5];
	private void sendCodeByButtonIndex(int n) {
		cSend[0] = _cmdCode[n];
		cSend[1] = _motoReverses[0];
		cSend[2] = _motoReverses[1];
		cSend[3] = _motoReverses[2];
		cSend[4] = _motoReverses[3];
		CmdFormater.write(mMacAddr, cSend);
	}
	
	///////////////////////////////////////////////////////////
	//// Implement: Application Logic
	
	private class SenderTimerTask extends TimerTask {
		@Override
		public void run() {
			int nCount = 0;
			for (int n = 0; n < PELRAVEL_MAX_KEY_SUPPORT; n++) {
				if (_codeSendingTable[n] > 0) {
					nCount ++;
				}
			}
			if (nCount <= 1) {
				for (int n = 0; n < PELRAVEL_MAX_KEY_SUPPORT; n++) {
					if (_codeSendingTable[n] > 0) {
						sendCodeByButtonIndex(n);
					 } 
				}
			}
		}
	}
	
	/**
	 * The button tag is always the decimal position set in getView; touch down marks the slot, and
	 * up, cancel or outside clears it; returning false leaves the button's pressed state and click
	 * handling intact, and onClick clears the slot again.
	 */
	private class KeyButtonListenr implements View.OnClickListener, View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			String t = v.getTag() + "";
			int position = Integer.parseInt(t);
			XLog.v("touch", "pos:" + position);
			if (position >= 0 && position < PELRAVEL_MAX_KEY_SUPPORT) {
				int nAction = event.getAction();
				if ( MotionEvent.ACTION_UP == nAction || MotionEvent.ACTION_CANCEL == nAction || 
					 MotionEvent.ACTION_OUTSIDE == nAction) {
					_codeSendingTable[position] = 0;
					XLog.v("touch", "0");
				} else if ( MotionEvent.ACTION_DOWN == nAction) {
					_codeSendingTable[position] = 1;
					XLog.v("touch", "1");
				}
			}
			return false;
		}

		@Override
		public void onClick(View v) {
			String t = v.getTag() + "";
			int position = Integer.parseInt(t);
			if (position >= 0 && position < PELRAVEL_MAX_KEY_SUPPORT) {
				_codeSendingTable[position] = 0;
			}
		}
	}
	
	private KeyButtonListenr mKeyButtonListener = new KeyButtonListenr();
	/**
	 * Holds the group for the save-confirmation dialog, whose callback runs later than
	 * retriveMemory.
	 */
	private	int nSaveingGroupId = 0;
	private class MemButtonListenr implements View.OnClickListener, View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int nAction = event.getAction();
			if ((MotionEvent.ACTION_UP == nAction || MotionEvent.ACTION_CANCEL == nAction || 
					 MotionEvent.ACTION_OUTSIDE == nAction) && _bMemRstoreStarted) {
				sendStopMem(mMacAddr, 5);
				_bMemRstoreStarted = false;
			}
			return false;
		}

		@Override
		public void onClick(View v) {
			String t = v.getTag() + "";
			int position = Integer.parseInt(t);
			if (position >= 0 && position < PELRAVEL_MAX_KEY_SUPPORT) {
				_codeSendingTable[position] = 0;
			}
		}
	}
	private MemButtonListenr mMemButtonListener = new MemButtonListenr();
	/**
	 * Records the group as the write target, then either clears the handling marker when a memory
	 * read is in progress, or marks a write and checks whether button 0 of the group has stored
	 * data: if it does, the positions are sent twice and restore is flagged as started; if not, a
	 * dialog offers to save the current positions to that group.
	 */
	private void retriveMemory(String macAddr, int nGroupId)
	{
	   	DeviceRuntimeSource runtimeSrc = DeviceRuntimeSource.defaultSrc();
	   	runtimeSrc.setValue(mMacAddr, "MEM_CUR_GROUP_ID_WRITE", String.format("%d", nGroupId));
	   	if (runtimeSrc.isMemReading(macAddr))
	   	{
	   		runtimeSrc.setValue(mMacAddr, "MEM_HANDLEING", "");
	   	} else {
	   		runtimeSrc.setValue(macAddr, "MEM_HANDLEING", "w");
	   		runtimeSrc.setValue(macAddr, "MEM_CUR_BUTTON_ID_WRITE", "0");
	   		
	   		MemDataSource memSrc = MemDataSource.defaultSrc(this);
	   		MemData memData = memSrc.dataFor(macAddr, 0, nGroupId);
	   		if (memData != null) {
			   	toast = Toast.makeText(this, getString(R.string.reading_memory), Toast.LENGTH_SHORT);
			    toast.show();	

			    sendMemTotal(nGroupId, macAddr, 2);
			    _bMemRstoreStarted = true;
	   		} else {
	   			_bMemRstoreStarted = false;
		   		nSaveingGroupId = nGroupId;
		        CustomDialog.Builder abuilder = new CustomDialog.Builder(this);
		        abuilder.setTitle(R.string.save_to_memory);
		        abuilder.setNegativeButton(R.string.cancel, null);
		        abuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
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
	 * Walks half of KEY_NUM entries (integer division, so 5 gives 2) and, for each with stored
	 * data, sends command 0x10 + n*16 + 1 (0x11 for n 0, 0x21 for n 1) followed by the 32-bit
	 * position high byte first, for example 0x00012345 as 00 01 23 45; the whole sweep runs nCount
	 * times.
	 */
	private void sendMemTotal(int nGroupId, String macAddr, int nCount) {
		MemDataSource memSrc = MemDataSource.defaultSrc(this);
	   	DeviceRuntimeSource runtimeSrc = DeviceRuntimeSource.defaultSrc();
		int nKeyNum = runtimeSrc.getIntValue(macAddr, "KEY_NUM");
		nKeyNum /= 2;

    	byte[] c = new byte[5];
		for (int m = 0; m < nCount; m++) {
			for (int n = 0; n < nKeyNum; n++) {
		   		MemData memData = memSrc.dataFor(macAddr, n, nGroupId);
		   		if (memData != null) {
		   		   int nPosValue = memData.getPosValue();
		    	   c[0] = (byte) (0x10 + n * 16 + 1);
		    	   c[1] = (byte) (nPosValue >> 24);
		    	   c[2] = (byte) (nPosValue >> 16);
		    	   c[3] = (byte) (nPosValue >> 8);
		    	   c[4] = (byte) (nPosValue);
		    	   CmdFormater.write(macAddr, c);
		       	   runtimeSrc.setValue(macAddr, "MEM_CUR_BUTTON_ID_WRITE", "0");
		   		}
			}
		}
	}
	
	/**
	 * Sets the read markers (handling "r", button 0, this group) in the runtime source before
	 * sending the position request with a zero payload.
	 */
	private void saveMemory(String macAddr, int nGroupId)
	{
		DeviceRuntimeSource runtimeSrc = DeviceRuntimeSource.defaultSrc();
		// r mem
		runtimeSrc.setValue(macAddr, "MEM_HANDLEING", "r");
		runtimeSrc.setValue(macAddr, "MEM_CUR_BUTTON_ID_READ", "0");
		runtimeSrc.setValue(macAddr, "MEM_CUR_GROUP_ID_READ", String.format("%d", nGroupId));
		
		byte[] c = new byte[]{0, 0,0,0,0};
		c[0] = CmdFormater.kPelravelCmd_Machine01AskPos;
    	CmdFormater.write(macAddr, c);
	}
	
	/**
	 * Sends StopBoth with a zero payload; nCount is not used.
	 */
	private void sendStopMem(String macAddr, int nCount) {
		byte[] c = new byte[]{0, 0,0,0,0};
    	c[0] = CmdFormater.kPelravelCmd_StopBoth;
    	CmdFormater.write(macAddr, c);
	}
	
	/**
	 * The item count is columns times rows of the KeyBoardSource layout for the bed entry, and
	 * mKeyNum otherwise; in the chair table that means a 4-key device shows only the first four of
	 * its six listed images.
	 */
	public class KeyDataAdapter extends BaseAdapter {
		public Context context;
		public KeyDataAdapter(Context mContext) {
			context = mContext;
		}
		
		@Override
		public int getCount() {
			int iCount = 0;
			if (1 == mEntry) {
				SysConfigSource sysSrc = SysConfigSource.defaultSrc(MainControlActivity.this);
				KeyBoardSource kbsrc = KeyBoardSource.defaultSrc();
				boolean bUnderBedLight = sysSrc.getBooleanValueWithKey("UNDER_BED_LIGHT_ONOFF");
				boolean bVibrate = sysSrc.getBooleanValueWithKey("MASSAGE_MOTO_ONOFF");
				int nState = kbsrc.checkStateWithUnderBedLight(bUnderBedLight, bVibrate);
				KeyBoardColRow cr = kbsrc.columnsRowsForKeyNumber(mKeyNum, nState);
				iCount = cr.col * cr.row;
			} else {
				iCount = mKeyNum;
			}
			return iCount;
		}

		@Override
		public Object getItem(int position) {
			return "";
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The holder is stored in the view's tag, so a recycled view reuses its button; each bind
		 * also writes the key's command byte into _cmdCode[position], so a key's code is known
		 * only once it has been drawn.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			KeyViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.keyboard_item_layout, null);
				if (convertView != null) {
					viewHolder = new KeyViewHolder();
					viewHolder.keyButton = (Button) convertView.findViewById(R.id.key_borad_button);
					convertView.setTag(viewHolder);
				}
			} else {
				viewHolder = (KeyViewHolder) convertView.getTag();
			}
			
			if (1 == mEntry) {
				SysConfigSource sysSrc = SysConfigSource.defaultSrc(MainControlActivity.this);
				KeyBoardSource kbsrc = KeyBoardSource.defaultSrc();
				boolean bUnderBedLight = sysSrc.getBooleanValueWithKey("UNDER_BED_LIGHT_ONOFF");
				boolean bVibrate = sysSrc.getBooleanValueWithKey("MASSAGE_MOTO_ONOFF");
				int nState = kbsrc.checkStateWithUnderBedLight(bUnderBedLight, bVibrate);
				KeyBoardColRow cr = kbsrc.columnsRowsForKeyNumber(mKeyNum, nState);
				XLog.v("cr", "col:"+cr.col+",row:"+cr.row);
				
				_cmdCode[position] = (byte)kbsrc.codeForKeyNumber(mKeyNum, nState, position);
				String sNormalFile = kbsrc.imageNameForKeyNumber(mKeyNum, nState, position);
				// The pressed image is looked up by column and row, for example position 7 with 3
				// columns is column 1, row 2.
				String sPressFile = kbsrc.imageNamePressedForKeyNumber(mKeyNum, nState, position%cr.col, position/cr.col);
				if (sNormalFile != null && viewHolder != null) {
					Drawable normal = ImageTools.getDrawableFromAsset(MainControlActivity.this, sNormalFile);
					Drawable pressed = ImageTools.getDrawableFromAsset(MainControlActivity.this, sPressFile);
					viewHolder.keyButton.setBackground(KeyButton.genDrawable(normal, pressed));
					viewHolder.keyButton.setTag(""+position);
					viewHolder.keyButton.setOnClickListener(mKeyButtonListener);
					viewHolder.keyButton.setOnTouchListener(mKeyButtonListener);
					viewHolder.keyButton.setVisibility(View.VISIBLE);
					convertView.setVisibility(View.VISIBLE);
				} else if (viewHolder != null) {
					viewHolder.keyButton.setVisibility(View.INVISIBLE);
					convertView.setVisibility(View.INVISIBLE);
				}
			} else if (2 == mEntry) {
				KeyBoardColRow cr = new KeyBoardColRow();
				String[] imgItems = new String[PELRAVEL_MAX_KEY_SUPPORT];
				if (2 == mKeyNum ) {
					imgItems[0] = "chair_button_0x50.png";
					imgItems[1]= "chair_button_0x51.png";
					cr.col = 2;
					cr.row = 1;
				} else if (4 == mKeyNum ) {
					imgItems[0] = "chair_button_0x12.png";
					imgItems[1]= "chair_button_0x13.png";
					imgItems[2] = "chair_button_0x22.png";
					imgItems[3] = "chair_button_0x23.png";
					imgItems[4] = "chair_button_0x50.png";
					imgItems[5]= "chair_button_0x51.png";
					cr.col = 2;
					cr.row = 3;
				} else if (6 == mKeyNum ) {
					imgItems[0] = "small_chair_button_0x12.png";
					imgItems[1]= "small_chair_button_0x13.png";
					imgItems[2] = "small_chair_button_0x22.png";
					imgItems[3] = "small_chair_button_0x23.png";
					imgItems[4] = "small_chair_button_0x50.png";
					imgItems[5]= "small_chair_button_0x51.png";
					imgItems[6] = "small_chair_button_0x32.png";
					imgItems[7] = "small_chair_button_0x33.png";
					cr.col = 2;
					cr.row = 4;
				} else if (8 == mKeyNum ) {
					imgItems[0] = "small_chair_button_0x12.png";
					imgItems[1]= "small_chair_button_0x13.png";
					imgItems[2] = "small_chair_button_0x22.png";
					imgItems[3] = "small_chair_button_0x23.png";
					imgItems[4] = "small_chair_button_0x50.png";
					imgItems[5]= "small_chair_button_0x51.png";
					imgItems[6] = "small_chair_button_0x32.png";
					imgItems[7] = "small_chair_button_0x33.png";
					cr.col = 2;
					cr.row = 4;
				}
				
				// The command code is the hex value after "0x" in the image name
				String sNormalItem = imgItems[position];
				int nIndex = sNormalItem.indexOf("0x");
				String sCode = sNormalItem.substring(nIndex+2, nIndex+4);
				_cmdCode[position] = (byte)Integer.parseInt(sCode, 16);
				// Small chair images sit in a subfolder, and all chair images in "chairs/".
				if (sNormalItem.indexOf("small") >= 0) {
					sNormalItem = "small_chair_buttons/" + sNormalItem;
				}
				sNormalItem = "chairs/" + sNormalItem;
				String sPressedItem = sNormalItem.substring(0, sNormalItem.length()-4) + "_pressed@2x.png";
				sNormalItem = sNormalItem.substring(0, sNormalItem.length()-4) + "@2x.png";
				XLog.v("1", sNormalItem);
				XLog.v("2", sPressedItem);
				Drawable normal = ImageTools.getDrawableFromAsset(MainControlActivity.this, sNormalItem);
				Drawable pressed = ImageTools.getDrawableFromAsset(MainControlActivity.this, sPressedItem);
				viewHolder.keyButton.setBackground(KeyButton.genDrawable(normal, pressed));
				viewHolder.keyButton.setTag(""+position);
				viewHolder.keyButton.setOnClickListener(mKeyButtonListener);
				viewHolder.keyButton.setOnTouchListener(mKeyButtonListener);
				viewHolder.keyButton.setVisibility(View.VISIBLE);
				convertView.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}
	/**
	 * Holds the key button of a recycled grid cell so getView need not look it up again.
	 */
	static class KeyViewHolder {
		Button keyButton;
		int col, row;
	}
	
	/**
	 * The icon-index list is copied once in the constructor, so it fixes the item count; getView
	 * reads the activity arrays directly, so later icon or title changes show after
	 * notifyDataSetChanged.
	 */
	public class DataAdapter extends BaseAdapter {
		public Context context;
		private List listResIdSeq;
		
		public DataAdapter(Context mContext) {
			context = mContext;
			
			listResIdSeq = new ArrayList();
			
			for (int i = 0; i < intMemoryCount; i++){
				listResIdSeq.add(intArrayMemoryResIdSeq[i]);
			}
		}

		@Override
		public int getCount() {
			return listResIdSeq.size();
		}

		@Override
		public Object getItem(int position) {
			return listResIdSeq.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.memory_item_layout, null);
				
				viewHolder = new ViewHolder();
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageViewMemory);
				viewHolder.textView = (TextView) convertView.findViewById(R.id.textViewMemory);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// The stored index picks the drawable, for example index 7 gives the custom icon.
			viewHolder.imageView.setImageResource(intArrayResId[intArrayMemoryResIdSeq[position]]);
			viewHolder.textView.setText(stringArrayMemoryTitle[position]);
			
			return convertView;
		}
	}
	
	static class ViewHolder {
		ImageView imageView;
		TextView textView;
	}
	
	/**
	 * Polls the current motor positions off the UI thread and, on success, stores them as the
	 * selected tile's memory under the keys setMotorPosition reads.
	 */
	class Save2MemoryTask extends AsyncTask<Integer, Integer, String> {
		
		 @Override
		 protected void onCancelled() {
			 super.onCancelled();
		 }

		 @Override
		 protected void onPostExecute(String stringResultCode) {
			 // "0" means every position arrived; any other code, here "-1", means polling ran out
			 // of rounds and nothing is written.
			 if (stringResultCode.equals("0")) {
				 SharedPreferences.Editor editor = sharedPreferences.edit();
				 editor.putString(stringDeviceAddress + "memory_m1_" + intSelectedIndex, stringM1Position);
				 editor.putString(stringDeviceAddress + "memory_m2_" + intSelectedIndex, stringM2Position);
				 editor.putString(stringDeviceAddress + "memory_m3_" + intSelectedIndex, stringM3Position);
				 editor.putString(stringDeviceAddress + "memory_m4_" + intSelectedIndex, stringM4Position);
				 editor.commit();
				 
				 if (toast != null){
	    		     toast.cancel();
	    		 }
				 toast = Toast.makeText(MainControlActivity.this, R.string.save_successful, Toast.LENGTH_SHORT);
		         toast.show();
			 } else {
				 if (toast != null){
	    		     toast.cancel();
	    		 }
				 toast = Toast.makeText(MainControlActivity.this, R.string.save_failed, Toast.LENGTH_SHORT);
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
			 
			 // 50 is the only value doInBackground publishes; it comes from the second polling
			 // round on and shows the saving toast.
			 if (values[0] == 50) {
				 if (toast != null){
  		    	     toast.cancel();
  		    	 }
	    	     toast = Toast.makeText(MainControlActivity.this, R.string.save_to_memory, Toast.LENGTH_SHORT);
	             toast.show();
			 }
		 }

		 @Override
		 protected String doInBackground(Integer... params) {
		     // Present motors have their stored service position reset to null so a stale value is
		     // not taken as a reply; absent motors get zero8 and count as done at once, and with
		     // intMotorCount 2 only motor 1 is polled.
		     String stringReturnCode = "0";
			 intProcessedCount = 0;
			 
			 if (intMotorCount > 0){
				 BT.bleService.setM1Position(null);
				 hasGotM1Position = false;
			 } else {
				 BT.bleService.setM1Position(zero8);
				 hasGotM1Position = true;
			 }
			 if (intMotorCount > 2){
			     BT.bleService.setM2Position(null);
			     hasGotM2Position = false;
			 } else {
				 BT.bleService.setM2Position(zero8);
				 hasGotM2Position = true;
			 }
			 if (intMotorCount > 4){
				 BT.bleService.setM3Position(null);
			     hasGotM3Position = false;
			 } else {
				 BT.bleService.setM3Position(zero8);
				 hasGotM3Position = true;
			 }
			 if (intMotorCount > 6){
				 BT.bleService.setM4Position(null);
			     hasGotM4Position = false;
			 } else {
				 BT.bleService.setM4Position(zero8);
				 hasGotM4Position = true;
			 }
	 
		        // Runs at most 10 rounds (counts 0 to 9), each at least 515 ms, so a silent device
		        // fails after roughly five seconds.
		        while (!hasGotM1Position || !hasGotM2Position || !hasGotM3Position || !hasGotM4Position){
					if (intProcessedCount > 9){
						stringReturnCode = "-1";
						break;
					}
							
					if (intProcessedCount > 0){
					    publishProgress(50);
					}
							
				    Log.i("TMD", "intCount:" + intProcessedCount);
				        
				    // Get motor 1 position
				    if (!hasGotM1Position){
				        BT.bleService.getMotorPosition("10");
				    }
					try {
						Thread.sleep(5);
					} catch (Exception e) { 
					}
					
					// Get motor 2 position
				    if (!hasGotM2Position){
				        BT.bleService.getMotorPosition("20");
				    }
					try {
						Thread.sleep(5);
					} catch (Exception e) { 
					}
					
					// Get motor 3 position
				    if (!hasGotM3Position){
				        BT.bleService.getMotorPosition("30");
				    }
					try {
						Thread.sleep(5);
					} catch (Exception e) { 
					}
					
					// Get motor 4 position
				    if (!hasGotM4Position){
				        BT.bleService.getMotorPosition("40");
				    }
					try {
					    Thread.sleep(500);
					} catch (Exception e) {
					}
					   
					// A null from the service means that motor has not answered yet, so it is
					// asked again in the next round.
					if (!hasGotM1Position){
						stringM1Position = BT.bleService.getM1Position();
						hasGotM1Position = stringM1Position != null;
					}
					if (!hasGotM2Position){
						stringM2Position = BT.bleService.getM2Position();
					    hasGotM2Position = stringM2Position != null;
					}
					if (!hasGotM3Position){
						stringM3Position = BT.bleService.getM3Position();
					    hasGotM3Position = stringM3Position != null;
					}
					if (!hasGotM4Position){
					    stringM4Position = BT.bleService.getM4Position();
						hasGotM4Position = stringM4Position != null;
					}
							
				    intProcessedCount++;
				}
			 return stringReturnCode;
		 }
	}
}
