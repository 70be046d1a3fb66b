/*
 * Binder IPC contract with a single call, queryBinder, which maps an integer code to another
 * IBinder. Stub is the service-side base: it unmarshals transactions and calls the implementation.
 * Proxy is the client side: it marshals the code and reads the binder back. asInterface chooses
 * between them. DESCRIPTOR must match the remote service's descriptor, or enforceInterface rejects
 * the call.
 */
package br.com.quaneren.posmp_api.printer;

public interface IBinderPool extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements IBinderPool {
        private static final String DESCRIPTOR = "wangpos.sdk4.base.IBinderPool";
        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IBinderPool interface,
         * generating a proxy if needed.
         */
        public static IBinderPool asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // When the binder lives in the same process, the local object is returned directly and
            // no parcels are used; otherwise the binder is wrapped in a Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IBinderPool) {
                return ((IBinderPool) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's descriptor query for this binder.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_queryBinder: {
                    // Rejects a parcel whose interface token differs from DESCRIPTOR before the
                    // code argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    android.os.IBinder _result = this.queryBinder(_arg0);
                    reply.writeNoException();
                    reply.writeStrongBinder(_result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IBinderPool {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public android.os.IBinder queryBinder(int binderCode) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.os.IBinder _result;
                try {
                    // The write order (token, then int) must mirror the reads in onTransact. Flags
                    // of 0 make this a blocking two-way call.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(binderCode);
                    mRemote.transact(Stub.TRANSACTION_queryBinder, _data, _reply, 0);
                    // Rethrows an exception if the service reported one; otherwise the returned
                    // binder, which may be null, is read.
                    _reply.readException();
                    _result = _reply.readStrongBinder();
                } finally {
                    // Both parcels are recycled even if transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * This is the only transaction code, the first user-defined one; renumbering it breaks the
         * match with the service's onTransact.
         */
        static final int TRANSACTION_queryBinder = (android.os.IBinder.FIRST_CALL_TRANSACTION);
    }

    public android.os.IBinder queryBinder(int binderCode) throws android.os.RemoteException;
}
