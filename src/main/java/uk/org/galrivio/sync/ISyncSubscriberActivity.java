/*
 * Defines a Binder IPC contract for delivering a SyncMessage to a subscriber activity that may
 * live in another process. asInterface returns the local object, or wraps a remote binder in
 * SubscriberActivityProxy. The proxy writes a presence flag and then the flattened message into a
 * Parcel. The stub's onTransact reads the flag, rebuilds the message with SyncMessage.CREATOR and
 * calls onMessage on the concrete subclass.
 */
package uk.org.galrivio.sync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** A Remote Sync Activity */
public interface ISyncSubscriberActivity extends IInterface {
    /**Send a message to this activity*/
    void onMessage(SyncMessage message) throws RemoteException;

    /** Local-side IPC implementation stub class. */
    abstract class SubscriberActivityStub extends Binder implements ISyncSubscriberActivity {
        /**
         * Token both ends must share; enforceInterface rejects a parcel carrying a different one.
         */
        private static final String DESCRIPTOR = "uk.org.galrivio.sync.ISyncSubscriberActivity";
        /**
         * Only one call exists, so onMessage uses the first user transaction code.
         */
        static final int TRANSACTION_onMessage = 1;

        public SubscriberActivityStub() {
            // Lets queryLocalInterface find this object, so same-process callers skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an uk.org.galrivio.sync.ISyncSubscriberActivity interface,
         * generating a proxy if needed.
         */
        public static ISyncSubscriberActivity asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Non-null only when the binder lives in this process; a remote binder is wrapped in a
            // proxy instead.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ISyncSubscriberActivity) {
                return (ISyncSubscriberActivity) iin;
            }
            return new SubscriberActivityProxy(obj);
        }

        /**
         * Used by the proxy when transact returns false; null unless sDefaultImpl is assigned.
         */
        public static ISyncSubscriberActivity getDefaultImpl() {
            return SubscriberActivityProxy.sDefaultImpl;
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
                case TRANSACTION_onMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    SyncMessage _arg0;
                    // A leading 0 means the caller passed null; any other value means a flattened
                    // message follows, matching the 1 or 0 the proxy writes.
                    if (0 != data.readInt()) {
                        // CREATOR must read exactly the fields writeToParcel writes, in the same
                        // order, or later fields are misread.
                        _arg0 = SyncMessage.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onMessage(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class SubscriberActivityProxy implements ISyncSubscriberActivity {
            private IBinder mRemote;
            public static ISyncSubscriberActivity sDefaultImpl;

            SubscriberActivityProxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            /**Send a message to this activity*/
            public void onMessage(SyncMessage message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The int flag lets a null message cross the boundary and come back as null.
                    if (message != null) {
                        _data.writeInt(1);
                        // Flags of 0 write the message as an ordinary call argument.
                        message.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(TRANSACTION_onMessage, _data, _reply, 0);
                    // An unhandled code falls back to the default implementation when one exists;
                    // otherwise readException below runs.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onMessage(message);
                        return;
                    }
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool whether the call succeeded, fell back or
                    // threw.
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }
    }

}
