/*
 * Progress bar with a centred, one-line text label drawn over it. The bar fills the layout, and
 * each setter forwards to either the bar or the label.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PPProgressView extends RelativeLayout {
    private ProgressView _progressView;
    private TextView _label;

    public PPProgressView(Context context) {
        super(context);

        init(context);
    }

    public PPProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public PPProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context) {
        _progressView = new ProgressView(context);
        _progressView.setTag(Integer.valueOf(5));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        _progressView.setLayoutParams(layoutParams);
        // The bar is added before the label, so the label is drawn on top of it.
        this.addView(_progressView);

        _label = new TextView(context);
        _label.setBackgroundColor(0x00000000);
        _label.setMaxLines(1);
        // Text longer than the width is cut at the end with an ellipsis, not wrapped.
        _label.setEllipsize(TextUtils.TruncateAt.END);
        _label.setGravity(Gravity.CENTER);
        layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        _label.setLayoutParams(layoutParams);
        this.addView(_label);
    }

    public void setAllCaps(boolean allCaps) {
        _label.setAllCaps(allCaps);
    }

    /**
     * This override sends the color to the bar, not to this layout, so the layout's own background
     * is never set here.
     */
    public void setBackgroundColor (int color) {
        _progressView.setBackgroundColor(color);
    }

    public void setFont (Font font) {
        _label.setTypeface(font.typeface);
        // font.size is taken as raw pixels, so it is not scaled by the user's font-size setting.
        _label.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
    }

    public void setProgress(float value) {
        _progressView.setProgress(value);
    }

    public void setText(String text) {
        _label.setText(text);
    }

    public void setTextColor (int color) {
        _label.setTextColor(color);
    }

    /**
     * Uses a solid rectangle of the given color wrapped in a ClipDrawable. The ClipDrawable shows
     * a left-anchored part of that rectangle, as wide as its level allows.
     */
    public void setTrackImage(int color) {
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
        shapeDrawable.getPaint().setColor(color);
        ClipDrawable clipDrawable = new ClipDrawable(
                shapeDrawable,
                Gravity.LEFT,
                ClipDrawable.HORIZONTAL);
        _progressView.setProgressDrawable(clipDrawable);
    }
}
