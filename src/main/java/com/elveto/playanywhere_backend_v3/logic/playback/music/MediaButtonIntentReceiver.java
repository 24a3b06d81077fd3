/*
 * Turns one media-button broadcast into at most one PlaybackManager call. Intents with another
 * action, intents without a key event, key releases and auto-repeats are ignored. Each remaining
 * key code maps to play, pause, a play/pause toggle, stop, next or previous.
 */
package com.elveto.playanywhere_backend_v3.logic.playback.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;

/**
 * Receives the headset and media keys PlaybackService registers for and hands each key press to
 * PlaybackService as the matching PlaybackManager request.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only the first ACTION_DOWN of a press acts. Without the down check every press would act
        // twice, once for down and once for up, and without the repeat check holding a key would
        // send the command again for each repeat.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) {
            return;
        }
        final PlaybackManager playbackManager = PlaybackManager.getInstance();
        // Key codes with no case, such as fast-forward or rewind, fall out of the switch and do
        // nothing.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // The headset hook and the play/pause key toggle on what isPlaying answers at this
                // moment.
                if (playbackManager.isPlaying()) {
                    playbackManager.pause();
                } else {
                    playbackManager.play();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                playbackManager.play();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                playbackManager.pause();
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                playbackManager.stop();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                playbackManager.next();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                playbackManager.prev();
                break;
        }
    }
}
