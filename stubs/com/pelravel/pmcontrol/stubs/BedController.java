package com.pelravel.pmcontrol.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.pelravel.pmcontrol.Tea;
import com.rentebex.uuid.CharacteristicUUID;
import com.rentebex.uuid.ServiceUUID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the bed controller, a BLE device, played over Robolectric's Bluetooth shadows. It
 * advertises under a name holding "pelravel", offers the 0xFFE0 serial service, reads each frame
 * the app writes (0xdd, 8 TEA-encrypted bytes, checksum) and answers with frames built the same
 * way, one per notification, once the app has turned notifications on in the client configuration
 * descriptor. It keeps its motors' positions, which key frames move and set-position frames
 * set, and the commands it got. While it is off, a connect waits as it does
 * for an absent device: switching on completes it, and after the phone's connect timeout it fails.
 */
public class BedController {
	public static final int STEP = 10;

	private static final long[] KEY = { 0, 0, 0, 0 };
	private static final long ADVERTISE_INTERVAL = 1000;
	private static final long CONNECT_TIMEOUT = 30000;

	public final String address;
	public final String name;
	private final int keyCount;
	private final int vibratorCount;
	private final int memoryCount;
	private final byte[] hardwareVersion = { 0, 1, 0, 2 };
	private final byte[] softwareVersion = { 0, 2, 0, 7 };
	private final int[] positions = new int[4];
	private final List<byte[]> commands = new ArrayList<byte[]>();
	private boolean lightOn = true;
	private boolean massageOn = true;
	private boolean on = false;
	private boolean notifying = false;
	private int counter = 0;

	private final Handler main = new Handler(Looper.getMainLooper());
	private final BluetoothDevice device;
	private BluetoothGatt gatt = null;
	private BluetoothGatt waiting = null;
	private BluetoothGattCallback appCallback = null;
	private BluetoothGattCharacteristic serial = null;

