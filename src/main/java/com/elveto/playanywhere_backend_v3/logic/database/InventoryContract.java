/*
 * Names the inventory database. Tables holds the table names, each nested interface holds the
 * column names of one table, getTableList returns seventeen tables in a fixed order, and
 * getItemableByTableName maps a table name to a newly constructed DAO object of the matching type.
 * Both methods use the same table-name constants, and every name in the list has a branch in the
 * factory. Several column strings differ from their constant names, so SQL must use the constant
 * values.
 */
package com.elveto.playanywhere_backend_v3.logic.database;

import com.elveto.playanywhere_backend_v3.dao.Album;
import com.elveto.playanywhere_backend_v3.dao.Artist;
import com.elveto.playanywhere_backend_v3.dao.Genre;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.LocalMeta;
import com.elveto.playanywhere_backend_v3.dao.MediaEntity;
import com.elveto.playanywhere_backend_v3.dao.MediaEntityAssociation;
import com.elveto.playanywhere_backend_v3.dao.MediaGenre;
import com.elveto.playanywhere_backend_v3.dao.MediaItem;
import com.elveto.playanywhere_backend_v3.dao.MediaItemAssociation;
import com.elveto.playanywhere_backend_v3.dao.MediaPeopleRole;
import com.elveto.playanywhere_backend_v3.dao.MediaProperty;
import com.elveto.playanywhere_backend_v3.dao.Playlist;
import com.elveto.playanywhere_backend_v3.dao.Track;
import com.elveto.playanywhere_backend_v3.dao.TrackToAlbum;
import com.elveto.playanywhere_backend_v3.dao.TracksToPlaylist;

import java.util.Arrays;
import java.util.List;

/**
 * Defines the table and column names of the inventory database.
 */

public class InventoryContract {


    /**
     * Some names here, such as CHANNELS, MESSAGE, MESSAGEATTACHMNENT and ATTACHMENT, are neither
     * in TableList nor handled by getItemableByTableName, which returns null for them.
     */
    public interface Tables {

        /** Track Albums */
        public static final String TRACKSALBUMS = "track_albums";

        /** Tracks */
        public static final String TRACKS = "tracks";

        /** Albums */
        public static final String ALBUMS = "albums";

        /** Artists */
        public static final String ARTISTS = "artists";

        /** Media Genres */
        public static final String MEDIA_GENRES = "media_genres";

        /** Genres */
        public static final String GENRES = "genres";

	    /** Playlist */
	    public static final String PLAYLISTS = "playlists";

	    /** Messages */
	    public static final String CHANNELS = "channels";
	    public static final String MESSAGE = "message";
	    public static final String MESSAGEATTACHMNENT = "message_attachment";
	    public static final String ATTACHMENT = "attachment";

	    /** Playlist-Tracks relation table **/
        public static final String TRACKPLAYLISTS = "track_playlists";

		/** Dowload queue **/
	    public static final String DOWNLOADQUEUE = "download_queue";

		/** Local Meta information **/
		public static final String LOCALMETA = "local_meta";

	    /** Media items **/
	    public static final String MEDIAITEMS = "media_items";
	    public static final String MEDIAENTITIES = "media_entities";
	    public static final String MEDIAENTITIESASSOC = "media_entities_assoc";
	    public static final String MEDIAPEOPLE = "media_people";
	    public static final String MEDIAPEOPLEROLES = "media_people_role";
	    public static final String MEDIAPROPS = "media_item_properties";
	    public static final String MEDIAITEMSASSOC = "media_associations";
    }

	/**
	 * The constant SUBTITILE holds the column string "subtitle"; queries rely on the value, not
	 * the constant's spelling.
	 */
	public static interface Message {
		public static final String ID="id";
		public static final String TITLE="title";
		public static final String SUBTITILE="subtitle";
		public static final String BODY="body";
		public static final String DELIVERY_TIME="delivery_time";
		public static final String SEQUENCE="sequence";
		public static final String ACTION_ID="action_id";
		public static final String ACTION="action";
		public static final String LINK_URI="link_uri";
		public static final String LINK_TYPE="link_type";
		public static final String ACTION_BUTTON_TEXT="action_button_text";
		public static final String IS_NEW="is_new";
	}

	/**
	 * Join columns pairing a message id with an attachment id, with a SEQUENCE column of their
	 * own.
	 */
	public static interface MessageToAttachment {
		public static final String MESSAGE_ID="message_id";
		public static final String ATTACHMENT_ID="attachment_id";
		public static final String SEQUENCE="sequence";
	}

	public static interface Attachment {
		public static final String ID="id";
		public static final String URI="uri";
		public static final String TYPE="type";
		public static final String NAME="name";
	}

	public static interface Playlists {
    	public static final String NAME = "name";
    	public static final String ID = "id";
		public static final String VERSION = "version";
		/**
		 * TRACK_LIST is the column "tracklist", with no underscore.
		 */
		public static final String TRACK_LIST = "tracklist";
		public static final String STATUS = "status";
    }

