package br.com.quaneren.posmp_api.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the device service that hands out the printer, in the AIDL Stub/Proxy
 * layout. Its descriptor is EstadoPrinter.token_DeviceServer, read at each call, so it must be
 * set to the remote service's descriptor before this is used.
 */
public interface InterfaceDeviceServer extends IInterface {

    public static abstract class Stub extends Binder implements InterfaceDeviceServer {

        /**
         * The position of getPrinter in the vendor's device service; both sides must agree.
         */
        static final int TRANSACTION_getPrinter = (IBinder.FIRST_CALL_TRANSACTION + 8);

        public Stub() {
            this.attachInterface(this, EstadoPrinter.token_DeviceServer);
        }

        /**
         * Cast an IBinder object into an InterfaceDeviceServer interface,
         * generating a proxy if needed.
         */
        public static InterfaceDeviceServer asInterface(IBinder service) {
            if ((service == null)) {
                return null;
            }
            IInterface iin = service.queryLocalInterface(EstadoPrinter.token_DeviceServer);
            if (((iin != null) && (iin instanceof InterfaceDeviceServer))) {
                return ((InterfaceDeviceServer) iin);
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
                    reply.writeString(EstadoPrinter.token_DeviceServer);
                    return true;
                case TRANSACTION_getPrinter: {
                    data.enforceInterface(EstadoPrinter.token_DeviceServer);
                    InterfacePrinter _result = this.getPrinter();
                    reply.writeNoException();
                    // A null printer travels as a null binder.
                    reply.writeStrongBinder(((_result != null) ? _result.asBinder() : null));
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements InterfaceDeviceServer {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return EstadoPrinter.token_DeviceServer;
            }

            @Override
            public InterfacePrinter getPrinter() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                InterfacePrinter _result;
                try {
                    _data.writeInterfaceToken(EstadoPrinter.token_DeviceServer);
                    mRemote.transact(Stub.TRANSACTION_getPrinter, _data, _reply, 0);
                    _reply.readException();
                    _result = InterfacePrinter.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * Returns null when the service has no printer.
     */
    public InterfacePrinter getPrinter() throws RemoteException;
}
