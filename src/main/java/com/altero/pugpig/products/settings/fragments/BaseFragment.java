package com.altero.pugpig.products.settings.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.ui.PPTheme;

/**
 * A page of the settings or the account: init builds its view, which is then styled like the
 * other settings, and postStyling finishes it.
 */
public class BaseFragment extends Fragment {
    protected String mItemId;

    public BaseFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mItemId = getArguments() == null ? null : getArguments().getString(FragmentHelper.ARG_ITEM_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = init(inflater, container);
        FragmentHelper.styleSettingsElements(view);
        postStyling(view);
        return view;
    }

    /**
     * An empty padded page, where a subclass builds none or adds its rows to it.
     */
    protected ViewGroup init(LayoutInflater inflater, ViewGroup container) {
        LinearLayout page = new LinearLayout(getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(PPTheme.currentTheme().scaleToDisplayDensity(16));
        page.setPadding(padding, padding, padding, padding);
        return page;
    }

    void postStyling(ViewGroup view) {
    }

    /**
     * Closes the settings: a detail screen tells the settings list to close as well.
     */
    void dismissSettings() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (activity instanceof DetailViewController) {
            activity.setResult(Activity.RESULT_OK);
        }
        activity.finish();
    }
}
