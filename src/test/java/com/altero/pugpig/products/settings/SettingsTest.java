/*
 * Robolectric tests that drive the settings, help and account screens as a reader would, checking
 * what each control stores on PugpigProducts or the AppDelegate. A click or account call queues an
 * activity intent. The test reads that intent from the shadow application and builds the activity
 * from it, then clicks its views. nextStarted takes intents in the order they were queued, so each
 * one must be read right after the click that queued it. idle drains the main looper so posted
 * work has run before assertions, and general chains these steps to reach the General detail
 * screen. Tests that change the shared endpoint or forced country return it to the configured
 * value.
 */
package com.altero.pugpig.products.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.DocumentsTest;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.PugpigProducts;
import com.altero.pugpig.products.ReaderTest;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.slideshow.SlideshowActivity;
import com.altero.pugpig.ui.FeedPickerViewController;
import com.altero.pugpig.ui.TableView;
import com.altero.pugpig.ui.toolbar.PPToolbarIcons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

import stubs.FeedServer;

/**
 * Each screen is reached from the toolbar's icons, as the reader reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Takes the next intent queued by startActivity on the Robolectric application, or null if
     * none is waiting, so reading twice after one click yields null.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Runs each task already posted to the main looper without advancing its clock; delayed tasks
     * need idleFor instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The rows live in a ListFragment attached at R.id.settings_list, which setup() on the
     * activity must already have added.
     */
    private static ListView menu(SettingsViewController screen) {
        return ((ListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.settings_list)).getListView();
    }

    /**
     * Rows are matched by the adapter item's toString, first match wins; the null view passed to
     * performItemClick works only if the listener uses position and id alone.
     */
    private static void pick(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // A missing row fails loudly, so a renamed title shows up by name rather than as a later
        // null intent.
        throw new AssertionError("no row " + title);
    }

    /**
     * handleClick must report "settings" as handled, and each buildActivity consumes the intent
     * queued by the step before it.
     */
    private static DetailViewController general() {
        assertTrue(new PPToolbarIcons().handleClick("settings"));
        SettingsViewController settings = Robolectric.buildActivity(SettingsViewController.class, nextStarted()).setup().get();
        pick(menu(settings), "General");
        DetailViewController detail = Robolectric.buildActivity(DetailViewController.class, nextStarted()).setup().get();
        // Lets the detail screen finish its posted setup before callers look up its views.
        idle();
        return detail;
    }

    @Test
    public void settingsListsGeneralWebContentAndPrivacyAndGeneralShowsItsSections() {
        assertTrue(new PPToolbarIcons().handleClick("settings"));
        SettingsViewController settings = Robolectric.buildActivity(SettingsViewController.class, nextStarted()).setup().get();
        ListView list = menu(settings);
        // Exactly three rows, in the order General, About, Privacy.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("General", list.getAdapter().getItem(0).toString());
        assertEquals("About", list.getAdapter().getItem(1).toString());
        assertEquals("Privacy", list.getAdapter().getItem(2).toString());

        pick(list, "General");
        Intent detail = nextStarted();
        assertEquals(DetailViewController.class.getName(), detail.getComponent().getClassName());
        DetailViewController screen = Robolectric.buildActivity(DetailViewController.class, detail).setup().get();
        idle();
        // Every one of these views must be visible on General; an absent id throws from
        // findViewById before the assertion runs.
        for (int id : new int[] {R.id.text_resize, R.id.nightmodeSwitch, R.id.autoArchiveDuration, R.id.reset_button, R.id.more_help, R.id.version}) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
    }

    @Test
    public void textSizeNightModeCleanupAndAutomaticDownloadsAreStored() {
        DetailViewController screen = general();
        ViewGroup sizes = screen.findViewById(R.id.text_resize);
        // Children of text_resize act as size buttons by index: child 2 stores size 2 and child 0
        // stores 0.
        sizes.getChildAt(2).performClick();
        assertEquals(2, PugpigProducts.contentFontSize());
        sizes.getChildAt(0).performClick();
        assertEquals(0, PugpigProducts.contentFontSize());

        Switch night = screen.findViewById(R.id.nightmodeSwitch);
        boolean before = PugpigProducts.contentNightMode();
        // Checked as a flip of the prior value, so the test holds whatever night mode was stored
        // before.
        night.performClick();
        assertEquals(!before, PugpigProducts.contentNightMode());

        AppDelegate app = (AppDelegate) Application.delegate();
        // Config's durations are 7 and 30 days, then "never" once.
        Button cleanup = screen.findViewById(R.id.autoArchiveDuration);
        cleanup.performClick();
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(3, choice.getListView().getAdapter().getCount());
        // Row 1 of the three stores 30 days, the button then shows that row's label, and the
        // choice dismisses the dialog.
        shadowOf(choice).clickOnItem(1);
        assertEquals(30, app.autoArchiveDuration());
        assertEquals(cleanup.getText().toString(), choice.getListView().getAdapter().getItem(1).toString());
        assertFalse(choice.isShowing());

        Switch wifi = screen.findViewById(R.id.allowWifiDownloadsSwitch);
        assertEquals(View.VISIBLE, wifi.getVisibility());
        boolean wifiBefore = app.allowWifiAutomaticDownloads();
        wifi.performClick();
        assertEquals(!wifiBefore, app.allowWifiAutomaticDownloads());
        Switch mobile = screen.findViewById(R.id.allowMobileDownloadsSwitch);
        boolean mobileBefore = app.allowMobileAutomaticDownloads();
        // setChecked, not a click, so this shows the mobile setting is stored from the switch's
        // checked-change handling.
        mobile.setChecked(!mobileBefore);
        assertEquals(!mobileBefore, app.allowMobileAutomaticDownloads());
    }

    @Test
    public void feedbackSendsTheLogToTheConfiguredAddress() {
        Button feedback = general().findViewById(R.id.feedback_button);
        assertEquals(View.VISIBLE, feedback.getVisibility());
        feedback.performClick();
        // The feedback button starts a chooser, so the mail intent sits inside its EXTRA_INTENT,
        // and EXTRA_EMAIL must hold exactly the one configured address.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"feedback@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void resetRunsOnlyAfterConfirming() throws Exception {
        AppDelegate app = (AppDelegate) Application.delegate();
        String configured = app.activeEndpoint();
        // Moving to another endpoint first gives the reset something visible to undo.
        ReaderTest.resetActiveEndpoint("http://127.0.0.1:1/other.xml");
        DetailViewController screen = general();

        screen.findViewById(R.id.reset_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Two seconds of looper time let any delayed work from cancelling run; the screen must
        // stay open with the endpoint unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(screen.isFinishing());
        assertEquals("http://127.0.0.1:1/other.xml", app.activeEndpoint());

        screen.findViewById(R.id.reset_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming must finish the detail screen with RESULT_OK.
        idle();
        assertTrue(screen.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The endpoint returns to the configured one only once delayed work has run, so the clock
        // is advanced before checking it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(configured, app.activeEndpoint());
    }

    @Test
    public void helpOpensTheSlideshowThatPagesThroughTheHelpImages() {
        DetailViewController screen = general();
        screen.findViewById(R.id.more_help).performClick();
        Intent help = nextStarted();
        assertEquals(SlideshowActivity.class.getName(), help.getComponent().getClassName());
        SlideshowActivity slideshow = Robolectric.buildActivity(SlideshowActivity.class, help).setup().get();
        idle();
        ViewPager pager = slideshow.findViewById(R.id.pager);
        // The help slideshow has three pages and, below, three indicator dots.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        idle();
        assertEquals(1, pager.getCurrentItem());
        ViewGroup dots = slideshow.findViewById(R.id.page_indicator);
        assertEquals(3, dots.getChildCount());
        // The pager's last child is taken as the page just shown; its image must have a drawable
        // loaded.
        android.widget.ImageView shown = pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.slideshow_image);
        assertTrue(shown.getDrawable() != null);
    }

    @Test
    public void tenTapsOnTheVersionOpenFeedCustomisation() {
        DetailViewController screen = general();
        TextView version = screen.findViewById(R.id.version);
        // Nine taps fall one short, so the latest dialog is either null or one without
        // countryListView.
        for (int tap = 0; tap < 9; tap++) {
            version.performClick();
        }
        AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(before == null || before.findViewById(R.id.countryListView) == null);
        version.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView countries = dialog.findViewById(R.id.countryListView);
        assertEquals("No forced location", countries.getAdapter().getItem(0).toString());

        // Row 0 is the "No forced location" entry, so row 1 maps to the first ISO country code.
        countries.performItemClick(null, 1, 1);
        assertEquals(java.util.Locale.getISOCountries()[0], ((AppDelegate) Application.delegate()).activeForcedNetworkCountryCode());
        // Choosing a country dismisses the dialog, and the forced code is cleared afterwards so
        // later tests see no forced country.
        assertFalse(dialog.isShowing());
        ((AppDelegate) Application.delegate()).setActiveForcedNetworkCountryCode(null);
    }

    @Test
    public void accountLoginNeedsAPasswordAndAWrongOneShowsTheError() throws Exception {
        // The sign-in URL that Config.plist names.
        com.sun.net.httpserver.HttpServer server = FeedServer.start(8321, new File("stubs/feed"));
        // The finally block stops the stub server even when an assertion fails, freeing its port
        // for later tests.
        try {
            assertTrue(((AppDelegate) Application.delegate()).showAccount());
            Intent account = nextStarted();
            assertEquals(AccountViewController.class.getName(), account.getComponent().getClassName());
            SettingsViewController accountScreen = (SettingsViewController) Robolectric.buildActivity(AccountViewController.class, account).setup().get();
            ListView list = menu(accountScreen);
            String login = list.getAdapter().getItem(0).toString();
            pick(list, login);
            Intent detail = nextStarted();
            // The first row's detail intent names its item through the "item_id" extra.
            assertEquals("account_existing_subscribers:0", detail.getStringExtra("item_id"));
            DetailViewController screen = Robolectric.buildActivity(DetailViewController.class, detail).setup().get();
            idle();

            EditText user = screen.findViewById(R.id.userID);
            EditText password = screen.findViewById(R.id.password);
            Button loginButton = screen.findViewById(R.id.loginButton);
            user.setText("reader@example.com");
            idle();
            // Login stays disabled with only the user field filled; idle lets the text-change
            // handling post its update.
            assertFalse(loginButton.isEnabled());
            password.setText("wrong");
            idle();
            // Text in both fields enables the login button.
            assertTrue(loginButton.isEnabled());

            loginButton.performClick();
            TextView error = screen.findViewById(R.id.errorMessage);
            // Sign-in answers asynchronously against the stub server, so waitFor polls until the
            // error view appears, and its text must be the sign-in auth error string.
            DocumentsTest.waitFor(() -> error.getVisibility() == View.VISIBLE);
            assertEquals(Application.context().getString(R.string.pugpig_autherror_signin), error.getText().toString());
        } finally {
            server.stop(0);
        }
    }
}
