/*
 * Thread that subscribes at the XMR address to the given channel and to "H", polling the
 * subscription together with the inproc control socket. Each incoming message is read as three
 * frames (channel, signature, payload) and forwarded to the registered callback; with no callback
 * set it is dropped. TERM on the control socket or termination of the context ends the loop. Other
 * ZeroMQ errors are sent as failed messages and polling continues.
 */
package uk.org.galrivio.xmr;

import android.os.RemoteException;
import android.util.Log;

import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

public class XmrSubscriberThread extends Thread
{
    /**
     * Volatile because the binder thread sets it while this thread reads it; each use copies it to
     * a local, so a change cannot null it between the check and the call.
     */
    private volatile XmrSubscriberActivity activity;
    private ZContext zContext;
    private String address;
    private String channel;

    public XmrSubscriberThread(ZContext c, String address, String channel)
    {
        this.zContext = c;
        this.address = address;
        this.channel = channel;
    }

    public void setActivity(XmrSubscriberActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        ZContext context = ZContext.shadow(this.zContext);
        try
        {
            ZMQ.Poller poller = context.createPoller(2);

            // Control socket bound by the controller thread
            ZMQ.Socket controlSock = context.createSocket(ZMQ.PAIR);
            controlSock.connect("inproc://xmrctl");

            // Subscribe to the channel and to "H"
            ZMQ.Socket subscriber = context.createSocket(ZMQ.SUB);
            subscriber.connect(address);
            // SUB subscriptions match by prefix, so any message whose first frame starts with the
            // channel bytes or with "H" is received.
            subscriber.subscribe(channel.getBytes());
            subscriber.subscribe("H".getBytes());

            // Registration order fixes the poll indexes: control is 0, subscription is 1.
            poller.register(controlSock, ZMQ.Poller.POLLIN);
            poller.register(subscriber, ZMQ.Poller.POLLIN);

            while (!Thread.currentThread().isInterrupted())
            {
                try
                {
                    // Blocks without a timeout until one of the sockets is readable.
                    poller.poll();
                    // The control socket is checked first, so TERM wins even when a message is
                    // waiting too.
                    if (poller.pollin(0))
                    {
                        // Pick up a terminate message if we've received one
                        controlSock.recvStr();
                        return;
                    }

                    if (poller.pollin(1))
                    {
                        XmrMessage message = new XmrMessage();
                        // Each recvStr blocks for the next frame, so a message is taken to arrive
                        // as exactly these three frames.
                        message.channel = subscriber.recvStr();
                        message.signature = subscriber.recvStr();
                        message.payload = subscriber.recvStr();
                        XmrSubscriberActivity activity = this.activity;
                        if (activity == null)
                            continue;

                        activity.deliverMessage(message);
                    }
                }
                catch (ZMQException ex)
                {
                    // Keep going until the context is terminated by the Service
                    if (ex.getErrorCode() == ZMQ.Error.ETERM.getCode())
                        return;

                    Log.e("XFA:Subscriber", "Error processing message: " + ex.getMessage());
                    XmrMessage message = new XmrMessage();
                    message.setErrorMessage(ex.getMessage());

                    XmrSubscriberActivity activity = this.activity;
                    if (activity == null)
                        continue;

                    // A RemoteException here is not a ZMQException, so it escapes to the outer
                    // catch and ends the thread.
                    activity.deliverMessage(message);
                }
            }
        }
        catch (Exception e)
        {
            // Reached on setup failures or a RemoteException from delivery; a last failed message
            // is sent if a callback is registered.
            Log.e("XFA:Subscriber", "Exception in XMR queue run: " + e.getClass() + "/" + e.getMessage());
            if (this.activity == null)
                return;

            XmrMessage message = new XmrMessage();
            message.setErrorMessage(e.getMessage());
            try
            {
                this.activity.deliverMessage(message);
            }
            catch (RemoteException e1)
            {
                Log.e("XFA:Subscriber", "Exception sending XMR error message: " + e1.getClass() + "/" + e1.getMessage());
            }
        }
        finally
        {
            // Closing the shadow context also closes the sockets created on it.
            context.close();
        }
    }
}
