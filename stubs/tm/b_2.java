// Stand-in for the renamed point class of an outside polygon library that no registry serves.
package tm;

public class b_2 {
    final int x;
    final int y;

    public b_2(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
