package com.altero.pugpig.products.slideshow;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.PPBitmapUtils;
import com.altero.pugpig.util.PPLog;

/**
 * Full-screen pager over the "Help" asset images, with a dot indicator and a close button.
 */
public class SlideshowFragment extends Fragment implements ViewPager.OnPageChangeListener {

    private ViewPager mPager;       /* The pager widget, which shows the slides and allows swiping horizontally between them.*/
    private LinearLayout progressContainer;

    private Size maxImageSize = null;
    private int indicatorIconDimension = 0;
    private int indicatorIconColor = 0xffffffff;
    private int selectedIndicatorIconColor = 0xff000000;
    private int indicatorIconBorderColor = 0xff000000;
    private int selectedIndicatorIconBorderColor = 0xff000000;

    private final View.OnClickListener mCloseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closing finishes the whole host activity, not just this fragment.
            getActivity().finish();
        }
    };


    /**
     * The SaveStateListener that receives the current position when the fragment is paused
     */
    private SaveStateListener mCallback;

    /**
     * Scale factor to use when sampling the bitmap asset used in the slideshow.
     */
    private int imageSampleSize;

    public SlideshowFragment() {
        imageSampleSize = 0;
    }

    /**
     * Create a Drawable that is in the form of a circle (to use for the slide page indicator).
     * @param primaryColor the fill color of the shape
     * @param secondaryColor the border color of the shape
     * @return the Drawable
     */
    private GradientDrawable createCircle(int primaryColor, int secondaryColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setStroke(2, secondaryColor);
        shape.setColor(primaryColor);
        return shape;
    }

    /**
     * Using the properties of the bitmap asset used in the slideshow, calculate the compression scale for the asset (to minimise memory required to
     * store it).
     */
    private void setImageSampleSize() {
        // All slides share the scale measured from the first image, so they are expected to have
        // similar dimensions. With no image no downsampling is done.
        if (SlideshowActivity.assetImages().length > 0) {	// Use the properties of the first slide image to determine the scale for all
            float dpScale = Math.max(PPTheme.currentTheme().displayDensity(), 1);
            String imagePath = SlideshowActivity.assetImages()[0];
            // The target size is in density-independent units. For example, 1080x1920 px at
            // density 3 asks for about 360x640. Density is floored at 1 so low-density screens
            // never enlarge the target.
            imageSampleSize = PPBitmapUtils.optimalAssetInSampleSize(imagePath, (int)(maxImageSize.width/dpScale), (int)(maxImageSize.height/dpScale));
            PPLog.Log("SlideshowFragment: setImageSampleSize %s -> scale %s (max required: %s x %s ; dp scale: %s)",
                    imagePath, imageSampleSize, (int)maxImageSize.width, (int)maxImageSize.height, dpScale);
        } else {
            imageSampleSize = 1;
        }
    }

    /**
     * Set up the layout parameters for the View displaying the images (from resources and the device properties).
     * @param isTablet whether the device is a tablet
     * @return the layout parameters
     */
    private FrameLayout.LayoutParams setLayoutParameters(boolean isTablet) {
        FrameLayout.LayoutParams layoutParams;
        int marginWidth = getResources().getDimensionPixelSize(R.dimen.slideshow_margin_width);
        int marginHeight = getResources().getDimensionPixelSize(R.dimen.slideshow_margin_height);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Starts from the full display size in pixels. Tablets then subtract the margins.
        maxImageSize = new Size(size.x, size.y);

        if (!isTablet) {
        	// Smaller screens wrap the pager to its content
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            // Specifies size of the slide holder element
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape the width loses marginHeight and the height loses marginWidth. This
                // is the reverse of portrait.
                maxImageSize = new Size(maxImageSize.width - marginHeight, maxImageSize.height - marginWidth);
                layoutParams = new FrameLayout.LayoutParams((int)maxImageSize.width, (int)(maxImageSize.height));
            } else {
                maxImageSize = new Size(maxImageSize.width - marginWidth, maxImageSize.height - marginHeight);
                layoutParams = new FrameLayout.LayoutParams((int)maxImageSize.width, (int)(maxImageSize.height));
            }
        }

        // Must run after maxImageSize is set, because the sample size is derived from it.
        setImageSampleSize();

        return layoutParams;
    }

    /**
     * Update the page indicator element to show the position in the slideshow.
     * @param step the highlighted position
     */
    private void updatePageIndicator(int step) {
        // The dots are rebuilt on each page change, one per asset image, and only the dot at step
        // is highlighted.
        progressContainer.removeAllViews();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(indicatorIconDimension, indicatorIconDimension);
        // Each side gets a fifth of the dot size; for example, a 10 px dot has 2 px margins.
        layoutParams.leftMargin = indicatorIconDimension/5;
        layoutParams.rightMargin = indicatorIconDimension/5;

        for (int i = 0 ; i < SlideshowActivity.assetImages().length ; i++) {
            View child = new View(getContext());
            child.setLayoutParams (layoutParams);

            if (i==step) {
                DeprecatedUtils.setBackground(child, createCircle(selectedIndicatorIconColor, selectedIndicatorIconBorderColor));
            } else {
                DeprecatedUtils.setBackground(child, createCircle(indicatorIconColor, indicatorIconBorderColor));
            }
            progressContainer.addView(child);
        }
    }


    /**
     * The PagerAdapter needed by the ViewPager view to get the slides to show (images) and the number of pages to access.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return SlideshowActivity.assetImages().length;
        }

        @Override
        public Fragment getItem(int position) {
            SlideshowItemFragment imageItem = new SlideshowItemFragment();
            // Uses the sample size current when the item is created. The layout parameters are set
            // before the adapter, so the value is ready for the first pages.
            imageItem.create(SlideshowActivity.assetImages()[position], imageSampleSize);
            return (Fragment) imageItem;
        }

    }

    /**
     * Call on the fragment attach event to store the context as the SaveStateListener.
     * @param context the fragment's context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement SaveStateListener, or attaching fails.
            mCallback = (SaveStateListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement SaveStateListener");
        }
    }

    /**
     * Interface by which the fragment's activity can save the current position (slide to display) of the slideshow when the fragment
     * is paused (e.g. pushed into the background).
     */
    public interface SaveStateListener {
        void saveCurrentPosition(int position);
    }

    /**
     * Create the parent view for the fragment and its child elements.
     * @param inflater an inflater to inflate child elements of the view tree
     * @param container the parent ViewGroup
     * @param savedInstanceState any saved state
     * @return the fragment's view tree
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int savedPosition = 0;

        if (getArguments() != null) {
            // The activity passes its saved state as arguments, so this restores the slide shown
            // before recreation.
            savedPosition = getArguments().getInt(SlideshowActivity.SAVE_POSITION, 0);
        }

        PPTheme theme = PPTheme.currentTheme();
        View layout = inflater.inflate(R.layout.slideshow, container, false);

        PPTheme.setMaterialBackgroundColor(layout,theme.colorForKey("Help.BackgroundColor",Color.WHITE));
        indicatorIconDimension = (int)theme.scaleToDisplayDensity(10);
        indicatorIconColor = theme.colorForKey("Help.Indicator.Icon.Color",Color.WHITE);
        indicatorIconBorderColor = theme.colorForKey("Help.Indicator.Icon.BorderColor",Color.BLACK);
        selectedIndicatorIconColor = theme.colorForKey("Help.Indicator.SelectedIcon.Color",Color.BLACK);
        selectedIndicatorIconBorderColor = theme.colorForKey("Help.Indicator.SelectedIcon.BorderColor",Color.BLACK);

        progressContainer = layout.findViewById(R.id.page_indicator);

        ImageView closeBtn = layout.findViewById(R.id.slideshow_close);
        PPTheme.setIconForegroundColor(closeBtn, theme.colorForKey("Help.IconColor", Color.BLACK));
        closeBtn.setOnClickListener(mCloseListener);
        mPager = layout.findViewById(R.id.pager);
        // Must precede setAdapter, because it computes the sample size the adapter hands to each
        // slide.
        mPager.setLayoutParams(setLayoutParameters(PPTheme.isTablet()));
        mPager.setAdapter(new ScreenSlidePagerAdapter(getChildFragmentManager()));
        mPager.addOnPageChangeListener(this);

        // Set the slide used on creation - this will be the slide previously displayed when the slideshow
        // was last shown (e.g. before the display orientation changed).
        mPager.setCurrentItem(savedPosition);
        // Called directly so the indicator and analytics are set even when the pager reports no
        // page change, as with slide 0.
        onPageSelected(savedPosition);

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mPager != null) {
            // Detached so the destroyed view's pager stops calling back into this fragment.
            mPager.removeOnPageChangeListener(this);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
    }

    @Override
    public void onPageSelected(int position) {
        updatePageIndicator(position);
        KGAnalyticsManager.sharedInstance().setScreenSlideshow(position); 
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Call on the fragment pause event to save the current position (slide) of the slideshow for later use (e.g. when the display orientation has changed).
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Reports the slide on every pause. The activity saves it and hands it back after
        // recreation.
        mCallback.saveCurrentPosition(mPager.getCurrentItem());
    }
}
