/*
 * Builds and lays out a paywall overlay: a dimmed full-size layer holding a centred panel with a
 * header, a scrollable description of the locked page (title, authors, summary, snapshot) and a
 * row of action buttons. initView creates every subview once and starts the overlay hidden. The
 * setters fill in text, snapshot and document, then request a layout. layoutSubviews computes all
 * frames from the current size and orientation, and onLayout calls it only when the width or
 * height has changed. refreshButtons sets which built-in buttons are visible by asking the shared
 * purchases manager what the user can do, and layout spaces only the visible buttons in an even
 * row.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;

public class PaywallView extends RelativeLayout 
{
	/**
	 * Shared by every instance. initView overwrites it with 128 scaled to the display, and
	 * layoutSubviews uses it as each action button's preferred width, with a height of 0.3 times
	 * that.
	 */
	private static float buttonW = 130; // scaled later

	private Bitmap _snapshot;
	private ScrollView _pageDescription;
	private Label _paywallHeader;
	private Label _paywallMessage;
	private Label _titleLabel;
	private Label _authorsLabel;
	private Label _summaryLabel;
	private ImageView _snapshotView;
	/**
	 * Holds the action buttons in creation order, which is also their left-to-right order in the
	 * bottom row. It can include the custom store button, whose visibility refreshButtons never
	 * changes.
	 */
	private ArrayList _buttons;
	private Button buyButton;
    private Button buySubButton;
    private Button loginButton;
	private Document _document;
	/**
	 * Subtracted from the parent's height in layoutSubviews; zero leaves the overlay as tall as
	 * its parent.
	 */
	private float _marginTop = 0.0f;
	
	private RelativeLayout _paywallContainer;

	private ArrayList buttons() {
		return _buttons;
	}
	
	private Document document() {
		return _document;
	}

	private Label summaryLabel() {
		return _summaryLabel;
	}
	
	private Label authorsLabel() {
		return _authorsLabel;
	}
	
	private Label titleLabel() {
		return _titleLabel;
	}
	
	private ImageView snapshotView() {
		return _snapshotView;
	}
	
	private Label paywallMessage() {
		return _paywallMessage;
	}
	private RelativeLayout paywallContainer() {
		return _paywallContainer;
	}
	private Label paywallHeader() {
		return _paywallHeader;
	}
	private ScrollView pageDescription() {
		return _pageDescription;
	}

	/**
	 * The image is replaced only when the bitmap has a non-zero area, but visibility depends only
	 * on null, so a 0-by-100 bitmap shows the view with the previous image still in it.
	 * layoutSubviews also gives the snapshot a zero-size frame while no snapshot is set.
	 */
	public void setSnapshot(Bitmap snapshot) {
		_snapshot = snapshot;
		if (_snapshot != null && (_snapshot.getWidth() * snapshot.getHeight() > 0) ) {
			snapshotView().setImageBitmap(_snapshot);
		}
		snapshotView().setVisibility((_snapshot == null) ? View.GONE : View.VISIBLE);
	}
	
	public PaywallView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initView();
	}
	
	public PaywallView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView();
	}
	public PaywallView(Context context) {
		super(context);
		
		initView();
	}
	
	/**
	 * Stores the document used by the single-issue buy button. When the purchases manager returns
	 * a non-empty price, that price replaces the default button label. A null document is ignored
	 * and the earlier one is kept. Button visibility is not changed here; refreshButtons reads
	 * _document for that.
	 */
	public void setDocument(Document document) {
		
		if (buyButton == null || document == null) {
			return;
		}

		_document = document;
		String priceString = PPPurchasesManager.sharedManager().priceStringForDocument(document);
		if (priceString != null && priceString.length() > 0) {
			buyButton.setText(priceString);
		}
	}

    /**
     * Web view interaction is enabled only while the paywall is GONE, so an INVISIBLE paywall also
     * disables it. When the paywall is VISIBLE, the page is also scrolled back to the top.
     */
    public void setWebViewUserInteraction(PagedDocControl control) {
        if(control != null && control.mainWebView != null) {
            control.mainWebView.setUserInteractionEnabled(getVisibility() == View.GONE);
            if(getVisibility() == View.VISIBLE) {
                control.mainWebView.scrollTo(0,0);
            }
        }
    }

    public void setFormattedIntentInfo(String[] info) {
    }
	
	/**
	 * Called by every constructor. It builds the centred panel (300 by 300 scaled until
	 * layoutSubviews resizes it), the header and message labels, the description scroll view with
	 * its labels and snapshot, and then the buttons. The button fields must be assigned before
	 * refreshButtons runs, because it reads buyButton, loginButton and buySubButton.
	 */
	private void initView() {
		PPTheme theme = PPTheme.currentTheme();
		
		// Rescales the shared button width each time a view is created, so every instance uses the
		// current theme's scale.
		buttonW = theme.scaleToDisplaySize(128);
		
		RelativeLayout container = new RelativeLayout(getContext());
		container.setBackgroundColor(theme.colorForKey("Paywall.BackgroundColor"));
		LayoutParams layoutParams = new LayoutParams((int)theme.scaleToDisplaySize(300), (int)theme.scaleToDisplaySize(300));
		layoutParams.addRule(CENTER_IN_PARENT);
		
		addView(container, layoutParams);
		_paywallContainer = container;
		
		Label paywallHeader = new Label(getContext());
		ViewUtils.setViewFrame(paywallHeader, new Rect());
		paywallHeader.setBackgroundColor(theme.colorForKey("Paywall.Header.BackgroundColor"));
		paywallHeader.setTextColor(theme.colorForKey("Paywall.Header.TextColor", Color.GRAY));
		paywallHeader.setFont(theme.fontForKey("Paywall.Header.Font", 16));
		paywallHeader.setGravity(Gravity.CENTER);
		
		container.addView(paywallHeader);
		_paywallHeader = paywallHeader;
		
		Label paywallMessage = new Label(getContext()) ;
		ViewUtils.setViewFrame(paywallMessage, new Rect());
		paywallMessage.setTextColor(theme.colorForKey("Paywall.Message.TextColor", Color.GRAY));
		paywallMessage.setFont(theme.fontForKey("Paywall.Message.Font", 16));
		paywallMessage.setMaxLines(3);
		// The message comes from a string resource rendered as HTML, and layoutSubviews sizes its
		// frame from this text.
		PPStringUtils.setHTML(R.string.pugpig_paywall_message, paywallMessage);
		paywallMessage.setGravity(Gravity.CENTER);
		
		container.addView(paywallMessage);		
		_paywallMessage = paywallMessage;
		
		ScrollView pageDescription = new ScrollView(getContext());
		ViewUtils.setViewFrame(pageDescription, new Rect());
		// This description background colour is also passed as the last argument to every action
		// button below.
		int color = theme.colorForKey("Paywall.Description.BackgroundColor",Color.WHITE);
		pageDescription.setBackgroundColor(color);
		
		final Label titleLabel = new Label(getContext());
		ViewUtils.setViewFrame(titleLabel, new Rect());
		titleLabel.setTextColor(theme.colorForKey("Paywall.ArticleTitle.TextColor", Color.GRAY));
		titleLabel.setFont(theme.fontForKey("Paywall.ArticleTitle.Font", 19)); 
		titleLabel.setMaxLines(0); // 0 is infinite lines
		pageDescription.addView(titleLabel);
		_titleLabel = titleLabel;

		final Label authorsLabel = new Label(getContext());
		ViewUtils.setViewFrame(authorsLabel, new Rect());
		authorsLabel.setMaxLines(1);
		authorsLabel.setTextColor(Color.GRAY);
		authorsLabel.setTextColor(theme.colorForKey("Paywall.Authors.TextColor", Color.GRAY));
		authorsLabel.setFont(theme.fontForKey("Paywall.Authors.Font", 16));
		pageDescription.addView(authorsLabel);
		_authorsLabel = authorsLabel;

		final Label summaryLabel = new Label(getContext());
		ViewUtils.setViewFrame(summaryLabel, new Rect());
		summaryLabel.setTextColor(theme.colorForKey("Paywall.Summary.TextColor", Color.GRAY));
		summaryLabel.setFont(theme.fontForKey("Paywall.Summary.Font", 16)); 
		summaryLabel.setMaxLines(0); // 0 is infinite lines
		pageDescription.addView(summaryLabel);
		_summaryLabel = summaryLabel;
		
		ImageView snapshotView = new ImageView(getContext());
		ViewUtils.setViewFrame(snapshotView, new Rect());
		snapshotView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        snapshotView.setAdjustViewBounds(false);
		pageDescription.addView(snapshotView);
		_snapshotView = snapshotView;
		
		ArrayList buttonsArray = new ArrayList();

		// Create the custom store button - only if both its text and URL are defined.
		CharSequence customStoreButtonText = PPStringUtils.getCharSequence(R.string.pugpig_paywall_button_custom);
		URL customStoreButtonURL = URLUtils.URLWithString(PPStringUtils.get(R.string.pugpig_paywall_button_custom_url));
		// Empty text or a null URL leaves the custom store button out of both the panel and the
		// button list.
		if (customStoreButtonText.length() != 0 && customStoreButtonURL != null) {
			final Button customStoreButton = theme.buttonWithName("Paywall.ActionButton", new Rect(0, 0, buttonW, 0.3f * buttonW), color);
			customStoreButton.setText(customStoreButtonText);		
			// Open the custom URL in the browser
			customStoreButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PPBrowserHelper.openURL(customStoreButtonURL);
				}
			});
			container.addView(customStoreButton);
			buttonsArray.add(customStoreButton);
		}

        // The subscribe, login and buy buttons are always created and added to the panel;
        // refreshButtons decides which of them are visible.
        final Button buySubButton = theme.buttonWithName("Paywall.ActionButton", new Rect(0,0,buttonW,0.3f*buttonW), color);
        this.buySubButton = buySubButton;
        buySubButton.setText(PPStringUtils.getCharSequence(R.string.pugpig_paywall_button_subscribe));
        buySubButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                PPPurchasesManager.sharedManager().buySubscription();
            }
        });
        container.addView(buySubButton);
        buttonsArray.add(buySubButton);

		final Button loginButton = theme.buttonWithName("Paywall.ActionButton",new Rect(0,0,buttonW,0.3f*buttonW),color);
		this.loginButton = loginButton;
		loginButton.setText(PPStringUtils.getCharSequence(R.string.pugpig_paywall_button_login));
		loginButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				((AppDelegate)Application.delegate()).showAccount();
			}
		});
		container.addView(loginButton);
		buttonsArray.add(loginButton);

		
		final Button buyButton = theme.buttonWithName("Paywall.ActionButton",new Rect(0,0,buttonW,0.3f*buttonW),color);
		this.buyButton = buyButton;
		buyButton.setText(PPStringUtils.getCharSequence(R.string.pugpig_paywall_button_buysingleissue));
		buyButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Reads document() at click time, so it uses whatever setDocument stored last,
				// which is null until a document has been set.
				PPDocumentUtils.purchase(document(), PPDocumentUtils.RequestedBy.User);
			}
		});
		container.addView(buyButton);
		buttonsArray.add(buyButton);

		_buttons = buttonsArray;
		// Runs before pageDescription is added to the container; it only sets visibility and
		// requests a layout.
		refreshButtons();
		
		// Added after the buttons, so the description scroll view is drawn above them wherever
		// they overlap.
		container.addView(pageDescription);
		_pageDescription = pageDescription;
				
		// A partly transparent black fill dims the page behind the panel across the overlay's full
		// size.
		setBackgroundColor(Color.parseColor("#BB000000"));
		
		setVisibility(View.GONE);
	}
	
	/**
	 * Sets a top margin; layoutSubviews reduces the view's height by this amount.
	 */
	public void setMarginTop(float marginTop) {
		// Takes effect at the next layoutSubviews; this setter does not request a layout itself.
		_marginTop = marginTop;
	}
	
	/**
	 * Worked example with a display scale of 1 (insets 20) and a 500 by 600 panel: the header is
	 * 500 by 60, the description starts at y 60 and is 600 - 120 = 480 tall, and the buttons sit
	 * at y 600 - 50 = 550.
	 */
	public void layoutSubviews() {
		
		if (getWidth() == 0) { 
			// Not laid out yet, try again shortly
			Dispatch.performSelectorAfterDelay(this, "layoutSubviews", null, 0.2f);
			return;
		}
		
		// The cast assumes the overlay's layout params are FrameLayout params; any other type
		// makes it throw ClassCastException.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams(); 
		if (params != null) {
			// If the margin top is set then alter the size of the container view to make it ends of the available space
			params.height = ((View)getParent()).getHeight() - (int)_marginTop;		
			// Setting the params asks for another layout pass, but onLayout reruns this method
			// only if the size actually changes.
			setLayoutParams(params);
		}
		
		PPTheme theme =	PPTheme.currentTheme();
    	int orientation = PPViewUtils.orientationForSize(new Size(getWidth(), getHeight()));
		
		float insets = theme.scaleToDisplaySize(20);
		Rect paywallContainerFrame = new Rect();
		paywallContainerFrame.origin = new Point(0, 0);
		Point center = new Point((float)getWidth()/2.0f, (float)getHeight()/2.0f);
		// Orientation value 2 gives a panel at most 75% wide and 50% tall, capped at 25 by 30
		// insets. Any other value gives at most 55% wide and 75% tall, capped at 30 by 25 insets,
		// and centres it half a toolbar height lower. For example, an 800 by 1200 view with value
		// 2 gets min(600, 500) by min(600, 600), which is 500 by 600.
		if (orientation == 2) {
			paywallContainerFrame.size = new Size(Math.min(getWidth()*0.75f, 25*insets), Math.min(getHeight()*0.5f, 30*insets));
		} else {
			paywallContainerFrame.size = new Size(Math.min(getWidth()*0.55f, 30*insets), Math.min(getHeight()*0.75f, 25*insets));
			center.y += PPTheme.dimenResourceValueInPixels(R.dimen.toolbar_height)/2.0f;
		}
		
		ViewUtils.setViewFrame(paywallContainer(), paywallContainerFrame);
		
		// The frame above puts the panel at the origin; this moves it to the computed centre
		// point.
		PPViewUtils.setCenter(paywallContainer(), center);
		
		// Position the paywallHeader and paywallMessage
		float headerLabelH = insets * 3.0f;
		Size s = new Size(paywallContainerFrame.size.width, headerLabelH);
		ViewUtils.setViewFrame(paywallHeader(), new Rect(0,0,s.width, s.height));
		
		Rect paywallMessageFrame = new Rect(0,0,0,0);
		// The message is measured within the header's size and centred in that same box, so it is
		// drawn over the header.
		paywallMessageFrame.size = PPStringUtils.stringSizeWithFont(paywallMessage().getText(), paywallMessage().getFont(), s);
		paywallMessageFrame.origin.x = s.width * 0.5f - paywallMessageFrame.size.width * 0.5f;
		paywallMessageFrame.origin.y = s.height * 0.5f - paywallMessageFrame.size.height * 0.5f;
		ViewUtils.setViewFrame(paywallMessage(), paywallMessageFrame);
		
		// Six insets of height are left out: three for the header, and three at the bottom so the
		// description ends half an inset above the button row, which starts 2.5 insets from the
		// bottom.
		s = new Size(paywallContainerFrame.size.width, paywallContainerFrame.size.height - 6.0f * insets);
		ViewUtils.setViewFrame(pageDescription(), new Rect(0, headerLabelH, s.width, s.height));
		pageDescription().scrollTo(0,0);
				
		float textX=insets,snapshotY=insets;
		Rect snapshotFrame = new Rect(), snapshotUnionFrame = new Rect();
		
		// Snapshot is placed top right, text to the left of it
		if (snapshotView() != null) {
			// When no image is set yet, a bundled placeholder matching the orientation is decoded.
			// Its frame still has zero size unless setSnapshot supplied a bitmap.
			if (snapshotView().getDrawable() == null) {
				// orientation 1 is landscape
				snapshotView().setImageBitmap(BitmapFactory.decodeResource(getResources(), 
					orientation == 1 ? R.drawable.paywall_snapshot_landscape : R.drawable.paywall_snapshot_portrait));
			}
			
			// The square snapshot is 40% of the panel's current width and sits one inset from the
			// right edge of the description area. A 500-wide panel gives 200 by 200 at x 500 - 20
			// - 200 = 280.
			int snapshotW = (int)(paywallContainer().getWidth() * 0.4f ) ;
			snapshotFrame.size = _snapshot == null ? new Size(0,0) : new Size(snapshotW, snapshotW);
			
			snapshotFrame.origin = new Point(s.width - insets - snapshotFrame.size.width , snapshotY);
			ViewUtils.setViewFrame(snapshotView(), snapshotFrame);
			
			snapshotUnionFrame = PPViewUtils.rectUnion(snapshotUnionFrame, snapshotFrame);
		}
		
		// Text width is the description width minus an inset on each side and, when a snapshot is
		// shown, its width plus one more inset: 500 - 40 - 220 = 240 in the example above. A zero
		// description width falls back to 600, and a negative result is clamped to zero.
		float textW = (s.width == 0 ? 600 : s.width) - 2.0f * insets - (snapshotFrame.size.width != 0 ? snapshotFrame.size.width + insets : 0);
		// The height limit passed to text measuring is 100 title line heights, so the labels
		// effectively grow with their text.
		float textH = 100 * titleLabel().getLineHeight();
		if (textW < 0.f) textW = 0;
		if (textH < 0.f) textH = 0;
		
		Rect titleLabelFrame = new Rect();
		titleLabelFrame.origin = new Point(textX,snapshotY);
		titleLabelFrame.size = PPStringUtils.stringSizeWithFont(titleLabel().getText(), titleLabel().getFont(), new Size(textW, textH ));
		ViewUtils.setViewFrame(titleLabel(), titleLabelFrame);
		
		// The union collects every placed frame, so the scroll content covers whichever of the
		// snapshot and the text reaches lower.
		Rect unionFrame = PPViewUtils.rectUnion(snapshotUnionFrame, titleLabelFrame);

		Rect authorsLabelFrame = new Rect();
		// The authors frame is set only when there is text; setAuthors also hides the label when
		// its text is empty.
		if (authorsLabel().getText().length() > 0) {
			authorsLabelFrame.origin = new Point(textX, titleLabelFrame.origin.y + titleLabelFrame.size.height + 0.5f * insets);
			authorsLabelFrame.size = PPStringUtils.stringSizeWithFont(authorsLabel().getText(), authorsLabel().getFont(), new Size(textW, textH));
			ViewUtils.setViewFrame(authorsLabel(), authorsLabelFrame);
			unionFrame = PPViewUtils.rectUnion(unionFrame, authorsLabelFrame);
		}

		// The summary starts half an inset below whichever of the title or authors frame ends
		// lower.
		Rect descriptionFrame = new Rect();		
		descriptionFrame.origin = new Point(textX,Math.max(authorsLabelFrame.origin.y + authorsLabelFrame.size.height, 
                titleLabelFrame.origin.y + titleLabelFrame.size.height) + 0.5f * insets);
		descriptionFrame.size = PPStringUtils.stringSizeWithFont(summaryLabel().getText(), summaryLabel().getFont(), 
			new Size(textW, textH));
		ViewUtils.setViewFrame(summaryLabel(), descriptionFrame);
		
		unionFrame = PPViewUtils.rectUnion(unionFrame, descriptionFrame);
		// Adds one inset of bottom padding to the scrolled content.
		unionFrame.size.height += insets;
		
		
		// Set the scroll view's content size to anything that was presented in it
		pageDescription().setContentSize(unionFrame.size);


		// Lay out buttons along the bottom - spread out in an even row
		
		int buttonCount = 0;
		// Only visible buttons are counted, so buttons hidden by refreshButtons leave no gap in
		// the row.
		for (Button button : (ArrayList<Button>)_buttons) {
			if (button.getVisibility() == View.VISIBLE) {
				buttonCount++;
			}
		}

		float y = paywallContainerFrame.size.height - 2.5f * insets;
		float w = buttonW, h = 0.3f * buttonW;
		// Centres a row of buttonCount buttons with half-inset gaps between them. With a 500-wide
		// panel, insets 20, width 128 and three buttons, the row is 3*128 + 2*10 = 404 wide,
		// giving x = 48.
		float x = 0.5f * (paywallContainerFrame.size.width - (float)buttonCount * w - (float)(buttonCount-1)*0.5f*insets);
		
		// Make sure we can fit all the buttons, if not, make them narrower
		if (x<0) {
			// When the row would overflow, the buttons shrink to share the panel equally, with
			// half-inset gaps at both ends. A 300-wide panel with three buttons gets w =
			// floor((300 - 40) / 3) = 86, starting at x 10.
			w = (float)Math.floor((paywallContainerFrame.size.width-(float)(buttonCount+1)*0.5f*insets) / ((float)buttonCount));
			x = 0.5f * insets;
		}
		
		ArrayList buttons = buttons();
		for (int i=0;i<buttons.size();i++) {
			Button button = (Button)buttons.get(i);
			if (button.getVisibility() == View.VISIBLE) {
				ViewUtils.setViewFrame(button, new Rect(x, y, w, h));
				button.invalidate();
				x += w + 0.5f * insets;
			}
		}
	}
	/**
	 * The last size that layoutSubviews ran for. tempLayoutSize is reused on every pass so the
	 * comparison allocates nothing.
	 */
	private final Size lastLayoutSize = new Size(0,0);
	private final Size tempLayoutSize = new Size(0,0);
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// Only lay out subviews again when the size has changed
		tempLayoutSize.width = getWidth();tempLayoutSize.height = getHeight();
		// A layout pass with an unchanged width and height does not call layoutSubviews, so the
		// existing frames are kept.
		if (!lastLayoutSize.equals(tempLayoutSize)) {
			layoutSubviews();
			lastLayoutSize.width=tempLayoutSize.width;lastLayoutSize.height=tempLayoutSize.height;
		}
	}
	
	/**
	 * Each of the three built-in buttons is shown only when it has text and the purchases manager
	 * allows that action. The single-issue check passes _document, which may still be null. The
	 * custom store button keeps the visibility it was created with.
	 */
	public void refreshButtons() {		
		buyButton.setVisibility(buyButton.getText().length() > 0 && PPPurchasesManager.sharedManager().canBuySingleDocument(_document) ? View.VISIBLE : View.GONE);
		loginButton.setVisibility(loginButton.getText().length() > 0 && PPPurchasesManager.sharedManager().canLogin() ? View.VISIBLE : View.GONE);
		buySubButton.setVisibility(buySubButton.getText().length() > 0 && PPPurchasesManager.sharedManager().canBuySubscription() ? View.VISIBLE : View.GONE);

		requestLayout();
	}
	
	public void setTitle(String title) {
		titleLabel().setText(title);
		requestLayout();
	}
	
	/**
	 * A null or empty string hides the label, and layoutSubviews separately skips positioning it
	 * when its text is empty.
	 */
	public void setAuthors(String authors) {
        authorsLabel().setText(authors);
        authorsLabel().setVisibility(authors == null || authors.length() == 0 ? View.GONE : View.VISIBLE);
		requestLayout();
	}
	public void setSummary(String summary) {
		summaryLabel().setText(summary);
		requestLayout();
	}
	
}
