/*
 * A Playable built from a name and URL whose own getters return null or 0, whose playback,
 * download and parcel callbacks do nothing, and whose server-response factory ignores its input.
 */
package com.elveto.playanywhere_backend_v3.logic.playback.sample.dataholder;

import android.os.Parcel;

import java.util.Map;

public class Ad extends Playable {

	public Ad(String name, String url) {
		super(name, url);
	}

	@Override
	public String getFileName() {
		return null;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}

	@Override
	public void onStartedPlaying() {
		
	}

	@Override
	public void onCompletedPlaying() {
		
	}

	@Override
	public void onStartedDownloading() {
		
	}

	@Override
	public void onCompletedDownloading() {
		
	}

	@Override
	public String getURL() {
		return null;
	}

	/**
	 * Ignores json and extra and always returns a new, empty SampleTrack.
	 */
	@Override
	public Playable generateFromServerResponse(Map<?, ?> json, Object extra) {
		return new SampleTrack();

	}

}
