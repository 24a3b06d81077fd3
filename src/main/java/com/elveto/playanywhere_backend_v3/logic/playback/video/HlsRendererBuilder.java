package com.elveto.playanywhere_backend_v3.logic.playback.video;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

/**
 * Renderers for an HLS stream given by its playlist URL. The player in stubs/java (a
 * MediaPlayer) reads the playlist and its segments itself, so no extractor is given, and it
 * picks the audio output itself, so the audio capabilities are not needed.
 */
public class HlsRendererBuilder implements FilmExoPlayer.RendererBuilder {

    private final Context context;
    private final String userAgent;
    private final String url;

    public HlsRendererBuilder(Context context, String userAgent, String url, AudioCapabilities audioCapabilities) {
        this.context = context;
        this.userAgent = userAgent;
        this.url = url;
    }

    @Override
    public TrackRenderer[] buildRenderers(FilmExoPlayer player) {
        SampleSource sampleSource = new ExtractorSampleSource(Uri.parse(url), new DefaultUriDataSource(context, player, userAgent),
                null, FilmExoPlayer.RENDERER_COUNT, ExtractorRendererBuilder.BUFFER_SIZE, null);
        return new TrackRenderer[]{new MediaCodecVideoTrackRenderer(sampleSource, player),
                new MediaCodecAudioTrackRenderer(sampleSource)};
    }
}
