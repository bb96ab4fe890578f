/*
 * Thread that binds the inproc xmrctl PAIR socket and waits on a queue for commands. On TERM it
 * sends TERM over the socket, which makes the subscriber thread connected to the same endpoint
 * leave its poll loop. It works on a shadow of the shared ZContext, closed in finally.
 */
package uk.org.galrivio.xmr;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public class XmrController extends Thread
{
    private final String logTag = "XFA:XmrController";
    private ZContext zContext;
    private LinkedBlockingQueue<ControllerMessage> messageQueue = new LinkedBlockingQueue<>();

    public XmrController(ZContext c)
    {
        this.zContext = c;
    }

    /**
     * The queue is unbounded, so put does not block; the catch only covers an interrupt during the
     * call.
     */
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
        ZContext context = ZContext.shadow(zContext);
        try
        {
            // Control socket the subscriber thread connects to
            ZMQ.Socket socket = context.createSocket(ZMQ.PAIR);
            socket.bind("inproc://xmrctl");

            while (true)
            {
                if (Thread.currentThread().isInterrupted())
                    return;

                // take blocks until a command arrives. An interrupt while waiting throws
                // InterruptedException, which ends the thread through the catch below. Commands
                // other than TERM are ignored.
                ControllerMessage message = messageQueue.take();
                if (message.command.equals("TERM"))
                {
                    socket.send("TERM".getBytes());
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
