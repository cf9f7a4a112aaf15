/*
 * A settings screen for one device, picked out by the address passed in EXTRAS_DEVICE_ADDRESS. Its
 * buttons open the help, about, background and actuator screens. Its toggles store the bed/chair
 * mode in DeviceConfigSource, and the under-bed light and massage motor flags in SysConfigSource.
 * Switching the light or motor off fills listSend with ten identical stop commands, which the
 * sendCMD timer writes through CmdFormater one per run. Before starting one of its own screens the
 * activity sets mEascapeUserLeaveHint, so onUserLeaveHint posts notification 163 only when the
 * user leaves some other way.
 */
package com.pelravel.pmcontrol;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.rentebex.datasource.DeviceConfigSource;
import com.rentebex.datasource.DeviceRuntimeSource;
import com.rentebex.datasource.SysConfigSource;
import com.rentebex.mainservice.CmdFormater;
import com.rentebex.notify.ControlNotificationCenter;
import com.rentebex.xlib.XLog;

import java.util.ArrayList;
import java.util.List;

public class SetActivity extends Activity {
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	public int intResultCode = 0;

	private LinearLayout linearLayoutSet = null;
    private Button buttonBack = null;
    private Button buttonHelp = null;
    private Button buttonAbout = null;
    private Button buttonActuatorDriveDirection = null;
    private Button buttonCheckUpgrade = null;
    private Button buttonChangeBackground = null;
    private Button buttonDeviceCalibration = null;
    private ToggleButton toggleBedChair  = null;
    private ToggleButton toggleUnderBedLight  = null;
    private ToggleButton toggleMassageMotor = null;

	private Toast toast = null;
	private static Handler mHandler = null;
	private String mMacAddr = "";
	
	/**
	 * Static, so every instance shares it. It is set before each startActivity to one of this
	 * app's screens, and cleared in onStart, onResume and onUserLeaveHint.
	 */
	private static boolean mEascapeUserLeaveHint = false;
	
    /**
     * Registered with ControlNotificationCenter at the end of onCreate and removed in onDestroy;
     * it ignores every message it receives.
     */
    private Handler mCtlHandler = new Handler() {
		@Override
		public void handleMessage(Message inputMessage) {
		}
    };	

