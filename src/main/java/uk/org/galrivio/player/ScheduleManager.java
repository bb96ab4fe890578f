/*
 * Decides what the player shows next. assessSchedule reloads schedule.xml into the layouts and
 * commands lists and adds preloaded interrupt layouts. It keeps the entries that are active,
 * geofenced in and backed by valid files, then picks either every active interrupt or an
 * interleave of the top-priority normal and share-of-voice layouts, plus the top-priority
 * overlays. When that differs from what is playing it posts change events, runs commands that fall
 * due, and ends by arming ScheduleChangeReceiver and posting a TimeMessage for the next run.
 * currentLayoutId, lastDefaultLayout and the static sentCommands set carry state from one call to
 * the next.
 */
package uk.org.galrivio.player;

import android.content.Context;

import com.google.common.base.Strings;

import app.galrivio.data.LogEntry;
import app.diagnostics.Logger;
import app.error.EmptyDataException;
import de.greenrobot.event.EventBus;
import app.messages.ScheduleChangeNotifyEvent;
import app.messages.ScheduleChangedEvent;
import app.messages.ScheduledLayoutItem;
import app.messages.TimeMessage;
import app.messages.ScheduleDefaultChangeNotifyEvent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

import uk.org.galrivio.alarms.ScheduleChangeReceiver;
import uk.org.galrivio.command.CommandRecord;
import uk.org.galrivio.command.RunnableCommand;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.TaskDispatcher;

public class ScheduleManager {
    private final String TAG = "XFA:ScheduleManager";
    /**
     * Every entry from the last load, whether layout, default, overlay or preloaded interrupt;
     * loadFromFile clears it before parsing.
     */
    private final ArrayList<ScheduleItem> layouts = new ArrayList<>();
    private final ArrayList<CommandRecord> commands = new ArrayList<>();
    // Each assessment parses the commands anew: those sent (code and time) are remembered here.
    private static final HashSet<String> sentCommands = new HashSet<>();
    /**
     * File names tested on each run; any invalid one sets fullRefresh for the change event.
     */
    private final ArrayList<String> globalDependants = new ArrayList<>();
    private final Context context;
    /**
     * Every schedule and command date is read with this pattern; a value in another form throws
     * and ends the load.
     */
    private final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Default from the previous run, compared by key to decide whether
     * ScheduleDefaultChangeNotifyEvent is posted.
     */
    private ScheduleItem lastDefaultLayout;
    /**
     * Layout on screen; assessSchedule stores it first, because isValid reads it while
     * getActiveLayouts runs.
     */
    private int currentLayoutId = 0;

    public ScheduleManager(Context context){
        this.context = context;
    }

