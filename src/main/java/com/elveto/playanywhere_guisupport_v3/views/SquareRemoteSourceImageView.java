package com.elveto.playanywhere_guisupport_v3.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A RemoteSourceImageView that is always square. The side the layout fixes decides the size
 * (the width when both or neither are fixed), never beyond the space offered.
 */
public class SquareRemoteSourceImageView extends RemoteSourceImageView {

	public SquareRemoteSourceImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int size = (widthMode == MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY) ? getMeasuredWidth() : getMeasuredHeight();
		if (widthMode != MeasureSpec.UNSPECIFIED) {
			size = Math.min(size, MeasureSpec.getSize(widthMeasureSpec));
		}
		if (heightMode != MeasureSpec.UNSPECIFIED) {
			size = Math.min(size, MeasureSpec.getSize(heightMeasureSpec));
		}
		setMeasuredDimension(size, size);
	}
}
