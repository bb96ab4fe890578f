/*
 * Starts the player with sync enabled and a schedule of layouts 10 and 20 in the sync event
 * "lobby", then checks it in both roles. As follower it is pointed at a SyncPeerStandIn master on
 * loopback and must switch to layout 20 when the master publishes a StartLayout for it. As master
 * it must answer a peer's SUB request with an offer naming the key and its subscription port, then
 * publish StartLayout messages there. runUntil idles the main looper 100 ms and sleeps 50 ms per
 * round, for up to 300 rounds.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import uk.org.galrivio.start.Start;
import uk.org.galrivio.stubs.sync.SyncPeerStandIn;
import uk.org.galrivio.xmds.AppState;

/**
 * The player with sync events in its schedule, with a stand-in master peer or a stand-in
 * subscriber on loopback. Robolectric finds no peer by NSD, so the master the player followed
 * before is where its election starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.BindingContext.class)
public class DisplayManagerSyncTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<Player> controller;
    private SyncPeerStandIn master;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        if (master != null) {
            master.close();
        }
        LayoutTest.settings();
    }

    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Starts the player on layouts 10 and 20 of the sync event "lobby", and waits for layout 10. */
    private DisplayManager start(int syncPort, int duration) throws Exception {
        LayoutTest.settings("serverAddress", "http://127.0.0.1:18789", "screenDimensions", "0,0,1920,1080",
            "syncEnabled", true, "syncPublisherPort", "" + syncPort, "hardwareKey", "player-key");
        StringBuilder schedule = new StringBuilder("<schedule>");
        for (int id : new int[] {10, 20}) {
            // The widget LayoutTest.media builds is rewritten from duration="10" to the given
            // duration.
            LayoutTest.putLibraryFile(context, id + ".xlf", "<layout width=\"1920\" height=\"1080\" bgcolor=\"\" background=\"\">"
                + "<region id=\"1\" width=\"1920\" height=\"1080\" top=\"0\" left=\"0\">"
                + LayoutTest.media(id, "image", "native", "<uri>logo.png</uri>").replace("duration=\"10\"", "duration=\"" + duration + "\"")
                + "</region></layout>");
            // scheduleid is id / 10, so layout 10 gets 1 and layout 20 gets 2, matching the
            // scheduleId 2 in the published StartLayout.
            schedule.append("<layout file=\"").append(id).append("\" fromdt=\"2000-01-01 00:00:00\" todt=\"2099-01-01 00:00:00\"")
                .append(" priority=\"0\" scheduleid=\"").append(id / 10).append("\" syncEvent=\"lobby\"/>");
        }
        LayoutTest.putLibraryFile(context, "schedule.xml", schedule.append("</schedule>").toString());

        controller = Robolectric.buildActivity(Player.class).setup();
        DisplayManager manager = controller.get().manager;
        runUntil(() -> manager.layoutController.getCurrentLayoutId() == 10);
        return manager;
    }

    @Test
    public void followsTheMastersLayoutStart() throws Exception {
        master = new SyncPeerStandIn().master(18770, 18771, "lobby", 0);
        AppState.setSyncMaster(context, "127.0.0.1");
        // 600 s widgets keep layout 10 playing until the master's message moves it.
        DisplayManager manager = start(18770, 600);
        runUntil(() -> manager.getLastSyncTime().contains("Subscribed to: 127.0.0.1:18771 "));
        // A heartbeat has come: one offset sample from the election, one per heartbeat
        runUntil(() -> !manager.getLastSyncTime().contains("sample: 1\n"));

        // The tick lies 1500 past the master's current tick, so the start is ahead of the follower
        // rather than already past.
        master.publish("lobby", "{\"type\":\"StartLayout\",\"scheduleId\":2,\"layoutId\":20,\"tick\":" + (master.tick() + 1500) + "}");
        runUntil(() -> manager.layoutController.getCurrentLayoutId() == 20);
    }

    @Test
    public void answersASubscriberAndPublishesItsLayoutStarts() throws Exception {
        // No earlier master is recorded, so the election has none to start from.
        AppState.setSyncMaster(context, "");
        // 5 s widgets make layout starts come often, giving the player starts to publish.
        DisplayManager manager = start(18775, 5);
        try (ZContext zmq = new ZContext()) {
            // A peer's query, as its election sends it
            ZMQ.Socket req = zmq.createSocket(SocketType.REQ);
            // A 500 ms receive timeout makes recvStr return null, so the loop keeps driving the
            // looper while the player prepares its reply.
            req.setReceiveTimeOut(500);
            req.connect("tcp://127.0.0.1:18775");
            req.send("{\"type\":\"SUB\",\"sourceIp\":\"127.0.0.9\"}");
            String reply = null;
            for (int i = 0; i < 100 && reply == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                reply = req.recvStr();
            }
            assertNotNull("no offer", reply);
            JSONObject offer = new JSONObject(reply);
            assertEquals("lobby", offer.getString("syncKey"));
            assertEquals(AppState.getSyncSubPort(context), offer.getInt("port"));

            ZMQ.Socket sub = zmq.createSocket(SocketType.SUB);
            sub.connect("tcp://127.0.0.1:" + offer.getInt("port"));
            // ZeroMQ filters by prefix, so only messages whose topic begins with "lobby" arrive.
            sub.subscribe("lobby");
            String start = null;
            for (int i = 0; i < 300 && start == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                // The frame read without waiting is discarded and the next one is parsed as JSON,
                // so each message is taken as a key frame followed by a body frame.
                if (sub.recvStr(ZMQ.DONTWAIT) != null) {
                    String message = sub.recvStr();
                    // The widget starts between the layout starts are published too
                    if (new JSONObject(message).getString("type").equals("StartLayout")) start = message;
                }
            }
            assertNotNull("no layout start published", start);
        }
    }
}
