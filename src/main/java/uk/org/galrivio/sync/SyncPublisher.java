package uk.org.galrivio.sync;

import android.util.Log;

import g.a.c_2;
import g.a.d_2;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * ZMQ Publisher
 *
 */
public class SyncPublisher extends Thread {
    private final String mTag = "XFA:SyncPublisher";

    private int mPort;
    private c_2 mZmqContext;
    private LinkedBlockingQueue<SyncMessage> mQueue = new LinkedBlockingQueue<>();

    public SyncPublisher(c_2 context, int port) {
        mZmqContext = context;
        mPort = port;
    }

    void sendTerminate() {
        try {
            mQueue.put(new SyncMessage("TERM", ""));
        } catch (InterruptedException e) {
            Log.e(mTag, "interruptQueue: " + e.getClass() + "/" + e.getMessage());
        }
    }

    /**
     * Add a message to the queue to be sent out to the network.
     * @param msg
     */
    public void enqueue(SyncMessage msg) throws InterruptedException {
        mQueue.put(msg);
    }

    @Override
    public void run() {
        d_2.f_2 syncSocket = null;
        d_2.f_2 publisherSocket = null;

        // Create context
        c_2 threadContext = c_2.w(mZmqContext);

        try {
            // Setup the control socket, over which the responder is told to stop
            syncSocket = threadContext.j(0);
            syncSocket.j("inproc://pubctl");

            // Setup a PUB socket to publish out our events
            publisherSocket = threadContext.j(1);
            publisherSocket.j("tcp://*:" + mPort);

            // Endlessly wait for something that needs sending
            while (!Thread.currentThread().isInterrupted()) {
                SyncMessage message = mQueue.take();

                if (message.sender.equals("TERM")) {
                    syncSocket.z("TERM".getBytes());
                    break;
                } else {
                    // The sender is used as the topic as with PUB/SUB, the client can subscribe to a topic
                    publisherSocket.I(message.sender);
                    publisherSocket.y(message.payload);
                }
            }
        } catch (Exception e) {
            Log.e(mTag, "Publisher Sync REQ: " + e.getClass() + "/" + e.getMessage());
        } finally {
            threadContext.close();
        }
    }
}
