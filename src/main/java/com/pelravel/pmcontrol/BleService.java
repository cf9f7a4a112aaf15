/*
 * Sends five-byte command frames to the device at index 0 of DeviceRuntimeSource and records the
 * values carried by its replies. Each public command joins a two-hex-digit code and eight hex
 * digits of data. send() parses that text into bytes and hands the frame to CmdFormater.write.
 * Replies come later, as notification 1012 on ConnectionNotificationCenter, to replyHandler, which
 * the constructor subscribes. The handler decodes them into the version, count, calibration and
 * position fields that the getters return. A getter read before its reply arrives returns the
 * earlier or initial value (null, 0 or -1).
 */
package com.pelravel.pmcontrol;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentebex.datasource.DeviceRuntimeSource;
import com.rentebex.datasource.NewDeviceSource;
import com.rentebex.datasource.SysConfigSource;
import com.rentebex.mainservice.CmdFormater;
import com.rentebex.notify.ConnectionNotificationCenter;
import com.rentebex.notify.ControlNotificationCenter;

import java.util.HashMap;
import java.util.Map;

/**
 * Command interface to the connected device for BT.bleService: writes CmdFormater frames to the
 * device in DeviceRuntimeSource and keeps the values of its replies (notification 1012).
 */
public class BleService {
	private final Context context;
	private boolean scanning = false;
	private boolean quering = false;
	private String hardwareVersion = null;
	private String softwareVersion = null;
	private int typeAMotorCount = 0;
	/**
	 * Stays -1 until a CalibrationOK reply sets it to 1. setDeviceCalibrated can set it back.
	 */
	private int deviceCalibrated = -1;
	/**
	 * Slots 0 to 3 hold replies to commands 0x10, 0x20, 0x30 and 0x40. Each slot stays null until
	 * a reply or a setter fills it.
	 */
	private final String[] motorPositions = new String[4];
	/**
	 * dw and dh are only held until setDrawableBackground passes them on.
	 */
	private int dw = 0;
	private int dh = 0;
	private String backgroundPath = "";

