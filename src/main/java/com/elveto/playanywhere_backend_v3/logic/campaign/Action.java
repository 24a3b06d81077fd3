/*
 * Describes one action attached to a campaign ad and opens its target. onAction starts a view
 * intent for the action string and does nothing when that string is null or empty.
 */
package com.elveto.playanywhere_backend_v3.logic.campaign;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.elveto.playanywhere_backend_v3.util.Utils;

import java.io.Serializable;

public class Action implements Serializable {
    private static final long serialVersionUID = -4123921055562875472L;

	public String action;
	public String campaign_id;
	public String action_text;
	public String tracking_id;
	
	public Action(String campaign_id, String action, String action_text, String tracking_id) {
		this.campaign_id = campaign_id;
		this.action = action;
		this.action_text = action_text;
		this.tracking_id = tracking_id;
	}
	
	public void onAction(Context context) {
		if ("".equals(action)) {
			return;
		}
		
		// The action string passes through Utils.validateHttpUrl before Uri.parse, and
		// startActivity is called on the caller's context as given.
		if (!TextUtils.isEmpty(action)) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.validateHttpUrl(action))));
		}
	}
	
}
