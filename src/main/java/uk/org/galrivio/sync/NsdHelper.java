/*
 * Advertises this device as a DNS-SD service of type _xmr._tcp on the local network, and discovers
 * and resolves peers advertising the same type, keeping the resolved ones in a list for callers.
 * init must run first to obtain the NsdManager. registerService then publishes the name and port,
 * plus tick and syncKey TXT attributes on Lollipop and newer. startDiscovery begins browsing and
 * starts a background thread that takes found services from a queue and resolves them one at a
 * time, two seconds apart; resolved services whose syncKey attribute differs from the searched key
 * are dropped, and resolving this device's own registered name records its host address.
 * NsdManager callbacks, the resolve thread and the calling thread all read and write the same
 * fields and lists.
 */
package uk.org.galrivio.sync;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import app.galrivio.data.LogEntry;
import app.messages.SyncElectionCancelEvent;

import de.greenrobot.event.EventBus;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.joda.time.DateTime;

import uk.org.galrivio.xmds.TaskDispatcher;

/**
 * Helps with NSD (Network Service Discovery) functionality
 */
public class NsdHelper {
    /**
     * Set by init and used to build every log entry.
     */
    private Context mContext;

    private String mTag = "XFA:NsdHelper";

    /**
     * Obtained in init, so init has to run before registering, discovering or unregistering.
     */
    private NsdManager mNsdManager;
    /**
     * Created on demand by registerService and cleared by the unregister and failure callbacks;
     * null means there is no registration left to undo.
     */
    private NsdManager.RegistrationListener mRegistrationListener;
    private NsdManager.DiscoveryListener mDiscoveryListener;

    /**
     * Name this device asks to advertise; set in init.
     */
    private String mLocalName = "";
    /**
     * Name reported back in onServiceRegistered; discovered and resolved services carrying this
     * name are recognised as this device.
     */
    private String mServiceName;
    /**
     * Host address of this device's own service once resolved; null while unknown.
     */
    private String mResolvedHost;
    /**
     * Stored without a trailing dot; onServiceFound strips the dot from found types before
     * comparing.
     */
    private String SERVICE_TYPE = "_xmr._tcp";
    /**
     * Time of the last registerService call; drives isRegistrationExpired.
     */
    private DateTime mRegisteredAt;
    private boolean mRegistered = false;
    private boolean mDiscovering = false;

    private Thread mDiscoveryThread;
    /**
     * Found services waiting to be resolved: filled by onServiceFound, drained by the resolve
     * thread and pruned by onServiceLost.
     */
    private LinkedBlockingQueue<NsdServiceInfo> mPendingServices = new LinkedBlockingQueue<>();
    /**
     * Services that passed the syncKey check; getResolvedServices hands out this list itself.
     */
    private ArrayList<NsdServiceInfo> mResolvedServices = new ArrayList<>();

    /**
     * Key that resolved services must carry in their syncKey attribute to be kept; an empty key
     * turns the check off.
     */
    private String mSyncKey;

    /**
     * Forgets what a previous discovery round learned, including the searched key; registration
     * state is left as it is.
     */
    private void resetState() {
        mResolvedHost = null;
        mSyncKey = "";

        mResolvedServices.clear();
        mPendingServices.clear();
    }

    private void createRegistrationListener() {
        this.mRegistrationListener = new NsdManager.RegistrationListener() {
            @Override
            public void onRegistrationFailed(NsdServiceInfo info, int errorCode) {
                // A failed registration drops the listener, so the check after registerService's
                // wait sees the failure and the next call builds a fresh listener; it also posts a
                // SyncElectionCancelEvent naming the failed info.
                TaskDispatcher.reportError(new LogEntry(mContext, LogEntry.TYPE_ERROR, mTag,
                        "onRegistrationFailed: " + info + ". Error: " + errorCode));
                mRegistered = false;
                mRegistrationListener = null;
                EventBus.getDefault().post(new SyncElectionCancelEvent("Failed for " + info));
            }

            @Override
            public void onServiceRegistered(NsdServiceInfo info) {
                TaskDispatcher.reportError(new LogEntry(mContext, LogEntry.TYPE_AUDIT, mTag,
                        "onServiceRegistered: " + info));
                // Records the name the registration actually ended up with, used to spot this
                // device among found and resolved services.
                mServiceName = info.getServiceName();
                mRegistered = true;
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo info) {
                TaskDispatcher.reportError(new LogEntry(mContext, LogEntry.TYPE_AUDIT, mTag,
                        "onServiceUnregistered: " + info));
                mRegistered = false;
                // With the listener gone, waitForUnregister returns at once and the next
                // registerService creates a new listener.
                mRegistrationListener = null;
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo info, int errorCode) {
                TaskDispatcher.reportError(new LogEntry(mContext, LogEntry.TYPE_ERROR, mTag,
                        "onUnregistrationFailed: " + info + ". Error: " + errorCode));
                mRegistered = false;
                mRegistrationListener = null;
            }
        };
    }

