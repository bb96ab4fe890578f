/*
 * Checks whether this device trusts the Let's Encrypt ISRG Root X1 chain and, if not, writes the
 * bundled root certificate into the system's added-certificate folder through a superuser shell.
 * isRootCaInstalled answers true without any network call from API 25 on; below that it makes a
 * blocking HTTPS request through the shared AppState.httpClient. install needs root: it copies the
 * PEM resource into the app cache, then moves it into place and sets its owner and mode in one su
 * call.
 */
package uk.org.galrivio.workaround;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import app.diagnostics.Logger;
import app.error.UnsupportedTypeException;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import uk.org.galrivio.player.PlayerResourceIds;
import uk.org.galrivio.xmds.AppState;

public class LetsEncryptRootCaInstaller {
    private final String tag = "LetsEncryptRootCaInstaller";
    private Context context;

    public LetsEncryptRootCaInstaller(Context context) {
        this.context = context;
    }

    /**
     * Returns false on any failure, including network errors and a TLS handshake that fails on an
     * untrusted chain, so an offline device also reads as not installed.
     */
    public boolean isRootCaInstalled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // From API 25 on the root CA is treated as already trusted,
            // no cert install needed
            return true;
        }

        try {
            Request request = new Request.Builder()
                    .url("https://valid-isrgrootx1.letsencrypt.org/")
                    .build();
            Response response = AppState.httpClient.newCall(request).execute();
            // Any HTTP status outside 200-299 also counts as not installed.
            return response.isSuccessful();
        } catch (Exception e) {
            Logger.tag(tag).error("Cannot call root test page. e = %s", e.getMessage());
            return false;
        }
    }

    /**
     * Throws UnsupportedTypeException when su is unavailable, and logs then rethrows any failure
     * while writing the temporary file.
     */
    public void install() throws UnsupportedTypeException, IOException {
        if (!Shell.SU.available()) {
            Logger.tag(tag).error("Root not available, aborting");
            throw new UnsupportedTypeException("Root not available, aborting");
        }

        try {
            // Copy the raw resource into a file of the app's own cache folder, which no other app
            // can write, so it has a file path to move from
            Resources res = context.getResources();
            File tmpFile = new File(context.getCacheDir(), "isrgrootx1.pem.txt");
            // Opening the sink without append mode overwrites any earlier temporary file of the
            // same name.
            ByteStreams.copy(res.openRawResource(PlayerResourceIds.isrgRootX1), Files.asByteSink(tmpFile).openStream());

            // Install into the user cacerts directory
            List<String> commands = new ArrayList<>();

            // The -p flag lets mkdir succeed when the folder already exists, so install can be run
            // again.
            commands.add("mkdir -p /data/misc/user/0/cacerts-added");
            commands.add("mv " + tmpFile.getAbsolutePath() + " /data/misc/user/0/cacerts-added/6187b673.0");
            // mv keeps the owner the file had in the app cache, so chown and chmod follow it to
            // give system ownership and world-readable mode 644.
            commands.add("chown system.system /data/misc/user/0/cacerts-added/6187b673.0");
            commands.add("chmod 644 /data/misc/user/0/cacerts-added/6187b673.0");

            // All four commands go to one su invocation and run in list order, so the mv comes
            // after the mkdir.
            Shell.SU.run(
                    commands.toArray(new String[commands.size()])
            );
        } catch (Exception e) {
            Logger.tag(tag).error("Unable to copy cert from assets. e = %s", e.getMessage());
            // Java's precise rethrow lets this compile: the only checked exception the try body
            // can throw is IOException, which the throws clause already covers.
            throw e;
        }
    }
}
