/*
 * Scrolls a frame layout by moving its own scroll position, so the content offset is the scroll
 * position and the children move under it. The view takes a touch from its children once the
 * finger passes the touch slop. Moves then drag the offset within the content's extent. On release
 * it either snaps to a page or flings with the finger's speed through the OverScroller, which
 * computeScroll steps frame by frame. Every change of position reaches the delegate as a scroll,
 * and the drag and deceleration callbacks bracket each gesture.
 */
package com.altero.pugpig.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * A view scrolling over content of any number of children placed by frames. The content offset
 * is the view's scroll position; a drag keeps it within the content, and with paging ends on a
 * multiple of the view's width. The delegate hears of drags, deceleration and every scroll.
 */
public class ScrollView extends FrameLayout {
    /**
     * When false, touches go to the children.
     */
    public boolean interceptTouches = true;

    /**
     * May be null; every callback checks for it first.
     */
    private ScrollViewDelegate delegate;
    /**
     * The declared size only; contentExtent widens it to the farthest child.
     */
    private Size contentSize = new Size(0, 0);
    private boolean pagingEnabled;
    /**
     * These are fed every event this view handles, plus the down event seen while intercepting.
     */
    private final ArrayList<GestureDetector> gestureDetectors = new ArrayList<>();
    private final OverScroller scroller;
    private final int touchSlop;
    private VelocityTracker velocityTracker;
    /**
     * lastX and lastY hold the previous touch point for drag deltas; downX and downY hold where
     * the touch began, for the slop test.
     */
    private float lastX, lastY, downX, downY;
    /**
     * Set by the first move this view handles and cleared in endDrag; it decides whether the drag
     * callbacks are sent.
     */
    private boolean dragging;