	private final Runnable advertise = new Runnable() {
		@Override
		public void run() {
			if (!on) {
				return;
			}
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			byte[] scanRecord = ("\u0000\u0000" + name).getBytes();
			for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks())) {
				callback.onLeScan(device, -50, scanRecord);
			}
			main.postDelayed(this, ADVERTISE_INTERVAL);
		}
	};

	// the phone gives up on a connect that got no answer
	private final Runnable noAnswer = new Runnable() {
		@Override
		public void run() {
			BluetoothGatt opened = waiting;
			waiting = null;
			appCallback.onConnectionStateChange(opened, 133, BluetoothProfile.STATE_DISCONNECTED);
		}
	};

	public BedController(String address, String name, int keyCount, int vibratorCount, int memoryCount) {
		this.address = address;
		this.name = name;
		this.keyCount = keyCount;
		this.vibratorCount = vibratorCount;
		this.memoryCount = Math.min(memoryCount, 8);
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
	}

	public void switchOn() {
		on = true;
		main.removeCallbacks(advertise);
		main.post(advertise);
		if (waiting != null) {
			main.removeCallbacks(noAnswer);
			link(waiting);
			waiting = null;
		}
	}

	// drops the link and stops advertising
	public void switchOff() {
		on = false;
		main.removeCallbacks(advertise);
		if (gatt != null) {
			shadowOf(gatt).notifyDisconnection(address);
			gatt = null;
		}
	}

	public boolean isConnected() {
		return gatt != null && shadowOf(gatt).isConnected();
	}

	public int position(int motor) {
		return positions[motor - 1];
	}

	public boolean isLightOn() {
		return lightOn;
	}

	public boolean isMassageOn() {
		return massageOn;
	}

	// the 5-byte commands received so far, oldest first
	public synchronized List<byte[]> commands() {
		return new ArrayList<byte[]>(commands);
	}

	public synchronized void clearCommands() {
		commands.clear();
	}

	private void onConnectGatt(final BluetoothGatt opened) {
		appCallback = shadowOf(opened).getGattCallback();
		BluetoothGattService service = new BluetoothGattService(ServiceUUID.SERVICE_BOLUTEK, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		serial = new BluetoothGattCharacteristic(CharacteristicUUID.BODY_TONER_BOLUTEK,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		serial.addDescriptor(new BluetoothGattDescriptor(CharacteristicUUID.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(serial);
		shadowOf(opened).addDiscoverableService(service);
		shadowOf(opened).allowCharacteristicNotification(serial);
		final BluetoothGattCallback app = appCallback;
		shadowOf(opened).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
				if (g != gatt) {
					// the app's connect() on a link that is down tries again; its disconnect() while
					// waiting gives up
					if (newState == BluetoothProfile.STATE_CONNECTED) {
						if (!on) {
							// the shadow marks the link up at once; it is not
							shadowOf(g).notifyDisconnection(address);
						}
						attempt(g);
					} else if (g == waiting) {
						main.removeCallbacks(noAnswer);
						waiting = null;
					}
					return;
				}
				// a phone reports the new state later, never inside the app's disconnect() (the
				// shadow calls back synchronously, and the app's disconnect handler disconnects again)
				main.post(new Runnable() {
					@Override
					public void run() {
						app.onConnectionStateChange(g, status, newState);
					}
				});
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				app.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				onFrame(c.getValue());
				app.onCharacteristicWrite(g, c, status);
			}
		});
		attempt(opened);
	}

	// an absent device gives no answer: the connect waits
	private void attempt(BluetoothGatt opened) {
		if (on) {
			link(opened);
			return;
		}
		waiting = opened;
		main.removeCallbacks(noAnswer);
		main.postDelayed(noAnswer, CONNECT_TIMEOUT);
	}

	private void link(final BluetoothGatt opened) {
		gatt = opened;
		notifying = false;
		main.post(new Runnable() {
			@Override
			public void run() {
				if (gatt == opened) {
					shadowOf(opened).notifyConnection(address);
				}
			}
		});
	}

	private void onFrame(byte[] frame) {
		if (frame == null || frame.length != 10 || frame[0] != (byte) 0xdd || frame[9] != checksum(frame, 9)) {
			return;
		}
		byte[] encrypted = new byte[8];
		System.arraycopy(frame, 1, encrypted, 0, 8);
		byte[] plain = new Tea().decrypt(encrypted, KEY, 16);
		if (plain[0] != (byte) 0xaa || plain[7] != checksum(plain, 7)) {
			return;
		}
		byte[] command = new byte[5];
		System.arraycopy(plain, 1, command, 0, 5);
		synchronized (this) {
			commands.add(command);
		}
		handle(command);
	}

	private void handle(byte[] command) {
		int code = command[0] & 0xff;
		int motor = code >> 4;
		int action = code & 0x0f;
		if (code == 0x00) {
			reply(0x00, hardwareVersion);
		} else if (code == 0x01) {
			reply(0x01, softwareVersion);
		} else if (code == 0x02) {
			reply(0x02, new byte[] { (byte) keyCount, (byte) vibratorCount, (byte) (memoryCount >> 8), (byte) memoryCount });
		} else if (code == 0x05) {
			reply(0x05, new byte[4]);
		} else if (code == 0x71) {
			lightOn = false;
		} else if (code == 0x66) {
			massageOn = false;
		} else if (motor >= 1 && motor <= 4 && action == 0) {
			reply(code, bigEndian(positions[motor - 1]));
		} else if (motor >= 1 && motor <= 4 && action == 1) {
			positions[motor - 1] = ((command[1] & 0xff) << 24) | ((command[2] & 0xff) << 16) | ((command[3] & 0xff) << 8) | (command[4] & 0xff);
			reply(0x04, bigEndian(positions[motor - 1]));
		} else if (motor >= 1 && motor <= 4 && action == 2) {
			positions[motor - 1] += STEP;
		} else if (motor >= 1 && motor <= 4 && action == 3) {
			positions[motor - 1] -= STEP;
		}
	}

	private void reply(int code, byte[] data) {
		byte[] plain = { (byte) 0xaa, (byte) code, data[0], data[1], data[2], data[3], (byte) counter++, 0 };
		plain[7] = checksum(plain, 7);
		final byte[] frame = new byte[10];
		frame[0] = (byte) 0xdd;
		System.arraycopy(new Tea().encrypt(plain, KEY, 16), 0, frame, 1, 8);
		frame[9] = checksum(frame, 9);
		final BluetoothGatt link = gatt;
		main.post(new Runnable() {
			@Override
			public void run() {
				if (link != null && link == gatt && notifying) {
					serial.setValue(frame);
					appCallback.onCharacteristicChanged(link, serial, frame);
				}
			}
		});
	}

	private static byte[] bigEndian(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	private static byte checksum(byte[] data, int length) {
		byte sum = 0;
		for (int n = 0; n < length; n++) {
			sum += data[n];
		}
		return sum;
	}
}
