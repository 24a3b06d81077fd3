// Stand-in for the YouTube Android Player API (not served by any registry): this build has no
// YouTube service to play through, so the YouTube app counts as not installed and callers take
// their WebView path.
package com.google.android.youtube.player;

import android.content.Context;

public final class YouTubeIntents {

    private YouTubeIntents() {
    }

    public static boolean isYouTubeInstalled(Context context) {
        return false;
    }

    public static String getInstalledYouTubeVersionName(Context context) {
        return null;
    }
}
