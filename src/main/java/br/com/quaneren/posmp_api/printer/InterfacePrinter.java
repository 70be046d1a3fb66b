/*
 * Carries the device service's printer calls over Binder, one transaction code per method.
 * asInterface turns the service's IBinder into an InterfacePrinter. It returns the object itself
 * when one is registered in this process, and otherwise a Proxy. The Proxy writes the descriptor
 * token and then the arguments into a Parcel, sends it by code and rethrows any exception the
 * reply carries. Stub.onTransact checks that token, reads the arguments in the order the Proxy
 * wrote them, calls the abstract method and writes the success header the Proxy expects.
 */
package br.com.quaneren.posmp_api.printer;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the device service's printer, in the AIDL Stub/Proxy layout. Its
 * descriptor is EstadoPrinter.token_IPrinter, read at each call. Images are queued with addImage
 * and printed by startPrint, which reports through the PrinterListener.
 */
public interface InterfacePrinter extends IInterface {

    public static abstract class Stub extends Binder implements InterfacePrinter {

        /**
         * The positions of these methods in the vendor's printer interface; both sides must agree.
         */
        static final int TRANSACTION_setGray = (IBinder.FIRST_CALL_TRANSACTION + 1);
        /**
         * With FIRST_CALL_TRANSACTION equal to 1, the three codes are 2, 8 and 10. The codes
         * between them have no case in onTransact and fall through to super.onTransact.
         */
        static final int TRANSACTION_addImage = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_startPrint = (IBinder.FIRST_CALL_TRANSACTION + 9);

        public Stub() {
            // Registering under the descriptor lets asInterface, in this same process, get this
            // object back from queryLocalInterface instead of wrapping it in a Proxy.
            this.attachInterface(this, EstadoPrinter.token_IPrinter);
        }

        /**
         * Cast an IBinder object into an InterfacePrinter interface,
         * generating a proxy if needed.
         */
        public static InterfacePrinter asInterface(IBinder service) {
            if ((service == null)) {
                return null;
            }
            IInterface iin = service.queryLocalInterface(EstadoPrinter.token_IPrinter);
            // The instanceof test is needed because InterfacePrinterIngenico registers under the
            // same token_IPrinter descriptor. A local object of that type is not an
            // InterfacePrinter, so it gets wrapped in a Proxy.
            if (((iin != null) && (iin instanceof InterfacePrinter))) {
                return ((InterfacePrinter) iin);
            }
            return new Proxy(service);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Binder's descriptor query: it carries no token to enforce and only needs the
                    // name back.
                    reply.writeString(EstadoPrinter.token_IPrinter);
                    return true;
                case TRANSACTION_setGray: {
                    // enforceInterface reads the token the Proxy wrote first and throws
                    // SecurityException when it differs, before any argument is read.
                    data.enforceInterface(EstadoPrinter.token_IPrinter);
                    this.setGray(data.readInt());
                    // Writes the success header that the Proxy's readException consumes; no result
                    // value follows it.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addImage: {
                    data.enforceInterface(EstadoPrinter.token_IPrinter);
                    Bundle _arg0;
                    // A 0 or 1 flag precedes the nullable Bundle, as the proxy writes it.
                    if ((0 != data.readInt())) {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // Read after the Bundle because the Proxy writes it after; a null array sent
                    // by the Proxy comes back as null.
                    byte[] _arg1 = data.createByteArray();
                    this.addImage(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startPrint: {
                    data.enforceInterface(EstadoPrinter.token_IPrinter);
                    // The listener crosses as a binder and is turned back into a PrinterListener
                    // by its own Stub.asInterface.
                    PrinterListener _arg0 = PrinterListener.Stub.asInterface(data.readStrongBinder());
                    this.startPrint(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements InterfacePrinter {

            /**
             * The binder of the other side; asBinder hands it out instead of the Proxy, so the raw
             * binder can be passed on.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return EstadoPrinter.token_IPrinter;
            }

            @Override
            public void setGray(int gray) throws RemoteException {
                // Both parcels come from Android's pool and are returned by recycle in the finally
                // block, even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(EstadoPrinter.token_IPrinter);
                    _data.writeInt(gray);
                    // Flags 0 make a two-way call: this thread waits until the service's
                    // onTransact has returned.
                    mRemote.transact(Stub.TRANSACTION_setGray, _data, _reply, 0);
                    // Rethrows on this thread an exception the service wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void addImage(Bundle format, byte[] imageData) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(EstadoPrinter.token_IPrinter);
                    if ((format != null)) {
                        _data.writeInt(1);
                        format.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeByteArray(imageData);
                    mRemote.transact(Stub.TRANSACTION_addImage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startPrint(PrinterListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(EstadoPrinter.token_IPrinter);
                    // A null listener is sent as a null binder, since asBinder cannot be called on
                    // null.
                    _data.writeStrongBinder(((listener != null) ? listener.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_startPrint, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public void setGray(int gray) throws RemoteException;

    /**
     * format carries the ints offset, width and height; imageData is the encoded image.
     */
    public void addImage(Bundle format, byte[] imageData) throws RemoteException;

    /**
     * Prints what was queued. Returns at once; the outcome arrives later through the listener.
     */
    public void startPrint(PrinterListener listener) throws RemoteException;
}
