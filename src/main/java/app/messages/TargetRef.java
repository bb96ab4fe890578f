package app.messages;

import uk.org.galrivio.player.Layout;

/**
 * The public target stays replaceable after construction.
 */
public class TargetRef {

    public Layout target;

    public TargetRef(Layout target) {
        this.target = target;
    }
}
