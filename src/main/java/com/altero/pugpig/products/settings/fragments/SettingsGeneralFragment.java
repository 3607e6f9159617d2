/*
 * Builds the general settings screen, covering text size, night mode, archive cleanup, automatic
 * downloads, reset, help slideshow, feedback and version info. Each control reads its current
 * value from the app delegate, the shared config or PugpigProducts when it is built, and writes
 * back through the same objects when the user changes it. init inflates and wires everything and
 * assigns the fields, and onResume must run after it because autoDownloadRefresh reads those
 * fields. While the fragment is resumed it observes network reachability so the auto-download rows
 * are rebuilt on connectivity changes. Tapping the version label ten times within five seconds
 * opens a hidden dialog for feed preview mode, a feed code and a forced country.
 */
package com.altero.pugpig.products.settings.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.net.pushnotification.KGPushProviderManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.PugpigProducts;
import com.altero.pugpig.products.lib.BuildConfig;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.slideshow.SlideshowActivity;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPSegmentedControl;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPNetworkUtils;
import com.altero.pugpig.util.PPSharingUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.URLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

public class SettingsGeneralFragment extends BaseFragment {
	
	/**
	 * Button whose label shows the current cleanup period; tapping it opens the choice dialog and
	 * setCleanupDuration relabels it.
	 */
	private Button cleanupDuration;
	/**
	 * These five views are assigned in init and only toggled between VISIBLE and GONE by
	 * autoDownloadRefresh.
	 */
	private Switch _allowMobileDownloadsSwitch;
	private Switch _allowWifiDownloadsSwitch;
	private TextView _allowAutoDownloadsLabel;
	private TextView _allowAutoDownloadsCopy;
	private TextView _allowAutoDownloadsWarningCopy;

	// Support for multiple text sizes
	private PPSegmentedControl _textSize;
	/**
	 * Row holding the slider and its small and large icons, shown instead of the segmented control
	 * when there are more than three sizes.
	 */
	private LinearLayout _textSizeContinuous;
	/**
	 * Stays null unless the slider branch of init ran, and textSizeChange relies on that null to
	 * pick its source.
	 */
	private SeekBar _textSizeSeek;

	/**
	 * Count of version-label taps within the current five-second window, and the time of the
	 * window's first tap (0 when no window is open).
	 */
	private int _internalSettingsTriggerCount = 0;
	private long _internalSettingsTriggerStartTime = 0;

	/**
	 * Maps the stored cleanup period in days to a row of the choice list, using the first
	 * configured duration that is at least the stored value. With durations {7, 30, 90}, a stored
	 * 14 gives index 1 (30 days), a stored 200 falls through to index 2, and 0 gives 3, the extra
	 * "never" row.
	 */
	private int autoArchiveDurationIndex() {
		int[] durations = PPConfig.sharedConfig().autoArchiveDurations();
		int duration = ((AppDelegate)Application.delegate()).autoArchiveDuration();
		
		// Never clean up
		if (duration == 0) {
			// One past the last duration is the "never" slot that cleanupDurationChanged appends
			// to the list.
			return durations.length;
		}
		for (int i=0; i<durations.length; i++) {
			if (duration <= durations[i]) {
				return i;
			}
		}
		// A stored value above every configured duration is shown as the largest one rather than
		// as "never".
		return durations.length-1;
	}
	
	private String autoArchiveDurationString() {
		int[] durations = PPConfig.sharedConfig().autoArchiveDurations();
		int i = autoArchiveDurationIndex();
		
		// The period is turned from days into milliseconds. The long literals make the product a
		// long, because 30 days is 2,592,000,000 ms, which is more than an int can hold.
		return i < durations.length 
				? PPStringUtils.getDurationString(durations[i] * 1000l * 60l * 60l * 24l)
				: PPStringUtils.get(R.string.pugpig_option_cleanup_never);
	}
	
	private  void cleanupDurationChanged() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(PPStringUtils.get(R.string.pugpig_copy_cleanup));

