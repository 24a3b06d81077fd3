/*
 * A music track Playable built either from a server JSON map or from a Parcel, holding id, artist,
 * album and duration. Its stream URL is not stored but derived from the id through PlaybackUtil,
 * so getURL depends only on the id.
 */
package com.elveto.playanywhere_backend_v3.logic.playback.sample.dataholder;

import android.os.Parcel;
import android.os.Parcelable;

import com.elveto.playanywhere_backend_v3.interfaces.Showable;
import com.elveto.playanywhere_backend_v3.logic.playback.music.PlaybackUtil;

import java.util.Map;

public class SampleTrack extends Playable implements Showable{

	/**
	 * Declared here, this id hides any id inherited from Playable. getId, the parcel code and
	 * getURL all use this one.
	 */
	private long id;
	private String artist_name;
	private String album_name;
	private long artist_id;
	private long duration;

	public SampleTrack() {
		
	}
	

	public SampleTrack(String name, String url) {
		super(name, url);
	}

	public SampleTrack(long id, String name, String artist_name,
			String album_name, long artist_id, long duration) {
		super();
		this.id = id;
		this.name = name;
		this.artist_name = artist_name;
		this.album_name = album_name;
		this.artist_id = artist_id;
		this.duration = duration;
	}

	@Override
	public long getId() {
		return id;
	}

	public long getDuration() {
		return duration;
	}

	public String getAlbumName() {
		return album_name;
	}

	public String getArtistName() {
		return artist_name;
	}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes fields in the order SampleTrack(Parcel) reads them: id, url, name, artist, album,
	 * artist id, duration. Both methods must change together.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(url);
        dest.writeString(name);
        dest.writeString(artist_name);
        dest.writeString(album_name);
        dest.writeLong(artist_id);
        dest.writeLong(duration);
		
	}
	
	public SampleTrack(Parcel in) {
		
        id = in.readLong();
        url = in.readString();
        name = in.readString();
        artist_name = in.readString();
        album_name = in.readString();
        artist_id = in.readLong();
        duration = in.readLong();
    }
    
    public static final Parcelable.Creator<SampleTrack> CREATOR = new Parcelable.Creator<SampleTrack>() {
            @Override
            public SampleTrack createFromParcel(Parcel source) {
                return new SampleTrack(source);
            }
 
			@Override
			public SampleTrack[] newArray(int size) {
	               return new SampleTrack[size];
			}
    };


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
		return PlaybackUtil.getStreamUrl(getId());
	}

	/**
	 * Builds a track from a JSON map. media_id goes through toString, so either a number or a
	 * numeric string works, for example "123" gives 123. track_num and duration must already be
	 * Long. A missing media_id, track_num or duration throws NullPointerException; for the last
	 * two this happens when they are unboxed into the constructor.
	 */
	@Override
	public Playable generateFromServerResponse(Map<?, ?> json, Object extra) {

		Long media_id = Long.parseLong(json.get("media_id").toString());
		String name = (String)json.get("name");
	    String artist_name = (String)json.get("artist_name");
	    // The artist_id field is filled from the track_num key.
	    Long artist_id = (Long)json.get("track_num");
	    Long duration = (Long)json.get("duration");

	    // The album name is passed in separately from the track data
	    String album_name = (String)extra;

	    return new SampleTrack(media_id, name, artist_name, album_name, artist_id, duration);
	}


	@Override
	public String getFileName() {
		return null;
	}

	
}
