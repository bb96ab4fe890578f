// Stand-in for another player on the LAN that takes part in sync (a sync master peer, or a peer that
// subscribes to the player), written for running and testing the player on one machine. It is not
// part of the player.
package uk.org.galrivio.stubs.sync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * A sync peer on 127.0.0.1, in one of two roles.
 * <p>{@code master <reqPort> <pubPort> <syncKey> <httpPort> [time]}: a REP on reqPort answers every
 * request with an offer ({@code time} default 0, the oldest registration, so it wins the player's
 * election; {@code port} = pubPort; empty world; no go-between). A PUB on pubPort sends
 * {@code [H][tick]} every 5 s, tick being this peer's clock in ms. On the HTTP port, when asked:
 * <ul>
 * <li>{@code POST /startLayout?event=&scheduleId=&layoutId=[&delay=1500]}: {@code [event][StartLayout]}
 * with tick = now + delay, as a master announces its next layout;</li>
 * <li>{@code POST /startWidget?event=&scheduleId=&layoutId=&regionId=&sequence=[&delay=1500]};</li>
 * <li>{@code POST /switch?host=&reqPort=&port=}: {@code [CTL][SwitchPublishers]};</li>
 * <li>{@code POST /follow?host=&port=}: later offers name that peer as the master it follows
 * (subHost/subPort); {@code /follow} without arguments stops;</li>
 * <li>{@code POST /silence}: no more heartbeats (the REP still answers); {@code POST /stop}: ends.</li>
 * </ul>
 * <p>{@code subscriber <host> <reqPort> <topics>}: sends {@code {"type":"SUB","sourceIp":"127.0.0.1"}}
 * to host:reqPort, prints the offer, then subscribes to the offer's PUB port with H, CTL and the
 * comma-separated topics, and prints every message.
 */
public class SyncPeerStandIn {
	private static final Pattern KEY = Pattern.compile("\"([a-zA-Z]+)\":(\"([^\"]*)\"|-?\\d+)");

	private final long started = System.nanoTime();
	private final ZContext context = new ZContext();
	private final ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor();
	private ZMQ.Socket pub;
	private volatile boolean silent;
	private volatile String subHost = "";
	private volatile int subPort;

