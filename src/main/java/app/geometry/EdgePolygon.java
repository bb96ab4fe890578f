/*
 * Tests whether a point lies inside a polygon by ray casting. The Builder links vertices in order
 * into edges, tracks their bounding box, and on build closes the ring back to the first vertex.
 * containsPoint rejects points outside that box, then counts the edges crossed by a segment
 * running from just outside the box to the point; an odd count means inside.
 */
package app.geometry;

import java.util.ArrayList;
import java.util.List;

public class EdgePolygon {
    private final List<Edge> edges;
    private final Bounds bounds;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts one ten-millionth of the box width left of minX, at minY, so the segment begins
     * outside the polygon and ends at p; for a width of 10 the start is minX - 0.000001.
     */
    private Edge createRay(Vertex p) {
        double xDelta = (this.bounds.maxX - this.bounds.minX) / 1.0E7D;
        Vertex farPoint = new Vertex(this.bounds.minX - xDelta, this.bounds.minY);
        return new Edge(farPoint, p);
    }

    private boolean withinBounds(Vertex p) {
        return p.x < this.bounds.minX ? false : (p.x > this.bounds.maxX ? false : (p.y < this.bounds.minY ? false : !(p.y > this.bounds.maxY)));
    }

    /**
     * Intersects the two lines, then accepts the crossing only if it falls within both segments'
     * extents; two vertical edges, or two with equal slope, never count.
     */
    private boolean intersects(Edge ray, Edge other) {
        Vertex intersection;
        if (ray.isVertical() || other.isVertical()) {
            if (ray.isVertical() && !other.isVertical()) {
                double x = ray.getStart().x;
                double y = other.getSlope() * x + other.getIntercept();
                intersection = new Vertex(x, y);
            } else {
                if (ray.isVertical() || !other.isVertical()) {
                    return false;
                }

                double x = other.getStart().x;
                double y = ray.getSlope() * x + ray.getIntercept();
                intersection = new Vertex(x, y);
            }
        } else {
            if (ray.getSlope() - other.getSlope() == 0.0D) {
                return false;
            }

            // Solves slope1*x + b1 = slope2*x + b2; for ray slope 1, intercept 0 and edge slope
            // -1, intercept 4, x = (4 - 0) / (1 + 1) = 2 and y = 2.
            double x = (other.getIntercept() - ray.getIntercept()) / (ray.getSlope() - other.getSlope());
            double y = other.getSlope() * x + other.getIntercept();
            intersection = new Vertex(x, y);
        }

        return other.containsVertex(intersection) && ray.containsVertex(intersection);
    }

    public boolean containsPoint(Vertex p) {
        if (this.withinBounds(p)) {
            Edge ray = this.createRay(p);
            int intersectCount = 0;

            for(Edge edge : this.edges) {
                if (this.intersects(ray, edge)) {
                    ++intersectCount;
                }
            }

            // One crossing means inside; two mean the segment entered the polygon and left it
            // again.
            return intersectCount % 2 != 0;
        } else {
            return false;
        }
    }

    private EdgePolygon(List<Edge> edges, Bounds bounds) {
        this.edges = edges;
        this.bounds = bounds;
    }

    private static class Bounds {
        public double maxX;
        public double minX;
        public double maxY;
        public double minY;

        private Bounds() {
            this.maxX = this.minX = this.maxY = this.minY = Double.NEGATIVE_INFINITY;
        }
    }

    public static class Builder {
        private List<Vertex> points;
        private List<Edge> edgeList;
        private Bounds bounds;
        private boolean first;
        private boolean closed;

        public Builder() {
            this.points = new ArrayList<>();
            this.edgeList = new ArrayList<>();
            this.bounds = null;
            this.first = true;
            this.closed = false;
        }

        /**
         * The first vertex sets all four sides; later vertices only widen them.
         */
        private void updateBounds(Vertex v) {
            if (this.first) {
                this.bounds = new Bounds();
                this.bounds.minX = this.bounds.maxX = v.x;
                this.bounds.minY = this.bounds.maxY = v.y;
                this.first = false;
            } else {
                if (v.x > this.bounds.maxX) {
                    this.bounds.maxX = v.x;
                } else if (v.x < this.bounds.minX) {
                    this.bounds.minX = v.x;
                }

                if (v.y > this.bounds.maxY) {
                    this.bounds.maxY = v.y;
                } else if (v.y < this.bounds.minY) {
                    this.bounds.minY = v.y;
                }
            }

        }

        private void requireMinPoints() {
            if (this.points.size() < 3) {
                throw new RuntimeException("Polygon must have at least 3 points");
            }
        }

        /**
         * Each point after the first adds an edge from the previous point to it; when closed is
         * set, a new point list starts while the edges already built are kept.
         */
        public Builder addPoint(Vertex v) {
            if (this.closed) {
                this.points = new ArrayList<>();
                this.closed = false;
            }

            this.updateBounds(v);
            this.points.add(v);
            if (this.points.size() > 1) {
                Edge edge = new Edge(this.points.get(this.points.size() - 2), v);
                this.edgeList.add(edge);
            }

            return this;
        }

        /**
         * Needs three or more points. For A, B, C, addPoint made A-B and B-C, and C-A is added
         * here unless closed is set.
         */
        public EdgePolygon build() {
            this.requireMinPoints();
            if (!this.closed) {
                this.edgeList.add(new Edge(this.points.get(this.points.size() - 1), this.points.get(0)));
            }

            return new EdgePolygon(this.edgeList, this.bounds);
        }
    }
}
