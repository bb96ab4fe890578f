package uk.org.galrivio.xmr;

import android.os.RemoteException;
import android.util.Log;

public class XmrSubscriberThread extends Thread
{
    private XmrSubscriberActivity activity;
    private g.a.c_2 zContext;
    private String address;
    private String channel;

    public XmrSubscriberThread(g.a.c_2 c, String address, String channel)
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
        g.a.c_2 context = g.a.c_2.w(this.zContext);
        try
        {
            g.a.d_2.e_2 poller = context.c(2);

            // Control socket bound by the controller thread
            g.a.d_2.f_2 controlSock = context.j(0);
            controlSock.k("inproc://xmrctl");

            // Subscribe to the channel and to "H"
            g.a.d_2.f_2 subscriber = context.j(2);
            subscriber.k(address);
            subscriber.P(channel.getBytes());
            subscriber.P("H".getBytes());

            poller.n(controlSock, 1);
            poller.n(subscriber, 1);

            while (!Thread.currentThread().isInterrupted())
            {
                try
                {
                    poller.c();
                    if (poller.k(0))
                    {
                        // Pick up a terminate message if we've received one
                        controlSock.v();
                        return;
                    }

                    if (poller.k(1))
                    {
                        XmrMessage message = new XmrMessage();
                        message.channel = subscriber.v();
                        message.signature = subscriber.v();
                        message.payload = subscriber.v();
                        XmrSubscriberActivity activity = this.activity;
                        if (activity == null)
                            continue;

                        activity.deliverMessage(message);
                    }
                }
                catch (g.a.e_2 ex)
                {
                    // Keep going until the context is terminated by the Service
                    if (ex.a() == g.a.d_2.c_2.ETERM.d())
                        return;

                    Log.e("XFA:Subscriber", "Error processing message: " + ex.getMessage());
                    XmrMessage message = new XmrMessage();
                    message.setErrorMessage(ex.getMessage());

                    XmrSubscriberActivity activity = this.activity;
                    if (activity == null)
                        continue;

                    activity.deliverMessage(message);
                }
            }
        }
        catch (Exception e)
        {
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
            context.close();
        }
    }
}
