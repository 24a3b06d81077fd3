package com.elveto.playanywhere_guisupport_v3.fragments.interfaces;

/**
 * Asked by a message fragment after its action button ran.
 */
public interface OnActionButtonListener {
	/**
	 * Returns true when the hosting activity should finish.
	 */
	public boolean shouldActivityFinish();
}
