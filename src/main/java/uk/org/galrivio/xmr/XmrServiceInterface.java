/*
 * Binder interface through which a client hands the service an XmrSubscriberActivity callback.
 * Stub is the receiving side. asInterface returns the local object when caller and service share a
 * process, and otherwise wraps the remote binder in Proxy. Proxy writes the descriptor token and
 * the callback's binder. onTransact checks the token, rebuilds the callback with
 * XmrSubscriberActivity.Stub.asInterface and calls registerActivity.
 */
package uk.org.galrivio.xmr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface XmrServiceInterface extends IInterface
{
    public static abstract class Stub extends Binder implements XmrServiceInterface
    {
        /**
         * Both sides must use this descriptor; enforceInterface rejects a call whose token
         * differs.
         */
        private static final String DESCRIPTOR = "uk.org.galrivio.xmr.IXmrSubscriberService";

        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a local stub is returned as is, so calls skip parceling.
         */
        public static XmrServiceInterface asInterface(IBinder obj)
        {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof XmrServiceInterface))) {
                return ((XmrServiceInterface) iin);
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        public static XmrServiceInterface getDefaultImpl()
        {
            return Proxy.sDefaultImpl;
        }

        private static class Proxy implements XmrServiceInterface
        {

            private IBinder mRemote;
            /**
             * Fallback used only when transact returns false and this is non-null.
             */
            public static XmrServiceInterface sDefaultImpl;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            @Override
            public void registerActivity(XmrSubscriberActivity activity) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder, which asInterface on the receiving
                    // side turns back into null.
                    data.writeStrongBinder((activity != null ? activity.asBinder() : null));
                    boolean _status = this.mRemote.transact(TRANSACTION_registerActivity, data, reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        getDefaultImpl().registerActivity(activity);
                        return;
                    }
                    // Rethrows any exception the receiving side wrote into the reply.
                    reply.readException();
                }
                finally
                {
                    // Recycled in finally, so both parcels go back to the pool even when transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * The first user transaction code; registerActivity is the only method.
         */
        static final int TRANSACTION_registerActivity = (IBinder.FIRST_CALL_TRANSACTION );

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                // Answers descriptor queries from the Binder framework.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerActivity:
                    data.enforceInterface(DESCRIPTOR);
                    XmrSubscriberActivity activity = XmrSubscriberActivity.Stub.asInterface(data.readStrongBinder());
                    this.registerActivity(activity);
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void registerActivity(XmrSubscriberActivity activity) throws RemoteException;
}
