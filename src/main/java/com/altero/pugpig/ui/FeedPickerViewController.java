/*
 * Shows a screen listing the endpoints from the shared config, and when a row is tapped it passes
 * that row's "URL" to the app delegate's resetActiveEndpoint. init loads the feeds and the
 * delegate. onCreate adds the background, an optional logo, an optional intro label, the title and
 * the table as subviews. viewDidLoad styles them and derives cellHeight from the list font, while
 * viewWillAppear and rotation call layoutSubviews to place them. layoutSubviews reads feeds and
 * cellHeight, so it needs init and viewDidLoad to have run first. The controller is both delegate
 * and data source of its own table, and every row indexes the feeds list directly.
 */
package com.altero.pugpig.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;

public class FeedPickerViewController extends AppCompatViewController implements TableView.Delegate, TableView.DataSource
{
	/**
	 * Tag put on each new cell's label so a reused cell can find that label again with
	 * findViewWithTag.
	 */
	private final static int cellLabelId = 1;
	final static private float textFontSize = 24.0F;
	
	private AppDelegate appDelegate;

	private RelativeLayout view;

	private ImageView backgroundImage;
	private ImageView logoImage;
	private Label introLabel;
	private Label titleLabel;
	private TableView feedListView;
	private float cellHeight;
	/**
	 * Endpoint Dictionary entries from the config; a row shows an entry's "Name" and selecting it
	 * uses the entry's "URL".
	 */
	private ArrayList feeds;
	
	public FeedPickerViewController() {
		super(R.layout.plainview);
	}
	
	/**
	 * Places views bottom-up: the list sits one margin above the bottom edge, the title a spacer
	 * above the list, the intro a spacer above the title, and the logo hangs from below the status
	 * bar.
	 */
	private void layoutSubviews() {
		PPTheme theme = PPTheme.currentTheme();
		float margin = theme.scaleToDisplayDensity(PPTheme.isPhone() ? 20 : 40);
		float spacer = cellHeight * 0.5F;

		boolean enableScroll = false;
		// Theme cap on visible rows, where 0 means no cap; with a cap of 4, six feeds show 4 rows
		// and scroll, while three feeds show 3 rows.
		int numberOfRows = theme.intForKey("Feeds.List.NumberOfLines", 0);
		int numberOfFeeds = feeds.size();
		
		if (numberOfRows > 0 && numberOfFeeds > numberOfRows)
			enableScroll = true;
		else
			numberOfRows = numberOfFeeds;
		
		Rect bounds = PPViewUtils.getViewFrame(view);
		float listWidth = Math.min(bounds.size.width - margin * 2, theme.scaleToDisplayDensity(400));
		float listHeight = numberOfRows * cellHeight;
		float logoHeight = logoImage != null ? bounds.size.height * 0.5F : 0;
		float logoY = logoImage != null ? PPTheme.dimenResourceValueInPixels(R.dimen.status_bar_height) + spacer : 0;
		// The 32767 height bound leaves the measured intro text free to wrap over as many lines as
		// it needs.
		float introHeight = introLabel != null ? PPStringUtils.stringSizeWithLabel(introLabel.getText(), introLabel, new Size(bounds.size.width - margin * 2, 32767)).height : 0;
		// A sample string is measured so the title gets one line's height whatever its real text
		// is.
		float titleHeight = PPStringUtils.stringSizeWithLabel("Mj", titleLabel, new Size(bounds.size.width - margin * 2, 32767)).height;
		float minLogoHeight = 0.5F * logoHeight;
		float maxHeight = 2.5F * cellHeight;
		// Height left for the list once margins, spacers, title, intro, logo and the logo's top
		// offset are taken out.
		float available = bounds.size.height - margin * 2 - spacer - titleHeight - introHeight - (introHeight > 0 ? spacer : 0) - logoHeight - logoY;
		// A positive adjust means the list would get less than 2.5 rows, so the logo shrinks by
		// the shortfall; with cellHeight 40, maxHeight is 100, and available 70 gives adjust 30.
		float adjust = maxHeight - available;
		
		if (adjust > 0) {
			logoHeight -= adjust;
			
			if (logoHeight < minLogoHeight) {
				// Drop the logo entirely and give its space to the list
				available += logoHeight + logoY + adjust;
				logoHeight = 0;
				logoY = 0;
			}
			else {
				// The shrink exactly covered the shortfall, so the list gets 2.5 rows of room.
				available = maxHeight;
			}
		}
		
		// Caps the list at the space left and turns on its scroll bar, even when the row cap alone
		// did not.
		if (listHeight > available) {
			listHeight = available;
			enableScroll = true;
		}
		
		PPViewUtils.setViewFrame(backgroundImage, new Rect(0, 0, bounds.size.width, bounds.size.height));		
		// Reapplies the background for the current orientation on every layout pass.
		setBackground(Application.orientation());

		PPViewUtils.setViewFrame(feedListView, new Rect((bounds.size.width - listWidth) / 2, bounds.size.height - margin - listHeight, listWidth, listHeight));
		PPViewUtils.setViewFrame(titleLabel, new Rect(0, PPViewUtils.getViewFrame(feedListView).origin.y - spacer - titleHeight, bounds.size.width, titleHeight));
		
		if (introLabel != null)
			PPViewUtils.setViewFrame(introLabel, new Rect(0, PPViewUtils.getViewFrame(titleLabel).origin.y - spacer - introHeight, bounds.size.width, introHeight));
			
		if (logoImage != null)
			PPViewUtils.setViewFrame(logoImage, new Rect(0, logoY, bounds.size.width, logoHeight));

		
		feedListView.setVerticalScrollBarEnabled(enableScroll);
	}
	
