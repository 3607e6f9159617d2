/*
 * Displays one promo image inside a RelativeLayout and carries the promo's metadata, which
 * PromoSlotsManager fills in through the setters and the package-visible filterKeys field.
 * Whenever a layout pass finds a size different from the one last handled, the view picks one URL
 * from the index-aligned imageUrls and imageDimensions lists and asks the shared manager for its
 * bytes. A progress view stays visible until a bitmap decodes, and a failed fetch schedules
 * updateImage again after a growing delay, up to two times. Both lists must be set before the
 * first non-zero layout, since selection reads them directly.
 */
package com.altero.pugpig.promoslots;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.RunnableWith;

import java.net.URL;
import java.util.ArrayList;

public class PromoSlot extends RelativeLayout {

    /**
     * Size handled by the last image load; starting at 0x0 means a layout that leaves the view at
     * zero size never triggers a load.
     */
    private final Size lastLayoutSize = new Size(0, 0);
    private final Size tempLayoutSize = new Size(0, 0);
    private PromoSlotTypes type;
    private int spacing;
    private ArrayList<URL> imageUrls;
    private ArrayList<Size> imageDimensions;
    private int layoutWidth;
    private int layoutHeight;
    private URL link;
    private String identifier;
    private String placement;
    /**
     * Package-visible so the manager can assign it directly; null makes
     * shouldShowFilteredPromoForDocument reject the slot.
     */
    ArrayList<String> filterKeys;
    private ImageView.ScaleType imageScaleType;
    private ImageView imageView;
    private View activityIndicator;
    private android.view.View.OnClickListener onClickListener = null;
    /**
     * Counts failed fetches over the slot's whole life; updateImage stops rescheduling after the
     * third failure.
     */
    private int imageDownloadAttempts = 0;

    // Picks the image whose dominant dimension best fits the current view size
    private URL URLForSize() {

        Size bestSoFar = new Size(0,0);
        for (int i = 0; i < imageDimensions.size(); i++) {
            Size size = imageDimensions.get(i);
            float sizeExcess;
            float bestExcess;

            if (size.width > size.height) {
                sizeExcess = size.width - 1.0f * getWidth();
                bestExcess = bestSoFar.width - 1.0f * getWidth();
            } else {
                sizeExcess = size.height - 1.0f * getHeight();
                bestExcess = bestSoFar.height - 1.0f * getHeight();
            }

            // A candidate wins if the best so far is smaller than the view and the candidate is
            // larger, or if it is closer to the view size without dropping from larger to smaller.
            // Example, view 300x200: 200x100 wins (excess -100 vs -300), then 400x200 wins (+100
            // vs -100), then 350x600, measured by height, has excess 400 vs the best's 0 and
            // loses, so 400x200 is chosen.
            if ((bestExcess < 0 && sizeExcess > 0) ||
                    (Math.abs(bestExcess) > Math.abs(sizeExcess)) && (!(bestExcess > 0) || !(sizeExcess < 0))) {
                bestSoFar = size;
            }
        }

        // If the best is not found in the list, or its index has no matching URL, the first URL is
        // used.
        int index = imageDimensions.indexOf(bestSoFar);
        if (index >= 0 && index < imageUrls.size()) {
            return imageUrls.get(index);
        } else {
            return imageUrls.get(0);
        }
    }

    /**
     * The inflated layout must contain promoImage and promoProgress; the scale type is set after
     * imageView is found so it reaches the ImageView.
     */
    private void init(Context context) {
        inflate(context, R.layout.promo_slot, this);
        imageView = findViewById(R.id.promoImage);
        setImageScaleType(ImageView.ScaleType.FIT_CENTER);
        activityIndicator = findViewById(R.id.promoProgress);
        activityIndicator.setVisibility(GONE);
    }

    // UI
    private void layoutSubviews() {
        updateImage();
    }

