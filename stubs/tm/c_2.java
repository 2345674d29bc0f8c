// Stand-in for the renamed polygon class of an outside polygon library that no registry serves:
// the builder c_3 takes the vertices in order, and a(point) is the even-odd ray test.
package tm;

import java.util.ArrayList;

public class c_2 {
    private final ArrayList<b_2> vertices;

    private c_2(ArrayList<b_2> vertices) {
        this.vertices = vertices;
    }

    // Casts a ray from the point towards +x and counts the edges it crosses: an odd count is inside.
    public boolean a(b_2 point) {
        boolean inside = false;
        int n = vertices.size();
        for (int i = 0, j = n - 1; i < n; j = i++) {
            b_2 vi = vertices.get(i);
            b_2 vj = vertices.get(j);
            if ((vi.y > point.y) != (vj.y > point.y)
                    && point.x < (float) (vj.x - vi.x) * (point.y - vi.y) / (vj.y - vi.y) + vi.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    public static class c_3 {
        private final ArrayList<b_2> vertices = new ArrayList<>();

        // Adds the next vertex.
        public c_3 a(b_2 point) {
            vertices.add(point);
            return this;
        }

        // Builds the polygon of the vertices added so far.
        public c_2 b() {
            return new c_2(new ArrayList<>(vertices));
        }
    }
}
