/*
 * Base for content fragments that adds an offline banner, a loading placeholder for the inherited
 * image worker and a URL image worker backed by the shared URL bitmap cache. onActivityCreated
 * must run before onConnectivityChanged can show or hide the banner, since it is what looks the
 * banner up. renamePlaylist shows an edit dialog and, on save, checks the new name against all
 * current playlists before asking PlaylistManager to rename by primary id.
 */
package com.elveto.SermonsNLIM.fragments.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.util.GlobalApplicationData;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.PlaylistDisplay;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageUrlDownloadAndDownsampleWorker;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.PlaylistManager;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_guisupport_v3.fragments.base.BaseViewFragment;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class LayoutBaseViewFragment extends BaseViewFragment
{
    /**
     * {@inheritDoc}
     */
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The layout may lack top_banner, which leaves this null; onConnectivityChanged then
        // returns without doing anything.
        textViewBanner = (TextView) this.getView().findViewById(R.id.top_banner) ;

        if(mImageWorker != null)
        {
            // mImageWorker comes from the superclass and may be null, so the placeholder is set
            // only when it exists.
            mImageWorker.setLoadingImage(R.drawable.thumb_series_small);
        }

        // A new URL worker is built on each onActivityCreated and given the URL bitmap cache from
        // bitmapCacheProvider.
        mUrlImageWorker = new ImageUrlDownloadAndDownsampleWorker(getActivity());
        mUrlImageWorker.addBitmapCache(bitmapCacheProvider.getUrlBitmapCache());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onConnectivityChanged(boolean isOffline)
    {
        if (textViewBanner == null)
        {
            return;
        }

        // The banner is visible while offline and gone while online.
        textViewBanner.setVisibility(isOffline ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        AppThemeManager.AboutUsEntry aboutUsEntry = AppThemeManager.getInstance().getAboutUsEntry();
        if(aboutUsEntry != null)
        {
            HashMap<String, Object> params = new HashMap<>();

            params.put("name", aboutUsEntry.name);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    protected void renamePlaylist(final PlaylistDisplay playlistDisplay)
    {
        // Without a playlist no dialog is shown.
        if (playlistDisplay == null)
        {
            return;
        }
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.alert_dialog_add_playlist, null);
        final EditText textBox = (EditText) dialogView.findViewById(R.id.new_playlist_name);
        textBox.setSingleLine(true);
        textBox.setText(playlistDisplay.getName());
        // Puts the cursor at the end of the current name, ready for editing.
        textBox.setSelection(textBox.getText().length());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.alert_dialog_rename_playlist);
        builder.setView(dialogView);

        builder.setPositiveButton(R.string.alert_dialog_save, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Trimming makes a name of only spaces count as empty in the check further down.
                String newPlaylistName = textBox.getText().toString().trim();
                String focusedPlaylistName = playlistDisplay.getName();
                boolean isSameAsCurrent = false;
                boolean isDuplicate = false;
                // The playlist list is read when Save is pressed, not when the dialog opens, so it
                // reflects any changes made in between.
                ArrayList<Itemable> playlistNames = queryManager.getListOfPlaylistDisplay();

                // If the list cannot be read, the dialog just closes and nothing is renamed.
                if(playlistNames == null)
                {
                    return;
                }

                for(Itemable item : playlistNames)
                {
                    // The loop stops at the first hit. An exact match with the current name means
                    // unchanged; a case-insensitive match with a different playlist means
                    // duplicate. Example: with "Morning" and "Evening", renaming "Morning" to
                    // "evening" is a duplicate, while "MORNING" matches neither case and is
                    // renamed.
                    if(item.getName().equals(focusedPlaylistName) && item.getName().equals(newPlaylistName))
                    {
                        isSameAsCurrent = true;
                        break;
                    }
                    else if(item.getName().equalsIgnoreCase(newPlaylistName) && !item.getName().equals(focusedPlaylistName))
                    {
                        isDuplicate = true;
                        break;
                    }
                }

                if (isDuplicate)
                {
                    Toast.makeText(GlobalApplicationData.context,
                            R.string.duplicate_playlist, Toast.LENGTH_LONG).show();
                } else if (isSameAsCurrent)
                {
                    //If the current name is not changed, there is no need to rename the playlist,or no need to save.
                    return;
                }
                else
                {
                    // The name was trimmed, so blank input shows this toast instead of renaming.
                    if (newPlaylistName.length() == 0 || newPlaylistName.equalsIgnoreCase(""))
                    {
                        Toast.makeText(getActivity(),
                                R.string.rename_playlist_with_empty_name, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The rename is keyed by primary id, so the old name is not needed.
                        PlaylistManager.getInstance().renamePlaylist(playlistDisplay.getPrimaryId(), newPlaylistName);
                    }
                }
            }
        });
        // Cancel has no action of its own and only closes the dialog.
        builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {

            }
        });
        // GuiUtil shows the built dialog, passing textBox so the keyboard is tied to the name
        // field.
        GuiUtil.showAlertWithKeyboardForEditText(getActivity(), builder, textBox);
    }
}