    private void updateImage() {

        activityIndicator.setVisibility(VISIBLE);
        final URL url = URLForSize();
        if (url == null) return;

        PromoSlotsManager.sharedInstance().fetchDataForURL(url, new RunnableWith<byte[]>() {
            @Override
            public void run(byte[] data) {
                if (data != null) {
                    Bitmap image = BitmapUtils.decodeByteArray(data);
                    if (image != null) {
                        imageView.setImageBitmap(image);
                        imageView.animate().alpha(1.0f).setDuration(300);
                        activityIndicator.setVisibility(GONE);
                    }
                } else {
                    // Retries after delays of 20 and then 40 (20 times the attempt count); data
                    // that arrives but fails to decode is not retried.
                    imageDownloadAttempts += 1;
                    if (imageDownloadAttempts <= 2) {
                        // Passes updateImage by its name as a string, so the two must stay in
                        // step.
                        Dispatch.performSelectorAfterDelay(PromoSlot.this, "updateImage", null, 20 * imageDownloadAttempts);
                    }
                }
            }
        });
    }

    public PromoSlot(Context context) {
        super(context);
        init(context);
    }

    public PromoSlot(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PromoSlot(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Makes a new view with the same metadata; the filterKeys, imageUrls and imageDimensions lists
     * are shared, not duplicated, and the scale type and download counter start fresh from init.
     */
    public PromoSlot copy() {
        PromoSlot copy = new PromoSlot(this.getContext());
        copy.identifier = identifier;
        copy.placement = placement;
        copy.filterKeys = filterKeys;
        copy.type = type;
        copy.spacing = spacing;
        copy.imageUrls = imageUrls;
        copy.imageDimensions = imageDimensions;
        copy.layoutWidth = layoutWidth;
        copy.layoutHeight = layoutHeight;
        copy.link = link;
        // Reuses the stored listener; a listener set by the manager still reports the original
        // slot, not this copy.
        copy.setOnClickListener(onClickListener);

        return copy;
    }

    public ArrayList<String> filterKeys() {
        return filterKeys;
    }

    public String identifier() {
        return identifier;
    }

    public ArrayList<URL> imageUrls() {
        return imageUrls;
    }

    public int layoutHeight() {
        return layoutHeight;
    }

    public int layoutWidth() {
        return layoutWidth;
    }

    public URL link() {
        return link;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        tempLayoutSize.width = getWidth();
        tempLayoutSize.height = getHeight();

        // Only a real size change reloads the image, so relayouts at the same size cost no fetch;
        // the new size is recorded after the load starts.
        if (!lastLayoutSize.equals(tempLayoutSize)) {
            layoutSubviews();
            lastLayoutSize.width = tempLayoutSize.width;
            lastLayoutSize.height = tempLayoutSize.height;
        }
    }

    public String placement() {
        return placement;
    }

    /**
     * Scales by the first dimension's aspect ratio: with 600x300 and width 320 the result is 160.
     */
    public float promoHeightForWidth(float width) {
        Size dims = imageDimensions.get(0);
        return (width * dims.height) / dims.width;
    }

    /**
     * Inverse of promoHeightForWidth: with 600x300 and height 150 the result is 300.
     */
    public float promoWidthForHeight(float height) {
        Size dims = imageDimensions.get(0);
        return (height * dims.width) / dims.height;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setImageDimensions(ArrayList<Size> imageDimensions) {
        this.imageDimensions = imageDimensions;
    }

    public void setImageScaleType(ImageView.ScaleType imageScaleType) {
        // The field starts null, so the first call from init always applies the type.
        if (this.imageScaleType != imageScaleType) {
            this.imageScaleType = imageScaleType;

            if (imageView != null) {
                imageView.setScaleType(imageScaleType);
            }
        }
    }

    public void setImageUrls(ArrayList<URL> imageUrls) {
        this.imageUrls = imageUrls;
    }

    public void setLayoutHeight(int layoutHeight) {
        this.layoutHeight = layoutHeight;
    }

    public void setLayoutWidth(int layoutWidth) {
        this.layoutWidth = layoutWidth;
    }

    public void setLink(URL link) {
        this.link = link;
    }

    @Override
    public void setOnClickListener(android.view.View.OnClickListener onClickListener) {
        // Stored so copy() can attach the same listener.
        this.onClickListener = onClickListener;
        super.setOnClickListener(onClickListener);
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public void setType(PromoSlotTypes type) {
        this.type = type;
    }

    public int spacing() {
        return spacing;
    }

    public PromoSlotTypes type() {
        return type;
    }
}
