package app.vellelio;

import app.diagnostics.Logger;

/**
 * SICP packets: [MsgSize][Control = monitor id][Group][Data0 = command][Data1..N][Checksum], where
 * MsgSize counts every byte and the checksum is the XOR of all the bytes before it. The display
 * answers a set command with a communication control packet whose Data0 is 0x00 and Data1 is ACK
 * (0x06), NACK (0x15) or NAV (0x18), e.g. 06 01 00 00 06 01.
 */
public class SicpCommands {
    private static final byte MONITOR_ID = 0x01;
    private static final byte GROUP_ID = 0x00;

    private static final int COMMUNICATION_CONTROL = 0x00;
    private static final int ACK = 0x06;

    public enum SicpCommandCode {
        SICP_COMMAND_SET_POWERSTATE_SCREEN_OFF(0x18, 0x01),
        SICP_COMMAND_SET_POWERSTATE_SCREEN_ON(0x18, 0x02),
        SICP_COMMAND_SET_MUTE_OFF(0x47, 0x00),
        SICP_COMMAND_SET_MUTE_ON(0x47, 0x01),
        SICP_COMMAND_SET_BACKLIGHT_ON(0x72, 0x00),
        SICP_COMMAND_SET_BACKLIGHT_OFF(0x72, 0x01),
        // LED strip: on/off, then red, green, blue.
        SICP_COMMAND_SET_LED_CONTROL_DISABLE(0xF3, 0x00, 0x00, 0x00, 0x00),
        SICP_COMMAND_SET_LED_CONTROL_ENABLE(0xF3, 0x01, 0xFF, 0xFF, 0xFF),
        SICP_COMMAND_SET_LED_CONTROL_RED(0xF3, 0x01, 0xFF, 0x00, 0x00),
        SICP_COMMAND_SET_LED_CONTROL_GREEN(0xF3, 0x01, 0x00, 0xFF, 0x00),
        SICP_COMMAND_SET_LED_CONTROL_BLUE(0xF3, 0x01, 0x00, 0x00, 0xFF),
        SICP_COMMAND_SET_LED_CONTROL_WHITE(0xF3, 0x01, 0xFF, 0xFF, 0xFF);

        private final int[] data;

        SicpCommandCode(int... data) {
            this.data = data;
        }
    }

    public static byte[] toBytes(SicpCommandCode code) {
        return toBytes(code.data);
    }

    /**
     * Frames the command and its parameters (Data0..N) into a packet.
     */
    public static byte[] toBytes(int... data) {
        byte[] packet = new byte[data.length + 4];
        packet[0] = (byte) packet.length;
        packet[1] = MONITOR_ID;
        packet[2] = GROUP_ID;
        for (int i = 0; i < data.length; i++) {
            packet[3 + i] = (byte) data[i];
        }

        byte checksum = 0;
        for (int i = 0; i < packet.length - 1; i++) {
            checksum ^= packet[i];
        }
        packet[packet.length - 1] = checksum;
        return packet;
    }

    public static void logPacket(byte[] packet) {
        StringBuilder hex = new StringBuilder();
        for (byte b : packet) {
            hex.append(String.format("%02X ", b));
        }
        Logger.forTag("SicpCommands").debug("packet: %s", hex.toString().trim());
    }

    /**
     * True for an ACK, false for a NACK, a NAV or a packet too short to hold a command. Any other
     * packet is the report of a get command, which means the command was taken.
     */
    public static boolean parseResponse(byte[] packet) {
        if (packet.length < 5) {
            return false;
        }

        if (packet[3] == COMMUNICATION_CONTROL) {
            return packet.length >= 6 && packet[4] == ACK;
        }
        return true;
    }
}
