/*
 * Holds four float insets in top, left, bottom, right order, compared by value.
 */
package com.altero.pugpig.ui;

public class EdgeInsets {
    public float top;
    public float left;
    public float bottom;
    public float right;

    public EdgeInsets(float top, float left, float bottom, float right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EdgeInsets)) return false;
        EdgeInsets e = (EdgeInsets) o;
        return e.top == top && e.left == left && e.bottom == bottom && e.right == right;
    }

    @Override
    public int hashCode() {
        // Folds each side's float bits in field order with a factor of 31, so insets that are
        // equal give equal hashes.
        return ((Float.floatToIntBits(top) * 31 + Float.floatToIntBits(left)) * 31
                + Float.floatToIntBits(bottom)) * 31 + Float.floatToIntBits(right);
    }
}
