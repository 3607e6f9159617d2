/*
 * Shows a subscriber login panel for one entry of the purchases manager's pugpigAuths list, chosen
 * by the number after the last colon of the item id. init inflates the views, resolves every label
 * through indexedKey, wires the button and text watchers, and then sets the initial state from the
 * auth's token. setState reruns updateState only when the state really changes; updateState
 * rebuilds field visibility, input behaviour, button title and copy. A click either logs out or
 * starts an asynchronous login whose completion handler calls showLoginResult, which moves the
 * state on, shows any error and may schedule dismissSettings. The network observer calls
 * updateState by name, so that method must keep its name.
 */
package com.altero.pugpig.products.settings.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.annotation.StringRes;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.auth.PugpigAuthorisation;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.products.settings.MenuOptions;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;

import java.util.HashMap;
import java.util.Locale;

public class AccountSubscriptionsFragment extends BaseFragment implements TextWatcher {

    /**
     * The three modes drive button titles, row visibility and copy; they are the keys of
     * buttonTitles.
     */
    private enum PPExistingSubsStates  {
        PPExistingSubsStateLoggedOut,
        PPExistingSubsStateAuthorizing,
        PPExistingSubsStateLoggedIn
    }

    protected EditText  userID;
    protected EditText  password;

    protected LinearLayout userIDRow;
    protected LinearLayout passwordRow;
    protected Button    loginButton;
    protected TextView  errorMessage;
    protected TextView  subsTitle;
    protected TextView  subsCopy;
    protected TextView  helpTitle;
    protected TextView  helpCopy;
    protected PPPugpigAuthorisation pugpigAuth;
    /**
     * Zero-based index into pugpigAuths, parsed from the item id; indexedKey turns it into a
     * one-based string-key suffix.
     */
    protected int       itemNumber = 0;
    /**
     * Taken from the button after theming, so afterTextChanged can restore the enabled colour
     * after greying it out.
     */
    protected int       loginTextColor = Color.WHITE;
    private boolean addedNetworkObserver = false;
    protected PPExistingSubsStates
                        state;

    /**
     * Holds localisation keys, not display text; updateState resolves the key for the current
     * state when it sets the button title.
     */
    protected HashMap<PPExistingSubsStates, String>
                        buttonTitles = new HashMap<PPExistingSubsStates, String>();

    public AccountSubscriptionsFragment() {
        super();
        // Starting in Authorizing makes init's later setState to LoggedIn or LoggedOut a real
        // change, so updateState runs once. If no auth is found, nothing moves the state on and
        // updateState is not run from init.
        state = PPExistingSubsStates.PPExistingSubsStateAuthorizing;
    }

    @Override
    protected ViewGroup init(LayoutInflater inflater, ViewGroup container) {

        if (mItemId != null) {
            // For example "account_existing_subscribers:2" gives itemNumber 2, while an id without
            // a colon keeps 0. Integer.parseInt throws NumberFormatException if the last part is
            // not numeric.
            String[] parts = mItemId.split(":");
            if (parts.length > 1) {
                itemNumber = Integer.parseInt(parts[parts.length - 1]);
            }

            if (Application.context() != null) {
                // The observer is registered with the method name "updateState" and the flag
                // records it so onDestroy removes only what was added.
                NetworkReachability.addObserver(this, "updateState");
                addedNetworkObserver = true;
            }
        }

        // Keys are resolved here, so init must have set itemNumber first or every title would use
        // the wrong index.
        buttonTitles.put(PPExistingSubsStates.PPExistingSubsStateLoggedOut, indexedKey(R.string.pugpig_button_subscriberlogin));
        buttonTitles.put(PPExistingSubsStates.PPExistingSubsStateAuthorizing, indexedKey(R.string.pugpig_button_subscriberauthorising));
        buttonTitles.put(PPExistingSubsStates.PPExistingSubsStateLoggedIn, indexedKey(R.string.pugpig_button_subscriberlogout));

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.account_existing_subscribers, container, false);

