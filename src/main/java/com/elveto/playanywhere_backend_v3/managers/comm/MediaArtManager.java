package com.elveto.playanywhere_backend_v3.managers.comm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * This manager fetches the cover art for a given set of media items.
 * 
 */
public class MediaArtManager extends CommunicationManager {

	/**
	 * The album ID if a call is made related to an album.
	 */
	private String			             mAlbumId;

	/**
	 * The format of the cover art to be fetched from the server.
	 */
	private String			             mCoverArtFormat;

	/**
	 * The height of the cover art to be fetched.
	 */
	private int				             mCoverArtHeight;

	/**
	 * The width of the cover art to be fetched.
	 */
	private int				             mCoverArtWidth;

	/**
	 * The list of media items to get covers for.
	 */
	private List<Itemable>              mItemables;

	/**
	 * The media kind, e.g. track, album.
	 */
	private String                      mKind;

	/**
	 * One of the setMediaItems overloads must be called before createDescriptor. With neither,
	 * mItemables is null and the item loop throws.
	 */
	public MediaArtManager() {
	}

	/**
	 * Sets the media items for which cover art should be requested.
	 * 
	 * @param itemables
	 *            the list of media items for which the cover art should be requested
	 * @param kind
	 *            the media kind of the items
	 * @param coverArtFormat
	 *            the format of the cover art to be requested
	 * @param coverArtHeight
	 *            the height of the cover art to be requested
	 * @param coverArtWidth
	 *            the width of the cover art to be requested
	 */
	public void setMediaItems(List<Itemable> itemables, String kind, String coverArtFormat, int coverArtHeight, int coverArtWidth) {
		mAlbumId = null;
		mItemables = itemables;
		mKind = kind;
		mCoverArtFormat = coverArtFormat;
		mCoverArtHeight = coverArtHeight;
		mCoverArtWidth = coverArtWidth;
	}

	/**
	 * Sets the media items for which cover art should be requested.
	 * 
	 * @param albumId
	 *            the ID of the album to be handled
	 * @param kind
	 *            the media kind of the items
	 * @param coverArtFormat
	 *            the format of the cover art to be requested
	 * @param coverArtHeight
	 *            the height of the cover art to be requested
	 * @param coverArtWidth
	 *            the width of the cover art to be requested
	 */
	public void setMediaItems(String albumId, String kind, String coverArtFormat, int coverArtHeight, int coverArtWidth) {
		// The album ID stays until the list overload is called, and it overrides any item list,
		// because createDescriptor checks it first.
		mAlbumId = albumId;
		mKind = kind;
		mCoverArtFormat = coverArtFormat;
		mCoverArtHeight = coverArtHeight;
		mCoverArtWidth = coverArtWidth;
	}

	@Override
	public Map<Object, Object> createCredentials(String webserviceName) {
		
		String lcId = Configuration.getLCid();
		
	    Map<Object, Object> credentials = new HashMap<Object, Object>();
		credentials.put("lc_id", lcId);
		credentials.put("partner_id",
				Configuration.getPartnerId());
		credentials.put("timestamp", PersistentConfiguration.getInstance().getTimeStamp());
		credentials.put("ws_ver", Configuration.getWSVersion());
		credentials.put("app_ver", Configuration.getApplicationVersionName());
		credentials.put("app_code", Configuration.getAppCode());
		credentials.put("session_id", PersistentConfiguration.getInstance().getSessionID());

		return credentials;
	}

	@Override
	public Map<Object, Object> createDescriptor(String webserviceName) {

		Map<Object, Object> descriptor = new HashMap<Object, Object>();

		List<Object> mediaItems = new ArrayList<Object>();

		// When an album ID is set, one entry with that ID is sent and mItemables is ignored.
		if (mAlbumId == null) {
			for (Itemable track : mItemables) {
				Map<Object, Object> m = new HashMap<Object, Object>();

				// Only the first element of each item's ID array is sent. An empty array throws
				// ArrayIndexOutOfBoundsException.
				m.put("media_id", track.getId()[0]);
				m.put("media_kind", mKind);

				mediaItems.add(m);
			}
		} else {
			Map<Object, Object> m = new HashMap<Object, Object>();

			m.put("media_id", mAlbumId);
			m.put("media_kind", mKind);

			mediaItems.add(m);
		}

		// The same format, height and width apply to every media entry.
		descriptor.put("type", "cover art");
		descriptor.put("format", mCoverArtFormat);
		descriptor.put("height", mCoverArtHeight);
		descriptor.put("width", mCoverArtWidth);
		descriptor.put("media_items", mediaItems);

		return descriptor;
	}

	/**
	 * Gets a bitmap of the image called by the ImageUrl.
	 * 
	 * @param imageUrl
	 *            the Url of the image to be fetched
	 * @return a bitmap if succeeds otherwise null
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws OutOfMemoryError
	 */
	public static Bitmap getImageFromUrl(String imageUrl) throws MalformedURLException, IOException, OutOfMemoryError {

		InputStream is = null;
		Bitmap b = null;
		HttpURLConnection conn = null;
		// decodeStream reads through PatchInputStream, so a skip within the image data is not cut
		// short when the network stream skips fewer bytes than asked.
		try {
			/* Open a new URL and get the InputStream to load data from it. */
			URL aURL = new URL(imageUrl);
			// The cast only holds for http and https URLs; a connection of any other kind throws
			// ClassCastException.
			conn = (HttpURLConnection) aURL.openConnection();
			conn.connect();
			is = conn.getInputStream();
			/* Create a Bitmap object and close the stream. */
			b = BitmapFactory.decodeStream(new PatchInputStream(is), null, new BitmapFactory.Options());
			conn.disconnect();
		} catch (MalformedURLException e) {
			throw new MalformedURLException();

		} catch (OutOfMemoryError out) {
			throw new OutOfMemoryError();

		} catch (IOException io) {
			throw new IOException();

		} finally {
			// This runs on every path, so the stream is closed and the connection disconnected
			// even when decoding throws.
			if (is != null) {
				is.close();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}

		// null when decodeStream cannot decode the data; no exception is thrown in that case.
		return b;
	}

	/**
	 * An input stream whose skip keeps skipping until the requested count is reached or the
	 * underlying stream stops advancing.
	 */
	static public class PatchInputStream extends FilterInputStream {
		public PatchInputStream(InputStream in) {
			super(in);
		}

		@Override
		public long skip(long n) throws IOException {
			// Returns the total actually skipped. This is less than n only if the wrapped stream
			// skips 0, and it is 0 for n of 0 or below.
			long m = 0L;
			while (m < n) {
				long _m = in.skip(n - m);
				// Stopping on a zero skip keeps the loop from spinning at end of stream. Example:
				// for n=1000, with inner skips of 300 then 700, it returns 1000.
				if (_m == 0L)
					break;
				m += _m;
			}
			return m;
		}

	}

}
