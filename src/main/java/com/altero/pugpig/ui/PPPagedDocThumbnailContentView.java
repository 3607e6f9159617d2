/*
 * Paints a horizontal strip of thumbnails for the control it is given. It asks that control for
 * each thumb's width, page separation, page height, image and which thumb is current, and keeps no
 * thumbnail state of its own. setControl must therefore come before drawing, and a redraw shows
 * whatever the control answers at that moment.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Draws the thumbnails of a thumbnail control, a grey card where a page has no snapshot yet, and
 * a frame around the current one.
 */
public class PPPagedDocThumbnailContentView extends View {
    private PPPagedDocThumbnailControl control;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PPPagedDocThumbnailContentView(Context context) {
        super(context);
    }

    public void setControl(PPPagedDocThumbnailControl control) {
        this.control = control;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no control, or a control with no thumbs, nothing is drawn, so the view stays blank
        // until a control is set.
        if (control == null || control.numberOfThumbs() == 0) {
            return;
        }
        float step = control.fullWidth();
        EdgeInsets separation = control.pageSeparation();
        float height = control.pageSize().height - separation.top - separation.bottom;
        for (int thumb = 0; thumb < control.numberOfThumbs(); thumb++) {
            // Thumbs are laid out in the control's coordinates, one fullWidth apart after the left
            // padding, and subtracting this view's left edge moves them into its own. For example,
            // with padding 10, step 80 and getLeft() 100, thumb 2 starts at 10 + 160 - 100 = 70.
            float left = control.leftHorizontalPadding() + thumb * step - getLeft();
            // Thumbs lying wholly outside the view's width are skipped, so only visible ones are
            // drawn.
            if (left + step < 0 || left > getWidth()) {
                continue;
            }
            RectF frame = new RectF(left + separation.left, separation.top, left + step - separation.right, separation.top + height);
            Bitmap image = control.thumbImageForThumbNumber(thumb);
            if (image != null) {
                canvas.drawBitmap(image, null, frame, paint);
            } else {
                // The shared paint's style and colour are set on every use, because the frame pass
                // below leaves it in stroke mode.
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.LTGRAY);
                canvas.drawRect(frame, paint);
            }
            if (thumb == control.thumbNumber()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4);
                paint.setColor(Color.WHITE);
                canvas.drawRect(frame, paint);
            }
        }
    }
}
