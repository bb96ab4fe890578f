package uk.org.galrivio.sync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Uninterruptibles;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNsdManager;

import uk.org.galrivio.start.Start;
import uk.org.galrivio.stubs.sync.SyncPeerStandIn;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;

/**
 * The election and the switch of masters against stand-in master peers on loopback. Robolectric
 * finds no peer by NSD, so the master the player followed before is where each election starts;
 * the NSD registration and discovery are driven through Robolectric's NsdManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.BindingContext.class)
public class SyncManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<SyncPeerStandIn> peers = new ArrayList<>();
    /**
     * Stays null in the tests that use only NsdHelper, hence the null check in tearDown.
     */
    private SyncManager sync;

    /** Sync on, with the peers' request port, and the master followed before on this host. */
    private void start(int syncPort) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // clear() first, so no preference from an earlier test survives. commit() writes
        // synchronously, so applyPreferences reads these values.
        prefs.edit().clear().putBoolean("syncEnabled", true).putString("syncPublisherPort", "" + syncPort)
            .putString("hardwareKey", "player-key").putString("displayName", "player").commit();
        AppSettings.applyPreferences(prefs, app, true);
        AppState.setSyncMaster(app, "127.0.0.1");
        sync = new SyncManager(app);
        sync.start();
    }

    private SyncPeerStandIn master(int reqPort, int pubPort, String syncKey) {
        SyncPeerStandIn peer = new SyncPeerStandIn().master(reqPort, pubPort, syncKey, 0);
        peers.add(peer);
        return peer;
    }

    @After
    public void tearDown() {
        if (sync != null)
            sync.stop();
        // Runs whatever stop() queued on the main thread before the peers close their sockets.
        shadowOf(Looper.getMainLooper()).idle();
        peers.forEach(SyncPeerStandIn::close);
    }

    /** Runs the main looper (service connections) while the election threads work, until done holds. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of 100 ms looper time plus 50 ms of real sleep, about 15 s of real
        // waiting.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private boolean subscribedTo(int pubPort) {
        // The trailing space keeps port 18731 from matching a longer port that begins with the
        // same digits, such as 187310.
        return sync.getLastSyncTime().contains("Subscribed to: 127.0.0.1:" + pubPort + " ");
    }

    @Test
    public void switchPublishersMovesTheSubscriberToTheNewMaster() throws Exception {
        SyncPeerStandIn first = master(18730, 18731, "lobby");
        master(18732, 18733, "lobby");
        // The player's request port is the first master's 18730, so the election reaches that one;
        // the second master, at 18732/18733, is only the switch target.
        start(18730);
        sync.registerSyncEvents(Lists.newArrayList("lobby"));
        runUntil(() -> subscribedTo(18731));
        // Heartbeats reach the subscriber (one sample from the election, one per heartbeat)
        runUntil(() -> !sync.getLastSyncTime().contains("sample: 1\n"));

        // The control message names the second master's host, request port and publish port, which
        // the subscriber should move to.
        first.publish("CTL", "{\"type\":\"SwitchPublishers\",\"host\":\"127.0.0.1\",\"reqPort\":18732,\"port\":18733}");
        runUntil(() -> subscribedTo(18733));
    }

    @Test
    public void goBetweenWithAnotherSyncKeyIsNotFollowed() throws Exception {
        // The first master follows the second, whose key is "hall" rather than the player's
        // "lobby".
        master(18740, 18741, "lobby").follow("127.0.0.1", 18742);
        master(18742, 18743, "hall");
        start(18740);
        sync.registerSyncEvents(Lists.newArrayList("lobby"));
        // Waits for any subscription, then asserts which one. A subscription to 18743 fails with
        // the full status text as the message.
        runUntil(() -> sync.getLastSyncTime().contains("Subscribed to: "));
        assertTrue(sync.getLastSyncTime(), subscribedTo(18741));
    }

    @Test
    public void syncKeyTooLongForNsdStillElects() throws Exception {
        ArrayList<String> events = new ArrayList<>();
        // Thirty names of 14 or 15 characters each, which join with commas into a key of 469
        // characters.
        for (int i = 0; i < 30; i++) {
            events.add("event-number-" + i);
        }
        // The key the player builds from its channels
        master(18750, 18751, Joiner.on(",").join(Lists.newArrayList(Sets.newHashSet(events))));
        start(18750);
        sync.registerSyncEvents(events);
        runUntil(() -> subscribedTo(18751));
    }

    /** The service as NsdManager reports it each time: a new info object. */
    private static NsdServiceInfo service(String name) {
        // The lookups below pass a fresh object each time, so they find listeners only if the
        // shadow matches services by their contents.
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType("_xmr._tcp");
        return info;
    }

    @Test
    public void lostServiceLeavesTheResolvedServices() throws Exception {
        NsdHelper nsd = new NsdHelper();
        nsd.init(app, "player");
        nsd.startDiscovery("lobby");
        ShadowNsdManager manager = shadowOf((NsdManager) app.getSystemService(Context.NSD_SERVICE));
        List<NsdManager.DiscoveryListener> listeners = manager.getDiscoveryListeners("_xmr._tcp");
        // This helper's listener, the latest
        NsdManager.DiscoveryListener discovery = listeners.get(listeners.size() - 1);
        discovery.onServiceFound(service("peer"));
        // Waits until the helper, on another thread, has asked to resolve the service it was told
        // of.
        runUntil(() -> manager.getResolveListeners(service("peer")) != null);
        NsdServiceInfo resolved = service("peer");
        // The resolved copy carries a host, which the found one lacks.
        resolved.setHost(InetAddress.getByName("127.0.0.2"));
        manager.getResolveListeners(service("peer")).get(0).onServiceResolved(resolved);
        assertEquals(1, nsd.getResolvedServices().size());

        // The lost service is reported before discovery stops; the count must drop from one to
        // none.
        discovery.onServiceLost(service("peer"));
        nsd.stopDiscovery();
        assertEquals(0, nsd.getResolvedServices().size());
    }

    @Test
    public void registrationFailedDuringTheWaitIsNotRegistered() throws Exception {
        NsdHelper nsd = new NsdHelper();
        nsd.init(app, "failing");
        ShadowNsdManager manager = shadowOf((NsdManager) app.getSystemService(Context.NSD_SERVICE));
        // NsdManager reports the failure while registerService waits its five seconds
        new Thread(() -> {
            // Polls every 50 ms until registerService has handed its listener to NsdManager, then
            // fails that registration.
            while (manager.getRegistrationListener(service("failing")) == null)
                Uninterruptibles.sleepUninterruptibly(50, TimeUnit.MILLISECONDS);
            manager.getRegistrationListener(service("failing")).onRegistrationFailed(service("failing"), NsdManager.FAILURE_INTERNAL_ERROR);
        }).start();
        // Blocks this thread while the thread above reports the failure.
        nsd.registerService(18759, "lobby", 1L);
        assertFalse(nsd.isRegistered());
    }

    @Test
    public void emptyEventListEndsSync() throws Exception {
        start(18755);
        sync.registerSyncEvents(Lists.newArrayList("lobby"));
        // An empty list replaces the one registered just before.
        sync.registerSyncEvents(new ArrayList<>());
        // The heartbeat alarm calls this every interval
        sync.checkAndStartSync();
        // An empty status text shows that sync has ended, not just paused.
        assertEquals("", sync.getLastSyncTime());
    }
}
