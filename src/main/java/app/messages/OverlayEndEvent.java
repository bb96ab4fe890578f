/*
 * Wraps one public, writable Layout reference given at construction.
 */
package app.messages;

import uk.org.galrivio.player.Layout;

public class OverlayEndEvent {

    public Layout target;

    public OverlayEndEvent(Layout target) {
        this.target = target;
    }
}
