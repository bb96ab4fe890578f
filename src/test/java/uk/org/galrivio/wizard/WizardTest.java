/*
 * Drives the wizard screens against a loopback HttpServer that plays both the CMS and the
 * activation and licence services. Each request is answered from the answers map by path and
 * query, or with "{}" and a 404 when no answer is set, and its body is kept in received by path
 * for the tests to inspect. The screens do their network work off the main thread, so await runs
 * the main looper and sleeps until a view or activity state changes. One test each covers
 * connecting to a CMS, connecting by code, the licence screen's own checks and a licence refused
 * by both services at two install ages. AppSettings and AppState keep static state, so setUp and
 * tearDown reset preferences, licence and install date.
 */
package uk.org.galrivio.wizard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import uk.org.galrivio.player.R;
import uk.org.galrivio.player.StringIds;
import uk.org.galrivio.player.ViewIds;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;

/**
 * The wizard screens: connect to a CMS, connect by code, licence check. The CMS and the
 * activation service are played by a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    private Application app;
    private SharedPreferences prefs;
    private HttpServer server;
    private String address;
    /** Answer per request path and query; the request bodies received, by path. */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * Keyed by path only, so a later request to the same path replaces the earlier body.
     */
    private final Map<String, String> received = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().clear().commit();
        AppSettings.applyPreferences(prefs, app, true);

        // Port 0 takes any free port; address is built from the one given.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String key = exchange.getRequestURI().getPath() + (exchange.getRequestURI().getQuery() == null ? "" : "?" + exchange.getRequestURI().getQuery());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                // The whole request body is read before the answer is sent.
                in.transferTo(body);
            }
            received.put(exchange.getRequestURI().getPath(), body.toString("UTF-8"));
            // An unknown key answers "{}" with a 404, which the refused-licence test relies on.
            byte[] answer = answers.getOrDefault(key, "{}").getBytes(StandardCharsets.UTF_8);
            // The length given is the answer's byte count, so the response is sent with a fixed
            // length.
            exchange.sendResponseHeaders(answers.containsKey(key) ? 200 : 404, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        address = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Leave no CMS, registration or licence behind for the next test
        prefs.edit().clear().commit();
        AppSettings.applyPreferences(prefs, app, true);
        // The licence is reset in memory and in the stored preferences.
        AppState.setLicensed(false);
        AppState.storeLicensed(app, false);
        // Puts the install date back to now after the licence test changed it.
        installedDaysAgo(0);
    }

    /** The install date as AppState keeps it (in the preferences and a static field it has no setter for). */
    private void installedDaysAgo(int days) {
        Date installed = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
        // The same preferences file and key AppState reads, with the date as milliseconds.
        app.getSharedPreferences("XIBO", 0).edit().putLong("INSTALL_DATE", installed.getTime()).commit();
        // Set by reflection, since AppState has no setter for the static copy.
        ReflectionHelpers.setStaticField(AppState.class, "installDate", installed);
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Checked once before idling, so a condition already true returns at once.
        boolean met = condition.getAsBoolean();
        // Up to 200 rounds of 100 ms looper time and 50 ms real sleep; the real sleep gives the
        // background threads time to finish.
        for (int i = 0; i < 200 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            met = condition.getAsBoolean();
        }
        assertTrue(what, met);
    }

    private Intent nextStarted() {
        // Pops the next started activity intent, or null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void connectRegistersWithTheCmsThenOpensTheLicenceCheck() throws Exception {
        // The probe at "?what" answers 5, and the registration is then expected at v=5.
        answers.put("/xmds.php?what", "5");
        // The display answer is escaped XML inside the SOAP body; its message and displayName are
        // what the test expects on screen and in AppSettings.
        answers.put("/xmds.php?v=5&method=registerDisplay", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
                + "<ns1:RegisterDisplayResponse xmlns:ns1=\"urn:xmds\"><ActivationMessage>"
                + "&lt;display code=\"READY\" message=\"Display is active and ready to start.\" checkRf=\"\" checkSchedule=\"\" pendingStatus=\"\"&gt;"
                + "&lt;displayName&gt;Lobby&lt;/displayName&gt;&lt;/display&gt;"
                + "</ActivationMessage></ns1:RegisterDisplayResponse></SOAP-ENV:Body></SOAP-ENV:Envelope>");
        // setup() takes the activity through create, start and resume.
        CmsConnectActivity activity = Robolectric.buildActivity(CmsConnectActivity.class).setup().get();
        EditText serverAddress = activity.findViewById(ViewIds.SERVER_ADDRESS);
        EditText serverKey = activity.findViewById(ViewIds.SERVER_KEY);

        // Both fields are required
        activity.findViewById(ViewIds.CONNECT_BUTTON).performClick();
        // One click with both fields empty sets the same error on each.
        assertEquals(activity.getString(StringIds.FIELD_REQUIRED), serverAddress.getError().toString());
        assertEquals(activity.getString(StringIds.FIELD_REQUIRED), serverKey.getError().toString());

        serverAddress.setText(address);
        serverKey.setText("key123");
        activity.findViewById(ViewIds.CONNECT_BUTTON).performClick();
        TextView success = activity.findViewById(ViewIds.SUCCESS_VIEW);
        // Registration answers off the main thread, so the test waits until the success view shows
        // text.
        await("no registration result", () -> success.getText().length() > 0);

        assertEquals("Display is active and ready to start.", success.getText().toString());
        // The request body is passed as the failure message, so a missing key shows what was sent.
        assertTrue(received.get("/xmds.php"), received.get("/xmds.php").contains("<serverKey>key123</serverKey>"));
        assertEquals(address, prefs.getString("serverAddress", null));
        assertEquals("Lobby", AppSettings.getDisplayName());
        // The licence is not provided by the CMS, so the licence check follows
        await("licence check not opened", () -> {
            // The permission request comes first
            Intent intent = nextStarted();
            // Each poll pops one started intent, so earlier starts such as the permission request
            // are consumed and skipped until the licence check appears.
            return intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(LicenceCheckActivity.class.getName());
        });
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectByCodeShowsTheCodeAndSavesTheCmsOnceActivated() throws Exception {
        // The code screen asks the loopback server instead of the usual activation address.
        prefs.edit().putString("activationAddress", address).commit();
        answers.put("/generateCode", "{\"user_code\":\"ABCD12\",\"device_code\":\"dev-1\"}");
        // Answered only when both codes from /generateCode are sent back; the CMS address in the
        // answer is only checked as saved.
        answers.put("/getDetails?user_code=ABCD12&device_code=dev-1", "{\"cmsAddress\":\"http://127.0.0.1:18199\",\"cmsKey\":\"key456\"}");
        Activity activity = Robolectric.buildActivity(CmsConnectCodeActivity.class).setup().get();
        TextView code = activity.findViewById(R.id.codeLabel);

        await("no code shown", () -> code.getText().toString().equals("ABCD12"));
        assertEquals(activity.getString(R.string.enter_code_description), ((TextView) activity.findViewById(R.id.statusText)).getText().toString());
        // The form body of the code request must name the android type.
        assertTrue(received.get("/generateCode"), received.get("/generateCode").contains("type=android"));

        // The screen closes itself once the details arrive, after which the saved address and key
        // are checked.
        await("not closed once activated", activity::isFinishing);
        assertEquals("http://127.0.0.1:18199", prefs.getString("serverAddress", null));
        assertEquals("key456", AppSettings.getServerKey());
    }

    @Test
    public void licenceCheckShowsTheLicenceAndRequiresAnEmail() {
        // As a successful check leaves it
        AppState.storeLicensed(app, true);
        // With the licence stored as true, the screen opens showing the licensed status.
        Activity activity = Robolectric.buildActivity(LicenceCheckActivity.class).setup().get();

        TextView status = activity.findViewById(R.id.licenceStatus);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(activity.getString(R.string.currently_licensed), status.getText().toString());
        // The licence does not come from the CMS, so the address can be edited
        assertEquals(View.GONE, activity.findViewById(R.id.licenceExplain).getVisibility());

        // Submitting with an empty email sets the required error without showing progress.
        activity.findViewById(R.id.checkEmailSubmit).performClick();
        assertEquals(activity.getString(R.string.error_field_required), ((EditText) activity.findViewById(R.id.emailInput)).getError().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.login_progress).getVisibility());

        activity.findViewById(R.id.checkEmailClose).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void licenceRefusedByBothServicesShowsTheTrialOrNotLicensedError() throws Exception {
        // The licence service and the CMS's local licence both refuse (404)
        prefs.edit().putString("licenceAddress", address).putString("serverAddress", address).commit();
        // Loads both addresses into AppSettings, so each check reaches the loopback server and
        // gets a 404.
        AppSettings.applyPreferences(prefs, app, true);
        // Three and twenty days lie on either side of 14, so each error text is seen once.
        for (int days : new int[] {3, 20}) {
            installedDaysAgo(days);
            Activity activity = Robolectric.buildActivity(LicenceCheckActivity.class).setup().get();
            EditText email = activity.findViewById(R.id.emailInput);
            email.setText("owner@example.org");
            activity.findViewById(R.id.checkEmailSubmit).performClick();
            // The check runs off the main thread; the error is set once both refusals are in.
            await("no answer", () -> email.getError() != null);

            // Under 14 days gives the trial text, so 3 days expects the trial message and 20 days
            // the plain one.
            assertEquals(activity.getString(days < 14 ? R.string.email_address_not_valid_trial : R.string.email_address_not_valid), email.getError().toString());
            assertTrue(received.containsKey("/licence_3.php") && received.containsKey("/android_licence.php"));
            assertEquals("owner@example.org", AppSettings.getEmailAddress());
            // The default true means only a stored false passes, so the refusal must have written
            // the flag.
            assertFalse(app.getSharedPreferences("XIBO", 0).getBoolean("LICENSED", true));
        }
    }
}
