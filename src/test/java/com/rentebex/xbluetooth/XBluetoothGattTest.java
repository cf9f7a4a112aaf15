package com.rentebex.xbluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.rentebex.xlib.XData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * XBluetoothGatt's write queue over a Robolectric BluetoothGatt: waiting data goes out in order,
 * one value per write result.
 */
@RunWith(RobolectricTestRunner.class)
public class XBluetoothGattTest {

	private static XData data(int... bytes) {
		byte[] b = new byte[bytes.length];
		for (int n = 0; n < bytes.length; n++) {
			b[n] = (byte) bytes[n];
		}
		return new XData(b, 0, b.length);
	}

	@Test
	public void writesWaitingDataInOrderOnePerResult() {
		final List<Integer> written = new ArrayList<Integer>();
		BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
		// the write results are left to the test: the callback only records each value written
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				written.add(c.getValue()[0] & 0xff);
			}
		});
		BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(UUID.randomUUID(),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(serial);

		XBluetoothGatt xgatt = new XBluetoothGatt(gatt);
		xgatt.Write_Now(serial, data());
		xgatt.Write_Now(serial, data(1, 0));
		xgatt.Write_Now(serial, data(2, 0));
		xgatt.Write_Now(serial, data(3, 0));
		assertEquals(List.of(1), written);
		// a nudge while a write is in flight sends nothing
		xgatt.onWriteResult(null, 0);
		assertEquals(List.of(1), written);
		xgatt.onWriteResult(serial, BluetoothGatt.GATT_SUCCESS);
		assertEquals(List.of(1, 2), written);
		xgatt.onWriteResult(serial, BluetoothGatt.GATT_SUCCESS);
		xgatt.onWriteResult(serial, BluetoothGatt.GATT_SUCCESS);
		assertEquals(List.of(1, 2, 3), written);

		// clearAll drops what waits, not what is in flight
		xgatt.Write_Now(serial, data(4));
		xgatt.Write_Now(serial, data(5));
		xgatt.clearAll();
		xgatt.onWriteResult(serial, BluetoothGatt.GATT_SUCCESS);
		assertEquals(List.of(1, 2, 3, 4), written);
	}
}
