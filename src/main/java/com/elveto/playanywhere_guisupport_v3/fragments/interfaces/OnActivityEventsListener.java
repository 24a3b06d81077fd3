package com.elveto.playanywhere_guisupport_v3.fragments.interfaces;

/**
 * Activity events forwarded by the hosting activity to its content fragment.
 */
public interface OnActivityEventsListener {
	/**
	 * Called before the activity handles Back itself.
	 */
	public void onBackKeyPressed();
}
