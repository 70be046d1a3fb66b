/*
 * Binder IPC contract for one callback, emvCoreCallback, which sends an index and input bytes and
 * receives an int result plus filled output arrays. The caller's outBuffer and intRets are sent
 * only as lengths. The implementation gets fresh arrays of those lengths and fills them, and the
 * Proxy copies the replies back into the caller's arrays. Stub is the service side, Proxy the
 * client side, and asInterface chooses between them.
 */
package br.com.quaneren.posmp_api.printer;

public interface ICallbackListener extends android.os.IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements ICallbackListener
	{
		private static final java.lang.String DESCRIPTOR = "wangpos.sdk4.base.ICallbackListener";
		/** Construct the stub at attach it to the interface. */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ICallbackListener interface,
		 * generating a proxy if needed.
		 */
		public static ICallbackListener asInterface(android.os.IBinder obj)
		{
			if ((obj == null))
			{
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ICallbackListener)))
			{
				return ((ICallbackListener) iin);
			}
			return new Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			switch (code)
			{
				case INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_emvCoreCallback:
				{
					data.enforceInterface(DESCRIPTOR);
					int _arg0;
					_arg0 = data.readInt();
					byte[] _arg1;
					_arg1 = data.createByteArray();
					byte[] _arg2;
					// A length of -1 means the caller passed null. Otherwise a zeroed array of
					// that length is allocated, because out-arrays carry no input content.
					int _len2 = data.readInt();
					if (_len2 < 0)
					{
						_arg2 = null;
					}
					else
					{
						_arg2 = new byte[_len2];
					}
					int[] _arg3;
					int _len3 = data.readInt();
					if (_len3 < 0)
					{
						_arg3 = null;
					}
					else
					{
						_arg3 = new int[_len3];
					}
					// The reply order (result, byte array, int array) must match the reads in
					// Proxy.emvCoreCallback.
					int _result = this.emvCoreCallback(_arg0, _arg1, _arg2, _arg3);
					reply.writeNoException();
					reply.writeInt(_result);
					reply.writeByteArray(_arg2);
					reply.writeIntArray(_arg3);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ICallbackListener
		{
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote)
			{
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder()
			{
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			@Override
			public int emvCoreCallback(int inIdx, byte[] inBuffer, byte[] outBuffer, int[] intRets) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				int _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(inIdx);
					_data.writeByteArray(inBuffer);
					// Only the length of each out-array is sent, with -1 for null; its contents
					// are not transmitted.
					if (outBuffer == null)
					{
						_data.writeInt(-1);
					}
					else
					{
						_data.writeInt(outBuffer.length);
					}
					if (intRets == null)
					{
						_data.writeInt(-1);
					}
					else
					{
						_data.writeInt(intRets.length);
					}
					mRemote.transact(Stub.TRANSACTION_emvCoreCallback, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
					// These reads copy the service's output into the caller's arrays in place. If
					// a reply length differs from the array's length, the Parcel throws.
					_reply.readByteArray(outBuffer);
					_reply.readIntArray(intRets);
				}
				finally
				{
					// The parcels are recycled even when the call fails.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}

		static final int TRANSACTION_emvCoreCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION);
	}

	public int emvCoreCallback(int inIdx, byte[] inBuffer, byte[] outBuffer, int[] intRets) throws android.os.RemoteException;
}
