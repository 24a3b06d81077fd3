package com.elveto.SermonsNLIM.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.stubserver.StubServer;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Test support for the library's lists: rows as the user sees them, dialogs, the play queue, server playlists. */
public final class Lists {
    private Lists() {
    }

    /** The list with this id in a page, once it shows this many rows. */
    public static ListView list(Fragment page, int id, int rows) {
        TestApp.waitFor(rows + " rows", () -> page.getView() != null && page.getView().findViewById(id) instanceof ListView
                && ((ListView) page.getView().findViewById(id)).getChildCount() == rows
                && ((ListView) page.getView().findViewById(id)).getAdapter().getCount() == rows);
        return (ListView) page.getView().findViewById(id);
    }

    /** The texts shown in a view and its children. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View view : TestApp.views(root)) {
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    /** The shown row that has this text. */
    public static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** Taps the row that has this text. */
    public static void tap(ListView list, String text) {
        View row = row(list, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** The dialog shown last, if it is showing. */
    public static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Picks the entry with this text in the list of the dialog shown (a context menu, the playlists). */
    public static void choose(String text) {
        View[] found = new View[1];
        TestApp.waitFor("the choice " + text, () -> {
            ListView list = dialog() == null ? null : dialog().getListView();
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        ListView list = dialog().getListView();
        int position = list.getPositionForView(found[0]);
        list.performItemClick(found[0], position, list.getItemIdAtPosition(position));
    }

    /** The name of the item that the share dialog, once shown, offers to share. */
    public static String shared(FragmentActivity activity) {
        TestApp.waitFor("the share dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("ShareDialogFragment") != null);
        return ((Itemable) activity.getSupportFragmentManager().findFragmentByTag("ShareDialogFragment").getArguments()
                .getParcelable("CONTENT_ITEM")).getName();
    }

    /** Adds an album by its code, in the dialog of the albums' add button. */
    public static void addAlbum(FragmentActivity main, String code) {
        main.findViewById(R.id.btn_add_new_album).performClick();
        TestApp.waitFor("the add album dialog", () -> dialog() != null);
        ((EditText) dialog().findViewById(R.id.coupon_code)).setText(code);
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    /** The names of the tracks in the play queue, once it has this many. */
    public static List<String> queue(int size) {
        TestApp.waitFor("a queue of " + size, () -> PlaybackManager.getInstance().getQueueList() != null
                && PlaybackManager.getInstance().getQueueList().size() == size);
        List<String> names = new ArrayList<>();
        for (Itemable track : PlaybackManager.getInstance().getQueueList()) {
            names.add(track.getName());
        }
        return names;
    }

    /** The demo consumer's playlists on the server: their track ids by name. */
    public static Map<String, List<?>> serverPlaylists(StubServer server) {
        Map<String, List<?>> playlists = new TreeMap<>();
        synchronized (server) {
            Map consumer = (Map) ((List) server.data().get("consumers")).get(0);
            for (Object playlist : (List) consumer.get("playlists")) {
                playlists.put((String) ((Map) playlist).get("name"), new ArrayList<>((List<?>) ((Map) playlist).get("tracks")));
            }
        }
        return playlists;
    }
}
