/*
 * Static geometry helpers for views and the Rect, Point and Size types. Some hand frames over to
 * ViewUtils, and others read a frame from a view's left, top, width and height. Points are
 * converted between views through their screen positions, and rectangles are combined using origin
 * and size.
 */
package com.altero.pugpig.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Frame helpers beside ViewUtils.
 */
public class PPViewUtils {
    public static void addSubview(ViewGroup parent, View child, Rect frame, int autoresizingMask) {
        ViewUtils.addSubview(parent, child, frame, autoresizingMask);
    }

    public static void setViewFrame(View view, Rect frame) {
        ViewUtils.setViewFrame(view, frame);
    }

    /**
     * For a view in a LinearLayout: width (-1 to fill), height and weight.
     */
    public static void setViewFrame(View view, float width, float height, float weight) {
        // Width and height are truncated to int. -1 equals MATCH_PARENT and -2 WRAP_CONTENT, and
        // the weight shares out the layout's spare space.
        view.setLayoutParams(new LinearLayout.LayoutParams((int) width, (int) height, weight));
    }

    public static Rect getViewFrame(View view) {
        // The frame is the view's position within its parent plus its size, so its origin ignores
        // any translation set on the view.
        return new Rect(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
    }

    public static void removeFromSuperView(View view) {
        // A detached view, or one whose parent is not a ViewGroup, is left as it is.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * The replacement takes the placeholder's place and layout parameters.
     */
    public static void replaceViewWithParams(View placeholder, View replacement) {
        // Precondition: the placeholder must be attached to a ViewGroup parent.
        ViewGroup parent = (ViewGroup) placeholder.getParent();
        int index = parent.indexOfChild(placeholder);
        ViewGroup.LayoutParams params = placeholder.getLayoutParams();
        // Removing the placeholder first frees its index. The replacement is detached from any old
        // parent because a view that still has a parent cannot be added again.
        parent.removeViewAt(index);
        removeFromSuperView(replacement);
        parent.addView(replacement, index, params);
    }

    /**
     * A point in fromView's content coordinates, in toView's.
     */
    public static Point convertPoint(View toView, Point point, View fromView) {
        // Scroll offsets turn content coordinates into on-screen ones and back. Example: x 50 in a
        // fromView scrolled by 10 at screen x 100, converted into an unscrolled toView at screen x
        // 40, gives 50 - 10 + 100 - 40 = 100.
        int[] from = new int[2], to = new int[2];
        fromView.getLocationOnScreen(from);
        toView.getLocationOnScreen(to);
        return new Point(point.x - fromView.getScrollX() + from[0] - to[0] + toView.getScrollX(),
                point.y - fromView.getScrollY() + from[1] - to[1] + toView.getScrollY());
    }

    public static boolean rectContainsPoint(Rect rect, Point point) {
        // The test is half-open: the left and top edges are inside and the right and bottom edges
        // are not, so a zero-size rect contains nothing.
        return point.x >= rect.origin.x && point.x < rect.origin.x + rect.size.width
                && point.y >= rect.origin.y && point.y < rect.origin.y + rect.size.height;
    }

    /**
     * 1 for landscape, 2 for portrait.
     */
    public static int orientationForSize(Size size) {
        // A square size counts as portrait.
        return size.width > size.height ? 1 : 2;
    }

    public static void setCenter(View view, Point center) {
        Rect frame = getViewFrame(view);
        // Keeps the size and moves the origin so the centre lands on the point; for example, a
        // view 100 wide centred at x 300 starts at 250.
        frame.origin = new Point(center.x - frame.size.width / 2, center.y - frame.size.height / 2);
        setViewFrame(view, frame);
    }

    public static Rect rectUnion(Rect a, Rect b) {
        float left = Math.min(a.origin.x, b.origin.x), top = Math.min(a.origin.y, b.origin.y);
        float right = Math.max(a.origin.x + a.size.width, b.origin.x + b.size.width);
        float bottom = Math.max(a.origin.y + a.size.height, b.origin.y + b.size.height);
        // Returns the smallest rect covering both, even when they don't overlap; for example,
        // (0,0,10,10) and (20,0,10,10) give (0,0,30,10).
        return new Rect(left, top, right - left, bottom - top);
    }
}
