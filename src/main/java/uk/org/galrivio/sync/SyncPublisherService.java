/*
 * Bound service that runs the publishing side of sync over ZeroMQ. onBind reads ports, key and
 * name from the intent, creates one ZContext shared by a SyncResponder and a SyncPublisher, starts
 * both along with a heartbeat thread, and returns a binder. Calls to publish with an empty sender
 * configure the service: SUB sets host and port, SERVICE sets name and key, and ENTRIES replaces
 * the entry list. Calls with a sender are queued on the publisher thread. The heartbeat queues a
 * message every 15 seconds while no host is known, and onUnbind tears everything down on a
 * background thread.
 */
package uk.org.galrivio.sync;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.google.common.base.Strings;

import app.galrivio.data.SyncEntry;

import java.util.ArrayList;

import org.zeromq.ZContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncPublisherService extends Service {
    private final String logTag = "XFA:SyncPublishService";

    /**
     * Set from the intent in onBind and again by a SERVICE control message.
     */
    public String serviceName;
    public String syncKey;
    public int port;
    /**
     * Empty until a SUB control message arrives; while it is empty the heartbeat keeps queueing
     * messages.
     */
    public String host;
    private ZContext zmqContext = null;
    private Thread heartbeatThread;
    private SyncPublisher publisherThread;
    private SyncResponder relayThread;
    /**
     * The last subscriber registered through the binder; each registration replaces it, and
     * sendPing reads it.
     */
    private ISyncPublisherActivity activity;

    /**
     * Replaced as a whole by each ENTRIES control message, in the order the JSON array lists them.
     */
    public ArrayList<SyncEntry> entries = new ArrayList<>();

    //region Binder
    public boolean hasHost() {
        return !Strings.isNullOrEmpty(this.host);
    }

    public void sendPing(String sourceIp) throws RemoteException {
        // Reads the field once so a concurrent registerSubscriber cannot change it between the
        // null check and the call; with no registered caller the ping is dropped.
        ISyncPublisherActivity caller = this.activity;

        if (caller != null)
            caller.send(new SyncMessage("PING", sourceIp));
    }

    private final ISyncPublisherService.PublisherServiceStub binder = new ISyncPublisherService.PublisherServiceStub() {

        @Override
        public void publish(String sender, String payload) {
            // An empty or null sender marks a control message for this service rather than one to
            // publish.
            if (Strings.isNullOrEmpty(sender)) {
                try {
                    // interpret the messages
                    JSONObject jsonObject = new JSONObject(payload);
                    String type = jsonObject.getString("type");

                    if (type.equals("SUB")) {
                        // record the host and port
                        host = jsonObject.getString("host");
                        port = jsonObject.getInt("port");
                    } else if (type.equals("SERVICE")) {
                        serviceName = jsonObject.getString("serviceName");
                        syncKey = jsonObject.getString("syncKey");
                    } else if (type.equals("ENTRIES")) {
                        // Load the entries collection
                        entries.clear();

                        JSONArray jsonArray = jsonObject.getJSONArray("entries");

                        for (int counter = 0; counter < jsonArray.length(); counter++) {
                            JSONObject entryObject = jsonArray.getJSONObject(counter);
                            entries.add(new SyncEntry(entryObject));
                        }
                    } else {
                        Log.e(logTag, "ISyncPublisherService: unknown message: " + payload);
                    }

                } catch (JSONException e) {
                    // A corrupt control message is only logged; fields set before the failing key
                    // keep their new values.
                    Log.e(logTag, "ISyncPublisherService: exception, message corrupt. E = " + e.getMessage());
                }

                // make sure the heartbeat thread is running
                if (heartbeatThread == null || !heartbeatThread.isAlive()) {
                    heartbeatThread = new Thread(heartbeatTask);
                    heartbeatThread.start();
                }
            } else {
                // route the messages to our publisher thread
                if (publisherThread != null) {
                    SyncMessage syncMessage = new SyncMessage();
                    syncMessage.sender = sender;
                    syncMessage.payload = payload;

                    try {
                        publisherThread.enqueue(syncMessage);
                    } catch (InterruptedException e) {
                        Log.e(logTag, "ISyncPublisherService: interrupted, message not sent.");
                    } catch (Exception e) {
                        Log.e(logTag, "ISyncPublisherService: exception, message not sent. E = " + e.getMessage());
                    }
                }
            }
        }

        @Override
        public void registerSubscriber(ISyncPublisherActivity activity) {
            SyncPublisherService.this.activity = activity;
        }
    };

    //endregion

    //region Heartbeat

    private Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    if (!hasHost()) {
                        // The payload is the uptime in milliseconds as text, e.g. "123456".
                        publisherThread.enqueue(new SyncMessage("H", "" + SystemClock.uptimeMillis()));
                    }

                    Thread.sleep(15000);
                }
            } catch (Exception e) {
                // Any exception, including the interrupt from shutdown during sleep, ends the
                // loop; a later control message in publish can start a new thread.
                Log.e(logTag, "mHeartbeat: Exception sending heartbeat: " + e.getClass() + "/" + e.getMessage());
            }
        }
    };
    //endregion

    //region Binding
    @Override
    public IBinder onBind(Intent intent) {
        Bundle extras = intent.getExtras();

        // Without extras, no binder is returned and no context or threads are created.
        if (extras == null)
            return null;

        this.serviceName = extras.getString("SYNC_SERVICE_NAME");
        // Missing port or time extras read as 0, because getInt and getLong default to 0.
        int pubPort = extras.getInt("SYNC_PUB_PORT");
        int reqPort = extras.getInt("SYNC_REQ_PORT");
        long registeredTime = extras.getLong("SYNC_REGISTERED_TIME");
        this.syncKey = extras.getString("SYNC_KEY");

        this.zmqContext = new ZContext();

        // Set up the relay/messaging threads
        this.relayThread = new SyncResponder(this, zmqContext, reqPort, pubPort, registeredTime);
        // The responder and the publisher share the context created above; the responder also
        // receives this service and the registration time.
        this.relayThread.start();

        this.publisherThread = new SyncPublisher(zmqContext, pubPort);
        this.publisherThread.start();

        this.heartbeatThread = new Thread(this.heartbeatTask);
        this.heartbeatThread.start();

        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stop the ZeroMQ threads cleanly in the background
        AsyncTask.execute(shutdownTask);

        return super.onUnbind(intent);
    }

    private Runnable shutdownTask = new Runnable() {
        public void run() {
            try {
                // ask the publisher thread to terminate
                publisherThread.sendTerminate();

                // Short pause to avoid a concurrency issue
                Thread.sleep(500);

                // Closed only after the terminate request and the pause, so the publisher thread
                // can act on the request before the shared context goes away.
                if (zmqContext != null)
                    zmqContext.close();

                // Ensure that all of the threads have stopped.
                if (heartbeatThread.isAlive()) {
                    try {
                        heartbeatThread.interrupt();
                        // join has no timeout, so shutdown waits until each thread exits, in the
                        // order heartbeat, responder, publisher.
                        heartbeatThread.join();
                    } catch (InterruptedException ignored) {
                    }
                }

                if (relayThread.isAlive()) {
                    try {
                        relayThread.interrupt();
                        relayThread.join();
                    } catch (InterruptedException ignored) {
                    }
                }

                if (publisherThread.isAlive()) {
                    try {
                        publisherThread.interrupt();
                        publisherThread.join();
                    } catch (InterruptedException ignored) {
                    }
                }
            } catch (Exception e) {
                // Any failure skips the remaining steps and is only logged.
                Log.e(logTag, "Failed to stop cleanly: " + e.getClass() + "/" + e.getMessage());
            }
        }
    };

    //endregion
}
