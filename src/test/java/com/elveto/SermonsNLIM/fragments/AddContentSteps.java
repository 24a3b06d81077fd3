package com.elveto.SermonsNLIM.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The consumer's steps through Add content, shared by its tests. */
public final class AddContentSteps {
    private AddContentSteps() {
    }

    /** Opens Add content from the left menu. */
    public static AddContentInterstitialFragment open(MainActivity main) {
        return (AddContentInterstitialFragment) TestApp.openSection(main, "Add Content");
    }

    /** Taps a view and waits until the main screen shows a new page of that type. */
    public static <T extends Fragment> T tap(MainActivity main, View view, Class<T> next) {
        Fragment before = TestApp.content(main);
        view.performClick();
        return next.cast(shown(main, before, next));
    }

    static Fragment shown(MainActivity main, Fragment before, Class<?> type) {
        TestApp.waitFor(type.getSimpleName(), () -> TestApp.content(main) != before && type.isInstance(TestApp.content(main))
                && TestApp.content(main).isResumed());
        return TestApp.content(main);
    }

    /** Scrolls the page's list to the row with this title and returns the row as shown. */
    public static View row(Fragment page, String title) {
        ListView list = page.getView().findViewById(R.id.list_view);
        View[] row = new View[1];
        TestApp.waitFor("the row " + title, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (title.equals(text(list.getChildAt(i), R.id.home_grid_title))) {
                    row[0] = list.getChildAt(i);
                    return true;
                }
            }
            for (int i = 0; i < list.getCount(); i++) {
                if (title.equals(text(list.getAdapter().getView(i, null, list), R.id.home_grid_title))) {
                    list.setSelection(i);
                }
            }
            return false;
        });
        return row[0];
    }

    public static String text(View root, int id) {
        View view = root.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    /** The dialog that shows a text with these words. */
    public static AlertDialog dialog(String words) {
        Dialog[] shown = new Dialog[1];
        TestApp.waitFor("a dialog with " + words, () -> (shown[0] = ShadowDialog.getLatestDialog()) instanceof AlertDialog
                && shown[0].isShowing() && String.valueOf(text(shown[0].getWindow().getDecorView(), R.id.confirm_description)).contains(words));
        return (AlertDialog) shown[0];
    }

    public static void waitForToast(String text) {
        TestApp.waitFor("the toast " + text, () -> ShadowToast.showedToast(text));
    }
}
