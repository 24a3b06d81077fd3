/*
 * Asks the user to confirm spending a credit on a sample album and, on confirmation, passes the
 * album, credit type and parent entity to AddContentManager.redeem. newInstance stores these
 * values, together with the current credit count, in the arguments. onCreateDialog reads them back
 * and builds an AlertDialog around a custom layout. The description names the first track and its
 * artist for "sermon", or the album and its artist for "choir". For any other type, the text stays
 * as inflated.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_backend_v3.logic.playback.sample.dataholder.SampleTrack;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager.SampleAlbum;

public class AddContentRedeemDialogFragment extends DialogFragment {
	public static final String PARCELABLE_KEY = "parcelable";
	public static final String TOTAL_CREDITS_KEY = "total";
	public static final String TYPE_KEY = "type";
	public static final String ENTITY_ID_KEY = "entity";
	
	/**
	 * Keys must match those read in onCreateDialog: total and entity are stored as longs.
	 */
	public static AddContentRedeemDialogFragment newInstance(SampleAlbum parcelable, long total, String type, long parentEntity) {
		AddContentRedeemDialogFragment fragment = new AddContentRedeemDialogFragment();
		
		Bundle args = new Bundle();
		args.putParcelable(PARCELABLE_KEY, parcelable);
		args.putLong(TOTAL_CREDITS_KEY, total);
		args.putLong(ENTITY_ID_KEY, parentEntity);
		args.putString(TYPE_KEY, type);
		fragment.setArguments(args);

	    return fragment;
	}
	    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final SampleAlbum sampleObject = getArguments().getParcelable(PARCELABLE_KEY);
		// The credit count before redeeming, used as the first argument of both description
		// strings.
		final long remainingCredits = getArguments().getLong(TOTAL_CREDITS_KEY);
		final long parentEntityID = getArguments().getLong(ENTITY_ID_KEY);
		final String type = getArguments().getString(TYPE_KEY);
		
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    View customView = inflater.inflate(R.layout.v3_addcontent_redeem_dialog, null);
	    TextView content = (TextView) customView.findViewById(R.id.confirm_description);
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle(R.string.redeem_confirm_title);
	    
	    // type must be non-null, because equals is called on it; the "sermon" branch also needs
	    // the album to have a first sample track.
	    if(type.equals("sermon")) {
			content.setText(getString(R.string.redeem_confirm_description_sermon, remainingCredits, 
			    				      ((SampleTrack) sampleObject.getFirstSampleTrack()).getName(),
			    				      ((SampleTrack) sampleObject.getFirstSampleTrack()).getArtistName()));
		} else if(type.equals("choir")) {
			content.setText(getString(R.string.redeem_confirm_description_choir, remainingCredits,
								      sampleObject.getName(),
								      sampleObject.getArtistName()));
		}
	    
	    builder.setView(customView);
		
		builder.setPositiveButton(R.string.redeem_confirm_positive_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				AddContentManager.getInstance().redeem(sampleObject, type, parentEntityID);
			}
		});
		
		builder.setNegativeButton(R.string.redeem_confirm_negative_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Cancelling just closes the dialog; no redeem call is made.
				AddContentRedeemDialogFragment.this.getDialog().cancel();
			}
		});
		
		return builder.create();
	}
}
