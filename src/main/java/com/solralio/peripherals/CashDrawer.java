/*
 * Represents a cash drawer whose open command goes through the bound remote service of its
 * PeripheralManager. The resulting status string comes back asynchronously and is pushed to the
 * listeners registered for PERIPHERAL_TYPE. Status starts as the disconnected string and changes
 * only in fireStatusChange. The descriptive getters return fixed values or null, and sessions
 * cannot be started or ended.
 */
package com.solralio.peripherals;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.solralio.utilities.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Only the id crosses a parcel. An unparcelled drawer starts with the disconnected status and the
 * process's manager.
 */
public class CashDrawer extends Peripheral
{
	public static final String CAPABILITY_OPEN_QUERY = "com.solralio.peripherals.CAPABILITY_CASH_DRAWER_OPEN_QUERY";
	
	public static final String STATUS_CLOSED = "com.solralio.peripherals.STATUS_CLOSED";
	public static final String STATUS_OPEN = "com.solralio.peripherals.STATUS_OPEN";
	
	public static final String PERIPHERAL_TYPE = "CASH_DRAWER";
	
	static final String CASH_DRAWER_NAME = "CashDrawer";
	
	/**
	 * open and fireStatusChange dereference this, so it must be set by setPeripheralManager or the
	 * parcel constructor before use.
	 */
	PeripheralManager manager;
	private static String TAG = "CashDrawer";
	private String mStatus = "com.solralio.peripherals.STATUS_DISCONNECTED";
	/**
	 * Stays 1 unless the id constructor or a parcel sets it.
	 */
	private int mId = 1;
	
	public static final Parcelable.Creator<CashDrawer> CREATOR = new Parcelable.Creator<CashDrawer>()
	{
		public CashDrawer createFromParcel( Parcel in )
		{
			return new CashDrawer( in );
		}
		
		public CashDrawer[] newArray( int size )
		{
			return new CashDrawer[ size ];
		}
	};
	
	protected CashDrawer( int id )
	{
		super();
		mId = id;
	}
	
	CashDrawer( Parcel in )
	{
		super();
		readFromParcel( in );
		// The manager is not parcelled, so an unparcelled drawer attaches to this process's
		// manager.
		manager = PeripheralManager.getLocalManager();
	}
	
	public void readFromParcel( Parcel in )
	{
		mId = in.readInt();
	}
	
    @Override
    public int describeContents()
    {
        return 0;
    }
    
	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		// Writes only the id, which readFromParcel reads back in the same order.
		dest.writeInt( mId );
	}
	
	/**
	 * The drawer holds a manager from getPeripheralsByType or its parcel. If the service is not
	 * bound nothing is sent and no status is reported. The outcome arrives later through the callback.
	 */
	public void open()
	{
		Log.d( TAG, " open:" + manager.mServiceBound );
		if( manager.mServiceBound )
		{
			IAsyncCallback.Stub aStub = new IAsyncCallback.Stub()
			{
				@Override
				public void handleResponse( String response ) 
				{
					Log.d( TAG, "handleResponse: " + response );
					// Every response the service sends is passed to fireStatusChange.
					fireStatusChange( response );
				}
			};
			
			try
			{
				// On RemoteException the failure is logged and the status is left unchanged.
				manager.mService.openCashDrawer( aStub );
			}
			catch( RemoteException e )
			{
				Log.e( TAG, "Exception in openCashDrawer" ,  e );
			}
		}
	}
	
	private void fireStatusChange( String status )
	{
		// The status is stored even when it is null or empty, but listeners hear only non-empty
		// values: a response of "" sets mStatus to "" and notifies no one.
		List<PeripheralStatusListener> peripheralListener = manager.getListeners( PERIPHERAL_TYPE );
		mStatus = status;
		if( peripheralListener == null )
		{
			Log.d( TAG, "null peripheralListener" );
		}
		else if( status != null && status.length() > 0 )
		{
			Log.d( TAG, "non null peripheralListener" );
			// Iterating over a copy lets listeners register or unregister during onStatusChanged
			// without disturbing the loop.
			Iterator<PeripheralStatusListener> it = new ArrayList<>( peripheralListener ).iterator();
			while ( it.hasNext() )
			{
				PeripheralStatusListener ps = it.next();
				ps.onStatusChanged( this, status, null );
			}
		}
	}

    /* (non-Javadoc)
     * @see com.solralio.peripherals.Peripheral#getId()
     */
    @Override
    public String getId()
    {
        // The int id is exposed as a decimal string, for example 1 becomes "1".
        return String.valueOf( mId );
    }

    /* (non-Javadoc)
     * @see com.solralio.peripherals.Peripheral#getConnectionType()
     */
    @Override
    public String getConnectionType()
    {
        return "com.solralio.peripherals.USB_CONNECTION_TYPE";
    }

	@Override
	public String getStatus()
	{
		return mStatus;
	}

	@Override
	public String getHardwareId()
	{
		return null;
	}

	@Override
	public String getModel()
	{
		return null;
	}

	@Override
	public String getName()
	{
		return CASH_DRAWER_NAME;
	}

	@Override
	public String getPeripheralType()
	{
		return PERIPHERAL_TYPE;
	}

	@Override
	public boolean isCapable( String capability )
	{
		// Only CAPABILITY_OPEN_QUERY is reported; every other capability string gives false.
		return capability.equals( CAPABILITY_OPEN_QUERY );
	}

	@Override
	public boolean startSession()
	{
		return false;
	}

	@Override
	public boolean endSession()
	{
		return false;
	}

	@Override
	public HashMap<String, Object> getAttributes()
	{
		return null;
	}

	void setPeripheralManager( PeripheralManager manager )
	{
		this.manager = manager;
	}
}
