/*
 * Binder interface for delivering SyncMessage objects to the publisher-side activity across
 * processes. Callers obtain an object from asInterface: the local Stub when the binder lives in
 * the same process, otherwise a Proxy that marshals send into a Parcel and calls transact. On the
 * receiving side, onTransact checks the interface token, rebuilds the message and calls the
 * implementing send. Both sides must agree on DESCRIPTOR, TRANSACTION_send and the Parcel layout:
 * the token, a 1/0 presence flag, then the SyncMessage fields.
 */
package uk.org.galrivio.sync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISyncPublisherActivity extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public abstract class Stub extends Binder implements ISyncPublisherActivity {
        private static final String DESCRIPTOR = "uk.org.galrivio.sync.ISyncPublisherActivity";

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process returns it directly, without a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an uk.org.galrivio.sync.ISyncPublisherActivity interface,
         * generating a proxy if needed.
         */
        public static ISyncPublisherActivity asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local object that does not implement this interface is not cast; it falls through
            // to a Proxy.
            if (((iin != null) && (iin instanceof ISyncPublisherActivity))) {
                return ((ISyncPublisherActivity) iin);
            }
            return new ISyncPublisherActivity.Stub.Proxy(obj);
        }

        public static ISyncPublisherActivity getDefaultImpl() {
            return ISyncPublisherActivity.Stub.Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the standard descriptor query so remote callers can check which
                    // interface they reached.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_send: {
                    // Throws SecurityException if the token written by writeInterfaceToken in the
                    // Proxy does not match, so mismatched callers are rejected before any argument
                    // is read.
                    data.enforceInterface(DESCRIPTOR);
                    SyncMessage _arg0;

                    // The flag mirrors the Proxy: 0 means a null message was sent, so send
                    // receives null rather than an empty object.
                    if ((0 != data.readInt())) {
                        _arg0 = SyncMessage.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }

                    this.send(_arg0);

                    // Writes the no-exception marker that the Proxy reads with readException.
                    reply.writeNoException();
                    return true;
                }

                default: {
                    // Unknown codes go to Binder, which handles the framework's standard
                    // transactions and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ISyncPublisherActivity {
            public static ISyncPublisherActivity sDefaultImpl;
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Sends a message to the publisher activity.
             */
            @Override
            public void send(SyncMessage message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((message != null)) {
                        _data.writeInt(1);
                        message.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    boolean _status = this.remote.transact(ISyncPublisherActivity.Stub.TRANSACTION_send, _data, _reply, 0);

                    // A false status means the remote side did not handle the code, and the static
                    // default implementation, if set, takes the call instead; otherwise
                    // readException rethrows any exception the remote side reported.
                    if (_status || (null == getDefaultImpl())) {
                        _reply.readException();
                        return;
                    }

                    getDefaultImpl().send(message);
                    return;
                } finally {
                    // Parcels come from a shared pool, so they are returned in finally even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * The first code in the user range; Stub and Proxy both read this constant, so send maps
         * to the same code on both sides.
         */
        static final int TRANSACTION_send = (IBinder.FIRST_CALL_TRANSACTION);
    }

    /**
     * Sends a message to the publisher activity.
     */
    void send(SyncMessage message) throws RemoteException;
}
