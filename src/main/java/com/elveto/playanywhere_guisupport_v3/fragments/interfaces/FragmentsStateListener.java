package com.elveto.playanywhere_guisupport_v3.fragments.interfaces;

import android.support.v4.app.Fragment;

/**
 * Tells the owner when a child fragment attaches to or detaches from its activity.
 */
public interface FragmentsStateListener {
	public void onFragmentAttached(Fragment fragment);
	public void onFragmentDetached(Fragment fragment);
}
