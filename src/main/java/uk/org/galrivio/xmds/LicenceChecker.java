/*
 * Asks a licence service over HTTP form POSTs whether this device is licensed, and checks the
 * signed, comma-separated reply against an RSA public key embedded in the code.
 * requestLocalLicence posts to the configured server and requestRemoteLicence to a configurable
 * licence address; each passes the reply body to its own validator, which checks id and version
 * before calling verifySignature. The remote path also records a licence mode in AppState and,
 * when a correctly signed reply is out of date, signals this with TimeoutException so the caller
 * still migrates the installation id. Transport failures and non-success statuses reach the caller
 * as exceptions.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uk.org.galrivio.player.StringIds;
import app.error.TimeoutException;
import app.galrivio.data.LogEntry;

/**
 * The (or a) licence checker
 */
public class LicenceChecker {
    public static boolean requestLocalLicence(Context context) throws Exception {
        // A client is built on each call from the shared builder with a 10-second connect timeout;
        // its other timeouts keep the builder's defaults.
        OkHttpClient httpClient = AppState.createHttpClientBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();

        URL httpUrl = new URL(AppSettings.getServerAddress() + "/android_licence.php");

        // Get a MAC Installation Id
        String installationId = AppState.getMacAddress(context);

        // Create a request
        FormBody.Builder formBody = new FormBody.Builder()
                .add("id", installationId)
                .add("email", AppSettings.getEmailAddress())
                .add("displayname", AppSettings.getDisplayName())
                .add("version", AppState.getVersionName(context))
                .add("version_code", AppState.getVersionCode(context) + "")
                .add("manufacturer", Build.MANUFACTURER)
                .add("model", Build.MODEL);

        Request request = new Request.Builder()
                .url(httpUrl)
                .post(formBody.build())
                .build();

        // Use this in a request
        Response licenceResponse = httpClient.newCall(request).execute();

        // Any non-2xx status throws; on success the whole body is read as a string before it is
        // closed.
        if (!licenceResponse.isSuccessful()) {
            throw new Exception("Cannot get to local licence service");
        } else {
            String responseBody = licenceResponse.body().string();
            licenceResponse.body().close();

            // The MAC-based id posted above is the value the reply's first field must equal for
            // the local licence to be valid.
            return validateLocalResponse(context, responseBody, installationId);
        }

    }

