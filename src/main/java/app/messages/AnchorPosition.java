/*
 * Pairs an integer position with an anchor string; the one-argument constructor fills the anchor
 * with "top-left".
 */
package app.messages;

public class AnchorPosition {
    private int position;
    private String anchor;

    public AnchorPosition(int position) {
        this(position, "top-left");
    }

    public int getPosition() {
        return position;
    }

    public String getAnchor() {
        return anchor;
    }

    public AnchorPosition(int position, String anchor) {
        this.position = position;
        this.anchor = anchor;
    }
}
