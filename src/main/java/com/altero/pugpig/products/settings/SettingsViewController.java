/*
 * Settings activity that shows a menu list, with details side by side on tablets or in a separate
 * DetailViewController activity on phones. init creates the MenuOptions and calls setup to fill
 * it; subclasses override setup with a different menu. viewDidLoad inflates the layout, picks
 * two-pane mode, styles the views and passes the launching intent to setIntent to preselect an
 * item by title or index. onItemSelected either places a FragmentHelper fragment in the detail
 * container or starts the detail activity for a result. When that result is RESULT_OK, this screen
 * finishes as well. ListFragment reads the two-pane flag and the menu through Callbacks.
 */
package com.altero.pugpig.products.settings;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.fragments.BaseFragment;
import com.altero.pugpig.products.settings.fragments.FragmentHelper;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SettingsViewController extends AppCompatViewController implements Callbacks, AppCompatViewController.OnBackPressedHandler {
    public static final String MENU_OPTION_TITLE = "MENU_OPTION_TITLE";
    public static final String MENU_OPTION_INDEX = "MENU_OPTION_INDEX";

    /**
     * Set from PPTheme.isTablet in viewDidLoad and read directly by ListFragment, so it is false
     * until the view loads.
     */
    boolean mTwoPane = false;
    private View _container;
    /**
     * Created in init and shared with subclasses and with the list fragment through menuOptions().
     */
    MenuOptions menuOptions;

    private void startDetailActivity(String itemId) {
        Intent intent = new Intent(this, DetailViewController.class);
        intent.putExtra("item_id", itemId);
        // The parent screen name is chosen by id substring, checking "settings" first, so an
        // account id such as "settings_custom_X:1" gets the settings title.
        intent.putExtra("parent_activity", itemId.contains("settings") ? "/" + PPStringUtils.get(R.string.pugpig_title_settings) : itemId.contains("account") ? "/" + PPStringUtils.get(R.string.pugpig_title_account) : "/Unknown");
        intent.putExtra("Id", itemId);
        intent.putExtra("Title", menuOptions().get(itemId).content);
        // Request code 0 is the one onActivityResult checks.
        startActivityForResult(intent, 0);
    }

    @Override
    public boolean hasHandledBackPress() {
        // A back press always closes this screen and reports the press as handled.
        finish();
        return true;
    }

    @Override
    public void init() {
        super.init();

        menuOptions = new MenuOptions();
        setup();
        PPTheme.currentTheme().setOrientation(this, "Settings.LockOrientation");
        setOnBackPressedHandler(this);
    }

    @Override
    public boolean isTwoPaneMode() {
        return mTwoPane;
    }

    @Override
    public MenuOptions menuOptions() {
        return menuOptions;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK for request 0 closes this screen; other results leave it open.
        if(requestCode == 0 && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onItemSelected(String id) {
        if(mTwoPane)    {
            // In two-pane mode the detail pane is replaced and the list row for the same id is
            // highlighted.
            Fragment fragment = FragmentHelper.createFragment(id);
            getSupportFragmentManager().beginTransaction().replace(R.id.settings_detail_container, fragment).commit();
            ((ListFragment)getSupportFragmentManager().findFragmentById(R.id.settings_list)).setActivatedItemId(id);
        }   else    {
            startDetailActivity(id);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // super is not called; restoring from saved state shows the splash screen instead.
        AppDelegate appDelegate = (AppDelegate)Application.delegate();
        appDelegate.showSplashScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected String screenName()  {
        return "/" + PPStringUtils.get(R.string.pugpig_title_settings);
    }

    String screenTitle()    {
        return PPStringUtils.get(R.string.pugpig_title_settings);
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);

        // -1 marks a missing index extra.
        int index = newIntent.getIntExtra(MENU_OPTION_INDEX, -1);
        String title = newIntent.getStringExtra(MENU_OPTION_TITLE);
        // check for Titles or Indexes
        if(title != null && !title.isEmpty()) {
            // Titles match item content case-insensitively; the first match is selected and the
            // index is ignored.
            List<MenuOptions.Item> list = menuOptions.list();
            for (MenuOptions.Item item : list) {
                if (title.equalsIgnoreCase(item.content)) {
                    // found the item
                    onItemSelected(item.id);
                    return;
                }
            }
        }
        // The index becomes 0 when it is past the end, when a tablet has no index and a non-empty
        // list, or when the list has one item. With three items an index of 5 becomes 0; on a
        // phone with no extra, -1 stays and nothing is selected.
        if(index >= menuOptions.list().size() || (PPTheme.isTablet() && index == -1 && menuOptions.list().size() > 0) || menuOptions.list().size() == 1){
            index = 0;
        }
        if(index >= 0 && index < menuOptions.list().size()) {
            MenuOptions.Item item = menuOptions.get(index);
            if (item != null) {
                onItemSelected(item.id);
            }
        }
    }

    /**
     * Order is fixed: general first, then resolvable custom providers, bundled pages, and privacy
     * last.
     */
    void setup()   {
        MenuOptions menu = menuOptions;
        menu.clear();
        menu.add("settings_general", PPStringUtils.get(R.string.pugpig_title_settings_general));
        // parse in all settings
        ArrayList<Dictionary> spDictionary = PPConfig.sharedConfig().settingsProviders();
        if(spDictionary != null)    {
            for(Dictionary settingProvider : spDictionary) {
                final String strClassName = (String) settingProvider.objectForKey("Class");
                if (strClassName != null) {
                    final String strClassNameTrimmed = strClassName.trim();
                    final Class<?> fragClass = PPCustomClassHelper.classFromName(strClassNameTrimmed,
                            BaseFragment.class.getPackage().getName(), BaseFragment.class);
                    if (fragClass != null) {
                        final String strTitle = (String) settingProvider.objectForKey("Title");
                        // Settings ids carry no index, unlike the ids built by the account screen.
                        menu.add(PPStringUtils.machineFormat("settings_custom_%s", strClassNameTrimmed), strTitle);
                    }
                }
            }
        }
        // Probes settings_1.html, settings_2.html and so on, stopping at the first missing file.
        int index = 1;
        boolean indexItem = true;
        while(indexItem) {
            String fileName = PPStringUtils.machineFormat("settings_%d.html", index);
            try   {
                AssetManager assets = Application.assets();
                assets.open(fileName).close();
                menu.add(PPStringUtils.machineFormat("settings_webcontent_%d", index), PPStringUtils.getLocalizedStringIndexed(R.string.pugpig_title_settings, index));
            } catch (IOException ex)    {
                indexItem = false;
            }
            index++;
        }
        // privacy settings only when analytics are configured
        if(PPConfig.sharedConfig().analyticsDictionary().allKeys().size() > 0) {
            // Added only when the analytics dictionary has at least one key.
            menu.add("settings_privacy", PPStringUtils.get(R.string.pugpig_title_settings_privacy));
        }
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        // An empty menu shows the splash screen, but loading carries on.
        if(menuOptions.list().size() == 0) {
                AppDelegate appDelegate = (AppDelegate)Application.delegate();
                appDelegate.showSplashScreen();
        }

        setContentView(R.layout.settings);

        _container = findViewById(R.id.container);

        // Tablets show the list and the detail side by side.
        mTwoPane = PPTheme.isTablet();

        // In two-pane mode, list items should be given the 'activated' state when touched.
        if (mTwoPane) {
            // Single choice mode lets the tapped row keep its activated state.
            final ListFragment fragment = ((ListFragment) getSupportFragmentManager().findFragmentById(
                    R.id.settings_list));
            fragment.setActivateOnItemClick(true);
        } else {
            // hide the second container
            findViewById(R.id.settings_detail_container).setVisibility(View.GONE);
            // On phones the detail container is hidden and the list is widened to full width.
            ViewGroup listContainer = findViewById(R.id.settings_list_container);
            ViewGroup.LayoutParams layoutParams = listContainer.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            listContainer.setLayoutParams(layoutParams);
        }


        PPTheme theme = PPTheme.currentTheme();
        if (null != _container) {
            _container.setBackgroundColor(theme.settingsBackgroundColor());
            // The root view is coloured too, so areas outside the container match.
            _container.getRootView().setBackgroundColor(theme.settingsBackgroundColor());
        }

        PPToolbar toolbar = findViewById(R.id.settings_toolbar);
        toolbar.setTitle(screenTitle());
        toolbar.setDelegate(new PPToolbarDelegate() {
            @Override
            public boolean handleIconClick(String iconName) {
                // Only the "back" icon is handled; other icons return false.
                switch (iconName) {
                    case "back":
                        finish();
                        return true;
                    default:
                        return false;
                }
            }
        });

        // Runs last, so mTwoPane and the list fragment are ready when onItemSelected is called.
        setIntent(getIntent());
    }

    @Override
    public void willRotateToInterfaceOrientation(int interfaceOrientation) {
        super.willRotateToInterfaceOrientation(interfaceOrientation);

        // Resizes the container for the system bars in the new orientation.
        PPWindowUtils.resizeContainerForSystemBars(_container, interfaceOrientation);
    }
}
