/*
 * Runs display commands on TPV devices by sending SICP packets to a local service. executeCommand
 * splits the command string and uses its first part to pick the LED or power handler, which sends
 * one or two packets through a SicpClient. It then waits two seconds for replies, closes the
 * client and reports whether a response was parsed.
 */
package app.vellelio;

import app.diagnostics.Logger;
import uk.org.galrivio.command.BaseCommand;
import uk.org.galrivio.command.Command;
import uk.org.galrivio.xmds.AppState;

public class PhilipsCommand extends BaseCommand {

    /**
     * Maps a case-sensitive mode to one LED packet; any other mode throws before anything is sent.
     */
    private void sendLedCommand(SicpClient sicp, String mode) throws Exception {
        switch (mode) {
            case "red":
                sicp.send(SicpCommands.toBytes(SicpCommands.SicpCommandCode.SICP_COMMAND_SET_LED_CONTROL_RED));
                break;

            case "blue":
                sicp.send(SicpCommands.toBytes(SicpCommands.SicpCommandCode.SICP_COMMAND_SET_LED_CONTROL_BLUE));
                break;

            case "green":
                sicp.send(SicpCommands.toBytes(SicpCommands.SicpCommandCode.SICP_COMMAND_SET_LED_CONTROL_GREEN));
                break;

            case "white":
                sicp.send(SicpCommands.toBytes(SicpCommands.SicpCommandCode.SICP_COMMAND_SET_LED_CONTROL_WHITE));
                break;

            case "on":
                sicp.send(SicpCommands.toBytes(SicpCommands.SicpCommandCode.SICP_COMMAND_SET_LED_CONTROL_ENABLE));
                break;

            case "off":
                sicp.send(SicpCommands.toBytes(SicpCommands.SicpCommandCode.SICP_COMMAND_SET_LED_CONTROL_DISABLE));
                break;

            default:
                throw new Exception("Unknown Command " + mode);
        }
    }

    private void sendPowerCommand(SicpClient sicp, String state) throws Exception {
        switch (state) {
            case "mute":
                sicp.send(SicpCommands.toBytes(SicpCommands.SicpCommandCode.SICP_COMMAND_SET_MUTE_ON));
                break;

            case "unmute":
                sicp.send(SicpCommands.toBytes(SicpCommands.SicpCommandCode.SICP_COMMAND_SET_MUTE_OFF));
                break;

            case "screenon":
                sicp.send(SicpCommands.toBytes(SicpCommands.SicpCommandCode.SICP_COMMAND_SET_POWERSTATE_SCREEN_ON));
                break;

            case "screenoff":
                sicp.send(SicpCommands.toBytes(SicpCommands.SicpCommandCode.SICP_COMMAND_SET_POWERSTATE_SCREEN_OFF));
                break;

            case "backlighton":
                sicp.send(SicpCommands.toBytes(SicpCommands.SicpCommandCode.SICP_COMMAND_SET_BACKLIGHT_ON));
                // Turning the backlight on also unmutes, and turning it off also mutes; each send
                // closes the previous connection first, so only the second packet's reader is
                // still listening.
                sicp.send(SicpCommands.toBytes(SicpCommands.SicpCommandCode.SICP_COMMAND_SET_MUTE_OFF));
                break;

            case "backlightoff":
                sicp.send(SicpCommands.toBytes(SicpCommands.SicpCommandCode.SICP_COMMAND_SET_BACKLIGHT_OFF));
                sicp.send(SicpCommands.toBytes(SicpCommands.SicpCommandCode.SICP_COMMAND_SET_MUTE_ON));
                break;

            default:
                throw new Exception("Unknown Command " + state);
        }
    }

    @Override
    public boolean executeCommand(Command command) throws Exception {
        // Non-TPV devices throw rather than return false.
        if (!AppState.isTpvDevice()) {
            throw new Exception("Not a Philips model");
        }

        SicpClient sicp = new SicpClient();
        // The string is split on a literal bar: "tpv_led|red" gives ["tpv_led", "red"]. A string
        // with no bar has no second element, so cmdParts[1] throws.
        String[] cmdParts = command.commandString.split("\\|");
        try {
            // Matching tpv_led ignores case; any other first part goes to the power handler, so
            // "x|screenoff" turns the screen off.
            if (cmdParts[0].equalsIgnoreCase("tpv_led")) {
                sendLedCommand(sicp, cmdParts[1]);
            } else {
                sendPowerCommand(sicp, cmdParts[1]);
            }

            // Wait for response from sicp
            Thread.sleep(2000);
        } finally {
            // Close the connection, also when a send throws
            sicp.close();
        }

        // Read after close has joined the reader thread, so the flag holds the result of the last
        // response that thread parsed.
        boolean isSuccessful = sicp.hasResponse();
        if (!isSuccessful) {
            Logger.forTag("PhilipsCommand").warn("tpv: %s", sicp.getError());
        }

        return isSuccessful;
    }
}
