package uk.org.galrivio.sync;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * Waits for a TERM command on its queue and passes it on over a pair socket.
 */
public class SyncControllerThread extends Thread {

    private final String logTag = "XFA:SyncController";
    private ZContext zmqContext = null;

    private LinkedBlockingQueue<SyncCommand> queue = new LinkedBlockingQueue<>();

    public SyncControllerThread(ZContext context) {
        this.zmqContext = context;
    }

    void interruptQueue() {
        try {
            SyncCommand command = new SyncCommand();
            command.command = "TERM";
            // The queue is unbounded, so put does not wait for space.
            this.queue.put(command);
        } catch (InterruptedException e) {
            Log.e(logTag, "interruptQueue: " + e.getClass() + "/" + e.getMessage());
        }
    }

    @Override
    public void run() {
        // Secondary context for this thread, closed when the thread ends
        ZContext socketContext = ZContext.shadow(this.zmqContext);

        try {
            // Create a pair socket on the controller address
            ZMQ.Socket pairSocket = socketContext.createSocket(ZMQ.PAIR);
            pairSocket.bind("inproc://subctl");

            // Wait for a TERM command; stop without sending if interrupted
            while (true) {
                if (Thread.currentThread().isInterrupted())
                    return;
                // An interrupt while blocked here throws InterruptedException, which is logged,
                // and no TERM is sent. Commands other than TERM are discarded.
                SyncCommand command = this.queue.take();
                if (command.command.equals("TERM"))
                    break;
            }

            // pass the TERM on over the socket
            pairSocket.send("TERM".getBytes());
        } catch (Exception e) {
            Log.e(logTag, e.getClass() + "/" + e.getMessage());
        } finally {
            socketContext.close();
        }
    }
}
