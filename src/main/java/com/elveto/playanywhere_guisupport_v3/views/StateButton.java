package com.elveto.playanywhere_guisupport_v3.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button that shows one drawable per state; the state is an index into the drawables
 * given to setStateDrawables.
 */
public class StateButton extends ImageButton {

	private int[] mStateDrawables;

	public StateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the drawable resource ids, one per state, and shows state 0.
	 */
	public void setStateDrawables(int[] drawableIds) {
		mStateDrawables = drawableIds;
		updateToState(0);
	}

	/**
	 * States without a drawable are ignored.
	 */
	public void updateToState(int state) {
		if (mStateDrawables != null && state >= 0 && state < mStateDrawables.length) {
			setImageResource(mStateDrawables[state]);
		}
	}
}
