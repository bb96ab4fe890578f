/*
 * Wraps one public, writable Layout reference given at construction.
 */
package app.messages;

import uk.org.galrivio.player.Layout;

public class OverlayStartEvent {

    public Layout target;

    public OverlayStartEvent(Layout target) {
        this.target = target;
    }
}
