package com.elveto.SermonsNLIM.fragments.interfaces;

/** 
 * Callback to indicates that fragments will open new window for a share intent
 */
public interface OnShareIntentClickListener {
	/**
	 * albumHashCode identifies the album being shared.
	 */
	public void onShareIntentClicked(long albumHashCode);
}
