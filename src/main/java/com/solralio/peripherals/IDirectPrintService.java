package com.solralio.peripherals;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * Interface class for supporting remote direct printer Java calls.
 * 
 * This interface follows the Android Interface Definition Language (AIDL) binder pattern.
 */
public interface IDirectPrintService extends IInterface
{
    /**
     * Local-side IPC implementation stub.
     */
    public abstract static class Stub extends Binder implements IDirectPrintService
    {
        /**
         * Casts an IBinder object into an IDirectPrintService interface, creating a proxy
         * if the binder is not local.
         * 
         * @param obj
         *            The binder to cast.
         * @return The interface object, or null if obj is null.
         */
        public static IDirectPrintService asInterface( IBinder obj )
        {
            if( ( obj == null ) )
            {
                return null;
            }
            // A binder in the same process returns the object itself, and calls skip parcelling.
            // Any other binder gets a proxy.
            IInterface iin = ( IInterface )obj.queryLocalInterface( DESCRIPTOR );
            if( ( ( iin != null ) && ( iin instanceof IDirectPrintService ) ) )
            {
                return ( ( IDirectPrintService )iin );
            }
            return new Stub.Proxy( obj );
        }
        
        /** Remember our identity token. */
        private static final String DESCRIPTOR = "com.solralio.peripherals.IDirectPrintService";
        
        /**
         * Codes follow declaration order and both sides must agree on them. Reordering or
         * inserting a method changes the code each existing peer sends.
         */
        static final int TRANSACTION_printBitmap = ( IBinder.FIRST_CALL_TRANSACTION + 0 );
        static final int TRANSACTION_printString = ( IBinder.FIRST_CALL_TRANSACTION + 1 );
        static final int TRANSACTION_printFileDescriptor = ( IBinder.FIRST_CALL_TRANSACTION + 2 );
        static final int TRANSACTION_getAvailablePrinters = ( IBinder.FIRST_CALL_TRANSACTION + 3 );
        
        /**
         * Construct the Stub object and attach this object to the interface code.
         */
        public Stub()
        {
            this.attachInterface( this, DESCRIPTOR );
        }
        
        /**
         * Returns this binder.
         * 
         * @return This Stub object.
         */
        @Override
        public IBinder asBinder()
        {
            return this;
        }
        
