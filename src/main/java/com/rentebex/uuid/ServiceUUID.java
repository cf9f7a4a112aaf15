package com.rentebex.uuid;

import java.util.UUID;

public class ServiceUUID {
	// serial service of the controller's BLE module
	public static final UUID SERVICE_BOLUTEK = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
}
