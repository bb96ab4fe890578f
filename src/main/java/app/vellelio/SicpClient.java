package app.vellelio;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Talks SICP to a local service on port 5000. Each send closes the previous connection, opens a new
 * one and starts its reader thread, and close stops the most recent one.
 */
public class SicpClient {
    private Socket socket;
    private Thread responseThread;
    private boolean responseReceived = false;
    private String error = "";

    private void readResponses(Socket socket) {
        try {
            // Runs until interrupted, the socket closes or the service ends the connection. A read
            // that is closed mid-wait throws, and its message ends up in error.
            while (!Thread.interrupted() && !socket.isClosed()) {
                byte[] buffer = new byte[64];
                int read = socket.getInputStream().read(buffer);
                if (read < 0) {
                    break;
                }
                int offset = 0;
                while (read > 0) {
                    // Each response starts with its own length byte. Only a chunk whose length
                    // fits within the bytes read is copied and parsed; a length of zero or less
                    // ends the chunk.
                    byte sicpPacketLength = buffer[offset];
                    if (sicpPacketLength > 0 && sicpPacketLength <= read) {
                        // there is enough data to extract the response
                        final byte[] response = new byte[sicpPacketLength];
                        System.arraycopy(buffer, offset, response, 0, sicpPacketLength);
                        SicpCommands.logPacket(response);

                        // parse the response
                        responseReceived = SicpCommands.parseResponse(response);
                    }

                    // remove bytes from buffer
                    read -= sicpPacketLength;
                    if (sicpPacketLength <= 0 || read <= 0) {
                        break;
                    }

                    offset += sicpPacketLength;
                }
            }
        } catch (Exception e) {
            error = e.getMessage();
        }
    }

    public String getError() {
        return error;
    }

    public boolean hasResponse() {
        return responseReceived;
    }

    public void send(byte[] data) throws IOException {
        // Close the previous connection and stop its reader, then open our socket
        close();
        this.socket = new Socket();
        // The connect gives up after 1000 ms. No read timeout is set, so the reader blocks until
        // data arrives or the socket closes.
        InetSocketAddress endpoint = new InetSocketAddress("127.0.0.1", 5000);
        this.socket.connect(endpoint, 1000);

        //send data
        this.socket.getOutputStream().write(data);
        this.socket.getOutputStream().flush();

        // create response thread to listen for SICP packets
        final Socket connection = this.socket;
        this.responseThread = new Thread(() -> readResponses(connection), "SICPDefResponse");
        this.responseThread.start();
    }

    /**
     * The socket is closed before the interrupt because interrupting alone does not unblock a
     * socket read. That lets the thread exit so join returns.
     */
    public void close() {
        // Close the socket
        if (socket != null && !socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException e) {
                // ignore this, we've done our best
            }

            socket = null;
        }

        if (this.responseThread != null && this.responseThread.isAlive()) {
            try {
                this.responseThread.interrupt();
                this.responseThread.join();
            } catch (InterruptedException e) {
                // We don't care about exceptions from here, we've done our best.
            }
        }
    }
}
