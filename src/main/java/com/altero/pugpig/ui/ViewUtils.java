/*
 * Places views at a rectangle by turning it into layout parameters for whatever kind of parent
 * holds them, then measuring and laying the view out at that rectangle straight away. applyFrame
 * rounds the rectangle and builds absolute parameters for an AbsoluteLayout parent, or margin
 * parameters otherwise. For margin parameters, the autoresizing mask turns a size into
 * MATCH_PARENT and pins the view to an edge or the centre through margins, gravity or
 * RelativeLayout rules. The parameters are replaced only when they differ, which avoids an extra
 * layout request.
 */
package com.altero.pugpig.ui;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;

/**
 * Frames for views: a frame is applied to the layout parameters and laid out at once, so it can
 * be read back straight away. Autoresizing masks: 1 flexible left margin, 2 flexible width,
 * 4 flexible right margin, 8 flexible top margin, 16 flexible height, 32 flexible bottom margin.
 */
public class ViewUtils {
    public static void setViewFrame(View view, Rect frame) {
        // Mask 0 gives a fixed size at a fixed top-left offset.
        applyFrame(view, frame, 0);
    }

    public static void addSubview(ViewGroup parent, View child, Rect frame) {
        addSubview(parent, child, frame, 0);
    }

    public static void addSubview(ViewGroup parent, View child, Rect frame, int autoresizingMask) {
        // The child is added first because applyFrame reads its parent to choose the parameter
        // type and to get the parent's size.
        parent.addView(child);
        applyFrame(child, frame, autoresizingMask);
    }

    public static int getBackgroundColor(View view) {
        Drawable background = view.getBackground();
        // Only a plain colour background has a colour. Any other drawable, or none, gives 0.
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }

    public static float screenDensity() {
        return Application.context().getResources().getDisplayMetrics().density;
    }

    static void applyFrame(View view, Rect frame, int mask) {
        // Math.round rounds halves up, so an origin of 10.5 becomes 11.
        int x = Math.round(frame.origin.x), y = Math.round(frame.origin.y);
        int w = Math.round(frame.size.width), h = Math.round(frame.size.height);
        ViewParent parent = view.getParent();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        ViewGroup.LayoutParams updated;
        if (parent instanceof AbsoluteLayout) {
            updated = new AbsoluteLayout.LayoutParams(w, h, x, y);
        } else {
            ViewGroup.MarginLayoutParams margins = marginParams(parent, params);
            // A parent that is not yet laid out, or is not a View, reports 0, which switches off
            // the flexible right and bottom margins below.
            int parentWidth = parent instanceof View ? ((View) parent).getWidth() : 0;
            int parentHeight = parent instanceof View ? ((View) parent).getHeight() : 0;
            boolean flexibleWidth = (mask & 2) != 0, flexibleHeight = (mask & 16) != 0;
            margins.width = flexibleWidth ? ViewGroup.LayoutParams.MATCH_PARENT : w;
            margins.height = flexibleHeight ? ViewGroup.LayoutParams.MATCH_PARENT : h;
            // With a parent 320 wide, x 10, w 100 and a flexible width, the width becomes
            // MATCH_PARENT with a left margin of 10 and a right margin of 320 - 10 - 100 = 210.
            // The view spans 100 and grows with the parent.
            margins.setMargins(x, y, flexibleWidth && parentWidth > 0 ? parentWidth - x - w : 0,
                    flexibleHeight && parentHeight > 0 ? parentHeight - y - h : 0);
            // The gaps may be negative when the frame overruns the parent; anchor clamps them.
            anchor(margins, mask, parentWidth - x - w, parentHeight - y - h);
            updated = margins;
        }
        // Setting layout parameters requests a layout, so identical ones are not set again.
        if (!sameParams(params, updated)) {
            view.setLayoutParams(updated);
        }
        // Measured and laid out exactly at the frame now, so its size and position can be read
        // back at once. The parent's next layout pass places it again from the parameters.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(x, y, x + w, y + h);
    }

