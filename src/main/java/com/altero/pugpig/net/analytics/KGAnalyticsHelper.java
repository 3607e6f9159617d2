/*
 * Reports document downloads, store purchases and page views to a KGAnalytics backend by listening
 * for app notifications. Each document's download progress is kept as a bitmask keyed by its uuid.
 * The map is saved to a caches file after every change and reloaded at init, so a download that
 * began before a restart can still be reported as ended or failed. A start is reported only when
 * no tracked bit is set, and an end or fail only when one is. A background flag set through
 * markAutomaticDocumentDownload adds an auto-download event beside the regular one.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.auth.KGMultipleStoreAuthorisation;
import com.altero.pugpig.net.auth.KGMultipleStoreSubscriptionAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.NotImplementedException;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

public class KGAnalyticsHelper 
{
	/**
	 * Null until createSharedInstanceWithAnalytics runs; sharedInstance() only returns this field
	 * and never creates one.
	 */
	private static KGAnalyticsHelper	sharedInstance;
	
	/**
	 * These bits are ORed per document, and the background bit is separate from the two tracked
	 * bits, so a background download that has started is stored as 0x81.
	 */
	private	static final int	KGAnalyticsHelperDownloadStateTrackedDownloading	= 0x01;
	private	static final int	KGAnalyticsHelperDownloadStateTrackedProcessing 	= 0x02;
	private	static final int	KGAnalyticsHelperDownloadStateBackground			= 0x80;
	
	private	KGAnalytics			analytics;
	private	String				trackedDownloadsCachePath;
	/**
	 * Maps document uuid to the bitmask above. Entries are added on mark or start and removed on
	 * succeed or fail.
	 */
	private Dictionary			trackedDownloadingDocumentStates;
	private	Document			currentDocument;
	private	String				slideshowSourceScreen;
	
	private	PagedDocControl		pageControl;
	private	ViewController		slideshow;
	private boolean				tracking;
 
	public static KGAnalyticsHelper createSharedInstanceWithAnalytics(KGAnalytics analytics)
	{
		// Each call builds a new helper, which registers its own observers and reloads the saved
		// states, then replaces the stored instance.
		sharedInstance	= (KGAnalyticsHelper)new KGAnalyticsHelper().initWithAnalytics(analytics);
		return	sharedInstance;
	}
	
	public static	KGAnalytics customAnalyticsClass(String className, Dictionary options)
	{
		try 
		{
			// Resolves the class from its name, with this package passed for lookup, and then
			// applies the options. Any exception from lookup or init is logged and turned into a
			// null result.
			KGAnalytics analytics	= PPCustomClassHelper.instanceFromName(className, "com.altero.pugpig.net.analytics", KGAnalytics.class);
			analytics.init(options);
			return analytics;
		}
		
		catch (Exception e) 
		{
			PPLog.Log("customAnalyticsClass: ERROR: %s", e.getLocalizedMessage());
			return null;
		}
	}
	
	private void downloadDidFail(Notification notification)
	{
		Document document	= (Document)notification.object();
		// Fail events are reported only when the document itself says its download failed, but the
		// entry is cleared either way.
		if (document.downloadFailed())
		{
			Integer state	= trackedDownloadingDocumentStates.integerForKey(document.uuid());
			// A zero result means no start was tracked, so a fail is not reported without it. For
			// example, state 0x80 gives 0x80 & 0x03 = 0, which is logged and not sent.
			if ((state & (KGAnalyticsHelperDownloadStateTrackedDownloading | KGAnalyticsHelperDownloadStateTrackedProcessing)) == 0)
			{
				PPLog.Log("Analytics: %s overtracking a download fail", document.uuid());
			}
			else
			{
				// Background downloads send the auto-download event and the regular one.
				if ((state & KGAnalyticsHelperDownloadStateBackground) != 0)
					analytics.trackAutoDownloadFailed(document);
				analytics.trackDownloadFailed(document);
			}
		}
		// The entry is dropped and saved so that the document's next download is tracked from a
		// clean state.
		trackedDownloadingDocumentStates.removeObjectForKey(document.uuid());
		writeTrackedDownloadStates();
	}
	
	private void downloadDidStart(Notification notification)
	{
		Document document	= (Document)notification.object();
		Integer state		= trackedDownloadingDocumentStates.integerForKey(document.uuid());
		// Masking off the background bit lets a marked document still qualify. For example, 0x80
		// becomes 0, is stored as 0x81, and both start events are sent; a second start then sees
		// 0x01 and is only logged.
		if ((state & ~KGAnalyticsHelperDownloadStateBackground) == 0)
		{
			state	|= KGAnalyticsHelperDownloadStateTrackedDownloading;
			trackedDownloadingDocumentStates.setInteger(state, document.uuid());
			// The new state is saved before the events are sent.
			writeTrackedDownloadStates();
			if ((state & KGAnalyticsHelperDownloadStateBackground) != 0)
				analytics.trackAutoDownloadStart(document);
			analytics.trackDownloadStart(document);
		}
		else
			PPLog.Log("Analytics: %s would have failed to track downloading state", document.uuid());
	}
	
	private void downloadDidSucceed(Notification notification)
	{
		Document document	= (Document)notification.object();
		Integer	state		= trackedDownloadingDocumentStates.integerForKey(document.uuid());
		// Works the same way as the fail handler: without a tracked bit the end is logged and not
		// reported.
		if ((state & (KGAnalyticsHelperDownloadStateTrackedDownloading | KGAnalyticsHelperDownloadStateTrackedProcessing)) == 0)
		{
			PPLog.Log("Analytics: %s overtracking a download end", document.uuid());
		}
		else
		{
			if ((state & KGAnalyticsHelperDownloadStateBackground) != 0)
				analytics.trackAutoDownloadEnd(document);
			analytics.trackDownloadEnd(document);
		}
		trackedDownloadingDocumentStates.removeObjectForKey(document.uuid());
		writeTrackedDownloadStates();
	}
	
	private Object initWithAnalytics(KGAnalytics analytics)
	{
		// The file that holds the saved state map.
		trackedDownloadsCachePath	= StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "KGAnalyticsTrackedDownloads");
		FileManager.createDirectoryAtPath(FileManager.cachesDirectoryPath(), true);
		this.analytics				= analytics;
		// Handlers are given by name as strings and must match the private method names in this
		// class.
		NotificationCenter.addObserver(this, "paymentQueueUpdatedTransactions", "KGAuthChangeNotification", null);
		NotificationCenter.addObserver(this, "downloadDidStart", Document.DownloadDidStartNotification, null);	
		NotificationCenter.addObserver(this, "downloadDidSucceed", Document.DownloadDidSucceedNotification, null);	
		NotificationCenter.addObserver(this, "downloadDidFail", Document.DownloadDidFailNotification, null);	
		// If there is no saved file, this gives null, so the helper starts with an empty map.
		trackedDownloadingDocumentStates	= Dictionary.withContentsOfFile(trackedDownloadsCachePath);
		if (trackedDownloadingDocumentStates == null)
			trackedDownloadingDocumentStates	= new Dictionary();
		return this;
	}
	
	private	void paymentQueueUpdatedTransactions(Notification notification) 
	{ 
		// Notifications without userInfo are ignored, since every field below comes from it.
		if (notification == null || notification.userInfo() == null) 
			return;
		
		String				provider   = (String) notification.userInfo().objectForKey("provider");
		Authorisation.ChangeType changeType = (Authorisation.ChangeType) notification.userInfo().objectForKey("type");
		String				identifier = (String) notification.userInfo().objectForKey("identifier");
		Object				extra      = notification.userInfo().objectForKey("extra");
		
		// For a purchase, price, currency and transaction id come from the single-issue store
		// authorisation, using the product identifier and the extra payload. If that store is
		// missing, nothing is sent.
		if (changeType == Authorisation.ChangeType.purchase)
		{
			KGMultipleStoreAuthorisation appStoreSingleAuth = PPPurchasesManager.sharedManager().appStoreSingleAuth;
			if (appStoreSingleAuth != null)
			{
				PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - purchase tracked (%s) (%s)", identifier, provider);
				String	   currency           = appStoreSingleAuth.getPriceCurrency(identifier);
				double      priceValue         = appStoreSingleAuth.getPriceValue(identifier);
				String	   transactionId      = appStoreSingleAuth.getTransactionId(extra);
				analytics.trackSingleIssuePurchase(identifier, currency, priceValue, transactionId, provider);
			}
			else
			{
				PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - no purchase store found (%s) (%s)", identifier, provider);
			}
		}
		else if (changeType == Authorisation.ChangeType.subscribe)
		{
			// Subscriptions follow the same steps as purchases, using the subscription store
			// authorisation.
			KGMultipleStoreSubscriptionAuthorisation appStoreSubsAuth = PPPurchasesManager.sharedManager().appStoreSubsAuth;
			if (appStoreSubsAuth != null)
			{
				PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - subscription tracked (%s) (%s)", identifier, provider);
				String	   currency           = appStoreSubsAuth.getPriceCurrency(identifier);
				double      priceValue         = appStoreSubsAuth.getPriceValue(identifier);
				String	   transactionId      = appStoreSubsAuth.getTransactionId(extra);
				analytics.trackSubscriptionPurchase(identifier, currency, priceValue, transactionId, provider);
			}
			else
			{
				PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - no subscription store found (%s) (%s)", identifier, provider);
			}
		}
		else
		{
			// Any other change type sends no purchase event and only asks the backend to sync
			// subscriber state.
			analytics.syncSubscriberState();
			PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - unhandled changeType %s (%s) (%s)", changeType, identifier, provider);
		} 
	}
	private void writeTrackedDownloadStates()
	{
		trackedDownloadingDocumentStates.writeToFile(trackedDownloadsCachePath);
	}

	public static KGAnalyticsHelper sharedInstance()
	{
		return	sharedInstance;
	}
	
	protected Object init()
	{
		return this;
	}
	
	public void markAutomaticDocumentDownload(Document document)
	{
		// The background bit is ORed into any existing state, so this must run before the download
		// starts for the start to count as automatic.
		int state	= trackedDownloadingDocumentStates.integerForKey(document.uuid()) | KGAnalyticsHelperDownloadStateBackground;
		trackedDownloadingDocumentStates.setInteger(state, document.uuid());
		writeTrackedDownloadStates();
	}

	public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context)
	{
		// The sender is matched by identity against the observed control, and the current page is
		// forwarded together with the document given at start.
		if (object == pageControl)
			analytics.setPageViewInPageControl(pageControl, currentDocument);
		else if (object == slideshow)
			throw new NotImplementedException();
	}

	public void startUpdatingScreensForPageControl(PagedDocControl pageControl, Document currentDocument)
	{
		// Any earlier control is detached first, so only one control is observed at a time.
		stopUpdatingScreensForPageControl();
		this.currentDocument	= currentDocument;
		this.pageControl		= pageControl;
		// Changes to pageNumber come back through observeValueForKeyPath.
		this.pageControl.addObserver(this, "pageNumber", 0, null);
	}

	public void startUpdatingScreensForSlideshow(ViewController slideshow)
	{
		throw new NotImplementedException();
	}

	public void stopUpdatingScreensForPageControl()
	{
		if (pageControl != null)
		{
			pageControl.removeObserver(this, "pageNumber");
			pageControl 		= null;
		}
		// The document is cleared even when no control was attached.
		currentDocument		= null;
	}

	public void stopUpdatingScreensForSlideshow()
	{
		throw new NotImplementedException();
	}

};