	private void setBackground(int orientation) {
		PPTheme theme = PPTheme.currentTheme();
		// Any orientation other than SCREEN_ORIENTATION_PORTRAIT uses the landscape key; a 0 id
		// means the theme has none, and the current image is kept.
		int resourceId = theme.imageForKey(orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? "Feeds.BackgroundImage.Portrait" : "Feeds.BackgroundImage.Landscape");

		if (resourceId != 0)
            backgroundImage.setImageResource(resourceId);
	}

	private void setup() {		
		PPConfig config = PPConfig.sharedConfig();
		appDelegate = (AppDelegate)Application.delegate();
		feeds = config.endpoints();
	}

	@Override
	public void didRotateFromInterfaceOrientation(int fromInterfaceOrientation)
	{
		super.didRotateFromInterfaceOrientation(fromInterfaceOrientation);
		layoutSubviews();
	}

	@Override
	public void init() {
		// Applies the theme's orientation lock, keyed under the splash setting, before loading
		// data.
		PPTheme.currentTheme().setOrientation(this, "Splash.LockOrientation");
		setup();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		view = findViewById(R.id.root);

		PPTheme theme = PPTheme.currentTheme();
		// Placeholder square bounds for adding subviews; layoutSubviews sets the real frames
		// later.
		float themeWidth = theme.scaleToDisplaySize(1024);
		float themeHeight = theme.scaleToDisplaySize(1024);
		Rect bounds = new Rect(0, 0, themeWidth, themeHeight);
		
		backgroundImage = new ImageView(getContext());
		PPViewUtils.addSubview(view, backgroundImage, bounds, 18);		

		// The logo exists only if the theme has this resource; a null logoImage makes
		// layoutSubviews give it zero height and offset.
		int resourceId = PPTheme.currentTheme().imageForResourceName("feedlogo");
		
		if (resourceId != 0) {
			logoImage = new ImageView(getContext());
			logoImage.setImageResource(resourceId);
			logoImage.setScaleType(ScaleType.FIT_CENTER);
			PPViewUtils.addSubview(view, logoImage, bounds, 18);
		}

		String copyText = PPStringUtils.get(R.string.pugpig_copy_feeds);
		// The intro label is built only for non-empty copy, so later code checks introLabel for
		// null.
		if (copyText != null && !copyText.isEmpty()) {
			introLabel = new Label(getContext());
			introLabel.setText(copyText);
			PPViewUtils.addSubview(view, introLabel, bounds, 18);
		}
		
		titleLabel = new Label(getContext());
		titleLabel.setId(R.id.feedPickerTitleLabel);
		PPViewUtils.addSubview(view, titleLabel, bounds, 10);
		
		feedListView = new TableView(getContext());
		feedListView.setId(R.id.feedPickerTableView);
		feedListView.setScrollbarFadingEnabled(false);
		feedListView.setVerticalScrollBarEnabled(false);
		PPViewUtils.addSubview(view, feedListView, bounds, 13);
	}

