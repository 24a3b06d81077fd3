/*
 * Keeps playlists in the local database and pushes their pending changes to a web service,
 * reporting progress as numbered handler messages. Each public edit posts a request message, runs
 * its database work on a serial database executor, then posts a success or failure message. That
 * work marks the playlist row with a status (1 created, 2 changed, 3 deleted), queues a server
 * sync on a second executor and queues a content provider notice on a third. syncPlaylist sends
 * the pending change and applies the server's answer: success sets the status back to 0, a created
 * playlist takes the server's id, and a deleted one is removed locally. flushPlaylists resends
 * every row whose status is not 0, and it runs whenever the connection handler hears that a
 * connection is present.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.util.Pair;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.Playlist;
import com.elveto.playanywhere_backend_v3.dao.PlaylistDisplay;
import com.elveto.playanywhere_backend_v3.dao.TracksToPlaylist;
import com.elveto.playanywhere_backend_v3.managers.comm.PlaylistCommunicationManager;
import com.elveto.playanywhere_backend_v3.util.SerialExecutor;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlaylistManager extends BaseManager { 

	private final static String TAG = "PlaylistManager";
	/**
	 * Gates the Log.i calls in syncPlaylist and in both handlers.
	 */
	private static final boolean D = true;
	
	/** singleton Instance */
	private static volatile PlaylistManager mInstance = null;
	
	/**
	 * Double-checked locking: the instance is fully initialized in a local variable before it is
	 * published to the volatile field, so other threads never see a half-built manager. The first
	 * call throws IllegalStateException if Configuration.GLOBALCONTEXT is still null.
	 */
	public static PlaylistManager getInstance() {
		
		if (mInstance ==  null) {
			
			synchronized (PlaylistManager.class) {
				
				if (mInstance == null) {
					PlaylistManager instance = new PlaylistManager();
					instance.initialize();
					mInstance = instance;
				}
			} // end synchronized
		}		
		return mInstance;		
	}
	
	/* ===========================================
	 *  INSTANCE VARIABLES
	 * =========================================== */
	private ContentProviderManager mContentProviderManager;
	private DatabaseManager mDatabaseManager;
	private QueryManager    mQueryManager;
	/**
	 * Receives every request and result message; their what values index MESSAGES.
	 */
	private PlaylistHandler mManagerHandler;
	/**
	 * Registered with ConnectivityControlManager so that a restored connection triggers
	 * flushPlaylists.
	 */
	private ConnectionHandler mConnectionHandler;
	/**
	 * Position i holds the pair whose code is i+1 (requests 1-6, results 7-18, rename 19-21),
	 * because PlaylistHandler looks entries up as MESSAGES[what-1]; reordering entries or adding a
	 * code without its slot breaks that lookup.
	 */
	public static final Pair<?,?>[] MESSAGES={	PlaylistRequests.ACTION_ADD,
												PlaylistRequests.ACTION_CHANGE,
												PlaylistRequests.ACTION_DELETE,
												PlaylistRequests.ACTION_CREATE,
												PlaylistRequests.ACTION_REMOVE,
												PlaylistRequests.ACTION_FLUSH,
												
												PlaylistMessages.ACTION_ADD_SUCCESSFUL,
												PlaylistMessages.ACTION_ADD_FAILED,
												PlaylistMessages.ACTION_CHANGE_SUCCESSFUL,
												PlaylistMessages.ACTION_CHANGE_FAILED,
												PlaylistMessages.ACTION_DELETE_SUCCESSFUL,
												PlaylistMessages.ACTION_DELETE_FAILED,
												PlaylistMessages.ACTION_CREATE_SUCCESSFUL,
												PlaylistMessages.ACTION_CREATE_FAILED,
												PlaylistMessages.ACTION_REMOVE_SUCCESSFUL,
												PlaylistMessages.ACTION_REMOVE_FAILED,
												PlaylistMessages.ACTION_FLUSH_START,
												PlaylistMessages.ACTION_FLUSH_DONE,
												PlaylistRequests.ACTION_RENAME,
												PlaylistMessages.ACTION_RENAME_SUCCESSFUL,
												PlaylistMessages.ACTION_RENAME_FAILED
										     };
	
	/**
	 * Takes the database edits started by the public API and by flushPlaylists; server calls and
	 * content provider notices have executors of their own below.
	 */
	private SerialExecutor mDatabaseExecutor = new SerialExecutor();
	private SerialExecutor mContentProviderExecutor = new SerialExecutor();
	/**
	 * Only wrappedSyncPlaylist and the flush-done marker queue work here.
	 */
	private SerialExecutor mServerRequestExecutor = new SerialExecutor();
	
    private static final int INDEX_OFFSET = 1;
	
	/* ===========================================
	 *  CONSTRUCTION METHODS (get, init)
	 * =========================================== */
	private void initialize() {
		Log.i(TAG, "initialize");
		// get components
		
		if (Configuration.GLOBALCONTEXT == null) {
			throw new IllegalStateException();
		} else {
			mContext			= Configuration.GLOBALCONTEXT;
		}
		
		mQueryManager 			= QueryManager.getInstance();
		mDatabaseManager        = DatabaseManager.getInstance();
		mContentProviderManager = ContentProviderManager.getInstance();
		// One background thread serves both handlers, so their handleMessage calls never run at
		// the same time.
		HandlerThread thread = new HandlerThread("PlaylistHandler",Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mManagerHandler = new PlaylistHandler(thread.getLooper()); 
		mConnectionHandler = new ConnectionHandler(thread.getLooper());
		ConnectivityControlManager.getInstance().addHandler(TAG, mConnectionHandler);
	}
	
	/* ===========================================
	 *  PUBLIC API METHODS
	 * =========================================== */
	
	
	public void createPlaylist(ArrayList<Itemable> list,String name) {
		// Falls back to the name-only overload when there are no tracks, so its messages are built
		// without a track count. The request message is posted before the database task is queued,
		// so it reaches the handler ahead of its result.
		if(list == null || list.isEmpty()){
			createPlaylist(name);
			return;
		}
		mManagerHandler.sendMessage(msgCreator(list.size(), name, PlaylistRequests.ACTION_CREATE));
		mDatabaseExecutor.execute(new Runnable(){
			@Override
			public void run() {
				if(createPlaylistInternal(list, name)){
					mManagerHandler.sendMessage(msgCreator(list.size(), name, PlaylistMessages.ACTION_CREATE_SUCCESSFUL));
				}
				else{
					mManagerHandler.sendMessage(msgCreator(list.size(), name, PlaylistMessages.ACTION_CREATE_FAILED));
				}
			}});
	}
	/**
	 * Creates an empty playlist; the outcome comes from createPlaylistInternal, which fails on an
	 * empty name or on a name already in use.
	 */
	public void createPlaylist(String name){
		mManagerHandler.sendMessage(msgCreator(name, PlaylistRequests.ACTION_CREATE));
		mDatabaseExecutor.execute(new Runnable(){
			@Override
			public void run() {
				if(createPlaylistInternal(null,name)){
					mManagerHandler.sendMessage(msgCreator(name, PlaylistMessages.ACTION_CREATE_SUCCESSFUL));
				}
				else{
					mManagerHandler.sendMessage(msgCreator(name, PlaylistMessages.ACTION_CREATE_FAILED));
				}
			}});
	}
	/**
	 * Replaces the playlist's whole track list with list. list.size() is read on the calling
	 * thread, so a null list throws here rather than reaching changePlaylistInternal.
	 */
	public void changePlaylist(final ArrayList<Itemable> list,final PlaylistDisplay playlist){
		mManagerHandler.sendMessage(msgCreator(list.size(), playlist, PlaylistRequests.ACTION_CHANGE));
		mDatabaseExecutor.execute(new Runnable(){
			@Override
			public void run() {
				if(changePlaylistInternal(list,playlist.getPrimaryId())){
					mManagerHandler.sendMessage(msgCreator(list.size(), playlist, PlaylistMessages.ACTION_CHANGE_SUCCESSFUL));
				}
				else{
					mManagerHandler.sendMessage(msgCreator(list.size(), playlist, PlaylistMessages.ACTION_CHANGE_FAILED));
				}
			}});
	}
	/**
	 * Posts RENAME messages, but because the validation flag is true here, a successful rename
	 * also posts ACTION_CHANGE_SUCCESSFUL from inside renamePlaylistInternal.
	 */
	public void renamePlaylist(final long id,final String name){
		mManagerHandler.sendMessage(msgCreator(name, PlaylistRequests.ACTION_RENAME));
		mDatabaseExecutor.execute(new Runnable(){
			@Override
			public void run() {
				if(renamePlaylistInternal(id, name,true)){
					mManagerHandler.sendMessage(msgCreator(name, PlaylistMessages.ACTION_RENAME_SUCCESSFUL));
				}
				else{
					mManagerHandler.sendMessage(msgCreator(name, PlaylistMessages.ACTION_RENAME_FAILED));
				}
			}});
	}
	/**
	 * Only marks the playlist as deleted; syncPlaylist drops the row itself later.
	 */
	public void deletePlaylist(final PlaylistDisplay playlist){
		mManagerHandler.sendMessage(msgCreator(playlist, PlaylistRequests.ACTION_DELETE));
		mDatabaseExecutor.execute(new Runnable(){
			@Override
			public void run() {
				if(deletePlaylistInternal(playlist.getPrimaryId())){
					mManagerHandler.sendMessage(msgCreator(playlist, PlaylistMessages.ACTION_DELETE_SUCCESSFUL));
				}
				else{
					mManagerHandler.sendMessage(msgCreator(playlist, PlaylistMessages.ACTION_DELETE_FAILED));
				}
			}});
	}
	/**
	 * Appends list after the playlist's current last track.
	 */
	public void addToPlaylist(final ArrayList<Itemable> list,final PlaylistDisplay playlist){
		mManagerHandler.sendMessage(msgCreator(list.size(), playlist, PlaylistRequests.ACTION_ADD));
		mDatabaseExecutor.execute(new Runnable(){
			@Override
			public void run() {
				if(addToPlaylistInternal(list,playlist.getPrimaryId())){
					mManagerHandler.sendMessage(msgCreator(list.size(), playlist, PlaylistMessages.ACTION_ADD_SUCCESSFUL));
				}
				else{
					mManagerHandler.sendMessage(msgCreator(list.size(), playlist, PlaylistMessages.ACTION_ADD_FAILED));
				}
			}});
	}
	/**
	 * Inserts list at offset, an index into the playlist's track positions.
	 */
	public void addToPlaylist(final ArrayList<Itemable> list,final PlaylistDisplay playlist,final int offset){
		mManagerHandler.sendMessage(msgCreator(list.size(), playlist, PlaylistRequests.ACTION_ADD));
		mDatabaseExecutor.execute(new Runnable(){
			@Override
			public void run() {
				if(addToPlaylistInternal(list,playlist.getPrimaryId(),offset)){
					mManagerHandler.sendMessage(msgCreator(list.size(), playlist, PlaylistMessages.ACTION_ADD_SUCCESSFUL));
				}
				else{
					mManagerHandler.sendMessage(msgCreator(list.size(), playlist, PlaylistMessages.ACTION_ADD_FAILED));
				}
			}});
	}
	/**
	 * Uses empty messages, so arg1 is 0 and obj is null for the remove request and for its result.
	 */
	public void removeFromPlaylist(final long playlistId,final int offset){
		mManagerHandler.sendEmptyMessage(PlaylistRequests.ACTION_REMOVE.first);
		mDatabaseExecutor.execute(new Runnable(){
			@Override
			public void run() {
				if(removeFromPlaylistInternal(playlistId,offset)){
					mManagerHandler.sendEmptyMessage(PlaylistMessages.ACTION_REMOVE_SUCCESSFUL.first);
				}
				else{
					mManagerHandler.sendEmptyMessage(PlaylistMessages.ACTION_REMOVE_FAILED.first);
				}
			}});
	}
	
	
	/**
	 * Every server sync goes through here, which keeps web calls on mServerRequestExecutor and off
	 * the database executor.
	 */
	private void wrappedSyncPlaylist(final Itemable playlist){
		mServerRequestExecutor.execute(new Runnable(){
			@Override
			public void run() {
				syncPlaylist(playlist);
			}});
	}
	
	private void syncPlaylist(Itemable playlist){
		// Re-reads the stored row so that the status reflects edits made after the sync was
		// queued; a missing row or status 0 means nothing is pending.
		final ArrayList<Itemable> list = mDatabaseManager.query(new Playlist(),"id = "+playlist.getPrimaryId(), null);
		if(list == null || list.isEmpty() || ((Playlist)list.get(0)).getStatus() == 0) return;
		
		int stat = ((Playlist)list.get(0)).getStatus();
		
		// Ids below 100000 are handled as never sent to the server: a pending change goes out as a
		// create (method 1), and a pending delete just drops the track links and the row without
		// any web call.
		if(playlist.getPrimaryId() < 100000L){
			if(stat == 2)
				stat = 1;
			else if(stat == 3){
				TracksToPlaylist removeAll=new TracksToPlaylist(-1L, playlist.getPrimaryId(), -1, -1);
				mDatabaseManager.delete(removeAll, 1);
				mDatabaseManager.delete(playlist);
				return;
			}
				
		}
		// Track ids are joined with a trailing space each, e.g. tracks 5 and 9 give "5 9 ", and no
		// tracks give an empty string.
		String tStrings=playlistStringifer(mQueryManager.getListOfTracksDisplayByPlaylist(playlist));
		// The status picks the web method through STRING_METHOD[stat]. Name and version come from
		// the object passed in, not from the re-read row.
		PlaylistCommunicationManager pcm = new PlaylistCommunicationManager(playlist.getPrimaryId(), playlist.getName(), tStrings,PlaylistCommunicationManager.STRING_METHOD[stat]);
		Map<Object,Object> jsonMap = pcm.webServiceCallExecution("Playlist.py", PlaylistCommunicationManager.STRING_METHOD[stat], "jsonrpc");
		// No answer leaves the status unchanged, so the next flush sends it again.
		if(jsonMap == null) return;
		// The answer's code entry picks the branch; its data entry is read only for a successful
		// create.
		int code=Integer.parseInt(jsonMap.get("code").toString());
		long newId;
		TracksToPlaylist trackLink;
		Playlist playlistRow;
		switch(code){
			case PlaylistCommunicationManager.INVALID_NAME_ERROR_CODE: // invalid chars in playlist name 
				switch(stat){
					case 2:
						if(D) Log.i(TAG, "Error in code - "+playlist.getName() + " has invalid char should be handled in client filtering.");
						break;
					case 1:
						if(D) Log.i(TAG, "Error in code - "+playlist.getName() + " has invalid char should be handled in client filtering.");
						break;
					case 3:
						break;
				}
				// Whatever the status, an invalid-name answer marks the row as synced (status 0)
				// and bumps the version while keeping the local name, so a flush no longer resends
				// it.
				playlistRow=new Playlist(playlist.getPrimaryId(),playlist.getName(),
							0,((Playlist)playlist).getVersion()+1);
				mDatabaseManager.update(playlistRow);
				break;
			case PlaylistCommunicationManager.DUPLICATE_NAME_ERROR_CODE: // playlist name already in database
				// Switches on the stored status, not the adjusted stat. For status 1 or 2 the
				// playlist is renamed locally via duplicateName with validation skipped, which
				// sets status 2 and queues another sync under the new name.
				switch(((Playlist)list.get(0)).getStatus()){
					case 3:
						break;
					case 1:
						renamePlaylistInternal(playlist.getPrimaryId(), duplicateName(playlist.getName()),false);
						break;
					case 2:
						renamePlaylistInternal(playlist.getPrimaryId(), duplicateName(playlist.getName()),false);
						break;		
				}
				break;
			case PlaylistCommunicationManager.SUCCESS_CODE: // success
				switch(stat){
					// The server confirmed the deletion: the track links are dropped first, then
					// the row.
					case 3:
						trackLink=new TracksToPlaylist(-1L, playlist.getPrimaryId(), 
								-1, -1);
						mDatabaseManager.delete(trackLink,1);
						mDatabaseManager.delete(playlist);
						break;
					case 1:
						// The server returns its own id as a string, and the row and all its track
						// links move from the local id to it, e.g. local id 42 with playlist_id
						// "1234" leaves both under 1234, with status 0 and the version bumped.
						newId = Long.valueOf((String)((Map<?, ?>)jsonMap.get("data")).get("playlist_id"));
						playlistRow=new Playlist(newId,playlist.getName(),
								0,((Playlist)playlist).getVersion()+1);
						trackLink=new TracksToPlaylist(-1L, newId, 
								-1, -1);
						mDatabaseManager.update(playlistRow,new long[]{playlist.getPrimaryId()});
						mDatabaseManager.update(trackLink,new long[]{-1L,playlist.getPrimaryId(),-1L});
						break;
					case 2:
						// A confirmed change only clears the status and bumps the version.
						playlistRow=new Playlist(playlist.getPrimaryId(),playlist.getName(),
								0,((Playlist)playlist).getVersion()+1);
						mDatabaseManager.update(playlistRow);
						break;
				}
				break;
			case PlaylistCommunicationManager.DELETED_ERROR_CODE: // playlist id does not match any entry
				// The server has no such playlist: a pending change or delete removes it locally,
				// while a pending create is left as it is and goes out again on the next flush.
				switch(stat){
					case 3:
						trackLink=new TracksToPlaylist(-1L, playlist.getPrimaryId(), 
								-1, -1);
						mDatabaseManager.delete(trackLink,1);
						mDatabaseManager.delete(playlist);
						break;
					case 2:
						trackLink=new TracksToPlaylist(-1L, playlist.getPrimaryId(), 
								-1, -1);
						mDatabaseManager.delete(trackLink,1);
						mDatabaseManager.delete(playlist);
						break;
					case 1:
						break;
				}
				break;
			default: // unknown code
				
		}
	}
	/**
	 * Finds an unused name by renaming repeatedly, checking each candidate against every stored
	 * row whatever its status. The pattern must match the whole name, so only names made of
	 * dashes, digits and a dot suffix are incremented: "7" becomes "8" and "-3.x" becomes "-4.x".
	 * Any other name gets "-1" appended each round, e.g. "Rock" becomes "Rock-1", then "Rock-1-1".
	 */
	public String duplicateName(String name){
		Pattern dup=Pattern.compile("(-*?)(\\d+)?(\\..*)?");
		Matcher nameMatch;
		boolean trying=false;
		do{
			nameMatch=dup.matcher(name);
			if(nameMatch.matches()) name=nameMatch.group(1)+((nameMatch.group(2)==null)?1:(Integer.parseInt(nameMatch.group(2))+1))+((nameMatch.group(3)==null)?"":nameMatch.group(3));
			else name+="-1";
			// Each candidate is SQL-escaped before it goes into the where clause.
			ArrayList<Itemable> a=mDatabaseManager.query(new Playlist(), "name = "+DatabaseUtils.sqlEscapeString(name), null);
			trying=(a != null) && !a.isEmpty();
		}
		while(trying);
		return name;
	}
	private String playlistStringifer(ArrayList<Itemable> a){
		if(a == null || a.isEmpty()) return"";
		StringBuilder sb = new StringBuilder();
		for(Itemable t : a){
			sb.append(t.getPrimaryId()+" ");
		}
		return sb.toString();
	}
	/**
	 * Runs on the database executor, so it starts after any edits already queued there, and hands
	 * each pending row to the server executor.
	 */
	public void flushPlaylists(){
		mDatabaseExecutor.execute(new Runnable(){
			@Override
			public void run() {
				mManagerHandler.sendEmptyMessage(PlaylistMessages.ACTION_FLUSH_START.first);
				// Rows with any non-zero status, deletes included, are sent again.
				final ArrayList<Itemable> list = mDatabaseManager.query(new Playlist(), "status != 0", null);
				if(list != null)
					for(Itemable P: list)
						wrappedSyncPlaylist(P); 
				// Queued on the server executor behind the syncs, so FLUSH_DONE comes after them;
				// a sync that a duplicate-name rename queues during the flush is queued after this
				// marker.
				mServerRequestExecutor.execute(new Runnable(){
					@Override
					public void run() {
						mManagerHandler.sendEmptyMessage(PlaylistMessages.ACTION_FLUSH_DONE.first);
					}});
			}
		});
	}
	/**
	 * Works on the caller's thread, posts no messages and returns true in every case.
	 */
	public boolean storePlayQueue(ArrayList<Itemable> tracks,Itemable playQueue){
		long id=playQueue.getPrimaryId();
		
		ArrayList<Itemable> r;
		r=mDatabaseManager.query(playQueue,"id = "+id+" AND (playlists.status != 3 OR playlists.status IS NULL)", null);
		if(r != null && !r.isEmpty()){
			mDatabaseManager.insert(playQueue);
		}
		
		// A null track list leaves the stored links untouched; an empty list still goes to the
		// bulk insert, the same call deletePlaylistInternal makes with an empty list to clear a
		// playlist.
		if(tracks == null){
			return true;
		}
		else if(!tracks.isEmpty()){
			mDatabaseManager.tracksToPlaylistsInsertBulk(tracks, id);
		}
		else{
			mDatabaseManager.tracksToPlaylistsInsertBulk(new ArrayList<Itemable>(), id);
		}
		return true;
	}
	/* ===========================================
	 *  INTERNAL SERVICE METHODS
	 * ===========================================*/
	
	private boolean createPlaylistInternal(ArrayList<Itemable> list,String name){
		// Rejects a null or empty name; isPlaylistNameValid accepts every other name.
		if(name==null || name.length()==0 || !isPlaylistNameValid(name))
			return false;
		// New playlists take their id from PersistentConfiguration; a successful sync later
		// replaces it with the server's id.
		long id = PersistentConfiguration.getInstance().getPlaylistOfflineId();
		final String escaped =DatabaseUtils.sqlEscapeString(name);
		// removes the single quotes appended
		final String unescName = unescapeString(escaped);  
				
		// Status 1 marks a pending create, and the version starts at 0.
		final Playlist playlist=new Playlist(id,unescName,1,0);
		
		
		ArrayList<Itemable> r;
		// The escaped name goes into the query. A name held by a playlist not marked deleted fails
		// the create, while rows with status 3 do not block it.
		r=mDatabaseManager.query(playlist,"name = "+escaped+" AND (playlists.status != 3 OR playlists.status IS NULL)", null);
		if(r != null && !r.isEmpty()){
			return false;
		}
		
		mDatabaseManager.insert(playlist);
		if(list != null && !list.isEmpty()){
			// Tracks start at position 0.
			mDatabaseManager.tracksToPlaylistsInsert(list, id, 0);
		}
		// The sync and the content provider notice are queued only after the row and its links are
		// stored.
		wrappedSyncPlaylist(playlist);
		mContentProviderExecutor.execute(new Runnable() {
			@Override
			public void run() {
				mContentProviderManager.onCreatePlaylist(playlist);
			}});
		return true;
	}
	
	/**
	 * Clears the track links, then marks the row with status 3 and version 0; the row stays until
	 * syncPlaylist removes it. Returns the result of clearing the links.
	 */
	private boolean deletePlaylistInternal(final long id){		
		ArrayList<Itemable> r;
		r=mDatabaseManager.query(new Playlist(),"id = "+id, null);
		if(r == null || r.isEmpty()){
			return false;
		}
		boolean ret=mDatabaseManager.tracksToPlaylistsInsertBulk(new ArrayList<Itemable>(), id);
		final Playlist update=new Playlist(id,r.get(0).getName(),3,0);
		mDatabaseManager.update(update);
		wrappedSyncPlaylist(update);
		mContentProviderExecutor.execute(new Runnable() {
			@Override
			public void run() {
				mContentProviderManager.onDeletePlaylist(update);
			}});
		return ret;
	}
	
	/**
	 * Only a null list fails; an empty list empties the playlist. The status becomes 2 and the
	 * version is kept.
	 */
	private boolean changePlaylistInternal(final ArrayList<Itemable> list,final long id){
		if(list == null)
			return false;
		ArrayList<Itemable> r;
		r=mDatabaseManager.query(new Playlist(),"id = "+id, null);
		if(r == null || r.isEmpty()){
			return false;
		}
		boolean ret=mDatabaseManager.tracksToPlaylistsInsertBulk(list, id);
		final Playlist update=new Playlist(id,r.get(0).getName(),2,((Playlist)r.get(0)).getVersion());
		mDatabaseManager.update(update);
		// Syncs with the row read before the update; syncPlaylist re-reads the status itself.
		wrappedSyncPlaylist(r.get(0));
		mContentProviderExecutor.execute(new Runnable() {
			@Override
			public void run() {
				mContentProviderManager.onChangePlaylist(update);
			}});
		return ret;
	}
	/**
	 * This strips the outer quotes added by sqlEscapeString and undoubles the quotes inside, so
	 * Bob's comes back as Bob's. A string shorter than two characters would throw.
	 */
	private String unescapeString(String s){
		 if(s==null)return null;
		 StringBuilder sb=new StringBuilder(s).deleteCharAt(0);
		 return sb.deleteCharAt(sb.length()-1).toString().replace("''", "'");
	}

	/**
	 * Public, and also called from syncPlaylist with the flag false, which skips name validation
	 * and the ACTION_CHANGE_SUCCESSFUL message. The flag shares its name with the validation
	 * method; in the condition the call form is the method.
	 */
	public boolean renamePlaylistInternal(final long id,final String newname,boolean isPlaylistNameValid){
		if(newname==null || newname.length()==0 || (isPlaylistNameValid && !isPlaylistNameValid(newname)))
			return false;
		ArrayList<Itemable> r;
		r=mDatabaseManager.query(new Playlist(),"id = "+id, null);
		if(r == null || r.isEmpty()){
			return false;
		}
		String escaped=DatabaseUtils.sqlEscapeString(newname);
		String unescName = unescapeString(escaped);
		// Stores status 2 and keeps the old version; only a successful sync bumps it.
		final Playlist playlist= new Playlist(id,unescName,2,((Playlist)r.get(0)).getVersion());
		mDatabaseManager.update(playlist);  
		wrappedSyncPlaylist(playlist);
		mContentProviderExecutor.execute(new Runnable() {
			@Override
			public void run() {
				mContentProviderManager.onRenamePlaylist(playlist);
			}});
		if(isPlaylistNameValid) mManagerHandler.sendEmptyMessage(PlaylistMessages.ACTION_CHANGE_SUCCESSFUL.first);
		return true;
	}
	
	/**
	 * Fails without touching the status when list is empty, when the playlist is missing, or when
	 * the link insert fails.
	 */
	private boolean addToPlaylistInternal(final ArrayList<Itemable> list,final long id,final int offset){
		if(list == null || list.size()==0)
			return false;
		ArrayList<Itemable> r;
		r=mDatabaseManager.query(new Playlist(),"id = "+id, null);
		if(r == null || r.isEmpty()){
			return false;
		}
		boolean t=mDatabaseManager.tracksToPlaylistsInsert(list, id,offset);
		if(!t) return false;
		final Playlist playlist=new Playlist(id,r.get(0).getName(),2,((Playlist)r.get(0)).getVersion());
		mDatabaseManager.update(playlist);
		wrappedSyncPlaylist(r.get(0));
		mContentProviderExecutor.execute(new Runnable() {
			@Override
			public void run() {
				mContentProviderManager.onAddToPlayist(playlist);
			}});
		return t;
	}
	private boolean addToPlaylistInternal(final ArrayList<Itemable> list,final long id){
		// The next offset is one past the index of the last link by position, e.g. indexes 0, 1, 2
		// give 3, and no links give 0.
		ArrayList<Itemable> lst=mDatabaseManager.query(new TracksToPlaylist(), "playlist_id = "+id, "position");
		int offset = (lst==null || lst.isEmpty())?0:((TracksToPlaylist)lst.get(lst.size()-1)).getIndex()+1;
		return addToPlaylistInternal(list, id, offset);
	}
	private boolean removeFromPlaylistInternal(final long playlistId,final int realIndex){
		ArrayList<Itemable> r;
		r=mDatabaseManager.query(new Playlist(),"id = "+playlistId, null);
		if(r == null || r.isEmpty()){
			return false;
		}
		ArrayList<Itemable> list = mDatabaseManager.query(new TracksToPlaylist(), "playlist_id = "+playlistId, "position");
		// realIndex must be below the link count, e.g. with 3 links the indexes 0 to 2 pass and 3
		// fails.
		if(list == null || list.isEmpty() || list.size()<=realIndex){
			return false;
		}
		// Removal works on the links sorted by position.
		boolean t=mDatabaseManager.removeTracksToPlaylistByOffset(list,realIndex);
		final Playlist playlist=new Playlist(playlistId,r.get(0).getName(),2,((Playlist)r.get(0)).getVersion());
		mDatabaseManager.update(playlist);
		wrappedSyncPlaylist(r.get(0));
		mContentProviderExecutor.execute(new Runnable() {
			@Override
			public void run() {
				mContentProviderManager.onRemoveFromPlaylist(playlist);
			}});
		return t;
	}
	/* ===========================================
	 *  BEHAVIOR METHODS
	 * ===========================================*/
	
	/**
	 * Determines whether specific playlist name is correct according to the business rules or not.
	 * 
	 * @param playlistName
	 * @return boolean corresponds with the outcome.
	 */
	public boolean isPlaylistNameValid(String playlistName) {
		// Accepts every name, so the checks that call it reject only null or empty names.
		return true;
	}
	
	/* ===========================================
	 *  DEFINITIONS
	 * ===========================================*/
	
	/** Contains all available messages for communication with external modules */
	public static final class PlaylistMessages {
		/**
		 * Result codes 7 to 18 plus 20 and 21; each code must equal its index in MESSAGES plus
		 * one.
		 */
		public static final Pair<Integer, String> ACTION_ADD_SUCCESSFUL			= new com.elveto.playanywhere_backend_v3.util.Pair(0 + 7, "ACTION_ADD_SUCCESSFUL");
		public static final Pair<Integer, String> ACTION_ADD_FAILED				= new com.elveto.playanywhere_backend_v3.util.Pair(0 + 8, "ACTION_ADD_FAILED");	
		public static final Pair<Integer, String> ACTION_CHANGE_SUCCESSFUL		= new com.elveto.playanywhere_backend_v3.util.Pair(0 + 9, "ACTION_CHANGE_SUCCESSFUL");	
		public static final Pair<Integer, String> ACTION_CHANGE_FAILED			= new com.elveto.playanywhere_backend_v3.util.Pair(0 + 10, "ACTION_CHANGE_FAILED");
		public static final Pair<Integer, String> ACTION_DELETE_SUCCESSFUL		= new com.elveto.playanywhere_backend_v3.util.Pair(0 + 11, "ACTION_DELETE_SUCCESSFUL");	
		public static final Pair<Integer, String> ACTION_DELETE_FAILED			= new com.elveto.playanywhere_backend_v3.util.Pair(0 + 12, "ACTION_DELETE_FAILED");	
		public static final Pair<Integer, String> ACTION_CREATE_SUCCESSFUL		= new com.elveto.playanywhere_backend_v3.util.Pair(0 + 13, "ACTION_CREATE_SUCCESSFUL");
		public static final Pair<Integer, String> ACTION_CREATE_FAILED			= new com.elveto.playanywhere_backend_v3.util.Pair(0 + 14, "ACTION_CREATE_FAILED");
		public static final Pair<Integer, String> ACTION_REMOVE_SUCCESSFUL		= new com.elveto.playanywhere_backend_v3.util.Pair(0 + 15, "ACTION_REMOVE_SUCCESSFUL");
		public static final Pair<Integer, String> ACTION_REMOVE_FAILED			= new com.elveto.playanywhere_backend_v3.util.Pair(0 + 16, "ACTION_REMOVE_FAILED");
		public static final Pair<Integer, String> ACTION_FLUSH_START			= new com.elveto.playanywhere_backend_v3.util.Pair(0 + 17, "ACTION_FLUSH_START");	
		public static final Pair<Integer, String> ACTION_FLUSH_DONE				= new com.elveto.playanywhere_backend_v3.util.Pair(0 + 18, "ACTION_FLUSH_DONE");	
		public static final Pair<Integer, String> ACTION_RENAME_SUCCESSFUL		= new com.elveto.playanywhere_backend_v3.util.Pair(0 + 20, "ACTION_RENAME_SUCCESSFUL");	
		public static final Pair<Integer, String> ACTION_RENAME_FAILED			= new com.elveto.playanywhere_backend_v3.util.Pair(0 + 21, "ACTION_RENAME_FAILED");
	}
	/** Lists all available request */
	private static final class PlaylistRequests {
		/**
		 * Request codes 1 to 6 plus 19, posted before the matching database work is queued.
		 */
		public static final Pair<Integer, String> ACTION_ADD			= new com.elveto.playanywhere_backend_v3.util.Pair(0 + 1, "ACTION_ADD");
		public static final Pair<Integer, String> ACTION_CHANGE			= new com.elveto.playanywhere_backend_v3.util.Pair(0 + 2, "ACTION_CHANGE");	
		public static final Pair<Integer, String> ACTION_DELETE			= new com.elveto.playanywhere_backend_v3.util.Pair(0 + 3, "ACTION_DELETE");	
		public static final Pair<Integer, String> ACTION_CREATE			= new com.elveto.playanywhere_backend_v3.util.Pair(0 + 4, "ACTION_CREATE");
		public static final Pair<Integer, String> ACTION_REMOVE			= new com.elveto.playanywhere_backend_v3.util.Pair(0 + 5, "ACTION_REMOVE");
		public static final Pair<Integer, String> ACTION_FLUSH			= new com.elveto.playanywhere_backend_v3.util.Pair(0 + 6, "ACTION_FLUSH");
		public static final Pair<Integer, String> ACTION_RENAME			= new com.elveto.playanywhere_backend_v3.util.Pair(0 + 19, "ACTION_RENAME");
	}
	private class PlaylistHandler extends Handler{
		public PlaylistHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
		 // what must lie between 1 and MESSAGES.length, since it is looked up as MESSAGES[what-1]
		 // and forwarded with arg1 and obj, which are 0 and null for empty messages.
		 if(D) Log.i(TAG, "Handler what - "+PlaylistManager.MESSAGES[msg.what-1].second);
		 sendMsg(PlaylistManager.MESSAGES[msg.what-1],Integer.valueOf(msg.arg1),msg.obj);
		}
	}
	private class ConnectionHandler extends Handler{
		public ConnectionHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
		 // Every connectivity message is logged when D is on, but only the connectivity-present
		 // message starts a flush.
		 if(D) Log.i(TAG, "Handler what - "+ConnectivityControlManager.MESSAGES[msg.what-1].second);
		 if(msg.what == ConnectivityControlManager.ConnectivityMessages.MESSAGE_CONNECTIVITY_PRESENT.first){
			 flushPlaylists();
		 }
		}
	}
}
