package com.elveto.playanywhere_backend_v3.logic.gcm.actions;

/**
 * Action for Song notification: action_id is one track id, played as a sermon push is.
 */
public class SongAction extends SermonAction {
}
