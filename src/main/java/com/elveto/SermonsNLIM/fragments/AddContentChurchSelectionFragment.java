/*
 * Lists the churches holding credits of one content kind, choirs or sermons, and forwards a tap to
 * the hosting activity. newInstance stores the kind string in the arguments. onAttach reads it
 * back and casts the activity to the click listener. onActivityCreated uses the kind to pick the
 * title, to fetch the summaries from AddContentManager and to choose which listener method a tap
 * calls.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.adapters.ChurchSelectionAdapter;
import com.elveto.SermonsNLIM.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager;
import com.elveto.playanywhere_backend_v3.util.Logger;

public class AddContentChurchSelectionFragment extends Fragment {

	/**
	 * Key for the kind string. Only the value "choir" is tested, and any other value is treated as
	 * sermons.
	 */
	protected static final String KEY_P_ITEM = "PARENT_ITEM";
	private static final String TAG = "AddContentChurchSelectionFragment";

	private String type;
	protected OnInventoryItemViewClickListener listener;
	private ListView listView;

	public static AddContentChurchSelectionFragment newInstance(final String p_choirs_sermons) {

		Bundle lArgs;
		AddContentChurchSelectionFragment lFrag;

		lArgs = new Bundle();
		lArgs.putString(KEY_P_ITEM, p_choirs_sermons);

		lFrag = new AddContentChurchSelectionFragment();
		lFrag.setArguments(lArgs);

		return lFrag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		type = getArguments().getString(KEY_P_ITEM);

		// If the activity does not implement the listener, the cast failure is printed and logged
		// and listener stays null.
		try {

			listener = (OnInventoryItemViewClickListener) activity;

		} catch (ClassCastException e) {

			e.printStackTrace();
			Logger.log(TAG, "onAttach", e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v3_addcontent_listview, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		RelativeLayout lChurchPanel = (RelativeLayout) getView().findViewById(R.id.church_selection_panel);
		lChurchPanel.setVisibility(View.VISIBLE);

		TextView lIndicatorView = (TextView) getView().findViewById(R.id.title);

		// Only "choir" selects the choirs title; any other value, null included, gets the sermons
		// title, which is then put into the church selection format string.
		String lSubIndicator = getString(("choir".equals(type)) ? R.string.credits_choirs_title : R.string.credits_sermons_title);
		lIndicatorView.setText(String.format(getString(R.string.church_selection), lSubIndicator));

		listView = (ListView) getView().findViewById(R.id.list_view);
		listView.setAdapter(new ChurchSelectionAdapter(getActivity(),
				AddContentManager.getInstance().getSummaries(type), type));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Object lItem;

				if (null != (lItem = ((ChurchSelectionAdapter) listView.getAdapter()).getItem(position))) {

					if (lItem instanceof AddContentManager.LicenseSummary) {

						AddContentManager.LicenseSummary lSummary = (AddContentManager.LicenseSummary) lItem;

						// Taps on churches with a count of zero or below are ignored, so only
						// summaries with at least one credit reach the listener.
						if (lSummary.count <= 0) {

							return;
						}

						// Same kind test as the title: "choir" opens choir selection, and anything
						// else opens sermon selection.
						if("choir".equals(type)){
						listener.onDisplayChoirSelection((AddContentManager.LicenseSummary) lItem);
						}else{
						listener.onDisplaySermonSelection((AddContentManager.LicenseSummary) lItem);
						}
					}
				}
			}
		});
	}
}
