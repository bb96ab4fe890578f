package uk.org.galrivio.sync;

import android.os.SystemClock;
import android.util.Log;

import app.galrivio.data.SyncEntry;

import org.json.JSONException;

import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

import org.json.JSONObject;

/**
 * TCP Responder
 *
 */
public class SyncResponder extends Thread {
    private final String mTag = "XFA:SyncResponder";

    // Port numbers
    private int mPubPort;
    private int mReqPort;
    private SyncPublisherService mService;
    private ZContext mZmqContext;
    private long mStartTime;

    public SyncResponder(SyncPublisherService syncService, ZContext context, int reqPort, int pubPort, long startTime) {
        mService = syncService;
        mZmqContext = context;
        mReqPort = reqPort;
        mPubPort = pubPort;
        mStartTime = startTime;
    }

    @Override
    public void run() {
        ZMQ.Poller poller = null;
        ZMQ.Socket syncSocket = null;
        ZMQ.Socket responderSocket = null;

        // Create context
        ZContext threadContext = ZContext.shadow(mZmqContext);

        try {
            // Connect to the publisher's control socket, a message on it tells us to stop
            poller = threadContext.createPoller(2);
            syncSocket = threadContext.createSocket(ZMQ.PAIR);
            syncSocket.connect("inproc://pubctl");

            // Setup a REP socket to receive stuff
            responderSocket = threadContext.createSocket(ZMQ.REP);
            responderSocket.bind("tcp://*:" + mReqPort);

            // Poll on both the sync socket and the responder socket
            poller.register(syncSocket, ZMQ.Poller.POLLIN);
            poller.register(responderSocket, ZMQ.Poller.POLLIN);

            // Endlessly wait for something that needs sending
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Wait for messages from the control socket or from elsewhere in the network
                    poller.poll();

                    if (poller.pollin(0)) {
                        // If we have an event on the Sync socket then we've been told to stop
                        //  so terminate.
                        return;

                    } else if (poller.pollin(1)) {
                        // Read a incoming message, interpret and reply.
                        String msg = responderSocket.recvStr();
                        JSONObject message;

                        try {
                            // Process the message
                            message = new JSONObject(msg);
                            String type = message.getString("type");

                            // Respond with our details
                            JSONObject response = new JSONObject();
                            response.put("time", mStartTime);
                            response.put("tick", SystemClock.uptimeMillis());
                            response.put("serviceName", mService.serviceName);
                            response.put("syncKey", mService.syncKey);
                            response.put("port", mPubPort);
                            response.put("world", SyncEntry.toJsonArray(mService.entries));

                            // If this is a SUB request then we must add our subscriber address to the
                            // response.
                            if (type.equals("SUB")) {
                                if (mService.hasHost()) {
                                    response.put("subHost", mService.host);
                                    response.put("subPort", mService.port);
                                } else {
                                    response.put("subHost", "");
                                    response.put("subPort", 0);
                                }

                                // Send the JSON object as a string
                                responderSocket.send(response.toString().getBytes());

                                try {
                                    // Issue a ping
                                    mService.sendPing(message.getString("sourceIp"));
                                } catch (Exception ignored) {
                                    // Ignored as the message may not have a source IP
                                }
                            } else {
                                // A REP socket takes no further request until this one is answered
                                responderSocket.send(response.toString().getBytes());
                            }

                        } catch (JSONException e) {
                            Log.e(mTag, "run: Message Received isn't well formed: " + msg);
                            responderSocket.send("");
                        }
                    }
                } catch (ZMQException e) {
                    if (e.getErrorCode() == ZMQ.Error.ETERM.getCode()) {
                        // The context has been terminated, stop
                        return;
                    }
                    Log.e(mTag, "Error processing message: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e(mTag, "Publisher Sync REQ: " + e.getClass() + "/" + e.getMessage());
        } finally {
            threadContext.close();
        }
    }
}
