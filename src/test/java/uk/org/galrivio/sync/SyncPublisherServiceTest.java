/*
 * Starts the publisher and subscriber sync services under Robolectric with the extras their
 * intents carry, then talks to them over loopback TCP with ZeroMQ sockets. A REQ socket plays a
 * peer asking for a subscription and expects a JSON offer back, while a registered listener must
 * see a PING carrying the peer's address. A publish on the "lobby" channel must reach the
 * subscriber's activity callback, even when the first delivery throws. The controller thread must
 * answer an interrupt with "TERM" on an inproc PAIR socket and leave no socket of its own open.
 * The service and intent fields are shared with tearDown, which unbinds whatever a test bound.
 */
package uk.org.galrivio.sync;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * Loopback tests of the sync services, bound with the extras SyncManager puts on its intents.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncPublisherServiceTest {
    /**
     * Each service is kept with the intent that bound it, so tearDown can pass onUnbind the same
     * intent.
     */
    private SyncPublisherService publisher;
    private Intent publisherIntent;
    private SyncSubscriberService subscriber;
    private Intent subscriberIntent;

    /**
     * Creates the service, calls onBind directly and wraps the binder; reqPort is where requests
     * are answered and pubPort is what the offer reports back as its "port".
     */
    private ISyncPublisherService bindPublisher(int reqPort, int pubPort) {
        // As SyncManager.onEventAsync(ServiceMessage) builds it
        publisherIntent = new Intent(RuntimeEnvironment.getApplication(), SyncPublisherService.class);
        publisherIntent.putExtra("SYNC_SERVICE_NAME", "hwkey-a");
        publisherIntent.putExtra("SYNC_REQ_PORT", reqPort);
        publisherIntent.putExtra("SYNC_PUB_PORT", pubPort);
        // Comes back as the offer's "time", 1234 here, as the first test checks.
        publisherIntent.putExtra("SYNC_REGISTERED_TIME", 1234L);
        publisherIntent.putExtra("SYNC_KEY", "lobby,hall");
        // create() runs onCreate before onBind is called on the result.
        publisher = Robolectric.buildService(SyncPublisherService.class, publisherIntent).create().get();
        return ISyncPublisherService.PublisherServiceStub.asInterface(publisher.onBind(publisherIntent));
    }

    @After
    public void tearDown() {
        // Either field is null when a test never bound that service, as in the controller test.
        if (subscriber != null)
            subscriber.onUnbind(subscriberIntent);
        if (publisher != null)
            publisher.onUnbind(publisherIntent);
    }

    @Test
    public void responderAnswersSubQueryWithOfferAndPings() throws Exception {
        // A blocking queue, so the test can wait with a timeout for a callback that may arrive on
        // another thread.
        final LinkedBlockingQueue<SyncMessage> pings = new LinkedBlockingQueue<>();
        bindPublisher(18301, 18302).registerSubscriber(new ISyncPublisherActivity.Stub() {
            @Override
            public void send(SyncMessage message) {
                pings.add(message);
            }
        });

        // A peer's SyncManager.queryHost: one REQ frame, 2 s timeouts
        String reply;
        try (ZContext context = new ZContext()) {
            ZMQ.Socket req = context.createSocket(ZMQ.REQ);
            // recvStr returns null once the 10 s receive timeout passes, so a responder that never
            // answers fails the assertion below instead of hanging.
            req.setReceiveTimeOut(10000);
            req.setSendTimeOut(2000);
            req.connect("tcp://127.0.0.1:18301");
            // The sourceIp given here is expected back as the PING payload, 127.0.0.9.
            req.send("{\"type\":\"SUB\",\"sourceIp\":\"127.0.0.9\"}");
            reply = req.recvStr();
        }
        assertNotNull("no offer within 10 s", reply);

        JSONObject offer = new JSONObject(reply);
        assertEquals(1234L, offer.getLong("time"));
        // The tick is only checked to be positive, since its exact value depends on when the offer
        // was built.
        assertTrue(offer.getLong("tick") > 0);
        assertEquals("hwkey-a", offer.getString("serviceName"));
        assertEquals("lobby,hall", offer.getString("syncKey"));
        assertEquals(18302, offer.getInt("port"));
        // Nothing else is configured, so the remaining offer fields are expected empty or zero.
        assertEquals(0, offer.getJSONArray("world").length());
        assertEquals("", offer.getString("subHost"));
        assertEquals(0, offer.getInt("subPort"));

        // The PING arrives through the listener registered above, with "PING" as sender and the
        // peer's address as payload.
        SyncMessage ping = pings.poll(10, TimeUnit.SECONDS);
        assertNotNull("no PING reached the publisher's listener", ping);
        assertEquals("PING", ping.sender);
        assertEquals("127.0.0.9", ping.payload);
    }

    @Test
    public void responderAnswersEveryRequestAndStaysOpen() throws Exception {
        // A REQ socket must alternate send and receive, so each of the three requests is only sent
        // after the previous one was answered.
        bindPublisher(18760, 18761);
        try (ZContext context = new ZContext()) {
            ZMQ.Socket req = context.createSocket(ZMQ.REQ);
            req.setReceiveTimeOut(5000);
            req.connect("tcp://127.0.0.1:18760");
            // A body that is not JSON must still be answered, or the next send on this REQ socket
            // could not go out.
            req.send("not json");
            assertNotNull("no answer to a malformed request", req.recvStr());
            req.send("{\"type\":\"PING\"}");
            assertNotNull("no answer to another type", req.recvStr());
            req.send("{\"type\":\"SUB\",\"sourceIp\":\"127.0.0.9\"}");
            String offer = req.recvStr();
            assertNotNull("no offer after them", offer);
            // The third request still gets an offer with the PUB port, so the responder kept
            // serving after the two odd requests.
            assertEquals(18761, new JSONObject(offer).getInt("port"));
        }
    }

    /**
     * Binds the subscriber to pubPort as SyncManager.onEventAsync(SyncSubscribeEvent) builds it; its heartbeats are
     * left out. With failFirst the first delivery fails, as when the bound activity's process has died.
     */
    private LinkedBlockingQueue<SyncMessage> bindSubscriber(int pubPort, final boolean failFirst) throws Exception {
        ArrayList<String> channels = new ArrayList<>();
        channels.add("lobby");
        subscriberIntent = new Intent(RuntimeEnvironment.getApplication(), SyncSubscriberService.class);
        // Points at the publisher's PUB port, which the caller passes in.
        subscriberIntent.putExtra("SYNC_ADDRESS", "tcp://127.0.0.1:" + pubPort);
        subscriberIntent.putExtra("SYNC_CHANNELS", channels);
        subscriber = Robolectric.buildService(SyncSubscriberService.class, subscriberIntent).create().get();
        final LinkedBlockingQueue<SyncMessage> received = new LinkedBlockingQueue<>();
        ISyncSubscriberService.SubscriberServiceStub.asInterface(subscriber.onBind(subscriberIntent))
                .registerActivity(new ISyncSubscriberActivity.SubscriberActivityStub() {
                    // Per-callback flag, so that with failFirst only the first delivery throws.
                    private boolean failed;

                    @Override
                    public void onMessage(SyncMessage message) throws RemoteException {
                        if (failFirst && !failed) {
                            failed = true;
                            throw new RemoteException("activity gone");
                        }
                        // Messages from sender "H" are the heartbeats the doc comment leaves out;
                        // only the others are queued.
                        if (!"H".equals(message.sender))
                            received.add(message);
                    }
                });
        return received;
    }

    /** PUB drops what it sends before the SUB has joined: publishes until one arrives. */
    private static SyncMessage publishUntilReceived(ISyncPublisherService pub, String payload, LinkedBlockingQueue<SyncMessage> received) throws Exception {
        SyncMessage message = null;
        // Up to 100 rounds of one publish and a 100 ms wait, about 10 s in all; null is returned
        // if nothing arrived.
        for (int i = 0; i < 100 && message == null; i++) {
            pub.publish("lobby", payload);
            message = received.poll(100, TimeUnit.MILLISECONDS);
        }
        return message;
    }

    @Test
    public void publishedMessageReachesSubscriberCallback() throws Exception {
        ISyncPublisherService pub = bindPublisher(18311, 18312);
        // The subscriber connects to 18312, the publisher's PUB port.
        LinkedBlockingQueue<SyncMessage> received = bindSubscriber(18312, false);

        String payload = "{\"type\":\"StartLayout\",\"scheduleId\":3,\"layoutId\":7,\"tick\":99}";
        SyncMessage message = publishUntilReceived(pub, payload, received);

        assertNotNull("nothing reached the subscriber within 10 s", message);
        // The payload is used as the failure message, so an error delivery shows what came back.
        assertFalse(message.payload, message.isError());
        // The sender carries the channel the message was published on.
        assertEquals("lobby", message.sender);
        assertEquals(payload, message.payload);
    }

    @Test
    public void subscriberGoesOnAfterTheCallbackFails() throws Exception {
        ISyncPublisherService pub = bindPublisher(18335, 18336);
        // The first delivery is taken by the throw, so publishUntilReceived keeps publishing until
        // a later one is queued.
        LinkedBlockingQueue<SyncMessage> received = bindSubscriber(18336, true);

        SyncMessage message = publishUntilReceived(pub, "{\"type\":\"StartLayout\"}", received);
        assertNotNull("nothing reached the subscriber after a failed delivery", message);
        assertEquals("{\"type\":\"StartLayout\"}", message.payload);
    }

    @Test
    public void controllerClosesItsSocketWhenItEnds() throws Exception {
        try (ZContext context = new ZContext()) {
            // The controller shares this context, so its sockets show up in context.getSockets().
            SyncControllerThread controller = new SyncControllerThread(context);
            controller.start();
            // As SyncSubscriber's control socket
            ZMQ.Socket control = context.createSocket(ZMQ.PAIR);
            control.connect("inproc://subctl");
            // Makes the controller send "TERM" on the PAIR socket connected above.
            controller.interruptQueue();
            assertEquals("TERM", control.recvStr());
            // Bounded join, so a controller that never ends cannot hang the test.
            controller.join(10000);

            // Only the control socket is left open on the shared context
            assertEquals(1, context.getSockets().size());
        }
    }
}