	/**
	 * Bound to the main looper, so the reply fields are written on the main thread.
	 */
	private final Handler replyHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			byte[] data = msg.getData().getByteArray("data");
			// Skips other notifications and frames without a "data" byte array or shorter than
			// five bytes, since value reads bytes 1 to 4.
			if (msg.what != 1012 || data == null || data.length < 5) {
				return;
			}
			// A Byte formatted with %x is printed unsigned. For example, bytes 0x00, 0x01, 0xe2,
			// 0x40 give "0001e240".
			String value = String.format("%02x%02x%02x%02x", data[1], data[2], data[3], data[4]);
			// Masked so the command reads as 0 to 255 rather than as a negative byte.
			int cmd = data[0] & 0xff;
			if (cmd == CmdFormater.kPelravelCmd_HWVersion) {
				hardwareVersion = value;
			} else if (cmd == CmdFormater.kPelravelCmd_SWVersion) {
				softwareVersion = value;
			} else if (cmd == CmdFormater.kPelravelCmd_KeyNumber) {
				// Integer halving of the first data byte, for example 7 gives 3.
				typeAMotorCount = (data[1] & 0xff) / 2;
			} else if (cmd == CmdFormater.kPelravelCmd_CalibrationOK) {
				deviceCalibrated = 1;
			} else if ((cmd & 0x0f) == 0 && cmd >= 0x10 && cmd <= 0x40) {
				// For example, 0x30 gives index 0x30 / 0x10 - 1 = 2, which getM3Position reads.
				motorPositions[cmd / 0x10 - 1] = value;
			}
		}
	};

	public BleService(Context context) {
		this.context = context;
		// This instance is the owner key. Adding it again would replace its handler.
		ConnectionNotificationCenter.defaultCenter().addObserver(this, replyHandler);
	}

	// "12" -> {0x12, 0, 0, 0, 0}
	public void runMotor(String code) {
		send(code, "00000000");
	}

	// "11", "0001e240" -> {0x11, 0x00, 0x01, 0xe2, 0x40}
	public void setMotorPosition(String code, String position) {
		send(code, position);
	}

	/**
	 * The position comes back through replyHandler into motorPositions, not as a return value.
	 */
	public void getMotorPosition(String code) {
		send(code, "00000000");
	}

	/**
	 * The reply sets hardwareVersion, which getHardwareVersion then returns.
	 */
	public void queryHardwareVersion() {
		send("00", "00000000");
	}

	public void querySoftwareVersion() {
		send("01", "00000000");
	}

	public void queryKeyAndMemoryCount() {
		send("02", "00000000");
	}

	public void deviceCalibration() {
		send("05", "00000000");
	}

	/**
	 * code must be two hex digits and data eight, or substring or parseInt throws. Pairs above 7f
	 * keep their bit pattern through the byte cast.
	 */
	private void send(String code, String data) {
		String hex = code + data;
		byte[] frame = new byte[5];
		for (int n = 0; n < 5; n++) {
			frame[n] = (byte) Integer.parseInt(hex.substring(n * 2, n * 2 + 2), 16);
		}
		// Always addresses the first item of DeviceRuntimeSource, whatever devices are listed.
		CmdFormater.write(DeviceRuntimeSource.defaultSrc().itemUUIDAtIndex(0), frame);
	}

	public void scanLeDevice(boolean enable) {
		scanning = enable;
		// Notification 160 with arg1 1 to start and 0 to stop. scanning only mirrors the last
		// request made.
		ControlNotificationCenter.defaultCenter().notify(160, enable ? 1 : 0, 0);
	}

	public boolean isScanning() {
		return scanning;
	}

	public void setQuering(boolean quering) {
		this.quering = quering;
	}

	/**
	 * A new address-to-name map on each call, in no set order. A name is null where
	 * NewDeviceSource has none.
	 */
	public Map<String, String> getDeviceList() {
		NewDeviceSource newSrc = NewDeviceSource.defaultSrc();
		HashMap<String, String> devices = new HashMap<String, String>();
		for (int i = 0; i < newSrc.count(); i++) {
			String address = newSrc.itemAtIndex(i);
			devices.put(address, newSrc.itemNameFor(address));
		}
		return devices;
	}

	public String getHardwareVersion() {
		return hardwareVersion;
	}

	public String getSoftwareVersion() {
		return softwareVersion;
	}

	public int getTypeAMotorCount() {
		return typeAMotorCount;
	}

	public int getTypeBMotorCount() {
		return 0;
	}

	public int getDeviceCalibrated() {
		return deviceCalibrated;
	}

	public void setDeviceCalibrated(int value) {
		deviceCalibrated = value;
	}

	public String getM1Position() {
		return motorPositions[0];
	}

	public String getM2Position() {
		return motorPositions[1];
	}

	public String getM3Position() {
		return motorPositions[2];
	}

	public String getM4Position() {
		return motorPositions[3];
	}

	public void setM1Position(String position) {
		motorPositions[0] = position;
	}

	public void setM2Position(String position) {
		motorPositions[1] = position;
	}

	public void setM3Position(String position) {
		motorPositions[2] = position;
	}

	public void setM4Position(String position) {
		motorPositions[3] = position;
	}

	public void setDW(int width) {
		dw = width;
	}

	public void setDH(int height) {
		dh = height;
	}

	public String getBackgroundPath() {
		return backgroundPath;
	}

	public void setBackgroundPath(String path) {
		backgroundPath = path;
	}

	public void setDrawableBackground() {
		// SysConfigSource decodes and scales the picture at once. Nothing is stored in the
		// database until its save() runs.
		SysConfigSource.defaultSrc(context).setBackgroundDraw(context, dw, dh, backgroundPath);
	}
}
