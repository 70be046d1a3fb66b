package com.solralio.peripherals;

import android.os.Parcelable;

import java.util.HashMap;

/**
 * A device attached to the terminal, such as the cash drawer or the scanner. PeripheralManager
 * hands them out by type and reports their status changes to PeripheralStatusListeners.
 */
public abstract class Peripheral implements Parcelable
{
	public abstract String getId();
	
	public abstract String getConnectionType();
	
	public abstract String getStatus();
	
	public abstract String getHardwareId();
	
	public abstract String getModel();
	
	public abstract String getName();
	
	/**
	 * @return The type the manager files this peripheral under, for example CashDrawer.PERIPHERAL_TYPE.
	 */
	public abstract String getPeripheralType();
	
	public abstract boolean isCapable( String capability );
	
	/**
	 * @return Whether the peripheral is ready for use.
	 */
	public abstract boolean startSession();
	
	/**
	 * @return Whether the peripheral could be released.
	 */
	public abstract boolean endSession();
	
	public abstract HashMap<String, Object> getAttributes();
}
