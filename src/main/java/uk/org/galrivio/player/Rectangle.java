/*
 * Plain integer rectangle with a top-left corner, a width and a height, offering a size
 * description and a point hit test.
 */
package uk.org.galrivio.player;

public class Rectangle {
    public int top;
    public int left;
    public int width;
    public int height;

    public Rectangle(int top, int left, int width, int height){
        this.top = top;
        this.left = left;
        this.width = width;
        this.height = height;
    }
    public Rectangle(Rectangle region) {
        this.top = region.top;
        this.left = region.left;
        this.width = region.width;
        this.height = region.height;
    }

    /**
     * Gives width x height, then top before left in brackets, e.g. 100x50(10,20).
     */
    public String describe() {
        return String.valueOf(width) + "x" + String.valueOf(height) + "(" + String.valueOf(top) + "," + String.valueOf(left) + ")";
    }

    public int getHeight() {
        return height;
    }

    public boolean contains(float x, float y) {
        // Edges are inclusive: with left 0 and width 100, x = 100 still counts as inside.
        if (!(x < left) && !(x > left + width) && !(y < top) && !(y > top + height)) {
            return true;
        }
        return false;
    }

    public int getWidth() {
        return width;
    }
}
