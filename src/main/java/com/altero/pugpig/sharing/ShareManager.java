/*
 * Sends one ACTION_SEND intent, built from a single common service, through the system chooser.
 * Each service that has a target package adds its own extras to a bundle keyed by that package, so
 * picking that app swaps in its subject and text. When an attachment can be made, the intent
 * becomes an image share, and the receiving app gets read permission on the shared file.
 */
package com.altero.pugpig.sharing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.PPLog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Shares the page through the app the reader picks: the service for any app (the first added,
 * where none is) gives the text for every app, and each service for one app its own there. A
 * snapshot of the page, or the image the page links to with a given relation, goes with it.
 */
public class ShareManager {
    private final String title;
    private final ArrayList<SharingService> services = new ArrayList<>();
    private String imageRelation;
    /**
     * Off by default; when imageRelation is set and the page source is extended, the snapshot is
     * never tried.
     */
    private boolean attachSnapshot;

    public ShareManager(String title) {
        this.title = title;
    }

    public void attachImageLinkWithRelation(String relation) {
        imageRelation = relation;
    }

    public void setAttachSnapshot(boolean attach) {
        attachSnapshot = attach;
    }

    public void addSharingService(SharingService service) {
        services.add(service);
    }

    private static Intent send(SharingService service) {
        // The subject is added only when it is non-null, so services without one send EXTRA_TEXT
        // alone.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        if (service.subject() != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, service.subject());
        }
        send.putExtra(Intent.EXTRA_TEXT, service.text());
        return send;
    }

    public void share() {
        // With no services there is nothing to send and no chooser opens.
        if (services.isEmpty()) {
            return;
        }
        // Used when every service has a target package.
        SharingService common = services.get(0);
        for (SharingService service : services) {
            if (service.targetPackage() == null) {
                common = service;
                break;
            }
        }
        Intent send = send(common);
        Uri attachment = attachment(common);
        if (attachment != null) {
            send.setType("image/*").putExtra(Intent.EXTRA_STREAM, attachment).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        Intent chooser = Intent.createChooser(send, title);
        Bundle replacements = new Bundle();
        for (SharingService service : services) {
            if (service.targetPackage() != null) {
                // Only the extras are kept, keyed by package, for the chooser to use when that app
                // is picked.
                replacements.putBundle(service.targetPackage(), send(service).getExtras());
            }
        }
        chooser.putExtra(Intent.EXTRA_REPLACEMENT_EXTRAS, replacements);
        // Needed because the chooser is started from the application context rather than an
        // activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Application.context().startActivity(chooser);
    }

    /**
     * The linked image or the page's snapshot, as a file the chosen app may read; null for none.
     */
    private Uri attachment(SharingService service) {
        // Every attachment goes to the same shared file name, so each share overwrites the
        // previous one.
        File file = FileManager.sharedFile("page.png");
        try {
            // When this branch is taken, a failed download or write gives no attachment rather
            // than falling back to the snapshot.
            if (imageRelation != null && service.pageControl.dataSource() instanceof DocumentExtendedDataSource) {
                ArrayList<URL> images = ((DocumentExtendedDataSource) service.pageControl.dataSource())
                        .linksForPageNumber(service.pageControl.pageNumber(), imageRelation);
                // Takes the first link with that relation; no links gives no attachment.
                byte[] image = images == null || images.isEmpty() ? null : DataUtils.dataWithContentsOfURL(images.get(0));
                if (image == null || !DataUtils.writeToFile(image, file.getPath())) {
                    return null;
                }
            } else if (attachSnapshot && service.pageControl.mainWebView != null) {
                Bitmap snapshot = service.pageControl.mainWebView.getImageFromView();
                if (snapshot == null) {
                    return null;
                }
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality of 100 is ignored.
                    snapshot.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            } else {
                return null;
            }
            return FileManager.sharedFileURI(file);
        } catch (Exception e) {
            PPLog.Log("ShareManager: no attachment: %s", e);
            return null;
        }
    }
}
