package com.elveto.playanywhere_backend_v3.interfaces;

/**
 * An item that the showable-items lists display and filter by name.
 */
public interface Showable {

    long getId();

    String getName();
}
