package uk.org.galrivio.workaround;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import app.diagnostics.Logger;
import fi.iki.elonen.NanoHTTPD;

/**
 * The embedded web server. It serves the library folder to the HTML widgets, e.g. /file.html and
 * /package_name/index.html, and answers /status so the heartbeat can tell it is alive.
 */
public class WebServer extends NanoHTTPD {
    private static final String TAG = "XFA:WebServer";
    private final File root;

    /**
     * @param host the interface to bind, or null for all interfaces
     * @param port the port to listen on
     * @param root the library folder
     */
    public WebServer(String host, int port, File root) {
        super(host, port);
        this.root = root;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();

        if (uri.equals("/status")) {
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "OK");
        }

        try {
            File file = new File(root, uri);
            // Only files inside the library folder are served.
            if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
            }

            return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(uri), new FileInputStream(file), file.length());
        } catch (IOException e) {
            Logger.forTag(TAG).error("serve: %s, e = %s", uri, e.getMessage());
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Error");
        }
    }
}
