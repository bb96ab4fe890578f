/*
 * Each instance holds only its tag, while the tree list is static, so a planted tree receives
 * lines from every logger. A call formats the message, prints it to logcat, then passes the same
 * text to each tree in planting order.
 */
package app.diagnostics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/// The player's logging facade: a tagged logger with printf-style (%s) messages, written to
/// logcat and to every planted tree.
public class Logger {
    /// A sink for log lines, planted with {@link #plant(Tree)}.
    public abstract static class Tree {
        public abstract void log(int priority, String tag, String message);
    }

    private static final List<Tree> trees = new ArrayList<>();

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    /**
     * Each call builds a new instance; tag and forTag behave the same.
     */
    public static Logger tag(String tag) {
        return new Logger(tag);
    }

    public static Logger forTag(String tag) {
        return new Logger(tag);
    }

    public static void plant(Tree tree) {
        synchronized (trees) {
            trees.add(tree);
        }
    }

    public void trace(String format, Object... args) { write(Log.VERBOSE, format, args); }
    public void debug(String format, Object... args) { write(Log.DEBUG, format, args); }
    public void log(String format, Object... args) { write(Log.DEBUG, format, args); }
    public void info(String format, Object... args) { write(Log.INFO, format, args); }
    public void warn(String format, Object... args) { write(Log.WARN, format, args); }
    public void error(String format, Object... args) { write(Log.ERROR, format, args); }

    private void write(int priority, String format, Object[] args) {
        String message;
        try {
            // With no arguments the format is printed verbatim, so a message such as "100%" is
            // never parsed as a pattern.
            message = args.length == 0 ? format : String.format(format, args);
        } catch (RuntimeException e) {
            // A malformed pattern or mismatched arguments still logs the raw format instead of
            // losing the line.
            message = format;
        }
        Log.println(priority, tag, message);
        // Trees run on the caller's thread under the list lock, so concurrent writers wait until
        // every tree returns.
        synchronized (trees) {
            for (Tree tree : trees) {
                tree.log(priority, tag, message);
            }
        }
    }
}
