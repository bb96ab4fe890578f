/*
 * Defines a Binder IPC contract through which a client registers a listener with a publisher
 * service and publishes sender and payload string pairs to it, possibly from another process. A
 * caller gets an instance from PublisherServiceStub.asInterface. In the same process that is the
 * service object itself; otherwise it is a proxy that writes the interface token and the arguments
 * into a Parcel and sends them under a transaction code. On the service side onTransact checks the
 * token, reads the arguments back in the same order and calls the concrete subclass of the stub.
 * Codes and argument order must match on both ends.
 */
package uk.org.galrivio.sync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Remote interface of the sync publisher service */
public interface ISyncPublisherService extends IInterface {
    /** Register a listener on this Publisher */
    void registerSubscriber(ISyncPublisherActivity listener) throws RemoteException;

    /** Publish a new message out over the publisher port */
    void publish(String sender, String payload) throws RemoteException;

    /** Local-side IPC implementation stub class. */
    abstract class PublisherServiceStub extends Binder implements ISyncPublisherService {
        /**
         * Written first by the proxy and checked by enforceInterface on the receiving side, so
         * both ends must use the same string or the call is rejected.
         */
        private static final String DESCRIPTOR = "uk.org.galrivio.sync.ISyncPublisherService";
        /**
         * onTransact dispatches on these codes; changing a value breaks callers that still send
         * the old number.
         */
        static final int TRANSACTION_publish = 2;
        static final int TRANSACTION_registerSubscriber = 1;

        public PublisherServiceStub() {
            // Registering under the descriptor lets queryLocalInterface in asInterface return this
            // object directly to callers in the same process, so no parceling happens.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an uk.org.galrivio.sync.ISyncPublisherService interface,
         * generating a proxy if needed.
         */
        public static ISyncPublisherService asInterface(IBinder obj) {
            // A null binder gives a null interface rather than a proxy around nothing.
            if (obj == null) {
                return null;
            }
            // A non-null result means the binder lives in this process; otherwise it belongs to
            // another process and is wrapped in a proxy below.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ISyncPublisherService) {
                return (ISyncPublisherService) iin;
            }
            return new PublisherServiceProxy(obj);
        }

        /**
         * The proxies fall back to this when transact reports a code as unhandled; it is null
         * unless something assigns sDefaultImpl.
         */
        public static ISyncPublisherService getDefaultImpl() {
            return PublisherServiceProxy.sDefaultImpl;
        }

        /**
         * The stub is itself the binder that is handed to other processes.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Service-side dispatcher; codes not matched here go to Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION: {
                    // Answers the interface-descriptor query with the token.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerSubscriber: {
                    // Rejects a parcel whose token differs from this interface's descriptor before
                    // any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    ISyncPublisherActivity _arg0;
                    // The listener arrives as a binder and is turned back into an interface
                    // through the listener type's stub.
                    _arg0 = ISyncPublisherActivity.Stub.asInterface(data.readStrongBinder());
                    this.registerSubscriber(_arg0);
                    // Marks the reply as successful so readException on the calling side returns
                    // normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_publish: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    // Strings are read in the order the proxy wrote them: sender first, then
                    // payload.
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    this.publish(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side implementation that forwards each call across the wrapped binder.
         */
        private static class PublisherServiceProxy implements ISyncPublisherService {
            private IBinder mRemote;
            public static ISyncPublisherService sDefaultImpl;

            PublisherServiceProxy(IBinder remote) {
                mRemote = remote;
            }

            /**
             * Returns the remote binder, so passing this proxy on still reaches the same service.
             */
            public IBinder asBinder() {
                return mRemote;
            }

            /** Register a listener on this Publisher */
            public void registerSubscriber(ISyncPublisherActivity listener) throws RemoteException {
                // Parcels come from a pool and are handed back in the finally block, even when
                // transact throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // Flags of 0 make this a blocking two-way call; false means the remote did not
                    // handle the code, and then the default implementation takes the call if one
                    // is set.
                    boolean _status = mRemote.transact(TRANSACTION_registerSubscriber, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().registerSubscriber(listener);
                        return;
                    }
                    // Rethrows on this side any exception the service recorded in the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /** Publish a new message out over the publisher port */
            public void publish(String sender, String payload) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sender is written before payload, matching the read order in onTransact.
                    _data.writeString(sender);
                    _data.writeString(payload);
                    boolean _status = mRemote.transact(TRANSACTION_publish, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().publish(sender, payload);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }
    }

}
