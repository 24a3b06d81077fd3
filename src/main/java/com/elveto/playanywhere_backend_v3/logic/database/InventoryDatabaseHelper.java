/*
 * Creates and upgrades the SQLite schema for an on-device media inventory: tracks, albums,
 * artists, genres, playlists, local file metadata, a download queue, messages with attachments,
 * and generic media items with people, entities, properties and associations. getInstance hands
 * out one helper, and SQLiteOpenHelper calls onCreate for a new database or onUpgrade when the
 * stored version is below DATABASE_VERSION. onUpgrade walks the PATCHES array one step per
 * version. onCreate builds the base schema and then replays the later steps directly, so both
 * paths should end with the same tables. The static applyDBPatch helpers are shared by both paths.
 */
package com.elveto.playanywhere_backend_v3.logic.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class InventoryDatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = "InventoryDatabaseHelper";
	/**
	 * Kept for the life of the process after the first getInstance call; it uses the Context
	 * passed on that first call.
	 */
	private static InventoryDatabaseHelper mInstance;
	public static final String DATABASE_NAME = "inventory.db";
	/**
	 * Must equal PATCHES.length, because onUpgrade indexes PATCHES with every version from
	 * oldVersion up to DATABASE_VERSION minus one. Raising it means appending a patch and adding
	 * the same step to onCreate.
	 */
	private static final int DATABASE_VERSION = 18;

	/**
	 * Creates the helper on the first call; later calls return that same instance and ignore their
	 * context argument.
	 */
	public static InventoryDatabaseHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new InventoryDatabaseHelper(context);
		}

		return mInstance;
	}

	/**
	 * One upgrade step. Both methods default to doing nothing, so an anonymous subclass overrides
	 * apply only when a step changes the schema; onUpgrade calls only apply.
	 */
	private static class Patch {
		public void apply(SQLiteDatabase db) {}
		public void revert(SQLiteDatabase db) {}
	}

	/**
	 * Entry i moves the schema from version i to i+1, so 18 entries cover versions 0 through 18.
	 * Entries 0, 1, 4 and 11 change nothing but keep the later indexes aligned.
	 */
	private static final Patch[] PATCHES = new Patch[] {
		// Version 0 - 1
		new Patch() // Patch 0
		{
		},
		// Version 1 - 2
		new Patch() // Patch 1
		{
		},
		// Version 2 - 3
		new Patch() // Patch 2
		{
			@Override
			public void apply(SQLiteDatabase db) {
				// Replaces tracks with a new column set and empties the other catalog tables while
				// keeping their schemas; only tracks and the new track_albums are created here.
				db.execSQL("DROP TABLE  tracks");
				Log.i(TAG, "Droped Tracks");
				db.delete("albums", null, null);
				Log.i(TAG, "Cleared Albums");
				db.delete("artists", null, null);
				Log.i(TAG, "Cleared Artists");
				db.delete("channels", null, null);
				Log.i(TAG, "Cleared Channels");
				db.delete("genres", null, null);
				Log.i(TAG, "Cleared Genres");
				db.delete("media_genres", null, null);
				Log.i(TAG, "Cleared Media Generes");
				db.delete("playlists", null, null);
				Log.i(TAG, "Cleared Playlist");
				db.execSQL("CREATE TABLE tracks (id INTEGER," +
						"name TEXT," +
						"artist_id INTEGER," +
						"delivery_id INTEGER, " +
						"do_not_cache INTEGER, " +
						"is_encrypted INTEGER, " +
						"limit_duration INTEGER," +
						"last_played INTEGER," +
						"PRIMARY KEY (id));");
				Log.i(TAG, "Created Tracks (ID,Name,ArtistId,isCached,DevliveryId,DoNotCache,LimitDuration,isLocal,isLocked,lastPlayed)");
				// Link table between tracks and albums. The cascade clauses delete or renumber
				// links when a track or album row is deleted or its id changes, which SQLite
				// enforces only when foreign keys are turned on for the connection.
				db.execSQL("CREATE TABLE track_albums (track_id INTEGER REFERENCES tracks(id) ON UPDATE CASCADE ON DELETE CASCADE," +
						"album_id INTEGER REFERENCES albums(id) ON UPDATE CASCADE ON DELETE CASCADE," +
						"priority INTEGER," +
						"track_number INTEGER," +
						"PRIMARY KEY (track_id, album_id));");
				// album_id gets its own index because the primary key (track_id, album_id) serves
				// only lookups that start with track_id.
				db.execSQL("CREATE INDEX track_albums_album_id_idx ON track_albums(album_id);");
				Log.i(TAG, "Created tracksAlbums association (trackId,albumId,priority,trackNumber)");
				Log.i(TAG, "Reset Client Revision");
			}
		},
		// Version 3 - 4
		new Patch() // Patch 3
		{
			@Override
			public void apply(SQLiteDatabase db) {
				// Repeats the step 2-3 reset, now also emptying track_albums, and recreates tracks
				// with track_state and old_id added.
				db.execSQL("DROP TABLE  tracks");
				Log.i(TAG, "Droped Tracks");
				db.delete("albums", null, null);
				Log.i(TAG, "Cleared Albums");
				db.delete("artists", null, null);
				Log.i(TAG, "Cleared Artists");
				db.delete("channels", null, null);
				Log.i(TAG, "Cleared Channels");
				db.delete("genres", null, null);
				Log.i(TAG, "Cleared Genres");
				db.delete("media_genres", null, null);
				Log.i(TAG, "Cleared Media Generes");
				db.delete("playlists", null, null);
				Log.i(TAG, "Cleared Playlist");
				db.delete("track_albums", null, null);
				Log.i(TAG, "Cleared TrackToAlbums");
				db.execSQL("CREATE TABLE tracks (id INTEGER," +
						"name TEXT," +
						"artist_id INTEGER," +
						"track_state INTEGER, " +
						"delivery_id INTEGER, " +
						"do_not_cache INTEGER, " +
						"is_encrypted INTEGER, " +
						"limit_duration INTEGER," +
						"last_played INTEGER," +
						"old_id INTEGER," +
						"PRIMARY KEY (id));");
				Log.i(TAG, "Created Tracks");

				// local_meta rejects a second row with the same path or the same md5, so inserting
				// a known file fails with a constraint error unless the caller picks a conflict
				// strategy.
				db.execSQL("CREATE TABLE local_meta ("
						+ "id INTEGER," +
						"md5 TEXT,"
						+ "path TEXT,"
						+ "need_upload INTEGER, "
						+ "upload_status INTEGER, "
						+ "registered INTEGER, "
						+ "complete INTEGER, "
						+ "upload_error INTEGER,"
						+ "external_id TEXT,"
						+ "third_party_score TEXT,"
						+ "id3_title TEXT,"
						+ "id3_artist TEXT,"
						+ "id3_album TEXT,"
						+ "id3_track_number TEXT,"
						+ "PRIMARY KEY (id),"
						+ "UNIQUE(path),UNIQUE(md5));");
				Log.i(TAG, "Created Local Meta");

				// IF NOT EXISTS stops this step from failing when track_playlists already exists.
				// Because position is part of the key, one track can appear at several positions
				// in the same playlist.
				db.execSQL("CREATE TABLE IF NOT EXISTS track_playlists ("
						+ "media_id INTEGER REFERENCES tracks(id) ON UPDATE CASCADE ON DELETE CASCADE,"
						+ "playlist_id INTEGER REFERENCES playlists(id) ON UPDATE CASCADE ON DELETE CASCADE,"
						+ "position INTEGER,"
						+ "PRIMARY KEY (media_id, playlist_id, position));");
				Log.i(TAG, "Created Tracks Playlist");
				// Add Index
				db.execSQL("CREATE INDEX local_meta_md5_idx ON local_meta(md5);");
				Log.i(TAG, "Created LocalMeta MD5 index");
				db.execSQL("CREATE INDEX tracks_old_id_idx ON tracks(old_id);");
				Log.i(TAG, "Created Tracks OLD_ID index");

				Log.i(TAG, "Reset Client Revision");
			}
		},
		// Version 4 - 5
		new Patch() // Patch 4
		{
			@Override
			public void apply(SQLiteDatabase db) {

			}
		},
		// Version 5 - 6
		new Patch() // Patch 5
		{
			@Override
			public void apply(SQLiteDatabase db) {
				// Existing rows get NULL for disc_number; onCreateDatabase declares the column
				// directly.
				db.execSQL("ALTER TABLE track_albums ADD COLUMN disc_number INTEGER;");
			}

		},
		// Version 6 - 7
		new Patch() // Patch 6
		{
			@Override
			public void apply(SQLiteDatabase db) {
				db.execSQL("ALTER TABLE playlists ADD COLUMN status INTEGER;");
			}
		},
		// Version 7 - 8
		new Patch() {
			@Override
			public void apply(SQLiteDatabase db) {
				// download_queue is keyed by (id, kind), so an item of a given kind is queued at
				// most once, and UNIQUE(timestamp) also rejects two entries with equal timestamps.
				db.execSQL("DROP TABLE tracks_queue");
				db.execSQL("CREATE TABLE download_queue (id INTEGER,kind INTEGER,timestamp INTEGER,num_of_retries INTEGER,PRIMARY KEY (id, kind),UNIQUE(timestamp));");
			}
		},
		// Version 8 - 9
		new Patch() {
			@Override
			public void apply(SQLiteDatabase db) {
				db.execSQL("ALTER TABLE playlists ADD COLUMN version INTEGER;");
			}
		},
		// Version 9 - 10
		new Patch() {
			@Override
			public void apply(SQLiteDatabase db) {
				// Drops every catalog table, link tables before the tables they reference, then
				// rebuilds the base schema with onCreateDatabase, discarding all stored rows. The
				// later patches then run on this fresh base. For example, an upgrade from 9 to 18
				// runs PATCHES[9] through PATCHES[17] and ends with the same steps onCreate
				// performs.
				db.execSQL("DROP TABLE IF EXISTS download_queue");
				db.execSQL("DROP TABLE IF EXISTS track_playlists");
				db.execSQL("DROP TABLE IF EXISTS track_albums");
				db.execSQL("DROP TABLE IF EXISTS playlists");
				db.execSQL("DROP TABLE IF EXISTS media_genres");
				db.execSQL("DROP TABLE IF EXISTS genres");
				db.execSQL("DROP TABLE IF EXISTS artists");
				db.execSQL("DROP TABLE IF EXISTS albums");
				db.execSQL("DROP TABLE IF EXISTS local_meta");
				db.execSQL("DROP TABLE IF EXISTS tracks");
				onCreateDatabase(db);
			}
		},
		// Version 10 - 11
		new Patch() {
			@Override
			public void apply(SQLiteDatabase db) {
				// onCreateDatabase lacks these four columns, so onCreate adds them with the same
				// statements after building the base.
				db.execSQL("ALTER TABLE albums ADD COLUMN album_type INTEGER;");
				db.execSQL("ALTER TABLE albums ADD COLUMN sequence INTEGER;");
				db.execSQL("ALTER TABLE tracks ADD COLUMN track_type INTEGER;");
				db.execSQL("ALTER TABLE track_albums ADD COLUMN show_artist INTEGER;");				
			}
		},
		// Version 11 - 12
		new Patch() {
			@Override
			public void apply(SQLiteDatabase db) {				
			}
		},
		// Version 12 - 13
		new Patch() {
			@Override
			public void apply(SQLiteDatabase db) {				
				// This column lasts only until step 16-17, which recreates download_queue with
				// extra built in.
				db.execSQL("ALTER TABLE download_queue ADD COLUMN extra TEXT;");
			}
		},
		// Version 13 - 14
		new Patch() {
			@Override
			public void apply(SQLiteDatabase db) {				
				applyDBPatch14(db);
			}
		},
		// Version 14 - 15
		new Patch() {
			@Override
			public void apply(SQLiteDatabase db) {
				// SQLite cannot change a primary key with ALTER TABLE, so the table is rebuilt:
				// create a copy keyed by (media_id, kind), copy the rows, drop the original and
				// rename the copy. If two rows share media_id and kind, the INSERT fails on the
				// key and the step stops.
				db.execSQL("CREATE TABLE media_genres_copy (genre_id INTEGER," +
						"media_id INTEGER," +
						"kind TEXT," +
						"PRIMARY KEY (media_id, kind));");
				db.execSQL("INSERT INTO media_genres_copy (genre_id ,media_id ,kind)" +
						"SELECT genre_id ,media_id ,kind FROM media_genres;");
				db.execSQL("DROP TABLE media_genres");
				db.execSQL("ALTER TABLE media_genres_copy RENAME TO media_genres;");				
			}
		},
		// Version 15 - 16
		new Patch() {
			@Override
			public void apply(SQLiteDatabase db) {
				applyDBPatch16(db);
			}
		},
		// Version 16 - 17
		new Patch() {
			@Override
			public void apply(SQLiteDatabase db) {
				applyDBPatch17(db);
			}
		},
		// Version 17 - 18
		new Patch() {
			@Override
			public void apply(SQLiteDatabase db) {
				applyDBPatch18(db);
			}
		},

	};

	/**
	 * Private, so instances come only from getInstance. The null factory selects the default
	 * cursor factory.
	 */
	private InventoryDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Builds the base schema, then applies the same changes as steps 10-11, 12-13, 13-14,
		// 15-16, 16-17 and 17-18, in that order. Step 14-15 and the earlier steps are left out
		// because the base schema already holds their result.
		onCreateDatabase(db);
		db.execSQL("ALTER TABLE albums ADD COLUMN album_type INTEGER;");
		db.execSQL("ALTER TABLE albums ADD COLUMN sequence INTEGER;");
		db.execSQL("ALTER TABLE tracks ADD COLUMN track_type INTEGER;");
		db.execSQL("ALTER TABLE track_albums ADD COLUMN show_artist INTEGER;");
		db.execSQL("ALTER TABLE download_queue ADD COLUMN extra TEXT;");
		// Must run before applyDBPatch16, which drops message without IF EXISTS and would fail if
		// the table were absent.
		applyDBPatch14(db);
		//message tables
		applyDBPatch16(db);
		// Replaces the download_queue created above, so its added extra column and
		// UNIQUE(timestamp) give way to the new definition.
		applyDBPatch17(db);
		applyDBPatch18(db);
	}

	/**
	 * Shared by onCreate and step 9-10. It already includes the columns added by earlier steps,
	 * such as disc_number and the playlist status and version. Its CREATE statements have no IF
	 * NOT EXISTS, so callers must drop the tables first, as step 9-10 does.
	 */
	private static void onCreateDatabase(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE tracks (id INTEGER," +
				"name TEXT," +
				"artist_id INTEGER," +
				"track_state INTEGER, " +
				"delivery_id INTEGER, " +
				"do_not_cache INTEGER, " +
				"is_encrypted INTEGER, " +
				"limit_duration INTEGER," +
				"last_played INTEGER," +
				"old_id INTEGER," +
				"duration INTEGER," +
				"PRIMARY KEY (id));");

		db.execSQL("CREATE INDEX tracks_old_id_idx ON tracks(old_id);");

		db.execSQL("CREATE TABLE local_meta ("
				+ "id INTEGER," +
				"md5 TEXT,"
				+ "path TEXT,"
				+ "need_upload INTEGER, "
				+ "upload_status INTEGER, "
				+ "registered INTEGER, "
				+ "complete INTEGER, "
				+ "upload_error INTEGER,"
				+ "external_id TEXT,"
				+ "third_party_score TEXT,"
				+ "id3_title TEXT,"
				+ "id3_artist TEXT,"
				+ "id3_album TEXT,"
				+ "id3_track_number INTEGER,"
				+ "PRIMARY KEY (id),"
				+ "UNIQUE(path),UNIQUE(md5));");

		// Add Index
		db.execSQL("CREATE INDEX local_meta_md5_idx ON local_meta(md5);");

		db.execSQL("CREATE TABLE albums (id INTEGER," +
				"name TEXT," +
				"artist_id INTEGER," +
				"label TEXT," +
				"insert_date INTEGER," +
				"seen INTEGER," +
				"PRIMARY KEY (id));");

		db.execSQL("CREATE TABLE artists (id INTEGER," +
				"name TEXT," +
				"PRIMARY KEY (id));");

		db.execSQL("CREATE TABLE genres (genre_id INTEGER," +
				"name TEXT," +
				"kind TEXT," +
				"PRIMARY KEY (genre_id));");

		db.execSQL("CREATE TABLE media_genres (genre_id INTEGER," +
				"media_id INTEGER," +
				"kind TEXT," +
				"PRIMARY KEY (media_id, kind));");

		db.execSQL("CREATE TABLE playlists (id INTEGER," +
				"name TEXT," +
				"tracklist TEXT," +
				"status INTEGER," +
				"version INTEGER," +
				"PRIMARY KEY (id));");

		db.execSQL("CREATE TABLE track_albums (track_id INTEGER REFERENCES tracks(id) ON UPDATE CASCADE ON DELETE CASCADE," +
				"album_id INTEGER REFERENCES albums(id) ON UPDATE CASCADE ON DELETE CASCADE," +
				"priority INTEGER," +
				"track_number INTEGER," +
				"disc_number INTEGER," +
				"PRIMARY KEY (track_id, album_id));");

		db.execSQL("CREATE INDEX track_albums_album_id_idx ON track_albums(album_id);");

		db.execSQL("CREATE TABLE track_playlists ("
				+ "media_id INTEGER REFERENCES tracks(id) ON UPDATE CASCADE ON DELETE CASCADE,"
				+ "playlist_id INTEGER REFERENCES playlists(id) ON UPDATE CASCADE ON DELETE CASCADE,"
				+ "position INTEGER,"
				+ "kind INTEGER,"
				+ "PRIMARY KEY (media_id, playlist_id, position));");

		db.execSQL("CREATE TABLE download_queue (id INTEGER,kind INTEGER,timestamp INTEGER,num_of_retries INTEGER,PRIMARY KEY (id, kind),UNIQUE(timestamp));");
	}


	private static void applyDBPatch16(SQLiteDatabase db)
	{
		// Recreates message with action_button_text added. The drop has no IF EXISTS, so message
		// must already exist, as it does after applyDBPatch14; stored messages are lost.
		db.execSQL("DROP TABLE  message");
		db.execSQL("CREATE TABLE message (id INTEGER,"+
				    "title TEXT,"+
				    "subtitle TEXT,"+
				    "body TEXT,"+
				    "link_type TEXT,"+
				    "link_uri TEXT,"+
				    "delivery_time INTEGER,"+
				    "action TEXT,"+
				    "action_id TEXT," +
				    "action_button_text TEXT,"+
				    "is_new INTEGER,"+ 
					"sequence INTEGER,"+
				    "PRIMARY KEY (id));");
	}
	private static void applyDBPatch14(SQLiteDatabase db)
	{		
		// Plain CREATE TABLE fails if any of these three tables exists, so this can run only once
		// per database.
		db.execSQL("CREATE TABLE message (id INTEGER,"+
				    "title TEXT,"+
				    "subtitle TEXT,"+
				    "body TEXT,"+
				    "link_type TEXT,"+
				    "link_uri TEXT,"+
				    "delivery_time INTEGER,"+
				    "action TEXT,"+
				    "action_id TEXT,"+
				    "is_new INTEGER,"+
					"sequence INTEGER,"+
				    "PRIMARY KEY (id));");
		// Links messages to attachments; the key allows each attachment once per message.
		db.execSQL("CREATE TABLE message_attachment (message_id INTEGER,"+
				    "attachment_id TEXT,"+
				    "sequence TEXT,"+
				    "PRIMARY KEY (message_id, attachment_id));");
		db.execSQL("CREATE TABLE attachment (id INTEGER,"+
				    "name TEXT," +
				    "type TEXT," +
				    "uri TEXT," +
				    "PRIMARY KEY (id));");
	}

	private static void applyDBPatch17(SQLiteDatabase db)
	{
		// Rebuilds download_queue with extra and without UNIQUE(timestamp), so entries may now
		// share a timestamp. Queued rows are discarded.
		db.execSQL("DROP TABLE  download_queue");
		db.execSQL("CREATE TABLE download_queue (id INTEGER,kind INTEGER,timestamp INTEGER,num_of_retries INTEGER,extra TEXT,PRIMARY KEY (id, kind));");
	}
	private static void applyDBPatch18(SQLiteDatabase db)
	{
		// Each table is dropped if present and then created, so this step works whether or not the
		// tables exist and always leaves them empty.
		db.execSQL("DROP TABLE IF EXISTS media_items");
		db.execSQL("CREATE TABLE media_items (id INTEGER,"+
						"media_kind INTEGER,"+
						"title TEXT,"+
						"sub_title TEXT,"+
						"length_sec TEXT,"+
						"release_date INTEGER,"+
						"PRIMARY KEY (id));");
		//people
		db.execSQL("DROP TABLE IF EXISTS media_people");
		db.execSQL("CREATE TABLE media_people (id INTEGER,"+
						"name TEXT,"+
						"PRIMARY KEY (id));");
		db.execSQL("DROP TABLE IF EXISTS media_people_role");
		// role is not part of the key, so a person holds one role row per media id and kind.
		db.execSQL("CREATE TABLE media_people_role (media_id INTEGER,"+
						"media_kind INTEGER,"+
						"people_id INTEGER,"+
						"role TEXT,"+
						"PRIMARY KEY (media_id, media_kind, people_id));");
		//media_entities
		db.execSQL("DROP TABLE  IF EXISTS media_entities");
		db.execSQL("CREATE TABLE media_entities (id INTEGER,"+
						"name TEXT,"+
						"type TEXT,"+
						"PRIMARY KEY (id));");
		db.execSQL("DROP TABLE IF EXISTS media_entities_assoc");
		db.execSQL("CREATE TABLE media_entities_assoc (media_id INTEGER,"+ //link to the media items
							"media_kind INTEGER,"+
							"entity_id INTEGER,"+
							"PRIMARY KEY (media_id, media_kind, entity_id));");		  
		// media properties : additional per-item properties
		db.execSQL("DROP TABLE IF EXISTS media_item_properties");
		// SQLite gives the declared type VALUE numeric affinity, so a prop_value of text that
		// looks like a number is stored as a number.
		db.execSQL("CREATE TABLE media_item_properties (media_id INTEGER,"+
									"media_kind INTEGER,"+
									"prop_name TEXT,"+
									"prop_value VALUE,"+
									"prop_name_hash INTEGER,"+ // hash of prop name for the unique id
									"PRIMARY KEY (media_id, media_kind, prop_name_hash));");		  
		// media associations
		db.execSQL("DROP TABLE IF EXISTS media_associations");
		// Directed link between two media items, each identified by id and kind. The association
		// text is not in the key, so each ordered pair holds one association.
		db.execSQL("CREATE TABLE media_associations (media_id_1 INTEGER,"+
									"media_kind_1 INTEGER,"+
									"media_id_2 INTEGER,"+
									"media_kind_2 INTEGER,"+
									"association TEXT,"+
									"PRIMARY KEY (media_id_1, media_kind_1, media_id_2, media_kind_2));");

	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "version : " + oldVersion + " - to - " + newVersion);
		// Runs one patch per version step; for example, an upgrade from 15 to 18 applies
		// PATCHES[15], [16] and [17] in order. SQLiteOpenHelper runs this inside a transaction, so
		// a failing statement leaves the database at the old version.
		int version = oldVersion;
		for (; version < newVersion; version++) {
			PATCHES[version].apply(db);
			// Logs the version the step started from, for example 15 after step 15-16.
			Log.i(TAG, "on Version : " + version);
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "version : " + oldVersion + " - to - " + newVersion);
		// The default SQLiteOpenHelper.onDowngrade throws, so opening a database written with a
		// higher version fails after this log line.
		super.onDowngrade(db, oldVersion, newVersion);
	}
}
