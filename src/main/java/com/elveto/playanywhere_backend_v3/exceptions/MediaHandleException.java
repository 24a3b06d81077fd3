package com.elveto.playanywhere_backend_v3.exceptions;

/**
 * The server gave no usable media handle (stream URL) for a track.
 */
public class MediaHandleException extends Exception {

    public MediaHandleException(String message) {
        super(message);
    }
}
