package uk.org.galrivio.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.greenrobot.event.EventBus;

/**
 * Library housekeeping: the tidy after the required files, and the failed-media entries dropped
 * when blacklisting is switched off.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryHousekeepingTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        LayoutTest.settings();
    }

    /** A library file last changed eight days ago, past the week tidyLibrary keeps unknown files. */
    private File oldFile(String name) throws Exception {
        LayoutTest.putLibraryFile(context, name, "x");
        File file = new File(FileManager.getStorageDir(context), name);
        assertTrue(file.setLastModified(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000));
        return file;
    }

    @Test
    public void tidyRemovesOldUnknownFilesAndPackagesWithTheirExtractedFolder() throws Exception {
        LayoutTest.settings();
        File known = oldFile("10.jpg");
        File knownPackage = oldFile("11.htz");
        File unknown = oldFile("12.jpg");
        File unknownPackage = oldFile("13.htz");
        // The folders PackagedHtml extracts to, beside the archives in the storage dir.
        File knownFolder = new File(FileManager.getStorageDir(context), "package_11");
        File unknownFolder = new File(FileManager.getStorageDir(context), "package_13");
        for (File folder : new File[] {knownFolder, unknownFolder}) {
            assertTrue(folder.mkdir());
            assertTrue(new File(folder, "index.html").createNewFile());
        }

        // As RequiredFiles hands over the names of the required files.
        FileManager.tidyLibrary(context, new ArrayList<>(Arrays.asList("10.jpg", "11.htz")));

        assertTrue(known.exists());
        assertTrue(knownPackage.exists());
        assertTrue(new File(knownFolder, "index.html").exists());
        assertFalse(unknown.exists());
        assertEquals("", FileManager.getInstance(context).getFileValue("12.jpg"));
        assertFalse(unknownPackage.exists());
        assertFalse(unknownFolder.exists());
    }

    @Test
    public void switchingBlacklistingOffClearsTheFailedMediaEntries() {
        ActivityController<Player> controller = Robolectric.buildActivity(Player.class).create();
        // DisplayManager.start registers the manager on the bus.
        EventBus.getDefault().register(controller.get().manager);
        try {
            LayoutTest.settings();
            FileManager fileManager = FileManager.getInstance(context);
            fileManager.putTempEntry("20.mp4", "Unsupported Video.");

            // A reload that keeps blacklisting on keeps the entry.
            LayoutTest.settings("emailAddress", "a@example.com");
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(fileManager.hasTempEntry("20.mp4"));

            LayoutTest.settings("blacklistVideo", false);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(fileManager.hasTempEntry("20.mp4"));
        } finally {
            EventBus.getDefault().unregister(controller.get().manager);
            controller.destroy();
        }
    }
}
