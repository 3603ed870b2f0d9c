/*
 * A mutable integer coordinate pair with an exact-match test.
 */
package fm.wars.gomoku;

public class Point {

    public int x;
    public int y;

    public Point(int xc, int yc) {
        setPosition(xc, yc);
    }

    public boolean matches(int xm, int ym) {
        return x == xm && y == ym;
    }

    public void setPosition(int xc, int yc) {
        x = xc;
        y = yc;
    }
}
