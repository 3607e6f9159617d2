/*
 * A mutable pair of float coordinates compared by value, used for view positions and scroll
 * offsets.
 */
package com.altero.pugpig.ui;

public class Point {
	public float x;
	public float y;

	public Point() {
		x=0; y=0;
	}
	public Point(Point src) {
		x = src.x;
		y = src.y;
	}
	public Point(float x, float y) {
		this.x=x;
		this.y=y;
	}
	public Point(int x, int y) {
		this.x=x;
		this.y=y;
	}
	
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Point)) return false;
        Point p = (Point) o;
        return p.x == x && p.y == y;
    }

    @Override
    public int hashCode() {
        // Zero coordinates hash as 0, so 0.0f and -0.0f, which equals treats as the same, also
        // hash alike.
        return (x != 0 ? Float.floatToIntBits(x) : 0) * 31 + (y != 0 ? Float.floatToIntBits(y) : 0);
    }

}
