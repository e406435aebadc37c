/*
 * Binder interface through which a client starts and stops a push service, and registers or
 * unregisters an IPushCallBack to receive its messages. The service subclasses PushServiceStub,
 * whose onTransact checks the interface token and maps each transaction code to start, stop,
 * registerCallback or unregisterCallback. Clients get a PushServiceProxy from asInterface. The
 * proxy writes the token and, for the callback calls, the callback's binder, then transacts and
 * waits for the reply. Callback binders arriving here are turned back into IPushCallBack objects
 * with IPushCallBack's own asInterface, so the service can later call onMessage on them.
 */
package pelritec.shimo.Core.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPushService extends  IInterface
{

	public abstract class PushServiceStub extends Binder implements IPushService
	{
		private static final String DESCRIPTOR = "pelritec.shimo.Core.AIDL.IPushService";

		/**
		 * Codes 1 to 4 identify each method on the wire; the proxy and onTransact must use the
		 * same values.
		 */
		static final int TRANSACTION_registerCallback = 1;

		static final int TRANSACTION_unregisterCallback = 2;

		public static final int TRANSACTION_start = 3;

		public static final int TRANSACTION_stop = 4;

		/**
		 * Construct the stub and attach it to the interface.
		 */
		public PushServiceStub()
		{
			this.attachInterface(this, PushServiceStub.DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an pelritec.shimo.Core.AIDL.IPushService interface,
		 * generating a proxy if needed.
		 */
		public static IPushService asInterface(IBinder obj)
		{
			if (obj == null)
			{
				return null;
			}
			// In the same process the stub itself is returned and calls run directly; otherwise a
			// proxy wraps the remote binder.
			IInterface iin = obj.queryLocalInterface(PushServiceStub.DESCRIPTOR);
			if (iin != null && iin instanceof IPushService)
			{
				return (IPushService) iin;
			}
			return new PushServiceStub.PushServiceProxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch (code)
			{
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(PushServiceStub.DESCRIPTOR);
				return true;
			}
			case TRANSACTION_start:
			{
				// Rejects a parcel whose token is not DESCRIPTOR before running the method.
				data.enforceInterface(PushServiceStub.DESCRIPTOR);
				this.start();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stop:
			{
				data.enforceInterface(PushServiceStub.DESCRIPTOR);
				this.stop();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_registerCallback:
			{
				data.enforceInterface(PushServiceStub.DESCRIPTOR);
				pelritec.shimo.Core.aidl.IPushCallBack _arg0;
				// A null binder gives a null callback; a binder from another process becomes an
				// IPushCallBack proxy through which the service can call back.
				_arg0 = IPushCallBack.PushCallBackStub.asInterface(data.readStrongBinder());
				this.registerCallback(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unregisterCallback:
			{
				data.enforceInterface(PushServiceStub.DESCRIPTOR);
				pelritec.shimo.Core.aidl.IPushCallBack _arg0;
				// For a remote binder, asInterface builds a new proxy on each call, so this object
				// is not the instance registerCallback received, though asBinder() on both gives
				// the same binder.
				_arg0 = IPushCallBack.PushCallBackStub.asInterface(data.readStrongBinder());
				this.unregisterCallback(_arg0);
				reply.writeNoException();
				return true;
			}
			}
			// Unknown codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class PushServiceProxy implements IPushService
		{
			private IBinder remote;

			PushServiceProxy(IBinder remoteObj)
			{
				this.remote = remoteObj;
			}

			@Override
			public IBinder asBinder()
			{
				return this.remote;
			}

			@Override
			public void registerCallback(pelritec.shimo.Core.aidl.IPushCallBack callBack)
			{
				// registerCallback declares no RemoteException, so the whole call is wrapped and
				// any throwable, checked or not, is rethrown unchanged through sneakyThrow.
				try
				{
					Parcel _data = Parcel.obtain();
					Parcel _reply = Parcel.obtain();
					try
					{
						_data.writeInterfaceToken(PushServiceStub.DESCRIPTOR);
						// A null callback is sent as a null binder, which the stub turns back into
						// null.
						_data.writeStrongBinder(callBack != null ? callBack.asBinder() : null);
						// Flags 0 makes the call block until the service's registerCallback
						// returns.
						this.remote.transact(PushServiceStub.TRANSACTION_registerCallback, _data, _reply, 0);
						_reply.readException();
					}
					finally
					{
						_reply.recycle();
						_data.recycle();
					}
				}
				catch (Throwable thrown)
				{
					// sneakyThrow never returns; the throw statement only tells the compiler that
					// the method ends here.
					throw sneakyThrow(thrown);
				}
			}

			@Override
			public void unregisterCallback(pelritec.shimo.Core.aidl.IPushCallBack callBack) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(PushServiceStub.DESCRIPTOR);
					_data.writeStrongBinder(callBack != null ? callBack.asBinder() : null);
					this.remote.transact(PushServiceStub.TRANSACTION_unregisterCallback, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void start() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(PushServiceStub.DESCRIPTOR);
					// start carries only the interface token, with no arguments; stop below does
					// the same.
					this.remote.transact(PushServiceStub.TRANSACTION_start, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void stop() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(PushServiceStub.DESCRIPTOR);
					this.remote.transact(PushServiceStub.TRANSACTION_stop, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}

			}

			/**
			 * Rethrows any throwable, checked ones included, without declaring it.
			 */
			@SuppressWarnings("unchecked")
			private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
			{
				// The cast to T is erased at runtime, so the original throwable propagates
				// unchanged while the compiler treats it as unchecked.
				throw (T) thrown;
			}
		}
	}

	void start() throws RemoteException;

	void stop() throws RemoteException;

	void registerCallback(pelritec.shimo.Core.aidl.IPushCallBack callBack);

	void unregisterCallback(pelritec.shimo.Core.aidl.IPushCallBack callBack) throws RemoteException;

}
