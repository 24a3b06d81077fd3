/*
 * A Playable podcast episode that keeps its metadata in public string fields and is passed between
 * components as a Parcel, with CREATOR rebuilding it through the Parcel constructor. Its id is not
 * supplied but is computed lazily from the URL or the podcast id.
 */
package com.elveto.playanywhere_backend_v3.logic.playback.sample.dataholder;

import android.os.Parcel;
import android.os.Parcelable;

import com.elveto.playanywhere_backend_v3.interfaces.Showable;

import java.util.Map;

public class Podcast extends Playable implements Showable, Parcelable{

	public String podcastId;
	public String subtitle;
	public String date;
	public String image;
	public String duration;
	
	public String type;

	
	public Podcast() {
		super();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here must match the reads in Podcast(Parcel): name, subtitle, image,
	 * duration, url, type, date, podcastId. A new field has to be written and read at the same
	 * position in both.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getName());
        dest.writeString(subtitle);
        dest.writeString(image);
        dest.writeString(duration);
        dest.writeString(getURL());
        dest.writeString(type);
        dest.writeString(date);
        dest.writeString(podcastId);
		
	}
	
    public Podcast(Parcel in) {
    	super();
    	
        setName(in.readString());
        subtitle = in.readString();
        image = in.readString();
        duration = in.readString();
        setUrl(in.readString());
        type = in.readString();
        date = in.readString();;
        podcastId = in.readString();
    }
    
    public static final Parcelable.Creator<Podcast> CREATOR = new Parcelable.Creator<Podcast>() {
            @Override
            public Podcast createFromParcel(Parcel source) {
                return new Podcast(source);
            }
 
			@Override
			public Podcast[] newArray(int size) {
	               return new Podcast[size];
			}
    };

	@Override
	public String getFileName() {
		return null;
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
	public Playable generateFromServerResponse(Map<?, ?> json, Object extra) {
		return null;
	}

	/**
	 * Computes the id once and caches it in the inherited id field. The URL's hashCode is used
	 * first, then podcastId's, else 0. If the result is 0, nothing is cached, so each call
	 * recomputes it with the same result.
	 */
	@Override
	public long getId() {
		
		if(id != 0){
			return id;
		}else{
			// Derive a stable id from the url, falling back to the podcast id
			this.id = (url != null) ? url.hashCode() : 
				(podcastId != null) ? podcastId.hashCode() : 
					0;
		}
		
		return id;
	}
	

	
}
