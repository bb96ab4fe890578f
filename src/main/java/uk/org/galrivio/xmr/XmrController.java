package uk.org.galrivio.xmr;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

public class XmrController extends Thread
{
    private final String logTag = "XFA:XmrController";
    private g.a.c_2 zContext;
    private LinkedBlockingQueue<ControllerMessage> messageQueue = new LinkedBlockingQueue<>();

    public XmrController(g.a.c_2 c)
    {
        this.zContext = c;
    }

    void interruptQueue()
    {
        try
        {
            ControllerMessage controllerMessage = new ControllerMessage();
            controllerMessage.command = "TERM";
            this.messageQueue.put(controllerMessage);
        }
        catch (InterruptedException e)
        {
            Log.e(this.logTag, "interruptQueue: " + e.getClass() + "/" + e.getMessage());
        }
    }

    @Override
    public void run()
    {
        g.a.c_2 context = g.a.c_2.w(zContext);
        try
        {
            // Control socket the subscriber thread connects to
            g.a.d_2.f_2 socket = context.j(0);
            socket.j("inproc://xmrctl");

            while (true)
            {
                if (Thread.currentThread().isInterrupted())
                    return;

                ControllerMessage message = messageQueue.take();
                if (message.command.equals("TERM"))
                {
                    socket.z("TERM".getBytes());
                    return;
                }
            }
        }
        catch (Exception e)
        {
            Log.e(this.logTag, e.getClass() + "/" + e.getMessage());
        }
        finally
        {
            context.close();
        }
    }
}
