/*
 * Tests the broadcast receivers that act while the player is not running, with Xibo marked
 * inactive before each test. Preferences are set through settings(), which commits the value and
 * reapplies all preferences to AppSettings so the receivers see it. broadcast() sends an intent
 * and drains the main looper, so receivers have run before the assertions. Scheduled alarms are
 * read from Robolectric's shadow AlarmManager, and started activities from the shadow application.
 * tearDown clears the preferences and reapplies them for the next test.
 */
package uk.org.galrivio.alarms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.AppSettings;

/**
 * The receivers of the system's broadcasts while the player is not running: boot completed, package
 * replaced, a USB device attached, and the heart beat when restarting is off.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Marks the player as not running, which is the state these receivers are tested in.
        Xibo.setActive(false);
    }

    @After
    public void tearDown() {
        prefs.edit().clear().commit();
        AppSettings.applyPreferences(prefs, app, true);
    }

    /**
     * Only Boolean and String values are supported; any other type fails the String cast.
     */
    private void settings(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
        AppSettings.applyPreferences(prefs, app, true);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // The broadcast is only queued, so the main looper is idled to run the receivers before
        // the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootCompletedStartsThePlayerAfterTheDelay() {
        settings("startOnBoot", false);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With startOnBoot off, a boot broadcast schedules nothing.
        assertNull(alarms().peekNextScheduledAlarm());

        settings("startOnBoot", true);
        // The delay is stored as a string of seconds, so "30" is expected to become 30000 ms.
        settings("startOnBootDelay", "30");
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // Robolectric's clock does not advance by itself, so elapsedRealtime still reads the value
        // it had when the alarm was set, plus 30000.
        assertEquals(SystemClock.elapsedRealtime() + 30000, alarm.triggerAtTime);

        // Firing the alarm sends its pending intent, and idling the looper lets that start the
        // Player activity.
        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(Player.class.getName(), start.getComponent().getClassName());
        // A boot start opens the player in a new, cleared task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, start.getFlags());
    }

    @Test
    public void packageReplacedRestartsThePlayerAndAsksTheCmsAgain() {
        // The flag is cleared first, so a true value afterwards can only come from the
        // package-replaced receiver.
        AppSettings.setServerConfigChanged(false);

        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

        assertTrue(AppSettings.isServerConfigChanged());
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(Player.class.getName(), start.getComponent().getClassName());
        // After an update the player is started with SINGLE_TOP instead of CLEAR_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, start.getFlags());
    }

    @Test
    public void heartBeatLeavesAStoppedPlayerWhenAutoRestartIsOff() {
        settings("autoRestart", false);
        // The heart beat is scheduled as an alarm, and firing it with autoRestart off must start
        // no activity.
        HeartBeatReceiver.scheduleHeartBeat(app);

        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** A USB device with one interface of the class. */
    private static UsbDevice device(int interfaceClass) {
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {new UsbInterface(0, 0, "interface", interfaceClass, 0, 0)});
        // The device path ends in the interface class. USB_CLASS_HID is 3, giving ".../003", and
        // vendor 0x1234 is logged as 4660. The serial reader stub always answers "serial".
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + interfaceClass, 0x1234, 0x5678, 0, 0, 0, "Maker", "Product", "1.0",
                new UsbConfiguration[] {configuration}, "serial", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
    }

    @Test
    public void attachedUsbDeviceIsLoggedAsSupportedOrNot() {
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device(UsbConstants.USB_CLASS_HID)));
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device(UsbConstants.USB_CLASS_AUDIO)));

        // (the host has no USB device ids, so they read 0 here)
        java.util.List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("UsbDeviceAttachedReceiver");
        // Each attach broadcast logs exactly one line under the receiver's tag.
        assertEquals(2, logged.size());
        // The HID device is logged as supported with its name, and the audio device as unsupported
        // without a name.
        assertTrue(logged.get(0).msg, logged.get(0).msg.matches("onReceive: Supported USB Device attached: vendorId = 4660, deviceId = \\d+, name = /dev/bus/usb/001/003"));
        assertTrue(logged.get(1).msg, logged.get(1).msg.matches("onReceive: Unsupported USB Device attached: vendorId = 4660, deviceId = \\d+"));
    }
}
