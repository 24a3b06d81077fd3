/*
 * Maps clicks on playback buttons, from both the compact and the now-playing control sets, to
 * calls on the inherited mPlaybackManager. It covers previous and next, play/pause with a state
 * change on StateButton views, shuffle, loop toggling and seeks of FIVE_MIN clamped to the track's
 * bounds. A static helper replaces the player's reported duration with the track's stored duration
 * when the two differ by more than a configured percentage.
 */
package com.elveto.SermonsNLIM.fragments.base;

import android.view.View;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.Track;
import com.elveto.playanywhere_guisupport_v3.fragments.base.BasePlayerFragment;
import com.elveto.playanywhere_guisupport_v3.views.StateButton;

public abstract class LayoutBasePlayerFragment extends BasePlayerFragment
{
    /**
     * Detect and handle player control UI events.
     *
     * @param view Player unit control button that was clicked
     */
    public void onClick(View view)
    {
        final int viewId = view.getId();

        switch (viewId)
        {
            case R.id.compact_playing_controls_button_backwards:
            case R.id.music_nowplaying_playing_controls_button_backwards:
                // Previous and next only act when the manager reports a neighbour, so a tap at
                // either end of the queue does nothing.
                if (mPlaybackManager.hasPrevious())
                {
                    mPlaybackManager.prev();
                }
                break;
            case R.id.compact_playing_controls_button_forwards:
            case R.id.music_nowplaying_playing_controls_button_forwards:
                if (mPlaybackManager.hasNext())
                {
                    mPlaybackManager.next();
                }
                break;
            case R.id.compact_playing_controls_button_playpause:
            case R.id.music_nowplaying_playing_controls_button_playpause:
                // As in updatePlaybackControls: state 1 (play) after pausing, state 0 (stop) after playing.
                if (mPlaybackManager.isPlaying())
                {
                    mPlaybackManager.pause();
                    if (view instanceof StateButton)
                    {
                        ((StateButton) view).updateToState(1);
                    }
                }
                else
                {
                    mPlaybackManager.play();
                    if (view instanceof StateButton)
                    {
                        ((StateButton) view).updateToState(0);
                    }
                }
                break;

            case R.id.music_nowplaying_playing_controls_button_shuffle:
                mPlaybackManager.shuffle();
                break;
            case R.id.music_nowplaying_playing_controls_button_loop:
                // Loop is a toggle: each tap flips the manager's current loop flag.
                mPlaybackManager.setLoop(!mPlaybackManager.isLoop());
                break;

            case R.id.compact_playing_skip_five_forward:
            case R.id.music_nowplaying_playing_controls_skip_five_forward:
                // The offset is FIVE_MIN = 300000 ms, clamped to the duration. Example:
                // 1000000 + 300000 on a 1200000 ms track seeks to 1200000.
                int fiveMinFwdPos = mPlaybackManager.getCurrentPlayingPosition() + FIVE_MIN;
                int duration = mPlaybackManager.getDuration();
                fiveMinFwdPos = ( fiveMinFwdPos > duration ) ? duration : fiveMinFwdPos;
                mPlaybackManager.seekTo(fiveMinFwdPos);
                break;

            case R.id.music_nowplaying_playing_controls_skip_five_backward:
                // Clamped at zero instead of the duration; for example 120000 ms minus 300000
                // gives -180000, so the seek goes to 0.
                int fiveMinBckPos = mPlaybackManager.getCurrentPlayingPosition() - FIVE_MIN;
                fiveMinBckPos = ( fiveMinBckPos < 0 ) ? 0 : fiveMinBckPos;
                mPlaybackManager.seekTo(fiveMinBckPos);
                break;

            default:
                break;
        }
    }

    /**
     * Returns the given duration in milliseconds unless the item is a Track with a positive stored
     * duration that differs from it by more than the configured tolerance.
     */
    protected static long fixDurationIfNeeded(final Itemable item, long duration)
    {
        if(item == null)
        {
            return duration;
        }

        // Items that are not Track yield 0 and so keep the given duration.
        long itemDuration = (item instanceof Track) ? ((Track) item).getDuration() : 0L;

        if(itemDuration <= 0)
        {
            return duration;
        }

        /** Track duration is in seconds, convert to milliseconds first */
        itemDuration = itemDuration * 1000L;
        final long possibleDelta = Configuration.getPercentsDifferenceToCompareDurations();
        // A delta of zero or less turns the correction off. Example: a 600 s track becomes 600000
        // ms and a delta of 5 gives a tolerance of 30000, so a reported 550000 (off by 50000) is
        // replaced with 600000.
        if ((possibleDelta > 0) && (Math.abs(itemDuration - duration) > ((possibleDelta * itemDuration) / 100)))
        {
            duration = itemDuration;
        }

        return duration;
    }
}
