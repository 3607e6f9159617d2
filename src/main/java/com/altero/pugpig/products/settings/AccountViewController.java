/*
 * Builds the account menu: one entry for each authorisation held by the purchases manager, an
 * in-app purchase entry when subscriptions can be bought, entries for configured account providers
 * left unmatched, and one entry for each bundled account_N.html asset. For each authorisation,
 * populateMenu looks for a configured provider whose "Authorisation Provider" matches the
 * authorisation name, and consumes that provider from a cloned list. setup is overridden to build
 * this menu instead of the settings one. authChangeNotification is registered in viewDidLoad and
 * removed in viewDidUnload; it rebuilds the menu and refreshes the list fragment.
 */
package com.altero.pugpig.products.settings;

import android.content.res.AssetManager;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.fragments.BaseFragment;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPStringUtils;

import java.io.IOException;
import java.util.ArrayList;

public class AccountViewController extends SettingsViewController {

    /**
     * Adds an entry only when the provider's "Authorisation Provider" equals authName (two nulls
     * also match) and its trimmed "Class" resolves against BaseFragment's package; returns whether
     * an entry was added. With class "LoginFragment" and index 2 the id is
     * "settings_custom_LoginFragment:2".
     */
    private static boolean addCustomAuthorisation(MenuOptions options, Dictionary authProvider, String authName, int index, boolean loggedIn) {
        final String authProviderPong = (String)authProvider.objectForKey("Authorisation Provider");
        if((authProviderPong == null && authName == null) || (authProviderPong != null && authProviderPong.equals(authName))) {
            final String strClassName = (String) authProvider.objectForKey("Class");
            if (strClassName != null) {
                final String strClassNameTrimmed = strClassName.trim();
                final Class<?> fragClass = PPCustomClassHelper.classFromName(strClassNameTrimmed,
                        BaseFragment.class.getPackage().getName(), BaseFragment.class);
                if (fragClass != null) {
                    String title = null;
                    // A logged-in user gets "Logged In Title"; a null or empty value falls back to
                    // "Title".
                    if (loggedIn) {
                        title = (String) authProvider.objectForKey("Logged In Title");
                    }
                    if (title == null || title.isEmpty()) {
                        title = (String) authProvider.objectForKey("Title");
                    }
                    options.add(PPStringUtils.machineFormat("settings_custom_%s:%s", strClassNameTrimmed, index), title);
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * NotificationCenter calls this by name on KGAuthChangeNotification; the menu is rebuilt
     * before the fragment is told its data changed.
     */
    private void authChangeNotification() {
        setup();
        ((ListFragment)getSupportFragmentManager().findFragmentById(R.id.settings_list)).dataChanged();
    }

    public static void populateMenu(MenuOptions options) {
        PPPurchasesManager purchasesManager = PPPurchasesManager.sharedManager();
        options.clear();
        ArrayList<Dictionary> apKeys = PPConfig.sharedConfig().accountProviders();
        // if we have to prioritise the configuration keys
        // this is the copy that will get consumed
        if(apKeys != null)    {
            // Providers are removed from this clone as they are matched, so the configuration's
            // own list keeps all its entries.
            apKeys = (ArrayList<Dictionary>)apKeys.clone();
        }
        // iterate through all pong authorisations
        int authCounter = 0;
        // authCounter equals i throughout this loop.
        for(int i = 0; i < purchasesManager.pugpigAuths.size(); i++) {
            PPPugpigAuthorisation auth = purchasesManager.pugpigAuths.get(i);
            boolean identifierUsed = false;
            boolean customKeyUsed = false;
            // first iterate through all custom activities that match this name
            if(apKeys != null)    {
                for(Dictionary authProvider : apKeys) {
                    customKeyUsed = addCustomAuthorisation(options, authProvider, auth.name(), authCounter, auth.hasLoggedIn());
                    if(customKeyUsed) {
                        identifierUsed = true;
                        // remove from the search
                        apKeys.remove(authProvider);
                        // Leaving the loop right after the removal avoids a
                        // ConcurrentModificationException, which the for-each iterator would throw
                        // on its next step.
                        break;
                    }
                }
            }
            // if no custom activity assigned then use the default
            if(!identifierUsed) {
                // Titles fall back from the logged-in indexed string to the indexed third-party
                // string, then to the plain third-party string; the index is 1-based, so the first
                // authorisation uses 1.
                String identifier = null;
                if (auth.hasLoggedIn()) {
                    identifier = PPStringUtils.getLocalizedStringIndexed(R.string.pugpig_title_account_loggedinthirdparty, authCounter + 1);
                }
                if (null == identifier || identifier.isEmpty()) {
                    identifier = PPStringUtils.getLocalizedStringIndexed(R.string.pugpig_title_account_thirdparty, authCounter + 1);
                }
                if (null == identifier || identifier.length() == 0) {
                    identifier = PPStringUtils.get(R.string.pugpig_title_account_thirdparty);
                }
                // The first authorisation without a custom provider gets id
                // "account_existing_subscribers:0".
                options.add(PPStringUtils.machineFormat("account_existing_subscribers:%d", authCounter), identifier);
            }
            // increase the number of auth
            authCounter++;
        }

        if (purchasesManager.canBuySubscription()) {
            options.add("account_inapp_purchases", PPStringUtils.get(R.string.pugpig_title_account_appstore));
        }

        // finish with any remaining configuration
        if(apKeys != null)    {
            // Leftover providers are numbered after the authorisations: with two authorisations,
            // the counter is 2 after the loop and the first leftover gets 3. Passing each
            // provider's own name means the name check always matches, so only the Class lookup
            // can reject a provider.
            authCounter += 1;
            for(Dictionary authProvider : apKeys) {
                if(addCustomAuthorisation(options, authProvider, (String)authProvider.objectForKey("Authorisation Provider"), authCounter, false)) {
                    authCounter++;
                }
            }
        }

        // Probes account_1.html, account_2.html and so on until an open throws; with account_1 and
        // account_3 present, only account_1 is listed.
        boolean indexItem = true;
        int index = 1;
        while(indexItem) {
            String fileName = PPStringUtils.machineFormat("account_%d.html", index);
            try   {
                AssetManager assets = Application.assets();
                assets.open(fileName).close();
                options.add(PPStringUtils.machineFormat("account_webcontent_%d", index), PPStringUtils.getLocalizedStringIndexed(R.string.pugpig_title_account, index));
            } catch (IOException ex)    {
                indexItem = false;
            }
            index++;
        }
    }

    @Override
    public void init() {
        super.init();
    }

    @Override
    public MenuOptions menuOptions() {
        // Returns the list that SettingsViewController.init creates.
        return menuOptions;
    }

    @Override
    protected String screenName() {
        return "/" + PPStringUtils.get(R.string.pugpig_title_account);
    }

    @Override
    String screenTitle() {
        return PPStringUtils.get(R.string.pugpig_title_account);
    }

    @Override
    void setup() {
        // Runs from init through super.init and again on every auth change.
        populateMenu(menuOptions);
    }

    @Override
    public void viewDidLoad()   {
        super.viewDidLoad();

        NotificationCenter.addObserver(this, "authChangeNotification", "KGAuthChangeNotification", null);
    }

    @Override
    public void viewDidUnload()   {
        super.viewDidUnload();

        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
    }
}
