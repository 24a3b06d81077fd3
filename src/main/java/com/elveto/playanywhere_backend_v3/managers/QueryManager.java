/*
 * Builds SQL condition, ordering, key-column and limit fragments for albums, tracks, artists,
 * genres, playlists, media items and messages, and hands them to DatabaseManager's joinQuery,
 * joinQueryCount or query, returning lists of Itemable rows, single rows or counts. A lazily
 * created singleton holds the DatabaseManager, and getInstance needs Configuration.GLOBALCONTEXT
 * set first or initialization throws. Most library queries AND in DISPLAY_TRACK_QUERY, and paged
 * overloads turn start and count into a limit string through intToStringLimit, with the short
 * overloads passing -1 so no limit string is built. Static helpers compare Itemables by primary id
 * and table name, and startFetchingUtility runs a caller's fetch on an AsyncTask, cancelling any
 * earlier unfinished run.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.util.Log;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.dao.Album;
import com.elveto.playanywhere_backend_v3.dao.AlbumDisplay;
import com.elveto.playanywhere_backend_v3.dao.Artist;
import com.elveto.playanywhere_backend_v3.dao.ArtistDisplay;
import com.elveto.playanywhere_backend_v3.dao.Attachment;
import com.elveto.playanywhere_backend_v3.dao.DownloadQueue;
import com.elveto.playanywhere_backend_v3.dao.Genre;
import com.elveto.playanywhere_backend_v3.dao.GenreDisplay;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.LocalMeta;
import com.elveto.playanywhere_backend_v3.dao.MediaGenre;
import com.elveto.playanywhere_backend_v3.dao.MediaItem;
import com.elveto.playanywhere_backend_v3.dao.MediaItemAssociation;
import com.elveto.playanywhere_backend_v3.dao.MediaItemDisplay;
import com.elveto.playanywhere_backend_v3.dao.MediaPeople;
import com.elveto.playanywhere_backend_v3.dao.MediaPeopleRole;
import com.elveto.playanywhere_backend_v3.dao.MediaProperty;
import com.elveto.playanywhere_backend_v3.dao.Message;
import com.elveto.playanywhere_backend_v3.dao.MessageToAttachment;
import com.elveto.playanywhere_backend_v3.dao.Playlist;
import com.elveto.playanywhere_backend_v3.dao.PlaylistDisplay;
import com.elveto.playanywhere_backend_v3.dao.Track;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.dao.TrackToAlbum;
import com.elveto.playanywhere_backend_v3.dao.TracksToPlaylist;

import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings("unchecked")
public class QueryManager {

    /**
     * Two-step contract for startFetchingUtility: fetchItems is called from doInBackground on the
     * AsyncTask worker thread, and its returned list is handed to postItems from onPostExecute,
     * which AsyncTask runs on the main thread.
     */
    public static interface InventoryFetchingCallable {

        public ArrayList<Itemable> fetchItems();

        public void postItems(ArrayList<Itemable> items);

    }

    private static final String TAG = "QueryManager";

    /**
     * Volatile so that the double-checked locking in getInstance never lets another thread see the
     * reference before the object is fully built.
     */
    private static volatile QueryManager mInstance = null;

    /**
     * Assigned once in initialize; every query method in this class goes through it.
     */
    private DatabaseManager mDatabaseManager;

    // Skips tracks in state 3 unless a local file is present
    private static final String DISPLAY_TRACK_QUERY = "(tracks.track_state != 3 OR local_meta.path NOT NULL)";

    /**
     * The task most recently started by startFetchingUtility; only replaced while holding this
     * instance's lock.
     */
    private InventoryFetchingUtility inventoryFetchingUtility = null;

    /**
     * The instance is built and initialized in a local variable and only then published, so a
     * concurrent caller never gets an object whose mDatabaseManager is still null. If initialize
     * throws, mInstance stays null and the next call tries again.
     */
    public static QueryManager getInstance() {
        if (mInstance == null) {
            synchronized (QueryManager.class) {
                if (mInstance == null) {
                    QueryManager instance = new QueryManager();
                    instance.initialize();
                    mInstance = instance;
                }
            }
        }
        return mInstance;
    }

    private QueryManager() {
    }

    /**
     * Precondition: Configuration.GLOBALCONTEXT must already be set, otherwise
     * IllegalStateException is thrown and no instance is published.
     */
    private void initialize() {
        Log.i(TAG, "initialize");
        if (Configuration.GLOBALCONTEXT == null)
            throw new IllegalStateException();
        mDatabaseManager = DatabaseManager.getInstance();
    }

    /**
     * Albums that hold at least one displayable track of the given playlist; a null item returns
     * null. Album, TrackToAlbum, Track, LocalMeta and TracksToPlaylist are joined, results sorted
     * by album name, and track_albums.album_id is passed as the key column so each album is
     * reported once per id rather than once per track.
     */
    public ArrayList<Itemable> getListOfAlbumsByPlaylist(Itemable item, int start, int count) {
        if (item == null)
            return null;
        Itemable[] items = new Itemable[]{new Album(), new TrackToAlbum(), new Track(),
                new LocalMeta(), new TracksToPlaylist()};
        return mDatabaseManager.joinQuery(true,items,
                "(track_playlists.playlist_id  = " + item.getPrimaryId()+") AND ("+
                        DISPLAY_TRACK_QUERY + ")","albums.name","track_albums.album_id", intToStringLimit(start, count));

    }

    public ArrayList<Itemable> getListOfAlbumsByPlaylist(Itemable item) {
        return getListOfAlbumsByPlaylist(item, -1, -1);
    }

    /**
     * ids is a comma-separated id list pasted into the IN clause as is, so "4,9" yields
     * tracks.artist_id IN (4,9). Null or empty ids returns null before any query runs.
     */
    public ArrayList<Itemable> getListOfAlbumsDisplayByArtists(String ids,int start,int count){

        if(ids == null || ids.length() == 0){

            return null;

        }

        Itemable[] itemables = new Itemable[]{new AlbumDisplay(),new TrackToAlbum(),new Track(),new LocalMeta(),new DownloadQueue(),new Artist()};

        return mDatabaseManager.joinQuery(true,itemables,"tracks.artist_id IN (" + ids + ") AND (" + DISPLAY_TRACK_QUERY + ")", "albums.name", "track_albums.album_id",intToStringLimit(start,count));

    }

    public ArrayList<Itemable> getListOfAlbumsDisplayByArtists(String ids){

        return getListOfAlbumsDisplayByArtists(ids,-1,-1);

    }

    public ArrayList<Itemable> getListOfAlbumsDisplayByArtistsName(String name,int start,int count){

        if(name == null || name.length() == 0){

            return null;

        }

        // sqlEscapeString wraps the value in single quotes and doubles inner quotes, so the result
        // is a complete SQL literal: O'Neil becomes 'O''Neil'. It must run before concatenation
        // because the condition below adds no quotes of its own.
        name = DatabaseUtils.sqlEscapeString(name);

        Itemable[] itemables = new Itemable[]{new AlbumDisplay(),new TrackToAlbum(),new Track(),new Artist(),new LocalMeta(),new DownloadQueue()};

        // Matches by artist name rather than id, so every artist row sharing that exact name
        // contributes albums.
        return mDatabaseManager.joinQuery(true,itemables,"artists.name = " + name + "  AND (" + DISPLAY_TRACK_QUERY + ")","albums.name" , "track_albums.album_id",intToStringLimit(start,count));

    }

    public ArrayList<Itemable> getListOfAlbumsDisplayByArtistsName(String name){

        return getListOfAlbumsDisplayByArtistsName(name,-1,-1);

    }

    public ArrayList<Itemable> getListOfTracksDisplayByAlbum(Itemable itemable, int start, int count) {


        // Only Album instances are accepted; any other Itemable returns null even if it carries a
        // valid id.
        if (itemable == null || !(itemable instanceof Album))
            return null;

        Itemable[] cp = new Itemable[]{new TrackDisplay(),new Artist(), new TrackToAlbum(), new Album(), new LocalMeta(),new DownloadQueue()};

        // DISPLAY_TRACK_QUERY carries its own parentheses, so AND binds correctly without
        // wrapping: album 12 gives "album_id = 12 AND (tracks.track_state != 3 OR local_meta.path
        // NOT NULL)". Sorted by track number, then disc number.
        return  mDatabaseManager.joinQuery(true,cp, "album_id = " + itemable.getPrimaryId() + " AND " + DISPLAY_TRACK_QUERY , "track_number , disc_number", intToStringLimit(start, count));
    }


    public ArrayList<Itemable> getListOfTracksDisplayByAlbum(Itemable itemable) {
        return getListOfTracksDisplayByAlbum(itemable, -1, -1);
    }

    public ArrayList<Itemable> getListOfTracksDisplayByAlbumID(long id){
                return getListOfTracksDisplayByAlbumID(id,-1,-1);
    }

    /**
     * Same query as the Itemable version but takes the raw album id, so no type or null check
     * applies.
     */
    public ArrayList<Itemable> getListOfTracksDisplayByAlbumID(long id,int start,int count){

        Itemable[] cp = new Itemable[]{new TrackDisplay(),new Artist(), new TrackToAlbum(), new Album(), new LocalMeta(),new DownloadQueue()};

        return  mDatabaseManager.joinQuery(true,cp,"album_id = " + id + " AND " + DISPLAY_TRACK_QUERY, "track_number , disc_number", intToStringLimit(start,count));

    }

    /**
     * Genre membership comes from the MediaGenre join on genre_id; tracks are sorted by track
     * name.
     */
    public ArrayList<Itemable> getListOfTracksDisplayByGenre(Itemable itemable, int start, int count) {
        if (itemable == null || !(itemable instanceof Genre))
            return null;

        long itemableId = itemable.getPrimaryId();

        Itemable []itemables = new Itemable[]{new TrackDisplay(),new Artist(),new TrackToAlbum(),new Album(),new LocalMeta(),new MediaGenre(),new DownloadQueue()};

        return mDatabaseManager.joinQuery(true,itemables,"genre_id = " + itemableId + " AND " + DISPLAY_TRACK_QUERY ,"tracks.name",intToStringLimit(start,count));

    }

    public ArrayList<Itemable> getListOfTracksDisplayByGenre(Itemable itemable) {
        return getListOfTracksDisplayByGenre(itemable, -1, -1);
    }

    public ArrayList<Itemable> getListOfTracksDisplayByArtist(Itemable itemable, int start, int count) {
        // The artist needs a non-empty name because matching is done on artists.name, not on the
        // artist id.
        if (itemable == null || !(itemable instanceof Artist) || itemable.getName() == null || itemable.getName().length() == 0)
            return null;


        String name = DatabaseUtils.sqlEscapeString(itemable.getName());

        Itemable[] cp = new Itemable[]{new TrackDisplay(),new Artist(), new TrackToAlbum(), new Album(), new LocalMeta(),new DownloadQueue()};

        return mDatabaseManager.joinQuery(true,cp, "artists.name = " + name + " AND " + DISPLAY_TRACK_QUERY , "albums.name , track_albums.track_number", intToStringLimit(start, count));

    }

    public ArrayList<Itemable> getListOfTracksDisplayByArtist(Itemable itemable) {
        return getListOfTracksDisplayByArtist(itemable, -1, -1);
    }

    /**
     * Both conditions must hold: the track belongs to the album id and its artist has the escaped
     * name.
     */
    public ArrayList<Itemable> getListOfTracksDisplayByArtistAndAlbum(Itemable artist, Itemable album, int start, int count) {
        if (artist == null || !(artist instanceof Artist) || album == null || !(album instanceof Album) || artist.getName() == null || artist.getName().length() == 0)
            return null;

        String name = DatabaseUtils.sqlEscapeString(artist.getName());

        Itemable[] cp = new Itemable[]{new TrackDisplay(),new Artist(), new TrackToAlbum(), new Album(), new LocalMeta(),new DownloadQueue()};

        return mDatabaseManager.joinQuery(true,cp, "album_id = " + album.getPrimaryId() + " AND artists.name = " + name + " AND " + DISPLAY_TRACK_QUERY, "track_number , disc_number", intToStringLimit(start, count));

    }

    public ArrayList<Itemable> getListOfTracksDisplayByArtistAndAlbum(Itemable artist, Itemable album) {
        return getListOfTracksDisplayByArtistAndAlbum(artist, album, -1, -1);
    }

    /**
     * COLLATE NOCASE makes SQLite sort album names without regard to letter case.
     */
    public ArrayList<Itemable> getListOfAlbumsDisplay(int start,int count){

       Itemable[] cp = new Itemable[]{new AlbumDisplay(), new TrackToAlbum(),new Track(),new LocalMeta(),new DownloadQueue(), new Artist()};

       return mDatabaseManager.joinQuery(true,cp, DISPLAY_TRACK_QUERY,"albums.name COLLATE NOCASE ASC", "track_albums.album_id", intToStringLimit(start,count));

    }

    /**
     * Count companion of getListOfAlbumsDisplay, using the same tables, filter and album_id key,
     * so it can give the total for paging through that list.
     */
    public int getCountOfAlbumsDisplay(){

        Itemable[] cp = new Itemable[]{new AlbumDisplay(), new TrackToAlbum(),new Track(),new LocalMeta(),new DownloadQueue(), new Artist()};

        return mDatabaseManager.joinQueryCount(true,cp, DISPLAY_TRACK_QUERY, "track_albums.album_id");

    }

    public ArrayList<Itemable> getListOfAlbumsDisplay(){

        return getListOfAlbumsDisplay(-1,-1);

    }

    /**
     * Adds albums.id to the display filter and returns the first row, or null when nothing
     * matches, including an album whose tracks are all excluded by DISPLAY_TRACK_QUERY.
     */
    public Itemable getAlbumDisplay(long id){
        Itemable[] cp = new Itemable[]{new AlbumDisplay(), new TrackToAlbum(),new Track(),new LocalMeta(),new DownloadQueue(), new Artist()};

        ArrayList<Itemable> cs = mDatabaseManager.joinQuery(true,cp, DISPLAY_TRACK_QUERY +" AND albums.id="+id, "albums.name COLLATE NOCASE ASC", "track_albums.album_id",intToStringLimit(-1,-1));

        if(cs!=null&&!cs.isEmpty()){

            return cs.get(0);

        }else{

            return  null;

        }

    }

    /**
     * The loop ORs one equality per state: {1, 2} gives "(tracks.track_state = 1 OR
     * tracks.track_state = 2 ) AND " followed by DISPLAY_TRACK_QUERY. The trailing AND is needed
     * because the display filter is always appended. A null or empty array leaves the prefix
     * empty, so only the display filter applies.
     */
    public ArrayList<Itemable> getListOfTracksDisplay(int[] trackStates, int start, int count) {

        String statesCondition = "";

        if (trackStates != null && trackStates.length > 0) {

            statesCondition += "(";

            for (int i = 0; i < trackStates.length; i++) {

                statesCondition += "tracks.track_state = " + trackStates[i];

                if (i != trackStates.length - 1) {

                    statesCondition += " OR ";

                }

            }

            statesCondition += " ) AND ";

        }

        Itemable[] cs = new Itemable[]{new TrackDisplay(),new Artist(), new TrackToAlbum(), new Album(), new LocalMeta(),new DownloadQueue()};

        return mDatabaseManager.joinQuery(true,cs,statesCondition + DISPLAY_TRACK_QUERY,"tracks.name",intToStringLimit(start,count));
    }

    /**
     * Builds the same state prefix as getListOfTracksDisplay and counts over the same tables,
     * without a key column.
     */
    public int getNumberOfTracksDisplay(int[] trackStates) {

        String statesCondition = "";

        if (trackStates != null && trackStates.length > 0) {

            statesCondition += "(";

            for (int i = 0; i < trackStates.length; i++) {

                statesCondition += "tracks.track_state = " + trackStates[i];

                if (i != trackStates.length - 1) {

                    statesCondition += " OR ";

                }

            }

            statesCondition += " ) AND ";

        }

        Itemable[] cs = new Itemable[]{new TrackDisplay(),new Artist(), new TrackToAlbum(), new Album(), new LocalMeta(),new DownloadQueue()};

        return  mDatabaseManager.joinQueryCount(true,cs, statesCondition + DISPLAY_TRACK_QUERY);

    }

    /**
     * Sorted by artist name, album name, disc and track number, with tracks.id as the key column
     * so each track is reported once. skip and size go through intToStringLimit like start and
     * count elsewhere.
     */
    public ArrayList<Itemable> getListOfTracksDisplayByOrderArtistAlbums(int[] trackStates, int skip, int size) {

        String statesCondition = "";

        if (trackStates != null && trackStates.length > 0) {

            statesCondition += "(";

            for (int i = 0; i < trackStates.length; i++) {

                statesCondition += "tracks.track_state = " + trackStates[i];

                if (i != trackStates.length - 1) {

                    statesCondition += " OR ";

                }

            }

            statesCondition += " ) AND ";

        }

        Itemable[] cs = new Itemable[]{new TrackDisplay(),new Artist(), new TrackToAlbum(), new Album(), new LocalMeta(),new DownloadQueue()};

        return  mDatabaseManager.joinQuery(true, cs, statesCondition + DISPLAY_TRACK_QUERY , "artists.name,albums.name,track_albums.disc_number,track_albums.track_number" ,"tracks.id",
                intToStringLimit(skip,size));

    }

    /**
     * Each id adds an OR term. A null or empty array adds no id filter at all, so every
     * displayable track is returned instead of none.
     */
    public ArrayList<Itemable> getTracksDisplayByIds(long[] ids){

        String condition = "";

        if(ids != null && ids.length > 0){

            condition += "(";

            for(int i = 0; i < ids.length;i++){

                condition += "tracks.id = " + ids[i];

                if(i != ids.length - 1){

                    condition += " OR ";

                }

            }

            condition += " ) AND ";

        }

        Itemable[] cs = new Itemable[]{new TrackDisplay(),new Artist(), new TrackToAlbum(), new Album(), new LocalMeta(),new DownloadQueue()};

        return  mDatabaseManager.joinQuery(true, cs, condition + DISPLAY_TRACK_QUERY, "tracks.name",
                intToStringLimit(-1,-1));


    }

    /**
     * Same OR-chain pattern on genres.genre_id; an empty or null array removes the id filter and
     * returns all displayable genres.
     */
    public ArrayList<Itemable> getGenreDisplayByIds(long[] ids){

        String condition = "";

        if(ids != null && ids.length > 0){

            condition += "(";

            for(int i = 0; i < ids.length;i++){

                condition += "genres.genre_id = " + ids[i];

                if(i != ids.length - 1){

                    condition += " OR ";

                }

            }

            condition += " ) AND ";

        }

        Itemable[] cs = new Itemable[]{new GenreDisplay(), new MediaGenre(),new Track(),new LocalMeta(),new TrackToAlbum()};

        return  mDatabaseManager.joinQuery(true, cs, condition + DISPLAY_TRACK_QUERY, "genres.name",
                intToStringLimit(-1,-1));


    }

    /**
     * Same OR-chain pattern on artists.id, with the same all-rows result for a null or empty
     * array.
     */
    public ArrayList<Itemable> getArtistDisplayByIds(long[] ids){

        String condition = "";

        if(ids != null && ids.length > 0){

            condition += "(";

            for(int i = 0; i < ids.length;i++){

                condition += "artists.id = " + ids[i];

                if(i != ids.length - 1){

                    condition += " OR ";

                }

            }

            condition += " ) AND ";

        }

        Itemable[] cs = new Itemable[]{new ArtistDisplay(), new Track(),new LocalMeta(),new TrackToAlbum()};

        return  mDatabaseManager.joinQuery(true, cs, condition + DISPLAY_TRACK_QUERY, "artists.name",
                intToStringLimit(-1,-1));


    }


    /**
     * OR chain on albums.id; unlike getListOfAlbumsDisplay no key column is passed here.
     */
    public ArrayList<Itemable> getAlbumsDisplayByIds(long[] ids){

        String condition = "";

        if(ids != null && ids.length > 0){

            condition += "(";

            for(int i = 0; i < ids.length;i++){

                condition += "albums.id = " + ids[i];

                if(i != ids.length - 1){

                    condition += " OR ";

                }

            }

            condition += " ) AND ";

        }

        Itemable[] cs = new Itemable[]{new AlbumDisplay(), new TrackToAlbum(),new Track(),new LocalMeta(),new DownloadQueue(), new Artist()};

        return mDatabaseManager.joinQuery(true,cs,condition + DISPLAY_TRACK_QUERY ,"albums.name", intToStringLimit(-1,-1));

    }

    /**
     * Playlists use their own filter instead of DISPLAY_TRACK_QUERY: playlist status must not be 3
     * or must be NULL, and the joined track either has no track_state value or passes the same
     * state-3 and local file rule as other tracks.
     */
    public ArrayList<Itemable> getPlaylistDisplayByIds(long[] ids){

        String condition = "";

        if(ids != null && ids.length > 0){

            condition += "(";

            for(int i = 0; i < ids.length;i++){

                condition += "playlists.id = " + ids[i];

                if(i != ids.length - 1){

                    condition += " OR ";

                }

            }

            condition += " ) AND ";

        }

        Itemable[] cs = new Itemable[]{new PlaylistDisplay(), new TracksToPlaylist(),new Track(), new LocalMeta(),new DownloadQueue()};

        return mDatabaseManager.joinQuery(true,cs,condition + "(playlists.status != 3 OR playlists.status IS NULL) AND ("+
                "tracks.track_state IS NULL OR (tracks.track_state != 3 OR local_meta.path NOT NULL))","playlists.name", intToStringLimit(-1,-1));

    }

    public ArrayList<Itemable> getListOfTracksDisplay(int start, int count) {

        return getListOfTracksDisplay(null,start,count);

    }

    public ArrayList<Itemable> getListOfTracksDisplay() {
        return getListOfTracksDisplay(null, -1, -1);
    }

    public ArrayList<Itemable> getTracksDisplayByOrderArtistAlbums(int[] trackStates) {
        return getListOfTracksDisplayByOrderArtistAlbums(trackStates, -1,-1);
    }

    /**
     * Start 0 and size 1 produce the limit "0 , 1", so the returned list holds at most the first
     * track in artist and album order.
     */
    public ArrayList<Itemable> getSingleTrackDisplayByOrderArtistAlbums(int[] trackStates) {
        return getListOfTracksDisplayByOrderArtistAlbums(trackStates, 0 , 1);
    }

    public ArrayList<Itemable> getListOfTracksDisplayByTrackState(int[] trackState) {
        return getListOfTracksDisplay(trackState, -1, -1);
    }

    public ArrayList<Itemable> getListOfTracksDisplayByTrackState(int[] trackState, int start, int count) {
        return getListOfTracksDisplay(trackState, start, count);
    }

    /**
     * genres.genre_id is the key column, so each genre appears once however many tracks it joins
     * to.
     */
    public ArrayList<Itemable> getListOfGenresDisplay(int start, int count){

        Itemable[] cs = new Itemable[]{new GenreDisplay(), new MediaGenre(),new Track(),new LocalMeta(),new TrackToAlbum()};

        return mDatabaseManager.joinQuery(true, cs, DISPLAY_TRACK_QUERY, "genres.name" ,"genres.genre_id",  intToStringLimit(start,count));

    }

    public int getNumberOfGenresDisplay(){

        Itemable[] cs = new Itemable[]{new GenreDisplay(), new MediaGenre(),new Track(),new LocalMeta(),new TrackToAlbum()};

        return  mDatabaseManager.joinQueryCount(true, cs, DISPLAY_TRACK_QUERY, "genres.genre_id");

    }

    public ArrayList<Itemable> getListOfGenresDisplay(){

        return getListOfGenresDisplay(-1,-1);

    }

    /**
     * artists.name is the key column, so artists sharing a name collapse into one row.
     */
    public ArrayList<Itemable> getListOfArtistDisplay(int start, int count){

        Itemable[] cs = new Itemable[]{new ArtistDisplay(), new Track(),new LocalMeta(),new TrackToAlbum()};

        return mDatabaseManager.joinQuery(true, cs, DISPLAY_TRACK_QUERY, "artists.name" , "artists.name" , intToStringLimit(start,count));

    }

    /**
     * Counts with the same artists.name key as getListOfArtistDisplay, so the two stay consistent
     * when paging.
     */
    public int getNumberOfArtistDisplay(){

        Itemable[] cs = new Itemable[]{new ArtistDisplay(), new Track(),new LocalMeta(),new TrackToAlbum()};

        return  mDatabaseManager.joinQueryCount(true, cs, DISPLAY_TRACK_QUERY, "artists.name");

    }

    public ArrayList<Itemable> getListOfArtistDisplay(){

        return getListOfArtistDisplay(-1,-1);

    }

    /**
     * Restricts artists to those with displayable tracks linked through media_genres to the
     * genre's primary id; genre must not be null because getPrimaryId is called on it.
     */
    public ArrayList<Itemable> getListOfArtistDisplayByGenre(Itemable genre, int start, int count){

        Itemable[] cs = new Itemable[]{new ArtistDisplay(), new Track(),new LocalMeta(),new TrackToAlbum(),new MediaGenre()};

        return  mDatabaseManager.joinQuery(true, cs,"media_genres.genre_id = "+genre.getPrimaryId()+" AND "+DISPLAY_TRACK_QUERY , "artists.name" , "artists.name" , intToStringLimit(start,count));

    }


    public ArrayList<Itemable> getListOfArtistDisplayByGenre(Itemable genre){

        return getListOfArtistDisplayByGenre(genre,-1,-1);

    }

    /**
     * Uses the playlist status and track filter described at getPlaylistDisplayByIds, keyed on
     * playlists.id so each playlist is listed once.
     */
    public ArrayList<Itemable> getListOfPlaylistDisplay(int start , int count){

        Itemable[] itemables = new Itemable[]{new PlaylistDisplay(),new TracksToPlaylist(),new Track(),new LocalMeta(),new DownloadQueue()};

        return mDatabaseManager.joinQuery(true,itemables,"(playlists.status != 3 OR playlists.status IS NULL) AND ("+
                "tracks.track_state IS NULL OR (tracks.track_state != 3 OR local_meta.path NOT NULL))","playlists.name","playlists.id", intToStringLimit(start,count));


    }

    /**
     * Same filter and playlists.id key as getListOfPlaylistDisplay, giving its total.
     */
    public int getNumberOfPlaylistDisplay(){

        Itemable[] itemables = new Itemable[]{new PlaylistDisplay(),new TracksToPlaylist(),new Track(),new LocalMeta(),new DownloadQueue()};

        return mDatabaseManager.joinQueryCount(true,itemables,"(playlists.status != 3 OR playlists.status IS NULL) AND ("+
                "tracks.track_state IS NULL OR (tracks.track_state != 3 OR local_meta.path NOT NULL))","playlists.id");

    }

    public ArrayList<Itemable> getListOfPlaylistDisplay(){
        return getListOfPlaylistDisplay(-1,-1);
    }

    /**
     * Returns the first matching row for the id, or null when the playlist is filtered out by
     * status or has no row passing the track rule.
     */
    public Itemable getPlaylistDisplay(long id){
        ArrayList<Itemable> itemables = mDatabaseManager.joinQuery(true,new Itemable[]{new PlaylistDisplay(),new TracksToPlaylist(),new Track(),new LocalMeta(),new DownloadQueue()},"playlists.id="+id+" AND (playlists.status != 3 OR playlists.status IS NULL) AND ("+
                "tracks.track_state IS NULL OR (tracks.track_state != 3 OR local_meta.path NOT NULL))" , "playlists.name" ,
                "playlists.id", intToStringLimit(-1,-1));

        if(itemables != null && !itemables.isEmpty()){

            return itemables.get(0);

        }

        return  null;

    }

    /**
     * Ordered by track_playlists.position, so tracks come back in playlist order. The first
     * joinQuery flag is false here while most other track queries pass true.
     */
    public ArrayList<Itemable> getListOfTracksDisplayByPlaylist(Itemable item, int start, int count){

        Itemable[] cs = new Itemable[]{new TrackDisplay(), new TracksToPlaylist(), new Artist(), new TrackToAlbum(), new Album(), new LocalMeta(),new DownloadQueue()};

        return mDatabaseManager.joinQuery(false,cs,"track_playlists.playlist_id = " + item.getPrimaryId()+" AND "+DISPLAY_TRACK_QUERY ,"track_playlists.position",intToStringLimit(start,count));

    }

    public ArrayList<Itemable> getListOfTracksDisplayByPlaylist(Itemable item){
        return getListOfTracksDisplayByPlaylist(item,-1,-1);
    }

    /**
     * Sorted by playlist name, then position inside each playlist, with tracks.id as the key
     * column; the state prefix is built the same way as in getListOfTracksDisplay.
     */
    public ArrayList<Itemable> getListTracksDisplayByOrderPlaylist( int[] trackStates, int skip, int size){

        String statesCondition = "";

        if (trackStates != null && trackStates.length > 0) {

            statesCondition += "(";

            for (int i = 0; i < trackStates.length; i++) {

                statesCondition += "tracks.track_state = " + trackStates[i];

                if (i != trackStates.length - 1) {

                    statesCondition += " OR ";

                }

            }

            statesCondition += " ) AND ";

        }

        Itemable[] cs = new Itemable[]{new TrackDisplay(), new TracksToPlaylist(), new Playlist(), new Artist(), new TrackToAlbum(), new Album(), new LocalMeta(),new DownloadQueue()};

        return mDatabaseManager.joinQuery(false, cs, statesCondition + DISPLAY_TRACK_QUERY , "playlists.name,track_playlists.position","tracks.id",
                intToStringLimit(skip,size));

    }

    public ArrayList<Itemable> getTracksDisplayByOrderPlaylist(int[] states){

        return getListTracksDisplayByOrderPlaylist(states, -1,-1);

    }

    /**
     * Offset 0 and size 1 give the limit "0 , 1", so at most one track from the playlist ordering
     * is returned.
     */
    public ArrayList<Itemable> getSingleTrackDisplayByOrderPlaylist(int[] states){

        return getListTracksDisplayByOrderPlaylist(states, 0, 1);

    }

    /**
     * Produces the limit text passed to DatabaseManager: (20, 10) gives "20 , 10". A negative
     * start or a size below 1 gives null, which is how the -1, -1 overloads pass no limit; note
     * (0, 0) also gives null rather than an empty page.
     */
    private String intToStringLimit(int start, int size) {
        if (start < 0 || size < 1) {
            return null;
        }
        return (start + " , " + size);
    }

    /**
     * Ids are compared only when both items are non-null; a null on either side makes the first
     * check true. Items with id 5 from tables "albums" and "tracks" then compare unequal, while id
     * 5 against an item with a null table name compares equal.
     */
    public static boolean compareItemables(Itemable i1, Itemable i2) {
        boolean result = (i1 == null && i2 == null) || i1 == null || i2 == null || i1.getPrimaryId() == i2.getPrimaryId();
        if (!result)
            return result;
        String type1 = i1 != null ? i1.getTableName() : null;
        String type2 = i2 != null ? i2.getTableName() : null;
        // Only two known, differing table names make the items unequal
        return type1 == null || type2 == null || type1.equals(type2);
    }

    /**
     * Both arguments must be Itemable, so a null or non-Itemable Parcelable always gives false
     * here, unlike the Itemable overload where a null counts as a match.
     */
    public static boolean compareItemables(Parcelable i1, Parcelable i2) {
        return i1 instanceof Itemable && i2 instanceof Itemable && compareItemables((Itemable) i1, (Itemable) i2);
    }

    /**
     * Linear scan using the Parcelable comparison, so non-Itemable elements never match. The
     * collection itself must not be null or the for-each loop throws NullPointerException.
     */
    public static boolean containsItemable(Collection<Parcelable> collection, Parcelable item) {
        for (Parcelable p : collection)
            if (compareItemables(p, item))
                return true;
        return false;
    }

    /**
     * Returns the position, in the collection's iteration order, of the first element that
     * compares equal, or -1 when none does.
     */
    public static int findItemable(Collection<Parcelable> collection, Parcelable item) {
        int i = 0;
        for (Parcelable p : collection)
            if (compareItemables(p, item))
                return i;
            else
                i++;
        return -1;
    }

    /**
     * Synchronized so two callers cannot interleave cancel and replace. An AsyncTask can only be
     * executed once, hence a new task each time. A task still running is cancelled with
     * interruption, and AsyncTask then calls onCancelled instead of onPostExecute, so its
     * callable's postItems is skipped.
     */
    public synchronized void startFetchingUtility(InventoryFetchingCallable callable) {
        if (inventoryFetchingUtility != null && inventoryFetchingUtility.getStatus() != AsyncTask.Status.FINISHED && !inventoryFetchingUtility.isCancelled())
            inventoryFetchingUtility.cancel(true);
        inventoryFetchingUtility = new InventoryFetchingUtility(callable);
        inventoryFetchingUtility.execute();
    }

    public ArrayList<Itemable> getListOfAlbumsDisplayByTypeOrderbySequence(int albumType) {
        return getListOfAlbumsDisplayByTypeOrderbySequence(albumType, -1, -1);
    }

    /**
     * page and perPage go straight into intToStringLimit as offset and row count, so page 2 with
     * perPage 10 yields "2 , 10", not the third block of ten. Albums are sorted by sequence,
     * highest first.
     */
    public ArrayList<Itemable> getListOfAlbumsDisplayByTypeOrderbySequence(int albumType, int page, int perPage) {

        Itemable[] itemables = new Itemable[]{new AlbumDisplay(), new TrackToAlbum(), new Track(), new LocalMeta(), new DownloadQueue(), new Artist()};

        return mDatabaseManager.joinQuery(true, itemables, "albums.album_type = " + albumType + " AND (" + DISPLAY_TRACK_QUERY + ")", "albums.sequence DESC", "track_albums.album_id", intToStringLimit(page, perPage));

    }

    /**
     * Tracks of albums of the given type, sorted by album sequence descending, then disc and track
     * number; column names are unqualified and resolved by the join.
     */
    public ArrayList<Itemable> getListOfTracksDisplayByAlbumTypeOrderbySequenceAndTrackNumber(int albumType, int page, int perPage) {
        Itemable[] itemables = new Itemable[]{new TrackDisplay(), new Artist(), new TrackToAlbum(), new Album(), new LocalMeta(), new DownloadQueue()};

        return mDatabaseManager.joinQuery(true, itemables, "album_type = " + albumType + " AND " + DISPLAY_TRACK_QUERY, "sequence DESC , disc_number , track_number", intToStringLimit(page, perPage));

    }

    public ArrayList<Itemable> getListOfTracksDisplayByAlbumTypeOrderbySequenceAndTrackNumber(int albumType) {
        return getListOfTracksDisplayByAlbumTypeOrderbySequenceAndTrackNumber(albumType, -1, -1);
    }

    /**
     * Single-table lookup on MediaItem by kind and id; returns the first row or null when the
     * query yields null or nothing.
     */
    public Itemable getMediaItemByIdAndKind(long id, long kindId) {

        ArrayList<Itemable> items = mDatabaseManager.query(new MediaItem(), "media_kind = " + kindId + " AND id = " + id, null, null);

        return items == null  ||  items.isEmpty()? null: items.get(0);

    }

    public ArrayList<Itemable> getListOfMediaItemsByKindOrderByReleaseDate(long kindId, int start, int count) {

        return mDatabaseManager.query(new MediaItem(), "media_kind = "+kindId, "release_date DESC ", intToStringLimit(start, count));

    }

    public ArrayList<Itemable> getListOfMediaItemsByKindOrderByReleaseDate(long kindId) {
        return getListOfMediaItemsByKindOrderByReleaseDate(kindId, -1, -1);
    }

    /**
     * Keeps only rows whose people role has the same media kind and the role 'primary_artist',
     * keyed on media_items.id so each media item appears once, newest release first.
     */
    public ArrayList<Itemable> getListOfMediaItemsDisplayByKindOrderByReleaseDate(long kindId, int start, int count) {

        Itemable[] itemables = new Itemable[]{new MediaItemDisplay(), new MediaPeopleRole(), new MediaPeople()};
        return mDatabaseManager.joinQuery(true, itemables, "media_items.media_kind = " + kindId + " AND media_items.media_kind=media_people_role.media_kind AND media_people_role.role='primary_artist'", "release_date DESC ", "media_items.id", intToStringLimit(start, count));
    }

    public ArrayList<Itemable> getListOfMediaItemsDisplayByKindOrderByReleaseDate(long kindId) {
        return getListOfMediaItemsDisplayByKindOrderByReleaseDate(kindId, -1, -1);
    }

    /**
     * The property name is escaped into a quoted literal and matched together with the item's kind
     * and id; the first row is returned, cast to MediaProperty, or null when none exists.
     */
    public MediaProperty getMediaPropertyOfMediaItemByName(MediaItem item, String name) {

        name = DatabaseUtils.sqlEscapeString(name);

        ArrayList<Itemable> items = mDatabaseManager.query(new MediaProperty(), "media_kind = " + item.getKindId() + " AND media_id = " + item.getPrimaryId() + " AND prop_name = " + name,
                null, null);

        return items == null || items.isEmpty() ? null : (MediaProperty) items.get(0);

    }

    /**
     * The item may sit on either side of an association, so both the _1 and _2 kind and id pairs
     * are tried; the first match with the escaped association name is returned, or null.
     */
    public MediaItemAssociation getMediaAssociationOfMediaItemByName(MediaItem item, String name) {

        name = DatabaseUtils.sqlEscapeString(name);

        ArrayList<Itemable> items = mDatabaseManager.query(new MediaItemAssociation(), "((media_kind_1 = " + item.getKindId() + " AND media_id_1 = " + item.getPrimaryId() + ") OR (media_kind_2 = " + item.getKindId() + " AND media_id_2 = " + item.getPrimaryId() + ")) AND association = " + name,
                null, null);

        return items == null || items.isEmpty() ? null : (MediaItemAssociation) items.get(0);
    }

    /**
     * No condition, so all messages are returned, highest sequence first, optionally limited.
     */
    public ArrayList<Itemable> getListOfMessageOrderbySequence(int start, int count) {
        return mDatabaseManager.query(new Message(), null, "sequence DESC ", intToStringLimit(start, count));
    }

    /**
     * Attachments linked to the message id through MessageToAttachment, with no ordering passed.
     */
    public ArrayList<Itemable> getListOfAttachmentByID(long id, int start, int count) {
        Itemable[] itemables = new Itemable[]{new Attachment(), new MessageToAttachment()};
        return mDatabaseManager.joinQuery(true, itemables, "message_id = " + id, null, intToStringLimit(start, count));
    }

    public ArrayList<Itemable> getListOfAttachmentByID(long id) {
        return getListOfAttachmentByID(id, -1, -1);
    }

    /**
     * The type text is escaped into a quoted literal before being ANDed with the message id.
     */
    public ArrayList<Itemable> getListOfAttachmentByIDAndType(long id, String type, int start, int count) {
        Itemable[] itemables = new Itemable[]{new Attachment(), new MessageToAttachment()};
        return mDatabaseManager.joinQuery(true, itemables, "message_id = " + id + " AND type = " + DatabaseUtils.sqlEscapeString(type), null, intToStringLimit(start, count));
    }

    public ArrayList<Itemable> getListOfAttachmentByIDAndType(long id, String type) {
        return getListOfAttachmentByIDAndType(id, type, -1, -1);
    }

    /**
     * Static nested task, so it holds no reference to QueryManager; it only carries the callable
     * between the worker and main threads.
     */
    private static class InventoryFetchingUtility extends AsyncTask<Void, ArrayList<Itemable>, ArrayList<Itemable>> {

        private InventoryFetchingCallable callable;

        public InventoryFetchingUtility(InventoryFetchingCallable callable) {

            this.callable = callable;

        }

        @Override
        protected ArrayList<Itemable> doInBackground(Void... voids) {
            // Runs on the AsyncTask worker thread, so fetchItems may do blocking database work.
            return callable.fetchItems();
        }

        @Override
        protected void onPostExecute(ArrayList<Itemable> result) {
            // Runs on the main thread only when the task was not cancelled; the result is passed
            // through unchanged, including a null from fetchItems.
            callable.postItems(result);
        }

    }

}
