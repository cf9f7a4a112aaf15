/*
 * Lets the user flip the reverse setting of each of four motors for the device whose address comes
 * in the intent extra. DeviceConfigSource stores each setting as "1" or "0" under a per-motor key
 * and the device address. onCreate loads the stored values into four ToggleButtons. Each click
 * inverts the stored value, writes it back and resyncs its button. The background is reapplied on
 * every resume. The connection observer is added in onCreate and removed in onDestroy. A leave
 * hint posts code 163 unless the static escape flag is set.
 */
package com.pelravel.pmcontrol;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.rentebex.datasource.DeviceConfigSource;
import com.rentebex.datasource.SysConfigSource;
import com.rentebex.notify.ConnectionNotificationCenter;
import com.rentebex.notify.ControlNotificationCenter;

public class ActuatorActivity extends Activity {
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	private String mMacAddr = "";
	private static boolean mEascapeUserLeaveHint = false;
	
	private Button buttonBack;
	private ToggleButton toggleActuator1, toggleActuator2, toggleActuator3, toggleActuator4;
	private LinearLayout linearLayoutSet;
	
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
		
        setContentView(R.layout.actuator_activity);
        // Every config read and write below is scoped to this address.
        mMacAddr = getIntent().getStringExtra(EXTRAS_DEVICE_ADDRESS);
		linearLayoutSet = (LinearLayout)findViewById(R.id.linearLayoutSet);
		buttonBack = (Button)findViewById(R.id.buttonBack);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		toggleActuator1 = (ToggleButton)findViewById(R.id.toggleButtonActuator1);
		toggleActuator2 = (ToggleButton)findViewById(R.id.toggleButtonActuator2);
		toggleActuator3 = (ToggleButton)findViewById(R.id.toggleButtonActuator3);
		toggleActuator4 = (ToggleButton)findViewById(R.id.toggleButtonActuator4);
		
		DeviceConfigSource devSrc = DeviceConfigSource.defaultSrc(this);
		
		// The initial checked state comes from storage, so the screen shows what was saved before
		// rather than the layout's default.
		boolean on = devSrc.getBooleanValueWithKey("PELRAVEL_CONFIG_KEYNAME_MOTO_1_REVERSE", mMacAddr);
		toggleActuator1.setChecked(on);
		
		on = devSrc.getBooleanValueWithKey("PELRAVEL_CONFIG_KEYNAME_MOTO_2_REVERSE", mMacAddr);
		toggleActuator2.setChecked(on);
		
		on = devSrc.getBooleanValueWithKey("PELRAVEL_CONFIG_KEYNAME_MOTO_3_REVERSE", mMacAddr);
		toggleActuator3.setChecked(on);
		
		on = devSrc.getBooleanValueWithKey("PELRAVEL_CONFIG_KEYNAME_MOTO_4_REVERSE", mMacAddr);
		toggleActuator4.setChecked(on);
		
		toggleActuator1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceConfigSource devSrc = DeviceConfigSource.defaultSrc(ActuatorActivity.this);
				
				// The new value comes from the stored setting, not from the button. Storage is the
				// source of truth. For example, stored "0" gives false, which is inverted to true,
				// "1" is written and the button is checked.
				boolean on = devSrc.getBooleanValueWithKey("PELRAVEL_CONFIG_KEYNAME_MOTO_1_REVERSE", mMacAddr);
				on = !on;
				devSrc.setValueWithKey("PELRAVEL_CONFIG_KEYNAME_MOTO_1_REVERSE", (on ? "1": "0"), mMacAddr);
				
				// ToggleButton flips its own state before this listener runs. Setting it
				// explicitly makes the button match what was just written, even if storage and
				// button disagreed.
				toggleActuator1.setChecked(on);
			}
		});
		
		// Same read, invert, write and resync as motor 1, using the motor 2 key.
		toggleActuator2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceConfigSource devSrc = DeviceConfigSource.defaultSrc(ActuatorActivity.this);
				
				boolean on = devSrc.getBooleanValueWithKey("PELRAVEL_CONFIG_KEYNAME_MOTO_2_REVERSE", mMacAddr);
				on = !on;
				devSrc.setValueWithKey("PELRAVEL_CONFIG_KEYNAME_MOTO_2_REVERSE", (on ? "1": "0"), mMacAddr);
				
				toggleActuator2.setChecked(on);
			}
		});
		
		// Same as above for the motor 3 key.
		toggleActuator3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceConfigSource devSrc = DeviceConfigSource.defaultSrc(ActuatorActivity.this);
				
				boolean on = devSrc.getBooleanValueWithKey("PELRAVEL_CONFIG_KEYNAME_MOTO_3_REVERSE", mMacAddr);
				on = !on;
				devSrc.setValueWithKey("PELRAVEL_CONFIG_KEYNAME_MOTO_3_REVERSE", (on ? "1": "0"), mMacAddr);
				
				toggleActuator3.setChecked(on);
			}
		});
		
		// Same as above for the motor 4 key.
		toggleActuator4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceConfigSource devSrc = DeviceConfigSource.defaultSrc(ActuatorActivity.this);
				
				boolean on = devSrc.getBooleanValueWithKey("PELRAVEL_CONFIG_KEYNAME_MOTO_4_REVERSE", mMacAddr);
				on = !on;
				devSrc.setValueWithKey("PELRAVEL_CONFIG_KEYNAME_MOTO_4_REVERSE", (on ? "1": "0"), mMacAddr);
				
				toggleActuator4.setChecked(on);
			}
		});
		
        ConnectionNotificationCenter.defaultCenter().addObserver(this, mConnHandler);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	
        SysConfigSource sysSrc = SysConfigSource.defaultSrc(this);
        Drawable dr = sysSrc.getBackgroundDrawable();
        if(dr != null) {
        	// A configured background drawable takes precedence. Without one, the packaged default
        	// resource is used.
        	linearLayoutSet.setBackground(dr);
        } else {
        	linearLayoutSet.setBackgroundResource(R.drawable.freectrl_background);
        }
	}
	
	@Override
	protected void onDestroy() {
        // This undoes the onCreate registration, so the notification center stops holding this
        // activity once it is destroyed.
        ConnectionNotificationCenter.defaultCenter().removeObserver(this);
		super.onDestroy();
	}
	
    @Override  
    protected void onUserLeaveHint()  
    {  
        super.onUserLeaveHint();  
        // The flag is static, and it is cleared after every hint, so it suppresses at most one
        // notification.
        if(!mEascapeUserLeaveHint)  
        {  
            ControlNotificationCenter.defaultCenter().notify(163);
        }  
        mEascapeUserLeaveHint = false;
        Log.v("home", "onUserLeaveHint");  
    } 
}
