/*
 * An immutable rectangle of doubles in card-image pixels, with x and y as the top-left corner.
 * ScanItem builds these when it parses its rectangle text, and it writes them back in the same
 * order of x, y, width, height.
 */
package com.fenbetec;

/**
 * Where one scan item's text sits on the card image: the top-left corner and the size, in image
 * pixels. A scan item keeps one of these per piece of recognised text (see ScanItem#getRects()).
 */
public class Rect {

    private final double x;
    private final double y;
    private final double width;
    private final double height;

    public Rect(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}
