package app.media;

import android.view.View;

import app.diagnostics.Logger;
import app.vellelio.SicpClient;
import app.vellelio.SicpCommands;

import uk.org.galrivio.xmds.AppState;

/**
 * A widget with no view that switches the display to one of its video inputs while it runs, and
 * back to the player (the display's custom app source) when it stops. The "input" option holds
 * the SICP input source number (13 = HDMI 1, the default).
 */
public class PhilipsVideoInWidget extends MediaWidget {
    public final String videoInTag = "XFA:VideoIn";

    private static final int INPUT_SOURCE_SET = 0xAC;
    private static final int SOURCE_CUSTOM_APP = 0x18;

    /**
     * Sends Input Source Set (no playlist, no source label) on its own thread, since it talks to
     * the display over the network.
     */
    private void switchInput(final int source) {
        new Thread(() -> {
            SicpClient sicp = new SicpClient();
            try {
                sicp.send(SicpCommands.toBytes(INPUT_SOURCE_SET, source, 0x00, 0x00, 0x00));

                // Wait for response from sicp
                Thread.sleep(2000);
            } catch (Exception e) {
                Logger.tag(videoInTag).error("switchInput: %s, source: %s, e: %s", describe(), source, e.getMessage());
            } finally {
                sicp.close();
            }

            if (!sicp.hasResponse()) {
                Logger.tag(videoInTag).warn("switchInput: %s, source: %s, no ACK: %s", describe(), source, sicp.getError());
            }
        }, "VideoIn" + mediaId).start();
    }

    @Override
    public void start(int additionalDelayMs) throws Exception {
        switchInput(options.getInt("input", 0x0D));
        super.start(additionalDelayMs);
    }

    @Override
    public void stop() {
        // Only a widget that was started switches back.
        if (startedAt != null) {
            switchInput(SOURCE_CUSTOM_APP);
        }
        super.stop();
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
        return AppState.isTpvDevice();
    }
}
