/*
 * Coordinates timing sync among players on the local network. It elects one player as master and
 * drives the publisher and subscriber services that carry sync messages. checkAndStartSync starts
 * electionRunnable on its own thread, and onEventAsync(ServiceMessage) brings up the publisher.
 * The runnable then registers with NSD, tries the last stored master, runs a discovery window and
 * queries peers over ZeroMQ request/reply. applyConfig stores each peer's world view and adopts an
 * older peer, or its named go-between, as master. announceMaster then posts SyncSubscribeEvent,
 * which binds the subscriber service. Threads share masterHost/masterPort/syncPort, the bound
 * flags and offsetSamples; offsetSamples is guarded by this and the election flags by
 * electionLock. start() must run first because it creates nsdRegistrar.
 */
package uk.org.galrivio.sync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.greenrobot.event.EventBus;

import app.messages.SyncElectAndConfigureEvent;
import app.messages.SyncElectionCancelEvent;
import app.messages.StartLayoutMessage;
import app.messages.SwitchPublishersMessage;
import app.messages.StartWidgetMessage;
import app.messages.ServiceMessage;
import app.messages.SyncSubscribeEvent;

import app.galrivio.data.LogEntry;
import app.galrivio.data.SyncEntry;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import uk.org.galrivio.device.WifiHelper;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.TaskDispatcher;

/**
 * Most entry points are the public methods and the onEventAsync handlers, which EventBus calls on
 * background threads. The election itself runs on syncThread.
 */
public class SyncManager
{
    /**
     * Used as the tag for every LogEntry except the one written in stopSubscriber.
     */
    private final String logTag = "XFA:SyncManager";
    private Context context;
    /**
     * Null or empty means no master. The runnable tests it for null at one point and for
     * null-or-empty at others. It is set by applyConfig or onEventAsync(SwitchPublishersMessage)
     * and cleared only by stopSubscriber.
     */
    private String masterHost;
    /**
     * Request port of the master, used by queryHost. syncPort below is the master's "port" value,
     * which the subscriber service connects to.
     */
    private int masterPort;
    private int syncPort;
    /**
     * Joined with commas to form the sync key, so ["a","b"] gives "a,b". An empty list keeps
     * checkAndStartSync from starting an election.
     */
    private ArrayList<String> syncChannels = new ArrayList<>();
    /**
     * Count of services resolved in the last discovery window, shown by getLastSyncTime.
     */
    private int discoveredCount = 0;
    /**
     * Filled lazily by getSyncName; an empty string means it has not been computed yet.
     */
    private String syncName = "";
    /**
     * Zero means not yet computed. getRegisteredTime caches the first value it derives.
     */
    private long registeredTime = 0;

    /**
     * Created in start(). Every election, unbind and stop path calls into it, so none of them may
     * run before start().
     */
    private NsdHelper nsdRegistrar;
    private Thread syncThread;

    /**
     * Guards electing and electionEnd so the election thread and event threads see a consistent
     * pair.
     */
    private final Object electionLock = new Object();
    private Boolean electing = false;
    /**
     * Deadline for the current election. Once it passes, isElecting reports false even if electing
     * is still true.
     */
    private DateTime electionEnd;

