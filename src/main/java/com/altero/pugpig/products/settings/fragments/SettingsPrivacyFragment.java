/*
 * Builds a page by taking BaseFragment's padded page and adding one text line: the privacy copy,
 * with the keys of the analytics dictionary filled in.
 */
package com.altero.pugpig.products.settings.fragments;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.PPStringUtils;

/**
 * Tells the reader which analytics providers the app reports to.
 */
public class SettingsPrivacyFragment extends BaseFragment {
    @Override
    protected ViewGroup init(LayoutInflater inflater, ViewGroup container) {
        ViewGroup page = super.init(inflater, container);
        TextView copy = new TextView(getContext());
        // userFormat fills the copy's placeholder with the provider names, joined by a comma and a
        // space; for example, two keys A and B become "A, B".
        copy.setText(PPStringUtils.userFormat(PPStringUtils.get(R.string.pugpig_copy_privacy),
                android.text.TextUtils.join(", ", PPConfig.sharedConfig().analyticsDictionary().allKeys())));
        page.addView(copy);
        return page;
    }
}
