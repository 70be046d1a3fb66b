/*
 * Carries the usdk printer's commands over Binder, with one transaction code per method and no
 * gaps between codes. Every Proxy call starts its parcel through obtain(), which writes the
 * descriptor token, then appends its arguments. It then passes the parcel to transact, which sends
 * it, rethrows the service's exception and recycles both parcels. Stub.onTransact turns away codes
 * outside the eleven method codes and checks the token once for all of them. It then reads the
 * arguments in the Proxy's write order and dispatches to the abstract method. The listener given
 * to startPrint crosses as a binder so the service can call it back.
 */
package br.com.quaneren.posmp_api.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the usdk printer, in the AIDL Stub/Proxy layout. Its descriptor is
 * EstadoPrinter.token_IPrinter, read at each call. Text, images, spacing and feeds are queued;
 * startPrint prints the queue and reports through OnPrintListenerIngenico.
 */
public interface InterfacePrinterIngenico extends IInterface {

    public static abstract class Stub extends Binder implements InterfacePrinterIngenico {

        /**
         * Codes follow method position below; the service side must use the same values.
         */
        static final int TRANSACTION_addText = (IBinder.FIRST_CALL_TRANSACTION + 0);
        /**
         * Starting at FIRST_CALL_TRANSACTION, which is 1, the codes run without gaps from 1 for
         * addText to 11 for startPrint. The range check in onTransact relies on that.
         */
        static final int TRANSACTION_addImage = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_setYSpace = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_setAscSize = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_setAscScale = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_setHzSize = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_setHzScale = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_setPrnGray = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_feedLine = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_cutPaper = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_startPrint = (IBinder.FIRST_CALL_TRANSACTION + 10);

        public Stub() {
            // InterfacePrinter registers under this same token_IPrinter descriptor, so the
            // descriptor alone does not tell the two apart; asInterface adds an instanceof test.
            this.attachInterface(this, EstadoPrinter.token_IPrinter);
        }

        /**
         * Cast an IBinder object into an InterfacePrinterIngenico interface,
         * generating a proxy if needed.
         */
        public static InterfacePrinterIngenico asInterface(IBinder service) {
            if ((service == null)) {
                return null;
            }
            IInterface iin = service.queryLocalInterface(EstadoPrinter.token_IPrinter);
            // A local object of InterfacePrinter shares the descriptor but fails this test, so it
            // is wrapped in a Proxy.
            if (((iin != null) && (iin instanceof InterfacePrinterIngenico))) {
                return ((InterfacePrinterIngenico) iin);
            }
            return new Proxy(service);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answered before the range check because this code lies outside the method codes and
            // its parcel carries no token to enforce.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(EstadoPrinter.token_IPrinter);
                return true;
            }
            // A code outside 1..11, for example 12, goes to Binder's default handling without
            // reading the parcel. Every code inside that range has a case below, so the switch
            // needs no default.
            if (code < TRANSACTION_addText || code > TRANSACTION_startPrint) {
                return super.onTransact(code, data, reply, flags);
            }
            // Checked once, before any case reads an argument; a parcel whose leading token is not
            // token_IPrinter throws SecurityException here.
            data.enforceInterface(EstadoPrinter.token_IPrinter);
            switch (code) {
                case TRANSACTION_addText: {
                    // The int is read into a local before the string, matching the Proxy's write
                    // order of align first and then text.
                    int _arg0 = data.readInt();
                    this.addText(_arg0, data.readString());
                    break;
                }
                case TRANSACTION_addImage: {
                    int _arg0 = data.readInt();
                    // createByteArray gives null when the Proxy wrote a null array.
                    this.addImage(_arg0, data.createByteArray());
                    break;
                }
                case TRANSACTION_setYSpace:
                    this.setYSpace(data.readInt());
                    break;
                case TRANSACTION_setAscSize:
                    this.setAscSize(data.readInt());
                    break;
                case TRANSACTION_setAscScale:
                    this.setAscScale(data.readInt());
                    break;
                case TRANSACTION_setHzSize:
                    this.setHzSize(data.readInt());
                    break;
                case TRANSACTION_setHzScale:
                    this.setHzScale(data.readInt());
                    break;
                case TRANSACTION_setPrnGray:
                    this.setPrnGray(data.readInt());
                    break;
                case TRANSACTION_feedLine:
                    this.feedLine(data.readInt());
                    break;
                case TRANSACTION_cutPaper:
                    // This parcel holds only the token, so nothing is read.
                    this.cutPaper();
                    break;
                case TRANSACTION_startPrint:
                    // The asInterface shown for the listener returns null for a null binder, so a
                    // caller that passed no listener reaches startPrint with null.
                    this.startPrint(OnPrintListenerIngenico.Stub.asInterface(data.readStrongBinder()));
                    break;
            }
            // One success header serves every dispatched case; none of the methods returns a
            // value, so nothing follows it.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements InterfacePrinterIngenico {

