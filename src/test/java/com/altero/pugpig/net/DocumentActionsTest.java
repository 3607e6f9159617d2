/*
 * Checks which labels the actions dialog lists for a document in each state. It reuses the
 * documents tests' loader and stub feed server, reads the dialog's items back through
 * Robolectric's shadow and dismisses the dialog each time.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.util.RunnableWith;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DocumentActionsTest {
    /**
     * Used only for load and stopServer, which serve the stub feed on a free port and stop it
     * after each test.
     */
    private final DocumentsTest feed = new DocumentsTest();

    @After
    public void stopServer() {
        feed.stopServer();
    }

    private List<String> actionsFor(Document document, int state) {
        document.state = state;
        // The chosen action is ignored; only the offered labels are compared.
        PPDocumentUtils.actionsDialog(document, new RunnableWith<Document>() {
            @Override
            public void run(Document object) {
            }
        });
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ArrayList<String> labels = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) {
            labels.add(item.toString());
        }
        dialog.dismiss();
        return labels;
    }

    @Test
    public void dialogOffersTheActionsOfEachState() throws Exception {
        Robolectric.buildActivity(AppCompatViewController.class).setup();
        ArrayList<Document> documents = feed.load(new File("stubs/feed"));
        // The second entry, November 2026, needs no authorisation, as DocumentsTest checks.
        Document free = documents.get(1);
        assertEquals(Arrays.asList("Download"), actionsFor(free, 0));
        assertEquals(Arrays.asList("Update", "Archive"), actionsFor(free, 1));
        assertEquals(Arrays.asList("Archive"), actionsFor(free, 5));
        assertEquals(Arrays.asList("Cancel download"), actionsFor(free, 3));
        // Unpaid and on sale in the store: the preview, the purchase and the login are offered.
        assertEquals(Arrays.asList("Preview", "Buy", "Log in"), actionsFor(documents.get(0), 0));
        // In state 4 no dialog is offered and actionsDialog returns false; the state is put back
        // to 0 afterwards.
        free.state = 4;
        assertFalse(PPDocumentUtils.actionsDialog(free, null));
        free.state = 0;
    }
}