    /**
     * The kind column here is plain "kind", unlike the "media_kind" used by MediaItems and its
     * association, role and property tables.
     */
    public static interface MediaGenres {
        public static final String KIND = "kind";
        public static final String GENRE_ID = "genre_id";
        public static final String MEDIA_ID = "media_id";
    }

    public static interface Genres {
        public static final String KIND = "kind";
        public static final String NAME = "name";
        /**
         * ID here is the column "genre_id", not "id" as in most other tables, so it matches
         * MediaGenres.GENRE_ID by name.
         */
        public static final String ID = "genre_id";
    }

	public static interface Artists {
		public static final String NAME = "name";

		/** Unique record id. */
		public static final String ID = "id";
	}

	public static interface Albums {
	    public static final String NAME = "name";
	    public static final String ARTIST_ID = "artist_id";
	    public static final String LABEL = "label";
	    /** Unique record id. */
	    public static final String ID = "id";
	    /**
	     * Albums.TYPE is "album_type" while Tracks.TYPE is "track_type", so the two type columns
	     * have distinct names.
	     */
	    public final static String TYPE="album_type";
	    public final static String SEEN = "seen";
	    public final static String INSERT_DATE = "insert_date";
	    public final static String SEQUENCE = "sequence";
	}

	public static interface Tracks {
        /** Unique record id. */
        public static final String ID = "id";
        public static final String DELIVERY_ID = "delivery_id";
        public static final String OLD_ID = "old_id";
		public final static String NAME = "name";
        public static final String ARTIST_ID = "artist_id";
		/** Track duration */
		public static final String DURATION = "duration";
		/** The last time this track was played */
		public static final String LAST_PLAYED = "last_played";
		public static final String TYPE = "track_type";
		public static final String IS_ENCRYPTED = "is_encrypted";
		public static final String LIMIT_DURATION = "limit_duration";
		public static final String DO_NOT_CACHE = "do_not_cache";
		/**
		 * Besides ID, tracks carry separate DELIVERY_ID and OLD_ID columns, and TYPE,
		 * LIMIT_DURATION, DO_NOT_CACHE and TRACK_STATE columns.
		 */
		public static final String TRACK_STATE = "track_state";
	}

	public static interface TrackPlaylists {
        public static final String KIND = "kind";
        public static final String MEDIA_ID = "media_id";
        public static final String PLAYLIST_ID = "playlist_id";
	    /**
	     * INDEX is the column "position", so hand-written SQL must say "position", not "index";
	     * KIND is again plain "kind".
	     */
	    public static final String INDEX = "position";
	}

    /** Defines contract for Track and its Album data */
	public static interface TracksAlbums {

        /**
         * Track-to-album link rows are keyed by track_id and album_id, with per-link track and
         * disc numbers, a priority and a show_artist column.
         */
        public static final String TRACK_ID = "track_id";
        public static final String ALBUM_ID = "album_id";
        public static final String TRACK_NUMBER = "track_number";
        public static final String DISC_NUMBER = "disc_number";
        public final static String PRIORITY="priority";
	    public final static String SHOW_ARTIST = "show_artist";
	}

	public static interface DownloadQueue {

		public static final String ID = "id";
		public static final String TIMESTAMP = "timestamp";
		public static final String KIND = "kind";
		public static final String EXTRA = "extra";
		/**
		 * Queue rows hold a KIND, an EXTRA value and a retry counter column next to their
		 * timestamp.
		 */
		public static final String NUMOFRETRIES = "num_of_retries";
	}

	public interface LocalMetas {

		public static final String ID = "id";
		public static final String EXTERNAL_ID = "external_id";
		public static final String COMPLETE = "complete";
		public static final String NEED_UPLOAD = "need_upload";
		public static final String ID3_ALBUM = "id3_album";
		public static final String ID3_TITLE = "id3_title";
		public static final String ID3_ARTIST = "id3_artist";
		public static final String ID3_TRACK_NUMBER = "id3_track_number";
		public static final String UPLOAD_STATUS = "upload_status";
		public static final String UPLOAD_ERROR = "upload_error";
		public static final String REGISTERED = "registered";
		public static final String PATH = "path";
		public static final String MD5 = "md5";
		/**
		 * The ID3 columns sit next to file PATH and MD5 columns and the upload status and error
		 * columns.
		 */
		public static final String THIRD_PARTY_SCORE = "third_party_score";
	}

	public static interface MediaItems {

		public static final String ID = "id";
		public static final String KIND = "media_kind";
		public static final String RELEASE_DATE = "release_date";
		public static final String TITLE = "title";
		public static final String SUBTITLE = "sub_title";
		/**
		 * The kind column is "media_kind", and DURATION is the column "length_sec", not "duration"
		 * as in Tracks.
		 */
		public static final String DURATION = "length_sec";

	}

	public interface MediaPeople {

		public static final String ID = "id";
		public static final String NAME = "name";
	}

	public interface MediaEntities {

		public static final String ID = "id";
		public static final String TYPE = "type";
		public static final String NAME = "name";
	}