	/**
	 * Runs on the thread that created the activity, so the toast is shown there. A calibrated
	 * value of -1 means no result has arrived, which is reported as failure.
	 */
	private Handler calibrationResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (BT.bleService.getDeviceCalibrated() != -1)
			{
				toast = Toast.makeText(SetActivity.this, getResources().getString(R.string.calibration_successful), Toast.LENGTH_SHORT);
				toast.show();
			}
			else
			{
				toast = Toast.makeText(SetActivity.this, getResources().getString(R.string.calibration_failed), Toast.LENGTH_SHORT);
				toast.show();
			}
			super.handleMessage(msg);
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.set);

		Intent intent = getIntent();
	    // Each per-device config read and write, and each CmdFormater.write, in this class uses
	    // this address as its key.
	    mMacAddr = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
	    // Only decides whether the calibration button stays visible; see the check after the
	    // long-click listener.
	    int nMemNum = DeviceRuntimeSource.defaultSrc().getIntValue(mMacAddr, "MEM_NUM");
		mHandler = new Handler();

		buttonBack = (Button) findViewById(R.id.buttonBack);
		buttonHelp = (Button) findViewById(R.id.buttonHelp);
		buttonAbout = (Button) findViewById(R.id.buttonAbout);
    	linearLayoutSet = (LinearLayout)findViewById(R.id.linearLayoutSet);
    	buttonChangeBackground  = (Button)findViewById(R.id.buttonChangeBackground);
		buttonDeviceCalibration = (Button)findViewById(R.id.buttonDeviceCalibration);
		buttonCheckUpgrade = (Button)findViewById(R.id.buttonCheckUpgrade);
		
		
		buttonBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});

		buttonHelp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mEascapeUserLeaveHint = true;
				Intent intent = new Intent(SetActivity.this, HelpActivity.class);
				startActivity(intent);
			}
		});

		buttonAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEascapeUserLeaveHint = true;
				Intent intent = new Intent(SetActivity.this, AboutActivity.class);
				intent.putExtra(EXTRAS_DEVICE_ADDRESS, mMacAddr);
				startActivity(intent);
			}
		});

        buttonChangeBackground.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mEascapeUserLeaveHint = true;
				Intent intent = new Intent(SetActivity.this, ChangeBackgroundActivity.class);
		        startActivity(intent);
			}
		});

        // The dialog opens only on a long press. Returning false reports the long press as not
        // consumed.
        buttonDeviceCalibration.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				CustomDialog.Builder customBuilder = new CustomDialog.Builder(SetActivity.this);
				customBuilder.setTitle(R.string.warning);
				customBuilder.setMessage(R.string.calibration_warning_content);
				customBuilder.setNegativeButton(R.string.cancel, null);
				DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// isStillRunning is set only while the request is written: no result polling
						// runs here (DeviceListActivity shows the device's answer), so every
						// confirmation sends a request.
						if (!isStillRunning)
						{
							isStillRunning = true;
							toast = Toast.makeText(SetActivity.this, getResources().getString(R.string.calibrating_device), Toast.LENGTH_SHORT);
							toast.show();

							doCalibration();
							isStillRunning = false;
						}
			            dialog.dismiss();
					}
				};
				customBuilder.setPositiveButton(R.string.calibration, confirmListener);
				customBuilder.create().show();
				return false;
			}
		});
        
        // A device with a MEM_NUM of zero or less gets no calibration entry at all.
        if (nMemNum <= 0)
        {
        	buttonDeviceCalibration.setVisibility(View.GONE);
        }

        // No request is made here: the handler only shows the server-connection-failed message.
        buttonCheckUpgrade.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(SetActivity.this,getResources().getString(R.string.connect_to_server_failed), Toast.LENGTH_LONG).show();
			}
		});

		toggleBedChair      = (ToggleButton)findViewById(R.id.toggleButtonBedChair);
		toggleUnderBedLight = (ToggleButton)findViewById(R.id.toggleButtonUnderBedLight);
		toggleMassageMotor  = (ToggleButton)findViewById(R.id.toggleButtonMassageMotor);
		buttonActuatorDriveDirection = (Button) findViewById(R.id.buttonActuatorDriveDirection);

		DeviceConfigSource devSrc = DeviceConfigSource.defaultSrc(this);
        // A value of 0 or 1 selects the bed layout, and 2 selects the chair layout;
        // refreshLayoutSelection leaves the views alone for any other value.
        int nBedOrChair = devSrc.getIntValueWithKey("PELRAVEL_CONFIG_KEYNAME_ENTRY", mMacAddr);
        refreshLayoutSelection(nBedOrChair);
        toggleBedChair.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DeviceConfigSource devSrc = DeviceConfigSource.defaultSrc(SetActivity.this);
				int nBedOrChair = devSrc.getIntValueWithKey("PELRAVEL_CONFIG_KEYNAME_ENTRY", mMacAddr);
				// The toggle flips between the two layouts: a stored 0 or 1 becomes 2, and any
				// other value, including 2, becomes 1.
				if (nBedOrChair == 0 || 
					1 == nBedOrChair){
					nBedOrChair = 2;
				}
				else{
					nBedOrChair = 1;
				}
				devSrc.setValueWithKey("PELRAVEL_CONFIG_KEYNAME_ENTRY", String.format("%d", nBedOrChair), mMacAddr);
		        refreshLayoutSelection(nBedOrChair);
			}
		});

        boolean on = SysConfigSource.defaultSrc(this).getBooleanValueWithKey("UNDER_BED_LIGHT_ONOFF");
        toggleUnderBedLight.setChecked(on);
        toggleUnderBedLight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SysConfigSource sysSrc = SysConfigSource.defaultSrc(SetActivity.this);
				// The stored flag, not the widget state, decides the new value; the widget is then
				// set to match, so the screen and storage cannot drift apart.
				boolean on = sysSrc.getBooleanValueWithKey("UNDER_BED_LIGHT_ONOFF");
				if (!on){
					on = true;
				}
				else{
					on = false;
				}
				sysSrc.setValueWithKey("UNDER_BED_LIGHT_ONOFF", on?"1":"0");
				toggleUnderBedLight.setChecked(on);
				// Only switching off sends commands. Switching on just records the flag.
				if (!on){
					// 关闭灯关
					sendTurnOffLight(10);
				}
			}
		});
        

        on = SysConfigSource.defaultSrc(this).getBooleanValueWithKey("MASSAGE_MOTO_ONOFF");
        toggleMassageMotor.setChecked(on);
        toggleMassageMotor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SysConfigSource sysSrc = SysConfigSource.defaultSrc(SetActivity.this);
				// The toggle works like the light toggle: it reads the stored flag, inverts it,
				// saves it as "1"/"0" and mirrors it on the widget.
				boolean on = sysSrc.getBooleanValueWithKey("MASSAGE_MOTO_ONOFF");
				if (!on){
					on = true;
				}
				else{
					on = false;
				}
				sysSrc.setValueWithKey("MASSAGE_MOTO_ONOFF", on?"1":"0");
				toggleMassageMotor.setChecked(on);
				if (!on){
					// 关马达
					sendTurnOffMoto(10);
				}
			}
		});

        buttonActuatorDriveDirection.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CustomDialog.Builder customBuilder = new CustomDialog.Builder(SetActivity.this);
				customBuilder.setTitle(R.string.warning);
				customBuilder.setMessage(R.string.actuator_warning_content);
				customBuilder.setNegativeButton(R.string.cancel, null);
				DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The escape flag is set first so that leaving for ActuatorActivity does
						// not trigger the notification in onUserLeaveHint. Any pending toast is
						// cancelled so that it does not stay over the next screen.
						mEascapeUserLeaveHint = true;
						Intent intent = new Intent(SetActivity.this, ActuatorActivity.class);
						intent.putExtra(EXTRAS_DEVICE_ADDRESS, mMacAddr);
						if (toast != null)
						{
							toast.cancel();
						}
						startActivity(intent);
			            dialog.dismiss();
					}
				};
				customBuilder.setPositiveButton(R.string.change_direction, confirmListener);
				customBuilder.create().show();
			}
		});
        
		// Must be matched by removeObserver in onDestroy.
		ControlNotificationCenter.defaultCenter().addObserver(this, mCtlHandler);

	}

	/**
	 * These three fields are shared by runnableDeviceCalibration, GetDeviceCalibrationTask and the
	 * calibration dialog. isStillRunning blocks a second confirmation while a request is being
	 * written.
	 */
	private boolean hasGotDeviceCalibration = false;
	private int intProcessedCount = 0;
	private boolean isStillRunning = false;

	/**
	 * The method resets the result to -1 and sends deviceCalibration twice, each after a 100 ms
	 * pause. It then polls every 500 ms until a result appears or the count passes 240, which is
	 * at most 241 polls, about 120.5 s. Finally it posts to calibrationResultHandler.
	 */
	private void runnableDeviceCalibration(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				{
					intProcessedCount = 0;
					hasGotDeviceCalibration = false;
					// The result is cleared before sending, so that a value left over from an
					// earlier calibration is not taken as the new answer.
					BT.bleService.setDeviceCalibrated(-1);
					
					for (int i =0; i < 2; ++i)
					{
						try {
							Thread.sleep(100);
						} catch (Exception e) {
							e.printStackTrace();
						}
				        BT.bleService.deviceCalibration();
					}

					while (!hasGotDeviceCalibration && intProcessedCount <= 240) {
						try
						{
							Thread.sleep(500);
						}
						catch (Exception e)
						{
						}
						hasGotDeviceCalibration = BT.bleService.getDeviceCalibrated() != -1;
						intProcessedCount++;
					}
					// The result is read again in calibrationResultHandler, on the thread that created it, so the
					// toast is shown there and not on this worker thread.
					calibrationResultHandler.sendMessage(calibrationResultHandler.obtainMessage());
					isStillRunning = false;
				}
			}
		}).start();
	}
	
	/**
	 * The background is reloaded on every resume, so a change made in ChangeBackgroundActivity
	 * shows as soon as the user returns. Without a stored drawable the default background is used.
	 */
	@Override
	protected void onResume() {
		mEascapeUserLeaveHint = false;
		super.onResume();

		SysConfigSource sysSrc = SysConfigSource.defaultSrc(this);
		Drawable dr = sysSrc.getBackgroundDrawable();
		if (null != dr)
		{
			linearLayoutSet.setBackground(dr);  
		}
		else
		{
			linearLayoutSet.setBackgroundResource(R.drawable.freectrl_background);
		}
	}

	@Override
	protected void onStart() {
		mEascapeUserLeaveHint = false;
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		ControlNotificationCenter.defaultCenter().removeObserver(this);
		super.onDestroy();  
		System.gc();
	}
	
	/**
	 * The hint arrives when the user leaves the screen, for example with Home. The flag is cleared
	 * afterwards, so the next departure is judged afresh.
	 */
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		if (!mEascapeUserLeaveHint)
		{
			ControlNotificationCenter.defaultCenter().notify(163);	
		}
		mEascapeUserLeaveHint = false;
		Log.v("home", "onUserLeaveHint");
	}
	
    /**
     * The task sends one calibration request after 100 ms and then polls once a second. It returns
     * "-1" once the count exceeds 120, which is 121 polls, about 121 s. Otherwise it returns "0"
     * as soon as the device reports a value other than -1.
     */
    class GetDeviceCalibrationTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String stringResultCode) {
			// onPostExecute runs on the UI thread, so the result toast and the clearing of
			// isStillRunning happen there.
			if (stringResultCode.equals("0"))
			{
				toast = Toast.makeText(SetActivity.this, getResources().getString(R.string.calibration_successful), Toast.LENGTH_SHORT);
				toast.show();
			}
			else
			{
				toast = Toast.makeText(SetActivity.this, getResources().getString(R.string.calibration_failed), Toast.LENGTH_SHORT);
				toast.show();
			}
			isStillRunning = false;
			super.onPostExecute(stringResultCode);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected String doInBackground(Integer... params) {
			String stringReturnCode = "0";
			intProcessedCount = 0;
			hasGotDeviceCalibration = false;
			BT.bleService.setDeviceCalibrated(-1);
			for (int i=0; i < 1; ++i)
			{
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
		        BT.bleService.deviceCalibration();
			}
			while (!hasGotDeviceCalibration) {
				if (intProcessedCount > 2 * 60){
					stringReturnCode = "-1";
					break;
				}
				// Progress is published from the second pass of the loop onward; the first pass
				// publishes nothing.
				if (intProcessedCount > 0){
					publishProgress(50);
				}
				Log.i("TMD", "intCount:" + intProcessedCount);
				try
				{
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
				}
				hasGotDeviceCalibration = BT.bleService.getDeviceCalibrated() != -1;
				intProcessedCount++;
			}
			return stringReturnCode;
		}
    	
    }
    
	/**
	 * Selection 0 or 1 shows the light and motor frames and unchecks the bed/chair toggle.
	 * Selection 2 hides both frames and checks it. Any other value changes nothing.
	 */
	private void refreshLayoutSelection(int nSelection){
		FrameLayout flUnderBedLight = (FrameLayout)findViewById(R.id.frameLayoutUnderBedLight);
		FrameLayout flMassageMotor = (FrameLayout)findViewById(R.id.frameLayoutMassageMotor);
		if (nSelection == 0 ||
			1 == nSelection){
			flUnderBedLight.setVisibility(View.VISIBLE);
			flMassageMotor.setVisibility(View.VISIBLE);
	        toggleBedChair.setChecked(false);
	        XLog.v("set", "selection:" + nSelection);
		}
		else if (2 == nSelection){
			flUnderBedLight.setVisibility(View.GONE);
			flMassageMotor.setVisibility(View.GONE);
	        toggleBedChair.setChecked(true);
	        XLog.v("set", "selection:" + nSelection);
		}
	}
	
	/**
	 * Each timer run writes the next queued command and advances ListSendIndex. Once the index
	 * reaches the list size, the timer stops itself, so an empty list stops on the first run.
	 */
	private MTimer sendCMD = new MTimer(60, new Runnable() {

		@Override
		public void run() {
			if (ListSendIndex < listSend.size())
			{
				// The cast is needed because listSend holds Object.
				byte[] data = (byte[])listSend.get(ListSendIndex++);
				CmdFormater.write(mMacAddr, data);
			}
			else{
				sendCMD.stop();
			}
		}
	});	
	private List<Object> listSend = new ArrayList<Object>();
	int ListSendIndex = 0;
	
	/**
	 * A new call clears the queue and resets the index before restarting the timer, so it replaces
	 * any commands still waiting. With nCount 10, ten stop commands are queued.
	 */
	private void sendTurnOffMoto(int nCount){
		ListSendIndex = 0;
		listSend.clear();
		while (nCount-- > 0){
			turnOffMoto();
		}
		sendCMD.restart();
	}
	
	private void turnOffMoto(){
        byte[] command = {
        		0, 
        		0, 
        		0,
        		0, 
        		0};
        command[0] = CmdFormater.kPelravelCmd_StopMoto;
		// Each queued entry is a separate clone, so the queue never shares one array between
		// entries.
		listSend.add(command.clone());
	}
	
	private void sendTurnOffLight(int nCount){
		ListSendIndex = 0;
		listSend.clear();
		while (nCount-- > 0){
			turnOffLight();
		}
		sendCMD.restart();
	}
	
	private void turnOffLight(){
        byte[] command = {
        		0, 
        		0, 
        		0,
        		0, 
        		0};
        command[0] = CmdFormater.kPelravelCmd_StopLight;
		listSend.add(command.clone());
	}
	
	/**
	 * The command is five bytes. Byte 0 is 5, and bytes 1 to 4 hold the reverse flags for motors 1
	 * to 4. For example, with motors 1 and 3 reversed the device receives {5, 1, 0, 1, 0}. The
	 * command is written once, directly, without going through the timer queue.
	 */
	private void doCalibration(){
        byte[] command = {
        		0, 
        		0, 
        		0,
        		0, 
        		0};
        command[0] = 5;
		DeviceConfigSource devSrc = DeviceConfigSource.defaultSrc(this);
		for (int n = 0; n < 4; ++n){
			boolean on = devSrc.getBooleanValueWithKey(String.format("PELRAVEL_CONFIG_KEYNAME_MOTO_%d_REVERSE", n+1), mMacAddr);
			command[n + 1] = (byte) (on?1:0);
		}
		CmdFormater.write(mMacAddr, command);
	}
}
