// Stand-in for ExoPlayer r1 (not served by any registry): opens file and http URIs in
// MediaPlayer (sending the user agent) and reports the transfer to its TransferListener.
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class DefaultUriDataSource implements DataSource {

    private final Context context;
    private final TransferListener listener;
    private final String userAgent;
    private boolean transferring;

    public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
        this.context = context;
        this.listener = listener;
        this.userAgent = userAgent;
    }

    @Override
    public void open(MediaPlayer player, Uri uri) throws IOException {
        Map<String, String> headers = new HashMap<>();
        if (userAgent != null) {
            headers.put("User-Agent", userAgent);
        }
        player.setDataSource(context, uri, headers);
        transferring = true;
        if (listener != null) {
            listener.onTransferStart();
        }
    }

    /**
     * MediaPlayer reports percentages, not byte counts, so progress is passed on with 0 bytes.
     */
    @Override
    public void onBufferingUpdate(int percent) {
        if (!transferring || listener == null) {
            return;
        }
        listener.onBytesTransferred(0);
        if (percent >= 100) {
            transferring = false;
            listener.onTransferEnd();
        }
    }
}
