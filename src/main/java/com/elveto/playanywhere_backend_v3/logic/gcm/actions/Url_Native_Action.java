package com.elveto.playanywhere_backend_v3.logic.gcm.actions;

/**
 * Action for in-app URL notification: the main (or push takeover) activity gets every extra and
 * opens action_id, a web address, inside the app.
 */
public class Url_Native_Action extends FilmAction {
}
