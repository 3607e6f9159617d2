package com.altero.pugpig.products.slideshow;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPBitmapUtils;
import com.altero.pugpig.util.PPLog;

/**
 * Shows one slideshow image loaded from assets at the given sample size.
 */
public class SlideshowItemFragment extends Fragment {
    private String mImagePath;
    private int mImageSampleSize;

    /**
     * Constructor for a Fragment that handles the display of the actual slideshow image.
     */
    public SlideshowItemFragment() {

    }

    /**
     * Store parameters used during the setup of the fragment.
     * @param image The path to the slideshow image.
     * @param sampleSize The size scaling factor required to shrink the image to reduce its memory footprint.
     */
    public void create(String image, int sampleSize) {
        mImagePath = image;
        mImageSampleSize = sampleSize;
    }

    /**
     * Create the View to be associated with this fragment.
     * @param inflater an inflater to inflate child elements of the view tree
     * @param container the parent container
     * @param savedInstanceState any saved state
     * @return the resulting View to show the slideshow image for this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources resources = getResources();
        int slideshow_indicator_margin = (int)resources.getDimension(R.dimen.slideshow_indicator_margin);
        int slideshow_indicator_radius = (int)resources.getDimension(R.dimen.slideshow_indicator_radius);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(slideshow_indicator_radius, slideshow_indicator_radius);
        layoutParams.setMargins(slideshow_indicator_margin, slideshow_indicator_margin, slideshow_indicator_margin, slideshow_indicator_margin);

        ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.slideshow_item, container, false);
        ImageView img = layout.findViewById(R.id.slideshow_image);

        // Without the image view, the layout is returned with no image.
        if (img != null) {
            if (mImagePath != null) {
                PPLog.Log("SlideshowItemFragment: loadScaledAssetBitmap %s (scale %s)", mImagePath, mImageSampleSize);
                // The sample size shrinks the decoded bitmap to cut memory use; for example, 2
                // halves each side.
                Bitmap bitmap = PPBitmapUtils.loadScaledAssetBitmap(mImagePath, mImageSampleSize);
                img.setImageBitmap(bitmap);
            } else {
                // With no path the image is cleared.
                img.setImageDrawable(null);
            }
        }

        return layout;
    }
}
