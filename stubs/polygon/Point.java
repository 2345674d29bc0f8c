// Stand-in for the renamed point class of an outside polygon library that no registry serves.
package polygon;

public class Point {
    final int x;
    final int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
