/*
 * Drives the Documents section of the main screen in Robolectric: opening it from the About menu,
 * checking its two rows, and tapping each row to reach a DocumentActivity. The PDF row must host
 * ChurchDocumentPDFFragment and load the bulletin's URL from the stub server into a WebView. The
 * image row must host ChurchDocumentImageFragment and end with a decoded bitmap in place of the
 * loader's placeholder. A second test cuts the network and expects the list to give way to the
 * offline panel once the connectivity broadcast arrives.
 */
package com.elveto.SermonsNLIM.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.DocumentActivity;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The church's documents, a PDF and an image, each on its own screen. */
@RunWith(RobolectricTestRunner.class)
public class ChurchDocumentFragmentTest {
    /**
     * JUnit builds a new test instance for each method, so each test gets its own AppRule.
     */
    @Rule
    public AppRule app = new AppRule();

    /**
     * Opens About, then Documents, and returns the fragment's document list; the title check fails
     * at once if the wrong section opened.
     */
    private static ListView openDocuments(MainActivity main) {
        ListView list = (ListView) TestApp.openSection(main, "About", "Documents").getView().findViewById(R.id.document_list_view);
        assertEquals("Documents", main.getTitle().toString());
        return list;
    }

    @Test
    public void pdfAndImageOpenOnTheirScreens() {
        MainActivity main = TestApp.returningUser();
        ListView list = openDocuments(main);
        assertEquals(Arrays.asList("Weekly Bulletin", "Campus Map"),
                Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1)));
        // Together with the two positional checks, a count of exactly 2 rules out any extra rows.
        assertEquals(2, list.getAdapter().getCount());

        TestApp.tapRow(list, "Weekly Bulletin"::equals);
        DocumentActivity pdf = TestApp.follow(DocumentActivity.class);
        assertTrue(pdf.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ChurchDocumentPDFFragment);
        WebView web = (WebView) pdf.findViewById(R.id.webView);
        assertEquals(StubServer.BASE + "/media/bulletin.pdf", shadowOf(web).getLastLoadedUrl());

        // The list still belongs to the main activity, so the second row is tapped on the same
        // view after the first document screen has opened.
        TestApp.tapRow(list, "Campus Map"::equals);
        DocumentActivity image = TestApp.follow(DocumentActivity.class);
        assertTrue(image.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ChurchDocumentImageFragment);
        ImageView picture = (ImageView) image.findViewById(R.id.image);
        // An AsyncDrawable is the loader's placeholder, so the wait ends only once a real image
        // has been set and the progress spinner is gone.
        TestApp.waitFor("the image", () -> picture.getDrawable() != null && !(picture.getDrawable() instanceof ImageWorker.AsyncDrawable)
                && image.findViewById(R.id.loading_progress).getVisibility() == View.GONE);
        // When the image fades in, the TransitionDrawable's second layer holds the loaded bitmap;
        // otherwise the drawable is used as it is.
        Drawable shown = picture.getDrawable() instanceof TransitionDrawable
                ? ((TransitionDrawable) picture.getDrawable()).getDrawable(1) : picture.getDrawable();
        assertEquals(96, ((BitmapDrawable) shown).getBitmap().getWidth());
    }

    @Test
    public void offlineDocumentsGiveWayToTheOfflinePanel() {
        MainActivity main = TestApp.returningUser();
        ListView list = openDocuments(main);
        View offline = TestApp.content(main).getView().findViewById(R.id.offline);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, offline.getVisibility());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both steps are needed: the shadow reports no network to any later check, and the
        // broadcast is what tells registered receivers that the state changed.
        shadowOf(cm).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        TestApp.waitFor("the offline panel", () -> offline.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
    }
}
