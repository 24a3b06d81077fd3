/*
 * Declares callbacks for searching by location or zipcode, and for a finished search.
 */
package com.elveto.SermonsNLIM.fragments.interfaces;

public interface OnGeoSearchListener {
	public void onGeoSearchByLocation();

	public void onGeoSearchByZipcode(String zip);

	public void onGeoSearchDone(long id);
}
