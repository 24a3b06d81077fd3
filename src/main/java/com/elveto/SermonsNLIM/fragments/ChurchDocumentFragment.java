/*
 * Shows the church document titles from AppThemeManager's document entries as a list, and sends
 * each tap to the host activity according to the entry's content type. The host activity is taken
 * as the listener in onAttach. The string passed to newInstance is read back in onActivityCreated
 * and set as the screen title in onResume, which also rebuilds the list. The list is rebuilt again
 * from notifyDataSetChanged, whose filter adds the theme init and refresh actions. Connectivity
 * changes swap the list for an offline panel.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.fragments.base.LayoutBaseViewFragment;
import com.elveto.SermonsNLIM.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.events.AppEvent;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;

import java.util.ArrayList;

public class ChurchDocumentFragment extends LayoutBaseViewFragment {

    private static final String TAG = "ChurchDocumentFragment";
    /**
     * Argument key; in this fragment it holds the screen title string, while the image and PDF
     * fragments store an int index under the same key name.
     */
    protected static final String KEY_ITEM = "CONTENT_ITEM";

    private OnInventoryItemViewClickListener listener;
    private String title;
    private ListView lvDoc;
    private FrameLayout offline;

    /**
     * Keeps the string in the fragment arguments so it survives recreation; it is shown as the
     * title and is not used to look up a document.
     */
    public static ChurchDocumentFragment newInstance(String docItem) {
        Bundle args = new Bundle();
        args.putString(KEY_ITEM, docItem);
        ChurchDocumentFragment f = new ChurchDocumentFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.v3_document_list, container, false);
        lvDoc = (ListView) root.findViewById(R.id.document_list_view);
        offline = (FrameLayout)root.findViewById(R.id.offline);
        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnInventoryItemViewClickListener, because onResume
            // and the item click handler call listener with no null check.
            this.listener = (OnInventoryItemViewClickListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
            Logger.log(TAG, "onAttach", e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        title = getArguments().getString(KEY_ITEM);
        EventManager.getInstance().reportEvent(new AppEvent("nav_documents", "app_action"), true);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the title is set again when the user comes back from an opened
        // document.
        listener.setTitle(title);
        refreshContents();
    }

    @Override
    protected void onConnectivityChanged(boolean isOffline) {
        // Exactly one of the offline panel and the document list is visible at any time.
        offline.setVisibility(isOffline ? View.VISIBLE : View.GONE);
        lvDoc.setVisibility(!isOffline ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void notifyDataSetChanged() {
        this.refreshContents();
    }

    @Override
    protected IntentFilter fillNotifyDataSetChangedFilter(IntentFilter filter) {
        // Accepts a null filter by creating one; otherwise the two theme actions are added to the
        // caller's filter, and that same object is returned.
        if (filter == null) {
            filter = new IntentFilter();
        }
        filter.addAction(AppThemeManager.AppThemeMessages.MESSAGE_APPTHEME_INIT.second);
        filter.addAction(AppThemeManager.AppThemeMessages.MESSAGE_APPTHEME_REFRESH.second);
        return filter;
    }

    /**
     * Builds a fresh adapter on each call. Titles are added in list order, so a row position
     * equals the entry's index in documentEntries. The click handler captures this same list, and
     * the index it passes on is used by the image and PDF fragments to look the entry up again.
     */
    public void refreshContents() {

        ArrayList<String> documentTitles = new ArrayList<String>();

        final ArrayList<AppThemeManager.ChurchDocumentEntry> documentEntries = AppThemeManager.getInstance().getDocumentEntries();
        // With no entries the adapter is empty and the list shows no rows.
        if (documentEntries != null) {
            for (AppThemeManager.ChurchDocumentEntry item: documentEntries) {
                documentTitles.add(item.title);
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, documentTitles);
        lvDoc.setAdapter(adapter);

        lvDoc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Checks the position against the captured list, so a tap on a row with no
                // matching entry does nothing.
                if (documentEntries == null ||
                    documentEntries.size() <= position) {

                    return;
                }

                AppThemeManager.ChurchDocumentEntry entry = documentEntries.get(position);
                if (entry == null) {
                    return;
                }

                // Calling equals on the literal handles a null contentType, and any type other
                // than "image" or "ebook" is ignored.
                if ("image".equals(entry.contentType)) {
                    listener.onChurchImageDocumentClicked(position);
                } else if ("ebook".equals(entry.contentType)) {
                    listener.onChurchPDFDocumentClicked(position);
                }
            }
        });
    }

    /**
     * This screen uses no inventory adapter, so this hook and the ones below return null, return
     * false or do nothing.
     */
    @Override
    public InventoryItemsBaseAdapter getAdapter() {
        return null;
    }

    @Override
    public Itemable getParentItem() {
        return null;
    }

    @Override
    public boolean supportsSearch() {
        return false;
    }

    @Override
    protected boolean notifyOnDownloadUpdate(Itemable item) {
        return false;
    }

    @Override
    protected void notifyOnDownloadUpdate() {
    }

    @Override
    protected String getTagString() {
        return TAG;
    }
}
