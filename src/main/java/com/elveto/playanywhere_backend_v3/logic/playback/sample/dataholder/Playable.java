/*
 * Abstract base for items the sample player plays. The base holds id, name and url. Subclasses
 * supply the file name, callbacks for the start and end of playing and downloading, and a factory
 * that builds an instance from a server response map plus an extra object.
 */
package com.elveto.playanywhere_backend_v3.logic.playback.sample.dataholder;

import android.os.Parcelable;

import java.util.Map;

/**
 * Something the sample player plays: a name and a URL. It travels to SamplePlaybackService as the
 * parcelable extra "data".
 */
public abstract class Playable implements Parcelable {

    /**
     * There is no setter for id; it is set only by writing this protected field directly.
     */
    protected long id;
    protected String name;
    protected String url;

    public Playable() {
    }

    public Playable(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getURL() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public abstract String getFileName();

    public abstract void onStartedPlaying();

    public abstract void onCompletedPlaying();

    public abstract void onStartedDownloading();

    public abstract void onCompletedDownloading();

    public abstract Playable generateFromServerResponse(Map<?, ?> json, Object extra);
}
