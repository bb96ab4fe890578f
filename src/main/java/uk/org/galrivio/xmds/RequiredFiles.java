/*
 * Builds the list of files the player needs from the server's required-files XML and queues
 * downloads for any that are not valid locally. downloadRequiredFiles is the entry point: after
 * licence and storage checks it either fetches fresh XML, saves it to rf.xml and records its
 * digest, or reparses the saved rf.xml. Both routes end in populateRequiredFiles, which fills the
 * shared files list. Each entry is then cache-checked, budgeted against free space and handed to
 * TaskDispatcher as a resource, HTTP or ordinary file download. Finally the list goes to
 * FileManager, the inventory is reported and the library is tidied against the names kept.
 */
package uk.org.galrivio.xmds;

import android.content.Context;

import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import app.galrivio.data.LogEntry;
import app.error.InvalidLayoutException;
import app.zalsanex.soap.XmdsClientFactory;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.MemoryReport;
import uk.org.galrivio.player.StringIds;

public class RequiredFiles
{
    private final String tag = "XFA:RequiredFiles";
    private final String fileName = "rf.xml";
    /**
     * Rebuilt from scratch on every parse and then passed whole to FileManager.setRequiredFiles,
     * so it holds only the latest list.
     */
    private ArrayList<CachedFile> files = new ArrayList<>();
    private Context context;

    public RequiredFiles(Context context)
    {
        this.context = context;
    }

    /**
     * Reads the copy saved by the last refresh; a missing or unparsable file throws up to
     * downloadRequiredFiles, which logs it and sets the error status.
     */
    private void loadFromFile() throws IOException, ParserConfigurationException, SAXException
    {
        try (FileInputStream file = FileManager.getInstance(this.context).openFile(this.context, this.fileName)) {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = builder.parse(new InputSource(file));

            populateRequiredFiles(doc);
        }
    }

    private void loadFromString(String fileDetails) throws IOException, ParserConfigurationException, SAXException
    {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc = builder.parse(new InputSource(new StringReader(fileDetails)));

        populateRequiredFiles(doc);
    }

