package com.elveto.playanywhere_guisupport_v3.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.elveto.playanywhere_backend_v3.util.Logger;

import java.lang.reflect.Method;

/**
 * A Spinner that starts with nothing selected: after setAdapter, getSelectedItemPosition() is
 * INVALID_POSITION and the closed spinner shows its prompt (android:prompt), until the user
 * picks an item.
 */
public class NoDefaultSpinner extends Spinner {

	private static final String TAG = "NoDefaultSpinner";

	public NoDefaultSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		super.setAdapter(adapter == null ? null : new PromptAdapter(adapter));
		// AbsSpinner selects the first item; the selection setters it uses are not public.
		try {
			for (String name : new String[] { "setSelectedPositionInt", "setNextSelectedPositionInt" }) {
				final Method m = AdapterView.class.getDeclaredMethod(name, int.class);
				m.setAccessible(true);
				m.invoke(this, INVALID_POSITION);
			}
		} catch (Exception e) {
			Logger.log(TAG, "no-selection state not set", e);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// AbsSpinner takes its height from the selected item only, so the prompt row is measured
		// here.
		if (getSelectedItemPosition() < 0 && getCount() > 0) {
			final View prompt = getAdapter().getView(INVALID_POSITION, null, this);
			if (prompt.getLayoutParams() == null) {
				prompt.setLayoutParams(generateDefaultLayoutParams());
			}
			measureChild(prompt, widthMeasureSpec, heightMeasureSpec);
			final int height = prompt.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
			setMeasuredDimension(getMeasuredWidth(), resolveSize(Math.max(height, getMeasuredHeight()), heightMeasureSpec));
		}
	}

	/**
	 * Hands every call to the given adapter, except that position INVALID_POSITION shows the
	 * prompt in the look of the first item.
	 */
	private class PromptAdapter implements SpinnerAdapter {
		private final SpinnerAdapter mAdapter;

		PromptAdapter(SpinnerAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position >= 0) {
				return mAdapter.getView(position, convertView, parent);
			}
			final View view = mAdapter.getView(0, null, parent);
			if (view instanceof TextView) {
				((TextView) view).setText(getPrompt());
			}
			return view;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return mAdapter.getDropDownView(position, convertView, parent);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return position >= 0 ? mAdapter.getItem(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position >= 0 ? mAdapter.getItemId(position) : INVALID_ROW_ID;
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return position >= 0 ? mAdapter.getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return mAdapter.isEmpty();
		}
	}
}
