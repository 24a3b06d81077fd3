/*
 * Declares calls to show or hide a progress indicator.
 */
package com.elveto.SermonsNLIM.fragments.interfaces;

public interface OnGeoSearchControllable {
	public void hideProgressIndicator();

	public void displayProgressIndicator();
}