    /**
     * Body of the resolve thread: it blocks on the queue, asks NSD to resolve one service, then
     * sleeps two seconds, so at most one resolve request is started every two seconds. An
     * interrupt during take or sleep throws InterruptedException, which ends the loop.
     */
    final private Runnable mResolveRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    final NsdServiceInfo info = mPendingServices.take();
                    mNsdManager.resolveService(info, new NsdManager.ResolveListener() {
                        @Override
                        public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                            TaskDispatcher.reportError(new LogEntry(mContext, LogEntry.TYPE_AUDIT, mTag,
                                    "Resolve failed: " + info + ". E = " + errorCode));

                            // Empty out our resolved host
                            if (info.getServiceName().equals(mServiceName))
                                mResolvedHost = null;
                        }

                        @Override
                        public void onServiceResolved(NsdServiceInfo info) {
                            TaskDispatcher.reportError(new LogEntry(mContext, LogEntry.TYPE_AUDIT, mTag,
                                    "Resolve Succeeded. " + info));

                            // Fetch the resolved host
                            if (info.getServiceName().equals(mServiceName))
                                mResolvedHost = info.getHost().getHostAddress();

                            // If we're on Lollipop or newer then lookup the attributes to see if they resolve to what we're looking for
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !Strings.isNullOrEmpty(mSyncKey)) {
                                // A service that has no syncKey attribute at all passes the check
                                // and is kept.
                                try {
                                    if (info.getAttributes().containsKey("syncKey")) {
                                        // TXT values arrive as bytes and are decoded as UTF-8
                                        // before comparing, so a service advertising any other key
                                        // than mSyncKey is logged and not added.
                                        String resolvedSyncKey = new String(info.getAttributes().get("syncKey"), Charset.forName("UTF-8"));
                                        if (!resolvedSyncKey.equals(mSyncKey)) {
                                            TaskDispatcher.reportError(new LogEntry(mContext, LogEntry.TYPE_AUDIT, mTag,
                                                    "Resolved service is not for the right syncKey. " + resolvedSyncKey));
                                            // Returning here skips the add below, so the service
                                            // never appears in getResolvedServices.
                                            return;
                                        }
                                    }
                                } catch (NullPointerException e) {
                                    // Any of the lookups above may give us a null
                                    TaskDispatcher.reportError(new LogEntry(mContext, LogEntry.TYPE_AUDIT, mTag,
                                            "NPE trying to resolve sync key on . " + info));
                                }
                            }

                            // Add the resolved service to our list of resolved services
                            mResolvedServices.add(info);
                        }
                    });

                    // Pause for 2000ms between resolving
                    Thread.sleep(2000);
                }
            } catch (InterruptedException ignored) {
            }
        }
    };

    /**
     * Interrupts the resolve thread and waits for it to end, so no new resolve request is started
     * after this returns; if the calling thread is interrupted while joining, the wait is
     * abandoned.
     */
    private void stopDiscoveryThread() {
        // If we're resolving services then stop the thread
        if (mDiscoveryThread != null && mDiscoveryThread.isAlive()) {
            try {
                mDiscoveryThread.interrupt();
                mDiscoveryThread.join();
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Re-sends the unregister request and re-checks isRegistered every five seconds, until the
     * unregister callback clears the flag or ten tries are counted. Traced: tries goes 1 to 9 with
     * a request and a sleep each, and on the tenth check it breaks with a log entry, giving at
     * most nine requests and about 45 seconds of blocking.
     */
    public void waitForUnregister() {
        // Nothing was registered, or a callback has already dropped the registration.
        if (mRegistrationListener == null)
            return;

        int tries = 0;

        // Wait for us to unregister
        try {
            while (isRegistered()) {
                tries++;
                if (tries >= 10) {
                    TaskDispatcher.reportError(new LogEntry(mContext, mTag,
                            "SyncElectAndConfigureEvent: Max tries reached waiting for NSD unregister"));
                    break;
                }

                // Unregister
                mNsdManager.unregisterService(mRegistrationListener);

                // Wait for 5 seconds
                Thread.sleep(5000);
            }
        } catch (InterruptedException e) {
            TaskDispatcher.reportError(new LogEntry(mContext, mTag,
                    "SyncElectAndConfigureEvent: Interrupted waiting for NSD unregister."));
        }
    }

    /**
     * Callers get an empty string rather than null while the host is unknown; use hasResolvedHost
     * to tell the cases apart.
     */
    public String getResolvedHost() {
        return mResolvedHost == null ? "" : mResolvedHost;
    }

    /**
     * The live list, so callers see later additions and removals made by the callbacks.
     */
    public ArrayList<NsdServiceInfo> getResolvedServices() {
        return mResolvedServices;
    }

    /**
     * Resets the flags and queues but keeps mRegistrationListener, mServiceName, mRegisteredAt and
     * mResolvedHost from any earlier use.
     */
    public void init(Context context, String name) {
        mContext = context;
        mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        mLocalName = name;
        mSyncKey = "";
        mDiscovering = false;
        mRegistered = false;

        mPendingServices.clear();
        mResolvedServices.clear();
    }

    /**
     * Builds a new discovery listener on each call and replaces the old reference, which
     * stopDiscovery later uses to stop discovery.
     */
    public void startDiscovery(final String syncKey) {

        mDiscoveryListener = new NsdManager.DiscoveryListener() {

            @Override
            public void onDiscoveryStarted(String regType) {
                // Also set by startDiscovery before this callback arrives; the failure and stop
                // callbacks clear it.
                mDiscovering = true;
                TaskDispatcher.reportError(new LogEntry(mContext, LogEntry.TYPE_AUDIT, mTag,
                        "Service discovery started"));
            }

            @Override
            public void onDiscoveryStopped(String regType) {
                mDiscovering = false;
                TaskDispatcher.reportError(new LogEntry(mContext, LogEntry.TYPE_AUDIT, mTag,
                        "onDiscoveryStopped: " + regType));
            }

            @Override
            public void onServiceFound(NsdServiceInfo info) {
                TaskDispatcher.reportError(new LogEntry(mContext, LogEntry.TYPE_AUDIT, mTag,
                        "Service discovery success: " + info));
                // A found type such as "_xmr._tcp." is compared as "_xmr._tcp".
                String serviceType = info.getServiceType();

                // Strip any trailing dot from the service type
                if (serviceType.endsWith(".")) {
                    serviceType = serviceType.substring(0, serviceType.length() - 1);
                }

                // Services of another type are only logged and never queued.
                if (!serviceType.equals(SERVICE_TYPE)) {
                    TaskDispatcher.reportError(new LogEntry(mContext, LogEntry.TYPE_AUDIT, mTag,
                            "Unknown Service Type: " + serviceType + ", expecting: " + SERVICE_TYPE));
                } else if (info.getServiceName().equals(mServiceName)) {
                    // Differs from the branch below only in its log entry; both queue the service
                    // for resolving.
                    TaskDispatcher.reportError(new LogEntry(mContext, LogEntry.TYPE_AUDIT, mTag,
                            "Same machine: " + mServiceName));

                    // When we resolve this one, we will set mResolvedHost
                    mPendingServices.offer(info);
                } else {
                    // Queue the service to be resolved
                    mPendingServices.offer(info);
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo info) {
                TaskDispatcher.reportError(new LogEntry(mContext, LogEntry.TYPE_AUDIT, mTag,
                        "onServiceLost: " + info));
                // The lost service comes as a new info object, so it is matched by name
                Predicate<NsdServiceInfo> lost = service -> service.getServiceName().equals(info.getServiceName());
                // Matching by name on both collections means a lost service still waiting in the
                // queue is never resolved, and one already resolved leaves the list.
                Iterables.removeIf(mPendingServices, lost);
                Iterables.removeIf(mResolvedServices, lost);
            }

            @Override
            public void onStartDiscoveryFailed(String regType, int errorCode) {
                // Discovery never started, so stopDiscovery will not ask NSD to stop it.
                mDiscovering = false;
                TaskDispatcher.reportError(new LogEntry(mContext, LogEntry.TYPE_ERROR, mTag,
                        "onStartDiscoveryFailed: Error code:" + errorCode));
            }

            @Override
            public void onStopDiscoveryFailed(String regType, int errorCode) {
                // Cleared even though the stop failed, so a later stopDiscovery will not try
                // again.
                mDiscovering = false;
                TaskDispatcher.reportError(new LogEntry(mContext, LogEntry.TYPE_ERROR, mTag,
                        "onStopDiscoveryFailed: Error code:" + errorCode));
            }
        };

        // Runs before the new key is stored, because resetState also empties mSyncKey.
        resetState();
        mSyncKey = syncKey;
        // Set before NSD confirms, so stopDiscovery will try to stop even if onDiscoveryStarted
        // has not arrived yet.
        mDiscovering = true;
        mNsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);

        // The resolve thread starts after discovery is requested and blocks until the first found
        // service is queued.
        mDiscoveryThread = new Thread(mResolveRunnable);
        mDiscoveryThread.start();
    }

    public boolean isRegistered() {
        return mRegistered;
    }

    /**
     * The cut-off is 15 minutes: a registration made 16 minutes ago counts as expired, one made 14
     * minutes ago does not.
     */
    public boolean isRegistrationExpired() {
        // Expired if we have no registration time or it is older than the cut-off
        return (mRegisteredAt == null || mRegisteredAt.isBefore(DateTime.now().minusMinutes(15)));
    }

    /**
     * Unlike getResolvedHost, this tells an unknown host apart from a resolved one.
     */
    public boolean hasResolvedHost() {
        return mResolvedHost != null;
    }

    /**
     * Blocks the caller for five seconds after submitting the registration and throws
     * InterruptedException if interrupted during that wait. The registration time is stored before
     * anything can fail, so a failed attempt still counts as recent for isRegistrationExpired.
     */
    public void registerService(int port, String syncKey, long tick) throws InterruptedException {
        TaskDispatcher.reportError(new LogEntry(mContext, LogEntry.TYPE_AUDIT, mTag,
                "registerService: Register " + SERVICE_TYPE + " service with port " + port));

        // An existing listener is reused; the failure and unregister callbacks null it, so a new
        // one is built only after those.
        if (mRegistrationListener == null)
            createRegistrationListener();

        // Setup a new service info object
        mRegisteredAt = DateTime.now();
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        // Asks for mLocalName; onServiceRegistered reports the name actually used.
        serviceInfo.setServiceName(mLocalName);
        serviceInfo.setServiceType(SERVICE_TYPE);
        serviceInfo.setPort(port);

        // Register; a TXT value too long for DNS-SD (a long syncKey) is refused here as well
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // tick is advertised as its decimal string.
                serviceInfo.setAttribute("tick", "" + tick);
                // onServiceResolved on a discovering device reads this back and drops services
                // whose value differs from the key it is searching for.
                serviceInfo.setAttribute("syncKey", "" + syncKey);
            }

            mNsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, mRegistrationListener);

            // Wait for 5 seconds; a failure in that time has dropped the listener
            Thread.sleep(5000);
            // A listener still present means no failure callback arrived within the wait; the flag
            // is set even if onServiceRegistered has not come yet.
            if (mRegistrationListener != null)
                mRegistered = true;
        } catch (IllegalArgumentException e) {
            TaskDispatcher.reportError(new LogEntry(mContext, LogEntry.TYPE_AUDIT, mTag,
                    "SyncElectAndConfigureEvent: Illegal argument on register: " + e.getMessage()));
        }
    }

    /**
     * Stop discovery
     */
    public void stopDiscovery() {
        // Stops only when a listener exists and discovery is believed running; an
        // IllegalArgumentException from NSD is logged and otherwise ignored.
        if (mDiscoveryListener != null && mDiscovering) {
            try {
                mNsdManager.stopServiceDiscovery(mDiscoveryListener);
            } catch (IllegalArgumentException e) {
                TaskDispatcher.reportError(new LogEntry(mContext, LogEntry.TYPE_AUDIT, mTag,
                        "Unable to stop service discovery. e = " + e.getMessage()));
            }
        }

        // The listener is dropped and the resolve thread stopped whether or not NSD accepted the
        // stop request.
        mDiscoveryListener = null;
        stopDiscoveryThread();
    }

    /**
     * Shutdown the service NsdHelper
     */
    public void shutdown() {
        // Clears discovery results, then unregisters, which can block for up to about 45 seconds,
        // then stops discovery and the resolve thread.
        resetState();
        waitForUnregister();
        stopDiscovery();
    }
}