        PPStringUtils.setTextView(R.string.pugpig_heading_existingsubscriber, rootView.findViewById(R.id.settings_title));

        userID = rootView.findViewById(R.id.userID);
        userID.setHint(PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_textfieldprototype_userID), "Username"));
        
        password = rootView.findViewById(R.id.password);
        password.setHint(PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_textfieldprototype_password), "Password"));

        userIDRow = rootView.findViewById(R.id.userIDRow);
        passwordRow = rootView.findViewById(R.id.passwordRow);
        loginButton = rootView.findViewById(R.id.loginButton);
        PPTheme.currentTheme().styleButtonWithName(loginButton, "Settings.LoginButton", PPTheme.currentTheme().colorForKey("PrimaryButton.BackgroundColor"));
        loginTextColor = loginButton.getCurrentTextColor();
        errorMessage = rootView.findViewById(R.id.errorMessage);

        // setLocalizedHTML returns the view it filled, so these fields are the same TextViews
        // found in the layout.
        subsTitle = PPStringUtils.setLocalizedHTML(indexedKey(R.string.pugpig_heading_subscriber),
                rootView.findViewById(R.id.settings_title));
        subsCopy = PPStringUtils.setLocalizedHTML(indexedKey(R.string.pugpig_copy_subscriber),
                rootView.findViewById(R.id.subsCopy));
        helpTitle = PPStringUtils.setLocalizedHTML(indexedKey(R.string.pugpig_heading_subscriberhelp),
                rootView.findViewById(R.id.helpTitle));
        helpCopy = PPStringUtils.setLocalizedHTML(indexedKey(R.string.pugpig_copy_subscriberhelp),
                rootView.findViewById(R.id.helpCopy));

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountSubscriptionsFragment.this.handleLoginClick();
            }
        });

        // Needed to catch changes for "ready" determination.
        userID.addTextChangedListener(this);
        password.addTextChangedListener(this);

        // Looked up after the views are wired; afterTextChanged skips work while this is still
        // null.
        pugpigAuth = PPPurchasesManager.sharedManager().pugpigAuths.get(itemNumber);

        if (pugpigAuth != null) {
            // A valid token puts the screen straight into LoggedIn, which shows the logout title
            // and hides the credential rows.
            setState(pugpigAuth.hasValidToken() ? PPExistingSubsStates.PPExistingSubsStateLoggedIn :
                    PPExistingSubsStates.PPExistingSubsStateLoggedOut);
        }

        return rootView;
    }

    /**
     * Picks the most specific string key that has non-empty localised text, for example with root
     * "x" and itemNumber 2, it tries "x_3", then "x_1", then plain "x". With itemNumber 0 the
     * first try is already "x_1", so the second step is skipped. The returned value is a key, not
     * text.
     */
    private String indexedKey(@StringRes int resId) {
        String root = PPStringUtils.stringName(resId);
        String indexed = PPStringUtils.machineFormat("%s_%d", root, itemNumber+1);
        CharSequence retrieved = PPStringUtils.getLocalizedCharSequence(indexed);

        // Do we have an indexed version?
        if (retrieved != null && retrieved.length() > 0) {
            return indexed;
        }

        // Do we have a one indexed version, if we need to fall back?
        if (itemNumber != 0) {
            indexed = PPStringUtils.machineFormat("%s_1", root);
            retrieved = PPStringUtils.getLocalizedCharSequence(indexed);
            if (retrieved != null && retrieved.length() > 0) {
                return indexed;
            }
        }

        // Non indexed version.
        return root;
    }


    /**
     * Sets input type and masking from a letter code: P masks, A forces plain text and clears
     * masking even if P is present, C adds capitals, E adds the email variation. For example "pc"
     * becomes "PC", giving masked text with capitals and no suggestions. A null code returns
     * early, leaving the field as the layout set it.
     */
    private void setBehaviourForEditText(EditText edit, String behaviourTypeString) {
        if (behaviourTypeString == null || edit == null) { return; }

        int currentInputType = EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        TransformationMethod currentTransformationMethod = null;

        behaviourTypeString = behaviourTypeString.toUpperCase(Locale.getDefault());
        // Switch on the various characters that describe how the edit field might work:
        // P = password, A = plain text, C = capitals, E = email address.
        if (behaviourTypeString.contains("P")) {
            currentTransformationMethod = PasswordTransformationMethod.getInstance();
        }
        if (behaviourTypeString.contains("A")) {
            currentInputType = EditorInfo.TYPE_CLASS_TEXT;
            currentTransformationMethod = null;
        }
        if (behaviourTypeString.contains("C")) {
            currentInputType |= EditorInfo.TYPE_TEXT_FLAG_CAP_CHARACTERS;
        }
        if (behaviourTypeString.contains("E")) {
            currentInputType |= EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        }

        edit.setInputType(currentInputType);
        edit.setTransformationMethod(currentTransformationMethod);
    }


    /**
     * Maps known error codes to messages; any other code leaves no message. Whether the login
     * worked is taken from pugpigAuth.hasLoggedIn, not from authError, so an error object can come
     * with a successful login.
     */
    private void showLoginResult(AuthError authError) {

        CharSequence errorString = null;

        if (authError != null) {
            // Translate known error codes into messages.
            if (authError.code() == -7) {
                errorString = PPStringUtils.getCharSequence(R.string.pugpig_autherror_signin);
            }
            else if (authError.code() == -2) {
                errorString = PPStringUtils.getCharSequence(R.string.pugpig_autherror_networkfailure);
            }
            else if (authError.code() == -4) {
                errorString = PPStringUtils.getCharSequence(R.string.pugpig_autherror_subscriptionexpired);
            }
            else if (authError.code() == -9) {
                errorString = PPStringUtils.getCharSequence(R.string.pugpig_error_no_internet_connection);
            }
            else if (authError.code() == -1) {

                // This local String shadows the errorMessage TextView field inside this branch
                // only.
                String errorMessage = null;
                if (authError.originalError() != null) {
                    errorMessage = authError.originalError().getLocalizedMessage();
                }

                if (errorMessage != null) {
                    errorString = PPStringUtils.processIfHTML(
                        PPStringUtils.userFormat(
                            PPStringUtils.get(R.string.pugpig_autherror_unknown_detailed),
                                errorMessage
                        )
                    );
                }
                else {
                    errorString = PPStringUtils.getCharSequence(R.string.pugpig_autherror_unknown);
                }
            }
        }

        // Update what we do on the back of whether we logged in or not.
        if (pugpigAuth.hasLoggedIn()) {
            KGAnalyticsManager.sharedInstance().trackLogin();
            setState(PPExistingSubsStates.PPExistingSubsStateLoggedIn);
        }
        else {

            // A failure that reports no error is tracked as code -1 so analytics always gets an
            // AuthError.
            AuthError error = authError != null ?
                    authError :
                    new AuthError(-1);

            KGAnalyticsManager.sharedInstance().trackLoginFailedWithError(error);
            setState(PPExistingSubsStates.PPExistingSubsStateLoggedOut);
        }

        // The error view is only shown here; loginIsReady hides it again once the fields become
        // ready.
        if (!TextUtils.isEmpty(errorString)) {
            errorMessage.setVisibility(View.VISIBLE);
            PPStringUtils.setHTML(errorMessage, errorString.toString());
        }

        if (pugpigAuth.hasPurchasedSubscription()) {
            // Small delay if there is a message.
            Dispatch.performSelectorAfterDelay(this, "dismissSettings", null, TextUtils.isEmpty(pugpigAuth.subscriptionMessage()) ? 0 : 1.0);
        }
    }

    /**
     * The button toggles: when logged in it logs out at once, otherwise it starts an asynchronous
     * login.
     */
    protected void handleLoginClick() {

        PPWindowUtils.hideKeyboard(getActivity());

        if (pugpigAuth.hasLoggedIn()) {
            pugpigAuth.logout();
            KGAnalyticsManager.sharedInstance().trackLogout();
            setState(PPExistingSubsStates.PPExistingSubsStateLoggedOut);
        }
        else {
            setState(PPExistingSubsStates.PPExistingSubsStateAuthorizing);
            // Must come after setState, because updateState calls afterTextChanged, which runs
            // loginIsReady and can enable the button again.
            loginButton.setEnabled(false);

            Dictionary loginCredentials = loginCredentials(pugpigAuth);

            // Now attempt the login, and show the result when it completes.
            pugpigAuth.loginWithSubscriberData(loginCredentials, new PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler() {
                @Override
                public void run(AuthError authError) {
                    AccountSubscriptionsFragment.this.showLoginResult(authError);
                }
            });
        }
    }

    /**
     * Builds the login dictionary using the auth's own parameter names as keys and the raw field
     * text as values. A parameter that is null is left out, so an auth with neither parameter gets
     * an empty dictionary.
     */
    protected Dictionary loginCredentials(PPPugpigAuthorisation authorisation) {

        Dictionary loginCredentials = new Dictionary();

        boolean userIDRequired = authorisation.userIDParameter != null;
        boolean passwordRequired = authorisation.passwordParameter != null;

        if (userIDRequired) {
            loginCredentials.setObject(userID.getText().toString(), authorisation.userIDParameter);
        }

        if (passwordRequired) {
            loginCredentials.setObject(password.getText().toString(), authorisation.passwordParameter);
        }

        return loginCredentials;
    }

    /**
     * With a valid token the button is always enabled (it acts as logout). Otherwise user ID text
     * is always required, and password text only when the auth has a passwordParameter.
     */
    protected void loginIsReady() {

        boolean ready = true;

        if (!pugpigAuth.hasValidToken()) {
            ready = (userID != null && userID.getText().length() > 0);

            if (pugpigAuth.passwordParameter != null) {
                ready = ready && password != null && password.getText().length() > 0;
            }
        }

        loginButton.setEnabled(ready);

        if (ready) {
            // Typing into the fields after a failed login clears the old error once the input is
            // complete again.
            errorMessage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (Application.context() != null && addedNetworkObserver) {
            NetworkReachability.removeObserver(this);
            addedNetworkObserver = false;
        }
    }

    @Override
    public void onStop() {
        PPWindowUtils.hideKeyboard(getActivity());
        super.onStop();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // User may have typed something that impacts the ready state.
        if (loginButton != null && pugpigAuth != null) {
            // This is also called from updateState with a null Editable, which is never read, to
            // sync the button's look with its enabled state.
            loginIsReady();
            // Apparently a simple setEnabled isn't enough.
            // So do this ugliness to make things actually look right.
            if (loginButton.isEnabled()) {
                loginButton.getBackground().setColorFilter(null);
                loginButton.setTextColor(loginTextColor);
            }
            else {
                // LIGHTEN with gray washes out the themed background so the disabled button looks
                // inactive.
                loginButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.LIGHTEN);
                loginButton.setTextColor(Color.LTGRAY);
            }
        }
    }

    @Override
    void postStyling(ViewGroup container) {
        // Hide what we don't want.
        errorMessage.setVisibility(TextUtils.isEmpty(errorMessage.getText()) ? View.GONE : View.VISIBLE);
        subsTitle.setVisibility(TextUtils.isEmpty(subsTitle.getText()) ? View.GONE : View.VISIBLE);
        subsCopy.setVisibility(TextUtils.isEmpty(subsCopy.getText()) ? View.GONE : View.VISIBLE);
        helpTitle.setVisibility(TextUtils.isEmpty(helpTitle.getText()) ? View.GONE : View.VISIBLE);
        helpCopy.setVisibility(TextUtils.isEmpty(helpCopy.getText()) ? View.GONE : View.VISIBLE);

    }

    protected void setState(PPExistingSubsStates newState) {
        // Repeating the current state is a no-op, so updateState does not rerun.
        if (state != newState) {
            state = newState;
            updateState();
        }
    }

    protected void updateState() {

        // Despite the name, this is true when the current state is LoggedIn.
        boolean oldLoggedInState = state == PPExistingSubsStates.PPExistingSubsStateLoggedIn ? true : false;

        // A row appears only when the network is reachable, the user is not logged in, and the
        // auth defines that parameter. Authorizing counts as not logged in.
        boolean showUsernameRow = NetworkReachability.isNetworkReachable() &&
                !oldLoggedInState && pugpigAuth.userIDParameter != null;
        boolean showPasswordRow = NetworkReachability.isNetworkReachable() &&
                !oldLoggedInState && pugpigAuth.passwordParameter != null;

        // Now set some behaviour on the edittext boxes.

        String userBehaviour = null;
        String passwordBehaviour = "P";

        if (pugpigAuth.parameterFormatting != null) {
            // The format is "user:password". For example "CE:" splits to ["CE"], so the password
            // keeps "P". ":A" splits to ["", "A"], giving no user behaviour and a plain-text
            // password.
            String[] behaviourStrings = pugpigAuth.parameterFormatting.split(":");

            if (behaviourStrings.length > 0 && behaviourStrings[0].length() > 0) {
                userBehaviour = behaviourStrings[0];
            }

            if (behaviourStrings.length > 1 && behaviourStrings[1].length() > 0) {
                passwordBehaviour = behaviourStrings[1];
            }
        }

        setBehaviourForEditText(userID, userBehaviour);
        setBehaviourForEditText(password, passwordBehaviour);

        userIDRow.setVisibility(showUsernameRow ? View.VISIBLE : View.GONE);
        passwordRow.setVisibility(showPasswordRow ? View.VISIBLE : View.GONE);

        // calling this seems to fix up the button colour.
        afterTextChanged(null);

        // Looks up the key stored for the current state and resolves it to the button text.
        PPStringUtils.setLocalizedHTML(buttonTitles.get(state), loginButton);

        if (oldLoggedInState) {
            errorMessage.setText("");

            subsTitle.setText(PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_heading_loggedinsubscriber)));
            // A subscription message from the auth takes priority; otherwise the copy depends on
            // hasPurchasedSubscription, with fixed English fallbacks if the keys have no text.
            CharSequence copy = !TextUtils.isEmpty(pugpigAuth.subscriptionMessage()) ?
                    pugpigAuth.subscriptionMessage() :
                        pugpigAuth.hasPurchasedSubscription() ?
                           (PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_copy_loggedinsubscriber), "Your subscription is active.")) :
                                PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_copy_expiredsubscriber), "Your subscription is inactive.")

                    ;

            subsCopy.setText(copy);

            // The existing-subscriber help strings are preferred, with the general subscriber help
            // used when they are empty.
            CharSequence helpTitleString =  PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_heading_existingsubscriberhelp));
            helpTitleString = TextUtils.isEmpty(helpTitleString) ? PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_heading_subscriberhelp)) : helpTitleString;
            helpTitle.setText(helpTitleString);

            CharSequence helpCopyString = PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_copy_existingsubscriberhelp));
            helpCopyString = TextUtils.isEmpty(helpCopyString) ? PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_copy_subscriberhelp)) : helpCopyString;

            PPStringUtils.setLocalizedHTML(helpCopyString, helpCopy);
        }
        else {
            subsTitle.setText(PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_heading_existingsubscriber)));
            subsCopy.setText(PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_copy_existingsubscriber)));
            helpTitle.setText(PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_heading_subscriberhelp)));
            PPStringUtils.setLocalizedHTML(indexedKey(R.string.pugpig_copy_subscriberhelp), helpCopy);
        }

        // Change the title if appropriate.
        if (getActivity() instanceof DetailViewController) {
            DetailViewController controller = (DetailViewController) getActivity();
            if (controller.id() != null) {
                MenuOptions options = new MenuOptions();
                AccountViewController.populateMenu(options);
                controller.toolbar().setTitle(options.get(controller.id()).content);
            }
        }
    }
}
