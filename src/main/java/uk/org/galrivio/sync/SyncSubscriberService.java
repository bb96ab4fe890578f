/*
 * Bound service that runs the subscribing side of sync over ZeroMQ. onBind reads the publisher
 * address and channel list, creates one ZContext, and starts a SyncControllerThread, a
 * SyncSubscriber and a heartbeat thread. The binder lets an activity register as the subscriber's
 * callback. On unbind, a background task queues TERM to the controller, which passes it over its
 * inproc pair socket; the task then closes the context and interrupts and joins each thread. The
 * heartbeat sends a "T" message through the subscriber when nothing has arrived for over 30
 * seconds.
 */
package uk.org.galrivio.sync;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

import org.zeromq.ZContext;

import org.joda.time.DateTime;

public class SyncSubscriberService extends Service {
    private final String logTag = "XFA:SyncSubService";
    private SyncControllerThread controllerThread;
    private SyncSubscriber subscriberThread;
    private ZContext zmqContext = null;
    private Thread heartbeatThread;

    //region Binding
    @Override
    public IBinder onBind(Intent intent) {
        Bundle extras = intent.getExtras();

        // Without extras, no binder is returned and nothing is started.
        if (extras == null)
            return null;

        String publisherAddress = extras.getString("SYNC_ADDRESS");
        // Both values are passed unchanged to the subscriber thread.
        ArrayList<String> channels = extras.getStringArrayList("SYNC_CHANNELS");

        // One context is shared by the controller and the subscriber; the controller binds its
        // pair socket on a shadow of it.
        this.zmqContext = new ZContext();

        // Run the controller thread
        this.controllerThread = new SyncControllerThread(zmqContext);
        this.controllerThread.start();

        // Run the subscriber network thread
        this.subscriberThread = new SyncSubscriber(zmqContext, publisherAddress, channels);
        this.subscriberThread.start();

        // Start the heartbeat
        this.heartbeatThread = new Thread(heartbeatTask);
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
                // Puts TERM on the controller's queue; its run loop takes it and sends TERM over
                // the inproc pair socket before closing its shadow context.
                controllerThread.interruptQueue();

                // Short pause to avoid a concurrency issue
                Thread.sleep(100);

                // Closed after the pause so the controller's TERM can go out first; the field is
                // nulled so a repeated shutdown skips it.
                if (zmqContext != null) {
                    zmqContext.close();
                    zmqContext = null;
                }

                // Ensure that all of the threads have stopped.
                if (heartbeatThread != null && heartbeatThread.isAlive()) {
                    try {
                        heartbeatThread.interrupt();
                        heartbeatThread.join();
                        // Each field is nulled only after a completed join, so a repeated shutdown
                        // skips threads that have already stopped.
                        heartbeatThread = null;
                    } catch (InterruptedException ignored) {
                    }
                }

                if (subscriberThread != null && subscriberThread.isAlive()) {
                    try {
                        subscriberThread.interrupt();
                        subscriberThread.join();
                        subscriberThread = null;
                    } catch (InterruptedException ignored) {
                    }
                }

                if (controllerThread != null && controllerThread.isAlive()) {
                    try {
                        controllerThread.interrupt();
                        controllerThread.join();
                        controllerThread = null;
                    } catch (InterruptedException ignored) {
                    }
                }
            } catch (Exception e) {
                Log.e(logTag, "Failed to stop cleanly: " + e.getClass() + "/" + e.getMessage());
            }
        }
    };

    //endregion

    //region Binder
    private final ISyncSubscriberService.SubscriberServiceStub binder = new ISyncSubscriberService.SubscriberServiceStub() {
        @Override
        public void registerActivity(ISyncSubscriberActivity activity) {
            // Uses the subscriber created in onBind, so this only works on a binder returned from
            // a successful bind.
            subscriberThread.setCallback(activity);
        }
    };

    //endregion

    //region Heartbeat

    private Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    // The field is nulled during shutdown, so this check keeps the loop from
                    // calling a subscriber that has been released.
                    if (subscriberThread != null) {
                        // isBefore is strict: with a check every 15 s, a last message 30 s before
                        // a check sends nothing, while one 31 s before sends "T" with an empty
                        // payload.
                        if (subscriberThread.getLastMessageTime().plusSeconds(30).isBefore(DateTime.now())) {
                            subscriberThread.sendMessage("T", "");
                        }
                    }

                    Thread.sleep(15000);
                }
            } catch (Exception e) {
                // An interrupt during sleep ends the loop here, which is how shutdown stops this
                // thread.
                Log.e(logTag, "mHeartbeat: " + e.getClass() + "/" + e.getMessage());
            }
        }
    };
    //endregion
}
