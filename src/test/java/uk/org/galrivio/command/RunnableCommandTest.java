/*
 * Checks that tpv_ commands, configured through the "commands" preference and run by
 * RunnableCommand, reach a SICP display listening on loopback port 5000. One test uses the
 * SicpDisplay stub and compares the frames it records. The others hold the port with a plain
 * ServerSocket so the test decides each answer: a zero-length reply must end the command, the
 * SicpClient reader thread must end when the display closes the connection, and a second send must
 * close the first connection. tearDown empties the commands, so a code configured by one test is
 * gone in the next.
 */
package uk.org.galrivio.command;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import app.vellelio.SicpClient;
import app.vellelio.SicpCommands;
import app.vellelio.SicpCommands.SicpCommandCode;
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
        // Reapplies the settings with an empty command list, so findCommand in a later test cannot
        // find a code configured here.
        commands("");
    }

    /** The display settings' commands, as the CMS gives them. */
    private void commands(String json) {
        // applyPreferences rereads the settings, including this JSON, which is what lets
        // findCommand look codes up afterwards.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("commands", json).commit();
        AppSettings.applyPreferences(prefs, context, true);
    }

    @Test
    public void tpvCommandsReachTheDisplayOverSicp() throws Exception {
        // The tpv_ commands are exercised on a device that reports TPV as its manufacturer.
        ShadowBuild.setManufacturer("TPV");
        // "red" should produce one SICP frame and "dark" two (backlight off, then mute), which
        // gives the three frames awaited below.
        commands("[{\"code\":\"red\",\"commandString\":\"tpv_led|red\"},{\"code\":\"dark\",\"commandString\":\"tpv_power|backlightoff\"}]");
        try (SicpDisplay display = new SicpDisplay(5000)) {
            // The dispatcher runs the commands asynchronously, so the test polls the stub instead
            // of asserting at once.
            TaskDispatcher.submitCommand(new RunnableCommand(context, AppSettings.findCommand("red")));
            TaskDispatcher.submitCommand(new RunnableCommand(context, AppSettings.findCommand("dark")));

            // Polls at most 100 times, 100 ms apart (about 10 s), and stops as soon as three
            // frames have arrived.
            for (int i = 0; i < 100 && display.getCommands().size() < 3; i++) {
                Thread.sleep(100);
            }
            // LED red; backlight off, then mute with it
            assertTrue(display.getCommands().containsAll(List.of("F3 01 FF 00 00", "72 01", "47 01")));
            // Exactly three also proves that no frame was sent twice.
            assertEquals(3, display.getCommands().size());
        }
    }

    /** The display's SICP port, held by the test to answer as it likes. */
    private static ServerSocket sicpPort() throws Exception {
        // Backlog 50, bound to loopback only, on the same port 5000 that the SicpDisplay stub
        // uses, so the player connects here.
        return new ServerSocket(5000, 50, InetAddress.getLoopbackAddress());
    }

    /** A display's command, configured as the CMS gives it and run on its own thread as the dispatcher runs it. */
    private Thread run(String commandString) {
        ShadowBuild.setManufacturer("TPV");
        commands("[{\"code\":\"tpv\",\"commandString\":\"" + commandString + "\"}]");
        // Runs on a thread of its own rather than through the dispatcher, so the test can join it
        // and then ask whether it is still alive.
        Thread thread = new Thread(new RunnableCommand(context, AppSettings.findCommand("tpv")));
        thread.start();
        return thread;
    }

    /** The SICP reader threads alive now. */
    private static Set<Thread> sicpReaders() {
        // Readers are found by thread name; a snapshot taken before a send and one taken after it
        // isolate the reader that the send started.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("SICPDefResponse")).collect(Collectors.toSet());
    }

    @Test
    public void anAnswerOfLengthZeroEndsTheCommand() throws Exception {
        try (ServerSocket display = sicpPort()) {
            Thread command = run("tpv_led|red");
            try (Socket connection = display.accept()) {
                // a length byte of zero
                connection.getOutputStream().write(0);
                // Waits at most 20 s; the assertion below tells a finished command from one that
                // is still blocked.
                command.join(20000);
            }
            assertFalse("the command hangs", command.isAlive());
        }
    }

    @Test
    public void theReaderEndsWhenTheDisplayClosesTheConnection() throws Exception {
        try (ServerSocket display = sicpPort()) {
            SicpClient sicp = new SicpClient();
            Set<Thread> others = sicpReaders();
            sicp.send(SicpCommands.toBytes(SicpCommandCode.SICP_COMMAND_SET_MUTE_ON));
            // The difference between the two snapshots leaves only the reader threads that this
            // send created.
            Set<Thread> reader = sicpReaders();
            reader.removeAll(others);
            // Accepts the client's connection and closes it at once, as a display dropping the
            // link would.
            display.accept().close();
            for (Thread thread : reader) {
                thread.join(5000);
            }
            boolean ended = reader.stream().noneMatch(Thread::isAlive);
            // Closes the client before asserting, so a failed assertion does not leave its socket
            // open.
            sicp.close();
            assertTrue("the reader still runs", ended);
        }
    }

    @Test
    public void aSecondSendClosesTheFirstConnection() throws Exception {
        try (ServerSocket display = sicpPort()) {
            Thread command = run("tpv_power|backlightoff");
            // The command opens two connections in turn, so the second accept returns only once
            // the second send has connected.
            try (Socket first = display.accept(); Socket second = display.accept()) {
                // Gives readAllBytes a 5 s limit, so it fails instead of hanging if the first
                // connection is never closed.
                first.setSoTimeout(5000);
                // backlight off, then the end of its connection before mute goes on the next
                assertArrayEquals(SicpCommands.toBytes(SicpCommandCode.SICP_COMMAND_SET_BACKLIGHT_OFF), first.getInputStream().readAllBytes());
                command.join(20000);
            }
        }
    }
}
