/*
 * A horizontal strip of page thumbnails that tracks a document's pages, or its panes when all
 * panes are shown. A ScrollView holds a content view whose frame is kept around the current scroll
 * offset. Scroll callbacks turn the offset into a fractional thumb position, which observers can
 * watch. When scrolling stops, a delayed park step preloads nearby thumbnails and snaps to the
 * nearest one. Images come from the data source, are scaled to the page size and saved on the main
 * queue into an in-memory store keyed by page and variant, while a list of in-flight ids stops
 * duplicate requests. A pane manager must be set before page or pane counts are set, since those
 * paths call it without a null check.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.imagestore.InMemoryImageStore;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;

import java.util.ArrayList;

public class PPPagedDocThumbnailControl extends RelativeLayout implements ScrollViewDelegate, PagedDocControlNavigator,
		Control, Observable {

	/**
	 * Size seen at the last handled layout; layoutSubviews only does work when the view's size
	 * differs from it.
	 */
	private final Size lastLayoutSize = new Size(0, 0);
	/**
	 * Scratch size reused on every onLayout so comparing sizes allocates nothing.
	 */
	private final Size tempLayoutSize = new Size(0, 0);
	private DocumentImageStore _dataSource;
	/**
	 * Scroll position measured in thumb widths, e.g. 2.5 is halfway between thumbs 2 and 3;
	 * changes are announced to observers under the key "fractionalThumbNumber".
	 */
	private float _fractionalThumbNumber;
	/**
	 * Ids ("page-variant") of image requests still in flight; null while there is no data source.
	 */
	private ArrayList _imagePreloadQueue;
	private DocumentImageStore _imageStore;
	private int _numberOfPages;
	private int _numberOfPanes;
	private int _pageNumber;
	private int _pageOrientation;
	private EdgeInsets _pageSeparation;
	private Size _pageSize;
	private DocumentPaneManagement _paneManager;
	private ScrollView _scrollView;
	private boolean _showAllPanes;
	private boolean _showReflection;
	private boolean _snapEnabled;
	/**
	 * Starts at -1 so the first setThumbNumber(0) is seen as a change.
	 */
	private int _thumbNumber;
	private PPPagedDocThumbnailContentView _contentView;
	private final Control.EventManager em = new Control.EventManager(this);
	private final Observable.ObservationManager om = new Observable.ObservationManager(this);
	
	public PPPagedDocThumbnailControl(Context context) {
		super(context);
		initControl();
	}

	public PPPagedDocThumbnailControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		initControl();
	}

	public PPPagedDocThumbnailControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initControl();
	}

	/**
	 * May run off the main thread. It scales only when there is an image, the store lacks this key
	 * and the page size is positive. The store and queue are touched only in the posted main-queue
	 * task, which checks the store again because another request for the same key may have
	 * finished first. The queue id is removed even when nothing is saved, so the page can be
	 * requested again later.
	 */
	private void buildThumbnailFromImage(Bitmap image, final int page,
			final int offset, final int orientation) {
		// Uses the orientation captured when the request was made, not the current one.
		final String finalVariant = variantFromOrientation(orientation, offset);
		final Bitmap finalThumbimage;
		
		if (image != null && _imageStore != null
				&& !_imageStore.hasImageForPageNumber(page, finalVariant)
				&& _pageSize != null && _pageSize.width > 0
				&& _pageSize.height > 0) {
			finalThumbimage = BitmapUtils.createScaledBitmap(image, _pageSize);
		} else {
			finalThumbimage = null;
		}

		Dispatch.mainQueue().post(new Runnable() {
			public void run() {
				// setDataSource(null) can clear the store and queue before this runs; the result
				// is then dropped.
				if (_imageStore != null && _imagePreloadQueue != null) {
					if (finalThumbimage != null
							&& !_imageStore.hasImageForPageNumber(page,
									finalVariant)) {
						_imageStore.saveImage(finalThumbimage, page,
								finalVariant);
						redrawContent();
					}
					_imagePreloadQueue.remove(queueIdForPageNumber(page,
							finalVariant));
				}
			}
		});
	}

	/**
	 * Rounds the fractional position and clamps it to 0..numberOfThumbs(); e.g. with 10 thumbs,
	 * 10.6 rounds to 11 and becomes 10.
	 */
	private int centerThumb() {
		int thumb = Math.round(fractionalThumbNumber());
		if (thumb < 0) {
			thumb = 0;
		}
		if (thumb > numberOfThumbs()) {
			thumb = numberOfThumbs();
		}
		return thumb;
	}

	/**
	 * The scroll view is created before the content view because the content view is added into
	 * it; page size starts at 0, so fullWidth() is 0 until a size is set.
	 */
	private void initControl() {
		setSnapEnabled(true);
		setPageSize(new Size(0, 0));
		_pageSeparation = new EdgeInsets(0, 0, 0, 0);
		_thumbNumber = -1;

		setScrollView(new ScrollView(this.getContext()));
		_scrollView.setDelegate(this);
		_scrollView.setVerticalScrollBarEnabled(false);
		_scrollView.setHorizontalScrollBarEnabled(false);
		ViewUtils.addSubview(this, _scrollView, new Rect(0, 0, this.getWidth(),
				this.getHeight()), 18);

		setContentView(new PPPagedDocThumbnailContentView(this.getContext()));
		_contentView.setControl(this);
		_contentView.setBackgroundColor(0);
		_scrollView.addView(_contentView);

		setPageSeparation(new EdgeInsets(0, 0, 0, 0));

		// Taken in the constructor, before layout, so the first real layout normally sees a new
		// size and positions the content.
		lastLayoutSize.width = this.getWidth();
		lastLayoutSize.height = this.getHeight();
	}

	/**
	 * Order matters: preloading and repositionContent both use the fractional thumb number kept
	 * from the old size, repositionContent turns it into an offset for the new size, and
	 * redrawContent then frames the content view around that offset.
	 */
	private void layoutSubviews() {
		tempLayoutSize.width = this.getWidth();
		tempLayoutSize.height = this.getHeight();

		if (!lastLayoutSize.equals(tempLayoutSize)) {
			lastLayoutSize.width = tempLayoutSize.width;
			lastLayoutSize.height = tempLayoutSize.height;
			preloadImagesForThumbNumber(centerThumb());
			repositionContent();
			redrawContent();
		}
	}

	/**
	 * Since leftInsertWidth() returns 0, this gives 0; the centering correction applies only for a
	 * nonzero inset.
	 */
	private float leftAdjustment() {
		float left = leftInsertWidth();
		if (left != 0) {
			left -= (this.getWidth() - fullWidth()) * 0.5f;
		}
		return left;
	}

	// Return width of left hand inset for whole content e.g. cover page.
	private float leftInsertWidth() {
		return 0;
	}

	/**
	 * Width of all thumbs, e.g. 10 thumbs of 100 gives 1000.
	 */
	private float mainWidth() {
		return fullWidth() * numberOfThumbs();
	}

	/**
	 * Without a pane manager each page counts as one pane.
	 */
	private int numberOfPanes() {
		if (_paneManager != null) {
			return _paneManager.numberOfPanesInOrientation(_pageOrientation);
		} else {
			return _numberOfPages;
		}
	}

	/**
	 * Returns -1 for thumbs out of range; in page mode it needs a non-null pane manager.
	 */
	private int paneNumberForThumbNumber(int thumbNumber) {
		int paneNumber = -1;
		if (_showAllPanes) {
			if (thumbNumber >= 0 && thumbNumber < numberOfPanes()) {
				paneNumber = thumbNumber;
			}
		} else {
			if (thumbNumber >= 0 && thumbNumber < numberOfPages()) {
				paneNumber = _paneManager.paneForPageNumber(thumbNumber,
						_pageOrientation);
			}
		}
		return paneNumber;
	}

	/**
	 * Called by name one second after deceleration ends. It syncs the position, preloads and
	 * extends the content frame, then snaps with animation, and the snap's scroll callbacks sync
	 * the position again.
	 */
	private void parkTheScrollView() {
		syncFractionalThumbNumber();
		preloadImagesForThumbNumber(centerThumb());
		redrawContentIfNeeded();

		if (_snapEnabled) {
			snapToClosestThumb();
		} else {
			preloadImagesForThumbNumber(centerThumb());
			redrawContentIfNeeded();
		}
	}

	/**
	 * Out-of-range thumbs are ignored, as are pages already cached or queued. The threaded request
	 * is tried first. If the data source declines it, the image is fetched here and scaling is
	 * posted to a background queue. A null image removes the queue id at once so a later pass can
	 * retry.
	 */
	private void preloadImageForThumbNumber(Integer thumbNumber) {
		final int paneNumber = paneNumberForThumbNumber(thumbNumber);
		if (thumbNumber >= 0 && thumbNumber < numberOfThumbs()
				&& paneNumber < _paneManager
						.numberOfPanesInOrientation(_pageOrientation)) {
			final int finalPage = _paneManager.pageForPaneNumber(paneNumber,
					_pageOrientation);
			final int finalOffset = _paneManager.offsetForPaneNumber(
					paneNumber, _pageOrientation);
			final int finalOrientation = _pageOrientation;

			String variant = variantFromOrientation(_pageOrientation, finalOffset);
			String queueId = queueIdForPageNumber(finalPage, variant);

			if (_imagePreloadQueue != null
					&& !_imagePreloadQueue.contains(queueId)
					&& _imageStore != null
					&& !_imageStore.hasImageForPageNumber(finalPage, variant)) {
				// Queued before the request is issued, so preload passes that run while it is
				// pending do not request it again.
				_imagePreloadQueue.add(queueId);
				if (_dataSource.threadedImageForPageNumber(finalPage, variant,
						0, new RunnableWith<Bitmap>() {
							@Override
							public void run(Bitmap bitmap) {
								buildThumbnailFromImage(bitmap, finalPage,
										finalOffset, finalOrientation);
							}
						})) {
					// using async
				} else {
					final Bitmap finalImage = _dataSource
							.imageForPageNumber(finalPage, variant, 2);

					if (finalImage != null) {
						Handler threadedQueue = Dispatch.globalQueue(0);

						Runnable task;
						task = new Runnable() {
							public void run() {
								buildThumbnailFromImage(finalImage, finalPage,
										finalOffset, finalOrientation);
							}
						};
						threadedQueue.post(task);
					} else {
						_imagePreloadQueue.remove(queueId);
					}
				}
			}
		}
	}

	/**
	 * Walks outward from the center, requesting thumbs within 9 on each side (19 in all) and
	 * evicting farther ones. E.g. center 20 with 40 thumbs: requests 11..29 and evicts 30..59 and
	 * 10 down to -19. Indices outside 0..39 map to pane -1 and are skipped.
	 */
	private void preloadImagesForThumbNumber(int centerThumbNumber) {

		for (int i = 0; i < numberOfThumbs(); i++) {
			if (i <= 9) {
				preloadImageForThumbNumber(centerThumbNumber + i);
				if (i != 0) {
					preloadImageForThumbNumber(centerThumbNumber - i);
				}
			} else {
				removeImageForThumbNumber(centerThumbNumber + i);
				removeImageForThumbNumber(centerThumbNumber - i);
			}
		}
	}

	/**
	 * E.g. page 3 with variant "1-2" gives "3-1-2".
	 */
	private String queueIdForPageNumber(int pageNumber, String variant) {
		return PPStringUtils.machineFormat("%d-%s", pageNumber, variant);
	}

	/**
	 * Does nothing unless visible. The frame starts 9 thumb widths left of the scroll offset and
	 * is the view's width plus 18 thumb widths wide, matching the preload window. E.g. offset 500,
	 * thumb width 100 and view width 320 give x -400 and width 2120.
	 */
	private void redrawContent() {
		if (this.getVisibility() == View.VISIBLE) {
			Size cacheSize = new Size(getWidth(), getHeight());
			float thumbWidth = fullWidth();
			Rect frameRect = new Rect((_scrollView.contentOffset().x) - (9 * thumbWidth), 0,
					cacheSize.width + 18 * thumbWidth, cacheSize.height);

			ViewUtils.setViewFrame(_contentView, frameRect);
			_contentView.invalidate();
		}
	}

	/**
	 * Redraws only when the visible range, both ends in scroll-content coordinates, has moved past
	 * either edge of the content view's frame.
	 */
	private void redrawContentIfNeeded() {
		float contentLeft = _contentView.getLeft();
		float contentRight = contentLeft + _contentView.getWidth();
		float visibleLeft = _scrollView.contentOffset().x;        
		float visibleRight = visibleLeft + this.getWidth();
		if ((contentLeft > visibleLeft) || (contentRight < visibleRight)) {
			redrawContent();
		}
	}

	private void removeImageForThumbNumber(int thumbNumber) {
		int paneNumber = paneNumberForThumbNumber(thumbNumber);
		if (paneNumber != -1 && _paneManager != null
				&& paneNumber < _paneManager.numberOfPanesInOrientation(_pageOrientation)) {
			int page = _paneManager.pageForPaneNumber(paneNumber,
					_pageOrientation);
			int offset = _paneManager.offsetForPaneNumber(paneNumber,
					_pageOrientation);
			String variant = variantFromOrientation(_pageOrientation, offset);
			if (_imageStore != null) {
				_imageStore.removeImageForPageNumber(page, variant);
			}
		}
	}

	/**
	 * Half the spare width, so the last thumb can sit centered; e.g. view 320 and fullWidth 100
	 * give 110.
	 */
	private float rightHorizontalPadding() {
		return (this.getWidth() - fullWidth()) * 0.5f;
	}

	private void setContentView(PPPagedDocThumbnailContentView contentView) {
		_contentView = contentView;
	}

	/**
	 * Observers are notified only on an actual change.
	 */
	private void setFractionalThumbNumber(float fractionalThumbNumber) {
		if (fractionalThumbNumber != _fractionalThumbNumber) {
			willChangeValueForKey("fractionalThumbNumber");
			_fractionalThumbNumber = fractionalThumbNumber;
			didChangeValueForKey("fractionalThumbNumber");
		}
	}

	private void setImagePreloadQueue(ArrayList imagePreloadQueue) {
		_imagePreloadQueue = imagePreloadQueue;
	}

	private void setImageStore(DocumentImageStore imageStore) {
		_imageStore = imageStore;
	}

	private void setScrollView(ScrollView scrollView) {
		_scrollView = scrollView;
	}

	/**
	 * Below 0.5 it goes to offset 0; otherwise the rounded thumb times its share of mainWidth. The
	 * float cast avoids integer division. E.g. 3.6 with 10 thumbs and width 1000 gives 4/10*1000 =
	 * 400.
	 */
	private void snapToClosestThumb() {
		int thumbCount = numberOfThumbs();
		float contentWidth = mainWidth();
		float xPos = 0;

		if (!(fractionalThumbNumber() < 0.5f)) {
			xPos = (float) Math.round(fractionalThumbNumber()) / thumbCount * contentWidth
					+ leftAdjustment();
		}
		_scrollView.setContentOffset(new Point(xPos, 0), true);
	}

	/**
	 * Inverse of the snap formula, e.g. offset 250, mainWidth 1000 and 10 thumbs give 2.5. It
	 * stays 0 when the content width or thumb count is 0, so nothing is divided by a zero count.
	 */
	private void syncFractionalThumbNumber() {
		float aNumber = 0;
		int nThumbs = 0;
		if (_showAllPanes) {
			nThumbs = numberOfPanes();
		} else {
			nThumbs = numberOfPages();
		}

		if (_scrollView.contentSize().width != 0 && nThumbs != 0) {
			aNumber = (_scrollView.contentOffset().x - leftAdjustment())
					/ mainWidth() * nThumbs;
		}
		setFractionalThumbNumber(aNumber);
	}

	/**
	 * In page mode the thumb is the page that holds the pane; -1 when the pane is out of range.
	 */
	private int thumbNumberForPaneNumber(int paneNumber) {
		int thumbNumber = -1;
		if (paneNumber >= 0 && paneNumber < numberOfPanes()) {
			if (_showAllPanes) {
				thumbNumber = paneNumber;
			} else {
				thumbNumber = _paneManager.pageForPaneNumber(paneNumber,
						_pageOrientation);
			}
		}
		return thumbNumber;
	}

	/**
	 * E.g. orientation 1 gives "1" with offset 0 and "1-2" with offset 2.
	 */
	private String variantFromOrientation(int orientation, int offset) {
		if (offset != 0) {
			return PPStringUtils.machineFormat("%d-%d", orientation, offset);
		} else {
			return PPStringUtils.machineFormat("%d", orientation);
		}
	}

	@Override
	public void addActionForControlEvents(Object target, String action,
			int controlEvents) {
		em.addActionForControlEvents(target, action, controlEvents);
	}

	public void addGestureListener(GestureDetector.OnGestureListener listener) {
		_scrollView.addGestureListener(listener);
	}

	@Override
	public void addObserver(Object object, String keyPath, int options,
			Object context) {
		om.addObserver(object, keyPath, options, context);
	}

	public Point centerForPaneNumber(int paneNumber, View view) {
		int thumbNumber = thumbNumberForPaneNumber(paneNumber);
		return centerForThumbNumber(thumbNumber, view);
	}

	// Maps thumb number parameter to view space coords
	public Point centerForThumbNumber(int thumbNumber, View view) {
		float x = thumbNumber * fullWidth() + leftHorizontalPadding()
				- _pageSeparation.left
				+ _pageSize.width * 0.5f;        
		return PPViewUtils.convertPoint(view, new Point(x, view.getHeight() * 0.5f), _scrollView);    
	}

	@Override
	public DocumentImageStore dataSource() {
		return _dataSource;
	}

	@Override
	public void didChangeValueForKey(String key) {
		om.didChangeValueForKey(key);
	}

	/**
	 * Gives the whole page number of the nearest thumb's pane, not a fraction; 0 without a pane
	 * manager or when out of range.
	 */
	@Override
	public float fractionalPageNumber() {
		float pageNumber = 0.0f;
		int pane = paneNumberForThumbNumber(Math
				.round(fractionalThumbNumber()));
		if (_paneManager != null && pane > -1) {
			pageNumber = _paneManager.pageForPaneNumber(pane,
					pageOrientation());
		}
		return pageNumber;
	}

	public float fractionalThumbNumber() {
		return _fractionalThumbNumber;
	}

	/**
	 * Horizontal step from one thumb to the next.
	 */
	public float fullWidth() {
		return _pageSize.width - _pageSeparation.left - _pageSeparation.right;
	}

	/**
	 * Reads the data source directly, not the thumbnail store; needs both the pane manager and the
	 * data source.
	 */
	public Bitmap imageForCurrentThumb() {
		Bitmap image = null;

		int paneNumber = paneNumberForThumbNumber(thumbNumber());
		int page = _paneManager.pageForPaneNumber(paneNumber, _pageOrientation);
		int offset = _paneManager.offsetForPaneNumber(paneNumber,
				_pageOrientation);
		String variant = variantFromOrientation(_pageOrientation, offset);
		image = _dataSource.imageForPageNumber(page, variant);

		return image;
	}

	/**
	 * Half the spare width, so thumb 0 can be centered, unless the left inset is wider.
	 */
	public float leftHorizontalPadding() {
		return Math.max((this.getWidth() - fullWidth()) * 0.5f, leftInsertWidth());
	}

	/**
	 * Refreshes the pane count and drops the cached thumb so it is rebuilt. Only a change in the
	 * current orientation within 2 thumbs of the center triggers an immediate preload and redraw;
	 * farther thumbs are picked up by the next preload pass.
	 */
	@Override
	public void newImageForPageNumber(int pageNumber, int offset,
			int orientation) {

		setNumberOfPanes(_paneManager
				.numberOfPanesInOrientation(_pageOrientation));
		String variant = variantFromOrientation(orientation, offset);
		_imageStore.removeImageForPageNumber(pageNumber, variant);

		if (orientation == _pageOrientation) {
			// The pane is the page's first pane plus the offset within that page.
			int paneNumber = _paneManager.paneForPageNumber(pageNumber,
					orientation) + offset;
			int thumbNumber = thumbNumberForPaneNumber(paneNumber);
			if (Math.abs(centerThumb() - thumbNumber) <= 2) {
				preloadImagesForThumbNumber(centerThumb());
				redrawContent();
			}
		}
	}

	@Override
	public int numberOfPages() {
		return _numberOfPages;
	}

	public int numberOfThumbs() {
		if (_showAllPanes) {
			return numberOfPanes();
		} else {
			return numberOfPages();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);        
		layoutSubviews();
	}

	@Override
	public int pageNumber() {
		return _pageNumber;
	}

	@Override
	public int pageOrientation() {
		return _pageOrientation;
	}

	public EdgeInsets pageSeparation() {
		return _pageSeparation;
	}

	public Size pageSize() {
		return _pageSize;
	}

	public int paneNumber() {
		return paneNumberForThumbNumber(_thumbNumber);
	}

	/**
	 * Keeps up to 7 thumbs (center ±3) by reading them before the store is cleared and saving them
	 * back afterward; e.g. center 0 keeps thumbs 0..3.
	 */
	public void releaseMemory() {
		if (_imageStore == null) {
			return;
		}
		int center = centerThumb();
		int loThumb = Math.max(center - 3, 0);
		int hiThumb = Math.min(center + 3, numberOfThumbs() - 1);
		int page;
		int paneNumber;
		int offset;
		String variant;

		Bitmap[] images = new Bitmap[7];
		for (int i = loThumb; i <= hiThumb; i++) {
			paneNumber = paneNumberForThumbNumber(i);
			page = _paneManager.pageForPaneNumber(paneNumber, _pageOrientation);
			offset = _paneManager.offsetForPaneNumber(paneNumber,
					_pageOrientation);
			variant = variantFromOrientation(_pageOrientation, offset);
			images[i - loThumb] = _imageStore
					.imageForPageNumber(page, variant);
		}
		_imageStore.releaseMemory();

		for (int i = loThumb; i <= hiThumb; i++) {
			if (images[i - loThumb] != null) {
				paneNumber = paneNumberForThumbNumber(i);
				page = _paneManager.pageForPaneNumber(paneNumber,
						_pageOrientation);
				offset = _paneManager.offsetForPaneNumber(paneNumber,
						_pageOrientation);
				variant = variantFromOrientation(_pageOrientation, offset);
				_imageStore.saveImage(images[i - loThumb], page, variant);
			}
		}
	}

	@Override
	public void removeActionForControlEvents(Object target, String action,
			int controlEvents) {
		em.removeActionForControlEvents(target, action, controlEvents);
	}

	@Override
	public void removeObserver(Object object, String keyPath) {
		om.removeObserver(object, keyPath);
	}

	/**
	 * Content width is mainWidth plus both paddings, so the first and last thumbs can each be
	 * centered. The offset comes from the fractional thumb and is set without animation. E.g. 10
	 * thumbs of 100 in a 320 view give 1220 wide content, and thumb 3 gives offset 300.
	 */
	public void repositionContent() {

		int thumbCount = numberOfThumbs();
		float contentWidth = 0;
		float xPos = 0;
		if (thumbCount == 0) {
			contentWidth = xPos = 0;
		} else {
			contentWidth = mainWidth();

			if (fractionalThumbNumber() < 0.5f) {
				xPos = 0;
			} else {
				xPos = fractionalThumbNumber() / thumbCount * contentWidth + leftAdjustment();
			}
		}
		float padding = leftHorizontalPadding() + rightHorizontalPadding();
		Size size = new Size(contentWidth + padding, this.getHeight());
		_scrollView.setContentSize(size);
		_scrollView.setContentOffset(new Point(xPos, 0), false);
	}

	@Override
	public void scrollViewDidEndDecelerating(ScrollView scrollView) {
		// Delayed by name so scrollViewWillBeginDragging can cancel it if the user grabs the strip
		// again.
		Dispatch.performSelectorAfterDelay(this, "parkTheScrollView", null,
				1.0);
	}

	@Override
	public void scrollViewDidEndDragging(ScrollView scrollView,
			boolean willDecelerate) {
	}

	@Override
	public void scrollViewDidScroll(ScrollView scrollView) {
		// Every scroll step updates the position that observers see and extends the content frame
		// when it falls short.
		syncFractionalThumbNumber();
		redrawContentIfNeeded();
	}

	@Override
	public void scrollViewWillBeginDecelerating(ScrollView scrollView) {
	}

	@Override
	public void scrollViewWillBeginDragging(ScrollView scrollView) {
		// Cancels a pending park so a new drag is not snapped away from the user.
		Dispatch.cancelPreviousPerformRequestsWithSelector(this,
				"parkTheScrollView", null);
		redrawContentIfNeeded();
	}

	public void sendActionsForControlEvent(int controlEvent, Object sender) {
		em.sendActionsForControlEvents(controlEvent, sender);
	}

	@Override
	public void sendActionsForControlEvents(int controlEvents) {
		em.sendActionsForControlEvents(controlEvents, this);
	}

	/**
	 * A new data source gets a fresh store and queue; null drops both, so tasks already posted
	 * find null and do nothing.
	 */
	@Override
	public void setDataSource(DocumentImageStore dataSource) {
		if (dataSource != _dataSource) {
			_dataSource = dataSource;
			if (_dataSource != null) {
				setImageStore((DocumentImageStore) new InMemoryImageStore()
						.init());
				setImagePreloadQueue(new ArrayList());
			} else {
				setImageStore(null);
				setImagePreloadQueue(null);
			}
			redrawContent();
		}
	}

	@Override
	public void setFractionalPageNumber(float fractionalPageNumber) {
	}
	
	/**
	 * Preloads before becoming visible and redraws after, since redrawContent does nothing while
	 * the view is not VISIBLE.
	 */
	public void setHidden(boolean hidden) {
		if (!hidden) {
			preloadImagesForThumbNumber(centerThumb());
		}
		super.setVisibility(hidden ? View.GONE : View.VISIBLE);
		if (!hidden) {
			redrawContent();
		}
	}

	/**
	 * A nonzero count needs a pane manager for the pane count.
	 */
	@Override
	public void setNumberOfPages(int numberOfPages) {
		if (numberOfPages != _numberOfPages) {
			_numberOfPages = numberOfPages;
			if (_numberOfPages != 0) {
				setNumberOfPanes(_paneManager
						.numberOfPanesInOrientation(_pageOrientation));
			} else {
				setNumberOfPanes(0);
			}
		}
	}

	/**
	 * Keeps the current page across the change. It records the page of the current pane first,
	 * then selects the pane showing that page under the new count. It falls back to thumb 0 when
	 * there are no panes or the page is past the page count.
	 */
	public void setNumberOfPanes(int numberOfPanes) {
		if (numberOfPanes != _numberOfPanes) {
			int page = 0;
			if (paneNumber() >= 0) {
				page = _paneManager.pageForPaneNumber(paneNumber(),
						_pageOrientation);
			}
			_numberOfPanes = numberOfPanes;
			if (_numberOfPanes != 0 && page < numberOfPages()) {
				setPaneNumber(_paneManager.paneForPageNumber(page,
						_pageOrientation));
			} else {
				setThumbNumber(0);
			}
			repositionContent();
			redrawContent();
		}
	}
	
	@Override
	public void setPageNumber(int pageNumber) {
		_pageNumber = pageNumber;
	}

	/**
	 * Cached thumbs and pending ids are keyed by orientation, so they are discarded; nothing is
	 * reloaded here.
	 */
	@Override
	public void setPageOrientation(int pageOrientation) {
		if (pageOrientation != _pageOrientation) {
			_pageOrientation = pageOrientation;
			if (_imagePreloadQueue != null) {
				_imagePreloadQueue.clear();
			}
			if (_imageStore != null) {
				_imageStore.removeAllImages();
			}
		}
	}

	public void setPageSeparation(EdgeInsets pageSeparation) {
		if (!pageSeparation.equals(_pageSeparation)) {
			_pageSeparation = pageSeparation;
			repositionContent();
		}
	}

	/**
	 * Thumbs are scaled to the page size, so cached ones and pending ids are discarded.
	 */
	public void setPageSize(Size pageSize) {
		if (!pageSize.equals(_pageSize)) {
			_pageSize = pageSize;
			if (_imagePreloadQueue != null) {
				_imagePreloadQueue.clear();
			}
			if (_imageStore != null) {
				_imageStore.removeAllImages();
			}
		}
	}

	public void setPaneManager(DocumentPaneManagement paneManager) {
		_paneManager = paneManager;
	}

	public void setPaneNumber(int paneNumber) {
		int thumbNumber = thumbNumberForPaneNumber(paneNumber);
		setThumbNumber(thumbNumber);
	}

	public void setShowAllPanes(boolean showAllPanes) {
		_showAllPanes = showAllPanes;
	}

	public void setShowReflection(boolean showReflection) {
		_showReflection = showReflection;
	}

	public void setSnapEnabled(boolean snapEnabled) {
		_snapEnabled = snapEnabled;
	}

	/**
	 * Updates the page number and the fractional position, then preloads around the new thumb and
	 * redraws. The scroll offset is not moved here; setNumberOfPanes follows it with
	 * repositionContent.
	 */
	public void setThumbNumber(int thumbNumber) {
		if (thumbNumber != _thumbNumber) {
			_thumbNumber = thumbNumber;
			int pageNumber = 0;
			if (paneNumber() >= 0) {
				pageNumber = _paneManager.pageForPaneNumber(paneNumber(),
						_pageOrientation);
			}
			setPageNumber(pageNumber);
			setFractionalThumbNumber(thumbNumber);
			preloadImagesForThumbNumber(thumbNumber);
			redrawContent();
		}
	}

	public boolean showReflection() {
		return _showReflection;
	}

	/**
	 * Reads only the thumbnail store, so it returns whatever the store holds for a thumb not yet
	 * built.
	 */
	public Bitmap thumbImageForThumbNumber(int thumbNumber) {
		int paneNumber = paneNumberForThumbNumber(thumbNumber);
		int page = _paneManager.pageForPaneNumber(paneNumber, _pageOrientation);
		int offset = _paneManager.offsetForPaneNumber(paneNumber,
				_pageOrientation);
		String variant = variantFromOrientation(_pageOrientation, offset);
		Bitmap image = _imageStore.imageForPageNumber(page, variant);
		return image;
	}

	public int thumbNumber() {
		return _thumbNumber;
	}

	/**
	 * Converts the point into scroll-content coordinates and floors (x - leftPadding) / fullWidth.
	 * E.g. x 375, padding 110 and fullWidth 100 give 2.65, so thumb 2. Points outside the content
	 * or past either end give -1.
	 */
	public int thumbNumberForPoint(Point point, View view) {
		int thumbNumber = -1;
		Point p = PPViewUtils.convertPoint(_scrollView, point, view);
		// The point is in the content's coordinates, which start at 0, 0 wherever the strip sits.
		Rect rect = new Rect(0, 0,
				_scrollView.contentSize().width,
				_scrollView.contentSize().height);
		if (PPViewUtils.rectContainsPoint(rect, p)) {
			float overallWidth = p.x - leftHorizontalPadding();
			overallWidth /= fullWidth();
			thumbNumber = (int)Math.floor(overallWidth);
			if (thumbNumber < 0 || thumbNumber >= numberOfThumbs()) {
				thumbNumber = -1;
			}
		}
		return thumbNumber;
	}
	
	@Override
	public void willChangeValueForKey(String key) {
		om.willChangeValueForKey(key);
	}
}
