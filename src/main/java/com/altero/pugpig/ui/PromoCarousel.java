/*
 * Shows a list of promo slots as an endlessly looping, paged horizontal carousel. The scroll view
 * holds at most three panes (the previous, centre and next promo) and is kept scrolled to the
 * middle one. When a swipe or timed scroll settles on an outer pane, the centre index moves one
 * step with wrap-around and the panes are rebuilt around it. While attached to a window with more
 * than one promo, it advances every five seconds and pauses while the user drags.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.altero.pugpig.promoslots.PromoSlot;

import java.util.ArrayList;

public class PromoCarousel extends FrameLayout implements ScrollViewDelegate
{
	private ScrollView _scrollView;
	private final ArrayList<PromoSlot> _promos = new ArrayList<PromoSlot>();
	private int _centerPromoIndex = 0;
	/**
	 * The last measured width. layoutImages uses it to scroll to the middle pane, and the timer
	 * uses it to scroll to the third.
	 */
	private int _width = 0;
	
	public int desiredHeight = 200;
	private boolean isHidden = false;

	private void init() {
		_scrollView = new ScrollView(getContext());
		_scrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		_scrollView.setHorizontalScrollBarEnabled(false);
		_scrollView.setVerticalScrollBarEnabled(false);
		_scrollView.setPagingEnabled(true);
		_scrollView.setDelegate(this);
		addView(_scrollView);
	}
	
	private void layoutImages() {
		// Need to move the offset back to zero, just in case we are paging
		_scrollView.setContentOffset(new Point(0,0));
		// Remove all existing images
		_scrollView.removeAllViews();
		if (_promos.size() == 1) {
			// With one promo, addPromoSlot(center - 1) lands in pane 0: centre 0 gives position
			// -1, which wraps to 0, with pane index 0.
			_scrollView.interceptTouches = false;
			addPromoSlot(_centerPromoIndex - 1);
		} else if (_promos.size() > 1) {
			_scrollView.interceptTouches = true;
			addPromoSlot(_centerPromoIndex - 1);
			addPromoSlot(_centerPromoIndex);
			addPromoSlot(_centerPromoIndex + 1);
			// An offset of one width shows the middle pane, so there is always a pane to scroll to
			// on either side.
			_scrollView.setContentOffset(new Point(_width, 0));
		}
	}
	
	/**
	 * Wraps only past the ends, not as a full modulo: any negative position becomes the last index
	 * and any position at or past the size becomes 0.
	 */
	private int cyclePosition(int position) {
		if (position < 0) {
			position = _promos.size() - 1;
		} else if (position >= _promos.size()) {
			position = 0;
		}
		return position;
	}
	
	private void addPromoSlot(int position) {
		// The pane index is 0, 1 or 2 for center - 1, center and center + 1 and is computed before
		// wrapping. With a 320-wide scroll view, pane 2 is placed 640 to the right of its left
		// edge.
		int paneIndex = position - _centerPromoIndex + 1;
		position = cyclePosition(position);
		PromoSlot promo = _promos.get(position);
		// A view can have only one parent, so the promo is detached before being added again.
		PPViewUtils.removeFromSuperView(promo);
		Rect frame = new Rect(_scrollView.getLeft(),
				 			_scrollView.getTop(),
				 			_scrollView.getWidth(), _scrollView.getHeight());
		frame.origin.x += paneIndex * frame.size.width;
		ViewUtils.setViewFrame(promo, frame);
		_scrollView.addView(promo);
	}

	public PromoCarousel(Context context) {
		super(context);
		
		init();
	}
	
	private void showNextPromo() {
		// Pane 0 means the user moved back and pane 2 means forward; pane 1 leaves the centre
		// unchanged. With four promos and centre 3, moving forward gives 4, which wraps to 0.
		int newOffset = _scrollView.getCurrentPaneIndexX() ;
		if (newOffset == 0) {
			_centerPromoIndex--;
		} else if (newOffset == 2) {
			_centerPromoIndex++;
		}
		_centerPromoIndex = cyclePosition(_centerPromoIndex);
		layoutImages();
	}

	
	private final Runnable scrollTimer = new Runnable() {
		@Override
		public void run() {
			// Animates to the third pane, then schedules the next tick. startAutoScroll removes
			// any pending tick first, so only one is ever queued.
			_scrollView.setContentOffset(new Point(_width*2,0), true);
			startAutoScroll();
		}
	};
	
	private void startAutoScroll() {
		stopAutoScroll();
		// No timer runs for zero or one promo.
		if (_promos.size() > 1) {
			postDelayed(scrollTimer,5000);
		}		
	}
	
	private void stopAutoScroll() {
		removeCallbacks(scrollTimer);
	}
	
	public boolean isHidden() {
		return isHidden || _promos.size() == 0;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startAutoScroll();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopAutoScroll();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		if (_width != right-left) {
			_width = right-left;
			// Pane frames are taken from the scroll view's size, so the rebuild runs after a 500
			// ms delay rather than during this layout pass.
			_scrollView.postDelayed(new Runnable() {
				@Override
				public void run() {
					layoutImages();
				}
			}, 500);
		}
	}

	@Override
	public void scrollViewDidScroll(ScrollView scrollView) {
	}

	@Override
	public void scrollViewWillBeginDragging(ScrollView scrollView) {
		stopAutoScroll();	
	}

	@Override
	public void scrollViewDidEndDragging(ScrollView scrollView, boolean decelerate) {
		startAutoScroll();
	}

	@Override
	public void scrollViewWillBeginDecelerating(ScrollView scrollView) {
	}

	@Override
	public void scrollViewDidEndDecelerating(ScrollView scrollView) {
		showNextPromo();
	}

	public void setPromos(ArrayList<PromoSlot> promos) {
		_promos.clear();
		if (promos != null) {
			_promos.addAll(promos);
		}
		if (_promos.size() == 2) {
			// Duplicate both promos so each of the three panes gets its own view
			int lastIndex = _promos.size() - 1;
			
			// For promos A and B the list becomes A, B, a copy of A, a copy of B, so three
			// adjacent panes never need the same view twice.
			_promos.add(_promos.get(0).copy());
			_promos.add(_promos.get(lastIndex).copy());
		}
		for (PromoSlot promo : _promos) {
            promo.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		// A centre past the end of a shorter list starts again at the first promo.
		_centerPromoIndex = cyclePosition(_centerPromoIndex);
		startAutoScroll();
		layoutImages();
		// Reapplies visibility, so an empty list hides the carousel even when it is not flagged
		// hidden.
		setIsHidden(isHidden);
    }


	public void setIsHidden(boolean isHidden) {
		this.isHidden = isHidden;
		setVisibility(isHidden() ? GONE : VISIBLE);
	}
}
