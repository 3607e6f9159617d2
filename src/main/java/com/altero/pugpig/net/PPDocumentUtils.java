/*
 * Static helpers that act on a Document. They provide a context menu whose choices depend on the
 * document's state and payment status, and route download, purchase and preview requests,
 * recording analytics before starting the work. They also archive behind a confirmation dialog and
 * answer queries on attributes, links and download status. Most entry points accept null and then
 * do nothing or return false.
 */
package com.altero.pugpig.net;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.analytics.KGAnalyticsHelper;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.documenttype.DocumentTypeDelegate;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.DocumentNotificationManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

public class PPDocumentUtils {
    // Who asked for a download or purchase

    public enum RequestedBy {System, User, Push}

    /**
     * Shows a list dialog of the actions allowed for the document's state and returns true only
     * when one was shown; a state with no case, or with no allowed action, shows nothing. labels
     * and actions are filled in step, so a tapped index picks the matching action.
     */
    public static boolean actionsDialog(final Document doc, final RunnableWith<Document> onClick) {

        AlertDialog.Builder builder = new AlertDialog.Builder(Application.topViewController().getContext());
        String title = PPStringUtils.userFormat(PPStringUtils.get(R.string.pugpig_title_docpicker_contextmenu), doc.name());
        builder.setTitle(title);

        final ArrayList<CharSequence> labels = new ArrayList<>();
        final ArrayList<RunnableWith<Document>> actions = new ArrayList<>();

        switch (doc.state()) {
            case 0: {
                boolean notAuthRequired = !doc.requiresAuthorisation();
                boolean purchased = doc.hasAuthorisation() || doc.isPurchased();
                // Payment is needed only when the document is neither free nor purchased or
                // authorised. Example: requiresAuthorisation true with no purchase offers preview
                // if a sample exists, buy if single copies are sold, and login if available.
                boolean needsPayment = !(purchased || notAuthRequired);

                if (needsPayment) {
                    if (hasPreview(doc) && !purchased) {
                        labels.add(PPStringUtils.get(R.string.pugpig_button_docview_preview));
                        actions.add(new RunnableWith<Document>() {
                            @Override
                            public void run(@NonNull Document object) {
                                preview(object, RequestedBy.User);
                            }
                        });
                    }
                    if (!purchased) {
                        if (PPPurchasesManager.sharedManager().canBuySingleDocument(doc)) {
                            labels.add(PPStringUtils.get(R.string.pugpig_button_docview_requiresauthorisation));
                            actions.add(new RunnableWith<Document>() {
                                @Override
                                public void run(@NonNull Document object) {
                                    purchase(object, RequestedBy.User);
                                }
                            });
                        }
                        if (PPPurchasesManager.sharedManager().canLogin()) {
                            labels.add(PPStringUtils.get(R.string.pugpig_button_docview_login));
                            actions.add(new RunnableWith<Document>() {
                                @Override
                                public void run(@NonNull Document object) {
                                    ((AppDelegate) Application.delegate()).routeInternalAppURL(URLUtils.URLWithString("pugpig://login"));
                                }
                            });
                        }
                    }
                }

                // Option to download a document that needs no payment.
                if (notAuthRequired || !needsPayment) {
                    labels.add(PPStringUtils.get(R.string.pugpig_button_docview_new));
                    actions.add(new RunnableWith<Document>() {
                        @Override
                        public void run(@NonNull Document object) {
                            download(object, RequestedBy.User);
                        }
                    });
                }
            }
            break;

            // Case 1 has no break, so it runs on into case 5: the menu lists update, which goes
            // through purchase, and then archive.
            case 1: {
                labels.add(PPStringUtils.get(R.string.pugpig_button_docview_updated));
                actions.add(new RunnableWith<Document>() {
                    @Override
                    public void run(@NonNull Document object) {
                        purchase(object, RequestedBy.User);
                    }
                });
            }
            case 5: {
                labels.add(PPStringUtils.get(R.string.pugpig_button_docview_archive));
                actions.add(new RunnableWith<Document>() {
                    @Override
                    public void run(@NonNull final Document object) {
                        // Archive runs only after confirmation, and onClick is called only for
                        // this action, after the content is cleared.
                        confirmArchive(object, new Runnable() {
                            @Override
                            public void run() {
                                archive(object);
                                onClick.run(doc);
                            }
                        });
                    }
                });
            }
            break;

            // State 3 offers only cancel.
            case 3: {
                labels.add(PPStringUtils.get(R.string.pugpig_button_docview_cancel));
                actions.add(new RunnableWith<Document>() {
                    @Override
                    public void run(@NonNull Document object) {
                        cancelDownloading(object);
                    }
                });
            }
            break;
        } // end switch

        if (labels.size() > 0) {
            // setItems pairs each label index with the actions entry at the same index.
            builder.setItems(labels.toArray(new CharSequence[1]), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RunnableWith<Document> runnable = actions.get(which);
                    runnable.run(doc);
                }
            });

