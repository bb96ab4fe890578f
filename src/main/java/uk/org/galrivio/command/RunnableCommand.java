/*
 * Executes one command line when run: when built from a Command whose string starts with "tpv_" in
 * any case, the Command goes to PhilipsCommand, and any other line runs through "sh -c". The
 * outcome is logged, and a false result or any exception becomes an error LogEntry passed to the
 * static TaskDispatcher.reportError, so nothing escapes run.
 */
package uk.org.galrivio.command;

import android.content.Context;

import app.diagnostics.Logger;
import app.galrivio.data.LogEntry;
import app.vellelio.PhilipsCommand;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import uk.org.galrivio.xmds.TaskDispatcher;

/**
 * Runs a command line, or a configured Command, on a dispatcher thread. Commands whose string
 * starts with "tpv_" are sent to the display over SICP; anything else is run as a shell line.
 */
public class RunnableCommand implements Runnable {
    private final String tag = "XFA:RunnableCommand";
    private final Context context;
    private final Command command;
    private final String commandLine;
    private TaskDispatcher logger;

    /**
     * With no Command, the tpv_ branch in run can never be taken, so even a line such as
     * "tpv_led|red" is run as a shell line.
     */
    public RunnableCommand(Context context, String commandLine) {
        this.context = context;
        this.command = null;
        this.commandLine = commandLine;
    }

    public RunnableCommand(Context context, Command command) {
        this.context = context;
        this.command = command;
        this.commandLine = command.commandString;
    }

    public void setLogger(TaskDispatcher logger) {
        this.logger = logger;
    }

    @Override
    public void run() {
        try {
            boolean success;
            // Lower-casing first means "TPV_LED|red" matches as well as "tpv_led|red".
            if (command != null && commandLine != null && commandLine.toLowerCase().startsWith("tpv_")) {
                success = new PhilipsCommand().executeCommand(command);
            } else {
                success = runShell(commandLine);
            }

            Logger.forTag(tag).info("run: %s, success: %s", commandLine, success);
            if (!success) {
                TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_ERROR, tag, "Command failed: " + commandLine));
            }
        } catch (Exception e) {
            TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_ERROR, tag, "Command " + commandLine + " failed. e = " + e.getMessage()));
        }
    }

    /**
     * Merging stderr into stdout lets one reader drain all output before waitFor, which returns
     * true only on exit code 0.
     */
    private boolean runShell(String line) throws Exception {
        Process process = new ProcessBuilder("sh", "-c", line).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String output;
        while ((output = reader.readLine()) != null) {
            Logger.forTag(tag).debug("runShell: %s", output);
        }
        reader.close();
        return process.waitFor() == 0;
    }
}
