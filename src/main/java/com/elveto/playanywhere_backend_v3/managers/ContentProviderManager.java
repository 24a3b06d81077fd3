/*
 * Mirrors the app's playlists into the Android media store as playlists whose names carry the
 * "-PA" suffix. Each change handler fetches the playlist's tracks from QueryManager, deletes every
 * media store playlist of that name, creates it again and refills it, so the media store copy is
 * rebuilt rather than edited. Tracks are linked by file path: DiskManager gives each track's path,
 * whereClauseCreator joins the paths into one selection, and addTracksToPlaylist inserts the
 * matching media ids as members in track-list order. Configuration.GLOBALCONTEXT must be set
 * before the first getInstance call.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.util.Logger;

import java.util.ArrayList;

/**
 * This class manages the creation and deletion of Playlists in the device.
 * 
 */
public class ContentProviderManager extends BaseManager {

	private static volatile ContentProviderManager		mInstance;
	private static final String							TAG								= "PlaylistManager";
	private static final boolean						D								= true;
	/**
	 * Appended to every playlist name written or looked up, so creation and deletion agree on
	 * which media store playlists they act on.
	 */
	public static final String							PA_EXT							= "-PA";

	private static final Uri							PLAYLIST_URI					= MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
	private static final Uri							TRACKS_URI						= MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	public static final String[]						PROJECTION_PLAYLISTMEMBERS_PLAYORDER	= { "_id", "play_order" };
	public static final String[]						PROJECTION_SONGS						= { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA };

	private QueryManager								mQueryManager;
	private DatabaseManager								mDatabaseManager;

	private ContentResolver	mResolver;

	public static ContentProviderManager getInstance() {
		if (mInstance == null) {
			synchronized (PlaylistManager.class) {
				if (mInstance == null) {
					ContentProviderManager instance = new ContentProviderManager();
					instance.initialize();
					mInstance = instance;
				}
			}
		}

		return mInstance;
	}

	private void initialize() {
		Log.i(TAG, "initialize");
		Context globalContext = Configuration.GLOBALCONTEXT;
		// Fails at once, because without a context there is no ContentResolver for any later call.
		if (globalContext == null) {
			throw new IllegalStateException();
		}
		
		mContext = globalContext;
		mResolver = mContext.getContentResolver();
		mQueryManager = QueryManager.getInstance();
		mDatabaseManager = DatabaseManager.getInstance();
	}

	public void onDeletePlaylist(Itemable o) {

		if (o == null)
			return;

		deletePlaylist(o);

	}

	public void onAddToPlayist(Itemable o) {

		if (o == null)
			return;

		// The tracks are read first; then the old playlist is removed and a new empty one is
		// filled with them, so its members end up in the list's order.
		ArrayList<Itemable> tracks = mQueryManager.getListOfTracksDisplayByPlaylist(o);
		deletePlaylist(o);
		addTracksToPlaylist(tracks, createContentProviderPlaylist(o));

	}

	public void onRemoveFromPlaylist(Itemable o) {

		if (o == null)
			return;

		ArrayList<Itemable> tracks = mQueryManager.getListOfTracksDisplayByPlaylist(o);

		deletePlaylist(o);

		addTracksToPlaylist(tracks, createContentProviderPlaylist(o));

	}

	public void onChangePlaylist(Itemable o) {

		if (o == null)
			return;

		ArrayList<Itemable> tracks = mQueryManager.getListOfTracksDisplayByPlaylist(o);

		deletePlaylist(o);

		addTracksToPlaylist(tracks, createContentProviderPlaylist(o));

	}

	public void onRenamePlaylist(Itemable o) {
	}

	public void onCreatePlaylist(Itemable o) {

		if (o == null)
			return;

		createContentProviderPlaylist(o);

	}

