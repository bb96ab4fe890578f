/*
 * Holds a line segment and the slope and intercept of its line, so callers can intersect segments
 * and test whether a point falls within the segment's extent.
 */
package app.geometry;

public class Edge {
    private double slope = Double.NaN;
    private double intercept = Double.NaN;
    private boolean vertical = false;
    private final Vertex start;
    private final Vertex end;

    public Edge(Vertex start, Vertex end) {
        this.start = start;
        this.end = end;
        // Equal x values mark the edge vertical and leave slope and intercept NaN. For
        // (0,0)-(2,4), slope is 4/2 = 2 and intercept is 0.
        if (end.x - start.x != 0.0D) {
            this.slope = (end.y - start.y) / (end.x - start.x);
            this.intercept = start.y - this.slope * start.x;
        } else {
            this.vertical = true;
        }

    }

    public double getSlope() {
        return this.slope;
    }

    public double getIntercept() {
        return this.intercept;
    }

    public Vertex getStart() {
        return this.start;
    }

    /**
     * Checks only the endpoints' bounding box, inclusive; for a point already known to lie on this
     * edge's line, that places it on the segment.
     */
    public boolean containsVertex(Vertex vertex) {
        double maxX = this.start.x > this.end.x ? this.start.x : this.end.x;
        double minX = this.start.x < this.end.x ? this.start.x : this.end.x;
        double maxY = this.start.y > this.end.y ? this.start.y : this.end.y;
        double minY = this.start.y < this.end.y ? this.start.y : this.end.y;
        return vertex.x >= minX && vertex.x <= maxX && vertex.y >= minY && vertex.y <= maxY;
    }

    public boolean isVertical() {
        return this.vertical;
    }

    @Override
    public String toString() {
        return String.format("%s-%s", this.start.toString(), this.end.toString());
    }
}
