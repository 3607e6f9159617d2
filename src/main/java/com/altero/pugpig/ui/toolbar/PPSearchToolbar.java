/*
 * Adds a search field to the toolbar's content slot and reports what is typed. Every text change
 * goes to the listener's searchTextChanged, and the editor's action key goes to startSearch. In
 * both cases a non-blank query also posts PPSearchQueryChanged with no object or user info. The
 * field is created in addContent, which the PPToolbar constructor calls before this class's own
 * constructor body. The field declaration has no initialiser, so the value assigned there is not
 * overwritten afterwards.
 */
package com.altero.pugpig.ui.toolbar;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPStringUtils;

/**
 * A toolbar holding a search field (child 2, a LinearLayout with the EditText first): the
 * listener hears each change of the text and the search key, and a query is posted as
 * PPSearchQueryChanged.
 */
public class PPSearchToolbar extends PPToolbar {
    public interface SearchToolbarTextListener {
        void searchTextChanged(String text);

        void startSearch(String text);
    }

    private EditText field;
    private SearchToolbarTextListener listener;

    public PPSearchToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after the superclass constructor, so the field and the icon bar already exist.
        setNavigationIcon("back");
    }

    @Override
    protected void addContent(Context context) {
        LinearLayout box = new LinearLayout(context);
        field = new EditText(context);
        field.setSingleLine(true);
        field.setHint(PPStringUtils.get(R.string.pugpig_search_placeholder));
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null) {
                    // Called on every change, including clearing the field.
                    listener.searchTextChanged(s.toString());
                }
                queryChanged(s.toString());
            }
        });
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (listener != null) {
                    listener.startSearch(v.getText().toString());
                }
                queryChanged(v.getText().toString());
                // Every editor action, not only the search key, is consumed and treated as a
                // search.
                return true;
            }
        });
        // The title in PPToolbar has weight 1, so the box with weight 3 takes three quarters of
        // the width the other children leave free, and the field fills the box.
        box.addView(field, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(box, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 3));
    }

    /**
     * A query to show results for is posted as PPSearchQueryChanged.
     */
    private static void queryChanged(String query) {
        // Blank or whitespace-only text, such as "   ", posts nothing.
        if (!query.trim().isEmpty()) {
            NotificationCenter.postNotificationName("PPSearchQueryChanged", null, null);
        }
    }

    public void setSearchListener(SearchToolbarTextListener listener) {
        this.listener = listener;
    }

    @Override
    public void setTintColor(int color) {
        super.setTintColor(color);
        if (field != null) {
            field.setTextColor(color);
            // Keeps the RGB and masks the alpha with 0x99. Opaque white 0xFFFFFFFF becomes
            // 0x99FFFFFF, about 60 percent opaque.
            field.setHintTextColor(color & 0x99FFFFFF);
        }
    }

    /**
     * Puts the cursor in the field and shows the keyboard.
     */
    public void takeFocus() {
        // The field exists from construction onwards, so this can be called on any built toolbar.
        field.requestFocus();
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
    }
}
