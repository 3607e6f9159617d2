/*
 * Builds a phone settings screen in code: a vertical layout with a toolbar over a container that
 * fills the remaining height. The toolbar shows a back icon and the title from the intent's
 * "Title" extra, and the back icon finishes the activity. The container gets the fragment that
 * FragmentHelper creates for the item id carried in the intent.
 */
package com.altero.pugpig.products.settings;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.fragments.FragmentHelper;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;

/**
 * A settings or account page on its own screen, on a phone: the item's fragment under a toolbar
 * with its title.
 */
public class DetailViewController extends AppCompatViewController {
    private PPToolbar toolbar;

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        toolbar = new PPToolbar(this, null);
        toolbar.setNavigationIcon("back");
        toolbar.setTitle(getIntent().getStringExtra("Title"));
        toolbar.setDelegate(new PPToolbarDelegate() {
            @Override
            public boolean handleIconClick(String icon) {
                // Only the back icon is handled; any other icon returns false, so the click is
                // left unhandled.
                if (icon.equals("back")) {
                    finish();
                    return true;
                }
                return false;
            }
        });
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.toolbar_height)));
        FrameLayout detail = new FrameLayout(this);
        // The fragment transaction below places the fragment by this id, so the id must be set
        // before the commit.
        detail.setId(R.id.settings_detail_container);
        detail.setBackgroundColor(PPTheme.currentTheme().settingsBackgroundColor());
        // Height 0 with weight 1 lets the container take all the height the toolbar leaves.
        root.addView(detail, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // Using replace means any fragment already in the container is swapped out rather than
        // having a second one stacked on it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_detail_container, FragmentHelper.createFragment(id()))
                .commit();
    }

    /**
     * The id of the item shown.
     */
    public String id() {
        // Null if the intent carries no item id extra.
        return getIntent().getStringExtra(FragmentHelper.ARG_ITEM_ID);
    }

    public PPToolbar toolbar() {
        return toolbar;
    }
}
