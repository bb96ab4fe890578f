package uk.org.galrivio.command;

/**
 * A command configured in the CMS display settings, found by its code (AppSettings.findCommand).
 * The command string is a shell line, or a device command such as "tpv_led|red".
 */
public class Command {
    public String code;
    public String commandString;
}
