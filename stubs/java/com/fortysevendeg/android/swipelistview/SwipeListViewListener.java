// Stand-in for 47deg's SwipeListView (not served by any registry): the listener of a
// SwipeListView's row taps and swipes.
package com.fortysevendeg.android.swipelistview;

import android.view.View;

public interface SwipeListViewListener {

    void onOpened(int position, boolean toRight);

    void onClosed(int position, boolean fromRight);

    void onListChanged();

    void onMove(int position, float x);

    void onStartOpen(int position, int action, boolean right);

    void onStartClose(int position, boolean right);

    void onClickFrontView(int position, View frontView);

    void onClickBackView(int position, View backView);

    void onDismiss(int[] reverseSortedPositions);

    int onChangeSwipeMode(int position);

    void onChoiceStarted();

    void onChoiceChanged(int position, boolean selected);

    void onChoiceEnded();

    void onFirstListItem();

    void onLastListItem();
}
