package com.altero.pugpig.ui;

/**
 * A frame: an origin and a size, in pixels.
 */
public class Rect {
    public Point origin;
    public Size size;

    public Rect() {
        this(0, 0, 0, 0);
    }

    public Rect(float x, float y, float width, float height) {
        origin = new Point(x, y);
        size = new Size(width, height);
    }
}