	@Override
	public ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer index)
	{
		Label label;
		// Reuses an existing cell when one is free; only newly made cells get the label built and
		// styled.
		ViewGroup cell = tableView.dequeueReusableCellWithIdentifier("FeedCell");
		
		if (cell == null)
		{
			PPTheme theme = PPTheme.currentTheme();

			cell = tableView.cellWithIdentifier("FeedCell");
			cell.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			((RelativeLayout)cell).setGravity(android.view.Gravity.CENTER);
			
			label = new Label(this);
			label.setTextColor(theme.colorForKey("Feeds.List.TextColor"));
			label.setFont(theme.fontForKey("Feeds.List.Font", textFontSize));			
			label.setGravity(android.view.Gravity.CENTER);
			label.setTag(cellLabelId);
			label.setMaxLines(1);
			label.setEllipsize(TextUtils.TruncateAt.END);
			cell.addView(label);
		}
		else
		{
			label = cell.findViewWithTag(cellLabelId);
		}
			
		// Row index maps straight to a feeds entry, which must be a Dictionary holding the display
		// name.
		Dictionary feed = (Dictionary)feeds.get(index);
		label.setText((String)feed.objectForKey("Name"));
		
		return cell;
	}

	@Override
	public void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer indexPath)
	{
		// Passes the chosen entry's URL string to the delegate, which switches the active
		// endpoint.
		String endpoint = (String)((Dictionary)feeds.get(indexPath)).objectForKey("URL");
		appDelegate.resetActiveEndpoint(endpoint);
	}

	@Override
	public float tableViewHeightForRowAtIndexPath(TableView tableView, Integer indexPath) {
		return cellHeight;
	}

	@Override
	public int tableViewNumberOfRowsInSection(TableView tableView, int section) {
		return feeds.size();
	}

	@Override
	public void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer indexPath) {
		
	}

	@Override
	public Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer indexPath) {
		return indexPath;
	}

	@Override
	public void viewDidLoad() {
		super.viewDidLoad();

		PPTheme theme = PPTheme.currentTheme();		
		view.setBackgroundColor(theme.colorForKey("Feeds.BackgroundColor"));
		
		if (introLabel != null) {
			introLabel.setGravity(android.view.Gravity.CENTER);
			int textColor = theme.colorForKey("Feeds.Copy.TextColor");
			// When the theme has no copy colour, the text falls back to black.
			introLabel.setTextColor(textColor == PPTheme.NO_COLOR ? android.graphics.Color.BLACK : textColor);
			introLabel.setFont(theme.fontForKey("Feeds.Copy.Font", textFontSize * 0.8F));
			introLabel.setMaxLines(0);
		}
		
		titleLabel.setGravity(android.view.Gravity.CENTER);
		
		int textColor = theme.colorForKey("Feeds.Title.TextColor");
		titleLabel.setTextColor(textColor == PPTheme.NO_COLOR ? android.graphics.Color.BLACK : textColor);
		titleLabel.setFont(theme.fontForKey("Feeds.Title.Font", textFontSize));
		titleLabel.setText(PPStringUtils.get(R.string.pugpig_title_feeds));
		
		feedListView.setBackgroundColor(theme.colorForKey("Feeds.List.BackgroundColor"));
		feedListView.setDelegate(this);
		feedListView.setDataSource(this);
		
		Size titleSize = PPStringUtils.stringSizeWithFont("Mj", theme.fontForKey("Feeds.List.Font", textFontSize), new Size(32767, 32767));
		// Row height is 1.4 times one line of the list font; layoutSubviews derives its spacer
		// (half a row) and the 2.5-row minimum from it.
		cellHeight = 1.4F * titleSize.height;
	}

	@Override
	public void viewWillAppear() {
		super.viewWillAppear();
		layoutSubviews();
    	KGAnalyticsManager.sharedInstance().setScreenFeedPicker();
	}

	@Override
	public void viewWillDisappear() {
		super.viewWillDisappear();
	}

	@Override
	public void willRotateToInterfaceOrientation(int toInterfaceOrientation) {
		// The background is swapped before the superclass handles rotation;
		// didRotateFromInterfaceOrientation then redoes the full layout.
		setBackground(toInterfaceOrientation);
		super.willRotateToInterfaceOrientation(toInterfaceOrientation);
	}
}
