/*
 * Defines a Binder IPC contract with a single call that registers a subscriber activity with the
 * subscriber service. The proxy sends the activity as a binder. The stub's onTransact turns that
 * binder back into an ISyncSubscriberActivity through SubscriberActivityStub.asInterface, which
 * gives the activity object itself when it lives in the service's process and a proxy otherwise.
 * It then passes the activity to registerActivity on the concrete subclass.
 */
package uk.org.galrivio.sync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Remote interface of the sync subscriber service */
public interface ISyncSubscriberService extends IInterface {
    /**Register an activity to this subscriber*/
    void registerActivity(ISyncSubscriberActivity subscriberActivity) throws RemoteException;

    /** Local-side IPC implementation stub class. */
    abstract class SubscriberServiceStub extends Binder implements ISyncSubscriberService {
        /**
         * Token both ends must share; enforceInterface on the service side rejects a parcel with a
         * different one.
         */
        private static final String DESCRIPTOR = "uk.org.galrivio.sync.ISyncSubscriberService";
        /**
         * The only call here, so it uses the first user transaction code.
         */
        static final int TRANSACTION_registerActivity = 1;

        public SubscriberServiceStub() {
            // Lets asInterface return this object directly to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an uk.org.galrivio.sync.ISyncSubscriberService interface,
         * generating a proxy if needed.
         */
        public static ISyncSubscriberService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A local match skips the proxy; otherwise the binder is remote and gets wrapped.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ISyncSubscriberService) {
                return (ISyncSubscriberService) iin;
            }
            return new SubscriberServiceProxy(obj);
        }

        /**
         * Fallback used by the proxy when transact returns false; null unless sDefaultImpl is
         * assigned.
         */
        public static ISyncSubscriberService getDefaultImpl() {
            return SubscriberServiceProxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerActivity: {
                    data.enforceInterface(DESCRIPTOR);
                    ISyncSubscriberActivity _arg0;
                    // A null binder gives a null activity, because asInterface returns null for
                    // null; otherwise the service gets either the local activity object or a proxy
                    // that calls back over Binder.
                    _arg0 = ISyncSubscriberActivity.SubscriberActivityStub.asInterface(data.readStrongBinder());
                    this.registerActivity(_arg0);
                    // Signals success so readException on the caller returns normally.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class SubscriberServiceProxy implements ISyncSubscriberService {
            private IBinder mRemote;
            public static ISyncSubscriberService sDefaultImpl;

            SubscriberServiceProxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            /**Register an activity to this subscriber*/
            public void registerActivity(ISyncSubscriberActivity subscriberActivity) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The activity travels as its binder; a null activity is sent as a null
                    // binder.
                    _data.writeStrongBinder(subscriberActivity != null ? subscriberActivity.asBinder() : null);
                    // Blocking two-way call; false means the remote did not handle the code.
                    boolean _status = mRemote.transact(TRANSACTION_registerActivity, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().registerActivity(subscriberActivity);
                        return;
                    }
                    // Rethrows any exception the service wrote into the reply.
                    _reply.readException();
                } finally {
                    // Parcels are returned to the pool in every outcome.
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }
    }

}
