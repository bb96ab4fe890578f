// Stand-in for the SICP service of a Philips (TPV-made) signage display, the TCP port 5000 on the display
// itself to which the player sends its tpv_ commands. Written for running and testing the player on one
// machine; it is not part of the player.
package uk.org.galrivio.stubs.sicp;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A display's SICP service on 127.0.0.1: it reads SICP packets ([MsgSize][Control][Group][Data0..N]
 * [Checksum], MsgSize counting every byte, the checksum the XOR of the bytes before it), keeps the
 * command of each (Data0..N) and answers each with an ACK packet (06 01 00 00 06 01), or a NACK
 * (06 01 00 00 15 12) when the checksum is wrong. A connection may carry several packets.
 *
 * <p>Usage: {@code SicpDisplay [port]} (default 5000, the port the player uses).
 */
public class SicpDisplay implements Closeable {
	private final ServerSocket server;
	private final List<String> commands = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5000;
		new SicpDisplay(port);
		System.out.println("SICP display stand-in on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}

	public SicpDisplay(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(this::accept, "SicpDisplay");
		accept.setDaemon(true);
		accept.start();
	}

	/** The commands received so far, each as its hex bytes Data0..N, e.g. "18 02" (screen on). */
	public List<String> getCommands() {
		return commands;
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				Thread connection = new Thread(() -> serve(socket), "SicpDisplayConnection");
				connection.setDaemon(true);
				connection.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
			int size;
			while ((size = in.read()) > 0) {
				byte[] packet = new byte[size];
				packet[0] = (byte) size;
				if (in.readNBytes(packet, 1, size - 1) < size - 1)
					return;
				byte checksum = 0;
				for (int i = 0; i < size - 1; i++)
					checksum ^= packet[i];
				boolean valid = size >= 5 && checksum == packet[size - 1];
				if (valid) {
					StringBuilder command = new StringBuilder();
					for (int i = 3; i < size - 1; i++)
						command.append(command.length() > 0 ? " " : "").append(String.format("%02X", packet[i]));
					commands.add(command.toString());
				}
				System.out.println("SICP display: " + (valid ? "command " + commands.get(commands.size() - 1) : "bad packet"));
				byte[] answer = {0x06, 0x01, 0x00, 0x00, (byte) (valid ? 0x06 : 0x15), 0};
				for (int i = 0; i < 5; i++)
					answer[5] ^= answer[i];
				out.write(answer);
				out.flush();
			}
		} catch (IOException e) {
			// the player closed the connection
		}
	}
}
