package com.altero.pugpig.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Displays images using a horizontal paging scroll view and an
 * ImageViewInstance for each displayed page.
 *
 * A caption and a copyright notice are displayed for each page; their
 * positions can be changed by adjusting the caption and copyright edge insets.
 */

public class ImageViewController 
extends StandardViewController
implements ScrollViewDelegate, Observable {

  /**
   * Three recycled page views. positionViewsForPage swaps these references so that centerView
   * holds the current page and leftView and rightView hold its neighbours.
   */
  protected ImageViewInstance centerView, leftView, rightView;
  protected ActivityIndicatorView loadingView;
  protected ScrollView scrollView;
  protected Label captionLabel;
  protected Label copyrightLabel;
  protected ArrayList<URL> imageURLs;
  protected ArrayList<String> captions;
  protected ArrayList<String> copyrights;
  /**
   * Index of the shown page. It is first set to the clicked figure's index by the callback, and
   * then by scrolling.
   */
  protected int pageNumber;
  /**
   * Stays zero until the callback runs on the main thread. viewDidLoad uses it to choose between
   * the loading indicator and the images.
   */
  protected int numberOfPages;
  /**
   * Lets the callback know whether it must build the image views itself. viewHasUnloaded makes a
   * late showImages call return without building anything.
   */
  protected boolean viewHasLoaded = false;
  protected boolean viewHasUnloaded = false;
  protected boolean dismissing;
  /**
   * While set, positionViewsForPage keeps the three views in their current roles and
   * scrollViewDidScroll ignores scrolling. It is cleared by didRotateFromInterfaceOrientation and
   * viewDidAppear.
   */
  protected boolean rotating;
  protected int backgroundColor;
  protected boolean captionOverlaysImage;
  protected boolean showsPositionIndicator;

  /**
   * Holds the observers registered through the Observable methods at the end of the class.
   */
  private ObservationManager om = new ObservationManager(this);

  /**
   * Reads and writes a flag on scrollView, so these two methods need showImages to have run.
   */
  void setTouchesEnabled(boolean enable) {
    scrollView.interceptTouches = enable;
  }

  boolean touchesEnabled() {
    return scrollView.interceptTouches;
  }

  /**
   * Runs before any script result arrives, so the lists exist when the callback appends to them.
   * The labels must exist before the inset and overlay setters run, because those setters write to
   * the labels.
   */
  private void initControllerDefaults() {
    imageURLs = new ArrayList<URL>(32);
    captions = new ArrayList<String>(32);
    copyrights = new ArrayList<String>(32);

    // Configure caption label
    setCaptionLabel(new Label(getContext()));
    // Font size is scaled by screen density: for example, 16 at density 2 gives 32.
    captionLabel.setFont(new Font("Georgia", Typeface.ITALIC, 16 * ViewUtils.screenDensity()));
    captionLabel.setBackgroundColor(Color.argb(0xbf, 0x00, 0x00, 0x00));
    captionLabel.setTextColor(Color.WHITE);
    captionLabel.setMaxLines(0);
    captionLabel.setEllipsize(TextUtils.TruncateAt.END);

    // Configure copyright label
    setCopyrightLabel(new Label(getContext()));
    copyrightLabel.setFont(new Font("Helvetica", 0, 12 * ViewUtils.screenDensity()));
    copyrightLabel.setBackgroundColor(Color.TRANSPARENT);
    copyrightLabel.setTextColor(Color.WHITE);
    copyrightLabel.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
    copyrightLabel.setMaxLines(1);
    copyrightLabel.setEllipsize(TextUtils.TruncateAt.END);
    // Turned 90 degrees so the one-line notice runs along a side edge of the page.
    copyrightLabel.setRotation(90.0f);

    setCaptionEdgeInsets(new EdgeInsets(10, 10, 10, 10));
    setCopyrightEdgeInsets(new EdgeInsets(5, 10, 5, 10));
    setCaptionOverlaysImage(true);
    setBackgroundColor(Color.BLACK);
    setShowsPositionIndicator(true);
  }

  /**
   * Content width is the page width times the page count: for example, 1080 × 5 = 5400. Resetting
   * every view's page to -1 makes positionView reload and reframe all three at the new size,
   * because it skips views that already hold the requested page.
   */
  private void layoutToFrame(Rect frame) {
    if (scrollView != null) {
      scrollView.setContentSize(new Size(frame.size.width * numberOfPages, frame.size.height));
      leftView.setPageNumber(-1);
      centerView.setPageNumber(-1);
      rightView.setPageNumber(-1);
      positionViewsForPage(pageNumber);
    }
  }

  /*
   * Places the view at the given page, loading its caption, copyright and
   * image if it does not already show that page. Out-of-range pages are hidden.
   */
  private void positionView(ImageViewInstance v, int pageNumber) {
    if (pageNumber < 0 || pageNumber >= numberOfPages) {
      v.setVisibility(View.GONE);
    } else if (v.pageNumber() != pageNumber) {
      v.setPageNumber(pageNumber);
      v.setCaption(captions.get(pageNumber));
      v.setCopyright(copyrights.get(pageNumber));
      // The image is read and decoded off the main thread once the view takes a new page, and
      // shown if the view still holds that page.
      v.setImage(null);
      // Copies for the background thread and the posted runnable to capture.
      final ImageViewInstance view = v;
      final int page = pageNumber;
      final URL imageURL = imageURLs.get(pageNumber);
      new Thread(new Runnable() {
        public void run() {
          // The read and decode happen off the main thread. The result is posted to the main
          // looper because views are only changed there.
          final Bitmap image = BitmapUtils.decodeByteArray(DataUtils.dataWithContentsOfURL(imageURL));
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
              // The view may have been recycled to another page while the image loaded; in that
              // case the stale image is dropped.
              if (view.pageNumber() == page) {
                view.setImage(image);
                view.refresh();
              }
            }
          });
        }
      }).start();

      // Offset the scroll view bounds horizontally by the page index.
      Rect f = new Rect(scrollView.getLeft(), scrollView.getTop(), scrollView.getWidth(), scrollView.getHeight());
      // For example, page 2 at width 1080 is framed at x + 2160 within the scroll content.
      f.origin.x += pageNumber * f.size.width;
      ViewUtils.setViewFrame(v, f);
      v.refresh();
    } else if (v.image() != null) {
      v.refresh();
    }
  }

  /*
   * Position all three views, and ensure they are in the correct place
   * (so centerView always holds the current page, etc).
   */
  private void positionViewsForPage(int page) {
    // While rotating, the views are left where they are.
    if (!rotating) {
      // Slots 0, 1 and 2 want pages page-1, page and page+1.
      ImageViewInstance newViewRef[] = { leftView, centerView, rightView };

      for (int i = 0; i <= 2; i++) {
        int slotPageNumber = page + i - 1;
        ImageViewInstance displacedView = newViewRef[i];
        for (int j = 0; j <= 2; j++) {
          ImageViewInstance existingView = newViewRef[j];
          // Trace of a scroll from page 3 to page 4, starting with views on pages 2, 3 and 4. Slot
          // 0 wants page 3, so the page-3 view is swapped in, giving 3, 2, 4. Slot 1 wants page 4,
          // giving 3, 4, 2. No view holds page 5, so slot 2 keeps the page-2 view, which
          // positionView then reloads.
          if (i != j && existingView.pageNumber() == slotPageNumber) {
            // This view already contains the page wanted at slot i, so swap
            // it in rather than loading the page again.
            newViewRef[i] = existingView;
            newViewRef[j] = displacedView;
            break;
          }
        }
      }
      leftView = newViewRef[0];
      centerView = newViewRef[1];
      rightView = newViewRef[2];
    }

    // The center view goes first, so the current page's image starts loading before its
    // neighbours.
    positionView(centerView, page);
    positionView(leftView, page - 1);
    positionView(rightView, page + 1);
  }

  private void setCaptionLabel(Label captionLabel) {
    this.captionLabel = captionLabel;
  }

  private void setCopyrightLabel(Label copyrightLabel) {
    this.copyrightLabel = copyrightLabel;
  }

  private void showImages() {
    // The script callback can arrive after the view has been unloaded.
    if (viewHasUnloaded) {
      return;  // View already unloaded.
    }

    // Remove "loading" indicator, usually
    view().removeAllViews();
    loadingView = null;

    scrollView = new ScrollView(getContext());
    scrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    scrollView.setHorizontalScrollBarEnabled(false);
    scrollView.setVerticalScrollBarEnabled(false);
    scrollView.setPagingEnabled(true);
    // Routes scrolling to scrollViewDidScroll, which drives page changes.
    scrollView.setDelegate(this);
    // Frames are not set here; they are applied by the layoutToFrame call that follows once the
    // view has a size.
    leftView = new ImageViewInstance(getContext()).initWithController(this, numberOfPages);
    centerView = new ImageViewInstance(getContext()).initWithController(this, numberOfPages);
    rightView = new ImageViewInstance(getContext()).initWithController(this, numberOfPages);
    view().addView(scrollView);
    scrollView.addView(leftView);
    scrollView.addView(centerView);
    scrollView.addView(rightView);
  }

  public int pageNumber() {
    return pageNumber;
  }

  public int numberOfPages() {
    return numberOfPages;
  }

  public int backgroundColor() {
    return backgroundColor;
  }

  public EdgeInsets captionEdgeInsets() {
    return captionLabel.getEdgeInsets();
  }

  /**
   * The page number must be below numberOfPages; otherwise ArrayList.get throws
   * IndexOutOfBoundsException.
   */
  public String captionForPageNumber(int pageNumber) {
    return captions.get(pageNumber);
  }

  public Label captionLabel() {
    return captionLabel;
  }

  public boolean captionOverlaysImage() {
    return captionOverlaysImage;
  }

  public EdgeInsets copyrightEdgeInsets() {
    return copyrightLabel.getEdgeInsets();
  }

  public Label copyrightLabel() {
    return copyrightLabel;
  }

  public boolean showsPositionIndicator() {
    return showsPositionIndicator;
  }

  public URL urlForPageNumber(int pageNumber) {
    return imageURLs.get(pageNumber);
  }

  public void setBackgroundColor(int backgroundColor) {
    this.backgroundColor = backgroundColor;
  }

  public void setCaptionEdgeInsets(EdgeInsets captionEdgeInsets) {
    captionLabel.setEdgeInsets(captionEdgeInsets);
  }

  public void setCaptionOverlaysImage(boolean captionOverlaysImage) {
    this.captionOverlaysImage = captionOverlaysImage;
    // An overlaid caption gets black at alpha 0xbf of 0xff so the image shows through it; a
    // caption that does not overlay the image gets opaque black.
    captionLabel.setBackgroundColor(this.captionOverlaysImage ? Color.argb(0xbf, 0x00, 0x00, 0x00) : Color.BLACK);
  }

  public void setCopyrightEdgeInsets(EdgeInsets copyrightEdgeInsets) {
    copyrightLabel.setEdgeInsets(copyrightEdgeInsets);
  }

  /**
   * Notifies observers only when the value actually changes. willChange is sent before the
   * assignment and didChange after it.
   */
  public void setPageNumber(int pageNumber) {
    if (this.pageNumber != pageNumber) {
      willChangeValueForKey("pageNumber");
      this.pageNumber = pageNumber;
      didChangeValueForKey("pageNumber");
    }
  }

  public void setShowsPositionIndicator(boolean showsPositionIndicator) {
    this.showsPositionIndicator = showsPositionIndicator;
  }

  /**
   * Returns at once; the lists fill later, when the web view answers. With no control or web view,
   * the page count stays zero and viewDidLoad shows the loading indicator.
   */
  public Object initWithPagedDocControl(PagedDocControl pagedDocControl, final String imageID) {

    initControllerDefaults();

    // Nothing can be loaded without a web view
    if (pagedDocControl == null || pagedDocControl.mainWebView == null) {
      return this;
    }

    // Collect id, image source, caption and copyright of each figure in the
    // clicked figure's group, joined with zero-width spaces.

    final String separator = "\u200B";
    // The clicked figure's id is formatted into the script. Without a data-image-group attribute,
    // only the clicked figure is returned; if no element has that id, the script returns null.
    pagedDocControl.mainWebView.evaluateJavaScriptFromString(String.format(Locale.US,
        "(function () {" +
            "  var clickedFigure = document.getElementById('%s');\n" +
            "  if (clickedFigure) {\n" +
            "    var figInfo = [];\n" +
            "    var figures = [ clickedFigure ];\n" +
            "    var groupId = clickedFigure.getAttribute('data-image-group');\n" +
            "    if (groupId != null && groupId.length != 0) {\n" +
            "      figures = document.querySelectorAll('figure[data-image-group=\\'' + groupId + '\\']');\n" +
            "    }\n" +

            "    for (var i = 0; i < figures.length; i++) {\n" +
            "      var f = figures[i];\n" +
            "      figInfo.push((f.id == null ? '' : f.id).replace(/\\u200B/gi, ' '));\n" +
            "      var ie = f.getElementsByTagName('img');\n" +
            "      figInfo.push((ie.length ? ie[0].src : '').replace(/\\u200B/gi, ' '));\n" +
            "      var ce = f.getElementsByTagName('figcaption');\n" +
            "      figInfo.push((ce.length ? ce[0].textContent : '').replace(/\\u200B/gi, ' '));\n" +
            "      var re = f.getElementsByClassName('copyright');\n" +
            "      figInfo.push((re.length ? re[0].textContent : '').replace(/\\u200B/gi, ' '));\n" +
            "    }" +

            "    return figInfo.join('\\u200B');" +
            "  }" +
            "  return null;" +
            "}())",
        imageID
    ),
        new ValueCallback<String>() {

          @Override
          public void onReceiveValue(String rawJSON) {
            // The page's answer comes as JSON: a quoted string, or null.
            Object figInfo;
            try {
              // A string result parses to a String. A null result parses to a non-String value,
              // which the next check rejects, leaving zero pages.
              figInfo = new org.json.JSONTokener(rawJSON).nextValue();
            } catch (org.json.JSONException e) {
              return;
            }
            if (!(figInfo instanceof String)) {
              return;
            }
            String[] figInfoSplit = ((String) figInfo).split(separator);
            URL url;
            if (figInfoSplit.length % 4 != 0) {
              return;
            }
            for (int i = 0; i < figInfoSplit.length; i += 4) {
              String figureID = figInfoSplit[i];

              // A figure with no image source produces no URL and is skipped, so page indices
              // count only figures that have an image.
              if (figInfoSplit[i + 1].length() != 0) {
                url = URLUtils.URLWithString(figInfoSplit[i + 1]);
              } else {
                url = null;
              }

              if (url != null) {
                if (figureID.equals(imageID)) {
                  // Read before the add, so this equals the index the clicked figure is about to
                  // take. For example, if the first of three figures has no image, the third
                  // becomes page 1.
                  pageNumber = imageURLs.size();
                }
                imageURLs.add(url);
                captions.add(figInfoSplit[i + 2].trim());
                copyrights.add(figInfoSplit[i + 3].trim());
              }
            }
            // Force layout on main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
              public void run() {
                // The only place numberOfPages is set; it is set on the main thread together with
                // the view changes.
                numberOfPages = imageURLs.size();

                // If the view has not loaded yet, viewDidLoad shows the images itself once it sees
                // numberOfPages > 0.
                // Once it has loaded, the new views are laid out after the layout pass that they
                // start.
                if (viewHasLoaded) {
                  showImages();
                  view().post(new Runnable() {
                    public void run() {
                      if (scrollView != null) {
                        layoutToFrame(new Rect(0, 0, view().getWidth(), view().getHeight()));
                        // Opens on the clicked figure without animation: for example, page 2 at
                        // width 1080 gives x = 2160.
                        scrollView.setContentOffset(new Point(pageNumber * scrollView.getWidth(), 0), false);
                      }
                    }
                  });
                }
              }
            });
          }
        }
    );
    return this;
  }

  @Override
  public void didReceiveMemoryWarning() {
    super.didReceiveMemoryWarning();
    // not using any caches at the moment
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The home item dismisses the controller; every item is reported as handled.
    if (id == android.R.id.home) {
      dismissViewController();
    }
    return true;
  }

  void dismissAction(Object sender) {
    if (dismissing)
      return;
    // Set before dismissing, so repeated actions dismiss only once.
    dismissing = true;

    dismissViewController();
  }

  public void scrollViewWillBeginDragging(ScrollView scrollView) {
  }

  public void scrollViewDidScroll(ScrollView view) {
    if (!rotating) {
      // The nearest page to the current offset becomes the current page.
      int pageNumber = Math.round(scrollView.contentOffset().x / scrollView.getWidth());
      setPageNumber(pageNumber);
      // Runs on every scroll callback. Views that already hold their page are only refreshed, so a
      // page is not reloaded on each call.
      positionViewsForPage(pageNumber);
    }
  }

  public void scrollViewWillBeginDecelerating(ScrollView scrollView) {
  }

  public void scrollViewDidEndDecelerating(ScrollView scrollView) {
  }

  public void scrollViewDidEndDragging(ScrollView scrollView, boolean willDecelerate) {
  }

  @Override
  public void didRotateFromInterfaceOrientation(int interfaceOrientation) {
    // Layout is redone because the width changed. The offset is recomputed from pageNumber so the
    // same page stays in view, and rotating is cleared only after the offset has been restored.
    if (scrollView != null) {
      Rect f = new Rect(0, 0, view().getWidth(), view().getHeight());
      layoutToFrame(f);
      int pageOffset = pageNumber * scrollView.getWidth();
      scrollView.setContentOffset(new Point(pageOffset, 0), false);
    }
    rotating = false;
  }

  @Override
  public void viewDidUnload() {
    loadingView = null;
    scrollView = null;
    leftView = null;
    centerView = null;
    rightView = null;
    super.viewDidUnload();
    // Set after the references are dropped, so a script callback arriving later makes showImages
    // return.
    viewHasUnloaded = true;
  }

  @Override
  public void viewDidLoad() {
    super.viewDidLoad();
    viewHasUnloaded = false;

    // If the callback has already run, the images are built now. Otherwise the indicator is shown,
    // and the callback builds the images later because viewHasLoaded will be true by then.
    if (numberOfPages > 0) {
      showImages();
    } else {
      loadingView = new ActivityIndicatorView(getContext());
      loadingView.setBackgroundColor(backgroundColor);
      loadingView.setStyleForColor(backgroundColor);
      loadingView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      view().addView(loadingView);
    }
    // Set last, so a callback handled after this point builds the views itself instead of relying
    // on the code above.
    viewHasLoaded = true;
  }

  @Override
  public void viewDidAppear() {
    super.viewDidAppear();
    rotating = false;
  }

  @Override
  public void viewWillAppear() {
    super.viewWillAppear();
    // Re-apply layout and page offset shortly after the view appears
    view().postDelayed(new Runnable() {
      public void run() {
        if (scrollView != null) {
          Rect f = new Rect(0, 0, view().getWidth(), view().getHeight());
          layoutToFrame(f);
          int pageOffset = pageNumber * scrollView.getWidth();
          scrollView.setContentOffset(new Point(pageOffset, 0), false);
        }
      }
    }, 50);
  }

  /**
   * The Observable methods forward to om. setPageNumber uses willChangeValueForKey and
   * didChangeValueForKey for the "pageNumber" key.
   */
  public void addObserver(Object observer, String keyPath, int options, Object context) {
    om.addObserver(observer, keyPath, options, context);
  }

  public void didChangeValueForKey(String key) {
    om.didChangeValueForKey(key);
  }

  public void removeObserver(Object observer, String keyPath) {
    om.removeObserver(observer, keyPath);
  }

  public void willChangeValueForKey(String key) {
    om.willChangeValueForKey(key);
  }

}
