/*
 * Shows one album in the add-content flow: its name, its artist, the credits left in a license
 * summary and its track list, with a button to redeem the album against that summary. newInstance
 * stores the summary under PARENT_ITEM and the album under KEY_ALBUM_ITEM, and onAttach reads the
 * album back. The fields mSummary, redeemDialog and listView are inherited rather than declared
 * here. refreshContents re-reads the summary from AddContentManager, switches between the redeem
 * and owned buttons, and builds a new track adapter; tapping a track asks that adapter to play it.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.adapters.AddContentTrackOfAlbumsAdapter;
import com.elveto.SermonsNLIM.adapters.ShowableItemsContainer;
import com.elveto.SermonsNLIM.util.ContextUtils;
import com.elveto.playanywhere_backend_v3.logic.playback.sample.dataholder.Playable;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager;

public class AddContentChoirContentsFragment extends AddContentPerChurchFragment implements ShowableItemsContainer {

    /**
     * Bundle key for the album; the summary goes under the literal key PARENT_ITEM instead.
     */
    protected static final String KEY_ALBUM_ITEM = "ALBUM_ITEM";
    private static final String TAG = "AddContentChoirContentsFragment";

    /**
     * Set in onAttach from the arguments; onActivityCreated and refreshContents read it without a
     * null check, so they rely on onAttach having run first.
     */
    private AddContentManager.SampleAlbum mAlbum;


    /**
     * Packs both parcelable items into the arguments bundle, so they come back with the fragment
     * rather than through a constructor.
     */
    public static AddContentChoirContentsFragment newInstance(AddContentManager.LicenseSummary pItem, AddContentManager.SampleAlbum albumItem) {

        Bundle lArgs;
        AddContentChoirContentsFragment lFrag;

        lArgs = new Bundle();
        lArgs.putParcelable("PARENT_ITEM", pItem);
        lArgs.putParcelable(KEY_ALBUM_ITEM, albumItem);

        lFrag = new AddContentChoirContentsFragment();
        lFrag.setArguments(lArgs);

        return lFrag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mAlbum = getArguments().getParcelable(KEY_ALBUM_ITEM);
    }

    /**
     * Runs once the view exists: it prepares the progress dialog for redeeming, shows the album
     * panel and fills in the album and artist names.
     */
    @Override
    protected void onActivityCreated() {

        redeemDialog = new ProgressDialog(getActivity());
        redeemDialog.setMessage(getString(R.string.redeem_message));

        LinearLayout lReadCreditsContent = ((LinearLayout) getView().findViewById(R.id.addcontent_redeem_choir_contents));
        lReadCreditsContent.setVisibility(View.VISIBLE);

        TextView lAlbumname = (TextView) getView().findViewById(R.id.albumName);
        TextView lChoirName = (TextView) getView().findViewById(R.id.choirName);

        lAlbumname.setText(mAlbum.getName());
        lChoirName.setText(mAlbum.getArtistName());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ListAdapter lA;

                // The adapter may not be set before the first refresh, and only a Playable from
                // the track adapter is played; any other tap does nothing.
                if (null != (lA = listView.getAdapter())) {

                    if (lA instanceof AddContentTrackOfAlbumsAdapter) {

                        Object lPM;

                        if ((null != (lPM = lA.getItem(position))) && (lPM instanceof Playable)) {

                            ((AddContentTrackOfAlbumsAdapter) lA).onPlayButton((Playable) lPM);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void refreshContents() {

        // Returns early when the fragment is not attached, because getView and getActivity below
        // depend on it.
        if (isAdded() == false) {

            return;
        }

        TextView lName = (TextView) getView().findViewById(R.id.name);
        TextView lValue = (TextView) getView().findViewById(R.id.value);
        ImageView lImage = (ImageView) getView().findViewById(R.id.image);

        AddContentManager.LicenseSummary lFresh;

        // Looks up a current summary for the same church and license sub-type. If the manager
        // returns null, the previous mSummary stays in use. For example, after a redeem lowers the
        // count from 3 to 2, the fresh summary replaces the old one and the label, value and
        // colour below follow the count of 2.
        lFresh = AddContentManager.getInstance().getSummary(mSummary.parent_entity_id, mSummary.license_sub_type);

        if (null != lFresh) {

            mSummary = lFresh;
        }

        lName.setText(ContextUtils.getCreditsButtonSubtitle(getActivity(), mSummary.license_sub_type, mSummary.count));
        lValue.setText(String.valueOf(mSummary.count));
        lImage.setBackgroundColor(ContextUtils.getCreditsButtonBackgroundColor(getActivity(), mSummary.license_sub_type, mSummary.count));


        TextView lRedeemButton = (TextView) getView().findViewById(R.id.redeem_button);
        lRedeemButton.setClickable(true);
        // The listener reads the mSummary field when clicked, so it uses whichever summary the
        // latest refresh stored.
        lRedeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onRedeemButton(mAlbum, mSummary);
            }
        });

        // When the album is already in the inventory, the redeem button is hidden and the
        // owned-content button is shown in its place.
        if (AddContentManager.getInstance().isCurrentlyInInv(mAlbum.getId())) {

            lRedeemButton.setVisibility(View.GONE);

            Button lCredits = (Button) getView().findViewById(R.id.owned_content);
            lCredits.setVisibility(View.VISIBLE);


        } else {

            lRedeemButton.setVisibility(View.VISIBLE);
        }


        // A new adapter is built on each refresh so the tracks reflect the latest summary. The
        // fragment passes itself as the ShowableItemsContainer that the adapter calls back.
        ListAdapter lA = new AddContentTrackOfAlbumsAdapter(getActivity(), this, mSummary, mAlbum);
        listView.setAdapter(lA);
    }

    /**
     * Callback for the adapter: it redraws the visible rows without replacing the adapter, and
     * does nothing while the list view is null.
     */
    @Override
    public void onNeedListViewInvalidate() {

        if (listView != null) {

            listView.invalidateViews();
        }
    }

    /**
     * Fixed values for the container interface: no null items and no zone name.
     */
    @Override
    public int getNullItemsCount() {

        return 0;
    }

    @Override
    public String getZoneName() {

        return null;
    }
}
