/*
 * Carries one call, onMessage with a text and two ints, across a Binder boundary. The receiving
 * side extends PushCallBackStub and implements onMessage. The calling side gets an IPushCallBack
 * from asInterface: either that same object, when it lives in the caller's process, or a proxy
 * that packs the arguments into a Parcel and transacts. Both sides share DESCRIPTOR and
 * TRANSACTION_onMessage, and the proxy must write the string and ints in the order the stub reads
 * them.
 */
package pelritec.shimo.Core.aidl;

public interface IPushCallBack extends android.os.IInterface
{
    public abstract class PushCallBackStub extends android.os.Binder implements pelritec.shimo.Core.aidl.IPushCallBack
    {
        /**
         * Interface token that the proxy writes and the stub checks; enforceInterface rejects a
         * parcel carrying any other token.
         */
        private static final String DESCRIPTOR = "pelritec.shimo.Core.AIDL.IPushCallBack";

        static final int TRANSACTION_onMessage = 1;

        /**
         * Construct the stub and attach it to the interface.
         */
        public PushCallBackStub()
        {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // return it directly to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an pelritec.shimo.Core.AIDL.IPushCallBack interface,
         * generating a proxy if needed.
         */
        public static pelritec.shimo.Core.aidl.IPushCallBack asInterface(android.os.IBinder obj)
        {
            if ((obj == null))
            {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A non-null match means the binder is local, so calls run directly with no
            // marshalling; otherwise a proxy is built around the remote binder.
            if (((iin != null) && (iin instanceof pelritec.shimo.Core.aidl.IPushCallBack)))
            {
                return ((pelritec.shimo.Core.aidl.IPushCallBack)iin);
            }
            return new pelritec.shimo.Core.aidl.IPushCallBack.PushCallBackStub.PushCallBackProxy(obj);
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
                // The framework's descriptor query is answered with DESCRIPTOR.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onMessage:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads msg, then aID, then commandID, the same order the proxy writes them;
                    // changing only one side scrambles the arguments.
                    this.onMessage(data.readString(), data.readInt(), data.readInt());
                    // Marks success, so the proxy's readException returns normally.
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class PushCallBackProxy implements pelritec.shimo.Core.aidl.IPushCallBack
        {
            private android.os.IBinder remote;

            PushCallBackProxy(android.os.IBinder remoteObj)
            {
                remote = remoteObj;
            }

            @Override
			public android.os.IBinder asBinder()
            {
                return remote;
            }

            @Override
			public void onMessage(String msg, int aID, int commandID) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(msg);
                    _data.writeInt(aID);
                    _data.writeInt(commandID);
                    // Flags 0 makes this a blocking call, so onMessage returns only after the
                    // receiver's implementation has finished.
                    remote.transact(PushCallBackStub.TRANSACTION_onMessage, _data, _reply, 0);
                    // Rethrows on this side an exception that the stub recorded in the reply.
                    _reply.readException();
                }
                finally
                {
                    // Both parcels come from a pool and are returned in finally, even when
                    // transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void onMessage(String msg, int aID, int commandID) throws android.os.RemoteException;
}
