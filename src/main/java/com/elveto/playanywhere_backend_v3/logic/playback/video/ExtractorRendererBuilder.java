/*
 * Builds the renderers for a film read from one URI. A single ExtractorSampleSource reads the file
 * through a DefaultUriDataSource that reports its transfers to the player. Both the video and the
 * audio renderer take their tracks from that one source.
 */
package com.elveto.playanywhere_backend_v3.logic.playback.video;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

/**
 * Renderers for a single media file (e.g. MP4) read from a URI with the given extractor.
 */
public class ExtractorRendererBuilder implements FilmExoPlayer.RendererBuilder {

    /**
     * Buffer size of the sample source: 10 × 1024 × 1024 = 10,485,760 bytes. HlsRendererBuilder
     * reads the same constant.
     */
    static final int BUFFER_SIZE = 10 * 1024 * 1024;

    private final Context context;
    private final String userAgent;
    private final Uri uri;
    private final Extractor extractor;

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri, Extractor extractor) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
        this.extractor = extractor;
    }

    @Override
    public TrackRenderer[] buildRenderers(FilmExoPlayer player) {
        SampleSource sampleSource = new ExtractorSampleSource(uri, new DefaultUriDataSource(context, player, userAgent),
                extractor, FilmExoPlayer.RENDERER_COUNT, BUFFER_SIZE, null);
        // Video first, audio second: two renderers, the same RENDERER_COUNT the ExoPlayer is
        // created with. FilmExoPlayer.prepare finds the video renderer by its type, not its
        // position.
        return new TrackRenderer[]{new MediaCodecVideoTrackRenderer(sampleSource, player),
                new MediaCodecAudioTrackRenderer(sampleSource)};
    }
}
