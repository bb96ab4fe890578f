package uk.org.galrivio.sync;

import android.util.Log;

import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * ZMQ Publisher
 *
 */
public class SyncPublisher extends Thread {
    private final String mTag = "XFA:SyncPublisher";

    private int mPort;
    private ZContext mZmqContext;
    private LinkedBlockingQueue<SyncMessage> mQueue = new LinkedBlockingQueue<>();

    public SyncPublisher(ZContext context, int port) {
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
        ZMQ.Socket syncSocket = null;
        ZMQ.Socket publisherSocket = null;

        // Create context
        ZContext threadContext = ZContext.shadow(mZmqContext);

        try {
            // Setup the control socket, over which the responder is told to stop
            syncSocket = threadContext.createSocket(ZMQ.PAIR);
            syncSocket.bind("inproc://pubctl");

            // Setup a PUB socket to publish out our events
            publisherSocket = threadContext.createSocket(ZMQ.PUB);
            publisherSocket.bind("tcp://*:" + mPort);

            // Endlessly wait for something that needs sending
            while (!Thread.currentThread().isInterrupted()) {
                SyncMessage message = mQueue.take();

                if (message.sender.equals("TERM")) {
                    syncSocket.send("TERM".getBytes());
                    break;
                } else {
                    // The sender is used as the topic as with PUB/SUB, the client can subscribe to a topic
                    publisherSocket.sendMore(message.sender);
                    publisherSocket.send(message.payload);
                }
            }
        } catch (Exception e) {
            Log.e(mTag, "Publisher Sync REQ: " + e.getClass() + "/" + e.getMessage());
        } finally {
            threadContext.close();
        }
    }
}
