package com.elveto.playanywhere_backend_v3.logic.gcm.actions;

/**
 * Action for Video notification: handled as a film push is, with action_id the media id.
 */
public class VideoAction extends FilmAction {
}
