/*
 * Shows the results of a geo search as a selectable list and lets the user confirm one choice. The
 * results arrive as a serializable list in the arguments under CONTENT_ITEM, are read in onAttach
 * and handed to the list adapter in onActivityCreated. Tapping a row stores its position as the
 * adapter's selected index; the submit button checks that index and passes the chosen entry's
 * related entity id to the host activity, which must implement OnGeoSearchListener. The host
 * drives the submit button's loading state through displayProgressIndicator and
 * hideProgressIndicator.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.adapters.GeoSearchResultsListAdapter;
import com.elveto.SermonsNLIM.fragments.interfaces.OnGeoSearchControllable;
import com.elveto.SermonsNLIM.fragments.interfaces.OnGeoSearchListener;
import com.elveto.playanywhere_backend_v3.managers.GeoSearchManager;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_guisupport_v3.views.ProgressButton;

import java.util.ArrayList;

public class GeoSearchResultsFragment extends Fragment implements OnGeoSearchControllable {

    private static final String TAG = "GeoSearchResultsFragment";

    /**
     * Key for the results list in the arguments bundle; both newInstance and onAttach use it.
     */
    protected static final String CONTENT_ITEM = "PARENT_ITEM";

    private OnGeoSearchListener listenerActivity;

    private ListView lvResults;
    private ProgressButton butSubmit;

    private ArrayList<GeoSearchManager.GeoSearchResultEntry> entries;

    /**
     * The list goes into the arguments as a Serializable so the framework can restore it along
     * with the fragment.
     */
    public static GeoSearchResultsFragment newInstance(ArrayList<GeoSearchManager.GeoSearchResultEntry> entries) {

        Bundle bundle = new Bundle();
        bundle.putSerializable(CONTENT_ITEM, entries);

        GeoSearchResultsFragment gsr = new GeoSearchResultsFragment();

        gsr.setArguments(bundle);

        return gsr;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listenerActivity = (OnGeoSearchListener) activity;
            // If the activity cast above fails, this line is skipped and entries stays null when
            // the adapter is built.
            entries = (ArrayList<GeoSearchManager.GeoSearchResultEntry>) getArguments().getSerializable(
                    CONTENT_ITEM);

        } catch (ClassCastException e) {
            // Don't interact with the UI from here, just log
            e.printStackTrace();
            Logger.log(TAG, "onAttach", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v3_geosearch_results, container, false);

        butSubmit = (ProgressButton) v.findViewById(R.id.geosearch_submit);
        lvResults = (ListView) v.findViewById(R.id.search_results_list_view);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        lvResults.setAdapter(new GeoSearchResultsListAdapter(entries, getActivity()));
        lvResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((GeoSearchResultsListAdapter) lvResults.getAdapter()).setIndexSelected(position);

                // Redraws the visible rows so they are rebuilt with the newly selected index.
                lvResults.invalidateViews();
            }

        });

        butSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final GeoSearchResultsListAdapter adapter = (GeoSearchResultsListAdapter) lvResults.getAdapter();
                final int count = adapter.getCount();
                final int index = adapter.getIndexSelected();

                // Rejects a selection outside the list: with 3 entries only indexes 0 to 2 pass,
                // so a negative index or one beyond the end shows the geosearchNoChurchChosen
                // toast.
                if ((index < 0) || (index >= count)) {
                    ToastManager.getInstance().displayShortToastMessage(R.string.geosearchNoChurchChosen);
                    return;
                }

                final GeoSearchManager.GeoSearchResultEntry entry =
                        (GeoSearchManager.GeoSearchResultEntry) adapter.getItem(index);

                // A null entry at a valid index is ignored without any feedback.
                if (entry != null) {
                    // Only the entry's related entity id goes back to the host, not the entry
                    // itself.
                    listenerActivity.onGeoSearchDone(entry.relatedEntityId);
                }
            }

        });
    }

    @Override
    public void displayProgressIndicator() {
        // There is a single button here, so progress is always shown on submit, unlike the input
        // fragment which tracks the active button.
        butSubmit.enableLoadingState();
    }

    @Override
    public void hideProgressIndicator() {
        butSubmit.disableLoadingState();
    }

}
