package com.solralio.peripherals;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Listener for the progress of one direct print request.
 * 
 * This interface follows the Android Interface Definition Language (AIDL) binder pattern.
 */
public interface IDirectPrintListener extends IInterface
{
    /**
     * Local-side IPC implementation stub.
     */
    public abstract static class Stub extends Binder implements IDirectPrintListener
    {
        /** Remember our identity token. */
        private static final String DESCRIPTOR = "com.solralio.peripherals.IDirectPrintListener";
        
        /**
         * Codes follow declaration order and both sides must agree on them.
         */
        static final int TRANSACTION_started = ( IBinder.FIRST_CALL_TRANSACTION + 0 );
        static final int TRANSACTION_block = ( IBinder.FIRST_CALL_TRANSACTION + 1 );
        static final int TRANSACTION_complete = ( IBinder.FIRST_CALL_TRANSACTION + 2 );
        static final int TRANSACTION_cancel = ( IBinder.FIRST_CALL_TRANSACTION + 3 );
        static final int TRANSACTION_failed = ( IBinder.FIRST_CALL_TRANSACTION + 4 );
        
        public Stub()
        {
            this.attachInterface( this, DESCRIPTOR );
        }
        
        /**
         * Casts an IBinder object into an IDirectPrintListener interface, creating a proxy
         * if the binder is not local.
         * 
         * @return The interface object, or null if obj is null.
         */
        public static IDirectPrintListener asInterface( IBinder obj )
        {
            if( ( obj == null ) )
            {
                return null;
            }
            IInterface iin = obj.queryLocalInterface( DESCRIPTOR );
            if( ( ( iin != null ) && ( iin instanceof IDirectPrintListener ) ) )
            {
                return ( ( IDirectPrintListener )iin );
            }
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
                case TRANSACTION_started:
                {
                    data.enforceInterface( DESCRIPTOR );
                    started( data.readString() );
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_block:
                {
                    data.enforceInterface( DESCRIPTOR );
                    String _arg0 = data.readString();
                    block( _arg0, data.readString() );
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_complete:
                {
                    data.enforceInterface( DESCRIPTOR );
                    complete( data.readString() );
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cancel:
                {
                    data.enforceInterface( DESCRIPTOR );
                    cancel( data.readString() );
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_failed:
                {
                    data.enforceInterface( DESCRIPTOR );
                    String _arg0 = data.readString();
                    failed( _arg0, data.readString() );
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact( code, data, reply, flags );
        }
        
        /**
         * Proxy that marshals calls into parcels and sends them to the remote binder.
         */
        private static class Proxy implements IDirectPrintListener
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
            
            /**
             * Writes the token and the string arguments in order and sends them synchronously.
             */
            private void send( int code, String... args ) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken( DESCRIPTOR );
                    for( String arg : args )
                    {
                        _data.writeString( arg );
                    }
                    mRemote.transact( code, _data, _reply, 0 );
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            @Override
            public void started( String printId ) throws RemoteException
            {
                send( Stub.TRANSACTION_started, printId );
            }
            
            @Override
            public void block( String printId, String reason ) throws RemoteException
            {
                send( Stub.TRANSACTION_block, printId, reason );
            }
            
            @Override
            public void complete( String printId ) throws RemoteException
            {
                send( Stub.TRANSACTION_complete, printId );
            }
            
            @Override
            public void cancel( String printId ) throws RemoteException
            {
                send( Stub.TRANSACTION_cancel, printId );
            }
            
            @Override
            public void failed( String printId, String reason ) throws RemoteException
            {
                send( Stub.TRANSACTION_failed, printId, reason );
            }
        }
    }
    
    /**
     * The printer started the request.
     */
    void started( String printId ) throws RemoteException;
    
    /**
     * The request is held up (for example out of paper) and may still continue.
     */
    void block( String printId, String reason ) throws RemoteException;
    
    /**
     * The request printed in full.
     */
    void complete( String printId ) throws RemoteException;
    
    /**
     * The request was cancelled before it printed in full.
     */
    void cancel( String printId ) throws RemoteException;
    
    /**
     * The request failed for the given reason.
     */
    void failed( String printId, String reason ) throws RemoteException;
}
