/*
 * Extends the platform WebView with a blocking JavaScript call, a bring-to-front that waits until
 * drawing settles, full-screen custom views, snapshots, animated zoom and limits on scrolling and
 * touch. Both ways of returning a JavaScript result, the evaluateJavascript callback and the
 * JavaScriptForwarder bridge, write the top entry of pendingJsResults and open jsEventWait.
 * blockWithMessagePump waits on that event while it keeps dispatching this thread's messages.
 * bringToFront only sets pendingBringToFront; invalidate, queueIdle or a 1000 ms fallback later
 * calls the real bringToFront. The inner WebViewClient ends a load only when the finished URL
 * equals activeBaseURLString, then tells the delegate after a render signal or a 500 ms timeout.
 */
package com.altero.pugpig.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.altero.pugpig.net.PugpigURLCacheProtocol;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.URLUtils;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;

/**
 * Registered as an idle handler while attached to a window; queueIdle only acts below KitKat,
 * where invalidate timing is not used to detect the end of rendering.
 */
public class WebView extends android.webkit.WebView implements MessageQueue.IdleHandler
{
	/**
	 * Closed while a script result is awaited and opened by whichever result callback fires. Null
	 * when no blocking evaluation is outstanding, so its being non-null tells a new request that
	 * an earlier one is still waiting.
	 */
	private ConditionVariable jsEventWait;

	/**
	 * Stack of result slots, one per blocking evaluation in progress. Callbacks write the last
	 * slot and each caller pops its own slot.
	 */
	private ArrayList<String> pendingJsResults = new ArrayList<String>(4);
	/**
	 * Set by bringToFront and cleared by rendered, by the queued action, or on detach; while true
	 * all touches are swallowed.
	 */
	private boolean pendingBringToFront = false;
	/**
	 * The fallback runs 1000 ms after bringToFront if nothing else finished the job. The action is
	 * the delayed step that does it, rescheduled on each invalidate on KitKat and above.
	 */
	private Runnable pendingBringToFrontFallback = null, pendingBringToFrontAction = null;
	/**
	 * Cleared on the first bringToFront below KitKat, which is the only time two body style
	 * changes are sent to the page.
	 */
	private boolean firstBringToFront = true;
	/**
	 * Keeps the picture listener from being set twice and lets stopPictureListener skip work when
	 * none is set.
	 */
	private boolean pictureListenerActive = false;
	/**
	 * True only while delegateRunnable is run from a render signal; when it is false the runnable
	 * was reached through its 500 ms timeout, and it logs that.
	 */
	private boolean snapshotSettled = false;
    private WebViewDelegate delegate;
	/**
	 * userInteractionEnabled alone has an initializer; initControl sets scrollEnabled to true and
	 * pagingEnabled to false.
	 */
	protected boolean scrollEnabled, pagingEnabled, userInteractionEnabled = true;
	/**
	 * True from loadHTMLString until onPageFinished sees the matching base URL or stopLoading
	 * runs; touches are swallowed meanwhile.
	 */
	private boolean isLoading;

    private View customView;
    private FrameLayout customViewContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Base URL of the current HTML load; onPageFinished compares the finished URL against it
     * exactly.
     */
    protected String activeBaseURLString = null;

    /**
     * Non-null while the delegate's finish notification is pending, which isLoading() counts as
     * still loading.
     */
    private Runnable delegateRunnable;

    private WebViewCustomViewDelegate webViewCallback = null;
    /**
     * Milliseconds after bringToFront before invalidate gaps start to count; earlier gaps are
     * ignored.
     */
    private final int pendingBringToFrontRenderDurationMin = 100;
    /**
     * Upper bound in milliseconds for both a counted invalidate gap and the wait after the last
     * invalidate.
     */
    private final int pendingBringToFrontInvalidateGapMax = 200;
    /**
     * Largest counted gap between invalidate calls since the latest bringToFront.
     */
    private long pendingBringToFrontInvalidateGap = 0;
    private long pendingBringToFrontFirstInvalidate = 0;
    private long pendingBringToFrontLastInvalidate = 0;
	
	private Field rSelectingText, rSelectionStarted;
    /**
     * Provider object from getWebViewProvider, or null. When present, it is the object that the
     * reflected fields and the abortAnimation method are looked up on first.
     */
    private Object rWebViewProvider = null;
    
    /**
     * Kept so avoidBlankScreen can put the configured colour back after its short change.
     */
    private int backgroundColor = 0xffffffff;
    
    /**
     * inScrollTo marks programmatic scrolls and inOverScroll marks scrolls coming from
     * onOverScrolled; onScrollChanged lets such scrolls stand.
     */
    private boolean inScrollTo = false, inOverScroll = false;
    /**
     * Page scale captured the first time zoom is queried; zero means not yet captured. zoomScale
     * and isZoomActive measure zoom against it.
     */
    private float initialZoomScale = 0;
    /**
     * Grandparent ScrollView2D, found on the first zoom check; its interceptTouches is turned off
     * while zoomed.
     */
    private ScrollView2D scrollViewParent = null;
    /**
     * lastScrollX saved when zoom begins, written back when zoom ends so the horizontal position
     * returns to where it was.
     */
    private int startZoomX = 0;
    private boolean activeZoomState = false;
    
    /**
     * Last scroll position that onScrollChanged accepted; other scrolls are sent back here.
     */
    private int lastScrollX = 0, lastScrollY = 0;
    
    private int touchSlop;
    private Point startTouch = new Point();
    /**
     * True once a drag has passed touchSlop vertically or started while zoomed; reset on each
     * down, up and cancel.
     */
    private boolean trackingTouches = false;
    
	/**
	 * Every constructor runs initControl after the platform constructor, so settings and
	 * reflection hooks are in place before use.
	 */
	WebView(Context context)
    {
        super(context);
        initControl();
    }

	WebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initControl();
    }

	WebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initControl();
    }

    /**
     * Goes through super.setBackgroundColor so the override does not replace backgroundColor,
     * which the posted runnable then restores. The colour change forces a repaint while a
     * bring-to-front is pending.
     */
    private void avoidBlankScreen()
    {
		// Briefly switch to a near-transparent background
		super.setBackgroundColor(1);
		// Restore the configured background colour on the next pass
		post(new Runnable()
		{
			@Override
			public void run()
			{
				WebView.super.setBackgroundColor(backgroundColor);
			}
		});
    }
	
	private void initControl()
    {
    	// Remote debugging of page content is turned on only when the app is built debuggable, on
    	// KitKat and above.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Context webViewContext = getContext();

			if (webViewContext != null) {
				Context webViewApplicationContext = webViewContext.getApplicationContext();

				if (webViewApplicationContext != null) {
					ApplicationInfo webViewAppInfo = webViewApplicationContext.getApplicationInfo();

					if ((webViewAppInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
						setWebContentsDebuggingEnabled(true);
					}
				}
			}
		}

        // setLayerType is reached by reflection with LAYER_TYPE_NONE; any failure is ignored and
        // the view keeps its default layer type.
        try {
            Class.forName("android.view.View").getMethod("setLayerType", new Class[]{ Integer.TYPE, Class.forName("android.graphics.Paint") })
                                              .invoke(this, View.LAYER_TYPE_NONE, null);
        }
        catch (Exception e) {
        }

    	try {
        	// This lookup must come before the handler wrapping and initSelectionTracking, which
        	// both use the provider. Any of the three caught failures leaves it null.
        	rWebViewProvider = android.webkit.WebView.class.getDeclaredMethod("getWebViewProvider").invoke(this);
    	} catch (NoSuchMethodException e) {
    		rWebViewProvider = null;
    	} catch (IllegalAccessException e) {
    		rWebViewProvider = null;
    	} catch (InvocationTargetException e) {
    		rWebViewProvider = null;
    	}

    	// Wrap the private handler so that message 113 is swallowed and all others are passed on
    	try
    	{
    		// The private handler field is read from the provider when one was found, otherwise
    		// from the platform WebView class on this object.
    		Object handlerOwner = (rWebViewProvider != null) ? rWebViewProvider : this;
    		Class<?> handlerOwnerClass = (rWebViewProvider != null) ? rWebViewProvider.getClass() : android.webkit.WebView.class;
			Field handler = handlerOwnerClass.getDeclaredField("mPrivateHandler");

			handler.setAccessible(true);
			final Handler originalHandler = (Handler) handler.get(handlerOwner);
			// Only a handler that exists is wrapped; the wrapper is created on the current
			// thread's looper and forwards every message except one code to the original.
			if (originalHandler != null)
			{
				handler.set(handlerOwner, new Handler()
				{
					@Override
					public void handleMessage(Message msg)
					{
						switch (msg.what) {
							case 113: {
								break;
							}
							default: {
								originalHandler.handleMessage(msg);
								break;
							}
						}
					}
				});
			}
    	}
    	catch (Exception e)
    	{

    	}

    	// Vertical scrolling is on and paging off until setScrollEnabled or setPagingEnabled
    	// changes them.
    	scrollEnabled = true;
    	pagingEnabled = false;
    	
    	initSelectionTracking();
    	// touchSlop is the vertical distance a move must exceed before onTouchEvent claims the
    	// drag from the parent.
    	touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    	
        setOverScrollMode(OVER_SCROLL_NEVER);
        
        getSettings().setJavaScriptEnabled(true);
        
        setWebViewClient(new WebViewClient());
        
        // Below KitKat the page starts at 100 percent scale.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			setInitialScale(100);
		}
        
        // Zoom starts off; setZoomEnabled can turn it on, and isZoomActive tracks zoom only while
        // supportZoom is true.
        getSettings().setLoadWithOverviewMode(false);
        getSettings().setUseWideViewPort(false);
        getSettings().setSupportZoom(false);
        getSettings().setBuiltInZoomControls(false);
        getSettings().setDisplayZoomControls(false);

        // The cached pages load their images and styles from file URLs, but their scripts reach no
        // other file and no other origin through them.
        getSettings().setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getSettings().setAllowFileAccessFromFileURLs(false);
            getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			getSettings().setOffscreenPreRaster(true);
		}

        getSettings().setPluginState(WebSettings.PluginState.ON);

        // The callback hears about a custom view before it is shown and after it has been hidden.
        setWebChromeClient(new WebChromeClient() {
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				if(webViewCallback != null)
						webViewCallback.onShowCustomView(view, callback);
				showCustomView(view, callback);
			}
			@Override
            public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                if(webViewCallback != null)
					webViewCallback.onShowCustomView(view, callback);
				showCustomView(view, callback);
            }

			@Override
			public void onHideCustomView() {
				hideCustomView();
				if(webViewCallback != null)
					webViewCallback.onHideCustomView();
			}

			@Override
            public boolean onConsoleMessage(@NonNull ConsoleMessage consoleMessage) {
                // Each console message is logged with level, source and line; returning false
                // leaves the default console handling in place.
                Helper.Log("Web console %s - %s (line %d) - %s", consoleMessage.messageLevel().name(), consoleMessage.sourceId(), consoleMessage.lineNumber(), consoleMessage.message());
                return false;
            }
		});
        
        setHorizontalFadingEdgeEnabled(false);
        setVerticalFadingEdgeEnabled(false);
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        setScrollbarFadingEnabled(true);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(true);

        // Android 4.4 and above use evaluateJavascript; older versions fall back
        // to a JavaScript interface
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Below KitKat, results come back through this bridge; the name must match the object
            // called by the script built in stringByEvaluatingJavaScriptFromString.
            addJavascriptInterface(new JavaScriptForwarder(this), "PugpigAndroid");
        }

        // Goes through the override, so backgroundColor is set to white too.
        setBackgroundColor(Color.WHITE);
        setDrawingCacheBackgroundColor(Color.WHITE);
    }

	/**
	 * Both selection fields are looked up first on the platform WebView class, then on the
	 * provider's class; if either is missing from a class, both are left null.
	 */
	private void initSelectionTracking()
	{
		try {
			rSelectingText = android.webkit.WebView.class.getDeclaredField("mSelectingText");
			rSelectingText.setAccessible(true);
			rSelectionStarted = android.webkit.WebView.class.getDeclaredField("mSelectionStarted");
			rSelectionStarted.setAccessible(true);
		} catch (NoSuchFieldException e) {
			rSelectingText = null;
			rSelectionStarted = null;
		}
		
		if (rSelectingText == null && rWebViewProvider != null)
		{
			try {
				rSelectingText = rWebViewProvider.getClass().getDeclaredField("mSelectingText");
				rSelectingText.setAccessible(true);
				rSelectionStarted = rWebViewProvider.getClass().getDeclaredField("mSelectionStarted");
				rSelectionStarted.setAccessible(true);
			} catch (NoSuchFieldException e) {
				rSelectingText = null;
				rSelectionStarted = null;
			}
		}
	}
	
	/**
	 * Reports true only when both fields were found and both read true on the provider, or on this
	 * view when there is no provider; an access failure counts as false.
	 */
	private boolean isSelectionInProgress()
	{
        try {
			if (rSelectingText != null && rSelectionStarted != null &&
				rSelectingText.getBoolean((rWebViewProvider != null) ? rWebViewProvider : this) &&
				rSelectionStarted.getBoolean((rWebViewProvider != null) ? rWebViewProvider : this))
			{
				return true;
			}
		} catch (IllegalAccessException e) {
		}
        return false;
	}
	
	/**
	 * Returns false without side effects while zoom is unsupported. Example: initial scale 1.0 and
	 * current 2.0 give true, parent interception off and startZoomX saved; back at 1.0,
	 * lastScrollX is restored from startZoomX.
	 */
	private boolean isZoomActive()
	{
    	if(getSettings().supportZoom())
    	{
			if (initialZoomScale == 0)
			{
				initialZoomScale = getScale();
				
				// The ScrollView2D is looked for two levels up, only on the first call.
				ViewParent parentParent = (getParent() != null) ? getParent().getParent() : null;
				
				if (parentParent instanceof ScrollView2D)
					scrollViewParent = (ScrollView2D) parentParent;
			}
			
			boolean zoomActive = initialZoomScale != getScale();
			
			if (scrollViewParent != null)
				scrollViewParent.interceptTouches = !zoomActive;
			
			if (activeZoomState != zoomActive)
			{
				activeZoomState = zoomActive;
				if (activeZoomState)
					startZoomX = lastScrollX;
				else
					lastScrollX = startZoomX;
			}
	    	
			return zoomActive;
    	}
    	
    	return false;
	}
	
	/**
	 * Does the real bringToFront and cancels a queued action. The fallback is left posted but does
	 * nothing, since it checks pendingBringToFront first.
	 */
	private void rendered()
	{
        if (pendingBringToFront)
        {
			super.bringToFront();
			pendingBringToFront = false;
			
            if (pendingBringToFrontAction != null)
                removeCallbacks(pendingBringToFrontAction);

            pendingBringToFrontAction = null;
		}
	}
	
	/**
	 * Sends a fixed message code to the platform WebView's private handler, then clears
	 * m_skipDrawFlag on the provider's mWebViewCore. Failures in the first step are swallowed; a
	 * missing field or an access failure in the second is ignored.
	 */
	private void resetWebViewRendering()
	{
        try {
            Class<?> classWebView = Class.forName("android.webkit.WebView");
            Field privateHandlerField = classWebView.getDeclaredField("mPrivateHandler");
            
            privateHandlerField.setAccessible(true);
            
            Handler privateHandler = (Handler) privateHandlerField.get(WebView.this);
            privateHandler.sendEmptyMessage(7);
        } catch (Exception e) {
        }

        // Clear the skip-draw flag on the provider's WebViewCore
        if (rWebViewProvider != null) {
            Field reflectedField = null;

            try {
                reflectedField = rWebViewProvider.getClass().getDeclaredField("mWebViewCore");
                reflectedField.setAccessible(true);

                Object webViewCore = reflectedField.get(rWebViewProvider);

                reflectedField = webViewCore.getClass().getDeclaredField("m_skipDrawFlag");
                reflectedField.setAccessible(true);
                reflectedField.setBoolean(webViewCore, false);

            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
            }
        }
	}
	
    /**
     * Used only below Android M, where postVisualStateCallback is not available. The first new
     * picture after a load runs the pending delegate notification at once and cancels its 500 ms
     * timeout.
     */
    private void startPictureListener()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && ! pictureListenerActive)
        {
            setPictureListener(new PictureListener()
            {
                @SuppressWarnings("deprecation")
                @Override
                public void onNewPicture(android.webkit.WebView webView, Picture picture)
                {
                    // delegateRunnable clears itself when run, so later pictures do nothing until
                    // the next load.
                    if (delegateRunnable != null)
                    {
                        if (getHandler() != null)
                            getHandler().removeCallbacks(delegateRunnable);
                        snapshotSettled = true;
                        delegateRunnable.run();
                        snapshotSettled = false;
                    }
                }
            });
            pictureListenerActive = true;
        }
    }

    /**
     * Called from the queued bring-to-front action below KitKat; a no-op on Android M and above or
     * when no listener is set.
     */
    private void stopPictureListener()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && pictureListenerActive)
        {
            setPictureListener(null);
            pictureListenerActive = false;
        }
    }

	/**
	 * Runs whenever this thread's queue goes idle. Below KitKat, with a bring-to-front pending and
	 * nothing queued yet, it posts the action 50 ms later. Returning true keeps the handler
	 * registered for later idle passes.
	 */
	@Override
	public boolean queueIdle()
	{
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && pendingBringToFront && pendingBringToFrontAction == null &&
			getParent() != null)
		{
			pendingBringToFrontAction = new Runnable() // pendingBringToFrontAction also flags that an action is queued
			{
				@Override
				public void run()
				{
                    // Re-checked at run time because rendered, a new bringToFront or detaching may
                    // have changed the state during the 50 ms.
                    if (pendingBringToFront && pendingBringToFrontAction != null && getParent() != null)
					{
						WebView.super.bringToFront();
		
						invalidate();
						getParent().requestLayout();
					}
					
                    // The flags and picture listener are cleared even when the guard failed, so a
                    // stale action leaves no pending state.
                    pendingBringToFront = false;
                    pendingBringToFrontAction = null;
                    stopPictureListener();
				}
			};
			
            postDelayed(pendingBringToFrontAction, 50);
		}
		
		return true;
	}
	
    /**
     * Waits for jsEventWait while still dispatching this thread's due messages, since the result
     * callbacks need this thread to run. MessageQueue.next and the mMessages and when fields are
     * reached by reflection; any failure falls back to a plain block with no pumping.
     */
    void blockWithMessagePump()
    {
		try
		{
			MessageQueue queue = Looper.myQueue();
			Method next = MessageQueue.class.getDeclaredMethod("next");
			next.setAccessible(true);

			Field messages = MessageQueue.class.getDeclaredField("mMessages");
			messages.setAccessible(true);

			Field when = Message.class.getDeclaredField("when");
			when.setAccessible(true);

			pump:
			while (true)
			{
				// idle chooses the wait: after a pass that dispatched nothing, up to 11 ms; right
				// after dispatching a message, only 1 ms.
				boolean idle = true;

				// Wait briefly for the result; after an idle pass wait a little longer before pumping again
				while (!jsEventWait.block(1) && (!idle || !jsEventWait.block(10)))
				{
					// The head message is inspected under the queue's lock so next is only called
					// when a message is already due and will not block.
					synchronized (queue)
					{
						long now = SystemClock.uptimeMillis();
						Message message = (Message) messages.get(queue);
						// Nothing due yet - start over with an idle wait
						if (message == null || now < when.getLong(message))
							continue pump;
					}

					// Dispatches the message to its target by hand, which is what the looper would
					// have done.
					Message message = (Message) next.invoke(queue);
					idle = (message == null);

					if (!idle)
					{
						Handler target = message.getTarget();

						// A message without a target ends the wait at once, even if the result has
						// not arrived.
						if (target == null)
							return; // Barrier, bail out

						target.dispatchMessage(message);
						// Recycling can throw for a message still marked in use; that case is
						// ignored.
						try {
							message.recycle();
						} catch (IllegalStateException e) {}
					}
				}
				return;
			}
		}
		catch (Exception e)
		{
			jsEventWait.block();
		}
    }

    /**
     * Defers the real bringToFront until rendering settles, with a 1000 ms fallback. On KitKat and
     * above the invalidate override schedules the action and avoidBlankScreen forces a redraw;
     * below KitKat the fallback and queueIdle do it.
     */
    @Override
	public void bringToFront()
	{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Sets the timing base that invalidate measures gaps and the 100 ms start window from.
            pendingBringToFrontFirstInvalidate = pendingBringToFrontLastInvalidate = System.currentTimeMillis();
            pendingBringToFrontInvalidateGap = 0;

            // Any earlier fallback and action are cancelled, so only the latest call's timers run.
            if (pendingBringToFrontFallback != null) {
                WebView.this.removeCallbacks(pendingBringToFrontFallback);
            }

            if (pendingBringToFrontAction != null) {
                removeCallbacks(pendingBringToFrontAction);
            }

            pendingBringToFrontAction = null;
            pendingBringToFront = true;
            pendingBringToFrontFallback = new Runnable() {
                public void run() {
                    pendingBringToFrontFallback = null;

                    if (pendingBringToFront) {
                        Helper.Log("BringToFront: FALLBACK");
                        rendered();
                    }
                }
            };

            WebView.this.postDelayed(pendingBringToFrontFallback, 1000);

            avoidBlankScreen();

        } else {
            if (pendingBringToFrontFallback != null) {
                WebView.this.removeCallbacks(pendingBringToFrontFallback);
            }

            if (pendingBringToFrontAction != null) {
                removeCallbacks(pendingBringToFrontAction);
            }

            pendingBringToFrontAction = null;
            pendingBringToFront = true;
            pendingBringToFrontFallback = new Runnable() {
                public void run() {
                    pendingBringToFrontFallback = null;

                    if (pendingBringToFront) {
                        // Below KitKat the fallback goes through queueIdle, which still needs a
                        // parent before it queues the action.
                        queueIdle();
                    }
                }
            };

            WebView.this.postDelayed(pendingBringToFrontFallback, 1000);

            // The empty runnable gives the queue a message to process, so it goes idle again
            // afterwards and queueIdle gets another chance.
            post(new Runnable() {
                @Override
                public void run() {

                }
            });
		
            if (firstBringToFront) {
                firstBringToFront = false;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    // These go through the blocking evaluation path, so each waits for its result
                    // while pumping messages.
                    evaluateJavaScriptFromString("document.body.style.clear = 'both'", null);
                    evaluateJavaScriptFromString("document.body.style.clear = ''", null);
                }
            }
        }
	}
	
	public Point contentOffset()
	{
		return new Point(getScrollX(), getScrollY());
	}
	
	/**
	 * Width comes from the reflected getContentWidth or the view width; height is the content
	 * height scaled to pixels.
	 */
	Size contentSize()
	{
		return new Size(contentWidth(), contentHeight());
	}
	
    /**
     * The custom view is hidden first so window flags and orientation are restored. The view then
     * leaves its parent without a layout request before the platform destroy.
     */
    @Override
	public void destroy()
    {
        hideCustomView();

        ViewParent parent = getParent();

        if (parent != null && ViewGroup.class.isAssignableFrom(parent.getClass()))
        {
            ((ViewGroup) parent).removeViewInLayout(this);
        }

        super.destroy();
    }

	/**
	 * On KitKat and above this returns at once and the callback gets evaluateJavascript's raw JSON
	 * text. Below that it blocks and the callback gets the unquoted result.
	 */
	public void evaluateJavaScriptFromString(String script, ValueCallback<String> callback)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(script, callback);
        } else {
            final String result = stringByEvaluatingJavaScriptFromString(script);

            if (callback != null)
                callback.onReceiveValue(result);
        }
    }

    /**
     * Returns null for a zero-size view, for a failed bitmap allocation, or when capturePicture
     * gives nothing below KitKat. Otherwise the content is drawn over white at view size.
     */
    public Bitmap getImageFromView() {
		Bitmap thumbnail = null;
		Canvas canvas;
		
		if (getWidth() > 0 && getHeight() > 0)
		{
			thumbnail = BitmapUtils.createBitmap(getWidth(), getHeight(), BitmapUtils.preferredConfig);
			if (thumbnail != null && (canvas = new Canvas(thumbnail)) != null)
			{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    canvas.clipRect(0, 0, getWidth(), getHeight());
                    canvas.drawColor(Color.WHITE);
                    draw(canvas);
				}
                else {
                    Picture snapshot = capturePicture();
					if (snapshot != null)
					{
						// Below KitKat the picture is in page units, so the canvas is scaled by
						// the page scale to match on-screen pixels.
						float scale = getScale();
						canvas.scale(scale, scale);
						canvas.clipRect(0, 0, getWidth(), getHeight());
						canvas.drawColor(Color.WHITE);
						canvas.drawPicture(snapshot);
					}
					else
						return null;
				} 
			}
		}
		
		return thumbnail;
	}
    
	public Bitmap getImageFromViewInRect(Rect rect) {
        Bitmap thumbnail = null;
        Canvas canvas;

        if (getWidth() > 0 && getHeight() > 0) {
            // The bitmap takes the rect's size, not the view's.
            thumbnail = BitmapUtils.createBitmap((int) rect.size.width, (int) rect.size.height, BitmapUtils.preferredConfig);
            if (thumbnail != null && (canvas = new Canvas(thumbnail)) != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    canvas.clipRect(0, 0, rect.size.width, rect.size.height);
                    canvas.drawColor(Color.WHITE);
                    canvas.translate(-rect.origin.x, 0);
                    draw(canvas);
                } else {
                    Picture snapshot = capturePicture();
                    if (snapshot != null) {
                        float scale = getScale();
                        canvas.scale(scale, scale);
                        canvas.clipRect(0, 0, rect.size.width, rect.size.height);
                        canvas.drawColor(Color.WHITE);
                        // The canvas is already scaled, so the offset is divided by the scale.
                        // Example: scale 2 and origin.x 100 give a shift of 50 page units, which
                        // is 100 pixels.
                        canvas.translate(-rect.origin.x / scale, 0);
                        canvas.drawPicture(snapshot);
                    } else
                        return null;
                }
            }
        }
        return thumbnail;
    }
	
	WebView initWithFrame(Rect frame)
    {
        ViewUtils.setViewFrame(this, frame);
    	return this;
    }
	
	/**
	 * On KitKat and above, each invalidate during a pending bring-to-front delays the action until
	 * invalidates stop. Example: at 110 ms the gap 110 is counted, so the target is 165 ms; a
	 * later 80 ms gap is smaller and keeps 165.
	 */
	@Override
	public void invalidate()
	{
		super.invalidate();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (pendingBringToFront) {
				long now = System.currentTimeMillis();
				// lastGap is the time since the previous invalidate or since bringToFront;
				// totalGap is the time since bringToFront.
				long lastGap = now - pendingBringToFrontLastInvalidate;
				long totalGap = now - pendingBringToFrontFirstInvalidate;
				long target;

				pendingBringToFrontLastInvalidate = now;

				// Track the largest gap between invalidate calls so we can wait 1.5 times that
				// after the last one.
				if (totalGap > pendingBringToFrontRenderDurationMin && lastGap > pendingBringToFrontInvalidateGap && lastGap < pendingBringToFrontInvalidateGapMax) {
					pendingBringToFrontInvalidateGap = lastGap;
				}

				// With no counted gap the target is 0, which the cap below turns into the 200 ms
				// maximum; 1.5 times 150 is 225, also capped to 200.
				target = (long) (pendingBringToFrontInvalidateGap * 1.5f);

				// We cap this to a sensible value of 200ms
				if (target <= 0 || target > pendingBringToFrontInvalidateGapMax) {
					target = pendingBringToFrontInvalidateGapMax;
				}

				// Only the newest action stays posted, so the action runs after the last
				// invalidate in a burst.
				if (pendingBringToFrontAction != null)
					WebView.this.removeCallbacks(pendingBringToFrontAction);

				pendingBringToFrontAction = new Runnable() {
					@Override
					public void run() {
						pendingBringToFrontAction = null;

						if (pendingBringToFront) {
							rendered();
						}
					}
				};

				// Bring to front once invalidate calls have gone quiet for the target delay
				WebView.this.postDelayed(pendingBringToFrontAction, target);
			}
		}
    }
	
	public boolean isBringingToFront()
	{
		return pendingBringToFront;
	}

	/**
	 * A load counts as active until its finish notification has reached the delegate, not just
	 * until the page finished.
	 */
	public boolean isLoading()
    {
        return (isLoading || delegateRunnable != null);
    }
	
	/**
	 * Always reporting opaque lets the framework skip drawing what lies behind this view.
	 */
	@Override
	public boolean isOpaque()
    {
    	return true;
    }
	
	boolean isPagingEnabled()
    {
		return pagingEnabled;
	}
	
	public boolean isUserInteractionEnabled()
    {
		return userInteractionEnabled;
	}
	
	void loadHTMLString(String string, URL baseURL)
    {
		if (string == null)
			string = "";
		
		// With no base URL the page loads as about:blank, the URL that its finished load reports.
		String baseStr = "about:blank";
		
		if (baseURL != null)
		{
			if (baseURL.getProtocol().equals("file"))
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					baseStr = "file://" + baseURL.getFile();
				else
					baseStr = "file:/" + baseURL.getFile();
			}
			else
				baseStr = baseURL.toString();
		}

        // isLoading and activeBaseURLString must be set before the load starts, since
        // onPageFinished checks both.
        isLoading = true;
        activeBaseURLString = baseStr;
        // loadKey is static, so each instance's load advances one shared counter; onPageFinished
        // uses it to ignore visual state callbacks from older loads.
        loadKey++;
        loadDataWithBaseURL(baseStr, string, null, null, null);
    }
    
    @Override
	protected void onAttachedToWindow()
    {
		super.onAttachedToWindow();
		// The idle handler goes on the queue of the thread that attaches the view and is removed
		// again on detach.
		Looper.myQueue().addIdleHandler(this);
	}
	
	@Override
	protected void onDetachedFromWindow()
    {
		super.onDetachedFromWindow();
		
		Looper.myQueue().removeIdleHandler(this);		
		// Detaching drops a pending bring-to-front and cancels both of its timers, so none run
		// against a view that has left the window.
		pendingBringToFront = false;
		if (pendingBringToFrontFallback != null)
		{
			WebView.this.removeCallbacks(pendingBringToFrontFallback);
			pendingBringToFrontFallback = null;
		}
        if (pendingBringToFrontAction != null)
        {
            WebView.this.removeCallbacks(pendingBringToFrontAction);
            pendingBringToFrontAction = null;
        }
	}
	
	/**
	 * The flag is set only during super.onOverScrolled, so any onScrollChanged calls made inside
	 * it can tell.
	 */
	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY)
    {
		inOverScroll = true;
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		inOverScroll = false;
	}
	
	/**
	 * Before Honeycomb the platform pause and resume are skipped entirely.
	 */
	@Override
    public void onPause()
    {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			super.onPause();
    }
    
	@Override
    public void onResume()
    {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			super.onResume();
    }
    

	/**
	 * A scroll stands only while zoomed, during setContentOffset, or inside onOverScrolled with no
	 * horizontal change. Example: not zoomed, a drag that changes x from 0 to 40 is sent back to
	 * the last accepted position.
	 */
	@Override
	protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY)
    {
		// Keep the page at the top when vertical scrolling is disabled
		if (!scrollEnabled && scrollY != 0)
		{
			// The running scroll animation is stopped before snapping to the top, so it does not
			// keep moving the page.
			abortPendingScrollAnimation();
			scrollTo(scrollX, 0);
			return;
		}

        // Unless zoomed, scrolling programmatically or over-scrolling without horizontal movement,
        // restore the last scroll position.
		if (!isZoomActive() && !inScrollTo && (!inOverScroll || scrollX != oldScrollX))
		{
			scrollTo(lastScrollX, lastScrollY);
			return;
		}
		
		// Only accepted positions are recorded, so later scrolls return here.
		lastScrollX = scrollX;
		lastScrollY = scrollY;
		super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
	}
	
	/**
	 * Tries the provider's abortAnimation first and returns on success, otherwise this view's own;
	 * a missing method or a failed call is ignored.
	 */
	private void abortPendingScrollAnimation()
    {
		if (rWebViewProvider != null)
		{
			try
			{
				Method abortAnimation = rWebViewProvider.getClass().getDeclaredMethod("abortAnimation");
				abortAnimation.setAccessible(true);
				abortAnimation.invoke(rWebViewProvider);
				return;
			}
			catch (NoSuchMethodException e) {}
			catch (IllegalAccessException e) {}
			catch (InvocationTargetException e) {}
		}
		
		try {
			Method abortAnimation;
			abortAnimation = android.webkit.WebView.class.getDeclaredMethod("abortAnimation");
			abortAnimation.setAccessible(true);
			abortAnimation.invoke(this);
		}
		catch (NoSuchMethodException e) {}
		catch (IllegalAccessException e) {}
		catch (InvocationTargetException e) {}
	}
	
	/**
	 * Content height in page units times the scale, floored. Example: 1000 times 1.5 gives 1500.
	 */
	private int contentHeight()
    {
		return (int) Math.floor(getContentHeight() * getScale());
	}
	
	/**
	 * Uses getContentWidth through reflection if it can be called; any failure returns the view
	 * width.
	 */
	private int contentWidth() {
		try {
			Method getContentWidth = android.webkit.WebView.class.getMethod("getContentWidth");
			return (Integer) getContentWidth.invoke(this);
		} catch (Exception e) {
			return getWidth();
		}
	}
    
	/**
	 * While loading or bringing to front every event is swallowed. With interaction disabled only
	 * cancel gets through. After a drag is claimed and the view is not zoomed, x stays at the down
	 * point so only vertical motion reaches the WebView.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
        if (isLoading || pendingBringToFront)
            return true;

		int action = event.getAction() & MotionEvent.ACTION_MASK;
		
		if (!userInteractionEnabled)
		{
			if (action != MotionEvent.ACTION_CANCEL)
				return true;
		}
		
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			startTouch.x = event.getX();
			startTouch.y = event.getY();
			
			trackingTouches = false;
			
			break;
				
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			trackingTouches = false;
			break;
			
		case MotionEvent.ACTION_MOVE:
			if (!isSelectionInProgress())
			{
				// Track zoom
				if (!trackingTouches)
				{
					// Example: touchSlop 16 and a down at y 100; a move to 110 (delta 10) does
					// nothing, a move to 120 (delta 20) claims the drag.
					int delta = (int) Math.abs(event.getY() - startTouch.y);
					
					if (isZoomActive() || delta > touchSlop)
					{
						// Stops the parent from taking the gesture once this view owns the drag.
						ViewGroup vg = (ViewGroup) getParent();
						if (vg != null)
							vg.requestDisallowInterceptTouchEvent(true);
	
						trackingTouches = true;
					}
				}
				else if (! isZoomActive())
				{
					event.setLocation(startTouch.x, event.getY());	// Disable horizontal scrolling when not zoomed in
				}
			}
			break;
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * inScrollTo makes onScrollChanged accept and record the new position instead of reverting it.
	 */
	public void setContentOffset(Point contentOffset)
    {
		inScrollTo = true;
		scrollTo((int)contentOffset.x, (int)contentOffset.y);
		inScrollTo = false;
	}
	
	void setContentOffset(Point contentOffset, Boolean animated)
    {
		inScrollTo = true;
		scrollTo((int)contentOffset.x, (int)contentOffset.y);
		inScrollTo = false;
	}
	
	void setDatabaseStorageEnabled(boolean enabled, String path)
	{
		getSettings().setDatabaseEnabled(enabled);
		getSettings().setDatabasePath(path);
	}
    
	/**
	 * The pending notification is cancelled because the runnable reads delegate when it runs, so
	 * otherwise the new delegate would get the old load's finish.
	 */
	void setDelegate(WebViewDelegate delegate)
    {
		this.delegate = delegate;
        if (this.delegateRunnable != null && getHandler() != null)
        {
            getHandler().removeCallbacks(this.delegateRunnable);
            this.delegateRunnable = null;
        }
	}
	
	void setLocalStorageEnabled(boolean enabled)
    {
		getSettings().setDomStorageEnabled(enabled);
	}
	
	/**
	 * From JELLY_BEAN_MR1 the setting is applied directly; on older versions it is tried by
	 * reflection and any failure is ignored.
	 */
	void setMediaPlaybackRequiresUserAction(boolean video)
	{
        WebSettings settings = getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(video);
        } else {
			try
			{
	            Method method = settings.getClass().getMethod("setMediaPlaybackRequiresUserGesture", Boolean.TYPE);
	            method.invoke(settings, video);
			}
			catch (Exception e)
			{
				// Ignore on older versions
			}
		}
	}
	
	void setPagingEnabled(boolean enabled)
    {
		pagingEnabled = enabled;
	}
	
	void setScrollEnabled(boolean enabled)
    {
		scrollEnabled = enabled;
	}

    /**
     * Recorded so avoidBlankScreen can restore this colour after its short change.
     */
    @Override
	public void setBackgroundColor(int color)
	{
		backgroundColor = color;
        super.setBackgroundColor(color);
	}
	
	public void setUserInteractionEnabled(boolean enabled)
	{
		userInteractionEnabled = enabled;
	}
	
	public void setWebViewCallback(WebViewCustomViewDelegate callback)
	{
		webViewCallback = callback;
	}

	/**
	 * Turning zoom on also lets isZoomActive, and with it onScrollChanged and onTouchEvent, treat
	 * a changed scale as zoom.
	 */
	public void setZoomEnabled(boolean zoomEnabled)
    {
		getSettings().setSupportZoom(zoomEnabled);
		getSettings().setBuiltInZoomControls(zoomEnabled);
	}

	/**
	 * Resets load state before loading about:blank; with isLoading false and no base URL,
	 * onPageFinished ignores that page. Scroll, drawing cache and rendering state are then reset.
	 */
	@Override
	public void stopLoading() {
		super.stopLoading();
		// The custom view callback is dropped, so later custom view events are not forwarded.
		webViewCallback = null;
		
		if (this.delegateRunnable != null && getHandler() != null)
		{
			getHandler().removeCallbacks(this.delegateRunnable);
			delegateRunnable = null;
		}

		isLoading = false;
		if (activeBaseURLString != null)
		{
			activeBaseURLString = null;
			loadUrl("about:blank");
		}
		
		scrollTo(0, 0);
		invalidate();
        clearAnimation();
		destroyDrawingCache();
		clearDisappearingChildren();
		
		resetWebViewRendering();
	}

	/**
	 * Blocks the calling thread until the script's result arrives while pumping messages. Example:
	 * a second call made during the wait first waits for the first result, which lands in the
	 * first slot; it then pushes, fills and pops its own, and the first call finds the event open
	 * and pops its result.
	 */
	public String stringByEvaluatingJavaScriptFromString(String script)
    {
        long start = System.currentTimeMillis();

        // Wait for any previous request to finish first.
        if (jsEventWait != null)
            blockWithMessagePump();

        // The new empty slot is the one result callbacks write to.
        pendingJsResults.add("");

        // A fresh event starts closed; a reused one is closed so an earlier open does not end this
        // wait.
        if (jsEventWait == null) {
            jsEventWait = new ConditionVariable(false);
        } else {
            jsEventWait.close();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    // A null value or the JSON text null both become an empty string.
                    if (value == null || value.contentEquals("null"))
                        value = "";

                    // Strip any quoting off:
                    JsonReader reader = new JsonReader(new StringReader(value));
                    
                    // Lenient mode lets the reader accept a bare top-level value such as a number.
                    reader.setLenient(true);

                    try {
                        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
                            value = value.substring(1, value.length() - 1);
                        // Examples: "a\"b" decodes to a"b and 42 becomes "42". An object, array or
                        // boolean keeps its raw JSON text, such as {"x":1} or true.
                        if (reader.peek() != JsonToken.NULL && (reader.peek() == JsonToken.STRING || reader.peek() == JsonToken.NUMBER))
                        {
                            String result = reader.nextString();
                            value = (result != null) ? result : "";
                        }
                    } catch (IOException e) {
                        Helper.Log("Webview evaluateJavascript onReceiveValue: %s -> %s (error: %s)", script, value, e.getMessage());
                    } finally {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }

                    // Writes the slot on top at callback time, which is this call's unless a newer
                    // call has pushed since.
                    pendingJsResults.set(pendingJsResults.size() - 1, value);
                    jsEventWait.open();
                }
            });
        } else {
            // Example: the script 1+1 becomes javascript:try {
            // PugpigAndroid.forwardJSResult(eval("1+1")); } catch(e) {
            // PugpigAndroid.forwardJSError(e.toString()); }.
            final String sendScript = String.format("javascript:try { PugpigAndroid.forwardJSResult(eval(\"%s\")); } catch(e) { PugpigAndroid.forwardJSError(e.toString()); }",
                    escapeJavaScriptStringForEval(script));
            loadUrl(sendScript);
        }

        blockWithMessagePump();

        // Pops this call's slot; an error message arrives here as ordinary result text.
        String result = pendingJsResults.remove(pendingJsResults.size() - 1);
        // Clear the jsEventWait object if this is the final command on the stack
        if (pendingJsResults.isEmpty())
            jsEventWait = null;
            
        long end = System.currentTimeMillis();
        
        // Calls taking over a second are logged with their script and result.
        if (end - start > 1000) {
            Log.log("WARNING: Slow webview blocking script - ran in %d ms:\n%s\n==>%s", (end - start), script, result);
        }

        return result;
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes and newlines are not
     * doubled. Example: say "hi" becomes say \"hi\".
     */
    private String escapeJavaScriptStringForEval(String script) {
        // escape backslashes, double-quote chars and new-lines
        return script.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"").replaceAll("\n", "\\\\n");
    }

    /**
     * Current scale over the scale captured on the first call. Example: captured 2.0 and now 3.0
     * give 1.5.
     */
    public float zoomScale() {
        if (initialZoomScale == 0)
            initialZoomScale = getScale();

        return getScale() / initialZoomScale;
    }

    public void zoomToScale(float scale, float x, float y) {
        // Captures the initial scale before the animation's constructor reads zoomScale as its
        // start.
        zoomScale();

        WebZoomAnimation zoomAnimation;

        // Below Lollipop the zoom moves one step per frame, so the animation is given 10 ms
        // instead of 250.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            zoomAnimation = new WebZoomAnimation(scale, x, y, 250);
        else
            zoomAnimation = new WebZoomAnimation(scale, x, y, 10);

        startAnimation(zoomAnimation);
    }

    /**
     * Black container over the whole window for the custom view; it swallows touches so none reach
     * views under it.
     */
    private final class CustomViewContainer extends FrameLayout {
        private CustomViewContainer(Context context) {
            super(context);
            setBackgroundColor(0xff000000); // Opaque black backdrop
        }

        @Override
        public boolean onTouchEvent(@NonNull MotionEvent event) {
            return true; // Consume all touches while open.
        }
    }

    // Full-screen custom view handling
    private int defaultSystemVisibility = 0;
    /**
     * defaultSystemVisibility holds the decor's UI flags on KitKat and above; below, -1 marks that
     * showCustomView set the full-screen flag itself. defaultOrientation holds the orientation to
     * restore.
     */
    private int defaultOrientation = -1;

    /**
     * Does nothing when no custom view is shown. Assumes the context is an Activity, undoes each
     * window change made by showCustomView, notifies the callback, then clears the three fields so
     * another view can be shown.
     */
    private void hideCustomView() {
        if (customView != null) {
            Window window = ((Activity) getContext()).getWindow();

            setVisibility(View.VISIBLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                customView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }

            ViewGroup viewGroup = (ViewGroup) window.getDecorView();
            viewGroup.removeView(customViewContainer);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                viewGroup.setSystemUiVisibility(defaultSystemVisibility);
            } else {
                // The full-screen flag is cleared only if showCustomView added it.
                if (defaultSystemVisibility == -1) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }

            ((Activity) getContext()).setRequestedOrientation(defaultOrientation);

            customViewCallback.onCustomViewHidden();

            customViewCallback = null;
            customViewContainer = null;
            customView = null;
        }
    }

    /**
     * While a custom view is up, a new one is refused by telling its callback it is hidden.
     * Otherwise the view goes into a container on the decor view, with system bars hidden,
     * orientation free and this WebView invisible.
     */
    private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // if a view already exists then immediately terminate the new one
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        Window window = ((Activity) getContext()).getWindow();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        customViewContainer = new CustomViewContainer(getContext());
        customViewContainer.addView(view, layoutParams);

        customViewCallback = callback;
        customView = view;

        final ViewGroup viewGroup = (ViewGroup) window.getDecorView();
        // Added to the decor view, so the container covers the whole window and not just this
        // WebView's area.
        viewGroup.addView(customViewContainer, layoutParams);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            defaultSystemVisibility = viewGroup.getSystemUiVisibility();

            final int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            viewGroup.setSystemUiVisibility(uiOptions);

        } else {
            // Below KitKat the full-screen flag is added only if it is not set already, so hiding
            // never clears a flag the window already had.
            if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                defaultSystemVisibility = -1;
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        Activity activity = (Activity) getContext();

        defaultOrientation = activity.getRequestedOrientation();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        setVisibility(View.INVISIBLE);
    }

    /**
     * Each frame scrolls to keep a content point centred and moves the zoom toward an interpolated
     * target; the Transformation itself is not changed.
     */
    class WebZoomAnimation extends Animation {
        private final float startScale;
        private final float targetScale;
        private final float centerPointX;
        private final float centerPointY;
        private final float w;
        private final float h;

        WebZoomAnimation(float scale, float x, float y, long duration) {
            super();
    
            startScale = zoomScale();
            targetScale = scale;
            // The centre is kept in unzoomed content units. Example: scrollX 200, x 100 and start
            // scale 2 give 150.
            centerPointX = (getScrollX() + x) / startScale;
            centerPointY = (getScrollY() + y) / startScale;
            w = getWidth();
            h = getHeight();

            setDuration(duration);
            setInterpolator(new AccelerateDecelerateInterpolator());
        }

        private boolean isZoomingIn() {
            return targetScale > startScale;
        }

        /**
         * Example: w 400, centre 150 and current scale 3 give scrollX 450 minus 200, which is 250;
         * the right clamp is w times the scale minus w, here 800.
         */
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Scroll to keep the centre point in view, then adjust the zoom towards the interpolated scale.
            float curZoomScale = zoomScale();

            // Let's calculate our new scale first.
            float newZoomScale = startScale + (targetScale - startScale) * interpolatedTime;

            float scrollX = centerPointX * curZoomScale - (w / 2);
            float scrollY = 0;

            // Clamp x to rect

            if (scrollX < 0) {
                scrollX = 0;
            } else if (scrollX + w > w * curZoomScale) {
                scrollX = w * curZoomScale - w;
            }

            // Clamp y to rect

            scrollY = centerPointY * curZoomScale - (h / 2);

            if (scrollY < 0) {
                scrollY = 0;
            } else if (scrollY + h > h * curZoomScale) {
                scrollY = (h * curZoomScale) - h;
            }

            // At the end of a zoom back to scale 1 the scroll position is set to the origin.
            if (interpolatedTime == 1f && targetScale == 1f) {
                scrollX = 0;
                scrollY = 0;
            }

            // From Lollipop, zoomBy takes the ratio to apply. Example: target 1.5 at a current 1.2
            // zooms by 1.25.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                scrollTo((int) (scrollX), (int) (scrollY));
                zoomBy((newZoomScale / curZoomScale));
            }
            else {
                // Below Lollipop each frame takes at most one zoomIn or zoomOut step, and only
                // while the current scale is behind the interpolated one.
                if (isZoomingIn()) {
                    if (curZoomScale < newZoomScale) {
                        scrollTo((int) (scrollX), (int) (scrollY));

                        // One step a frame: the scale may not have changed yet, or be at its maximum.
                        if (zoomScale() < newZoomScale)
                            WebView.this.zoomIn();
                    }
                } else {
                    if (curZoomScale > newZoomScale) {
                        scrollTo((int) (scrollX), (int) (scrollY));

                        if (zoomScale() > newZoomScale)
                            WebView.this.zoomOut();
                    }
                }
            }
        }
    }

    /**
     * Bridge object for Android versions below KitKat. Each method stores its text in the top
     * result slot and opens jsEventWait, which ends the caller's wait.
     */
    private static final class JavaScriptForwarder
    {
        private WebView webView;

        private JavaScriptForwarder(WebView webView)
        {
            this.webView = webView;
        }

        @JavascriptInterface
		@SuppressWarnings("unused")
        public void forwardJSError(String errorMessage)
        {
            if (errorMessage == null)
                errorMessage = "";

            Helper.Log("Exception in javascript: %s", errorMessage);
            // A script error is stored as the result text, so the caller receives the message in
            // place of a value.
            webView.pendingJsResults.set(webView.pendingJsResults.size() - 1, errorMessage);
            webView.jsEventWait.open();
        }

        @JavascriptInterface
		@SuppressWarnings("unused")
        public void forwardJSResult(String result)
        {
            if (result == null)
                result = "";

            webView.pendingJsResults.set(webView.pendingJsResults.size() - 1, result);
            webView.jsEventWait.open();
        }
    }

    /**
     * Inner class so it can read and clear this WebView's load state and reach its delegate.
     */
    private class WebViewClient extends android.webkit.WebViewClient
    {
		public WebViewClient()
        {
            super();
        }

        /**
         * Ignores pages unless a load is active and the URL equals the base exactly. With a
         * delegate, the notification runs on the first render signal or after 500 ms, whichever
         * comes first; without one, the load just ends.
         */
        @Override
        public void onPageFinished(android.webkit.WebView webView, String urlString)
        {
			if (!isLoading)
				return;
			if (activeBaseURLString != null && urlString.equals(activeBaseURLString) )
			{
				isLoading = false;
				
	            if (delegate != null) {
					startPictureListener();
	                final WebView newWebView = (WebView)webView;
                    delegateRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (!snapshotSettled)
                                    Helper.Log("Webview snapshot timed out on %s", (urlString == null) ? "(unknown)" : urlString);
                                delegateRunnable = null;
                                if (delegate != null) {
                                    delegate.webViewDidFinishLoad(newWebView);
                                }
                            }
                        };
                        
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        postVisualStateCallback(loadKey, new android.webkit.WebView.VisualStateCallback() {
                            @Override
                            public void onComplete(long requestId) {
                                // The request id must match the current loadKey, so a callback for
                                // an earlier load does nothing.
                                if (requestId == loadKey && delegateRunnable != null) {
                                    if (getHandler() != null)
                                        getHandler().removeCallbacks(delegateRunnable);
                                    snapshotSettled = true;
                                    delegateRunnable.run();
                                    snapshotSettled = false;
                                }
                            }
                        });
                    }
                                
                    // The 500 ms timeout runs the notification if no render signal arrives first;
                    // that run logs a timeout.
                    postDelayed(delegateRunnable, 500);
                }
	        }
	    }
		
        @Override
        public void onReceivedError(android.webkit.WebView webView, int errorCode, String description, String failingUrl)
        {
            if (delegate != null)
            {
                // Example: description "failed" with error code 12 becomes "failed
                // (ErrorCode=12)".
                description = String.format("%s (ErrorCode=%d)", description, errorCode);
                delegate.webViewDidFailLoadWithError((WebView)webView, new Exception(description));
            }
        }
        
		/**
		 * URLs the cache protocol accepts are answered from it; if it has no response, default
		 * loading goes ahead.
		 */
		@Override
        public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String urlString)
        {
            URL url = URLUtils.URLWithString(urlString);

            if (url != null) {
                // Check if it's a CacheableURL. If so, we can intercept.
                if (PugpigURLCacheProtocol.canInitWithURL(url)) {
                    WebResourceResponse resp = PugpigURLCacheProtocol.responseForURL(url);
                    if (resp != null) {
                        return resp;
                    }
                } 
            }

            return super.shouldInterceptRequest(view, urlString);
        }

		/**
		 * While loading, only pugpig URLs are intercepted. Otherwise, with a delegate and a
		 * parseable URL, WebView navigation is cancelled and the request is posted to the main
		 * queue for the delegate.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(android.webkit.WebView webView, String urlString)
        {
            final URL url = URLUtils.URLWithString(urlString);
            boolean hasPugpigProtocol = (url != null && url.getProtocol().equals("pugpig"));

            if (isLoading && !hasPugpigProtocol) {
                return false;
            }
            
            if (delegate != null && url != null)
            {
                final WebView pugpigWebView = (WebView)webView;
                // Posted, not called inline; delegate is checked again when the post runs because
                // it may have been cleared by then.
                Dispatch.mainQueue().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final URLRequest urlRequest;
 
                        if (delegate != null)
                        {
                            urlRequest = new URLRequest(url);
                            delegate.webViewShouldStartLoadWithRequest(pugpigWebView, urlRequest, 0);
                        }
                    }
                });
                
                return true;
            }

            // With no delegate or an unparseable URL, the WebView loads the URL itself.
            return false;
        }
	}

    // Incremented for each HTML load; used as the visual state callback request id.
    protected static int loadKey;
}
