/*
 * Carries print outcomes from the usdk printer service back to the app over Binder. The app's Stub
 * object crosses as a binder through InterfacePrinterIngenico.startPrint. A caller holding that
 * binder gets a Proxy from asInterface, and each Proxy call becomes a transaction that
 * Stub.onTransact decodes into onFinish or onError. Both directions write and check the listener's
 * own descriptor, not the printer's.
 */
package br.com.quaneren.posmp_api.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Print outcome listener of the usdk printer, in the AIDL Stub/Proxy layout. Its descriptor is
 * EstadoPrinter.token_IPrinter_Listener, read at each call.
 */
public interface OnPrintListenerIngenico extends IInterface {

    public static abstract class Stub extends Binder implements OnPrintListenerIngenico {

        /**
         * onFinish is first and onError second; both sides must keep this order.
         */
        static final int TRANSACTION_onFinish = (IBinder.FIRST_CALL_TRANSACTION + 0);
        /**
         * With FIRST_CALL_TRANSACTION equal to 1, these are codes 1 and 2; any other code goes to
         * Binder's default handling.
         */
        static final int TRANSACTION_onError = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            // The listener's own descriptor, so queryLocalInterface finds this object only when
            // asked for the listener token.
            this.attachInterface(this, EstadoPrinter.token_IPrinter_Listener);
        }

        /**
         * Cast an IBinder object into an OnPrintListenerIngenico interface,
         * generating a proxy if needed.
         */
        public static OnPrintListenerIngenico asInterface(IBinder service) {
            if ((service == null)) {
                return null;
            }
            IInterface iin = service.queryLocalInterface(EstadoPrinter.token_IPrinter_Listener);
            // A local object registered under this token but of another type still gets a Proxy.
            if (((iin != null) && (iin instanceof OnPrintListenerIngenico))) {
                return ((OnPrintListenerIngenico) iin);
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
                    // Binder's descriptor query, answered without a token check.
                    reply.writeString(EstadoPrinter.token_IPrinter_Listener);
                    return true;
                case TRANSACTION_onFinish: {
                    // enforceInterface throws SecurityException when the leading token is not
                    // token_IPrinter_Listener; onFinish carries nothing after it.
                    data.enforceInterface(EstadoPrinter.token_IPrinter_Listener);
                    this.onFinish();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onError: {
                    data.enforceInterface(EstadoPrinter.token_IPrinter_Listener);
                    // The error code is the only argument, matching the Proxy's single writeInt.
                    this.onError(data.readInt());
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements OnPrintListenerIngenico {

            /**
             * The binder of the listener's owner; asBinder returns it unchanged.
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
                return EstadoPrinter.token_IPrinter_Listener;
            }

            @Override
            public void onFinish() throws RemoteException {
                // Both parcels are pooled and recycled in the finally block, even when transact or
                // readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(EstadoPrinter.token_IPrinter_Listener);
                    // Flags 0 make a two-way call, so the caller waits until the listener's
                    // onFinish has returned.
                    mRemote.transact(Stub.TRANSACTION_onFinish, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onError(int error) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(EstadoPrinter.token_IPrinter_Listener);
                    _data.writeInt(error);
                    mRemote.transact(Stub.TRANSACTION_onError, _data, _reply, 0);
                    // Rethrows here any exception the listener's side wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public void onFinish() throws RemoteException;

    /**
     * Receives the service's error code; 240 means out of paper.
     */
    public void onError(int error) throws RemoteException;
}
