package app.messages;

import uk.org.galrivio.player.Layout;

/**
 * The public target stays replaceable after construction.
 */
public class TargetHolder {

    public Layout target;

    public TargetHolder(Layout target) {
        this.target = target;
    }
}
