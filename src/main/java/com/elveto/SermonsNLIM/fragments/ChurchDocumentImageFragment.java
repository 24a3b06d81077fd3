/*
 * Shows one church document image, chosen by its index in AppThemeManager's document entries. The
 * index is read from the arguments in onAttach and the views are found in onCreateView.
 * onActivityCreated then builds a URL image worker that uses the shared URL bitmap cache. The
 * worker loads the entry's url into the ImageView, and its listener shows and hides the progress
 * bar. onActivityCreated needs both the index and the views, so it relies on that callback order.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_backend_v3.interfaces.BitmapCacheProvider;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageUrlDownloadAndDownsampleWorker;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;

import java.util.ArrayList;

public class ChurchDocumentImageFragment extends Fragment {

    private static final String TAG = "ChurchDocumentImageFragment";
    protected static final String KEY_ITEM = "CONTENT_ITEM";

    /**
     * Position in the document entry list; it matches the row position tapped in
     * ChurchDocumentFragment.
     */
    private int entryIndex;
    private ImageView imageView;
    private ProgressBar progressBar;

    protected ImageUrlDownloadAndDownsampleWorker mUrlImageWorker;
    /**
     * Assigned when the fragment is constructed; it supplies the URL bitmap cache given to the
     * worker.
     */
    protected BitmapCacheProvider bitmapCacheProvider = CacheManager.getInstance();

    public static ChurchDocumentImageFragment newInstance(int docItemIndex) {
        Bundle args = new Bundle();
        args.putInt(KEY_ITEM, docItemIndex);
        ChurchDocumentImageFragment f = new ChurchDocumentImageFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Read here so the index is set before onCreateView and onActivityCreated run.
        entryIndex = getArguments().getInt(KEY_ITEM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.v3_document_image, container, false);
        imageView = (ImageView) root.findViewById(R.id.image);
        progressBar = (ProgressBar)root.findViewById(R.id.loading_progress);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mUrlImageWorker = new ImageUrlDownloadAndDownsampleWorker(getActivity());
        // With the shared URL cache attached, an image already fetched under the same url can be
        // reused.
        mUrlImageWorker.addBitmapCache(bitmapCacheProvider.getUrlBitmapCache());
        // The progress bar is shown before a load and hidden when the load finishes or is
        // cancelled.
        mUrlImageWorker.setImageWorkerListener(new ImageWorker.ImageWorkerListener() {
            @Override
            public void onWorkerPreExecute(Object param) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onWorkerPostExecute(Object param) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onWorkerCancelled(Object param) {
                progressBar.setVisibility(View.GONE);
            }
        });

        ArrayList<AppThemeManager.ChurchDocumentEntry> documentEntries = AppThemeManager.getInstance().getDocumentEntries();
        // Strict bounds check. For example, with 3 entries and index 3, 3 > 3 is false, so no load
        // starts and the image stays empty.
        if (documentEntries != null &&
            documentEntries.size() > entryIndex) {

            AppThemeManager.ChurchDocumentEntry entry = documentEntries.get(entryIndex);
            mUrlImageWorker.loadImage(entry.url, imageView);
        }
     }

    @Override
    public void onResume() {
        super.onResume();

        //get the current name of the document
        ArrayList<AppThemeManager.ChurchDocumentEntry> documentEntries = AppThemeManager.getInstance().getDocumentEntries();
        if (documentEntries != null &&
            documentEntries.size() > entryIndex) {

            String title = documentEntries.get(entryIndex).title;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
