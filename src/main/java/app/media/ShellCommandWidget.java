package app.media;

import android.view.View;

import app.diagnostics.Logger;
import app.galrivio.data.LogEntry;

import java.util.NoSuchElementException;

import uk.org.galrivio.command.RunnableCommand;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.TaskDispatcher;

/**
 * A widget with no view that runs a command when it starts, or when an action runs the widget.
 * The "commandCode" option names a command configured in the display settings; otherwise the
 * "androidCommand" option is run as a shell line.
 */
public class ShellCommandWidget extends MediaWidget {
    public final String shellCommandTag = "XFA:ShellCommand";

    public void executeCommand() {
        String commandCode = options.getStringOr("commandCode", "");
        String commandLine = options.getStringOr("androidCommand", "");
        Logger.tag(shellCommandTag).debug("executeCommand: %s, code: %s, command: %s", describe(), commandCode, commandLine);

        try {
            if (!commandCode.isEmpty()) {
                TaskDispatcher.submitCommand(new RunnableCommand(player.getApplicationContext(), AppSettings.findCommand(commandCode)));
            } else if (!commandLine.isEmpty()) {
                TaskDispatcher.submitCommand(new RunnableCommand(player.getApplicationContext(), commandLine));
            } else {
                Logger.tag(shellCommandTag).warn("executeCommand: %s, no command given", describe());
            }
        } catch (NoSuchElementException e) {
            TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_ERROR, shellCommandTag, "Unknown Command " + commandCode));
        }
    }

    @Override
    public void start(int additionalDelayMs) throws Exception {
        executeCommand();
        super.start(additionalDelayMs);
    }

    @Override
    public View getView() {
        return null;
    }

    @Override
    public boolean supportsTransitionOut() {
        return false;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
