package br.com.quaneren.posmp_api.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Printer of the GPOS700, reached through the vendor's binder pool (BaseBinder). The constructor
 * waits until the pool service is bound, so it must not run on the main thread. Each method is
 * one call to the printer binder; the print is built with printInit, the print* calls and
 * printFinish.
 */
public class IPrinterGetec extends BaseBinder {

    public enum Align {
        LEFT,
        CENTER,
        RIGHT
    }

    /**
     * The code the pool hands the printer binder out under, and that binder's descriptor. Both
     * must match the service side.
     */
    static final int BINDER_PRINTER = 1;
    static final String DESCRIPTOR = "wangpos.sdk4.base.IPrinter";

    /**
     * Codes follow method position below; the service side must use the same values.
     */
    static final int TRANSACTION_getPrinterStatus = (IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_printInit = (IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_printString = (IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_printImageBase = (IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_printPaper = (IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_printFinish = (IBinder.FIRST_CALL_TRANSACTION + 5);

    /**
     * Null when the pool has no printer; every call then throws RemoteException.
     */
    private IBinder mRemote;

    public IPrinterGetec(Context context) {
        mRemote = BaseBinder.getInstance(context).queryBinder(BINDER_PRINTER);
    }

    /**
     * Writes the token first; the caller adds the arguments.
     */
    private Parcel obtain() {
        Parcel _data = Parcel.obtain();
        _data.writeInterfaceToken(DESCRIPTOR);
        return _data;
    }

    /**
     * Sends _data and rethrows any exception the service wrote. The reply is returned unread for
     * the caller to read and recycle; _data is recycled here.
     */
    private Parcel transact(int code, Parcel _data) throws RemoteException {
        Parcel _reply = Parcel.obtain();
        try {
            if (mRemote == null) {
                throw new RemoteException("Impressora indisponível");
            }
            mRemote.transact(code, _data, _reply, 0);
            _reply.readException();
        } catch (RemoteException | RuntimeException e) {
            _reply.recycle();
            throw e;
        } finally {
            _data.recycle();
        }
        return _reply;
    }

    /**
     * Fills status[0] with the printer's status: 0 ready, 138 out of paper, 139 overheated, other
     * values another fault. Only the array's length is sent.
     */
    public void getPrinterStatus(int[] status) throws RemoteException {
        Parcel _data = obtain();
        _data.writeInt(status.length);
        Parcel _reply = transact(TRANSACTION_getPrinterStatus, _data);
        try {
            _reply.readIntArray(status);
        } finally {
            _reply.recycle();
        }
    }

    /**
     * Starts a new print, discarding anything queued before.
     */
    public void printInit() throws RemoteException {
        transact(TRANSACTION_printInit, obtain()).recycle();
    }

    public void printString(String text, int size, Align align, boolean bold, boolean underline) throws RemoteException {
        Parcel _data = obtain();
        _data.writeString(text);
        _data.writeInt(size);
        _data.writeInt(align.ordinal());
        _data.writeInt(bold ? 1 : 0);
        _data.writeInt(underline ? 1 : 0);
        transact(TRANSACTION_printString, _data).recycle();
    }

    /**
     * align is an Align ordinal (1 = center); offset is the left margin in dots.
     */
    public void printImageBase(Bitmap bitmap, int width, int height, int align, int offset) throws RemoteException {
        Parcel _data = obtain();
        // A 0 or 1 flag precedes the nullable bitmap.
        if (bitmap != null) {
            _data.writeInt(1);
            bitmap.writeToParcel(_data, 0);
        } else {
            _data.writeInt(0);
        }
        _data.writeInt(width);
        _data.writeInt(height);
        _data.writeInt(align);
        _data.writeInt(offset);
        transact(TRANSACTION_printImageBase, _data).recycle();
    }

    /**
     * Feeds the paper by the given number of lines.
     */
    public void printPaper(int lines) throws RemoteException {
        Parcel _data = obtain();
        _data.writeInt(lines);
        transact(TRANSACTION_printPaper, _data).recycle();
    }

    /**
     * Prints what was queued since printInit and returns when the printer is done.
     */
    public void printFinish() throws RemoteException {
        transact(TRANSACTION_printFinish, obtain()).recycle();
    }
}
