package uk.org.galrivio.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Handler;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Provider;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.AppState;

/**
 * The start: runs the player with Robolectric as its host. It does the host's part only: the real
 * Application and Player come up from the manifest, then for the given seconds it runs the main
 * looper, fires the alarms that fall due, runs started services and connects bound services through
 * their real classes, and writes a PNG of the screen every few seconds.
 *
 * Usage: Start [seconds] [screenshot folder]; -Dcms.address and -Dcms.key preset the CMS address and
 * key as a user types them in the connect screen; -Dactivation.address and -Dlicence.address point the
 * connect-by-code and licence services at their stand-ins. -Dstart.input="10:S,20:menu=info,30:tap=640x400,
 * 40:text=abc,50:crash" is what a user does at each second of the run: press a key (KeyEvent name
 * without KEYCODE_), pick a menu item (id name), tap the screen, type text, pick a file on the system
 * screen the app opened (pick=/path; BACK leaves it), or (crash) let the app meet an uncaught
 * exception on a thread of its own. -Dsync.master=<host> presets the sync master the
 * player followed before (this host has no mDNS to discover sync peers). -Ddevice.maker=TPV makes the
 * host a display of that maker (its SICP commands then go to 127.0.0.1:5000).
 *
 * The host plays the device's decoders: every clip that MediaPlayer or a VideoView is given is
 * CLIP_MS long; ExoPlayer finds decoders for H.264,
 * AAC and MP3, a surface on each SurfaceView, and a sound output that plays at its own rate.
 */
