// Stand-in for markupartist's android-actionbar (not served by any registry): a bar showing a
// home logo and a title.
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActionBar extends LinearLayout {

    private final ImageView logoView;
    private final TextView titleView;

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        logoView = new ImageView(context);
        logoView.setPadding(padding, 0, padding, 0);
        logoView.setVisibility(View.GONE);
        addView(logoView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setSingleLine(true);
        titleView.setPadding(padding, 0, padding, 0);
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setHomeLogo(int resId) {
        logoView.setImageResource(resId);
        logoView.setVisibility(View.VISIBLE);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }
}
