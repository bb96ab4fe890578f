package app.geometry;

/**
 * A point in the plane: x is the longitude and y the latitude when built from GeoJSON.
 */
public class Vertex {
    public final double x;
    public final double y;

    public Vertex(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return String.format("(%s,%s)", this.x, this.y);
    }
}
