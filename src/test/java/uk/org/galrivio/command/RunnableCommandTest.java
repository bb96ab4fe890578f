package uk.org.galrivio.command;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import uk.org.galrivio.stubs.sicp.SicpDisplay;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.TaskDispatcher;

/**
 * The display's own commands (tpv_), run as the player runs a command the CMS asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class RunnableCommandTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        commands("");
    }

    /** The display settings' commands, as the CMS gives them. */
    private void commands(String json) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("commands", json).commit();
        AppSettings.applyPreferences(prefs, context, true);
    }

    @Test
    public void tpvCommandsReachTheDisplayOverSicp() throws Exception {
        ShadowBuild.setManufacturer("TPV");
        commands("[{\"code\":\"red\",\"commandString\":\"tpv_led|red\"},{\"code\":\"dark\",\"commandString\":\"tpv_power|backlightoff\"}]");
        try (SicpDisplay display = new SicpDisplay(5000)) {
            TaskDispatcher.submitCommand(new RunnableCommand(context, AppSettings.findCommand("red")));
            TaskDispatcher.submitCommand(new RunnableCommand(context, AppSettings.findCommand("dark")));

            for (int i = 0; i < 100 && display.getCommands().size() < 3; i++) {
                Thread.sleep(100);
            }
            // LED red; backlight off, then mute with it
            assertTrue(display.getCommands().containsAll(List.of("F3 01 FF 00 00", "72 01", "47 01")));
            assertEquals(3, display.getCommands().size());
        }
    }
}
