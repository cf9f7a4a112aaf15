/*
 * Sends characteristic writes one at a time. Write_Now appends a characteristic and its bytes to
 * two parallel queues. writeNext takes the head pair only while no write is in flight.
 * onWriteResult, called on each write result, clears the in-flight flag and sends the next. The
 * queues stay aligned because they are added to and removed from together under the object lock.
 * If writeCharacteristic refuses a value, that value is dropped and the flag cleared, and the
 * queue resumes on the next Write_Now or onWriteResult.
 */
package com.rentebex.xbluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import com.rentebex.xlib.XData;
import com.rentebex.xlib.XLog;

import java.util.LinkedList;

/**
 * Wraps a BluetoothGatt and writes one value at a time: while a write is in flight, further data
 * waits, and each write result sends the next.
 */
public class XBluetoothGatt {
	private final static String TAG = XBluetoothGatt.class.getSimpleName();

	private final BluetoothGatt gatt;
	private int connectionState = BluetoothProfile.STATE_DISCONNECTED;
	private final LinkedList<BluetoothGattCharacteristic> waitingCharacteristics = new LinkedList<BluetoothGattCharacteristic>();
	private final LinkedList<byte[]> waitingData = new LinkedList<byte[]>();
	private boolean writing = false;
	private long writeStartTime = 0;

	public XBluetoothGatt(BluetoothGatt gatt) {
		this.gatt = gatt;
	}

	public BluetoothGatt getGatt() {
		return gatt;
	}

	public int getConnectionState() {
		return connectionState;
	}

	public void setConnectionState(int state) {
		connectionState = state;
	}

	public void Write_Now(BluetoothGattCharacteristic characteristic, XData data) {
		// Empty data is never queued.
		if (data.length() == 0) {
			return;
		}
		synchronized (this) {
			waitingCharacteristics.add(characteristic);
			waitingData.add(data.data());
		}
		writeNext();
	}

	// a null characteristic with status 0 only nudges the queue
	public void onWriteResult(BluetoothGattCharacteristic characteristic, int status) {
		synchronized (this) {
			// A nudge while a real write is in flight is ignored. Otherwise it is handled like a
			// result.
			if (characteristic == null && writing) {
				return;
			}
			// status is not inspected, so a failed write result still advances the queue.
			writing = false;
		}
		writeNext();
	}

	/**
	 * Only queued values go. A write already in flight still ends through its result.
	 */
	public void clearAll() {
		synchronized (this) {
			waitingCharacteristics.clear();
			waitingData.clear();
		}
	}

	public void doSpeedTestOnWriteOver() {
		XLog.v(TAG, "write took " + (System.currentTimeMillis() - writeStartTime) + "ms");
	}

	private void writeNext() {
		BluetoothGattCharacteristic characteristic;
		byte[] value;
		synchronized (this) {
			if (writing || waitingData.isEmpty()) {
				return;
			}
			characteristic = waitingCharacteristics.removeFirst();
			value = waitingData.removeFirst();
			// marked before the write: the result may arrive inside writeCharacteristic
			writing = true;
			writeStartTime = System.currentTimeMillis();
		}
		// Called outside the lock, so a result delivered on another thread can take the lock.
		characteristic.setValue(value);
		if (!gatt.writeCharacteristic(characteristic)) {
			XLog.e(TAG, "writeCharacteristic failed");
			synchronized (this) {
				// The refused value is discarded, not retried.
				writing = false;
			}
		}
	}
}