    /**
     * Clearing first makes each parse replace the list rather than extend it. Elements of type
     * blacklist are dropped. Resource elements carry layout, region and media ids and no path.
     * Every other type carries path, md5 and size, and its local name must pass the library check
     * before the entry is kept.
     */
    private void populateRequiredFiles(Document doc)
    {
        // Clear array list
        this.files.clear();

        // Is this version 3 or lower?
        if (XmdsClientFactory.createClient(this.context).getVersion() <= 3) {
            try {
                // Store the content of the version_instructions attribute in a file
                com.google.common.io.Files.write(doc.getDocumentElement().getAttribute("version_instructions").getBytes(), FileManager.getFile(this.context, "version.json"));
            } catch (Exception e) {
                TaskDispatcher.reportError(new LogEntry(context, "populateRequiredFiles", "Unable to set version information."));
            }
        }

        // Get the file nodes
        NodeList fileNodes = doc.getElementsByTagName("file");

        // getElementsByTagName returns every descendant named file in document order, so nesting
        // depth does not matter.
        for (int i = 0; i < fileNodes.getLength(); i++) {
            Node file = fileNodes.item(i);

            if (file instanceof Element) {
                Element element = (Element) file;
                String type = element.getAttribute("type");

                if (type.equals("blacklist")) continue;

                // Create a CachedFile ~ these get added as required
                CachedFile temp = new CachedFile(this.context);

                // Store the type and id
                temp.type = type;
                temp.id = element.getAttribute("id");

                // One NumberFormatException resets both numbers to 0, so a bad updated value also
                // discards a good layoutid.
                if (temp.type.equals("resource")) {
                    try {
                        temp.layoutId = Integer.parseInt(element.getAttribute("layoutid"));
                        temp.updatedSeconds = Integer.parseInt(element.getAttribute("updated"));
                    }
                    catch (NumberFormatException e) {
                        temp.layoutId = 0;
                        temp.updatedSeconds = 0;
                    }

                    temp.regionId = element.getAttribute("regionid");
                    temp.mediaId = element.getAttribute("mediaid");
                } else {
                    // Get File name
                    temp.fileName = element.getAttribute("path");
                    temp.md5 = element.getAttribute("md5");

                    // Attempt to get size
                    try {
                        // A missing size attribute comes back as an empty string, fails to parse
                        // and becomes 0, and a zero size always passes the space check in
                        // downloadRequiredFiles.
                        temp.size = Integer.parseInt(element.getAttribute("size"));
                    } catch (NumberFormatException e) {
                        temp.size = 0;
                    }

                    // Get saveAs attribute
                    // saveAs is only read for HTTP downloads
                    try {
                        // For HTTP downloads the path is the URL, kept in downloadUrl, and
                        // fileName becomes the local save name: saveAs if given, otherwise the
                        // text after the last slash, so a/b/c.jpg saves as c.jpg and a name with
                        // no slash is used whole.
                        if (element.getAttribute("download").equals("http")) {
                            String saveAs = element.getAttribute("saveAs");

                            temp.isHttpDownload = true;

                            temp.downloadUrl = temp.fileName;

                            if (Strings.isNullOrEmpty(saveAs)) {
                                // Use the filename from fileName
                                saveAs = temp.fileName.substring(temp.fileName.lastIndexOf('/') + 1, temp.fileName.length());
                            }

                            // replace the fileName with saveAs for the purpose of this task
                            temp.fileName = saveAs;
                        }
                    } catch (Exception e) {
                        // Any exception in this block only clears the flag; fileName may already
                        // have been replaced by the save name.
                        temp.isHttpDownload = false;
                    }

                    // The local file name must resolve inside the library folder
                    if (!Strings.isNullOrEmpty(temp.fileName) && !isInLibrary(temp.fileName)) {
                        // An empty name skips this check; any other name whose canonical path
                        // falls outside the storage directory is logged and its entry is not
                        // added.
                        TaskDispatcher.reportError(new LogEntry(this.context, LogEntry.TYPE_ERROR, tag, "Invalid file name " + temp.fileName));
                        continue;
                    }

                    // Look for a code attribute on layouts
                    if (temp.type.equals("layout") && !Strings.isNullOrEmpty(element.getAttribute("code"))) {
                        // The layout id must parse as an integer here; a NumberFormatException is
                        // not caught in this method, aborts the whole parse and ends in the
                        // generic error status of downloadRequiredFiles.
                        FileManager.getInstance(this.context).putLayoutCode(Integer.parseInt(temp.id), element.getAttribute("code"));
                    }
                }

                // Add to array
                this.files.add(temp);
            }
        }
    }

