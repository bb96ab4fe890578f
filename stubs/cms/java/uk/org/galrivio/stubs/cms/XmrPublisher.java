// Stand-in for the CMS's XMR push server (ZeroMQ PUB), written for running and testing the player
// on one machine. It is not part of the player.
package uk.org.galrivio.stubs.cms;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * The XMR publisher: a ZeroMQ PUB bound at the player's xmrNetworkAddress. Every message is three
 * frames {@code [channel][key][message]}: heartbeats {@code [H][][]} at a fixed period, and actions
 * on the player's channel, where message is the Base64 RC4 encryption of the action JSON and key
 * the Base64 RSA/ECB/PKCS1Padding encryption of that RC4 key under the public key the player
 * sent with registerDisplay.
 */
public class XmrPublisher implements Closeable {
	private static final DateTimeFormatter CREATED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

	private final ZContext context = new ZContext();
	private final ZMQ.Socket pub;
	private final ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor();

	/** Binds address (e.g. tcp://127.0.0.1:18705) and sends a heartbeat every heartbeatSeconds. */
	public XmrPublisher(String address, int heartbeatSeconds) {
		pub = context.createSocket(SocketType.PUB);
		try {
			pub.bind(address);
		} catch (RuntimeException e) {
			context.close();
			throw e;
		}
		heartbeat.scheduleAtFixedRate(() -> send("H", "", ""), 0, heartbeatSeconds, TimeUnit.SECONDS);
		System.out.println("XMR publisher on " + address + ", heartbeat every " + heartbeatSeconds + " s");
	}

	/**
	 * Sends one action to channel, encrypted to publicKey (Base64 X.509). fields holds action and
	 * its arguments; createdDt (now) and ttl (600 s) are added unless given. Digits and true/false
	 * go out as JSON numbers and booleans, anything else as strings. Returns the JSON sent.
	 */
	public String sendAction(String channel, String publicKey, Map<String, String> fields) throws GeneralSecurityException {
		Map<String, String> action = new LinkedHashMap<>();
		action.put("createdDt", ZonedDateTime.now(ZoneOffset.UTC).format(CREATED));
		action.put("ttl", "600");
		action.putAll(fields);
		StringBuilder json = new StringBuilder("{");
		action.forEach((k, v) -> {
			json.append(json.length() > 1 ? "," : "").append(quote(k)).append(':');
			json.append(v.matches("-?\\d+|true|false") ? v : quote(v));
		});
		String text = json.append('}').toString();
		String[] frames = encrypt(publicKey, text);
		send(channel, frames[0], frames[1]);
		return text;
	}

	/** {key, message}: a fresh RC4 key RSA-encrypted to publicKey, and text RC4-encrypted with it, both Base64. */
	public static String[] encrypt(String publicKey, String text) throws GeneralSecurityException {
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKey)));
		byte[] rc4Key = new byte[16];
		new SecureRandom().nextBytes(rc4Key);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, key);
		Cipher rc4 = Cipher.getInstance("RC4");
		rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(rc4Key, "RC4"));
		Base64.Encoder base64 = Base64.getEncoder();
		return new String[] {base64.encodeToString(rsa.doFinal(rc4Key)),
				base64.encodeToString(rc4.doFinal(text.getBytes(StandardCharsets.UTF_8)))};
	}

	private synchronized void send(String channel, String key, String message) {
		pub.sendMore(channel);
		pub.sendMore(key);
		pub.send(message);
	}

	private static String quote(String s) {
		return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	@Override
	public synchronized void close() {
		heartbeat.shutdownNow();
		context.close();
	}
}
