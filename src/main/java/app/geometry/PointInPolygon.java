/*
 * Converts a GeoJSON point and each ring of a polygon into vertices, with longitude as x and
 * latitude as y, and returns true as soon as any single ring, tested on its own, contains the
 * point.
 */
package app.geometry;

import com.cocoahero.android.geojson.Point;
import com.cocoahero.android.geojson.Polygon;
import com.cocoahero.android.geojson.Position;
import com.cocoahero.android.geojson.Ring;

public class PointInPolygon {
    public static boolean isPointInPolygon(Point point, Polygon polygon) {
        Vertex p = new Vertex(point.getPosition().getLongitude(), point.getPosition().getLatitude());

        for(Ring r : polygon.getRings()) {
            EdgePolygon.Builder polyBuilder = EdgePolygon.builder();

            for(Position position : r.getPositions()) {
                Vertex v = new Vertex(position.getLongitude(), position.getLatitude());
                polyBuilder.addPoint(v);
            }

            // Throws if a ring has fewer than three positions.
            EdgePolygon poly = polyBuilder.build();
            if (poly.containsPoint(p)) {
                return true;
            }
        }

        return false;
    }
}
