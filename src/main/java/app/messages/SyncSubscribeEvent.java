/*
 * Carries a visible flag fixed at construction and read with getVisible.
 */
package app.messages;

public class SyncSubscribeEvent {
    private boolean visible;

    public SyncSubscribeEvent(boolean visible) {
        this.visible = visible;
    }

    public boolean getVisible() {
        return visible;
    }
}
