/*
 * Reads lines from a byte stream, ending each at a CR or LF byte and decoding the bytes with the
 * platform default charset.
 */
package com.elveto.playanywhere_backend_v3.logic.playback.music.loopback;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamLineReader {

    private InputStream inputStream;
    private byte[] buf = new byte[1024 * 500];

    public InputStreamLineReader(InputStream is) {
        inputStream = is;
    };

    public String readLine() throws IOException {
        int count = 0;
        int c;

        do {
            c = inputStream.read();
            if (c == -1) {
                break;
            } else if (c == 10 || c == 13) {
                if (count == 0)
                    return "";
                else
                    return new String(buf, 0, count);
            } else
                buf[count++] = (byte) c;
        } while (count < buf.length);

        // Returns null only at end of stream with nothing read.
        if (c == -1 && count == 0)
            return null;
        if (count > 0)
            return new String(buf, 0, count);
        else
            return "";
    }
}
