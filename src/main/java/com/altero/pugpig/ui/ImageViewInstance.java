package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * One page of the full-screen image viewer: the image, its caption at the bottom (over the image
 * or below it, as the controller says) and its copyright along the right edge, styled like the
 * controller's labels, with "n / total" at the top when the controller shows the position.
 */
public class ImageViewInstance extends FrameLayout {
    private ImageViewController controller;
    private int numberOfPages;
    private int pageNumber = -1;
    private Bitmap image;
    private final ImageView imageView;
    private Label caption;
    private Label copyright;
    private Label position;

    public ImageViewInstance(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView);
    }

    public ImageViewInstance initWithController(ImageViewController controller, int numberOfPages) {
        this.controller = controller;
        this.numberOfPages = numberOfPages;
        setBackgroundColor(controller.backgroundColor());
        caption = copyOf(controller.captionLabel());
        copyright = copyOf(controller.copyrightLabel());
        position = copyOf(controller.captionLabel());
        position.setBackgroundColor(0);
        position.setGravity(Gravity.CENTER);
        return this;
    }

    private Label copyOf(Label style) {
        Label label = new Label(getContext());
        label.setFont(style.getFont());
        label.setTextColor(style.getTextColors());
        label.setBackground(style.getBackground() == null ? null : style.getBackground().getConstantState().newDrawable());
        label.setShadowLayer(style.getShadowRadius(), style.getShadowDx(), style.getShadowDy(), style.getShadowColor());
        label.setMaxLines(style.getMaxLines());
        label.setEllipsize(style.getEllipsize());
        label.setRotation(style.getRotation());
        label.setEdgeInsets(style.getEdgeInsets());
        addView(label);
        return label;
    }

    public int pageNumber() {
        return pageNumber;
    }

    /**
     * -1 marks the view as showing no page; a real page makes it visible.
     */
    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
        if (pageNumber >= 0) {
            setVisibility(VISIBLE);
            position.setText((pageNumber + 1) + " / " + numberOfPages);
        }
    }

    public void setCaption(String text) {
        caption.setText(text);
        caption.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }

    public void setCopyright(String text) {
        copyright.setText(text);
        copyright.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }

    public void setImage(Bitmap image) {
        this.image = image;
        imageView.setImageBitmap(image);
    }

    public Bitmap image() {
        return image;
    }

    /**
     * Lays the image and labels out for the view's current size.
     */
    public void refresh() {
        int width = getWidth(), height = getHeight();
        Size captionSize = caption.getVisibility() == GONE ? new Size(0, 0)
                : new Size(width, caption.getExpectedHeight(Math.min(3, Math.max(1, caption.getLineCount()))));
        float imageHeight = controller.captionOverlaysImage() ? height : height - captionSize.height;
        ViewUtils.setViewFrame(imageView, new Rect(0, 0, width, imageHeight));
        ViewUtils.setViewFrame(caption, new Rect(0, height - captionSize.height, width, captionSize.height));
        float copyrightHeight = copyright.getExpectedHeight(1);
        // Turned a quarter, the label's width runs down the right edge.
        ViewUtils.setViewFrame(copyright, new Rect(width - imageHeight / 2 - copyrightHeight / 2, imageHeight / 2 - copyrightHeight / 2,
                imageHeight, copyrightHeight));
        position.setVisibility(controller.showsPositionIndicator() && numberOfPages > 1 ? VISIBLE : GONE);
        ViewUtils.setViewFrame(position, new Rect(0, 0, width, position.getExpectedHeight(1)));
        invalidate();
    }
}
