/*
 * Shows an embedded list of share options and reports the chosen option's id to the host activity
 * through OnShareIntentClickListener, without sharing anything itself. onAttach takes the activity
 * as the listener, onCreateView finds the views, and onActivityCreated fills the list and sets the
 * click handler. A FragmentsStateListener set with setListeners is told when the fragment
 * detaches.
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
import com.elveto.SermonsNLIM.adapters.HomeScreenMenuListViewAdapter;
import com.elveto.SermonsNLIM.fragments.interfaces.OnShareIntentClickListener;
import com.elveto.playanywhere_backend_v3.util.ItemBean;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.FragmentsStateListener;
import com.elveto.playanywhere_guisupport_v3.views.Switch;

import java.util.ArrayList;

public class ShareFragment extends Fragment {

    public static final int ID_SHARE_FB = 0;
    public static final int ID_SHARE_EMAIL = ID_SHARE_FB + 1;
    /**
     * These ids differ from ShareDialogFragment's: here email is 1 and SMS is 2.
     */
    public static final int ID_SHARE_SMS = ID_SHARE_FB + 2;

    private static final String TAG = "ShareFragment";

    private Switch swtchShowActivity;

    private ListView lvShareOptions;

    private OnShareIntentClickListener listener;
    private FragmentsStateListener fragmentsStateListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity doesn't implement the interface, the ClassCastException is printed
            // and logged, and listener stays null.
            listener = (OnShareIntentClickListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
            Logger.log(TAG, "onAttach", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v3_share_fragment, container, false);

        lvShareOptions = (ListView) view.findViewById(R.id.share_options);
        swtchShowActivity = (Switch) view.findViewById(R.id.switchShareActivity);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Done here, not in onCreateView, because getActivity and the inflated list view are both
        // available by this point.
        ArrayList<Object> array = prepareArrayList();

        final HomeScreenMenuListViewAdapter adapter = new HomeScreenMenuListViewAdapter(
                getActivity(),
                array,
                getResources().getColor(R.color.activity_homepage_list_text_color_menu),
                -1
        );
        lvShareOptions.setAdapter(adapter);

        lvShareOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ItemBean item = (ItemBean) adapter.getItem(position);

                // Passes the row's id; tapping the second row sends ID_SHARE_SMS, which is 2.
                listener.onShareIntentClicked(item.getID());
            }
        });
    }

    public ArrayList<Object> prepareArrayList() {
        ArrayList<Object> itemList = new ArrayList<>();
        // Row ids come from the constants, so the id sent to the listener matches ID_SHARE_EMAIL
        // or ID_SHARE_SMS.
        AddObjectToList(R.drawable.icon_email, getString(R.string.share_email), ID_SHARE_EMAIL, itemList);
        AddObjectToList(R.drawable.icon_sms, getString(R.string.share_sms), ID_SHARE_SMS, itemList);
        return itemList;
    }

    public void AddObjectToList(int image, String title, long id, ArrayList<Object> list) {
        ItemBean itemBean = new ItemBean();
        itemBean.setImage(image);
        itemBean.setTitle(title);
        itemBean.setID(id);
        list.add(itemBean);
    }

    /**
     * The listener is told when this fragment detaches, as NavSettingsFragment tells it.
     */
    public void setListeners(FragmentsStateListener listener) {
        fragmentsStateListener = listener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // No listener is needed; without one, detaching just skips the notification.
        if (fragmentsStateListener != null) {
            fragmentsStateListener.onFragmentDetached(this);
        }
    }

    public void updateData() {

    }
}