    /**
     * Check the licence service
     * @param context
     * @throws Exception
     * @return was the remote licence valid?
     */
    public static boolean requestRemoteLicence(Context context) throws Exception {
        OkHttpClient httpClient = AppState.createHttpClientBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();

        // The licence service: the "licenceAddress" setting when set, else the public service
        URL httpUrl = new URL(PreferenceManager.getDefaultSharedPreferences(context).getString("licenceAddress", "http://licence-service.example") + "/licence_3.php");

        // Get a MAC Installation Id
        String newInstallationId = UuidGenerator.getDeviceMacAddress(context);
        // The stored installation id is sent as oldid alongside the MAC-based id.
        String oldInstallationId = AppState.getInstallationId(context);

        // When isPlaceholderMac flags the MAC, the old id is reused as the new one, so id and
        // oldid carry the same value.
        if (UuidGenerator.isPlaceholderMac(newInstallationId))
            newInstallationId = oldInstallationId;

        // Create a request
        FormBody.Builder formBody = new FormBody.Builder()
                .add("id", newInstallationId)
                .add("oldid", oldInstallationId)
                .add("email", AppSettings.getEmailAddress())
                .add("displayname", AppSettings.getDisplayName())
                .add("version", AppState.getVersionName(context))
                .add("version_code", AppState.getVersionCode(context) + "")
                .add("manufacturer", Build.MANUFACTURER)
                .add("model", Build.MODEL)
                .add("is_whitelabel", AppState.isWhitelabel(context) + "")
                .add("cms_url", AppSettings.getServerUrl() + "")
                .add("app_name", context.getResources().getString(StringIds.APP_NAME) + "");

        // Report that we're doing this audit
        TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, "XFA:License", "Check remote licence with ID " + newInstallationId + " and old ID " + oldInstallationId));

        Request request = new Request.Builder()
                .url(httpUrl)
                .post(formBody.build())
                .build();

        // Assigned on every path that reaches the final audit entry; exceptions other than
        // TimeoutException escape before that point.
        boolean validResponse;

        // Use this in a request
        Response licenceResponse = httpClient.newCall(request).execute();

        if (!licenceResponse.isSuccessful()) {
            throw new Exception("Cannot get to licence service");
        } else {

            try {
                String responseBody = licenceResponse.body().string();
                licenceResponse.body().close();
                // Only a reply whose first field equals newInstallationId can pass, and only then
                // does the new id replace the stored one.
                validResponse = validateRemoteResponse(context, responseBody, newInstallationId);

                if (validResponse) {
                    // Licence is valid, update the Id
                    TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, "XFA:License", "Valid, setting ID to " + newInstallationId));
                    AppState.setInstallationId(context, newInstallationId);
                }

            } catch (TimeoutException e) {
                // A stale but correctly signed reply counts as invalid, yet the id is still
                // migrated, because the id and version matched and the signature verified before
                // the exception was thrown.
                validResponse = false;
                // Likely the date/time is off somewhere along the line, log it and migrate the ID
                TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, "XFA:License", "Licence validation failed on date/time, migrating from " + oldInstallationId + " to " + newInstallationId));
                AppState.setInstallationId(context, newInstallationId);
            }
        }

        TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, "XFA:License", "Check remote licence finished with " + (validResponse ? "valid" : "invalid")));

        return validResponse;
    }

    public static PublicKey loadPublicKey(String algorithm) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Load the system public key
        String publicKeyPEM = "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAumV3LIRjNeUby3B0WRxs\nY5GTGni0SS3TMjuIhyCv8MoZRJscrPJKGT5Hm2fL+mw7YQcLBcjmjilh00Q4W5Ym\nz015v4K8EIgEEGemaIQyiPn/XD9J/PQGFFBt3LQQ8XHQ+ptjdZeCDxfbNiQ8C4bi\nI+CFc1KyMwHBJZh68XOwdEhBT4FMBrm5hjhCgarJKL7CzZDDRRJ0nPy4MLMla267\nxFVPZn6SY8gDuLxh2n8CYT35/cYj/NJegVmUaxg9nblvjzxB7qJmGZoxCQcM9AsA\ngGgWJy2eqv9eE+XnduvzKZqbaRg7oRRdV2uAslt/vKIEVJEG5Ds3c2RhM5BrFJHz\nPwAF/ezi7EIl3BNEUD8U/ZFv22u4/x5+aL5j/PUMavINKt+/i/DZV0tzVd2fx17B\nrmMcyANKKorxur1Ouf0CiRgAGY7Jjf049li8TcQbjJkBjILZEtMh8eY0iwNm9uwi\n0y6dbcHYLOU3OImlhLz2PnfmDDs5C03a0squubNUk/a2jVslGRtbWFA72/wroWh8\nSP2pzbhlEEZWwO3ZavprNjs2mcVO3N1ogEtXaaT3/AOp24z2PN0qfF3qdpMYwdAc\nOrJvXOdv/odVyafWy6fj51PpfwuvZwRX6Zrg8xv1b//oXAs5NtAVyijBsBjY8XsV\nQqsPwyNCp3oS/CQmXKB2Yl0CAwEAAQ==";

        // The embedded Base64 constant is decoded as X.509 SubjectPublicKeyInfo and built with the
        // requested algorithm; a new key object is made on every call.
        byte[] publicKeyBytes = Base64.decode(publicKeyPEM, 0);
        X509EncodedKeySpec spec = new X509EncodedKeySpec(publicKeyBytes);
        KeyFactory kf = KeyFactory.getInstance(algorithm);
        return kf.generatePublic(spec);
    }

    /**
     * Validate the Licence Response
     * @param context
     * @param input
     * @param expectedId
     * @return true if the response is valid
     * @throws Exception
     */
    public static boolean validateRemoteResponse(Context context, String input, String expectedId) throws Exception {
        String[] response = null;

        // Reply shapes: empty throws, a bare "D" stores mode 2 and fails, a first field of "K" is
        // a signed kill request, and anything else is id, version, Unix seconds, then the
        // signature as the last field.
        if (input.equals("")) {
            throw new Exception("Empty Response");
        } else if (input.equals("D")) {
            // Check Failed
            AppState.setLicenceMode(context, 2);
            return false;
        } else {
            // Mode 1 is stored before any field is checked, so it is set even for replies that go
            // on to fail.
            AppState.setLicenceMode(context, 1);

            response = input.split(",");
            // The last field is always taken as the signature; a reply with one field uses that
            // same value as the id.
            final String signature = response[response.length - 1];

            final String id = response[0];

            // A kill request stores mode 3 only when its signature verifies and throws when it
            // does not; in both cases the licence is reported as not valid.
            if (id.equals("K")) {
                // Kill was requested
                if (verifySignature(signature, response)) {
                    AppState.setLicenceMode(context, 3);
                } else {
                    throw new Exception("Licence server requested kill mode, but signing failed");
                }
                return false;
            }

            final String version = response[1];
            // The third field holds seconds, scaled to milliseconds in long arithmetic; a
            // non-numeric value, or fewer than three fields, throws a runtime exception to the
            // caller.
            final Date date = new Date(Integer.parseInt(response[2]) * 1000L);

            // Based on the response, determine if this device is licensed
            if (!id.equals(expectedId)) {
                TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, "XFA:License", "Licence rejected, id mismatch"));
                return false;
            } else if (!version.equals(AppState.getVersionName(context))) {
                TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, "XFA:License", "Licence rejected, version mismatch"));
                return false;
            }

            Date now = new Date();
            Calendar c = Calendar.getInstance();

            // The licence response is only valid +/- 16 hours as far as this check is concerned
            c.setTime(now);
            // The window is now plus or minus 16 hours; e.g. a reply stamped 17 hours ago falls
            // before startValid and is treated as stale, while one stamped 15 hours ahead passes.
            c.add(Calendar.HOUR, 16);
            Date endValid = c.getTime();

            c.setTime(now);
            c.add(Calendar.HOUR, -16);
            Date startValid = c.getTime();

            if (date.before(startValid) || date.after(endValid)) {
                // The response is out of date; if its signature is valid, signal a date/time problem
                String[] finalResponse = response;

                TaskDispatcher.reportError(new LogEntry(context, "XFA:License", "The licence response is out of date. Please check the time on your device."));

                // A stale, correctly signed reply throws TimeoutException, which
                // requestRemoteLicence catches to migrate the id; a stale reply with a bad
                // signature just fails.
                if (verifySignature(signature, finalResponse)) {
                    throw new TimeoutException();
                }

                return false;

            } else {
                // Check Signature
                return verifySignature(signature, response);
            }
        }
    }

    /**
     * Validate the Local Licence Response
     * @param context
     * @param input
     * @param expectedId
     * @return true if the response is valid
     * @throws Exception
     */
    public static boolean validateLocalResponse(Context context, String input, String expectedId) throws Exception {
        String[] response = null;

        if (input.equals("")) {
            throw new Exception("Empty Response");
        } else {
            // Unlike the remote reply there is no D or K handling and no timestamp window; only
            // id, version and signature count, and the licence mode is left unchanged.
            response = input.split(",");
            final String signature = response[response.length - 1];

            final String id = response[0];
            final String version = response[1];

            // Based on the response, determine if this device is licensed
            if (!id.equals(expectedId)) {
                TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, "XFA:License", "Local Licence rejected, ID mismatch"));
                return false;
            } else if (!version.equals(AppState.getVersionName(context))) {
                TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, "XFA:License", "Local Licence rejected, version mismatch"));
                return false;
            }

            // Check signature
            return verifySignature(signature, response);
        }
    }

    private static boolean verifySignature(String signature, String[] response) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        // The key is rebuilt from the embedded constant on every verification.
        PublicKey publicKey = loadPublicKey("RSA");

        // Check the signature
        StringBuilder responseToCheck = new StringBuilder();

        // Every field except the last is joined again with commas, which rebuilds the signed text;
        // e.g. "id1,v2,123,SIG" is checked as "id1,v2,123".
        for (int i = 0; i < response.length - 1; i++) {
            responseToCheck.append(response[i]);
            if (i != response.length - 2)
                responseToCheck.append(",");
        }

        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(publicKey);
        // SHA1withRSA is computed over the rebuilt text encoded in the platform default charset.
        sig.update(responseToCheck.toString().getBytes());

        // The signature field is Base64; a malformed value makes decode throw
        // IllegalArgumentException to the caller.
        byte[] fromTfs = Base64.decode(signature, Base64.DEFAULT);
        return sig.verify(fromTfs);
    }
}
