package com.rentebex.uuid;

import java.util.UUID;

public class CharacteristicUUID {
	// the serial characteristic both notifies and takes writes
	public static final UUID BODY_TONER_BOLUTEK = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	public static final UUID BODY_TONER_WRITE = BODY_TONER_BOLUTEK;
	// the serial characteristic's client configuration descriptor, which turns its notifications on
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
