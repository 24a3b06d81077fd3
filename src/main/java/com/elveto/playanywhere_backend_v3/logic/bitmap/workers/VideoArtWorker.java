package com.elveto.playanywhere_backend_v3.logic.bitmap.workers;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Loads the art of a film through the media-art URL, as GridAndListViewWorker does for albums.
 * Films share id numbers with albums, so their cache keys carry the type and no album file on
 * disk is read for them.
 */
public class VideoArtWorker extends GridAndListViewWorker {
	private static final String TYPE = "film";

	public VideoArtWorker(Context context, int dimensions) {
		super(context, dimensions);
	}

	@Override
	protected String getType() {
		return TYPE;
	}

	@Override
	protected String getKeyFromData(Object data) {
		return TYPE + data;
	}

	@Override
	protected Bitmap processDiskBitmap(Object data) {
		return null;
	}
}
