/*
 * Bound service that runs the XMR subscription. onBind reads the XMR_ADDRESS and XMR_CHANNEL
 * extras and creates one ZContext. It starts the controller and subscriber threads on that context
 * and returns a binder whose registerActivity hands the client callback to the subscriber.
 * onUnbind runs shutdownTask on the AsyncTask pool. That task queues TERM to the controller,
 * pauses, closes the context, then interrupts and joins both threads.
 */
package uk.org.galrivio.xmr;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import org.zeromq.ZContext;

public class XmrSubscriberService extends Service
{
    private static String logTag = "XFA:XmrSubService";
    private ZContext zContext = null;
    private XmrSubscriberThread subscriber;
    private XmrController controller;

    private final XmrServiceInterface.Stub binder = new XmrServiceInterface.Stub()
    {
        @Override
        public void registerActivity(XmrSubscriberActivity activity)
        {
            // subscriber is created before onBind returns this binder, so it exists by the time a
            // client can call here.
            subscriber.setActivity(activity);
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        Bundle extras = intent.getExtras();
        // Without extras no threads start and the client receives a null binder.
        if (extras == null)
            return null;
        // Missing keys default to empty strings.
        String address = extras.getString("XMR_ADDRESS", "");
        String channel = extras.getString("XMR_CHANNEL", "");

        zContext = new ZContext();

        controller = new XmrController(zContext);
        controller.start();

        subscriber = new XmrSubscriberThread(zContext, address, channel);
        subscriber.start();

        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        AsyncTask.execute(this.shutdownTask);

        return super.onUnbind(intent);
    }

    private Runnable shutdownTask = new Runnable() {
        @Override
        public void run() {
            try
            {
                // TERM travels from the controller over the control socket and makes the
                // subscriber leave its poll loop.
                controller.interruptQueue();

                // The short pause gives the controller time to send TERM before the context is
                // closed.
                Thread.sleep(100);

                if (zContext != null)
                {
                    // Closing the parent context terminates the shadows built on it, so ZeroMQ
                    // calls still blocked in either thread fail with ETERM, which the subscriber
                    // treats as exit.
                    zContext.close();
                    zContext = null;
                }

                // If subscriber exists
                if (subscriber != null)
                {
                    // If it is marked as alive
                    if (subscriber.isAlive())
                    {
                        try
                        {
                            // interrupt, then join waits for the thread to end; the field is
                            // cleared only after join returns.
                            subscriber.interrupt();
                            subscriber.join();
                            subscriber = null;
                        }
                        catch (InterruptedException e)
                        {
                            // Ignore
                        }
                    }
                }

                if (controller != null)
                {
                    if (controller.isAlive())
                    {
                        try
                        {
                            controller.interrupt();
                            controller.join();
                            controller = null;
                        }
                        catch (InterruptedException e)
                        {
                            // Ignore
                        }
                    }
                }
            } catch (Exception e) {
                // Any other failure during shutdown is logged; the fields then keep whatever state
                // they had reached.
                Log.e(logTag, "Failed to close ZContext: " + e.getClass() + "/" + e.getMessage());
            }
        }
    };
}