    /**
     * Body of syncThread. Each run performs one full election and ends with endElection on every
     * normal exit path except the early returns after an interrupted NSD registration.
     */
    private Runnable electionRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            /*
              Is an election in progress?
             */
            if ( isElecting() )
            {
                // A second thread that finds an election still inside its window gives up at once,
                // so only one election works at a time.
                TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, logTag, "SyncElectAndConfigureEvent: Election already in progress."));
                return;
            }
            // Gives the election a 300 second window. The run normally takes about 30 seconds plus
            // query timeouts.
            beginElection(300);


            // publisherBound reflects whether onServiceConnected has succeeded for the publisher
            // connection.
            TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, logTag, "SyncElectAndConfigureEvent: Election in progress. Our Publish Service is " + (publisherBound ? "bound" : "disconnected.")));

            // Same key format as the one compared against each offer's "syncKey" in applyConfig.
            final String syncKey = Joiner.on(",").join(syncChannels);

            /*
             * Hand our service name and sync key to the publisher service, starting it if it isn't bound.
             */
            EventBus.getDefault().post(new ServiceMessage(getServiceName(), syncKey));

            /*
             * Are we registered to NSD? if not, then we should be
             * If we think we are already registered, check we need to change our event list
             */
            boolean alreadyRegistered = true;
            // Registration is redone unless we are both registered and not expired.
            // alreadyRegistered stays true only in that valid case, which the check after
            // discovery relies on.
            if (!(nsdRegistrar.isRegistered() && !nsdRegistrar.isRegistrationExpired()))
            {
                alreadyRegistered = false;
                if (nsdRegistrar.isRegistered())
                {
                    // Waits for the old registration to be removed before registering again with
                    // the current key.
                    nsdRegistrar.waitForUnregister();
                }

                try
                {
                    // Our registered time goes into the NSD registration, where peers can read it
                    // as the age to compare.
                    nsdRegistrar.registerService(AppSettings.getSyncPublisherPort(), syncKey, getRegisteredTime());
                }
                catch (InterruptedException e)
                {
                    TaskDispatcher.reportError(new LogEntry(context, logTag, "SyncElectAndConfigureEvent: Interrupted waiting for NSD re-register."));
                    // Returning here skips endElection, so isElecting stays true until the 300
                    // second deadline passes.
                    return;
                }
            }

            /*
              Do we have a master? i.e. is a player currently bound?
             */
            if (masterHost != null)
            {
                // Visible false makes onEventAsync(SyncSubscribeEvent) first check for a heartbeat
                // older than 15 minutes before refreshing or binding.
                TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, logTag, "SyncElectAndConfigureEvent: Election not required as we are an active Sync Subscriber to " + masterHost));
                EventBus.getDefault().post(new SyncSubscribeEvent(false));
                endElection();
                return;
            }

            /*
              Try connecting to the last master that we used.
             */
            String lastMaster = AppState.getSyncMaster(context);
            // AppState holds the master from the last successful subscription, written in
            // onEventAsync(SyncSubscribeEvent).
            if (!Strings.isNullOrEmpty(lastMaster))
            {
                TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, logTag, "SyncElectAndConfigureEvent: Attempting to connect to prior master " + lastMaster));

                try
                {
                    // The prior master is asked on the fixed publisher port from AppSettings, not
                    // on a stored request port.
                    JSONObject offer = queryHost(lastMaster, AppSettings.getSyncPublisherPort());
                    configureService(syncKey, offer);
                }
                catch (Exception e)
                {
                    // Clearing the stored master means the next election won't try this host first
                    // again.
                    AppState.setSyncMaster(context, "");
                    TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_ERROR, logTag, "SyncElectAndConfigureEvent: Failed to connect to prior master " + lastMaster + ". e = " + e.getMessage()));
                }
            }

            /*
              Check if the prior master connected or not, if so we need to go directly to subscriber
             */
            if (!Strings.isNullOrEmpty(masterHost))
            {
                // Reached only if the prior master's offer set masterHost through applyConfig.
                // Discovery is skipped entirely.
                announceMaster();
                publishWorldView(getWorldView(syncKey));
                endElection();
                return;
            }

            /*
              Otherwise we still don't have a master host and so we should actually do the NSD dance.
             */
            AppState.setSyncMaster(context, "");

            // Discovery is filtered by our sync key. It runs until stopDiscovery in the finally
            // block below.
            nsdRegistrar.startDiscovery(syncKey);

            try
            {
                // The discovery window is 30 seconds. stopElectionThread interrupts this sleep,
                // but the run still carries on through the steps below after logging.
                Thread.sleep(30000);
            }
            catch (InterruptedException e)
            {
                TaskDispatcher.reportError(new LogEntry(context, logTag, "Interrupted waiting for NSD discovery."));
            }
            finally
            {
                // In finally so discovery stops whether the sleep completes or is interrupted.
                nsdRegistrar.stopDiscovery();
            }

            /*
              If we were already registered but did not discover ourself, register ourselves again now.
             */
            if (!nsdRegistrar.hasResolvedHost() && alreadyRegistered)
            {
                // Not resolving our own host in the window, while believing we were registered, is
                // taken as a lost registration.
                TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, logTag, "SyncElectAndConfigureEvent: We did not discover ourselves so we need to re-register"));
                /*
                 * Re-register now
                 */
                nsdRegistrar.waitForUnregister();
                try
                {
                    // Same registration call as above, made again after the forced unregister.
                    nsdRegistrar.registerService(AppSettings.getSyncPublisherPort(), syncKey, getRegisteredTime());
                }
                catch (InterruptedException e)
                {
                    TaskDispatcher.reportError(new LogEntry(context, logTag, "SyncElectAndConfigureEvent: Interrupted registering service."));
                    return;
                }
            }

            // Each resolved service is recorded as a SyncEntry so it appears in the world view
            // loaded below.
            ArrayList<NsdServiceInfo> discoveredNsds = nsdRegistrar.getResolvedServices();
            // Shown by getLastSyncTime when we are not subscribed.
            discoveredCount = discoveredNsds.size();

            for (NsdServiceInfo discoveredNsd: discoveredNsds)
            {
                // Without a "tick" attribute the entry gets Long.MAX_VALUE as its registered time,
                // making it the youngest possible peer. NsdServiceInfo.getAttributes exists only
                // from API 21, hence the version check.
                long tick = Long.MAX_VALUE;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    if (discoveredNsd.getAttributes().containsKey("tick"))
                    {
                        // The attribute bytes are decoded as UTF-8 text and parsed as a decimal
                        // long, so "12345" gives 12345.
                        tick = Long.parseLong(new String(discoveredNsd.getAttributes().get("tick"), Charset.forName("UTF-8")));
                    }
                }

                // The tick goes in as the entry's registered time, and the current wall time as
                // its last ping.
                recordEntry( discoveredNsd.getHost().getHostAddress(), discoveredNsd.getServiceName(), syncKey, tick, System.currentTimeMillis());
            }

            /*
             * Now we go through the published Players in our world view
             */
            final ArrayList<SyncEntry> publishedEntries = getWorldView(syncKey);
            // Entries are walked in the order SyncEntry.loadEntries returns them for this key.
            for (SyncEntry entry: publishedEntries)
            {
                // getResolvedHost is our own address as NSD resolved it, so this entry is
                // ourselves.
                if (entry.ipAddress.equals(nsdRegistrar.getResolvedHost()))
                {
                    //we've reached ourselves and no publisher registered before us. We are the master!
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, logTag, "SyncElectAndConfigureEvent: Reached myself before anyone else, assume I am the master."));
                        // On API 21 and later, reaching ourselves ends the loop and leaves
                        // masterHost unset, so we stay a publisher. Below API 21 the loop moves on
                        // to the next entry.
                        break;
                    }
                    continue;
                }
                else if (!Strings.isNullOrEmpty(lastMaster) && lastMaster.equals(entry.ipAddress))
                {
                    TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, logTag, "SyncElectAndConfigureEvent: Discounting prior master as we've already tested it."));
                    // The prior master was already queried above; querying it again would repeat
                    // the same attempt.
                    continue;
                }


                try
                {
                    // Any query or JSON failure is caught below, and the loop moves on to the next
                    // entry.
                    JSONObject offer = queryEntry( entry);
                    configureService(syncKey, offer);

                    /*
                      If any one of our offers altered our state, then we will elect to that host.
                     */
                    if (!Strings.isNullOrEmpty(masterHost))
                    {
                        // The first offer that sets masterHost wins; the break stops any further
                        // entries from being queried.
                        announceMaster();
                        break;
                    }
                    else
                    {
                        // The offer was stored but did not make this host our master.
                        TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, logTag, "SyncElectAndConfigureEvent: Discarding " + offer.toString()));
                    }
                }
                catch (Exception e)
                {
                    // Failures are logged as audit rather than error, because an unreachable peer
                    // is an expected election outcome.
                    TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, logTag, "SyncElectAndConfigureEvent: Failure testing service: " + entry + ". E = " + e.getMessage()));
                }
            }

            // The world view is published whether we ended as publisher or subscriber, provided
            // the publisher service is bound.
            publishWorldView(getWorldView(syncKey));
            TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, logTag, "SyncElectAndConfigureEvent: Election ended as " + ((masterHost == null) ? "a publisher" : "a subscriber to " + masterHost)));
            // Clearing the flag lets the next checkAndStartSync start a new election.
            endElection();
        }
    };

    /**
     * Only stores the context; start() must be called before the manager is used.
     */
    public SyncManager(final Context context)
    {
        this.context = context;
    }

    private void recordEntry(final String address, final String serviceName, final String syncKey, final long registeredTime, final long lastPing)
    {
        // Builds the entry and persists it through SyncEntry.save, keyed by the given address and
        // sync key.
        new SyncEntry(address, serviceName, syncKey, registeredTime, lastPing).save(context);
    }

    private void saveEntry(final SyncEntry entry)
    {
        entry.save(context);
    }

    private void sendPing(final String ipAddress)
    {
        // Updates the stored entry for this address, called when the publisher reports a PING.
        SyncEntry.touch(context, ipAddress);
    }

    /**
     * Mean of the newest lastN samples, truncated to a long. For samples [10,20,30,40] and lastN 2
     * the sublist is [30,40], giving 35. A lastN larger than the list uses every sample, and an
     * empty list gives 0.
     */
    private long averageOffset(int lastN)
    {
        // Same monitor as the sample add and remove in the heartbeat handler, so the sublist view
        // is not read while the list changes.
        synchronized (this)
        {
            if (!offsetSamples.isEmpty())
            {
                List<Long> offsetData = offsetSamples.subList(Math.max(offsetSamples.size() - lastN, 0), offsetSamples.size());
                double sum = 0;
                for (long offsetSample : offsetData)
                    sum += offsetSample;

                return (long) (sum / offsetData.size());
            }
            else
                return 0;
        }
    }

    /**
     * Sample standard deviation over the newest lastN samples, dividing by n-1. For [30,40] the
     * mean is 35, the squared deviations sum to 50, and the result is sqrt(50/1), about 7.07.
     */
    private double offsetStdDev(int lastN)
    {
        synchronized (this)
        {
            if (!offsetSamples.isEmpty())
            {
                // Nested call re-enters the same monitor. The deviations are taken from this
                // truncated long mean.
                long avg = averageOffset(lastN);
                List<Long> offsetData = offsetSamples.subList(Math.max(offsetSamples.size() - lastN, 0), offsetSamples.size());

                double sum = 0;
                for (long a : offsetData)
                    sum += (a - avg) * (a - avg);

                return Math.sqrt(sum / (offsetData.size() - 1));
            }
        }
        return 0.0;
    }

    /**
     * Election path: applyConfig with heartbeat false, so an adopted master also resets the clock
     * offset and the sample list.
     */
    private void configureService(final String syncKey, final JSONObject offer) throws JSONException
    {
        applyConfig(syncKey, offer, false);
    }

    /**
     * Stores the offer's world, then ignores offers for another key or from ourselves. Next it
     * follows a named go-between, and finally adopts the offering host if it registered before us
     * and no master is set yet. Missing JSON keys throw JSONException to the caller.
     */
    private void applyConfig(final String syncKey, final JSONObject offer, final boolean heartbeat) throws JSONException
    {
        /*
          First record all of the information in this packet into our database
         */
        final JSONArray world = offer.getJSONArray("world");
        // Every world entry is saved before the offer is judged, so even rejected offers grow the
        // local world view.
        for (int i = 0; i < world.length(); i++)
        {
            saveEntry(new SyncEntry(world.getJSONObject(i)));
        }

        /*
         * First check that we care about this Sync Event key and that it wasn't from ourselves, after all we have recorded the data
         */
        final String offeredSyncKey = offer.getString("syncKey");
        final String offeredServiceName = offer.getString("serviceName");
        // An offer is skipped when its key differs, its service name is empty, or the name equals
        // our hardware key, since that reply came from ourselves.
        if (!syncKey.equals(offeredSyncKey) || Strings.isNullOrEmpty(offeredServiceName) || getServiceName().equals(offeredServiceName))
        {
            return;
        }

        /*
         * Are they suggesting that they are a go-between?
         */
        final String subHost = offer.getString("subHost");
        final int subPort = offer.getInt("subPort");
        // A nonzero subPort with a subHost other than ourselves means the offerer names another
        // host to subscribe to, reached at subHost:subPort.
        if (subPort != 0 && !Strings.isNullOrEmpty(subHost) && !subHost.equals(nsdRegistrar.getResolvedHost()))
        {
            /*
              Do we need to listen on another port to receive from our go-between?
              */
            try
            {
                // The go-between is asked directly on subPort, and its world is stored the same
                // way.
                JSONObject newOffer = queryHost(subHost, subPort);
                final JSONArray newWorld = newOffer.getJSONArray("world");
                for (int i = 0; i < newWorld.length(); i++)
                {
                    saveEntry(new SyncEntry(newWorld.getJSONObject(i)));
                }

                final String newOfferedSyncKey = newOffer.getString("syncKey");
                final String newOfferedServiceName = newOffer.getString("serviceName");
                // The go-between's reply must pass the same key and not-ourselves checks before it
                // is adopted.
                if (syncKey.equals(newOfferedSyncKey) && !Strings.isNullOrEmpty(newOfferedServiceName) && !getServiceName().equals(newOfferedServiceName))
                {
                    /*
                     * Elect to this new master
                     */
                    masterHost = subHost;
                    // masterHost was just set to the go-between. The request port is the subPort
                    // we queried, and the subscription port is the go-between's "port".
                    masterPort = subPort;
                    syncPort = newOffer.getInt("port");

                    // Samples from the previous master are dropped so the average reflects only
                    // this master's clock.
                    offsetSamples.clear();
                    try
                    {
                        // Offset is local uptime minus the master's tick plus the short delay.
                        // Uptime 50000, tick 48000 and delay 100 give 2100.
                        long offset = SystemClock.uptimeMillis() - newOffer.getLong("tick") + Xibo.getShortDelay();
                        Xibo.setTimeOffset(offset);
                        offsetSamples.add(offset);
                    } catch (NumberFormatException e)
                    {
                        Xibo.setTimeOffset(0);
                        TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_ERROR, logTag, "configureService: Error configuring tick, will wait for heartbeat."));
                    }
                }
            }
            catch (Exception e)
            {
                TaskDispatcher.reportError(new LogEntry(context, logTag, "configureService: Suggested Publisher failed to resolve: " + e.getMessage()));
            }
        }

        // Only when nothing above chose a master, and the offer's "time" is strictly earlier than
        // our registered time. Offer time 1000 against ours 2000 elects the offerer; equal times
        // do not.
        if (Strings.isNullOrEmpty(masterHost) && offer.getLong("time") < getRegisteredTime())
        {
            /*
              This service offer is older than us, so it becomes our master, unless the code above was
              able to resolve to a new master.
             */
            masterHost = offer.getString("requestHost");
            // requestHost and requestPort were stamped into the offer by queryHost, so the master
            // is exactly where we asked.
            masterPort = offer.getInt("requestPort");

            // "port" from the offer becomes the port the subscriber service connects to.
            syncPort = offer.getInt("port");

            // Heartbeat re-checks keep the existing samples and offset; only an election resets
            // them.
            if (!heartbeat)
            {
                offsetSamples.clear();
                try
                {
                    // Same formula as the go-between case: uptime minus tick plus short delay.
                    long offset = SystemClock.uptimeMillis() - offer.getLong("tick") + Xibo.getShortDelay();
                    Xibo.setTimeOffset(offset);
                    offsetSamples.add(offset);
                } catch (NumberFormatException e)
                {
                    Xibo.setTimeOffset(0);
                    TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_ERROR, logTag, "SyncElectAndConfigureEvent: Error configuring tick, will wait for heartbeat."));
                }
            }
        }
    }

    /**
     * Queries a stored entry on the fixed publisher port from AppSettings.
     */
    private JSONObject queryEntry(final SyncEntry entry) throws Exception
    {
        /*
          Connect to the Sync Publisher port of this service and ask what they have.
         */
        return queryHost(entry.ipAddress, AppSettings.getSyncPublisherPort());
    }

    /**
     * One request/reply round trip. It sends a SUB message and parses the JSON reply, then stamps
     * the reply with the host and port asked. A fresh ZContext per call is closed in finally,
     * which also closes the socket.
     */
    private JSONObject queryHost(final String host, final int port) throws Exception
    {
        JSONObject subscribeMessage = new JSONObject();
        subscribeMessage.put("type", "SUB");
        // localAddress prefers the NSD-resolved host and falls back to the first IPv4 interface
        // address.
        subscribeMessage.put("sourceIp", localAddress());

        JSONObject offer;
        ZContext context = new ZContext();
        try
        {
            ZMQ.Socket socket = context.createSocket(ZMQ.REQ);
            // Two second limits on send and receive keep a dead peer from blocking the election
            // thread.
            socket.setReceiveTimeOut(2000);
            socket.setSendTimeOut(2000);
            socket.connect("tcp://" + host + ":" + port);
            socket.send(subscribeMessage.toString());
            // recvStr returns null when the receive timeout expires, which the empty check below
            // turns into an exception.
            final String jsonReply = socket.recvStr();
            if (Strings.isNullOrEmpty(jsonReply))
            {
                throw new Exception("Service didn't respond");
            }

            offer = new JSONObject(jsonReply);

            // These two keys let applyConfig adopt this host as master without knowing where the
            // offer came from.
            offer.put("requestHost", host);
            offer.put("requestPort", port);
        }
        finally
        {
            context.close();
        }

        return offer;
    }

    /**
     * Binds port 0 so the OS picks a free port, reads it, then closes the socket and returns the
     * number. Returns 0 if binding fails.
     */
    private int findFreePort()
    {
        ServerSocket socket = null;

        try
        {
            socket = new ServerSocket(0);
            socket.setReuseAddress(true);
            int port = socket.getLocalPort();

            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                // ignore
            }
            // Nulling the socket after the explicit close stops the finally block from closing it
            // a second time.
            socket = null;
            return port;
        }
        catch (IOException ignored)
        {
        }
        finally
        {
            if (socket != null)
            {
                try
                {
                    socket.close();
                }
                catch (IOException e)
                {
                    // ignore
                }
            }
        }

        return 0;
    }

    /**
     * Reports whether a bind to this exact port succeeds; the socket is closed again before
     * returning.
     */
    private boolean isPortFree(int port)
    {
        ServerSocket socket = null;

        try
        {
            socket = new ServerSocket(port);
            socket.setReuseAddress(true);

            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                // ignore
            }
            // Same guard as in findFreePort, so finally skips the already closed socket.
            socket = null;
            return true;
        }
        catch (IOException ignored)
        {
        }
        finally
        {
            if (socket != null)
            {
                try
                {
                    socket.close();
                }
                catch (IOException e)
                {
                    // ignore
                }
            }
        }

        return false;
    }

    /**
     * Get local IP address, or empty string if none found
     * @return local IP address or empty string
     */
    private String localAddress()
    {
        // The NSD-resolved host is preferred, so it matches the address peers see in discovery.
        if (!Strings.isNullOrEmpty(nsdRegistrar.getResolvedHost()))
            return nsdRegistrar.getResolvedHost();

        try
        {
            // Returns the first non-loopback address without a colon, in the order the interfaces
            // enumerate; a colon marks the textual IPv6 form. Any exception falls through to the
            // empty string.
            for (NetworkInterface netIf : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                for (InetAddress address : Collections.list(netIf.getInetAddresses()))
                {
                    if (!address.isLoopbackAddress())
                    {
                        String sAddr = address.getHostAddress();
                        boolean isIPv4 = (sAddr.indexOf(':') < 0);
                        if (isIPv4)
                        {
                            return sAddr;
                        }
                    }
                }
            }
        }
        catch (Exception ignored) { }
        return  "";
    }


    /**
     * Set true only after onServiceConnected registers the callback; every publish call is guarded
     * by it.
     */
    private boolean publisherBound = false;
    private ISyncPublisherService publisherService = null;
    /**
     * Last port chosen by choosePublishPort, shown in getLastSyncTime.
     */
    private int publishPort = 0;

    private ServiceConnection publisherConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder publisherBinder)
        {
            // Converts the binder into the publisher interface before the callback is registered
            // on it.
            publisherService = ISyncPublisherService.PublisherServiceStub.asInterface(publisherBinder);

            TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, logTag, "mSyncPublisher: onServiceConnected: ServiceConnection has connected"));

            publisherBound = true;
            try
            {
                // After this, PING and error messages from the publisher arrive through
                // publisherCallback.
                publisherService.registerSubscriber(publisherCallback);
                // If we are already subscribed, the newly bound publisher is told the master
                // straight away.
                if (!Strings.isNullOrEmpty(masterHost))
                    notifyPublisherSubscription(masterHost, masterPort);
            }
            catch (RemoteException e)
            {
                TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_ERROR, logTag, "mSyncPublisher: Remote exception registering mSyncPublisher Interface"));
                // On failure publisherService stays set but publisherBound is false, so publish
                // paths skip it.
                publisherBound = false;
            }
            catch (NullPointerException e)
            {
                TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_ERROR, logTag, "mSyncPublisher: NPE registering mSyncPublisher Interface"));
                publisherBound = false;
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            // Service has crashed, or has been similarly murdered
            TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_ERROR, logTag, "mSyncPublisher: onServiceConnected: ServiceConnection has disconnected"));
            // A lost publisher clears the binding and NSD registration, then runs
            // checkAndStartSync. That start is skipped while an election window is open.
            publisherService = null;
            publisherBound = false;
            context.unbindService(SyncManager.this.publisherConnection);
            nsdRegistrar.waitForUnregister();
            checkAndStartSync();
        }
    };

    /**
     * Receives messages from the publisher service over the bound interface.
     */
    private ISyncPublisherActivity.Stub publisherCallback = new ISyncPublisherActivity.Stub()
    {
        @Override
        public void send(SyncMessage message)
        {
            if (message.isError())
            {
                TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_ERROR, logTag, message.payload));
            }
            else if (message.sender.equalsIgnoreCase("PING"))
            {
                // A PING's payload is the pinging host's address. Its entry is touched and the
                // refreshed world view is published.
                sendPing(message.payload);

                final String syncKey = Joiner.on(",").join(syncChannels);
                publishWorldView(getWorldView(syncKey));
            }
        }
    };


    /**
     * Set in onServiceConnected and cleared on disconnect or in stopSubscriber; getLastSyncTime
     * and the layout and widget handlers read it.
     */
    private boolean subscriberBound = false;

    private ISyncSubscriberService subscriberService = null;
    /**
     * Connection for the subscriber service bound in onEventAsync(SyncSubscribeEvent).
     */
    private ServiceConnection subscriberConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder subscriberBinder)
        {
            subscriberBound = true;
            subscriberService = ISyncSubscriberService.SubscriberServiceStub.asInterface(subscriberBinder);
            try
            {
                // Registers subscriberCallback so the subscriber's messages reach onMessage.
                subscriberService.registerActivity(subscriberCallback);
            }
            catch (RemoteException e)
            {
                TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_ERROR, logTag, "mSyncSubscriber: onServiceConnected: Remote exception providing Activity Interface"));
                subscriberBound = false;
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_ERROR, logTag, "mSyncSubscriber: onServiceDisconnected: ServiceConnection has disconnected. We will wait for HeartBeat to re-elect."));

            // No re-election here: masterHost is left set, and recovery happens through the
            // heartbeat and "T" paths.
            subscriberBound = false;
            context.unbindService(subscriberConnection);
        }
    };

    /**
     * offsetSamples holds at most this many recent clock offsets, oldest first, guarded by this.
     */
    private int maxOffsetSamples = 100;
    private ArrayList<Long> offsetSamples = new ArrayList<>(maxOffsetSamples);
    /**
     * Handles messages from the subscriber service, split by sender: "H" updates the clock offset,
     * "T" re-checks the master, and anything else is dispatched.
     */
    private ISyncSubscriberActivity.SubscriberActivityStub subscriberCallback = new ISyncSubscriberActivity.SubscriberActivityStub()
    {
        @Override
        public void onMessage(SyncMessage message)
        {
            if (message.isError())
            {
                TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_ERROR, logTag, "mSyncSubscriber:" + message.payload));
            }
            else if (message.sender.equalsIgnoreCase("H"))
            {
                // Heartbeat age is measured from getLastSyncHeartbeat in getLastSyncTime and in the stale
                // checks, so this marks the heartbeat as just received.
                Xibo.resetLastSyncHeartbeat();

                try
                {
                    // The payload is the master's uptime tick. Payload 48000, delay 100 and local
                    // uptime 50000 give newOffset 1900.
                    final long sourceTick = Long.parseLong(message.payload) + Xibo.getShortDelay();
                    final long myTick = SystemClock.uptimeMillis();

                    final long newOffset = myTick - sourceTick;
                    // Average of the last 25 samples, taken before the new sample is added.
                    final long currentAverage = averageOffset(25);
                    final long currentOffset = Xibo.getTimeOffset();
                    final long diff = newOffset - currentOffset;

                    synchronized (SyncManager.this)
                    {
                        // At 100 samples the oldest is dropped first, so the window slides.
                        if (offsetSamples.size() >= maxOffsetSamples)
                            offsetSamples.remove(0);

                        offsetSamples.add(newOffset);
                    }

                    String debugMessage = "Source Clock: " + sourceTick + ", My Clock: " + myTick + ", New Offset: " + newOffset + ", Current Offset: " + currentOffset + ", Diff: " + diff + ", Average: " + currentAverage + ", Count: " + offsetSamples.size() + ".";

                    // Once there are 25 or more samples, an offset 1.5 s or more from the recent
                    // average is replaced outright. Current 5000 against average 2000 differs by
                    // 3000, so it resets to newOffset.
                    if (offsetSamples.size() >= 25 && Math.abs(currentOffset - currentAverage) >= 1500) //1.5 seconds away from the recent average
                    {
                        TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, logTag, "mSyncSubscriber: clockCalc: : Unrealistic current offset calculated, resetting: " + debugMessage));
                        Xibo.setTimeOffset(newOffset);
                    }
                    else if (newOffset < currentOffset)
                    {
                        // Otherwise the offset only ever moves down, so it follows the smallest
                        // offset measured.
                        Xibo.setTimeOffset(newOffset);
                    }
                }
                catch (NumberFormatException nfe)
                {
                    TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_ERROR, logTag, "mSyncSubscriber: receiveMessage: Unexpected data in heartbeat."));
                }
            }
            else if (message.sender.equalsIgnoreCase("T"))
            {
                // "T" messages check whether the master still answers when the last heartbeat is
                // old.
                final boolean isNetworkConnected = WifiHelper.isNetworkConnected(context);
                // Age of the last heartbeat, used only in the log text below.
                final Period syncInterval = new Period(Xibo.getLastSyncHeartbeat(), DateTime.now());
                if (isNetworkConnected)
                {
                    try
                    {
                        //Try to find out who the master is.
                        JSONObject offer = queryHost(masterHost, masterPort);
                        final String syncKey = Joiner.on(",").join(syncChannels);
                        final String previousMasterHost = masterHost;
                        final int previousSyncPort = syncPort;
                        // masterHost is non-empty here, so applyConfig's age branch cannot fire;
                        // only a go-between in the reply can change masterHost or syncPort.
                        applyConfig(syncKey, offer, true);
                        // previousSyncPort holds syncPort, so this checks that both the host and
                        // the sync port still match.
                        if (previousMasterHost.equals(masterHost) && previousSyncPort == syncPort)
                        {
                            //The master still says I should be subscribing to it.
                            TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_ERROR, logTag, "mSyncSubscriber: Last Sync Message is old but master responded. Last heartbeat [" + PeriodFormat.getDefault().print(syncInterval) + "]"));
                        }
                        else
                        {
                            //should switch to the master we were just told about
                            TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_ERROR, logTag, "mSyncSubscriber: Current Sync Master suggested a new master, switch."));
                            // Handled by onEventAsync(SwitchPublishersMessage), which stops the
                            // subscriber, sets the new master and restarts sync.
                            EventBus.getDefault().post(new SwitchPublishersMessage(masterHost, masterPort, syncPort));
                        }
                    }
                    catch (Exception e)
                    {
                        //If we cannot connect, then something bad has happened and we should re-elect
                        TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_ERROR, logTag, "mSyncSubscriber: Current Sync Master gone."));
                        // Clearing the master first makes the next election run discovery instead
                        // of returning early as a subscriber.
                        stopSubscriber();
                        checkAndStartSync();
                    }
                }
                else
                {
                    // With no network, no re-election is tried; only the down period is logged.
                    final Period timeNetworkIsDown = WifiHelper.getDisconnectedPeriod();
                    TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_ERROR, logTag, "mSyncSubscriber: Last Sync Message is old [" + PeriodFormat.getDefault().print(syncInterval) + "], but network is down " + ((timeNetworkIsDown != null) ? timeNetworkIsDown.toString(PeriodFormat.getDefault()) : "")));
                }
            }
            else
            {
                // All other senders are handled by the message's own dispatch.
                message.dispatch(context);
            }
        }
    };

    private boolean isElecting()
    {
        synchronized (electionLock)
        {
            // True only while the flag is set and the deadline is still in the future.
            return (electing && electionEnd != null && electionEnd.isAfter(DateTime.now()));
        }
    }

    private void beginElection(int seconds)
    {
        synchronized (electionLock)
        {
            electing = true;
            // The deadline is fixed at start; the election is not extended while it runs.
            electionEnd = DateTime.now().plusSeconds(seconds);
        }
    }

    private void endElection()
    {
        synchronized (electionLock)
        {
            electing = false;
            // Clearing the deadline also makes isElecting false at once.
            electionEnd = null;
        }
    }

    // Distribution Functions

    private String getServiceName()
    {
        // The hardware key is our service name in offers and on the publisher intent, so matching
        // it identifies our own replies.
        return AppSettings.getHardwareKey();
    }

    private String getSyncName()
    {
        // Spaces are removed from the display name, so "Front Desk" becomes "FrontDesk". The first
        // non-empty result stays cached.
        if (Strings.isNullOrEmpty(syncName))
            syncName = AppSettings.getDisplayName().replace(" ", "");
        return syncName;
    }

    private int choosePublishPort()
    {
        // Reuses the port stored in AppState while it can still be bound. Otherwise it finds a new
        // free port and stores that for next time.
        publishPort = AppState.getSyncSubPort(context);
        if (publishPort == 0 || !isPortFree(publishPort))
        {
            publishPort = findFreePort();
            AppState.setSyncSubPort(context, publishPort);
        }

        return publishPort;
    }

    /**
     * Tells the publisher whom we subscribe to, on the empty topic. stopSubscriber sends an empty
     * host and port 0 to clear it.
     */
    private void notifyPublisherSubscription(String host, int port)
    {
        if (publisherBound)
        {
            //notify the publisher
            try
            {
                JSONObject syncMessage = new JSONObject();
                syncMessage.put("type", "SUB");
                syncMessage.put("host", host);
                syncMessage.put("port", port);

                publisherService.publish("", syncMessage.toString());
            }
            catch (JSONException e)
            {
                TaskDispatcher.reportError(new LogEntry(context, logTag, "SyncPubLayoutStart: Message format incorrect: " + e.getMessage()));
            }
            catch (RemoteException e)
            {
                TaskDispatcher.reportError(new LogEntry(context, logTag, "SyncPubLayoutStart: Cannot send message: " + e.getMessage()));
            }
        }
    }

    private void announceMaster()
    {
        if (publisherBound)
        {
            // Reached after masterHost is set; the log names the master the publisher will be told
            // to use.
            TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, logTag, "SyncElectAndConfigureEvent: Publisher should submit to " + masterHost + "."));

            try
            {
                SwitchPublishersMessage switchPublishersMessage = new SwitchPublishersMessage(masterHost, masterPort, syncPort);
                // The switch is published on the "CTL" topic with master host, request port and
                // sync port.
                publisherService.publish("CTL", switchPublishersMessage.toJson());
            }
            catch (JSONException e)
            {
                TaskDispatcher.reportError(new LogEntry(context, logTag, "SyncElectAndConfigureEvent: Message format incorrect: " + e.getMessage()));
            }
            catch (RemoteException e)
            {
                TaskDispatcher.reportError(new LogEntry(context, logTag, "SyncElectAndConfigureEvent: Cannot send message: " + e.getMessage()));
            }
        }



        // Resetting the heartbeat time before subscribing stops the 15 minute stale check from
        // firing straight away.
        Xibo.resetLastSyncHeartbeat();

        /*
          Subscribe to the master
         */
        EventBus.getDefault().post(new SyncSubscribeEvent(true));
    }

    /**
     * Unbinds only if bound, then drops the interface and waits for the NSD registration to go.
     */
    private void unbindPublisher()
    {
        if (publisherBound)
        {
            context.unbindService(publisherConnection);
            publisherBound = false;
        }

        publisherService = null;

        nsdRegistrar.waitForUnregister();
    }

    /**
     * Clears the master fields and unbinds only when a master is set. The publisher is always told
     * there is no subscription.
     */
    private void stopSubscriber()
    {
        if (masterHost != null)
        {
            try
            {
                if (subscriberBound)
                {
                    context.unbindService(subscriberConnection);
                    subscriberBound = false;
                }

                masterHost = null;
                syncPort = 0;
                masterPort = 0;
            }
            catch (Exception e)
            {
                TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_ERROR, "SyncManager - stopSub", "Exception stopping Sub: " + e.getClass() + "/" + e.getMessage()));
            }
        }
        // Runs even with no master, so the publisher's view is reset either way.
        notifyPublisherSubscription("", 0);
    }

    /**
     * Interrupts the election thread, which ends its discovery sleep, and waits for the run to
     * return. It then clears the election flag so a new one may start.
     */
    private void stopElectionThread()
    {
        try
        {
            if (syncThread != null && syncThread.isAlive())
            {
                try
                {
                    syncThread.interrupt();
                    // join blocks the caller until the run finishes, including any remaining query
                    // timeouts.
                    syncThread.join();
                }
                catch (InterruptedException e)
                {
                }
            }
            syncThread = null;
        }
        catch (Exception e)
        {
            Log.e(logTag, "SyncSubscriberService: Exception stopping: " + e.getClass() + "/" + e.getMessage());
        }

        endElection();
    }

    /**
     * The order is election thread, then publisher, then subscriber, then NSD shutdown, so no
     * election is running while its services go.
     */
    private void stopAll()
    {
        stopElectionThread();
        unbindPublisher();
        stopSubscriber();
        nsdRegistrar.shutdown();
    }

    /**
     * Synchronized so two callers cannot start two election threads. It runs only when
     * isSyncEnabled is true, the network is connected, no election is running and there is at
     * least one channel. An existing thread is stopped first.
     */
    public synchronized void checkAndStartSync()
    {
        // With sync disabled in AppSettings, nothing starts.
        if (!AppSettings.isSyncEnabled())
        {
            //When sync is not enabled, then we should not be syncing
            return;
        }

        // Needs a connected network, no election within its window, and at least one channel.
        if (WifiHelper.isNetworkConnected(context) && !isElecting() && syncChannels.size() > 0)
        {
            TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, logTag, "checkAndStartSync: We should be syncing, check that we are."));
            if (syncThread != null)
            {
                // A leftover thread is interrupted and joined before a new one replaces it.
                stopElectionThread();
            }

            syncThread = new Thread(electionRunnable);
            syncThread.start();
        }
    }

    /**
     * Status text for display. It shows name and ports, then either master, heartbeat age and
     * offset statistics or the last discovery count, and finally the channels. It is empty when no
     * channels are set.
     */
    public String getLastSyncTime()
    {
        if (syncChannels.size() > 0)
        {
            String s = "Sync Name: " + getSyncName();
            s += " on " + AppSettings.getSyncPublisherPort() + "/" + publishPort;


            if (subscriberBound && !Strings.isNullOrEmpty(masterHost))
            {
                final Period syncInterval = new Period(Xibo.getLastSyncHeartbeat(), DateTime.now());
                s += "\nSubscribed to: " + masterHost + ":" + syncPort + " (heartbeat: " + PeriodFormat.getDefault().print(syncInterval) + " ago)";
                // Passing the sample count makes both statistics cover all stored samples, up to
                // 100.
                s += "\nAverage: " + averageOffset(offsetSamples.size()) + ", std dev: " + offsetStdDev(offsetSamples.size()) + ", sample: " + offsetSamples.size();
            }
            else
            {
                // Shown while not subscribed; discoveredCount comes from the last discovery
                // window.
                s += "\nLast discovery count: " + discoveredCount;
            }

            s += "\nEvents: " + Joiner.on(",").join(syncChannels) + "\n";
            return s;
        }

        return "";
    }

    public long getRegisteredTime()
    {
        if (registeredTime == 0)
        {
            /*
             * (Wall time) - (time since boot) = (time of boot)
             */
            registeredTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        }

        return registeredTime;
    }

    public ArrayList<SyncEntry> getWorldView(final String syncKey)
    {
        // Loads the stored entries for this sync key through SyncEntry.loadEntries.
        return SyncEntry.loadEntries(context, syncKey);
    }

    /**
     * Ignored unless isSyncEnabled is true. An empty list stops both the publisher and the
     * subscriber; a changed list starts an election.
     */
    public void registerSyncEvents(final ArrayList<String> events)
    {
        // With sync disabled, the channel list is left unchanged.
        if (!AppSettings.isSyncEnabled())
        {
            //When sync is not enabled, then we should not be syncing
            return;
        }

        if (events.size() == 0)
        {
            // An empty list stops the publisher and subscriber and clears the channels, so
            // checkAndStartSync will not elect.
            unbindPublisher();
            stopSubscriber();
            syncChannels.clear();
        }
        else if (!syncChannels.equals(events))
        {
            TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, logTag, "registerSyncEvents: A difference in Sync Events detected, calling checkAndStartSync."));
            // Duplicates are removed through a HashSet, so the stored order follows the set's
            // iteration and can differ from the given list.
            syncChannels = Lists.newArrayList(Sets.newHashSet(events));
            checkAndStartSync();
        }
    }

    public void start()
    {
        // Registering with EventBus is what routes the onEventAsync handlers below to this
        // instance.
        EventBus.getDefault().register(this);
        nsdRegistrar = new NsdHelper();
        // The sync name becomes the NSD service name.
        nsdRegistrar.init(context, getSyncName());
        syncChannels.clear();
        offsetSamples.clear();
    }

    public void stop()
    {
        EventBus.getDefault().unregister(this);
        // Unregistering first stops new events from arriving while stopAll tears things down.
        stopAll();
        syncChannels.clear();
    }

    public void publishWorldView(final ArrayList<SyncEntry> entries)
    {
        // The world view is sent only while the publisher is bound; otherwise the call does
        // nothing.
        if (publisherBound)
        {
            try
            {
                String worldView = SyncEntry.toJsonPayload(entries).toString();
                TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, logTag, "updateSyncEntries: World View: " + worldView));
                // Sent on the empty topic, as serialized by SyncEntry.toJsonPayload.
                publisherService.publish("", worldView);
            }
            catch (JSONException e)
            {
                TaskDispatcher.reportError(new LogEntry(context, logTag, "updateSyncEntries: Message format incorrect: " + e.getMessage()));
            }
            catch (RemoteException e)
            {
                TaskDispatcher.reportError(new LogEntry(context, logTag, "updateSyncEntries: Cannot send message: " + e.getMessage()));
            }
        }
    }

    //EvEnT bUs StUfF

    public void onEventAsync(final SyncElectAndConfigureEvent message)
    {
        // Runs on an EventBus background thread; checkAndStartSync is synchronized, so parallel
        // calls cannot start two threads.
        checkAndStartSync();
    }

    public void onEventAsync(final SyncElectionCancelEvent message)
    {
        TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, logTag, "SyncElectionCancel: " + message.getValue()));
        // Interrupts and joins the election thread, then clears the election flag.
        stopElectionThread();
    }

    public void onEventAsync(final SyncSubscribeEvent message)
    {
        final Period syncInterval = new Period(Xibo.getLastSyncHeartbeat(), DateTime.now());

        TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, logTag, "SyncSubscribeEvent: Last Sync Message is from " + PeriodFormat.getDefault().print(syncInterval) + " ago."));

        // Only for the not-visible case. A heartbeat more than 15 minutes old, say 20 minutes,
        // drops the subscriber and re-elects.
        if (!message.getVisible() && Xibo.getLastSyncHeartbeat().plusMinutes(15).isBefore(System.currentTimeMillis()))
        {
            TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_ERROR, logTag, "SyncSubscribeEvent: Last Sync Message is very old, restart the stack [" + PeriodFormat.getDefault().print(syncInterval) + "]"));
            stopSubscriber();
            checkAndStartSync();
            return;
        }

        if (!subscriberBound)
        {
            // Target address is the master host with the sync port, not the request port.
            final String target = "tcp://" + masterHost + ":" + syncPort;

            final Intent subIntent = new Intent(context, SyncSubscriberService.class);
            subIntent.putExtra( "SYNC_ADDRESS", target);
            subIntent.putExtra( "SYNC_CHANNELS", syncChannels);
            // Binding is asynchronous; subscriberBound turns true only in onServiceConnected.
            context.bindService(subIntent, subscriberConnection, Context.BIND_AUTO_CREATE);
            // Storing the master lets the next election try it first as the prior master.
            AppState.setSyncMaster(context, masterHost);

            //notify the publisher
            notifyPublisherSubscription(masterHost, masterPort);
        }
        else
        {
            try
            {
                //Try to find out who the publishers now are.
                JSONObject offer = queryHost(masterHost, masterPort);

                final JSONArray world = offer.getJSONArray("world");
                for (int i = 0; i < world.length(); i++)
                {
                    saveEntry(new SyncEntry(world.getJSONObject(i)));
                }
            }
            catch (JSONException e)
            {
                TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_ERROR, logTag, "SyncSubscribeEvent: My master gave me a bad world view. e: " + e.getMessage()));
            }
            catch (Exception e)
            {
                //If we cannot connect, then something bad has happened.
                TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_ERROR, logTag, "SyncSubscribeEvent: My master didn't reply. e: " + e.getMessage()));
                stopSubscriber();
                checkAndStartSync();
            }
        }
    }

    public void onEventAsync(final SwitchPublishersMessage message)
    {
        TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, logTag, "SyncPubSwitchPublishers: we have been asked to switch publishers."));

        // The running election is stopped first so it cannot overwrite the master fields set
        // below.
        stopElectionThread();
        // Dropping the old subscription clears the master fields, so it comes before they are set.
        stopSubscriber();

        // If the named host is ourselves, the fields stay cleared and the restart makes us a
        // publisher.
        if (message.getHost().equals(nsdRegistrar.getResolvedHost()))
        {
            TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, logTag, "SyncPubSwitchPublishers: won't switch to myself, start publishing"));
        }
        else
        {
            masterHost = message.getHost();
            masterPort = message.getRequestPort();
            syncPort = message.getPort();
        }

        // Restarts the election; with masterHost set, the runnable ends early as a subscriber.
        checkAndStartSync();
    }

    public void onEventAsync(final ServiceMessage message)
    {
        // If the publisher is bound, the message is forwarded and the method returns. Otherwise,
        // or if forwarding fails, the publisher service is bound.
        if (publisherBound)
        {
            //notify the publisher
            try
            {
                publisherService.publish("", message.toJson());
                return;
            }
            catch (JSONException e)
            {
                TaskDispatcher.reportError(new LogEntry(context, logTag, "SyncPubLayoutStart: Message format incorrect: " + e.getMessage()));
            }
            catch (RemoteException e)
            {
                TaskDispatcher.reportError(new LogEntry(context, logTag, "SyncPubLayoutStart: Cannot send message: " + e.getMessage()));
            }
        }

        final Intent pubIntent = new Intent(context, SyncPublisherService.class);
        pubIntent.putExtra("SYNC_SERVICE_NAME", getServiceName());
        pubIntent.putExtra("SYNC_REQ_PORT", AppSettings.getSyncPublisherPort());
        // Reuses the stored publish port when still free, so subscribers can keep the same
        // address.
        pubIntent.putExtra("SYNC_PUB_PORT", choosePublishPort());
        pubIntent.putExtra("SYNC_REGISTERED_TIME", getRegisteredTime());
        pubIntent.putExtra("SYNC_KEY", message.getSyncKey());
        // On connect, onServiceConnected registers the callback and sets publisherBound.
        context.bindService(pubIntent, publisherConnection, Context.BIND_AUTO_CREATE);
    }

    public void onEventAsync(final StartLayoutMessage message)
    {
        // Layout starts are published only while we publish and are not subscribed, using the
        // message's label as topic.
        if (publisherBound && !subscriberBound)
        {
            //notify the publisher
            try
            {
                publisherService.publish(message.getLabel(), message.toJson());
            }
            catch (JSONException e)
            {
                TaskDispatcher.reportError(new LogEntry(context, logTag, "SyncPubLayoutStart: Message format incorrect: " + e.getMessage()));
            }
            catch (RemoteException e)
            {
                TaskDispatcher.reportError(new LogEntry(context, logTag, "SyncPubLayoutStart: Cannot send message: " + e.getMessage()));
            }
        }
    }

    public void onEventAsync(final StartWidgetMessage message)
    {
        // Same rule as layout starts: forwarded only while publishing and not subscribed, on the
        // message's label.
        if (publisherBound && !subscriberBound)
        {
            //notify the publisher
            try
            {
                publisherService.publish(message.getLabel(), message.toJson());
            }
            catch (JSONException e)
            {
                TaskDispatcher.reportError(new LogEntry(context, logTag, "SyncPubWidgetStart: Message format incorrect: " + e.getMessage()));
            }
            catch (RemoteException e)
            {
                TaskDispatcher.reportError(new LogEntry(context, logTag, "SyncPubWidgetStart: Cannot send message: " + e.getMessage()));
            }
        }
    }
}
