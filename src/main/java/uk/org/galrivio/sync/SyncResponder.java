package uk.org.galrivio.sync;

import android.os.SystemClock;
import android.util.Log;

import app.galrivio.data.SyncEntry;

import b.b.a.p;

import g.a.c_2;
import g.a.d_2;
import g.a.e_2;

import org.json.JSONObject;

/**
 * TCP Responder
 *
 */
public class SyncResponder extends Thread {
    private final String mTag = "XFA:SyncResponder";

    // Port numbers
    private int mPort;
    private int mPubPort;
    private SyncPublisherService mService;
    private c_2 mZmqContext;
    private long mStartTime;

    public SyncResponder(SyncPublisherService syncService, c_2 context, int pubPort, int port, long startTime) {
        mService = syncService;
        mZmqContext = context;
        mPubPort = pubPort;
        mPort = port;
        mStartTime = startTime;
    }

    @Override
    public void run() {
        d_2.e_2 poller = null;
        d_2.f_2 syncSocket = null;
        d_2.f_2 requesterSocket = null;

        // Create context
        c_2 threadContext = c_2.w(mZmqContext);

        try {
            // Connect to the publisher's control socket, a message on it tells us to stop
            poller = threadContext.c(2);
            syncSocket = threadContext.j(0);
            syncSocket.k("inproc://pubctl");

            // Setup a REP socket to receive stuff
            requesterSocket = threadContext.j(4);
            requesterSocket.j("tcp://*:" + mPubPort);

            // Poll on both the sync socket and the responder socket
            poller.n(syncSocket, 1);
            poller.n(requesterSocket, 1);

            // Endlessly wait for something that needs sending
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Wait for messages from the control socket or from elsewhere in the network
                    poller.c();

                    if (poller.k(0)) {
                        // If we have an event on the Sync socket then we've been told to stop
                        //  so terminate.
                        return;

                    } else if (poller.k(1)) {
                        // Read a incoming message, interpret and reply.
                        String msg = requesterSocket.v();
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
                            response.put("port", mPort);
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
                                requesterSocket.z(response.toString().getBytes());

                                try {
                                    // Issue a ping
                                    mService.sendPing(message.getString("sourceIp"));
                                } catch (Exception ignored) {
                                    // Ignored as the message may not have a source IP
                                }
                            }

                        } catch (p e) {
                            Log.e(mTag, "run: Message Received isn't well formed: " + msg);
                        }
                    }
                } catch (e_2 e) {
                    if (e.a() == d_2.c_2.ETERM.d()) {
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