            builder.show();

            return true;
        }
        return false;
    }

    public static void archive(Document document) {
        // The content is cleared before the archive is tracked.
        document.clearContent();
        KGAnalyticsManager.sharedInstance().trackArchive(document);
    }

    private static AlertDialog archiveDialog(Document document, final Runnable archiveAction) {
        // Only states 5 and 1, the ones isDownloaded accepts, get a dialog. For any other state
        // nothing is shown and null is returned, so the action never runs.
        if (document.state() == 5 || document.state() == 1) {
            AlertDialog dialog = new AlertDialog.Builder(Application.topActivity())
                    .setTitle(PPStringUtils.get(R.string.pugpig_alert_title_archive))
                    .setMessage(PPStringUtils.get(R.string.pugpig_alert_message_archive))
                    .setCancelable(true)
                    .setPositiveButton(PPStringUtils.get(R.string.pugpig_alert_button_archive), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog is dismissed first and the action runs afterwards; a null
                            // action just closes the dialog.
                            dialog.dismiss();
                            if (archiveAction != null) {
                                archiveAction.run();
                            }
                        }
                    })
                    .setNegativeButton(PPStringUtils.get(R.string.pugpig_button_cancel), new DialogInterface.OnClickListener() {
                        // Cancel needs no code, because the dialog closes by itself.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();
            dialog.show();
            return dialog;
        }

        return null;
    }

    public static ArrayList authProviders() {
        return DocumentManager.sharedManager().authProviders();
    }

    /**
     * A document already in state 5 is never downloaded again automatically. Otherwise it
     * qualifies when it is free, purchased, the user is a subscriber, or a sample exists.
     */
    public static boolean canDownloadAutomatically(Document document) {
        boolean download = false;
        if (document != null) {
            if (document.state() != 5) {
                if (!document.requiresAuthorisation() || document.isPurchased() || PPPurchasesManager.sharedManager().isSubscriber() || hasPreview(document)) {
                    download = true;
                }
            }
        }
        return download;
    }

    public static void cancelDownloading(Document document) {
        AppDelegate appDelegate = (AppDelegate)Application.delegate();
        // The app delegate exposes the document only while cancelDownload and the tracking call
        // run; afterwards it holds an empty reference rather than null.
        appDelegate.documentBeingCancelled = new WeakReference<>(document);

        document.cancelDownload();
        KGAnalyticsManager.sharedInstance().trackDownloadCancelled(document);

        appDelegate.documentBeingCancelled = new WeakReference<>(null);
    }

    public static AlertDialog confirmArchive(Document document, Runnable action) {
        return archiveDialog(document, action);
    }

    public static DocumentDataSource dataSource(Document document) {
        if (document != null) {
            DocumentTypeDelegate delegate = document.sourceTypeDelegate();
            if (delegate != null) {
                // The data source comes from the document's type delegate; with no document or no
                // delegate the result is null.
                return delegate.dataSourceForDocument(document);
            }
        }
        return null;
    }

    public static void download(Document document, @NonNull RequestedBy requestedBy) {
        if (document != null) {
            // A free or already purchased document gets a full download, a restricted one with a
            // sample gets the preview, and a restricted one without a sample is left alone.
            if (!document.requiresAuthorisation() || document.isPurchased()) {
                // A push marks an automatic download. Otherwise state 1 is tracked as an update,
                // and only a user request is tracked as a download, so a System request in another
                // state is not tracked.
                if (requestedBy == RequestedBy.Push) {
                    KGAnalyticsHelper.sharedInstance().markAutomaticDocumentDownload(document);
                } else if (document.state() == 1) {
                    KGAnalyticsManager.sharedInstance().trackUpdateAction(document);
                } else if (requestedBy == RequestedBy.User) {
                    KGAnalyticsManager.sharedInstance().trackDownloadAction(document);
                }

                // A purchased document that still requires authorisation goes through
                // authoriseAndDownload instead of a plain download.
                if (document.requiresAuthorisation()) {
                    document.authoriseAndDownload();
                } else {
                    document.download();
                }
                DocumentNotificationManager.sharedManager().notify(document);
            }
            else if (hasPreview(document)) {
                // Download the preview without authorisation, then restore the flag
                document.setRequiresAuthorisation(false);

                if (requestedBy == RequestedBy.Push) {
                    KGAnalyticsHelper.sharedInstance().markAutomaticDocumentDownload(document);
                } else if (requestedBy == RequestedBy.User) {
                    KGAnalyticsManager.sharedInstance().trackPreviewAction(document);
                }

                document.download();
                DocumentNotificationManager.sharedManager().notify(document);

                document.setRequiresAuthorisation(true);
            }
        }
    }

    public static boolean downloadCancelled(Document document) {
        if (document != null && document.downloadFailed()) {
            // A failure counts as a cancel only when its cause is -5, and a document that has not
            // failed is never treated as cancelled.
            return (document.downloadFailureCause() == -5);
        }
        return false;
    }

    public static boolean downloadFailed(Document document) {
        // A missing document counts as failed.
        return (document == null || document.downloadFailed());
    }

    public static boolean hasAttribute(Document document, String attribute) {
        if (document != null) {
            // Attributes come from the category with this scheme, parsed into a dictionary. The
            // key only needs to be present; its value is not read.
            String property = document.categoryWithScheme("http://schema.pugpig.com/attributes");
            if (property != null) {
                Dictionary attributes = PPStringUtils.dictionaryFromPugpigPropertyString(property);
                if (attributes != null && attributes.objectForKey(attribute) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasCustomDataSource(Document document) {
        // A type delegate must exist before the data source is checked.
        return document != null && document.sourceTypeDelegate() != null &&
            PPDataSourceUtils.isCustomDataSource(document.dataSource());
    }

    public static boolean hasPreview(Document document) {
        // A preview exists when a link has the sample acquisition rel and a type equal, ignoring
        // case, to the document's own source type; a sample in another format does not count.
        if (document != null && document.links() != null) {
            for (Dictionary linkDict : (ArrayList<Dictionary>) document.links()) {
                if (linkDict != null) {
                    String rel = (String) linkDict.objectForKey("rel");
                    if ("http://opds-spec.org/acquisition/sample".equalsIgnoreCase(rel)) {
                        String type = (String) linkDict.objectForKey("type");
                        if (document.sourceType().equalsIgnoreCase(type)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public static boolean isDownloaded(Document document) {
        // States 5 and 1 both count as downloaded.
        return (document != null && (document.state() == 5 || document.state() == 1));
    }

    public static boolean isZoomable(Document document) {
        return hasAttribute(document, "zoomable");
    }

    public static void open(Document document) {
        open(document, null);
    }

    public static void open(Document document, URL url) {
        // When the device is online and the document is free or purchased, purchase runs first and
        // starts an authorise-and-download or an authorisation. The document opens in every case,
        // offline included.
        if (NetworkReachability.isNetworkReachable()) {
            if (!document.requiresAuthorisation() || PPPurchasesManager.sharedManager().hasPurchasedDocument(document)) {
                PPDocumentUtils.purchase(document, RequestedBy.User);
            }
        }
        ((AppDelegate)Application.delegate()).openDocument(document, url);
    }

    public static void preview(Document document, PPDocumentUtils.RequestedBy requestedBy) {
        // Non-subscribers without a purchase go through download, which takes the preview path
        // when authorisation is needed; everyone else goes through purchase.
        if (!PPPurchasesManager.sharedManager().isSubscriber() && !document.isPurchased()) {
            PPDocumentUtils.download(document, requestedBy);
        }
        else {
            PPDocumentUtils.purchase(document, requestedBy);
        }
    }

    public static void purchase(final Document document, @NonNull RequestedBy requestedBy) {
        if (document != null) {
            boolean restricted = (document.requiresAuthorisation() && !document.isPurchased());

            // A state 5 document with a sample is not downloaded again here; when it lacks
            // authorisation it is only authorised.
            if (document.state() == 5 && hasPreview(document)) {
                if (restricted) {
                    KGAnalyticsManager.sharedInstance().trackBuyAction(document);
                }
                if (!document.hasAuthorisation) {
                    // The state field is written directly, without setState, for as long as
                    // authorisation takes; the callback sets it back to 5 whatever the Boolean
                    // result.
                    document.state = 1;
                    document.authoriseWithClass(null, new RunnableWith<Boolean>() {
                        @Override
                        public void run(@NonNull Boolean object) {
                            document.setState(5);
                        }
                    });
                }
            }
            else {
                // An update is tracked for state 1, then a buy for a restricted document, then a
                // download for a user request; a System request for a free document in another
                // state is not tracked.
                if (document.state() == 1) {
                    KGAnalyticsManager.sharedInstance().trackUpdateAction(document);
                } else if (restricted) {
                    KGAnalyticsManager.sharedInstance().trackBuyAction(document);
                } else if (requestedBy == RequestedBy.User) {
                    KGAnalyticsManager.sharedInstance().trackDownloadAction(document);
                }

                document.authoriseAndDownload();
                DocumentNotificationManager.sharedManager().notify(document);
            }
        }
    }

    public static void setDataSourceCache(Document document, DocumentDataSource dataSource) {
        document.setDataSourceCache(dataSource);
    }

    public static void setState(Document document, int newState) {
        // A null document is ignored.
        if (document != null) {
            document.setState(newState);
        }
    }
}
