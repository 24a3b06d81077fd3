package com.elveto.playanywhere_backend_v3.logic.cache;


import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.dao.Track;
import com.elveto.playanywhere_backend_v3.logic.playback.music.PlaybackUtil;
import com.elveto.playanywhere_backend_v3.logic.playback.music.loopback.CacheProxy;
import com.elveto.playanywhere_backend_v3.logic.playback.music.loopback.StreamProxy;
import com.elveto.playanywhere_backend_v3.managers.DiskManager;
import com.elveto.playanywhere_backend_v3.util.FileEncryptionUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** An encrypted track is cached scrambled while it streams and reads back as sent, whole or from an offset. */
@RunWith(RobolectricTestRunner.class)
public class CacheFormatTest {
    @Rule
    public AppRule app = new AppRule();

    /** The answer to a GET to a loopback proxy, headers and body, as a player reads it until the proxy closes. */
    private static String response(int port, String path, String range) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                    + (range == null ? "" : "Range: bytes=" + range + "-\r\n") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /** The body of such a GET. */
    private static byte[] get(int port, String path, String range) throws IOException {
        String all = response(port, path, range);
        return all.substring(all.indexOf("\n\n") + 2).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void assertEndsWith(byte[] expected, byte[] actual) {
        assertArrayEquals(expected, Arrays.copyOfRange(actual, Math.max(0, actual.length - expected.length), actual.length));
    }

    @Test
    public void encryptedCacheReadsBackWhatWasStreamed() throws Exception {
        TestApp.signIn();
        Track track = new Track(101, "Faith That Moves", 1, Track.STREAMABLE_STATE, 1860, Track.SERMON_TYPE);
        String handle = PlaybackUtil.getStreamUrl(track);
        track.setEncrypt(true); // as a handle with "encrypt": "true" sets it
        byte[] original = Files.readAllBytes(Paths.get("stubs/server/media/tracks/sermon.mp3"));

        StreamProxy stream = new StreamProxy();
        stream.init();
        stream.start();
        stream.addTrack(track);
        // A range that the player asks for first is played, but not kept as the whole track.
        assertArrayEquals(Arrays.copyOfRange(original, 1000, original.length), get(stream.getPort(), "/" + handle + "?101", "1000"));
        assertArrayEquals(original, get(stream.getPort(), "/" + handle + "?101", null));
        TestApp.waitFor("the cached file", () -> DiskManager.getInstance().getTrackPath(101) != null);
        String cached = DiskManager.getInstance().getTrackPath(101);
        assertFalse(Arrays.equals(original, Files.readAllBytes(Paths.get(cached))));

        CacheProxy cache = new CacheProxy();
        cache.init();
        cache.start();
        cache.addTrack(track);
        byte[] whole = get(cache.getPort(), "/?101", null);
        assertEndsWith(original, whole);
        assertEndsWith(Arrays.copyOfRange(original, 1000, original.length), get(cache.getPort(), "/?101", "1000"));
        // A range counts the bytes of the whole answer, the metadata header sent before the file included.
        String part = response(cache.getPort(), "/?101", "1000");
        assertTrue(part, part.contains("Content-Length: " + (whole.length - 1000) + "\n"));
        assertTrue(part, part.contains("Content-Range: bytes 1000-" + (whole.length - 1) + "/" + whole.length + "\r\n"));
        assertArrayEquals(Arrays.copyOfRange(whole, 1000, whole.length), get(cache.getPort(), "/?101", "1000"));
        assertArrayEquals(original, Files.readAllBytes(Paths.get(FileEncryptionUtil.decryptFile(cached, Configuration.TMP_EXT))));
        stream.stop();
        cache.stop();
    }
}
