package com.elveto.playanywhere_guisupport_v3.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The on/off switch of the settings screens; a click toggles it before the click listener runs.
 */
public class Switch extends android.widget.Switch {

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
