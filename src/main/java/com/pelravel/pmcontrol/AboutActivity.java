/*
 * Shows the hardware and software version of the device whose address arrives in the intent extra,
 * and offers a back button and a button that opens a web page. onCreate reads both version strings
 * from DeviceRuntimeSource, builds the label, wires the buttons and registers mConnHandler with
 * ConnectionNotificationCenter. onDestroy removes that registration. onResume reapplies the
 * configured background each time the screen returns. When the user leaves through a leave hint,
 * it posts code 163 to ControlNotificationCenter.
 */
package com.pelravel.pmcontrol;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentebex.datasource.DeviceRuntimeSource;
import com.rentebex.datasource.SysConfigSource;
import com.rentebex.notify.ConnectionNotificationCenter;
import com.rentebex.notify.ControlNotificationCenter;

public class AboutActivity extends Activity {
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	private String mMacAddr = "";
	private static boolean mEascapeUserLeaveHint = false;
	
	private TextView textViewAboutSoftAndHardwareVersion;
	private RelativeLayout relativeLayoutAbout;
	private Button buttonBack;
	
	private Handler mConnHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        
        DeviceRuntimeSource runtimeSrc = DeviceRuntimeSource.defaultSrc();
        mMacAddr = getIntent().getStringExtra(EXTRAS_DEVICE_ADDRESS);
        
        // Both versions are looked up by the same device address under the keys "HW" and "SW".
        String hwStr = runtimeSrc.getValue(mMacAddr, "HW");
        String swStr = runtimeSrc.getValue(mMacAddr, "SW");
        // A null or empty value falls back to "1.0". For example, HW "2.1" with an empty SW shows
        // "<about message> <hardware label>2.1/<software label>1.0".
        if (hwStr == null || hwStr.length() == 0) {hwStr = "1.0";}
        if (swStr == null || swStr.length() == 0) {swStr = "1.0";}
        
        textViewAboutSoftAndHardwareVersion = (TextView)findViewById(R.id.textViewAboutSoftAndHardwareVersion);
        textViewAboutSoftAndHardwareVersion.setText(getResources().getString(R.string.about_firmware_message) + " " + getResources().getString(R.string.hardware_version) + hwStr + "/" + getResources().getString(R.string.software_version) + swStr);
        
		relativeLayoutAbout = (RelativeLayout)findViewById(R.id.relativeLayoutAbout);
		
		buttonBack = (Button)findViewById(R.id.buttonBack);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Button buttonPmWeb = (Button)findViewById(R.id.about_pm_web);
		buttonPmWeb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        Uri uri = Uri.parse("http://www.furniture-vendor.example");  
		        // An ACTION_VIEW intent with the parsed URI lets the system pick an app to display
		        // the page.
		        startActivity(new Intent(Intent.ACTION_VIEW, uri)); 
			}
		});
		
        // The observer is keyed by this activity, which is what removeObserver in onDestroy uses
        // to undo it.
        ConnectionNotificationCenter.defaultCenter().addObserver(this, mConnHandler);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	
        SysConfigSource sysSrc = SysConfigSource.defaultSrc(this);
        // This runs in onResume rather than onCreate, so a background changed on another screen
        // appears when the user comes back. A null drawable means the packaged default background
        // is used.
        Drawable dr = sysSrc.getBackgroundDrawable();
        if(dr != null) {
        	relativeLayoutAbout.setBackground(dr);
        } else {
        	relativeLayoutAbout.setBackgroundResource(R.drawable.freectrl_background);
        }
	}
	@Override
	protected void onDestroy() {
        ConnectionNotificationCenter.defaultCenter().removeObserver(this);
		super.onDestroy();
	}
	
    @Override  
    protected void onUserLeaveHint()  
    {  
        super.onUserLeaveHint();  
        // mEascapeUserLeaveHint is static, so it is shared by every instance of this class. It is
        // reset to false after each hint, so it can suppress at most the next notification.
        if(!mEascapeUserLeaveHint)  
        {  
            ControlNotificationCenter.defaultCenter().notify(163);
        }  
        mEascapeUserLeaveHint = false;
        Log.v("home", "onUserLeaveHint");  
    } 
}
