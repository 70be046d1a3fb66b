/*
 * Defines the two-callback print listener as a hand-written Binder interface, so a listener can be
 * passed across processes. Stub is the receiving side: it attaches itself under
 * EstadoPrinter.token_IPrinter_Listener, and onTransact unpacks onFinish and onError calls into
 * the subclass methods. Proxy is the sending side that asInterface returns for a remote IBinder;
 * each call writes the token and arguments into a Parcel and transacts with the matching code.
 * Both sides must agree on the token and the transaction numbers.
 */
package br.com.quaneren.posmp_api.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PrinterListener extends IInterface {

    public static abstract class Stub extends Binder implements PrinterListener {

        /**
         * Takes the value token_IPrinter_Listener holds when Stub is first initialised; the
         * methods below read the live field instead.
         */
        private static final String DESCRIPTOR = EstadoPrinter.token_IPrinter_Listener;

        /**
         * Codes start at FIRST_CALL_TRANSACTION, and Proxy and onTransact must use the same
         * numbers, so reordering them breaks calls between processes.
         */
        static final int TRANSACTION_onFinish = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onError = (IBinder.FIRST_CALL_TRANSACTION + 1);

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Attaches under the token current at construction; in getInstance that token is
            // assigned only on the X990 and Ingenico paths.
            this.attachInterface(this, EstadoPrinter.token_IPrinter_Listener);
        }

        /**
         * Cast an IBinder object into a PrinterListener interface,
         * generating a proxy if needed.
         */
        public static PrinterListener asInterface(android.os.IBinder service) {
            if ((service == null)) {
                return null;
            }
            // queryLocalInterface returns the local object when the binder lives in this process,
            // so calls then go straight to it without parceling.
            android.os.IInterface iin = (android.os.IInterface) service
                    .queryLocalInterface(EstadoPrinter.token_IPrinter_Listener);
            if (((iin != null)
                    && (iin instanceof PrinterListener))) {
                return ((PrinterListener) iin);
            }
            return new Proxy(service);
        }

        /**
         * Returns the native binder object.
         */
        public android.os.IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply,
                                  int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Descriptor queries are answered with the current token value.
                    reply.writeString(EstadoPrinter.token_IPrinter_Listener);
                    return true;
                case TRANSACTION_onFinish: {
                    // enforceInterface rejects a parcel whose token differs from the current
                    // value, so sender and receiver must see the same EstadoPrinter token.
                    data.enforceInterface(EstadoPrinter.token_IPrinter_Listener);
                    this.onFinish();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onError: {
                    data.enforceInterface(EstadoPrinter.token_IPrinter_Listener);
                    // The error code is read from the position Proxy.onError writes it, right
                    // after the token.
                    int erro = data.readInt();
                    this.onError(erro);
                    // Lets the Proxy's readException return normally.
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements PrinterListener {

            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return EstadoPrinter.token_IPrinter_Listener;
            }

            public void onFinish() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(EstadoPrinter.token_IPrinter_Listener);
                    // Flags 0 makes a blocking two-way call, so onFinish waits until the remote
                    // side has returned.
                    mRemote.transact(Stub.TRANSACTION_onFinish, _data, _reply,
                            0);
                    // Rethrows on this side any exception the remote Stub recorded in the reply.
                    _reply.readException();
                } finally {
                    // Both parcels come from a pool and are recycled in finally, even when
                    // transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onError(int erro) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(EstadoPrinter.token_IPrinter_Listener);
                    _data.writeInt(erro);
                    mRemote.transact(Stub.TRANSACTION_onError, _data, _reply,
                            0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public void onFinish() throws RemoteException;

    public void onError(int erro) throws RemoteException;

}
