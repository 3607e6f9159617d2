/*
 * Builds settings screens from item ids and applies the current theme to their views.
 * createFragment picks a fragment class by exact name or prefix of the id, attaches the id as the
 * item_id argument, and falls back to a bare BaseFragment if nothing matches.
 * styleSettingsElements walks a view tree recursively, setting background, fonts, colours and link
 * handling.
 */
package com.altero.pugpig.products.settings.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.TextViewLinkHandler;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

public class FragmentHelper {

    public static final String PARENT_ACTIVITY = "parent_activity";
    public static final String ARG_ITEM_ID = "item_id";

    public static Fragment createFragment(String itemId) {
        Fragment fragment = null;

        if(itemId != null) {
            // startsWith allows ids with a suffix such as "account_existing_subscribers:1".
            if(itemId.startsWith("account_existing_subscribers")) {
                fragment = new AccountSubscriptionsFragment();
            } else if(itemId.equals("account_inapp_purchases")) {
                fragment = new AccountPurchasesFragment();
            } else if(itemId.equals("settings_general")) {
                fragment = new SettingsGeneralFragment();
            } else if(itemId.equals("settings_privacy")) {
                fragment = new SettingsPrivacyFragment();
            } else if(itemId.startsWith("settings_webcontent_") || itemId.startsWith("account_webcontent_")) {
                fragment = new SettingsWebContentFragment();
            } else if(itemId.startsWith("settings_custom_")) {
                // The class name lies between the prefix and the first colon, for example
                // "settings_custom_Foo:2" gives "Foo".
                String customClassString = itemId.substring("settings_custom_".length()).split(":")[0];
                fragment = (Fragment) PPCustomClassHelper.instanceFromName(
                        customClassString,
                        "com.altero.pugpig.products.settings.fragments",
                        BaseFragment.class
                );
            }
        }

        if(fragment == null) {
            PPLog.Log("Could not create fragment for %s", itemId);
            // This fallback gets no arguments Bundle, unlike the fragments created above.
            return new BaseFragment();
        }

        Bundle arguments = new Bundle();
        arguments.putString(ARG_ITEM_ID, itemId);
        fragment.setArguments(arguments);

        return fragment;
    }

    public static void styleSettingsElements(ViewGroup container) {
        TextView settingsTitle = container.findViewById(R.id.settings_title);
        if(settingsTitle != null && container.getContext() instanceof DetailViewController) {
            settingsTitle.setVisibility(View.GONE);
        }

        PPTheme theme = PPTheme.currentTheme();
        container.setBackgroundColor(theme.settingsBackgroundColor());

        Font f = theme.fontForKey("Settings.Font");

        for (int i = 0, l = container.getChildCount(); i < l; ++i) {
            View child = container.getChildAt(i);
            // Spinners are ViewGroups but are not recursed into, so their items keep their own
            // styling.
            if (child instanceof ViewGroup && !(child instanceof Spinner)) {
                styleSettingsElements((ViewGroup)child);
            } else if (child instanceof EditText) {
                EditText et = (EditText)child;

                int typefaceStyle = et.getTypeface() != null ? et.getTypeface().getStyle() : Typeface.NORMAL;
                // Keeps each view's size relative to a 16-unit baseline. For example, a field at
                // 24px where 16 maps to 16px gets scale 1.5 and ends up at f.size × 1.5.
                float scale = et.getTextSize() / theme.scaleToDisplaySize(16.0f);
                PPTheme.styleEditText(et, "Settings.TextField.", typefaceStyle, f.size, theme.settingsBackgroundColor());

                et.setTypeface(f.typeface, typefaceStyle);
                et.setTextSize(TypedValue.COMPLEX_UNIT_PX, f.size*scale);

                TransformationMethod trans = et.getTransformationMethod();
                // Password fields are left as they are, while every other edit field becomes
                // single-line.
                if( !(trans != null && trans instanceof PasswordTransformationMethod) ) {
                    et.setSingleLine();
                }
            } else if (child instanceof TextView && !(child instanceof Button)) {
                TextView tv = (TextView)child;
                int typefaceStyle = tv.getTypeface() != null ? tv.getTypeface().getStyle() : Typeface.NORMAL;

                tv.setTextColor(theme.settingsTextColor());

                tv.setLinkTextColor(theme.settingsLinkTextColor());

                float scale = tv.getTextSize() / theme.scaleToDisplaySize(16.0f);

                tv.setTypeface(f.typeface, typefaceStyle);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, f.size*scale);

                tv.setMovementMethod(new TextViewLinkHandler() {
                    @Override
                    public void onLinkClick(String URLString) {
                        // Link text that does not parse into a URL is ignored instead of being
                        // opened.
                        URL url = URLUtils.URLWithString(URLString);
                        if(url != null) {
                            PPBrowserHelper.openURL(url);
                        }
                    }
                });
            }
        }
    }
}
