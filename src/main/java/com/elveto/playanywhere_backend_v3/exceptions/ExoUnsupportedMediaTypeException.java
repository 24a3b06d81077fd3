package com.elveto.playanywhere_backend_v3.exceptions;

/**
 * The media type of a track is one the ExoPlayer controller does not play.
 */
public class ExoUnsupportedMediaTypeException extends Exception {

    public ExoUnsupportedMediaTypeException(String message) {
        super(message);
    }
}
