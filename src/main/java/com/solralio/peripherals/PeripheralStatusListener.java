package com.solralio.peripherals;

import java.util.HashMap;

/**
 * Registered with PeripheralManager.addListener for one peripheral type.
 */
public interface PeripheralStatusListener
{
	/**
	 * @param attributes
	 *            Data that came with the change, for example the barcode a scanner read; may be
	 *            null.
	 */
	void onStatusChanged( Peripheral peripheral, String status, HashMap<String, Object> attributes );
}
