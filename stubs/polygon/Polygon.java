// Stand-in for the renamed polygon class of an outside polygon library that no registry serves:
// the Builder takes the vertices in order, and contains(point) is the even-odd ray test.
package polygon;

import java.util.ArrayList;

public class Polygon {
    private final ArrayList<Point> vertices;

    private Polygon(ArrayList<Point> vertices) {
        this.vertices = vertices;
    }

    // Casts a ray from the point towards +x and counts the edges it crosses: an odd count is inside.
    public boolean contains(Point point) {
        boolean inside = false;
        int n = vertices.size();
        for (int i = 0, j = n - 1; i < n; j = i++) {
            Point vi = vertices.get(i);
            Point vj = vertices.get(j);
            if ((vi.y > point.y) != (vj.y > point.y)
                    && point.x < (float) (vj.x - vi.x) * (point.y - vi.y) / (vj.y - vi.y) + vi.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    public static class Builder {
        private final ArrayList<Point> vertices = new ArrayList<>();

        // Adds the next vertex.
        public Builder addVertex(Point point) {
            vertices.add(point);
            return this;
        }

        // Builds the polygon of the vertices added so far.
        public Polygon build() {
            return new Polygon(new ArrayList<>(vertices));
        }
    }
}
