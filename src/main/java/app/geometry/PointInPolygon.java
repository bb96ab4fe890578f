package app.geometry;

import com.cocoahero.android.geojson.Point;
import com.cocoahero.android.geojson.Polygon;
import com.cocoahero.android.geojson.Position;
import com.cocoahero.android.geojson.Ring;

public class PointInPolygon {
    public static boolean isPointInPolygon(Point point, Polygon polygon) {
        Vertex p = new Vertex(point.f().c(), point.f().e());

        // Each ring is tested as a polygon of its own, so a point inside any ring counts as
        // inside, and no ring is subtracted as a hole.
        for(Ring r : polygon.f()) {
            EdgePolygon.Builder polyBuilder = EdgePolygon.builder();

            for(Position position : r.a()) {
                Vertex v = new Vertex(position.c(), position.e());
                polyBuilder.addPoint(v);
            }

            EdgePolygon poly = polyBuilder.build();
            if (poly.containsPoint(p)) {
                return true;
            }
        }

        return false;
    }
}
