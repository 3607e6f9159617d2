/*
 * Hosts a SlideshowFragment in the container view and lists the slide images from the "Help" asset
 * folder into a static cache on first use. The fragment reports its current slide through
 * saveCurrentPosition, and the activity writes that value to its saved state. The saved bundle
 * becomes the new fragment's arguments, so the restored slideshow reopens on the same slide.
 */
package com.altero.pugpig.products.slideshow;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.StringUtils;

public class SlideshowActivity extends FragmentActivity implements SlideshowFragment.SaveStateListener {

    /**
     * The same key is used to write the position here and to read it from the fragment's
     * arguments.
     */
    final static String SAVE_POSITION = "current_position";

    private int mCurrentPosition;
    /**
     * This is filled once and shared by every instance for the life of the process.
     */
    private static String[] mImages = null;

    public static String[] assetImages() {
        if (mImages == null) {
            try {
                String assetFolder = "Help";
                // Each listed name is relative to the folder, so the loop below prefixes it with
                // "Help/".
                mImages = Application.assets().list(assetFolder);
                String hintPrefix = assetFolder + "/";

                for (int i = 0; i < mImages.length ; i++){
                    mImages[i] = StringUtils.stringByAppendingPathComponent(hintPrefix,mImages[i]);
                }
            }
            catch (Exception e) {
                // Any failure caches an empty array, giving a slideshow with no pages that is not
                // retried.
                mImages = new String[0];
            }
        }

        return mImages;
    }

    private void instantiateFragment(Bundle savedInstanceState) {
        FragmentManager manager = this.getSupportFragmentManager();

        SlideshowFragment fragment = new SlideshowFragment();
        // On first launch this is null, so the fragment starts at slide 0.
        fragment.setArguments(savedInstanceState);

        FragmentTransaction ft = manager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.containerView, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slideshowview);

        instantiateFragment(savedInstanceState);

        PPTheme.currentTheme().setOrientation(this, "Splash.LockOrientation");
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Holds the last position the fragment reported, or 0 if it never reported one.
        savedInstanceState.putInt(SAVE_POSITION, mCurrentPosition);
        super.onSaveInstanceState(savedInstanceState);
    }

    // Callback for the slideshow fragment
    @Override
    public void saveCurrentPosition(int position)
    {
        mCurrentPosition = position;
    }



}