		int[] durations = PPConfig.sharedConfig().autoArchiveDurations();
		// One extra slot is kept for "never", so the list positions match autoArchiveDurationIndex
		// and setCleanupDuration.
		CharSequence[] items = new CharSequence[durations.length + 1];
		for (int i = 0; i<durations.length; i++) {
			items[i] = PPStringUtils.getDurationString(durations[i] * 1000l * 60l * 60l * 24l);
		}
		items[durations.length] = PPStringUtils.get(R.string.pugpig_option_cleanup_never);

        // Preselects the current row, and the clicked position goes straight to setCleanupDuration
        // as an index.
        builder.setSingleChoiceItems(items, autoArchiveDurationIndex(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
				setCleanupDuration(item);
				dialog.dismiss();
            }
        });
        builder.show();
	}

	private void autoDownloadRefresh() {
		// Everything starts hidden, and only the rows that pass the checks below are shown again.
		_allowAutoDownloadsLabel.setVisibility(View.GONE);
		_allowAutoDownloadsWarningCopy.setVisibility(View.GONE);
		_allowAutoDownloadsCopy.setVisibility(View.GONE);
		_allowMobileDownloadsSwitch.setVisibility(View.GONE);
		_allowWifiDownloadsSwitch.setVisibility(View.GONE);
		
		String mobileTitle = PPStringUtils.get(R.string.pugpig_title_mobiledownloads);
		String wifiTitle = PPStringUtils.get(R.string.pugpig_title_wifidownloads);
		// A row is offered only when its title string is non-empty. The mobile row also needs the
		// device to have mobile data.
		boolean showMobile = mobileTitle != null && mobileTitle.length() > 0 && PPNetworkUtils.hasMobileDataCapability();
        boolean showWifi = wifiTitle != null && wifiTitle.length() > 0;
		
		// The section appears only when push providers exist. If notifications are disabled, the
		// warning copy is shown in place of the switches, and tapping it opens the system app
		// settings.
		if (KGPushProviderManager.sharedInstance().hasProviders() && (showMobile || showWifi)) {
			_allowAutoDownloadsLabel.setVisibility(View.VISIBLE);
			// Look for push notifications
            if (NotificationManagerCompat.from(Application.context()).areNotificationsEnabled()) {
				_allowAutoDownloadsCopy.setVisibility(View.VISIBLE);
				_allowMobileDownloadsSwitch.setVisibility(showMobile ? View.VISIBLE : View.GONE);
				_allowWifiDownloadsSwitch.setVisibility(showWifi ? View.VISIBLE : View.GONE);
			} else {
				_allowAutoDownloadsWarningCopy.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Index equal to the list length means "never", which is stored as 0 days, the same value
	 * autoArchiveDurationIndex reads back as "never".
	 */
	private void setCleanupDuration(int index) {
		int[] durations = PPConfig.sharedConfig().autoArchiveDurations();

		// Take value from PPConfig unless we're set to "delete never" - which is shown by index == length of list.
		int durationDays = index < durations.length ? durations[index] : 0;
		
		((AppDelegate)Application.delegate()).setAutoArchiveDuration(durationDays);
		// The label is rebuilt from the stored value instead of from the index, so it shows
		// exactly what autoArchiveDurationIndex will map it to.
		cleanupDuration.setText(autoArchiveDurationString());
	}
	
	/**
	 * Counts taps inside a five-second window that opens at the first tap. Ten taps at 0.4 s
	 * intervals reach a count of 10 at 3.6 s and open the dialog. A tap after 5 s closes the
	 * window without counting, so the next tap starts a new one.
	 */
	private void handleVersionViewClick() {
		if (_internalSettingsTriggerStartTime == 0) {
			_internalSettingsTriggerStartTime = new Date().getTime();
		}
		if (_internalSettingsTriggerCount < 10) {
			if (new Date().getTime() - _internalSettingsTriggerStartTime < 5000) {
				_internalSettingsTriggerCount ++;
			}
			else {
				// Resetting the start time to 0 lets the next call open a fresh window.
				_internalSettingsTriggerStartTime = 0;
				_internalSettingsTriggerCount = 0;
			}
		}
		// The count is never cleared once it reaches 10, so every later tap on this fragment
		// instance opens the dialog again.
		if (_internalSettingsTriggerCount >= 10) {
			showInternalSettings();
		}
	}
	
	private void hideSoftKeyboard() {
		PPWindowUtils.hideKeyboard(getActivity());
	}
	
	/**
	 * The cancel handler is empty, so only confirmation acts. Confirming closes settings first and
	 * then asks the delegate to run "reset" after the delay.
	 */
	private void resetButtonPressed() {
		AlertDialog alert = new AlertDialog.Builder(getActivity())
		        .setTitle(PPStringUtils.getCharSequence(R.string.pugpig_reset_alert_title))
		        .setNegativeButton(PPStringUtils.getCharSequence(R.string.pugpig_button_cancel), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) { 
		                }
		         }).setPositiveButton(PPStringUtils.getCharSequence(R.string.pugpig_reset_alert_confirm), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) { 
					    	dismissSettings();
				    		// this will perform a reset after some delay time (1.0) without any object specified
				    		PPDispatchUtils.performNewSelectorAfterDelay(Application.delegate(), "reset", null, 1.0);
				    }
		    	}).create();
		alert.show();
	}

	/**
	 * Hidden feed customisation dialog. The preview switch writes its state as soon as it is
	 * toggled, a feed code is sent as a preview-feed deep link when the keyboard's Done is
	 * pressed, and picking a country row saves the forced country. Both of the last two close the
	 * dialog.
	 */
	private void showInternalSettings() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Feed Customisation");

        String forcedNetworkCountryCode = ((AppDelegate)Application.delegate()).activeForcedNetworkCountryCode();
        String[] countryCodes = Locale.getISOCountries();

        // Row 0 is "No forced location", so country i sits at row i + 1 and every row-to-code
        // mapping shifts by one.
        CharSequence[] items = new CharSequence[countryCodes.length + 1];
        items[0] = "No forced location";

        int defaultIndex = 0;

        for (int i = 0; i < countryCodes.length; i++) {
        	String countryCode = countryCodes[i];
        	// Finds the row of the currently forced code, so a code at countryCodes[5] preselects
        	// row 6. With no forced code, or one not in the ISO list, row 0 stays selected.
        	if (defaultIndex == 0 && countryCode != null && forcedNetworkCountryCode != null && countryCode.equals(forcedNetworkCountryCode)) {
        		defaultIndex = i + 1;
			}
        	Locale locale = new Locale("", countryCode);
			items[i + 1] = locale.getDisplayCountry() + " (" + countryCode + ")";
        }

		LayoutInflater inflater = ((Activity)(getContext())).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.feed_customisation, null);

        final Switch previewConfigurationSwitch = dialogView.findViewById(R.id.previewConfiguration);
        previewConfigurationSwitch.setChecked(PPDynamicBundleManager.previewMode());

		final EditText feedCodeText = dialogView.findViewById(R.id.feedCodeText);

		ListView countryListView = dialogView.findViewById(R.id.countryListView);

		// Takes the single-choice row layout from the theme's alert dialog style, so this list
		// looks like the cleanup dialog's list, and falls back to the platform layout.
		TypedArray attributes = getContext().obtainStyledAttributes(null, R.styleable.AlertDialog, R.attr.alertDialogStyle, 0);
		// Load the user selected layout from the alert dialog attributes
		int singleChoiceItemLayout = attributes.getResourceId(R.styleable.AlertDialog_singleChoiceItemLayout, android.R.layout.select_dialog_singlechoice);
		// TypedArray instances must be recycled once read.
		attributes.recycle();
		ListAdapter listAdapter = new ArrayAdapter(getContext(), singleChoiceItemLayout, Arrays.asList(items));

		countryListView.setAdapter(listAdapter);
		countryListView.setItemChecked(defaultIndex, true);

        builder.setView(dialogView);

        final AlertDialog feedConfigDialog = builder.create();

        previewConfigurationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		PPDynamicBundleManager.setPreviewMode(isChecked);
        	}
        });

        feedCodeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        // Only the Done action acts. An empty code sends no deep link, but the keyboard is
		        // still hidden and the dialog dismissed.
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	String text = feedCodeText.getText().toString();
		        	if (text.length() > 0) {

		        		AppDelegate appDelegate = (AppDelegate)Application.delegate();
						appDelegate.handleDeepLink(URLUtils.URLWithString(String.format("pugpig://previewfeed?code=%s", text)));
		        	}
		        	hideSoftKeyboard();
		        	feedConfigDialog.dismiss();
		            handled = false;
		        }
		        return handled;
		    }
		});

        countryListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
           public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

           	// Row 0 clears the forced country with null, and any other row undoes the +1 shift to
           	// get back its ISO code.
           	String newForcedCountryCode = position == 0 ? null : countryCodes[position - 1];
        	AppDelegate appDelegate = (AppDelegate)Application.delegate();
			appDelegate.setActiveForcedNetworkCountryCode(newForcedCountryCode);

            hideSoftKeyboard();
            feedConfigDialog.dismiss();
         }
        });

        feedConfigDialog.show();

	}
	
	/**
	 * The slider field is non-null only in slider mode, so it decides which control to read. Both
	 * give a position in the configured font size list, from 0 to size − 1, which is the slider's
	 * range.
	 */
	private void textSizeChange() {
		int contentFontSize = (_textSizeSeek == null) 
									? _textSize.selectedItem().intValue()
									: _textSizeSeek.getProgress();
		
		PugpigProducts.setContentFontSize(contentFontSize);
	}

	/**
	 * Logs a summary of the shared preferences, then opens an email draft to the configured debug
	 * address with version details in the body and the log files attached.
	 */
	protected void emailDebugLogs() {
		String appName = Application.context().getString(R.string.app_name);
		String version = PPConfig.appVersionExpanded(false);
		String settingsVersion = settingsVersionText();
		
    	StringBuilder sb = new StringBuilder();
		
		SharedPreferences sharedPrefs = Application.preferences();
		// TreeSet sorts the keys, so the dump has a stable order.
		SortedSet<String> keys = new TreeSet<String>(sharedPrefs.getAll().keySet());
		for (String key : keys) {
			// Only each key and the length of its value's string form are written, not the value.
			// Null values give an empty length, and the last key gets no newline.
			sb.append(' ').append(key).append('`').append(sharedPrefs.getAll().get(key)!=null?Integer.valueOf(sharedPrefs.getAll().get(key).toString().length()):"").append(keys.last().equals(key) ? "" : '\n');
		}
		// Newlines become " | " to keep it on one log line. For preferences {b:"xy", a:5} the line
		// reads "[2]  a`1 |  b`2".
		PPLog.Log("Shared preferences: [%d] %s", keys.size(), sb.toString().replace("\n", " | "));
		PPLog.Log("---- Sharing log ----");

		PPSharingUtils.composeEmail(new String[] { PPConfig.sharedConfig().debugLogEmailAddress() },
									appName + " " + version,
									PPStringUtils.get(R.string.pugpig_copy_email_log) 
											+ "\n\nVERSION INFO:\n" 
											+ appName + " " + version + "\n" 
											+ settingsVersion 
											+ (PPAppUtils.isPreviewApplication() ? ("\nPreview Application") : ""), 
									Log.FileURIs());
	}

	/**
	 * Builds the whole screen. The config flags decide which sections stay visible, and each
	 * visible section is styled from the current theme and given its listeners. It also assigns
	 * the fields that later callbacks read.
	 */
	@Override
	protected ViewGroup init(LayoutInflater layoutInflater, ViewGroup parent) {
		ViewGroup root = (ViewGroup) layoutInflater.inflate(R.layout.settings_general, parent, false);
		PPTheme theme = PPTheme.currentTheme();
		PPConfig config = PPConfig.sharedConfig();
		
		PPStringUtils.setTextView(R.string.pugpig_title_settings_general, root.findViewById(R.id.settings_title));
		PPStringUtils.setTextView(R.string.pugpig_title_textresize, root.findViewById(R.id.text_resize_label));
		PPStringUtils.setTextView(R.string.pugpig_title_nightmode, root.findViewById(R.id.nightmodeLabel));
		PPStringUtils.setTextView(R.string.pugpig_title_cleanup, root.findViewById(R.id.autoArchiveLabel));
		PPStringUtils.setTextView(R.string.pugpig_copy_cleanup, root.findViewById(R.id.autoArchiveCopy));
		PPStringUtils.setTextView(R.string.pugpig_title_autodownloads, root.findViewById(R.id.allowAutoDownloadsLabel));
		PPStringUtils.setTextView(R.string.pugpig_copy_autodownloads_nopush, root.findViewById(R.id.allowAutoDownloadsWarningCopy));
		PPStringUtils.setTextView(R.string.pugpig_copy_autodownloads, root.findViewById(R.id.allowAutoDownloadsCopy));
		PPStringUtils.setTextView(R.string.pugpig_title_mobiledownloads, root.findViewById(R.id.allowMobileDownloadsSwitch));
		PPStringUtils.setTextView(R.string.pugpig_title_wifidownloads, root.findViewById(R.id.allowWifiDownloadsSwitch));
		PPStringUtils.setTextView(R.string.pugpig_button_more_help, root.findViewById(R.id.more_help));
		PPStringUtils.setTextView(R.string.pugpig_title_reset, root.findViewById(R.id.reset_title));
		PPStringUtils.setTextView(R.string.pugpig_copy_reset, root.findViewById(R.id.reset_copy));
		PPStringUtils.setTextView(R.string.pugpig_button_reset, root.findViewById(R.id.reset_button));
		PPStringUtils.setTextView(R.string.pugpig_title_feedback, root.findViewById(R.id.feedback_title));
		PPStringUtils.setTextView(R.string.pugpig_copy_feedback, root.findViewById(R.id.feedback_copy));
		PPStringUtils.setTextView(R.string.pugpig_button_feedback, root.findViewById(R.id.feedback_button));

		cleanupDuration = root.findViewById(R.id.autoArchiveDuration);
		
		View textResizeLabel = root.findViewById(R.id.text_resize_label);
		// Fallback colour passed to each styled button below.
		int buttonColor = theme.colorForKey("PrimaryButton.BackgroundColor");
		
		// Set up text resize control
		_textSize = root.findViewById(R.id.text_resize);
		
		// Support for multiple text sizes
		_textSizeContinuous = root.findViewById(R.id.text_resize_continuous);
		
		int numberOfTextSizes = PPConfig.sharedConfig().fontSizes().size();
		// The resize controls are shown only when resize is enabled and more than one size is
		// configured, since a single size leaves nothing to choose.
		if (config.enableTextResize() && numberOfTextSizes > 1) {
			textResizeLabel.setVisibility(View.VISIBLE);

			// Segmented control for up to three sizes, otherwise a slider
			if (numberOfTextSizes <= 3) {
				_textSize.setVisibility(View.VISIBLE);
				_textSizeContinuous.setVisibility(View.GONE);
								
				_textSize.spacerWidth = (int)theme.scaleToDisplaySize(32);
				
				// Two sizes give the icons small and large. Three add medium in the middle, so the
				// positions line up with the font size indices.
				ArrayList<Integer> images = new ArrayList<Integer>();
				images.add(R.drawable.small);
				if (numberOfTextSizes > 2) {
					images.add(R.drawable.medium);
				}
				images.add(R.drawable.large);
				_textSize.setItems(images);
				
				int normalColor = theme.colorForKey("Settings.SegmentedControl.NormalColor");
				// When the theme returns NO_COLOR, the colour is derived from the settings
				// background instead.
				if (normalColor == PPTheme.NO_COLOR) {
					normalColor = PPColorUtils.textColorForBackgroundColor(theme.colorForKey("Settings.BackgroundColor"));
				}
				int selectionColor = theme.colorForKey("Settings.SegmentedControl.SelectionColor");

				_textSize.setNormalColor(normalColor);
				_textSize.setHighlightedColor(selectionColor);
				_textSize.setSelectedColor(selectionColor);
				// The stored font size is used as the selected segment position, the same value
				// textSizeChange writes back.
				_textSize.setSelectedItem(PugpigProducts.contentFontSize());
				
				// The handler is named by a string, so the compiler does not tie it to
				// textSizeChange; renaming that method needs this string updated too.
				_textSize.addActionForControlEvents(this, "textSizeChange", 2);
			}
			else {
				_textSize.setVisibility(View.GONE);
				_textSizeContinuous.setVisibility(View.VISIBLE);
				_textSizeSeek = root.findViewById(R.id.text_resize_seekbar);
				// The maximum is size − 1, so five sizes give steps 0 to 4. Each step fires
				// textSizeChange, including the setProgress call on the next line if the listener
				// were attached first, which is why it is attached after.
				_textSizeSeek.setMax(numberOfTextSizes - 1);
				_textSizeSeek.setProgress(PugpigProducts.contentFontSize());
				_textSizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {			
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {			
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {			
						textSizeChange();
					}
				});
				
				int sliderColor = theme.colorForKey("Settings.Slider.TintColor");
				if (sliderColor != PPTheme.NO_COLOR) {
					_textSizeSeek.getProgressDrawable().setColorFilter(sliderColor, PorterDuff.Mode.SRC_IN);
				}
				int thumbColor = theme.colorForKey("Settings.Slider.ThumbTintColor");
				// Thumb tinting is only attempted on Jelly Bean or later, and only when the theme
				// supplies a colour.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					if (thumbColor != PPTheme.NO_COLOR) {
						_textSizeSeek.getThumb().setColorFilter(thumbColor, PorterDuff.Mode.SRC_ATOP);
					}
				}
				// With no explicit image tint, the icons take a text colour worked out from the
				// settings background.
				int imageColor = theme.colorForKey("Settings.Slider.ImageTintColor", PPColorUtils.textColorForBackgroundColor(theme.colorForKey("Settings.BackgroundColor")));
				
				ImageView min = root.findViewById(R.id.text_resize_minimum);
				min.setImageResource(R.drawable.small);
				PPTheme.setIconForegroundColor(min, imageColor);
				
				ImageView max = root.findViewById(R.id.text_resize_maximum);
				max.setImageResource(R.drawable.large);
				PPTheme.setIconForegroundColor(max, imageColor);
				
			}
		}
		else {
			textResizeLabel.setVisibility(View.GONE);
			_textSize.setVisibility(View.GONE);
			_textSizeContinuous.setVisibility(View.GONE);
		}
	
		View nightModeLabel = root.findViewById(R.id.nightmodeLabel);
		Switch nightModeSwitch = root.findViewById(R.id.nightmodeSwitch);
		if (config.enableNightMode()) {
			nightModeLabel.setVisibility(View.VISIBLE);
			nightModeSwitch.setVisibility(View.VISIBLE);
			nightModeSwitch.setChecked(PugpigProducts.contentNightMode());
			nightModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					// The switch is disabled while the new value is written, so it cannot be
					// toggled again partway through the write.
					buttonView.setEnabled(false);
					PugpigProducts.setContentNightMode(buttonView.isChecked());
					buttonView.setEnabled(true);
				}
			});
		}
		else {
			nightModeLabel.setVisibility(View.GONE);
			nightModeSwitch.setVisibility(View.GONE);
		}

		// Configure cleanup
		String cleanupString = PPStringUtils.get(R.string.pugpig_title_cleanup);
		int[] cleanupDurations = config.autoArchiveDurations();
		// Cleanup rows are hidden unless the document picker is enabled, the title string is
		// non-empty and at least one duration is configured.
		if (!config.enableDocPicker() || cleanupString == null || cleanupString.length() == 0 || cleanupDurations == null || cleanupDurations.length == 0) {
			root.findViewById(R.id.autoArchiveLabel).setVisibility(View.GONE);
			root.findViewById(R.id.autoArchiveDuration).setVisibility(View.GONE);
			root.findViewById(R.id.autoArchiveCopy).setVisibility(View.GONE);
		}
		else {
			theme.styleButtonWithName(cleanupDuration, "Settings.AutoArchiveButton", buttonColor);
			cleanupDuration.setText(autoArchiveDurationString());
			cleanupDuration.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					cleanupDurationChanged();
				}
			});
		}

		// These must be assigned here before onResume calls autoDownloadRefresh, which
		// dereferences them.
		_allowMobileDownloadsSwitch = root.findViewById(R.id.allowMobileDownloadsSwitch);
		_allowWifiDownloadsSwitch = root.findViewById(R.id.allowWifiDownloadsSwitch);
		_allowAutoDownloadsLabel = root.findViewById(R.id.allowAutoDownloadsLabel);
		_allowAutoDownloadsCopy = root.findViewById(R.id.allowAutoDownloadsCopy);
		_allowAutoDownloadsWarningCopy = root.findViewById(R.id.allowAutoDownloadsWarningCopy);

		theme.styleSwitch(_allowMobileDownloadsSwitch, "Settings");
		_allowMobileDownloadsSwitch.setChecked(((AppDelegate)Application.delegate()).allowMobileAutomaticDownloads());
		_allowMobileDownloadsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				buttonView.setEnabled(false);
				((AppDelegate)Application.delegate()).setAllowMobileAutomaticDownloads(buttonView.isChecked());
				buttonView.setEnabled(true);
			}
		});

		theme.styleSwitch(_allowWifiDownloadsSwitch, "Settings");
		_allowWifiDownloadsSwitch.setChecked(((AppDelegate)Application.delegate()).allowWifiAutomaticDownloads());
		_allowWifiDownloadsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				buttonView.setEnabled(false);
				((AppDelegate)Application.delegate()).setAllowWifiAutomaticDownloads(buttonView.isChecked());
				buttonView.setEnabled(true);
			}
		});

		// The warning copy is only visible when notifications are off, and tapping it opens this
		// app's system details page, where they can be turned back on. The refresh in onResume
		// then picks up the change on return.
		_allowAutoDownloadsWarningCopy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Activity activity = getActivity();
				final Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
				activity.startActivity(intent);
			}
		});

		// Configure reset button
		if (!config.enableReset()) {
			// With reset disabled, all three reset views are hidden.
			root.findViewById(R.id.reset_title).setVisibility(View.GONE);
			root.findViewById(R.id.reset_copy).setVisibility(View.GONE);
			root.findViewById(R.id.reset_button).setVisibility(View.GONE);
		}
		else {
			TextView resetTitle = root.findViewById(R.id.reset_title);
			TextView resetCopy = root.findViewById(R.id.reset_copy);

			resetTitle.setVisibility(View.VISIBLE);
			resetCopy.setVisibility(View.VISIBLE);
			
			Button resetButton = root.findViewById(R.id.reset_button);
			theme.styleButtonWithName(resetButton, "Settings.ResetButton", buttonColor);
			PPStringUtils.setHTML(R.string.pugpig_button_reset, resetButton);
			resetButton.setVisibility(View.VISIBLE);
			
			PPStringUtils.setHTML(R.string.pugpig_title_reset, resetTitle);
			PPStringUtils.setHTML(R.string.pugpig_copy_reset, resetCopy);
			
			resetButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					resetButtonPressed();
				}
			});
		}
	
		// Help slideshow button, shown when slideshow images exist
        if (SlideshowActivity.assetImages().length > 0) {
            // The help button is only set up when the slideshow has asset images.
            Button slideshowButton = root.findViewById(R.id.more_help);
            theme.styleButtonWithName(slideshowButton, "Settings.SlideshowButton", buttonColor);
            PPStringUtils.setHTML(R.string.pugpig_button_more_help, slideshowButton);
            slideshowButton.setVisibility(View.VISIBLE);
            slideshowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Application.context(), SlideshowActivity.class);
                    startActivity(intent);
                }
            });
        }

		PPStringUtils.setHTML(R.string.pugpig_copy_feedback, root.findViewById(R.id.feedback_copy));
		((TextView)root.findViewById(R.id.feedback_title)).setText(PPStringUtils.get(R.string.pugpig_title_feedback));
		
		Button feedbackButton = root.findViewById(R.id.feedback_button);
		theme.styleButtonWithName(feedbackButton, "Settings.FeedbackButton", buttonColor);
		// The feedback button is shown only when a custom debug log address is configured and the
		// button has text.
		feedbackButton.setVisibility(PPConfig.sharedConfig().hasCustomDebugLogEmailAddress() && feedbackButton.getText().length() > 0 ? View.VISIBLE : View.GONE);
		feedbackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				emailDebugLogs();
			}
		});
		feedbackButton.setText(PPStringUtils.get(R.string.pugpig_button_feedback));


		String versionNumber = PPConfig.appVersionName(false);
		String previewSuffix = PPAppUtils.isPreviewApplication() ? " (preview)" : "";
		PPConfig.sharedConfig().hidePoweredByPugpig();
		
		// The short label shows the version name, plus a suffix for preview builds.
		String versionString = PPStringUtils.machineFormat(
				"Version %s%s %s", 
				versionNumber,
				previewSuffix,
				"\nRelease by Alex Sample"
			);
		TextView version = root.findViewById(R.id.version);
		version.setText(versionString);
		version.setAlpha(0.6f);
		
		version.setLongClickable(true);
		// A long press posts a notification with the expanded version and shows a dialog with the
		// full version text, whose "Share logs" button sends the same email as the feedback
		// button. Returning true consumes the press, so the tap counter below is not also
		// advanced.
		version.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				String version = PPConfig.appVersionExpanded(false);
				String msg = settingsVersionText();
				
				Uri launchUri = Uri.parse("pugpig://settings?index=2");
				PPAppUtils.showNotification(1111, "Version Information", version, null, launchUri);
				
				new AlertDialog.Builder(Application.topActivity())
						.setTitle("Version Information")
						.setMessage(msg)
						.setCancelable(false)
						.setPositiveButton("Close", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						})
						.setNegativeButton("Share logs", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								emailDebugLogs();
							}
						})
						.show();
				return true;
			}
		});
	    
		// Each tap feeds the ten-tap counter that opens the hidden feed dialog.
		version.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleVersionViewClick();
			}
		});
		
		return root;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with addObserver in onResume, so reachability changes are not delivered to a
		// paused fragment.
		NetworkReachability.removeObserver(this);			
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding on every resume picks up notification permission changes made in system
		// settings while the app was in the background.
		autoDownloadRefresh();
		hideSoftKeyboard();
		// The callback is named by a string, so a rename of autoDownloadRefresh must update this
		// string as well.
		NetworkReachability.addObserver(this, "autoDownloadRefresh");			
	}
	
	/**
	 * Multi-line version report with framework and app versions, their git hashes, and the Android
	 * and web view versions. It is used both in the version dialog and in the feedback email body.
	 */
	protected String settingsVersionText() {
		String appDescription = PPConfig.appVersionExpanded(false);
		return PPStringUtils.machineFormat(
			"Pugpig Products %s (%s)\nPugpig %s (%s)\nApp %s\n\nAndroid %s\n\n%s", 
				BuildConfig.PPFM_MAJOR_VERSION,
				BuildConfig.PPFM_GIT_HASH,
				BuildConfig.KG_VERSION_NAME,
				BuildConfig.KG_GIT_HASH,
				appDescription, 
				PPConfig.androidVersion(), 
				PPConfig.webViewVersion()
			);
	}
}
