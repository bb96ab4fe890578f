package uk.org.galrivio.sync;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Waits for a TERM command on its queue and passes it on over a pair socket.
 */
public class SyncControllerThread extends Thread {

    private final String logTag = "XFA:SyncController";
    private g.a.c_2 zmqContext = null;

    private LinkedBlockingQueue<SyncCommand> queue = new LinkedBlockingQueue<>();

    public SyncControllerThread(g.a.c_2 context) {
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
        g.a.c_2 socketContext = g.a.c_2.w(this.zmqContext);

        try {
            // Create a socket of type 0 (pair) on the controller address
            g.a.d_2.f_2 pairSocket = this.zmqContext.j(0);
            pairSocket.j("inproc://subctl");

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
            pairSocket.z("TERM".getBytes());
        } catch (Exception e) {
            Log.e(logTag, e.getClass() + "/" + e.getMessage());
        } finally {
            socketContext.close();
        }
    }
}