    private static ViewGroup.MarginLayoutParams marginParams(ViewParent parent, ViewGroup.LayoutParams params) {
        if (parent instanceof FrameLayout) {
            // Copies keep the view's other settings, such as a weight or existing rules, and leave
            // the current parameters untouched for the comparison in sameParams.
            return params instanceof FrameLayout.LayoutParams ? new FrameLayout.LayoutParams((FrameLayout.LayoutParams) params)
                    : new FrameLayout.LayoutParams(0, 0, Gravity.TOP | Gravity.START);
        }
        if (parent instanceof RelativeLayout) {
            return params instanceof RelativeLayout.LayoutParams ? new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) params)
                    : new RelativeLayout.LayoutParams(0, 0);
        }
        if (parent instanceof LinearLayout) {
            return params instanceof LinearLayout.LayoutParams ? new LinearLayout.LayoutParams((LinearLayout.LayoutParams) params)
                    : new LinearLayout.LayoutParams(0, 0);
        }
        return params instanceof ViewGroup.MarginLayoutParams ? new ViewGroup.MarginLayoutParams((ViewGroup.MarginLayoutParams) params)
                : new ViewGroup.MarginLayoutParams(0, 0);
    }

    /**
     * A fixed right or bottom margin with a flexible left or top one keeps the view at that edge;
     * flexible margins on both sides centre it.
     */
    private static void anchor(ViewGroup.MarginLayoutParams params, int mask, int rightGap, int bottomGap) {
        // Only the left margin flexible (mask 1 without 4) pins the view to the right. For
        // example, mask 1 gives the gap after the frame as the right margin, a left margin of 0
        // and END gravity.
        boolean right = (mask & 1) != 0 && (mask & 4) == 0;
        // Bits 1 and 4 together (5) centre horizontally. Bits 8 and 32 together (40) centre
        // vertically.
        boolean centreX = (mask & 5) == 5;
        boolean bottom = (mask & 8) != 0 && (mask & 32) == 0;
        boolean centreY = (mask & 40) == 40;
        // A frame that overruns the parent gives a negative gap, which is kept at 0.
        if (right) params.rightMargin = Math.max(0, rightGap);
        if (bottom) params.bottomMargin = Math.max(0, bottomGap);
        if (right || bottom || centreX || centreY) {
            // A leftover left or top margin would push a right-anchored, bottom-anchored or
            // centred view away from its place.
            if (right || centreX) params.leftMargin = 0;
            if (bottom || centreY) params.topMargin = 0;
        }
        int horizontal = right ? Gravity.END : centreX ? Gravity.CENTER_HORIZONTAL : Gravity.START;
        int vertical = bottom ? Gravity.BOTTOM : centreY ? Gravity.CENTER_VERTICAL : Gravity.TOP;
        // Only FrameLayout and RelativeLayout parameters carry the anchoring. LinearLayout and
        // plain margin parameters keep just the margins.
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = horizontal | vertical;
        } else if (params instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams relative = (RelativeLayout.LayoutParams) params;
            // Passing 0 removes a rule left from an earlier frame, since the parameters may be
            // copies of the old ones.
            relative.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, right ? RelativeLayout.TRUE : 0);
            relative.addRule(RelativeLayout.CENTER_HORIZONTAL, centreX ? RelativeLayout.TRUE : 0);
            relative.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, bottom ? RelativeLayout.TRUE : 0);
            relative.addRule(RelativeLayout.CENTER_VERTICAL, centreY ? RelativeLayout.TRUE : 0);
        }
    }

    private static boolean sameParams(ViewGroup.LayoutParams a, ViewGroup.LayoutParams b) {
        // A view with no parameters yet always counts as different, so its first frame is always
        // set.
        if (a == null || a.getClass() != b.getClass() || a.width != b.width || a.height != b.height) {
            return false;
        }
        if (a instanceof AbsoluteLayout.LayoutParams) {
            AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) a, q = (AbsoluteLayout.LayoutParams) b;
            return p.x == q.x && p.y == q.y;
        }
        if (!(a instanceof ViewGroup.MarginLayoutParams)) {
            return true;
        }
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) a, q = (ViewGroup.MarginLayoutParams) b;
        boolean same = p.leftMargin == q.leftMargin && p.topMargin == q.topMargin
                && p.rightMargin == q.rightMargin && p.bottomMargin == q.bottomMargin;
        if (a instanceof FrameLayout.LayoutParams) {
            return same && ((FrameLayout.LayoutParams) a).gravity == ((FrameLayout.LayoutParams) b).gravity;
        }
        if (a instanceof RelativeLayout.LayoutParams) {
            return same && java.util.Arrays.equals(((RelativeLayout.LayoutParams) a).getRules(), ((RelativeLayout.LayoutParams) b).getRules());
        }
        return same;
    }
}