	/**
	 * Adds the tracks that are found in the media store to the given playlist,
	 * continuing after its highest play order.
	 */
	private void addTracksToPlaylist(ArrayList<Itemable> tracks, Uri playlistURI) {

		// A null URI comes from a failed createContentProviderPlaylist, in which case no members
		// are added.
		if (tracks == null || tracks.isEmpty() || playlistURI == null)
			return;

		// Members of a media store playlist live under the playlist's URI plus "members".
		Uri mPlayListMemberContentProviderUri = Uri.withAppendedPath(playlistURI, "members");

		String whereClause = whereClauseCreator(tracks);

		Cursor cursor = mResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION_SONGS, whereClause, null, null);
		if (cursor == null) {
			return;
		}
		try {

			if (D) {
				cursor.getCount();
			}

			int idIdx = cursor.getColumnIndex(PROJECTION_SONGS[0]);
			int pathIdx = cursor.getColumnIndex(PROJECTION_SONGS[1]);

			ContentValues values[] = { new ContentValues() };

			// Sorted by play_order descending so the first row holds the highest existing order.
			Cursor cursor2 = mResolver.query(mPlayListMemberContentProviderUri, PROJECTION_PLAYLISTMEMBERS_PLAYORDER, null, null, "play_order DESC ");

			// Starts at 1 for an empty playlist; otherwise one past the highest, e.g. existing
			// orders 1 to 5 make the first new member 6.
			int mPlayOrder = 1;
			if (cursor2 != null) {

				if (cursor2.moveToFirst()) {
					mPlayOrder = cursor2.getInt(cursor2.getColumnIndex(PROJECTION_PLAYLISTMEMBERS_PLAYORDER[1])) + 1;
				}
				cursor2.close();
			}

			ContentProviderClient mProvider = mResolver.acquireContentProviderClient(mPlayListMemberContentProviderUri);
			if (D)
				Log.d(TAG, "insert trackt -Content Uri: " + mPlayListMemberContentProviderUri.toString() + "  PlaylistID: " + playlistURI + " mPlayOrder: " + mPlayOrder);

			// The outer loop walks the track list and the inner loop rescans the whole song cursor
			// for that track's path. Members are therefore inserted in track-list order, one per
			// matching media row. A track listed twice is inserted twice, and a track with no
			// media row is skipped.
			for (int i = 0; i < tracks.size(); i++) {

				if (cursor.moveToFirst()) {

					do {

						if (cursor.getString(pathIdx).equals(DiskManager.getInstance().getTrackPath(tracks.get(i).getPrimaryId()))) {

							// The single ContentValues is reused; both keys are overwritten before
							// every insert.
							values[0].put("audio_id", cursor.getLong(idIdx));
							values[0].put("play_order", mPlayOrder);

							mResolver.insert(mPlayListMemberContentProviderUri, values[0]);
							if (D) {
								Log.d(TAG, "insert tracks -Adding AudioID: " + cursor.getLong(idIdx) + " to Uri: " + mPlayListMemberContentProviderUri.toString());
							}

							mPlayOrder++;

						}

					} while (cursor.moveToNext());
				}
			}

			mProvider.release();
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}

	}

	private Uri createContentProviderPlaylist(Itemable o) {

		// The stored name is the playlist name plus PA_EXT, e.g. "Party" becomes "Party-PA".
		String mPlaylistName = o.getName() + PA_EXT;

		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis());
		values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis());
		values.put(MediaStore.Audio.Playlists.NAME, mPlaylistName);

		try {
			return mResolver.insert(PLAYLIST_URI, values);
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
		}

		return null;
	}

	private void deletePlaylist(Itemable o) {

		Logger.log(TAG, "Deleting Playlist - " + o.getName());
		long id;
		String selection;
		String mPlaylistName = o.getName() + ContentProviderManager.PA_EXT;
		String projection[] = { MediaStore.Audio.Playlists._ID };
		// The name is escaped and must match exactly.
		selection = MediaStore.Audio.PlaylistsColumns.NAME + " = " + DatabaseUtils.sqlEscapeString(mPlaylistName);

		Cursor cursor = mResolver.query(PLAYLIST_URI, new String[] { "*" }, selection, null, null);

		if (cursor == null)
			return;

		// Every row with that exact name is deleted, not only the first.
		if (cursor.moveToFirst()) {
			do {

				id = cursor.getLong(cursor.getColumnIndex(projection[0]));
				Uri deleteUri = ContentUris.withAppendedId(PLAYLIST_URI, id);

				Logger.log(TAG, mPlaylistName + " - REMOVED");

				mResolver.delete(deleteUri, null, null);

			} while (cursor.moveToNext());

		}
		cursor.close();

	}

	@SuppressWarnings("unused")
	private void deleteTrack(Itemable o) {

		Logger.log(TAG, "Deleting Track - " + o.getName());
		long id;
		String selection;
		// Removes the media store rows whose file path equals the path DiskManager gives for this
		// track.
		String audioPath = DiskManager.getInstance().getTrackPath(o.getPrimaryId());
		String projection[] = { MediaStore.Audio.Media._ID };
		selection = MediaStore.Audio.Media.DATA + " = " + DatabaseUtils.sqlEscapeString(audioPath);
		Cursor cursor = mResolver.query(TRACKS_URI, new String[] { "*" }, selection, null, null);

		if (cursor == null)
			return;

		if (cursor.moveToFirst()) {
			do {

				id = cursor.getLong(cursor.getColumnIndex(projection[0]));
				Uri deleteUri = ContentUris.withAppendedId(TRACKS_URI, id);

				Logger.log(TAG, o.getName() + " - REMOVED");

				mResolver.delete(deleteUri, null, null);

			} while (cursor.moveToNext());

		}
		cursor.close();

	}

	/**
	 * Builds a selection matching the file paths of the given tracks.
	 */
	private String whereClauseCreator(ArrayList<Itemable> tracks) {
		String whereClause = "";

		// Null or empty input yields the empty clause.
		if (tracks == null || tracks.isEmpty()) {
			return whereClause;
		}

		ArrayList<String> trackPaths = new ArrayList<String>();

		for (Itemable o : tracks) {
			String audioPath = DiskManager.getInstance().getTrackPath(o.getPrimaryId());

			// Tracks without a path are left out of the clause.
			if (audioPath == null || audioPath.length() == 0) {
				continue;
			}

			trackPaths.add(audioPath);
		}

		int count = trackPaths.size();
		// Terms are joined with OR; e.g. paths /a.mp3 and /b.mp3 give _data = '/a.mp3'  OR _data =
		// '/b.mp3' , with sqlEscapeString quoting each path.
		for (int i = 0; i < count; i++) {
			whereClause += MediaStore.Audio.Media.DATA + " = " + DatabaseUtils.sqlEscapeString(trackPaths.get(i)) + " ";

			if (i != count - 1) {

				whereClause += " OR ";

			}

		}

		return whereClause;
	}

}
