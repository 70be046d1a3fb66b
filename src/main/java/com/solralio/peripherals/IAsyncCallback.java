/*
 * Defines a one-method binder callback, handleResponse(String), in two halves that must agree on
 * the same descriptor and transaction code. Stub is what a receiver extends: its onTransact turns
 * each incoming transaction back into a handleResponse call. A sender gets a Proxy from
 * asInterface, which writes the call into a Parcel and sends it. The proxy writes the interface
 * token before the argument so that the stub can check the token before it reads the string.
 */
package com.solralio.peripherals;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback through which the peripheral service answers an asynchronous request, such as opening
 * the cash drawer, with the peripheral's new status.
 * 
 * This interface follows the Android Interface Definition Language (AIDL) binder pattern.
 */
public interface IAsyncCallback extends IInterface
{
    public abstract static class Stub extends Binder implements IAsyncCallback
    {
        /**
         * Used as the key for attachInterface and queryLocalInterface, and as the interface token
         * that the proxy writes and the stub checks.
         */
        private static final String DESCRIPTOR = "com.solralio.peripherals.IAsyncCallback";
        
        /**
         * The proxy sends this code and the stub matches it in onTransact.
         */
        static final int TRANSACTION_handleResponse = ( IBinder.FIRST_CALL_TRANSACTION + 0 );
        
        public Stub()
        {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // return it directly within the same process.
            this.attachInterface( this, DESCRIPTOR );
        }
        
        /**
         * @return The interface object, or null if obj is null.
         */
        public static IAsyncCallback asInterface( IBinder obj )
        {
            if( ( obj == null ) )
            {
                return null;
            }
            IInterface iin = obj.queryLocalInterface( DESCRIPTOR );
            if( ( ( iin != null ) && ( iin instanceof IAsyncCallback ) ) )
            {
                return ( ( IAsyncCallback )iin );
            }
            // The binder is remote, so calls on it must be marshalled through a Proxy.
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
                    reply.writeString( DESCRIPTOR );
                    return true;
                }
                case TRANSACTION_handleResponse:
                {
                    // Reads the token the proxy wrote; a mismatched token throws before the
                    // response string is read.
                    data.enforceInterface( DESCRIPTOR );
                    handleResponse( data.readString() );
                    // Marks success so that the proxy's readException returns normally.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact( code, data, reply, flags );
        }
        
        private static class Proxy implements IAsyncCallback
        {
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
            public void handleResponse( String response ) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken( DESCRIPTOR );
                    _data.writeString( response );
                    // Flags 0 make the call synchronous: transact blocks until the remote
                    // onTransact has returned.
                    mRemote.transact( Stub.TRANSACTION_handleResponse, _data, _reply, 0 );
                    // Rethrows here any exception the remote side reported in the reply.
                    _reply.readException();
                }
                finally
                {
                    // Recycling in finally returns both parcels to the pool even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
    
    /**
     * @param response
     *            The status the request ended in, for example CashDrawer.STATUS_OPEN.
     */
    void handleResponse( String response ) throws RemoteException;
}
