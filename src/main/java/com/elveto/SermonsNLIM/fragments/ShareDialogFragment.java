/*
 * Shows a dialog of share channels for a single content item and passes the chosen channel to
 * ShareManager. newInstance stores the item as a Parcelable in the arguments, onAttach reads it
 * back into item, and onCreateDialog builds the list. A tap while online calls shareAsync with the
 * channel id and then dismisses the dialog; a tap while offline only shows a toast and leaves the
 * dialog open.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.adapters.HomeScreenMenuListViewAdapter;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.managers.ShareManager;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_backend_v3.util.ItemBean;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.util.ArrayList;

public class ShareDialogFragment extends DialogFragment {

    public static final int ID_SHARE_FB = 0;
    /**
     * The ids run 0 to 3 and are matched against each list row's ItemBean id in the click switch.
     */
    public static final int ID_SHARE_TWITTER = ID_SHARE_FB + 1;
    public static final int ID_SHARE_EMAIL = ID_SHARE_FB + 2;
    public static final int ID_SHARE_SMS = ID_SHARE_FB + 3;

    public static final String TAG = "ShareDialogFragment";
    protected static final String KEY_ITEM = "CONTENT_ITEM";

    private Parcelable item;

    public static ShareDialogFragment newInstance(Itemable item) {
        // An item that isn't Parcelable can't go into the arguments Bundle, so null is returned
        // and callers must handle it.
        if (!(item instanceof Parcelable))
            return null;
        Bundle args = new Bundle();
        args.putParcelable(KEY_ITEM, (Parcelable) item);

        ShareDialogFragment fragmentNotInit = new ShareDialogFragment();
        fragmentNotInit.setArguments(args);
        return fragmentNotInit;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle bundle = getArguments();
        // Read in onAttach, so item is set before onCreateDialog runs.
        item = bundle.getParcelable(KEY_ITEM);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        builder.setTitle(R.string.share);
        // Inflated with a null parent because the AlertDialog provides the container once setView
        // is called.
        View view = layoutInflater.inflate(R.layout.v3_share_dialog_fragment, null);
        ListView listView = (ListView) view.findViewById(R.id.share_options);
        ArrayList<Object> itemList = prepareArrayList();

        final HomeScreenMenuListViewAdapter adapter = new HomeScreenMenuListViewAdapter(
                getActivity(),
                itemList,
                getResources().getColor(R.color.activity_homepage_list_text_color_menu),
                -1
        );
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When offline the method returns before dismiss, so the user can retry from the
                // same dialog.
                if (!Utils.isDeviceOnline()) {
                    ToastManager.getInstance().displayToastMessage(getString(R.string.offline_operation));
                    return;
                }

                ItemBean item = (ItemBean) adapter.getItem(position);
                // The row id is a long cast to int; rows 0, 1 and 2 carry ids 1, 2 and 3, so
                // tapping the first row selects ID_SHARE_TWITTER.
                switch ((int) item.getID()) {
                    case ID_SHARE_FB:
                        // The Facebook branch shares only when the stored item also implements
                        // Itemable.
                        if (ShareDialogFragment.this.item instanceof Itemable)
                            ShareManager.getInstance().shareAsync(ID_SHARE_FB, getActivity(), ShareDialogFragment.this.item);
                        break;
                    case ID_SHARE_TWITTER:
                        ShareManager.getInstance().shareAsync(ID_SHARE_TWITTER, getActivity(), ShareDialogFragment.this.item);
                        break;
                    case ID_SHARE_EMAIL:
                        ShareManager.getInstance().shareAsync(ID_SHARE_EMAIL, getActivity(), ShareDialogFragment.this.item);
                        break;
                    case ID_SHARE_SMS:
                        ShareManager.getInstance().shareAsync(ID_SHARE_SMS, getActivity(), ShareDialogFragment.this.item);
                        break;
                }
                // Reached after any online tap, including an id that matches no case.
                dismiss();
            }
        });
        return builder.setView(view).create();
    }

    /**
     * Row order fixes the positions used by the click listener: Twitter, then email, then SMS,
     * each with color -1.
     */
    public ArrayList<Object> prepareArrayList() {
        ArrayList<Object> itemList = new ArrayList<>();
        AddObjectToList(R.drawable.icon_twitter, getString(R.string.share_twitter), 1L, -1, itemList);
        AddObjectToList(R.drawable.icon_email, getString(R.string.share_email), 2L, -1, itemList);
        AddObjectToList(R.drawable.icon_sms, getString(R.string.share_sms), 3L, -1, itemList);
        return itemList;
    }

    /**
     * Builds one row bean from the given values and appends it to list.
     */
    public void AddObjectToList(int image, String title, long id, int color, ArrayList<Object> list) {
        ItemBean itemBean = new ItemBean();
        itemBean.setImage(image);
        itemBean.setTitle(title);
        itemBean.setID(id);
        itemBean.setColor(color);
        list.add(itemBean);
    }
}
