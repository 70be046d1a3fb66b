/*
 * Defines the binder contract of the peripheral service with four calls: initialize the cash
 * drawer, open it, and get and set the scanner status. It also provides the Stub that the service
 * extends and the Proxy that a client reaches through asInterface. Each Proxy method writes the
 * interface token and its arguments, then sends a transaction with flags 0 and waits. It checks
 * the reply for an exception before reading any result. openCashDrawer passes an IAsyncCallback
 * binder, through which the service can later report the drawer's new status. The transaction
 * codes and the order in which values are written must match on both sides.
 */
package com.solralio.peripherals;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface of the terminal's peripheral service: the built-in cash drawer and the scanner
 * status. PeripheralManager binds it with action com.solralio.peripherals.service.IPeripheralService.
 * 
 * This interface follows the Android Interface Definition Language (AIDL) binder pattern.
 */
public interface IPeripheralService extends IInterface
{
    public abstract static class Stub extends Binder implements IPeripheralService
    {
        /**
         * Used as the key for attachInterface and queryLocalInterface, and as the token checked by
         * enforceInterface.
         */
        private static final String DESCRIPTOR = "com.solralio.peripherals.IPeripheralService";
        
        /**
         * Codes follow declaration order and both sides must agree on them.
         */
        static final int TRANSACTION_initializeCashDrawer = ( IBinder.FIRST_CALL_TRANSACTION + 0 );
        static final int TRANSACTION_openCashDrawer = ( IBinder.FIRST_CALL_TRANSACTION + 1 );
        static final int TRANSACTION_getScannerStatus = ( IBinder.FIRST_CALL_TRANSACTION + 2 );
        static final int TRANSACTION_setScannerStatus = ( IBinder.FIRST_CALL_TRANSACTION + 3 );
        
        public Stub()
        {
            // Lets asInterface hand this object back unwrapped when the client runs in the
            // service's own process.
            this.attachInterface( this, DESCRIPTOR );
        }
        
        /**
         * @return The interface object, or null if obj is null.
         */
        public static IPeripheralService asInterface( IBinder obj )
        {
            if( ( obj == null ) )
            {
                return null;
            }
            IInterface iin = obj.queryLocalInterface( DESCRIPTOR );
            if( ( ( iin != null ) && ( iin instanceof IPeripheralService ) ) )
            {
                return ( ( IPeripheralService )iin );
            }
            // A binder from another process gets a Proxy, so every call crosses the process
            // boundary as a Parcel.
            return new Stub.Proxy( obj );
        }
        
        @Override
        public IBinder asBinder()
        {
            return this;
        }
        
        @Override
        public boolean onTransact( int code, Parcel data, Parcel reply, int flags ) throws RemoteException
        {
            switch( code )
            {
                case INTERFACE_TRANSACTION:
                {
                    // Answers the framework's query for the interface name.
                    reply.writeString( DESCRIPTOR );
                    return true;
                }
                case TRANSACTION_initializeCashDrawer:
                {
                    data.enforceInterface( DESCRIPTOR );
                    // This call has no arguments, so the parcel carries only the token.
                    initializeCashDrawer();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_openCashDrawer:
                {
                    data.enforceInterface( DESCRIPTOR );
                    // readStrongBinder returns the callback binder the client wrote, and
                    // asInterface wraps it. If the client wrote null, openCashDrawer receives
                    // null. The drawer's status is not in this reply; the service reports it later
                    // through the callback.
                    openCashDrawer( IAsyncCallback.Stub.asInterface( data.readStrongBinder() ) );
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getScannerStatus:
                {
                    data.enforceInterface( DESCRIPTOR );
                    String _result = getScannerStatus();
                    // The exception header must come before the result, because the proxy calls
                    // readException before readString.
                    reply.writeNoException();
                    reply.writeString( _result );
                    return true;
                }
                case TRANSACTION_setScannerStatus:
                {
                    data.enforceInterface( DESCRIPTOR );
                    // The status string is handed on exactly as read, so null reaches
                    // setScannerStatus if the client wrote null.
                    setScannerStatus( data.readString() );
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact( code, data, reply, flags );
        }
        
        private static class Proxy implements IPeripheralService
        {
            /**
             * The remote binder every call of this proxy is sent to.
             */
            private IBinder mRemote;
            
            Proxy( IBinder remote )
            {
                mRemote = remote;
            }
            
            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }
            
            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
            
            @Override
            public void initializeCashDrawer() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken( DESCRIPTOR );
                    // Flags 0 make the caller block until the service's onTransact has returned.
                    mRemote.transact( Stub.TRANSACTION_initializeCashDrawer, _data, _reply, 0 );
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            @Override
            public void openCashDrawer( IAsyncCallback callback ) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken( DESCRIPTOR );
                    // A null callback is sent as a null binder, which the stub turns back into
                    // null.
                    _data.writeStrongBinder( ( ( callback != null ) ? callback.asBinder() : null ) );
                    mRemote.transact( Stub.TRANSACTION_openCashDrawer, _data, _reply, 0 );
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            @Override
            public String getScannerStatus() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try
                {
                    _data.writeInterfaceToken( DESCRIPTOR );
                    mRemote.transact( Stub.TRANSACTION_getScannerStatus, _data, _reply, 0 );
                    _reply.readException();
                    // Read only after readException, in the same order the stub wrote the reply.
                    _result = _reply.readString();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                // The string was read out before the parcels were recycled, so it is still valid
                // here.
                return _result;
            }
            
            @Override
            public void setScannerStatus( String status ) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken( DESCRIPTOR );
                    // Written after the token, which is the order the stub reads them in.
                    _data.writeString( status );
                    mRemote.transact( Stub.TRANSACTION_setScannerStatus, _data, _reply, 0 );
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
    
    /**
     * Prepares the built-in cash drawer; called once the service is bound.
     */
    void initializeCashDrawer() throws RemoteException;
    
    /**
     * Opens the drawer. The drawer's new status arrives later through the callback.
     */
    void openCashDrawer( IAsyncCallback callback ) throws RemoteException;
    
    /**
     * @return The scanner's status, for example com.solralio.peripherals.STATUS_READY.
     */
    String getScannerStatus() throws RemoteException;
    
    /**
     * Sends the status to the service and waits; nothing is returned besides a possible exception.
     */
    void setScannerStatus( String status ) throws RemoteException;
}
