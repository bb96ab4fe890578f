/*
 * Binder interface through which the subscriber thread pushes each XmrMessage to a registered
 * client. It follows the same Stub and Proxy pattern as the service interface. Proxy writes the
 * descriptor, a 1/0 presence flag and the message fields through writeToParcel. onTransact reads
 * the flag and either rebuilds the message through CREATOR or passes null. The transact flags are
 * 0, so each call is two-way: the sender blocks until the receiver's deliverMessage returns.
 */
package uk.org.galrivio.xmr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface XmrSubscriberActivity extends IInterface
{

    public static abstract class Stub extends Binder implements XmrSubscriberActivity
    {
        /**
         * A different descriptor from the service interface, so a token from one binder is
         * rejected by the other.
         */
        private static final String DESCRIPTOR = "uk.org.galrivio.xmr.IXmrSubscriberActivity";

        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * When the caller holds the local stub, deliverMessage runs directly on the caller's
         * thread without parceling.
         */
        public static XmrSubscriberActivity asInterface(IBinder obj)
        {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof XmrSubscriberActivity))) {
                return ((XmrSubscriberActivity) iin);
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Returns the fallback used when a transact call returns false; it stays null unless
         * assigned.
         */
        public static XmrSubscriberActivity getDefaultImpl()
        {
            return Stub.Proxy.sDefaultImpl;
        }

        private static class Proxy implements XmrSubscriberActivity
        {

            private IBinder mRemote;
            public static XmrSubscriberActivity sDefaultImpl;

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
            public void deliverMessage(XmrMessage message) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // onTransact reads this flag first, before the message fields.
                    if ((message != null))
                    {
                        data.writeInt(1);
                        message.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    // A dead receiving process surfaces here as a RemoteException.
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_deliverMessage, data, reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        getDefaultImpl().deliverMessage(message);
                        return;
                    }
                    // Rethrows any exception the receiver wrote into the reply.
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

            }
        }

        /**
         * Same numeric value as the service's registerActivity code; each binder dispatches only
         * its own interface, so they do not collide.
         */
        static final int TRANSACTION_deliverMessage = (IBinder.FIRST_CALL_TRANSACTION );

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_deliverMessage:
                    data.enforceInterface(DESCRIPTOR);
                    XmrMessage message;
                    // Zero means the sender passed a null message, which is delivered as null.
                    if ((0 != data.readInt()))
                    {
                        message = XmrMessage.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        message = null;
                    }
                    this.deliverMessage(message);
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void deliverMessage(XmrMessage message) throws RemoteException;

}
