package com.torromex.rupee.model;

/**
 * A 2-D float vector. The arithmetic changes this point and returns it, so calls can be chained.
 */
public class Point {
    public float x;
    public float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Point add(Point point) {
        x += point.x;
        y += point.y;
        return this;
    }

    public Point deduct(Point point) {
        x -= point.x;
        y -= point.y;
        return this;
    }

    public Point multiply(float factor) {
        x *= factor;
        y *= factor;
        return this;
    }

    public Point multiply(long factor) {
        return multiply((float) factor);
    }
}