            /**
             * The service's binder, held for the Proxy's lifetime; asBinder returns it rather than
             * the Proxy.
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

            /**
             * Sends the token and the arguments already written to _data, then rethrows any
             * exception the service wrote. The parcels are recycled either way.
             */
            private void transact(int code, Parcel _data) throws RemoteException {
                // Only the reply is obtained here. _data comes from the caller, already holding
                // token and arguments, and is recycled here as well. Callers must not touch it
                // after this returns or throws.
                Parcel _reply = Parcel.obtain();
                try {
                    // Flags 0 block this thread until the service's onTransact returns.
                    mRemote.transact(code, _data, _reply, 0);
                    // Rethrows locally any exception the service wrote into the reply, before the
                    // finally block recycles the parcels.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            private Parcel obtain() {
                Parcel _data = Parcel.obtain();
                // The token must come before any argument, because the Stub's enforceInterface
                // reads it first. Every Proxy method builds its parcel here, so each one carries
                // it.
                _data.writeInterfaceToken(EstadoPrinter.token_IPrinter);
                return _data;
            }

            private void transactInt(int code, int value) throws RemoteException {
                // Used by the seven methods with a single int argument; the int follows the token,
                // as the Stub's single readInt expects.
                Parcel _data = obtain();
                _data.writeInt(value);
                transact(code, _data);
            }

            @Override
            public void addText(int align, String text) throws RemoteException {
                Parcel _data = obtain();
                _data.writeInt(align);
                _data.writeString(text);
                transact(Stub.TRANSACTION_addText, _data);
            }

            @Override
            public void addImage(int align, byte[] imageData) throws RemoteException {
                Parcel _data = obtain();
                _data.writeInt(align);
                _data.writeByteArray(imageData);
                transact(Stub.TRANSACTION_addImage, _data);
            }

            @Override
            public void setYSpace(int space) throws RemoteException {
                transactInt(Stub.TRANSACTION_setYSpace, space);
            }

            @Override
            public void setAscSize(int size) throws RemoteException {
                transactInt(Stub.TRANSACTION_setAscSize, size);
            }

            @Override
            public void setAscScale(int scale) throws RemoteException {
                transactInt(Stub.TRANSACTION_setAscScale, scale);
            }

            @Override
            public void setHzSize(int size) throws RemoteException {
                transactInt(Stub.TRANSACTION_setHzSize, size);
            }

            @Override
            public void setHzScale(int scale) throws RemoteException {
                transactInt(Stub.TRANSACTION_setHzScale, scale);
            }

            @Override
            public void setPrnGray(int gray) throws RemoteException {
                transactInt(Stub.TRANSACTION_setPrnGray, gray);
            }

            @Override
            public void feedLine(int lines) throws RemoteException {
                transactInt(Stub.TRANSACTION_feedLine, lines);
            }

            @Override
            public void cutPaper() throws RemoteException {
                // A parcel holding only the token, matching the cutPaper case, which reads
                // nothing.
                transact(Stub.TRANSACTION_cutPaper, obtain());
            }

            @Override
            public void startPrint(OnPrintListenerIngenico listener) throws RemoteException {
                Parcel _data = obtain();
                // A null listener is sent as a null binder and reaches the service's startPrint as
                // null.
                _data.writeStrongBinder(((listener != null) ? listener.asBinder() : null));
                transact(Stub.TRANSACTION_startPrint, _data);
            }
        }
    }

    /**
     * align: 0 left, 1 center, 2 right, as the printer classes here pass it.
     */
    public void addText(int align, String text) throws RemoteException;

    /**
     * imageData is an encoded image (the callers send JPEG).
     */
    public void addImage(int align, byte[] imageData) throws RemoteException;

    /**
     * Spacing in dots between queued lines and images; 0 makes them touch.
     */
    public void setYSpace(int space) throws RemoteException;

    public void setAscSize(int size) throws RemoteException;

    public void setAscScale(int scale) throws RemoteException;

    public void setHzSize(int size) throws RemoteException;

    public void setHzScale(int scale) throws RemoteException;

    public void setPrnGray(int gray) throws RemoteException;

    public void feedLine(int lines) throws RemoteException;

    public void cutPaper() throws RemoteException;

    /**
     * Prints what was queued. Returns at once; the outcome arrives later through the listener.
     */
    public void startPrint(OnPrintListenerIngenico listener) throws RemoteException;
}