	public static void main(String[] args) throws Exception {
		if (args.length >= 5 && args[0].equals("master")) {
			SyncPeerStandIn master = new SyncPeerStandIn().master(Integer.parseInt(args[1]), Integer.parseInt(args[2]), args[3],
					args.length > 5 ? Long.parseLong(args[5]) : 0);
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[4])), 0);
			http.createContext("/", ex -> master.asked(ex, args[3]));
			http.start();
			log("asked on http://127.0.0.1:" + args[4]);
		} else if (args.length >= 4 && args[0].equals("subscriber")) {
			new SyncPeerStandIn().subscriber(args[1], Integer.parseInt(args[2]), args[3].split(","));
		} else {
			System.err.println("usage: SyncPeerStandIn master <reqPort> <pubPort> <syncKey> <httpPort> [time]\n"
					+ "       SyncPeerStandIn subscriber <host> <reqPort> <topic,topic...>");
			System.exit(2);
		}
	}

	/** This peer's clock in ms, the tick of its heartbeats and starts. */
	public long tick() {
		return (System.nanoTime() - started) / 1000000;
	}

	private static void log(String text) {
		System.out.println(LocalTime.now().withNano(0) + " " + text);
	}

	/** Binds the REP and PUB on 127.0.0.1 and starts the heartbeats: the master role, without HTTP. */
	public SyncPeerStandIn master(int reqPort, int pubPort, String syncKey, long time) {
		pub = context.createSocket(SocketType.PUB);
		pub.bind("tcp://127.0.0.1:" + pubPort);
		ZMQ.Socket rep = context.createSocket(SocketType.REP);
		rep.bind("tcp://127.0.0.1:" + reqPort);
		log("sync master: REP 127.0.0.1:" + reqPort + ", PUB 127.0.0.1:" + pubPort + ", syncKey " + syncKey + ", time " + time);

		heartbeat.scheduleAtFixedRate(() -> {
			if (!silent)
				publish("H", String.valueOf(tick()));
		}, 0, 5, TimeUnit.SECONDS);

		new Thread(() -> {
			try {
				String request;
				while ((request = rep.recvStr()) != null) {
					String offer = "{\"time\":" + time + ",\"tick\":" + tick() + ",\"serviceName\":\"standin-master-" + reqPort + "\",\"syncKey\":\""
							+ syncKey + "\",\"port\":" + pubPort + ",\"world\":[],\"subHost\":\"" + subHost + "\",\"subPort\":" + subPort + "}";
					rep.send(offer);
					log("REP " + request + " -> " + offer);
				}
			} catch (RuntimeException e) {
				// The context was closed
			}
		}).start();
		return this;
	}

	/** Later offers name host:port as the master this peer follows (a go-between); "" and 0 for none. */
	public void follow(String host, int port) {
		subHost = host;
		subPort = port;
	}

	public void close() {
		heartbeat.shutdownNow();
		context.close();
	}

	private void asked(HttpExchange ex, String syncKey) throws IOException {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		long at = tick() + Long.parseLong(q.getOrDefault("delay", "1500"));
		String event = q.getOrDefault("event", syncKey);
		String answer;
		switch (ex.getRequestURI().getPath()) {
			case "/startLayout":
				answer = publish(event, "{\"type\":\"StartLayout\",\"scheduleId\":" + q.get("scheduleId") + ",\"layoutId\":" + q.get("layoutId") + ",\"tick\":" + at + "}");
				break;
			case "/startWidget":
				answer = publish(event, "{\"type\":\"StartWidget\",\"scheduleId\":" + q.get("scheduleId") + ",\"layoutId\":" + q.get("layoutId")
						+ ",\"regionId\":\"" + q.get("regionId") + "\",\"sequence\":" + q.get("sequence") + ",\"tick\":" + at + "}");
				break;
			case "/switch":
				answer = publish("CTL", "{\"type\":\"SwitchPublishers\",\"host\":\"" + q.get("host") + "\",\"reqPort\":" + q.get("reqPort") + ",\"port\":" + q.get("port") + "}");
				break;
			case "/follow":
				follow(q.getOrDefault("host", ""), Integer.parseInt(q.getOrDefault("port", "0")));
				answer = "offers now name " + subHost + ":" + subPort;
				break;
			case "/silence":
				silent = true;
				answer = "heartbeats stopped";
				break;
			case "/stop":
				answer = "stopping";
				heartbeat.schedule(() -> {
					close();
					System.exit(0);
				}, 200, TimeUnit.MILLISECONDS);
				break;
			default:
				answer = "unknown request";
		}
		log("asked " + ex.getRequestURI() + ": " + answer);
		byte[] body = (answer + "\n").getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Sends [topic][payload] on the PUB. */
	public synchronized String publish(String topic, String payload) {
		pub.sendMore(topic);
		pub.send(payload);
		if (!topic.equals("H"))
			log("PUB [" + topic + "] " + payload);
		return "[" + topic + "] " + payload;
	}

	private void subscriber(String host, int reqPort, String[] topics) {
		ZMQ.Socket req = context.createSocket(SocketType.REQ);
		req.setReceiveTimeOut(5000);
		req.connect("tcp://" + host + ":" + reqPort);
		req.send("{\"type\":\"SUB\",\"sourceIp\":\"127.0.0.1\"}");
		String offer = req.recvStr();
		log("offer from " + host + ":" + reqPort + ": " + offer);
		if (offer == null) {
			context.close();
			System.exit(1);
		}
		Map<String, String> fields = new HashMap<>();
		for (Matcher m = KEY.matcher(offer); m.find(); )
			fields.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));

		ZMQ.Socket sub = context.createSocket(SocketType.SUB);
		sub.connect("tcp://" + host + ":" + fields.get("port"));
		sub.subscribe("H");
		sub.subscribe("CTL");
		for (String topic : topics)
			sub.subscribe(topic);
		log("subscribed to tcp://" + host + ":" + fields.get("port"));
		String topic;
		while ((topic = sub.recvStr()) != null) {
			String payload = sub.hasReceiveMore() ? sub.recvStr() : "";
			log("SUB [" + topic + "] " + payload);
		}
	}
}
