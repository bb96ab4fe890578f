package uk.org.galrivio.sync;

import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

/**
 * A Thread that subscribes to sync messages
 */
public class SyncSubscriber extends Thread {

    private final String tag = "XFA:SyncSubscriber";
    /**
     * Shared context; run works on a shadow of it rather than on it directly.
     */
    private ZContext context;
    private String publisherAddress;
    private ISyncSubscriberActivity callback;
    /**
     * Topic prefixes subscribed to in run, in addition to the two fixed ones.
     */
    private ArrayList<String> filters;
    private DateTime lastMessageTime;

    public SyncSubscriber(ZContext context, String publisherAddress, ArrayList<String> filters) {
        this.context = context;
        this.publisherAddress = publisherAddress;
        this.filters = filters;
        // Starts at construction time, so a subscriber that has received nothing yet still carries
        // a recent time.
        this.lastMessageTime = DateTime.now();
    }

    public synchronized DateTime getLastMessageTime() {
        return lastMessageTime;
    }

    /**
     * Sends a message out to the callback
     * @throws RemoteException
     */
    public void sendMessage(String sender, String payload) throws RemoteException {

        // Runs on the caller's thread, not the subscriber thread; while no callback is set the
        // message is dropped.
        if (this.callback != null) {
            SyncMessage message = new SyncMessage(sender, payload);
            this.callback.onMessage(message);
        }
    }

    /**
     * Set the callback
     */
    public void setCallback(ISyncSubscriberActivity callback) {
        this.callback = callback;
    }

    @Override
    public void run()
    {
        // The shadow shares the underlying context but owns the sockets made here, so closing it
        // in finally closes only those sockets.
        ZContext ctx = ZContext.shadow(context);

        try {
            // Poll indexes follow registration order: control is 0, data is 1, and the pollin
            // checks below depend on that.
            ZMQ.Poller poller = ctx.createPoller(2);

            ZMQ.Socket controlSubscriber = ctx.createSocket(ZMQ.PAIR);
            controlSubscriber.connect("inproc://subctl");

            // Subscribe to the publisher
            ZMQ.Socket dataSubscriber = ctx.createSocket(ZMQ.SUB);
            dataSubscriber.connect(this.publisherAddress);
            // SUB subscriptions match by prefix on the first frame, so each of these admits every
            // topic starting with the given text.
            dataSubscriber.subscribe("H".getBytes());

            // Subscribe to Control messages
            dataSubscriber.subscribe("CTL".getBytes());

            // Register all filters
            for (String filter : this.filters) {
                dataSubscriber.subscribe(filter.getBytes());
            }

            poller.register(controlSubscriber, ZMQ.Poller.POLLIN);
            poller.register(dataSubscriber, ZMQ.Poller.POLLIN);

            while (!Thread.currentThread().isInterrupted()) {

                try {

                    // Blocks with no timeout, so the interrupt check at the loop head runs only
                    // after some socket becomes readable.
                    poller.poll();

                    // Checked before the data socket, so a stop request wins even when data is
                    // waiting too.
                    if (poller.pollin(0)) {
                        // This thread is to be stopped (controlling thread has requested this)
                        controlSubscriber.recvStr();
                        return;

                    } else if (poller.pollin(1)) {
                        SyncMessage message = new SyncMessage();
                        // Reads exactly two frames per message; the first becomes the sender, the
                        // second the payload.
                        message.sender = dataSubscriber.recvStr();
                        message.payload = dataSubscriber.recvStr();

                        // Log a "heart-beat" like indication that we got something
                        this.lastMessageTime = DateTime.now();

                        if (this.callback != null) {
                            this.callback.onMessage(message);
                        }
                    }
                } catch (RemoteException e) {
                    // The callback failed to take this message; the subscription goes on
                    Log.e(tag, "Error delivering message: " + e.getMessage());
                } catch (ZMQException zmqEx) {
                    // ETERM means the context is being terminated, so the loop ends and finally
                    // closes the shadow.
                    if (zmqEx.getErrorCode() == ZMQ.Error.ETERM.getCode()) {
                        break;
                    }

                    // Log and fall through to reporting.
                    Log.e(tag, "Error processing message: " + zmqEx.getMessage());

                    // Report back to the callback
                    SyncMessage message = new SyncMessage();
                    message.setErrorMessage(zmqEx.getMessage());

                    // Other ZMQ errors are reported and polling carries on; a RemoteException from
                    // this call is not caught here and ends the thread through the outer catch.
                    if (this.callback != null) {
                        this.callback.onMessage(message);
                    }
                }
            }
        } catch (Exception ex) {
            // Reached on setup failure, or when reporting a ZMQ error to the callback throws.
            Log.e(tag, "Unable to start Sync queue: " + ex.getClass() + "/" + ex.getMessage());

            if (callback != null) {
                SyncMessage message = new SyncMessage();
                message.setErrorMessage(ex.getMessage());
                try {
                    callback.onMessage(message);
                } catch (RemoteException e) {
                    Log.e(tag, "Unable to start XMR queue: " + e.getClass() + "/" + e.getMessage());
                }
            }

        } finally {
            // Runs on every exit: stop request, ETERM, interrupt or failure.
            ctx.close();
        }
    }
}
