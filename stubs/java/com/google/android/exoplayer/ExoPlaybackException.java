// Stand-in for ExoPlayer r1 (not served by any registry): the error passed to
// ExoPlayer.Listener.onPlayerError.
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {

    public ExoPlaybackException(String message) {
        super(message);
    }

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