        /**
         * Method that deserializes the incoming objects and calls the concrete implementation for the
         * IBinder.
         * 
         * @param code
         *            The type of operation to perform. One of TRANSACTION_ or INTERFACE_TRANSACTION.
         * @param data
         *            The byte stream that contains the data to deserialize.
         * @param reply
         *            The byte stream object to write to for the result.
         * @param flags
         *            Operation flags.
         * @return Whether the transaction code was handled.
         */
        @Override
        public boolean onTransact( int code, android.os.Parcel data, android.os.Parcel reply, int flags ) throws RemoteException
        {
            switch( code )
            {
                // Answers descriptor queries made by the binder framework.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString( DESCRIPTOR );
                    return true;
                }
                case TRANSACTION_printBitmap:
                {
                    // Throws if the caller's interface token differs, rather than misreading the
                    // remaining data.
                    data.enforceInterface( DESCRIPTOR );
                    com.solralio.peripherals.IDirectPrintListener _arg0;
                    _arg0 = com.solralio.peripherals.IDirectPrintListener.Stub.asInterface( data.readStrongBinder() );
                    android.graphics.Bitmap _arg1;
                    // A 0 or 1 flag precedes each nullable parcelable. It must match the order
                    // Proxy writes.
                    if( ( 0 != data.readInt() ) )
                    {
                    	_arg1 = android.graphics.Bitmap.CREATOR.createFromParcel( data );
                    }
                    else
                    {
                    	_arg1 = null;
                    }
                    // The listener is null when the caller passed none.
                    printBitmap( _arg0, _arg1 );
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_printString:
                {
                    data.enforceInterface( DESCRIPTOR );
                    com.solralio.peripherals.IDirectPrintListener _arg0;
                    _arg0 = com.solralio.peripherals.IDirectPrintListener.Stub.asInterface( data.readStrongBinder() );
                    String _arg1;
                    // May be null, since the proxy writes a null string as is.
                    _arg1 = data.readString();
                    printString( _arg0, _arg1 );
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_printFileDescriptor:
                {
                    data.enforceInterface( DESCRIPTOR );
                    com.solralio.peripherals.IDirectPrintListener _arg0;
                    _arg0 = com.solralio.peripherals.IDirectPrintListener.Stub.asInterface( data.readStrongBinder() );
                    android.os.ParcelFileDescriptor _arg1;
                    if( ( 0 != data.readInt() ) )
                    {
                    	_arg1 = ParcelFileDescriptor.CREATOR.createFromParcel( data );
                    }
                    else
                    {
                    	_arg1 = null;
                    }
                    printFileDescriptor( _arg0, _arg1 );
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getAvailablePrinters:
                {
                    data.enforceInterface( DESCRIPTOR );
                    com.solralio.peripherals.Printer[] _result = this.getAvailablePrinters();
                    reply.writeNoException();
                    // The write-return-value flag lets each Printer release resources tied to this
                    // reply. A null array is written so that the proxy reads it back as null.
                    reply.writeTypedArray( _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE );
                    return true;
                }
            }
            // Unknown codes fall through to the default Binder handling.
            return super.onTransact( code, data, reply, flags );
        }
        
        /**
         * Proxy that marshals calls into parcels and sends them to the remote binder.
         */
        private static class Proxy implements IDirectPrintService
        {
            /**
             * Constructor. Stores the remote IBinder.
             */
            Proxy( android.os.IBinder remote )
            {
                mRemote = remote;
            }
            
            /**
             * Returns the remote IBinder object.
             * 
             * @return The remote binder.
             */
            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }
            
            /**
             * Returns the interface descriptor.
             */
            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
            
            /**
             * Serializes the arguments and sends them to the remote binder
             * in order to remotely print the image.
             * 
             * @param listener
             *            The listener to pass to the remote service.
             * @param bitmap
             *            The bitmap that will be printed.
             */
            @Override
            public void printBitmap( com.solralio.peripherals.IDirectPrintListener listener, android.graphics.Bitmap bitmap ) throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    // The token goes first, and every later write must match the read order in
                    // onTransact exactly.
                    _data.writeInterfaceToken( DESCRIPTOR );
                    _data.writeStrongBinder( ( ( listener != null ) ? listener.asBinder() : null ) );
                    // A bitmap is sent only after a 1 flag. Null is sent as a lone 0 flag and
                    // comes out as null on the service side.
                    if( ( bitmap != null ) )
                    {
                        _data.writeInt( 1 );
                        bitmap.writeToParcel( _data, 0 );
                    }
                    else
                    {
                        _data.writeInt( 0 );
                    }
                    // Flag 0 makes this synchronous: the call blocks until the service returns.
                    // readException then rethrows any exception the service wrote.
                    mRemote.transact( Stub.TRANSACTION_printBitmap, _data, _reply, 0 );
                    _reply.readException();
                }
                finally
                {
                    // Recycled in finally so pooled parcels go back even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            /**
             * Serializes the arguments and sends them to the remote binder
             * in order to remotely print the string.
             * 
             * @param listener
             *            The listener to pass to the remote service.
             * @param str
             *            The buffer containing the line to print.
             */
            @Override
            public void printString( com.solralio.peripherals.IDirectPrintListener listener, java.lang.String str ) throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken( DESCRIPTOR );
                    _data.writeStrongBinder( ( ( listener != null ) ? listener.asBinder() : null ) );
                    _data.writeString( str );
                    mRemote.transact( Stub.TRANSACTION_printString, _data, _reply, 0 );
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            /**
             * Serializes the arguments and sends them to the remote binder
             * in order to remotely print the file.
             * 
             * @param listener
             *            The listener to pass to the remote service.
             * @param fd
             *            The file descriptor of the file to print.
             */
            @Override
            public void printFileDescriptor( com.solralio.peripherals.IDirectPrintListener listener, android.os.ParcelFileDescriptor fd) throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken( DESCRIPTOR );
                    _data.writeStrongBinder( ( ( listener != null ) ? listener.asBinder() : null ) );
                    // Same 0 or 1 presence flag as for bitmaps. The read side depends on it to
                    // tell a missing descriptor from one that was sent.
                    if( fd != null )
                    {
                        _data.writeInt( 1 );
                        fd.writeToParcel( _data, 0 );
                    }
                    else
                    {
                        _data.writeInt( 0 );
                    }
                    mRemote.transact( Stub.TRANSACTION_printFileDescriptor, _data, _reply, 0 );
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            /**
             * Requests the array of currently available printers from the remote binder
             * using synchronous IPC.
             * 
             * @return The Printer array read from the reply.
             */
            @Override
            public Printer[] getAvailablePrinters() throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                com.solralio.peripherals.Printer[] _result;
                try
                {
                    _data.writeInterfaceToken( DESCRIPTOR );
                    mRemote.transact( Stub.TRANSACTION_getAvailablePrinters, _data, _reply, 0 );
                    _reply.readException();
                    // Null when the service returned a null array.
                    _result = _reply.createTypedArray( Printer.CREATOR );
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            
            /**
             * The remote binder.
             */
            private IBinder mRemote;
        }
    }
    
    /**
     * Prints a bitmap.
     * 
     * @param listener
     *            The listener for the print request.
     * @param bitmap
     *            The Bitmap object to print.
     * @throws RemoteException
     */
    void printBitmap( com.solralio.peripherals.IDirectPrintListener listener, android.graphics.Bitmap bitmap ) throws RemoteException;
    
    /**
     * Prints a string.
     * 
     * @param listener
     *            The listener for the print request.
     * @param str
     *            The string to print.
     * @throws RemoteException
     */
    void printString( com.solralio.peripherals.IDirectPrintListener listener, java.lang.String str ) throws RemoteException;
    
    /**
     * Prints a file given by a file descriptor.
     * 
     * @param listener
     *            The listener for the print request.
     * @param fd
     *            The ParcelFileDescriptor object that will be printed.
     * @throws RemoteException
     */
    void printFileDescriptor( com.solralio.peripherals.IDirectPrintListener listener, android.os.ParcelFileDescriptor fd) throws RemoteException;
    
    /**
     * Returns the available printers.
     * 
     * @return The Printers that can be printed on.
     * @throws RemoteException
     */
    Printer[] getAvailablePrinters() throws RemoteException;
}
