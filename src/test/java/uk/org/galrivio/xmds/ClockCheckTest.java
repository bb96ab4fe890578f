package uk.org.galrivio.xmds;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.galrivio.data.LogEntryTest;
import uk.org.galrivio.stubs.cms.CmsStandIn;

/**
 * The clock check against the CMS (J15): a failed TLS version request with timeSyncFromCms on fetches
 * the CMS clock over plain http. Only agreeing clocks are tested: a differing clock would run `date`
 * for real through su/sh on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ClockCheckTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private HttpServer server;
    private PrintStream out;
    private ServerSocket front;

    @After
    public void tearDown() {
        if (out != null)
            System.setOut(out);
        try {
            if (front != null)
                front.close();
        } catch (Exception e) {
        }
        if (server != null)
            server.stop(0);
    }

    /** One connection to the front port: a TLS hello is refused in plain text, the rest goes to the stand-in. */
    private void serve(Socket s) {
        try (Socket client = s; PushbackInputStream in = new PushbackInputStream(s.getInputStream())) {
            int first = in.read();
            if (first == 0x16) {
                s.getOutputStream().write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes());
                return;
            }
            in.unread(first);
            try (Socket cms = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
                new Thread(() -> {
                    try {
                        in.transferTo(cms.getOutputStream());
                    } catch (Exception e) {
                    }
                }).start();
                cms.getInputStream().transferTo(s.getOutputStream());
            }
        } catch (Exception e) {
        }
    }

    @Test
    public void sslFailureFetchesCmsClockAndAgreeingClockChangesNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Path content = temp.newFolder("content").toPath();
        server = new CmsStandIn(content, temp.newFolder("inbox").toPath()).start(0);
        // The stand-in prints each request it answers: keep a copy
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                seen.write(b);
                out.write(b);
            }
        }, true));

        // An https CMS address on a plain http CMS: a TLS hello gets a plain answer (the handshake
        // fails), plain http goes on to the stand-in
        front = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!front.isClosed()) {
                try {
                    Socket s = front.accept();
                    new Thread(() -> serve(s)).start();
                } catch (Exception e) {
                }
            }
        }).start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().clear().putString("serverAddress", "https://127.0.0.1:" + front.getLocalPort())
                .putString("serverKey", "test").putBoolean("timeSyncFromCms", true).commit();
        AppSettings.applyPreferences(prefs, app, true);
        long before = System.currentTimeMillis();

        // As XmdsClientFactory asks for the CMS version
        assertEquals(0, AppState.queryXmdsVersion(app, AppSettings.getServerUrl()));

        for (int i = 0; i < 100 && !seen.toString().contains("GET /xmds.php?clock -> 200"); i++)
            Thread.sleep(50);
        assertTrue(seen.toString(), seen.toString().contains("GET /xmds.php?clock -> 200"));
        // The clock answer parsed (no "Unable to set date"), so the version request was tried again,
        // and the local clock was left as it was
        assertEquals(2, LogEntryTest.awaitRows(app, "E = class javax.net.ssl", 2).split("\n").length);
        assertEquals("", LogEntryTest.awaitRows(app, "Unable to set date", 0));
        long now = System.currentTimeMillis();
        assertTrue(now >= before && now - before < 60_000);
    }
}