    public ScrollView(Context context) {
        super(context);
        scroller = new OverScroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDelegate(ScrollViewDelegate delegate) {
        this.delegate = delegate;
    }

    public Point contentOffset() {
        return new Point(getScrollX(), getScrollY());
    }

    public void setContentOffset(Point offset) {
        setContentOffset(offset, false);
    }

    /**
     * An animated move ends with scrollViewDidEndDecelerating.
     */
    public void setContentOffset(Point offset, boolean animated) {
        final int x = Math.round(offset.x), y = Math.round(offset.y);
        if (!animated) {
            scrollTo(x, y);
            return;
        }
        // The animation interpolates linearly from the offset at its start and moves through
        // scrollTo, so the delegate also hears a scroll on each frame. It bypasses the
        // OverScroller, so computeScroll leaves it alone.
        final int startX = getScrollX(), startY = getScrollY();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                scrollTo(Math.round(startX + (x - startX) * f), Math.round(startY + (y - startY) * f));
                // Only the final frame, at value 1, reports the end.
                if (f >= 1f && delegate != null) {
                    delegate.scrollViewDidEndDecelerating(ScrollView.this);
                }
            }
        });
        animator.start();
    }

    public Size contentSize() {
        return contentSize;
    }

    public void setContentSize(Size size) {
        contentSize = size;
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    public int getCurrentPaneIndexX() {
        // Picks the nearest pane by rounding: with a width of 1000, scroll 1499 is pane 1 and 1500
        // is pane 2. A zero width, before layout, gives 0.
        return getWidth() == 0 ? 0 : Math.round((float) getScrollX() / getWidth());
    }

    public void addGestureListener(GestureDetector.OnGestureListener listener) {
        gestureDetectors.add(new GestureDetector(getContext(), listener));
    }

    /**
     * The content reaches as far as the content size or its farthest child, whichever is more.
     */
    private int contentExtent(boolean horizontal) {
        float extent = horizontal ? contentSize.width : contentSize.height;
        // Children are placed by frames, so their right and bottom edges show how far the content
        // really reaches.
        for (int i = 0; i < getChildCount(); i++) {
            extent = Math.max(extent, horizontal ? getChildAt(i).getRight() : getChildAt(i).getBottom());
        }
        return Math.round(extent);
    }

    private int clampX(float x) {
        // Holds the offset between 0 and the extent minus the width: an extent of 3000 and a width
        // of 1000 allow 0 to 2000. When the content is narrower than the view, the bound goes
        // negative and is pinned at 0.
        return Math.round(Math.max(0, Math.min(x, contentExtent(true) - getWidth())));
    }

    private int clampY(float y) {
        return Math.round(Math.max(0, Math.min(y, contentExtent(false) - getHeight())));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // This fires for every scrollTo, whether from a drag, a fling frame, an animation or a
        // direct offset change.
        if (delegate != null) {
            delegate.scrollViewDidScroll(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With interception off, this view neither drags nor stops a running fling.
        if (!interceptTouches) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down event reaches onTouchEvent only if this view takes it, so the gestures
                // are fed here and the start point is recorded for the slop test.
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                feedGestures(event);
                // A touch during a fling or a page snap stops it and takes the gesture at once.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                // The gesture is taken once the finger has moved more than the slop from the down
                // point on either axis.
                return Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        feedGestures(event);
        // The tracker is created on the first event of a gesture and recycled at its end.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    dragging = true;
                    if (delegate != null) delegate.scrollViewWillBeginDragging(this);
                }
                // Moves by the finger's travel since the last event, inverted and then clamped:
                // dragging left 20 pixels raises the offset by 20.
                scrollTo(clampX(getScrollX() + lastX - event.getX()), clampY(getScrollY() + lastY - event.getY()));
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Pixels per second, the unit of the 500 threshold and of the fling.
                velocityTracker.computeCurrentVelocity(1000);
                endDrag((int) velocityTracker.getXVelocity(), (int) velocityTracker.getYVelocity());
                velocityTracker.recycle();
                velocityTracker = null;
                return true;
            default:
                return true;
        }
    }

    private void feedGestures(MotionEvent event) {
        for (GestureDetector detector : gestureDetectors) {
            detector.onTouchEvent(event);
        }
    }

    private void endDrag(int velocityX, int velocityY) {
        boolean wasDragging = dragging;
        dragging = false;
        int maxX = Math.max(0, contentExtent(true) - getWidth());
        int maxY = Math.max(0, contentExtent(false) - getHeight());
        if (pagingEnabled && getWidth() > 0) {
            // A slow release snaps to the nearest page. A fast leftward swipe goes to the page
            // after the one starting left of the view; a fast rightward swipe goes to that page
            // itself. With width 1000 and scroll 1200, slow gives page 1, fast left page 2, fast
            // right page 1.
            int page = Math.round((float) getScrollX() / getWidth());
            if (velocityX < -500) page = getScrollX() / getWidth() + 1;
            else if (velocityX > 500) page = getScrollX() / getWidth();
            // The target is clamped so the last page never snaps past the content's end.
            int targetX = Math.max(0, Math.min(page * getWidth(), maxX));
            scroller.startScroll(getScrollX(), getScrollY(), targetX - getScrollX(), 0, 250);
        } else {
            // Scroll moves opposite to the finger, hence the negated velocities.
            scroller.fling(getScrollX(), getScrollY(), -velocityX, -velocityY, 0, maxX, 0, maxY);
        }
        boolean decelerating = !scroller.isFinished();
        if (wasDragging && delegate != null) {
            // Sent only if this view actually dragged, so a tap that merely stopped a fling gets
            // no drag callbacks.
            delegate.scrollViewDidEndDragging(this, decelerating);
        }
        if (decelerating) {
            if (delegate != null) delegate.scrollViewWillBeginDecelerating(this);
            // Schedules a frame so computeScroll starts stepping the scroller.
            postInvalidateOnAnimation();
        } else if (wasDragging && delegate != null) {
            delegate.scrollViewDidEndDecelerating(this);
        }
    }

    @Override
    public void computeScroll() {
        // Returning early while idle keeps the end callback from repeating.
        if (scroller.isFinished()) {
            return;
        }
        // Each frame moves to the scroller's position and asks for another frame while it runs;
        // once it reports finished, the end of deceleration is sent.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
        if (scroller.isFinished() && delegate != null) {
            delegate.scrollViewDidEndDecelerating(this);
        }
    }
}