	/**
	 * Links a media item, given by the media_kind and media_id pair, to a media entity by
	 * entity_id.
	 */
	public interface MediaEntitiesAssoc {

		public static final String KIND = "media_kind";
		public static final String MEDIA_ID = "media_id";
		public static final String ENTITY_ID = "entity_id";
	}

	/**
	 * Links a person by people_id to a media item, given by media_kind and media_id, with a role
	 * value.
	 */
	public interface MediaPeopleRoles {
		public static final String PEOPLE_ID = "people_id";
		public static final String KIND = "media_kind";
		public static final String MEDIA_ID = "media_id";
		public static final String ROLE = "role";
	}

	/**
	 * Name and value properties of a media item; NAME_HASH is a column of its own next to NAME.
	 */
	public interface MediaProperties {
		public static final String KIND = "media_kind";
		public static final String MEDIA_ID = "media_id";
		public static final String NAME_HASH = "prop_name_hash";
		public static final String NAME = "prop_name";
		public static final String VALUE = "prop_value";
	}

	/**
	 * Relates two media items, each given by its own kind and id column pair, plus an association
	 * column.
	 */
	public interface MediaItemsAssociation {

		public static final String ASSOC = "association";
		public static final String KIND_1 = "media_kind_1";
		public static final String MEDIA_ID_1 = "media_id_1";
		public static final String KIND_2 = "media_kind_2";
		public static final String MEDIA_ID_2 = "media_id_2";
	}

	public static List<String> getTableList(){
	    // Arrays.asList returns a fixed-size view backed by TableList: add and remove throw
	    // UnsupportedOperationException, and set writes into the shared array that every later
	    // caller sees.
	    return  Arrays.asList(TableList);
    }

    /**
     * Compares the exact, case-sensitive name with each constant in turn and returns a new
     * instance on every call. Null or "" throws IllegalArgumentException; a name with no branch,
     * such as Tables.MESSAGE or "Tracks", returns null.
     */
    public static Itemable getItemableByTableName(String tableName) throws IllegalArgumentException {

        if(tableName == null || tableName.length() == 0) {
            throw new IllegalArgumentException("Argument is empty or null");
        }

        // DownloadQueue and MediaPeople below are written fully qualified because this class's
        // nested interfaces with the same simple names would otherwise shadow the DAO imports.
        if(tableName.equals(Tables.TRACKS))
            return new Track();
        else if(tableName.equals(Tables.ALBUMS))
            return new Album();
        else if(tableName.equals(Tables.ARTISTS))
            return new Artist();
        else if(tableName.equals(Tables.GENRES))
            return new Genre();
        else if(tableName.equals(Tables.MEDIA_GENRES))
            return new MediaGenre();
        else if(tableName.equals(Tables.PLAYLISTS))
            return new Playlist();
        else if(tableName.equals(Tables.TRACKSALBUMS))
            return new TrackToAlbum();
        else if(tableName.equals(Tables.LOCALMETA))
            return new LocalMeta();
        else if(tableName.equals(Tables.TRACKPLAYLISTS))
            return new TracksToPlaylist();
        else if(tableName.equals(Tables.DOWNLOADQUEUE))
            return new com.elveto.playanywhere_backend_v3.dao.DownloadQueue();
        else if(tableName.equals(Tables.MEDIAITEMS))
            return new MediaItem();
        else if(tableName.equals(Tables.MEDIAENTITIES))
            return new MediaEntity();
        else if(tableName.equals(Tables.MEDIAPEOPLE))
            return new com.elveto.playanywhere_backend_v3.dao.MediaPeople();
        else if(tableName.equals(Tables.MEDIAPEOPLEROLES))
            return new MediaPeopleRole();
        else if(tableName.equals(Tables.MEDIAENTITIESASSOC))
            return new MediaEntityAssociation();
        else if(tableName.equals(Tables.MEDIAPROPS))
            return new MediaProperty();
        else if(tableName.equals(Tables.MEDIAITEMSASSOC))
            return new MediaItemAssociation();

        // Callers must handle null here; every name from getTableList has a branch above, so only
        // names outside that list reach this line.
        return null;
    }

    /**
     * The order in which getTableList returns the tables; all 17 have a branch in
     * getItemableByTableName. As a static field, it is initialized when the class loads, before
     * either method can run, even though it is declared after them.
     */
    private static final String TableList[] = {Tables.TRACKS, Tables.ALBUMS, Tables.TRACKSALBUMS, Tables.ARTISTS,
            Tables.GENRES, Tables.MEDIA_GENRES, Tables.PLAYLISTS, Tables.LOCALMETA, Tables.TRACKPLAYLISTS,
            Tables.DOWNLOADQUEUE, Tables.MEDIAITEMS, Tables.MEDIAENTITIES, Tables.MEDIAPEOPLE,
            Tables.MEDIAPEOPLEROLES, Tables.MEDIAENTITIESASSOC, Tables.MEDIAPROPS, Tables.MEDIAITEMSASSOC};

}