public class Start {
    /** The length of every clip that MediaPlayer plays on this host. */
    static final int CLIP_MS = 10000;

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
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // The app may bind from any thread; the host builds the service on the main one
                new Handler(Looper.getMainLooper()).post(() -> bindService(intent, connection, flags));
                return true;
            }
            ServiceController<?> controller = Robolectric.buildService(serviceClass(intent), intent).create();
            IBinder binder = controller.get().onBind(intent);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
            bound.put(connection, controller);
            return super.bindService(intent, connection, flags);
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // Likewise the unbind: the service is taken down on the main thread
                new Handler(Looper.getMainLooper()).post(() -> unbindService(connection));
                return;
            }
            ServiceController<?> controller = bound.remove(connection);
            // Android calls no onServiceDisconnected on an unbind; Robolectric's unbind posts one (and the
            // XMR connection unbinds again in it, without end), so it is left out
            // As on Android, the last client's unbind reaches onUnbind (where the sync and XMR services stop their threads), then onDestroy
            if (controller != null) controller.unbind().destroy();
        }
    }

    /**
     * Robolectric has no web engine: this stands in for the device's one, as far as the screen needs.
     * The view takes the size and place it is given, and a page loaded from a file is drawn as its text.
     */
    @Implements(WebView.class)
    public static class TextWebView extends ShadowWebView {
        @RealObject WebView real;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            real.setWillNotDraw(false);
            real.invalidate();
        }

        @Implementation
        @Override
        protected void setLayoutParams(ViewGroup.LayoutParams params) {
            real.new PrivateAccess().super_setLayoutParams(params);
        }

        @Implementation
        protected void onMeasure(int width, int height) {
            real.new PrivateAccess().setMeasuredDimension(View.getDefaultSize(0, width), View.getDefaultSize(0, height));
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return real.new PrivateAccess().super_setFrame(left, top, right, bottom);
        }

        @Implementation
        protected void onDraw(Canvas canvas) {
            String url = getLastLoadedUrl();
            if (url == null || !url.startsWith("file:")) return;
            try {
                String html = new String(Files.readAllBytes(Paths.get(Uri.parse(url).getPath())), StandardCharsets.UTF_8);
                Spanned page = Html.fromHtml(html.replaceAll("(?is)<(head|script|style)[^>]*>.*?</\\1>", ""), Html.FROM_HTML_MODE_LEGACY);
                TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.WHITE);
                paint.setTextSize(48);
                StaticLayout text = StaticLayout.Builder.obtain(page, 0, page.length(), paint, real.getWidth()).build();
                canvas.save();
                canvas.translate(0, Math.max(0, (real.getHeight() - text.getHeight()) / 2f));
                text.draw(canvas);
                canvas.restore();
            } catch (IOException e) {
                System.out.println("TextWebView: " + e);
            }
        }
    }

    /** The device's surface view: it has a surface, which is created when the view is attached to its window. */
    @Implements(SurfaceView.class)
    public static class DeviceSurfaceView extends ShadowSurfaceView {
        private final Surface surface = new Surface(new SurfaceTexture(0));
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Implementation
        @Override
        protected void onAttachedToWindow() {
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        }
    }

    /** The device's video view: Android's own, playing through MediaPlayer on the device's surface. */
    @Implements(VideoView.class)
    public static class DeviceVideoView extends DeviceSurfaceView {
    }

    /** The device's sound output: it plays what it is given at the track's rate, while the track is playing. */
    @Implements(AudioTrack.class)
    public static class DeviceAudioTrack extends ShadowAudioTrack {
        @RealObject AudioTrack real;
        private long playedMs, lastMs = -1;

        @Implementation
        @Override
        protected void flush() {
            super.flush();
            playedMs = 0;
        }

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            long now = SystemClock.uptimeMillis();
            if (lastMs >= 0 && real.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) playedMs += now - lastMs;
            lastMs = now;
            return (int) Math.min(super.getPlaybackHeadPosition(), playedMs * real.getSampleRate() / 1000);
        }
    }

    /** A decoder for ExoPlayer: a video frame is passed on as it is, an audio frame becomes as much silence as it lasts. */
    static class Decoder implements ShadowMediaCodec.CodecConfig.Codec {
        private final int samplesPerFrame;
        private int channels = 2;

        Decoder(int samplesPerFrame) {
            this.samplesPerFrame = samplesPerFrame;
        }

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            if (samplesPerFrame == 0) out.put(in);
            else if (in.hasRemaining()) out.put(new byte[samplesPerFrame * channels * 2]);
        }
    }

    /** The device's decoder of the given format, whose audio frames hold the given number of samples (0 for video). */
    static void addDecoder(String mime, int samplesPerFrame) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format);
        if (samplesPerFrame == 0) capabilities.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        String name = "host.decoder." + mime;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities.build()).build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, new Decoder(samplesPerFrame)));
    }

    /** ACRA ends the app process after its report (System.exit): the host goes on, as the report's own process does on a device. */
    @Implements(className = "org.acra.util.ProcessFinisher")
    public static class AcraProcessEnd {
        @Implementation
        protected void killProcessAndExit() {
            System.out.println("ACRA ends the app process here; the host goes on");
        }
    }

    /** Android's "AndroidOpenSSL" JCE provider, which Robolectric lacks: RSA and RC4 by the JDK's own classes. */
    public static class AndroidOpenSSL extends Provider {
        public AndroidOpenSSL() {
            super("AndroidOpenSSL", "1.0", "The host's RSA and RC4 under Android's provider name");
            put("Cipher.RSA", "com.sun.crypto.provider.RSACipher");
            put("Cipher.ARC4", "com.sun.crypto.provider.ARCFOURCipher");
            put("Alg.Alias.Cipher.RC4", "ARC4");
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
    @Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = {BindingContext.class, TextWebView.class, AcraProcessEnd.class, DeviceVideoView.class, DeviceSurfaceView.class, DeviceAudioTrack.class}, instrumentedPackages = "org.acra.util")
    public static class Host {
        private final Map<Class<?>, ServiceController<? extends Service>> started = new HashMap<>();
        private final List<Activity> shown = new ArrayList<>();
        private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
        private final List<String> input = new ArrayList<>(Arrays.asList(System.getProperty("start.input", "").split(",")));
        /** The system screen (a chooser, Android's settings) the app opened, until the user picks in it or leaves it. */
        private Intent systemScreen;
        private int startId;

        @Test
        public void run() throws Exception {
            ShadowLog.stream = System.out;
            Application app = RuntimeEnvironment.getApplication();
            // The device's storage is the real disk under the app's files (Robolectric's StatFs reports 0 bytes by default)
            long blocks = Math.min(Integer.MAX_VALUE, app.getFilesDir().getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
            ShadowStatFs.registerStats("/", (int) blocks, (int) blocks, (int) blocks);
            // Android reports the state of every storage volume; Robolectric only of those it is told
            for (File dir : app.getExternalFilesDirs(null)) ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
            String address = System.getProperty("cms.address", "");
            if (!address.isEmpty()) {
                PreferenceManager.getDefaultSharedPreferences(app).edit()
                        .putString("serverAddress", address)
                        .putString("serverKey", System.getProperty("cms.key", ""))
                        .commit();
            }
            // The activation (connect by code) and licence services this machine stands in for
            for (String service : new String[] {"activation", "licence"}) {
                String at = System.getProperty(service + ".address", "");
                if (!at.isEmpty()) PreferenceManager.getDefaultSharedPreferences(app).edit().putString(service + "Address", at).commit();
            }
            // The device's maker, and its decoders
            String maker = System.getProperty("device.maker", "");
            if (!maker.isEmpty()) ShadowBuild.setManufacturer(maker);
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
            // H.264; AAC-LC (1024 samples a frame); MPEG-1 layer III (1152)
            addDecoder("video/avc", 0);
            addDecoder("audio/mp4a-latm", 1024);
            addDecoder("audio/mpeg", 1152);
            // Android has the "AndroidOpenSSL" provider the XMR decryption asks for
            Security.addProvider(new AndroidOpenSSL());
            // This host has no mDNS, so no sync peer is discovered: a sync master is given as the one the player followed before
            String master = System.getProperty("sync.master", "");
            if (!master.isEmpty()) AppState.setSyncMaster(app, master);
            show(Robolectric.buildActivity(Player.class));
            int seconds = Integer.parseInt(System.getProperty("start.seconds", "120"));
            File shots = new File(System.getProperty("start.shots", "target/screens"));
            shots.mkdirs();
            long end = System.currentTimeMillis() + seconds * 1000L;
            long nextShot = System.currentTimeMillis() + 5000;
            int shot = 0;
            long begin = System.currentTimeMillis();
            while (System.currentTimeMillis() < end) {
                input(begin);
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
                System.out.println("Service started: " + type.getName());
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
                if (intent.getComponent() == null) {
                    // A system screen: the app's screen waits behind it
                    systemScreen = intent;
                    controllers.get(shown.get(shown.size() - 1)).pause().stop();
                    continue;
                }
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                show(Robolectric.buildActivity(type, intent));
            }
            // A finished screen is destroyed, and the one it covered comes back
            for (int i = shown.size() - 1; i >= 0 && shown.size() > 1; i--) {
                if (!shown.get(i).isFinishing()) continue;
                boolean top = i == shown.size() - 1;
                ActivityController<? extends Activity> finished = controllers.remove(shown.remove(i));
                (top ? finished.pause().stop() : finished).destroy();
                if (top) controllers.get(shown.get(shown.size() - 1)).restart().resume();
            }
        }

        /** Shows a screen over the current one, which is paused and stopped, as on the device. */
        private void show(ActivityController<? extends Activity> controller) {
            ActivityController<? extends Activity> below = shown.isEmpty() ? null : controllers.get(shown.get(shown.size() - 1));
            if (below != null) below.pause();
            shown.add(controller.setup().get());
            controllers.put(controller.get(), controller);
            if (below != null) below.stop();
        }

        /** Does what the user does by now: keys and text go to the focused window (the dialog shown, else the screen), taps to the window under them. */
        private void input(long begin) {
            // One at a time: what it starts runs before the next comes
            if (!input.get(0).isEmpty() && Integer.parseInt(input.get(0).split(":")[0]) * 1000L <= System.currentTimeMillis() - begin) {
                String what = input.remove(0).split(":", 2)[1];
                if (input.isEmpty()) input.add("");
                System.out.println("Input: " + what);
                Activity top = shown.get(shown.size() - 1);
                Dialog dialog = topDialog();
                View window = (dialog != null ? dialog.getWindow() : top.getWindow()).getDecorView();
                if (systemScreen != null && (what.startsWith("pick=") || what.equals("BACK"))) {
                    // The user picks a file on the system screen, or leaves it: the app's screen comes back with the result
                    controllers.get(top).restart();
                    Intent picked = what.equals("BACK") ? null : new Intent().setData(Uri.fromFile(new File(what.substring(5))));
                    shadowOf(top).receiveResult(systemScreen, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked);
                    controllers.get(top).resume();
                    systemScreen = null;
                } else if (what.startsWith("menu=")) {
                    shadowOf(top).clickMenuItem(top.getResources().getIdentifier(what.substring(5), "id", top.getPackageName()));
                } else if (what.startsWith("tap=")) {
                    View screen = top.getWindow().getDecorView();
                    String[] xy = what.substring(4).split("x");
                    float x = Float.parseFloat(xy[0]) - (screen.getWidth() - window.getWidth()) / 2f;
                    float y = Float.parseFloat(xy[1]) - (screen.getHeight() - window.getHeight()) / 2f;
                    long now = SystemClock.uptimeMillis();
                    window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                    window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                } else if (what.startsWith("text=")) {
                    for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(what.substring(5).toCharArray())) {
                        window.dispatchKeyEvent(key);
                    }
                } else if (what.equals("crash")) {
                    new Thread(() -> {
                        throw new IllegalStateException("Crash made by the start");
                    }, "StartCrash").start();
                } else {
                    int code = KeyEvent.keyCodeFromString("KEYCODE_" + what);
                    window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                    window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                }
            }
        }

        /** The newest dialog showing over the screen, or null. */
        private Dialog topDialog() {
            Activity top = shown.get(shown.size() - 1);
            for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
                Dialog dialog = ShadowDialog.getShownDialogs().get(i);
                Context owner = dialog.getContext();
                while (!(owner instanceof Activity) && owner instanceof ContextWrapper) owner = ((ContextWrapper) owner).getBaseContext();
                if (dialog.isShowing() && owner == top) return dialog;
            }
            return null;
        }

        private void writeScreen(File file) throws Exception {
            View root = shown.get(shown.size() - 1).getWindow().getDecorView();
            if (root.getWidth() == 0) return;
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            Dialog dialog = topDialog();
            if (dialog != null) {
                // The window manager dims the screen behind a dialog and centres it
                View window = dialog.getWindow().getDecorView();
                canvas.drawColor(0x99000000);
                canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + file.getAbsolutePath());
        }
    }
}