    /**
     * currentLayouts and currentOverlays describe what is playing and are only read; preLoads is
     * changed in place and loses its serviced records. Whatever fails inside, the method still
     * arms the next run at the end.
     */
    public void assessSchedule(ArrayList<ScheduleItem> currentLayouts, ArrayList<ScheduleItem> currentOverlays, ArrayList<ScheduledLayoutItem> preLoads, int currentLayout) {
        // Schedule:
        // - Current time
        // - Get Active Layouts
        // - Get Active Overlays
        // --------
        // Build the next Layouts and Overlays
        // --------
        // - Compare to current Layouts and Overlays
        LocalDateTime now = LocalDateTime.now();
        currentLayoutId = currentLayout;

        LocalDateTime nextTime = null;

        try {
            boolean compareSchedule = false;
            boolean fullRefresh = false;
            ArrayList<ScheduleItem> nextLayouts = new ArrayList<>();
            ArrayList<ScheduleItem> nextOverlays = new ArrayList<>();

            // parse schedule into local objects
            int licenceMode = AppState.getLicenceMode(getAppContext());
            // licence mode 3 only ever shows the splash screen
            if (licenceMode != 3) {
                // loadFromFile updates the global list layouts
                try {
                    // loadFromFile clears layouts before parsing, so on EmptyDataException the
                    // list is empty and is refilled from what is playing, which keeps the screen
                    // as it is after a malformed download. A missing file does not throw: layouts
                    // stays empty and the splash is chosen below.
                    loadFromFile();
                } catch (EmptyDataException ex) {
                    // reuse the currentSchedule
                    layouts.addAll(currentLayouts);
                    layouts.addAll(currentOverlays);
                    Logger.forTag(TAG).warn("Reused the existing schedule of %s items after invalid schedule exception", layouts.size());
                }

                // Serviced records go first, so that only the remaining records that are ready
                // become interrupts.
                if (preLoads.size() > 0) {
                    removeExpired(preLoads);
                    addPreloaded(preLoads);
                }

                // Check to see if soft expiry needed (global dependants)
                if (globalDependants.size() > 0) {
                    // fullRefresh does not force a change event by itself; it only travels in
                    // ScheduleChangeNotifyEvent when one is posted.
                    for (String d : globalDependants) {
                        if (!FileManager.getInstance(getAppContext()).isFileValid(getAppContext(), d)) {
                            fullRefresh = true;
                            break;
                        }
                    }
                }

                // A splash screen among the current layouts always forces a change
                for (ScheduleItem layout : currentLayouts) {
                    if (layout.fileId == 0) {
                        compareSchedule = true;
                        break;
                    }
                }

                // Nothing parsed, not even a default: the splash is shown and a change is forced.
                if (layouts.size() == 0) {
                    nextLayouts.add(ScheduleItem.createSplash());
                    compareSchedule = true;
                } else {
                    // Exceptions from here on, such as a ClassCastException from a geofence, are
                    // caught below and only move the next run to 10 seconds ahead.
                    ArrayList<ScheduleItem> activeSchedule = getActiveLayouts();
                    ScheduleItem defaultLayout = findDefault(activeSchedule);
                    // ScheduleDefaultChangeNotifyEvent is posted only on first run or when the default changes.
                    if (this.lastDefaultLayout != null && !this.lastDefaultLayout.equals(defaultLayout)) {
                        this.lastDefaultLayout = defaultLayout;
                        EventBus.getDefault().post(
                                new ScheduleDefaultChangeNotifyEvent(this.lastDefaultLayout));
                    } else if (this.lastDefaultLayout == null) {
                        this.lastDefaultLayout = defaultLayout;
                        EventBus.getDefault().post(
                                new ScheduleDefaultChangeNotifyEvent(this.lastDefaultLayout));
                    }
                    // Overlays are always chosen. Active interrupts replace the normal rotation
                    // entirely, and the next run is then at most 10 seconds away.
                    nextOverlays = filterOverlays(activeSchedule);
                    nextLayouts = filterInterrupts(activeSchedule);
                    if (nextLayouts.size() <= 0) {
                        // Without interrupts, the next run aims at the earliest toDate among the
                        // chosen layouts, since getActiveLayouts marks every active item timed.
                        nextLayouts = interleaveSchedule(activeSchedule);
                        nextTime = findNextTime(nextLayouts);
                    } else {
                        nextTime = LocalDateTime.now().plusSeconds(10);
                    }
                }

                if (!compareSchedule) {
                    // Both comparisons go through ScheduleItem.equals, so they compare keys, not
                    // object identity, and item order does not matter.
                    boolean areEqualLayouts = isSameSchedule(currentLayouts, nextLayouts);
                    boolean areEqualOverlays = isSameSchedule(currentOverlays, nextOverlays);

                    compareSchedule = !areEqualLayouts || !areEqualOverlays;
                }
            } else {
                nextLayouts.add(ScheduleItem.createSplash());
                compareSchedule = true;
            }

            if (compareSchedule) {
                Logger.forTag(TAG).info("Schedules are different - will post ScheduleChangeNotifyEvent");
                EventBus.getDefault().post(new ScheduleChangedEvent());

                // The ScheduleChangeNotifyEvent also carries the full parsed list, not only the chosen items.
                EventBus.getDefault().post(new ScheduleChangeNotifyEvent(nextLayouts, nextOverlays, layouts, fullRefresh));
            }

            // Caps the wait: with no time, or one more than 15 minutes ahead, the next run is 5
            // minutes away. Example: a toDate 2 hours ahead gives now plus 5 minutes, while one 10
            // minutes ahead is kept.
            if ((nextTime == null) || nextTime.isAfter(now.plusMinutes(15))) {
                nextTime = now.plusMinutes(5);
            }

            // schedule commands
            for (CommandRecord command : commands) {
                // Only commands timed from one minute ago to 10 seconds ahead run now; older ones
                // are passed over, and later ones can only pull nextTime earlier. Example: a
                // command 30 seconds old runs, and one 3 minutes ahead becomes nextTime if that is
                // sooner.
                if (!command.sent) {
                    if (!command.time.isBefore(now.minusMinutes(1))) {
                        if (command.time.isBefore(now.plusSeconds(10))) {
                            try {
                                TaskDispatcher.submitCommand(new RunnableCommand(getAppContext(), AppSettings.findCommand(command.key)));
                                // sent is true only when this code and time were new to the shared
                                // set; later runs read that set back while reparsing and skip the
                                // command.
                                command.sent = sentCommands.add(command.key + " " + command.time);
                            } catch (NoSuchElementException ex) {
                                TaskDispatcher.reportError(
                                    new LogEntry(
                                            getAppContext(),
                                            LogEntry.TYPE_ERROR,
                                            "ScheduleManager - assessSchedule",
                                            "Unable to run command with code: " + command.key + ". " + ex.getMessage()
                                    )
                                );
                            }
                        } else if (command.time.isBefore(nextTime)){
                            nextTime = command.time;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // reschedule shortly
            nextTime = LocalDateTime.now().plusSeconds(10);
        }

        // A nextTime already past, such as a toDate before now, is replaced by now plus 5 minutes.
        if (nextTime.isBefore(now)) {
            nextTime = now.plusMinutes(5);
        }

        ScheduleChangeReceiver.scheduleChange(getAppContext(), nextTime);
        EventBus.getDefault().post(new TimeMessage(nextTime));
    }

    private Context getAppContext() {
        return this.context.getApplicationContext();
    }

    // Utility functions for the main assessSchedule function
    private boolean isSameSchedule(ArrayList<ScheduleItem> currentLayouts, ArrayList<ScheduleItem> nextLayouts) {
        // True when the sizes match and every next item is found among the current ones by key.
        // Only membership is checked, so next [A, A] against current [A, B] counts as the same.
        boolean hasChanged = false;
        if (currentLayouts.size() == nextLayouts.size()) {
            for (ScheduleItem item : nextLayouts) {
                if (!currentLayouts.contains(item)) {
                    hasChanged = true;
                    break;
                }
            }
        } else {
            hasChanged = true;
        }

        return !hasChanged;
    }

    /**
     * Returns the first default in list order; when there is none, a newly built splash.
     */
    private ScheduleItem findDefault(ArrayList<ScheduleItem> from) {
        for (ScheduleItem item : from){
            if(item.isDefault){
                return item;
            }
        }
        return ScheduleItem.createSplash();
    }

    /**
     * Timed items offer toDate, others fromDate; the earliest wins. Returns null for an empty list.
     */
    private LocalDateTime findNextTime(ArrayList<ScheduleItem> from) {
        LocalDateTime result = null;
        for (ScheduleItem item : from) {
            if (item.timed) {
                if (result == null || result.isAfter(item.toDate)) {
                    result = item.toDate;
                }
            } else if (result == null || result.isAfter(item.fromDate)) {
                result = item.fromDate;
            }
        }
        return result;
    }

    /**
     * Keeps only the top-priority tier of normal items that have a share of voice, numbering their
     * sequence 1, 2 and so on in list order. Because highest starts at 0, negative priorities
     * never qualify. Example: priorities 1, 2, 2 first keep the 1; the first 2 then clears it, and
     * the two 2s get sequence 1 and 2.
     */
    private ArrayList<ScheduleItem> filterShareOfVoice(ArrayList<ScheduleItem> from){
        ArrayList<ScheduleItem> result = new ArrayList<>();
        int highest = 0;
        for (ScheduleItem item : from){
            if(!item.overlay && !item.isDefault && !item.interrupt && item.hasShareOfVoice()){
                if(item.priority > highest){
                    result.clear();
                    highest = item.priority;
                }
                if(item.priority == highest){
                    item.sequence = result.size() + 1;
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Same tier selection as filterShareOfVoice, applied to normal items without a share of voice;
     * the two sets cannot overlap, so each item's sequence is written by one filter only.
     */
    private ArrayList<ScheduleItem> filterNoShareOfVoice(ArrayList<ScheduleItem> from){
        ArrayList<ScheduleItem> result = new ArrayList<>();
        int highest = 0;
        for (ScheduleItem item : from){
            if(!item.overlay && !item.isDefault && !item.hasShareOfVoice() && !item.interrupt){
                if(item.priority > highest){
                    result.clear();
                    highest = item.priority;
                }
                if(item.priority == highest){
                    item.sequence = result.size() + 1;
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Only overlays of the highest priority survive; overlays of equal priority all play, each
     * numbered by sequence.
     */
    private ArrayList<ScheduleItem> filterOverlays(ArrayList<ScheduleItem> from){
        ArrayList<ScheduleItem> result = new ArrayList<>();
        int highest = 0;
        for (ScheduleItem item : from){
            if(item.overlay){
                if(item.priority > highest){
                    result.clear();
                    highest = item.priority;
                }
                if(item.priority == highest){
                    item.sequence = result.size() + 1;
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Every active interrupt is kept whatever its priority, and its sequence is left untouched.
     */
    private ArrayList<ScheduleItem> filterInterrupts(ArrayList<ScheduleItem> from){
        ArrayList<ScheduleItem> result = new ArrayList<>();
        for (ScheduleItem item : from){
            if(item.interrupt){
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Builds an item from a layout, default or overlay element; tagName becomes the type, so
     * overlay children get type "overlays". A missing or non-numeric file, priority or scheduleid
     * attribute makes parseInt throw, which ends the loop in loadFromFile.
     */
    private ScheduleItem parseLayout(Element layoutElement, String tagName){
        ScheduleItem result = new ScheduleItem();
        result.type = tagName;
        result.fileId = Integer.parseInt(layoutElement.getAttribute("file"));
        result.fileName = result.fileId + ".xlf";
        result.interrupt = false;
        result.isDefault = result.type.equals("default");

        String dependentList = layoutElement.getAttribute("dependents");
        // Split on commas without trimming; child dependents elements are appended to the same
        // list below, so a file named in both places appears twice.
        if(!Strings.isNullOrEmpty(dependentList)){
            result.dependents =
                    new ArrayList<>(
                            Arrays.asList(
                                    dependentList.split(",")
                            )
                    );
        } else {
            result.dependents = new ArrayList<>();
        }
        if(tagName.equals("layout") || tagName.equals("overlays")){
            result.fromDate = dateFormat.parseLocalDateTime(layoutElement.getAttribute("fromdt"));
            result.toDate = dateFormat.parseLocalDateTime(layoutElement.getAttribute("todt"));
            result.priority = Integer.parseInt(layoutElement.getAttribute("priority"));
            result.scheduleId = Integer.parseInt(layoutElement.getAttribute("scheduleid"));
            result.overlay = tagName.equals("overlays");
            result.syncEvent = layoutElement.getAttribute("syncEvent");
            // "0" is stored as empty, so both values mean no sync event.
            if (result.syncEvent.equals("0"))
                result.syncEvent = "";
            if(layoutElement.hasAttribute("shareOfVoice")) {
                result.shareOfVoice = Integer.parseInt(layoutElement.getAttribute("shareOfVoice"));
            }
            if(layoutElement.hasAttribute("duration")) {
                result.duration = Integer.parseInt(layoutElement.getAttribute("duration"));
            }
            // Geofencing needs both attributes, and isGeoAware must be exactly 1 to switch it on.
            if (layoutElement.hasAttribute("isGeoAware") && layoutElement.hasAttribute("geoLocation")) {
                result.geoAware = Integer.parseInt(layoutElement.getAttribute("isGeoAware")) == 1;
                result.geoLocation = layoutElement.getAttribute("geoLocation");
            }
        } else {
            // Defaults get fixed dates, priority 0 and schedule id -1; those dates are never
            // tested because getActiveLayouts admits defaults outright. Duration stays 0, so
            // getDuration asks FileManager.
            result.fromDate = dateFormat.parseLocalDateTime("2000-01-01 00:00:00");
            result.toDate = dateFormat.parseLocalDateTime("2020-01-01 00:00:00");
            result.priority = 0;
            result.scheduleId = -1;
            result.overlay = false;
        }

        // Dependants
        NodeList layoutNodes = layoutElement.getChildNodes();
        for (int j = 0; j < layoutNodes.getLength(); j++) {
            Node node = layoutNodes.item(j);
            if (node instanceof Element) {
                if (node.getNodeName().equals("dependents")) {
                    NodeList dependents = node.getChildNodes();
                    for (int k = 0; k < dependents.getLength(); k++) {
                        Node d = dependents.item(k);
                        if (d instanceof Element) {
                            result.dependents.add(d.getTextContent());
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * When expiring modified layouts is off, the layout on screen passes unchecked so it keeps
     * playing. Otherwise the layout file, then each dependent in order, must pass
     * FileManager.isFileValid; the first bad dependent is logged and ends the check.
     */
    private boolean isValid(ScheduleItem layout){
        // check the layout itself is valid
        boolean forceFileCheck = AppSettings.isExpireModifiedLayouts();
        if (!forceFileCheck && layout.fileId == currentLayoutId) {
            // no need to check this layout, it is the currently active layout
            TaskDispatcher.reportError(
                    new LogEntry(
                            getAppContext(),
                            LogEntry.TYPE_AUDIT,
                            TAG,
                            "Skipping validity check on current layout: " + currentLayoutId
                    )
            );
            return true;
        }

        if(!FileManager.getInstance(getAppContext())
                    .isFileValid(getAppContext(), layout.fileName)){
            return false;
        }

        boolean result = true;
        // check media exists / is valid
        if (layout.dependents != null){
            // Preloaded items and those from createLayout or createSplash have no dependents list,
            // hence the null test above.
            for (String dependent : layout.dependents){
                if (!FileManager.getInstance(getAppContext()).isFileValid(getAppContext(), dependent)){
                    TaskDispatcher.reportError(
                            new LogEntry(
                                    getAppContext(),
                                    LogEntry.TYPE_AUDIT,
                                    TAG,
                                    "Invalid Dependent for " + layout.type + "-" + layout.getKey() + ". " + "Dependent = " + dependent
                            )
                    );
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Replaces layouts and commands from schedule.xml. A missing file leaves both empty; a
     * malformed document throws EmptyDataException so the caller can reuse what is playing; any
     * other failure is logged and keeps whatever was read before it.
     */
    private void loadFromFile() throws EmptyDataException {
        try {
            layouts.clear();
            commands.clear();
            FileInputStream fis = FileManager
                    .getInstance(getAppContext())
                    .openFile(getAppContext(), "schedule.xml");
            InputSource xmlSource = new InputSource(fis);
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            try {
                // refuse DOCTYPE declarations so no external entities are resolved
                builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // the platform parser does not support this feature
            }
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            Document document;
            // try-with-resources on the existing stream closes it once parsing ends, whether or
            // not parse throws.
            try (fis) {
                document = builder.parse(xmlSource);
            }
            Element element = document.getDocumentElement();
            NodeList childNodes = element.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node node = childNodes.item(i);
                if (node instanceof Element) {
                    Element childElement = (Element) node;
                    String tagName = childElement.getTagName();
                    // Elements with any other tag name are ignored.
                    switch (tagName) {
                        case "layout":
                        case "default": {
                            layouts.add(parseLayout(childElement, tagName));
                            break;
                        }
                        case "dependants": {
                            try {
                                // Cleared here rather than with layouts, so a schedule without
                                // this element keeps the previous global list.
                                globalDependants.clear();
                                NodeList dependents = childElement.getChildNodes();
                                for (int j = 0; j < dependents.getLength(); j++) {
                                    Node child = dependents.item(j);
                                    if (child instanceof Element) {
                                        globalDependants.add(child.getTextContent());
                                    }
                                }
                            } catch (Exception e) {
                                TaskDispatcher.reportError(
                                        new LogEntry(
                                                getAppContext(),
                                                LogEntry.TYPE_ERROR,
                                                "ScheduleManager - loadFromFile",
                                                "Unable to parse global dependants. Ex = " + e.getMessage()
                                        )
                                );
                            }
                            break;
                        }
                        case "overlays": {
                            // Each child element of the overlays container is one overlay.
                            NodeList overlayElements = childElement.getChildNodes();
                            for (int j = 0; j < overlayElements.getLength(); j++) {
                                Node child = overlayElements.item(j);
                                if (child instanceof Element) {
                                    layouts.add(parseLayout((Element) child, tagName));
                                }
                            }

                            break;
                        }
                        case "command":
                            CommandRecord command = new CommandRecord();
                            command.key = childElement.getAttribute("code");
                            command.time = dateFormat.parseLocalDateTime(childElement.getAttribute("date"));
                            // Marks commands sent on an earlier run, using the same
                            // code-space-time key that assessSchedule adds.
                            command.sent = sentCommands.contains(command.key + " " + command.time);
                            commands.add(command);
                            break;
                    }
                }
            }
        } catch (FileNotFoundException fnfEx) {
            TaskDispatcher.reportError(
                    new LogEntry(
                            getAppContext(),
                            LogEntry.TYPE_AUDIT,
                            TAG,
                            "The Schedule has not been downloaded yet."
                    )
            );
        } catch (SAXParseException ex) {
            TaskDispatcher.reportError(
                    new LogEntry(
                            getAppContext(),
                            LogEntry.TYPE_ERROR,
                            TAG,
                            "The Schedule has been downloaded, but it is invalid. E = " +
                                    ex.getMessage()
                    )
            );
            // Only this failure reaches the caller; layouts has already been cleared by now.
            throw new EmptyDataException();
        } catch (Exception ex) {
            TaskDispatcher.reportError(
                    new LogEntry(
                            getAppContext(),
                            TAG,
                            ex.getMessage()
                    )
            );
        }
    }

    /**
     * Skips records that still need a download. Each entry is an interrupt, so getActiveLayouts
     * admits it without a date test. The record uuid as checksum makes each key distinct.
     */
    private void addPreloaded(ArrayList<ScheduledLayoutItem> preStages){
        for (ScheduledLayoutItem record : preStages){
            if(record.downloadRequired){continue;}
            ScheduleItem preLoadedItem = new ScheduleItem();
            preLoadedItem.type = "layout";
            preLoadedItem.fileId = record.layoutId;
            preLoadedItem.fileName = preLoadedItem.fileId + ".xlf";
            preLoadedItem.fromDate = record.createdAt.minusSeconds(1);
            preLoadedItem.toDate = record.createdAt.plusWeeks(1);
            preLoadedItem.priority = 0;
            preLoadedItem.interrupt = true;;
            preLoadedItem.scheduleId = -1;
            preLoadedItem.checksum = record.uuid;
            layouts.add(preLoadedItem);
        }
    }

    /**
     * Deletes serviced records from the caller's own list through the iterator, which avoids a
     * ConcurrentModificationException during the walk.
     */
    private void removeExpired(ArrayList<ScheduledLayoutItem> preLoads){
        Iterator<ScheduledLayoutItem> iterator = preLoads.iterator();
        while (iterator.hasNext()){
            if(iterator.next().isServiced()){
                // lets delete it
                iterator.remove();
            }
        }
    }

    /**
     * Resets the included flag on every parsed item and sets it again only for the items returned.
     */
    private ArrayList<ScheduleItem> getActiveLayouts(){
        LocalDateTime now = LocalDateTime.now();
        ArrayList<ScheduleItem> result = new ArrayList<>();
        for (ScheduleItem item : layouts) {
            item.setIncluded(false);
            // Defaults and interrupts skip the date test; all others need now strictly between
            // fromDate and toDate, so an item whose fromDate equals now waits for a later run.
            if (item.isDefault || item.interrupt ||
                    (now.isAfter(item.fromDate) && now.isBefore(item.toDate))) {
                try {
                    // A failed geofence or unreadable GeoJSON drops the item for this run only;
                    // the next run tests it again.
                    if (!item.checkGeoFence()) {
                        continue;
                    }
                } catch (JSONException e) {
                    Logger.forTag(TAG).warn("parseSchedule: Invalid GeoJSON. e = ", e.getMessage());
                    continue;
                }

                // Every admitted item becomes timed, which makes findNextTime use its toDate.
                item.timed = true;
                if (isValid(item)) {
                    item.setIncluded(true);
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Builds about an hour of play: share-of-voice items repeated until each has met its quota,
     * base items filling the rest of 3600, then the two lists merged with even spacing.
     */
    private ArrayList<ScheduleItem> interleaveSchedule(ArrayList<ScheduleItem> from){
        ArrayList<ScheduleItem> flightedSchedule = new ArrayList<>();

        // get arrays of the share of voice and non share of voice items.
        ArrayList<ScheduleItem> shareOfVoiceSchedule = filterShareOfVoice(from);
        ArrayList<ScheduleItem> baseSchedule = filterNoShareOfVoice(from);

        // Without share-of-voice items the base tier is the whole rotation, even when it is empty.
        if (shareOfVoiceSchedule.size() <= 0) {
            return baseSchedule;
        }

        // Ensure we have a non-empty base schedule
        if (baseSchedule.size() <= 0) {
            baseSchedule = new ArrayList<>();
            baseSchedule.add(findDefault(from));
        }

        // Loop through the shareOfVoice items and find an entry with unmet quota
        ArrayList<ScheduleItem> svSchedule = new ArrayList<>();
        ArrayList<ScheduleItem> baseInterleave = new ArrayList<>();

        // Find the shareOfVoice items to interleave
        int totalSvDuration = 0;
        int index = 0;
        boolean shareQuotaMet = false;
        // Cycles through the share-of-voice items, adding each one whose quota is unmet and
        // crediting its duration, until a full pass finds every quota met; it only ends if
        // getDuration returns positive values. Example: A (share 30, duration 10) and B (share 20,
        // duration 15) give A, B, A, B, A with totalSvDuration 60.
        while (!shareQuotaMet) {
            if (index >= shareOfVoiceSchedule.size()) {
                boolean finished = true;
                for (ScheduleItem s : shareOfVoiceSchedule){
                    if (!s.isPlayQuotaMet()){
                        finished = false;
                        break;
                    }
                }
                if (finished) {
                    shareQuotaMet = true;
                }
                index = 0;
            }

            ScheduleItem item = shareOfVoiceSchedule.get(index);
            if(!item.isPlayQuotaMet()){
                int itemDuration = item.getDuration(getAppContext());
                item.addPlayed(itemDuration);
                totalSvDuration+=itemDuration;
                svSchedule.add(item);
            }
            index++;
        }

        // Find the base schedule items to interleave
        int desiredBaseDuration = 3600;
        // Base items are added whole, cycling, until the time left is zero or below, so the last
        // one may overrun. Example: 3600 - 60 = 3540 with a single 60-second base item gives 59
        // copies. If share of voice alone reaches 3600, baseInterleave stays empty.
        int timeLeftInDesired = desiredBaseDuration-totalSvDuration;
        index = 0;
        while(timeLeftInDesired > 0){
            if(index >= baseSchedule.size()){
                index = 0;
            }
            ScheduleItem item = baseSchedule.get(index);
            timeLeftInDesired = timeLeftInDesired - item.getDuration(getAppContext());
            baseInterleave.add(item);
            index++;
        }

        // Interleave the schedule
        int svIndex = 0;
        int baseIndex = 0;
        // Both moduli are at least 1 because maxSize is the longer length. Continuing the example:
        // maxSize 59, baseMod ceil(59/59) = 1 and svMod floor(59/5) = 11, so every step adds a
        // base item, and steps 0, 11, 22, 33 and 44 each add one share-of-voice item after it, 64
        // entries in all. With an empty baseInterleave, the division by zero becomes
        // Integer.MAX_VALUE through the cast, and the size test keeps base items out.
        int maxSize = Math.max(svSchedule.size(), baseInterleave.size());
        int baseMod = (int)Math.ceil((maxSize * 1.0) / baseInterleave.size());
        int svMod = (int)Math.floor((maxSize * 1.0) / svSchedule.size());
        for (int i = 0; i < maxSize; i++){
            if(i % baseMod == 0 && baseInterleave.size() > 0){
                if (baseIndex >= baseInterleave.size()){
                    baseIndex = 0;
                }
                flightedSchedule.add(baseInterleave.get(baseIndex));
                baseIndex++;
            }

            if(i % svMod == 0 && svIndex < svSchedule.size()){
                flightedSchedule.add(svSchedule.get(svIndex));
                svIndex++;
            }
        }

        return flightedSchedule;
    }
}
