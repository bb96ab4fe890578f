package app.media;

import app.diagnostics.Logger;
import app.galrivio.data.LogEntry;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.TaskDispatcher;

public class PackagedHtml extends WebMedia {
    public final String packagedHtmlTag = "XFA:PackagedHtml";
    private String packageUri = "";
    private Thread extractThread = null;
    private volatile boolean extracting = false;
    private volatile boolean startPending = false;

    @Override
    public void markInitialised() {
        super.markInitialised();

        // this package must go in a cache
        this.transparent = false;
        this.useCache = true;

        // Read before "uri" is overwritten below. Afterwards "uri" holds the local server address,
        // while the zip lookup and isAvailable need this original value.
        packageUri = options.getRawValue("uri");
        String nominatedFile = options.getStringOr("nominatedFile", "index.html");

        Logger.tag(packagedHtmlTag).debug("initialize: %s, Nominated file is: %s", describe(), nominatedFile);
        // Example: fileId 42 with the default nominated file gives the local server URL followed
        // by package_42/index.html. The catch runs only for a name that does not decode, such as
        // a '%' not followed by two hex digits.
        try {
            // Put the nominated file into 'uri' so that it is started.
            options.put("uri", AppSettings.getLocalServerUrl() + "package_" + packageDirName() + "/" + URLDecoder.decode(nominatedFile, "UTF-8"));
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            Logger.tag(packagedHtmlTag).error("Unsupported encoding of nominated file. %s", nominatedFile);
        }

        this.setInitialised(true);
    }

    @Override
    public void markReady() {
        super.markReady();

        // Flags are reset on every preload, so a start deferred from an earlier run is dropped.
        startPending = false;
        extracting = false;

        // We check for an unpackaged directory and if it doesn't exist
        // then queue the extract task.
        File destinationDir = new File(FileManager.getStorageDir(player.getApplicationContext()) + File.separator + "package_" + packageDirName());
        // Only a missing directory starts extraction, so an existing directory is treated as
        // already extracted.
        if (!destinationDir.exists()) {
            extracting = true;
            extractThread = new Thread(extractTask, "ExtractPackage" + mediaId);
            extractThread.setName("ExtractPackage" + mediaId);
            extractThread.start();
        }
    }

    /**
     * Runs on its own thread. If unzipping fails, the widget is marked uninitialised: a pending
     * start then does nothing, later start calls throw, and isAvailable returns false.
     */
    private Runnable extractTask = new Runnable() {
        @Override
        public void run() {
            // Extract the zip to the package directory
            File destinationDir = new File(FileManager.getStorageDir(player.getApplicationContext()) + File.separator + "package_" + packageDirName());
            File zip = FileManager.getFile(player.getApplicationContext(), packageUri);

            if (!destinationDir.exists() || !destinationDir.isDirectory()) {
                try {
                    FileManager.unzip(zip, destinationDir);
                } catch (IOException e) {
                    TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_ERROR, packagedHtmlTag, "preLoad: Unable to extract PackagedHtml archive: " + e.getMessage()));
                    setInitialised(false);
                }
            }
            // Cleared and checked under the same lock start holds, so a start either sees the
            // extraction done or is seen here and replayed on the UI thread.
            synchronized (PackagedHtml.this) {
                extracting = false;

                if (startPending) {
                    player.runOnUiThread(startTask);
                }
            }
        }
    };

    private Runnable startTask = new Runnable() {
        // Run this task on the UIThread
        @Override
        public void run() {
            startIfInitialised();
        }
    };

    /**
     * Failures from start are dropped here.
     */
    private void startIfInitialised() {
        if (isInitialised()) {
            try {
                this.start(0);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void start(int additionalDelayMs) throws Exception {
        // First of all, if we are extracting a zip then do nothing
        // as we will be started once the extract is done.
        synchronized (this) {
            if (this.extracting) {
                startPending = true;
                return;
            }
        }

        // Either start as normal or throw start-up error
        if (isInitialised()) {
            super.start(additionalDelayMs);
        } else {
            throw new Exception("Problem loading Package HTML");
        }
    }

    /**
     * Must give the same name in markInitialised, markReady and extractTask, so fileId must not
     * change once initialised.
     */
    private String packageDirName() {
        return options.getStringOr("fileId", this.getMediaId());
    }

    @Override
    public boolean isAvailable() {
        if (!isInitialised()) {
            return false;
        }
        // Checks the zip at the original package uri, not the extracted directory.
        return FileManager.getInstance(player).isFileValid(player, packageUri);
    }
}
