package br.com.quaneren.posmp_api.printer;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the usdk device service, in the AIDL Stub/Proxy layout. Its descriptor is
 * EstadoPrinter.token_DeviceServer, read at each call. A client registers first and then asks for
 * the printer's binder, which InterfacePrinterIngenico.Stub.asInterface wraps.
 */
public interface InterfaceDeviceServerIngenico extends IInterface {

    public static abstract class Stub extends Binder implements InterfaceDeviceServerIngenico {

        /**
         * Codes follow method position below; the service side must use the same values.
         */
        static final int TRANSACTION_register = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getPrinter = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            this.attachInterface(this, EstadoPrinter.token_DeviceServer);
        }

        /**
         * Cast an IBinder object into an InterfaceDeviceServerIngenico interface,
         * generating a proxy if needed.
         */
        public static InterfaceDeviceServerIngenico asInterface(IBinder service) {
            if ((service == null)) {
                return null;
            }
            IInterface iin = service.queryLocalInterface(EstadoPrinter.token_DeviceServer);
            if (((iin != null) && (iin instanceof InterfaceDeviceServerIngenico))) {
                return ((InterfaceDeviceServerIngenico) iin);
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
                case TRANSACTION_register: {
                    data.enforceInterface(EstadoPrinter.token_DeviceServer);
                    Bundle _arg0;
                    // A 0 or 1 flag precedes the nullable Bundle, as the proxy writes it.
                    if ((0 != data.readInt())) {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    IBinder _arg1 = data.readStrongBinder();
                    this.register(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPrinter: {
                    data.enforceInterface(EstadoPrinter.token_DeviceServer);
                    IBinder _result = this.getPrinter();
                    reply.writeNoException();
                    reply.writeStrongBinder(_result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements InterfaceDeviceServerIngenico {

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
            public void register(Bundle param, IBinder client) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(EstadoPrinter.token_DeviceServer);
                    if ((param != null)) {
                        _data.writeInt(1);
                        param.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder(client);
                    mRemote.transact(Stub.TRANSACTION_register, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder getPrinter() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IBinder _result;
                try {
                    _data.writeInterfaceToken(EstadoPrinter.token_DeviceServer);
                    mRemote.transact(Stub.TRANSACTION_getPrinter, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readStrongBinder();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * param may be null; client is a binder that identifies the caller to the service.
     */
    public void register(Bundle param, IBinder client) throws RemoteException;

    /**
     * Returns the printer's binder, or null when the service has no printer.
     */
    public IBinder getPrinter() throws RemoteException;
}
