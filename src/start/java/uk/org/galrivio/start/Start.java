package uk.org.galrivio.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import uk.org.galrivio.player.Player;

/**
 * The start: runs the player with Robolectric as its host. It does the host's part only: the real
 * Application and Player come up from the manifest, then for the given seconds it runs the main
 * looper, fires the alarms that fall due, runs started services and connects bound services through
 * their real classes, and writes a PNG of the screen every few seconds.
 *
 * Usage: Start [seconds] [screenshot folder]; -Dcms.address and -Dcms.key preset the CMS address and
 * key as a user types them in the connect screen.
 */
public class Start {
    public static void main(String[] args) {
        // Host runs in Robolectric's own class loader, where this class's statics are fresh: pass by system properties.
        if (args.length > 0) System.setProperty("start.seconds", args[0]);
        if (args.length > 1) System.setProperty("start.shots", args[1]);
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Connects each bindService to the real service class, built with the intent it was bound with. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class BindingContext extends ShadowContextImpl {
        static final Map<ServiceConnection, ServiceController<?>> bound = new HashMap<>();

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            ServiceController<?> controller = Robolectric.buildService(serviceClass(intent), intent).create();
            IBinder binder = controller.get().onBind(intent);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
            bound.put(connection, controller);
            return super.bindService(intent, connection, flags);
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            ServiceController<?> controller = bound.remove(connection);
            super.unbindService(connection);
            if (controller != null) controller.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = BindingContext.class)
    public static class Host {
        private final Map<Class<?>, ServiceController<? extends Service>> started = new HashMap<>();
        private final List<Activity> shown = new ArrayList<>();
        private int startId;

        @Test
        public void run() throws Exception {
            ShadowLog.stream = System.out;
            Application app = RuntimeEnvironment.getApplication();
            // The device's storage is the real disk under the app's files (Robolectric's StatFs reports 0 bytes by default)
            long blocks = Math.min(Integer.MAX_VALUE, app.getFilesDir().getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
            ShadowStatFs.registerStats("/", (int) blocks, (int) blocks, (int) blocks);
            String address = System.getProperty("cms.address", "");
            if (!address.isEmpty()) {
                PreferenceManager.getDefaultSharedPreferences(app).edit()
                        .putString("serverAddress", address)
                        .putString("serverKey", System.getProperty("cms.key", ""))
                        .commit();
            }
            shown.add(Robolectric.buildActivity(Player.class).setup().get());
            int seconds = Integer.parseInt(System.getProperty("start.seconds", "120"));
            File shots = new File(System.getProperty("start.shots", "target/screens"));
            shots.mkdirs();
            long end = System.currentTimeMillis() + seconds * 1000L;
            long nextShot = System.currentTimeMillis() + 5000;
            int shot = 0;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
                fireDueAlarms(app);
                runStartedServices(app);
                runStartedActivities(app);
                if (System.currentTimeMillis() >= nextShot) {
                    nextShot += 5000;
                    writeScreen( new File(shots, String.format("screen-%03d.png", shot++)));
                }
            }
            writeScreen( new File(shots, String.format("screen-%03d.png", shot)));
        }

        private void fireDueAlarms(Application app) {
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
                long now = wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
                if (alarm.triggerAtTime <= now) {
                    alarms.fireAlarm(alarm);
                }
            }
        }

        private void runStartedServices(Application app) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type = serviceClass(intent);
                ServiceController<? extends Service> controller = started.get(type);
                if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
                    controller = Robolectric.buildService(type, intent).create();
                    started.put(type, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            }
        }

        /** Shows each activity the app starts, as the device would; the newest open one is the screen. */
        @SuppressWarnings("unchecked")
        private void runStartedActivities(Application app) throws Exception {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent() == null) continue;
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                shown.add(Robolectric.buildActivity(type, intent).setup().get());
            }
            shown.removeIf(activity -> activity.isFinishing() && shown.size() > 1);
        }

        private void writeScreen(File file) throws Exception {
            View root = shown.get(shown.size() - 1).getWindow().getDecorView();
            if (root.getWidth() == 0) return;
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + file.getAbsolutePath());
        }
    }
}
