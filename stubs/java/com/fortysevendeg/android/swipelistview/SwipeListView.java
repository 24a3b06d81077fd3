// Stand-in for 47deg's SwipeListView (not served by any registry): a ListView whose row taps go
// to SwipeListViewListener.onClickFrontView. Rows are not swiped open here, so there is never an
// opened row to close.
package com.fortysevendeg.android.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class SwipeListView extends ListView {

    public static final int SWIPE_MODE_DEFAULT = -1;
    public static final int SWIPE_MODE_NONE = 0;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeListViewListener(final SwipeListViewListener listener) {
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onClickFrontView(position - getHeaderViewsCount(), view);
            }
        });
    }

    public void closeOpenedItems() {
    }
}