    /**
     * Resolves the storage directory and the candidate through getCanonicalFile, which collapses
     * .. segments and links, then requires the candidate to start with the directory path plus a
     * separator. The separator stops a sibling such as storage2 from matching storage, and the
     * directory itself does not qualify. An IOException counts as outside.
     */
    private boolean isInLibrary(String name)
    {
        try {
            File base = new File(FileManager.getStorageDir(this.context)).getCanonicalFile();
            File target = FileManager.getFile(this.context, name).getCanonicalFile();
            return base != null && target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns early with a status when unlicensed or when storage is not writable. A SoapFault or
     * any other exception from fetching, parsing or queuing lands in the final catches, which log
     * it and set an error status.
     */
    public void downloadRequiredFiles()
    {
        // Check if we have permission to perform this action
        if (!AppState.checkLicensed(context)) {
            AppState.setRequiredFilesStatus(context.getString(StringIds.unlicensed));
            return;
        }

        // Check storage is available
        if (!FileManager.isStorageWritable(this.context)) {
            AppState.setRequiredFilesStatus(context.getString(StringIds.storageUnavailable));
            return;
        }

        try {
            AppState.setRequiredFilesStatus(context.getString(StringIds.inProgress));

            // When the server's list has changed it is fetched afresh; otherwise the saved rf.xml
            // is reparsed, which needs an earlier refresh to have written it.
            boolean refresh = AppState.isRequiredFilesChanged();

            if (refresh) {
                // An empty response returns at once, leaving rf.xml and the digest untouched and
                // the status still in progress.
                String fileDetails = XmdsClientFactory.createClient(this.context).getRequiredFiles();

                // If the result is empty, do nothing
                if (fileDetails.isEmpty()) return;

                // Save a copy of the result
                com.google.common.io.Files.write(fileDetails.getBytes(), FileManager.getFile(this.context, this.fileName));

                // rf.xml is written before the digest of the same text is stored, so the saved
                // copy and the digest describe the same list.
                AppState.setLocalRequiredFilesDigest(CachedFile.md5Of(fileDetails));

                // Load from a string
                this.loadFromString(fileDetails);
            } else {
                // Load from the file already stored
                this.loadFromFile();
            }

            // Check all files that we have against the hash to see whether they are valid
            int downloadTasks = 0;
            ArrayList<String> all = new ArrayList<>();

            // availableSpace is a running budget: each invalid file's size is reserved in list
            // order, so with 1000 free and invalid files of 600 and 500, the first is queued
            // leaving 400 and the second is logged and skipped.
            long availableSpace = MemoryReport.getAvailableSpace(context);

            for (CachedFile file : this.files) {
                // Check cache
                file.checkCache();

                // Files already valid in the cache skip the budget and queuing and go straight to
                // the kept names.
                if (!file.isValid) {
                    // Check if the files size is greater than available space and present a warning
                    if (file.size <= availableSpace) {
                        availableSpace = availableSpace - file.size;
                    } else {
                        TaskDispatcher.reportError(new LogEntry(this.context, LogEntry.TYPE_ERROR, tag, "Insufficient storage for " + file.fileName));
                        // A skipped file counts toward neither downloadTasks nor the names passed
                        // to tidyLibrary.
                        continue;
                    }

                    // If not, submit a request to the TaskDispatcher to download
                    try {
                        // Resources go by ids through ResourceDownloader, HTTP files by URL
                        // through ResourceDownloader, and everything else through
                        // FileDownloadTask.
                        if (file.type.equals("resource")) {
                            TaskDispatcher.submitRequest(new ResourceDownloader(this.context, file, file.layoutId, file.regionId, file.mediaId, file.fileName));
                        } else if (file.isHttpDownload) {
                            TaskDispatcher.submitRequest(new ResourceDownloader(this.context, file, file.downloadUrl, file.fileName));
                        } else {
                            TaskDispatcher.submitFileTask(new FileDownloadTask(this.context, file));
                        }

                        downloadTasks++;
                    }
                    catch (InvalidLayoutException e) {
                        // An InvalidLayoutException is logged as an audit entry and the file is
                        // left out, the same way as a file that does not fit in the space budget.
                        TaskDispatcher.reportError(new LogEntry(this.context, LogEntry.TYPE_AUDIT, tag, e.getMessage()));
                        continue;
                    }
                }

                // all collects the local name of every file kept, whether it was already valid or
                // has just been queued.
                all.add(file.fileName);
            }

            TaskDispatcher.reportError(new LogEntry(this.context, LogEntry.TYPE_AUDIT, tag, "Need to download " + downloadTasks + " out of " + this.files.size() + " files"));

            // Hand the required files to the FileManager
            FileManager.setRequiredFiles(this.files);

            // Update the status
            if (refresh)
                AppState.setRequiredFilesStatus(context.getString(StringIds.complete));
            else
                AppState.setRequiredFilesStatus(context.getString(StringIds.loadedFromFile));

            // Report the inventory
            FileManager.reportMediaInventory(this.context);

            // Tidy the media folder
            try {
                // A tidy failure is only logged; the status and the inventory report have already
                // been set by this point.
                FileManager.tidyLibrary(context, all);
            } catch (Exception e) {
                TaskDispatcher.reportError(new LogEntry(this.context, tag, "Unable to tidy the library. " + e.getMessage()));
            }

            // Finished here
            all.clear();

        } catch (SoapFault e) {
            // Log generally
            TaskDispatcher.reportError(new LogEntry(this.context, tag, e.getMessage()));
            AppState.setRequiredFilesStatus("SOAP " + context.getString(StringIds.error));
        }
        catch (Exception e)
        {
            TaskDispatcher.reportError(new LogEntry(this.context, LogEntry.TYPE_AUDIT, tag, e.getMessage()));
            AppState.setRequiredFilesStatus(context.getString(StringIds.error));
        }
    }
}
