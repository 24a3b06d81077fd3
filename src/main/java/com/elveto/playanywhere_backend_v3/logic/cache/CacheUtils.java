package com.elveto.playanywhere_backend_v3.logic.cache;

import com.elveto.playanywhere_backend_v3.dao.Track;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * ID3v2.3 helpers for cached MP3 files.
 */
public class CacheUtils {

    private static final int ID3_HEADER_SIZE = 10;

    /**
     * A whole ID3v2.3 tag for the track: a TIT2 frame with its name, then the track's owner blob
     * (already a complete PRIV frame, or empty).
     */
    public static byte[] createId3(Track track) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        if (track.getName() != null) {
            // text encoding 1: UTF-16 with byte order mark
            byte[] text = track.getName().getBytes(StandardCharsets.UTF_16);
            frames.write(ByteBuffer.allocate(ID3_HEADER_SIZE + 1).put("TIT2".getBytes(StandardCharsets.ISO_8859_1))
                    .putInt(text.length + 1).putShort((short) 0).put((byte) 1).array(), 0, ID3_HEADER_SIZE + 1);
            frames.write(text, 0, text.length);
        }
        byte[] blob = track.getOwnerBlob();
        frames.write(blob, 0, blob.length);

        byte[] body = frames.toByteArray();
        return ByteBuffer.allocate(ID3_HEADER_SIZE + body.length).put("ID3".getBytes(StandardCharsets.ISO_8859_1))
                .put((byte) 3).put((byte) 0).put((byte) 0).putInt(synchsafe(body.length)).put(body).array();
    }

    /**
     * Encodes a size below 2^28 in the ID3 synchsafe form: 7 bits in each of 4 bytes.
     */
    public static int synchsafe(int value) {
        return (value & 0x7F) | (value & 0x3F80) << 1 | (value & 0x1FC000) << 2 | (value & 0xFE00000) << 3;
    }

    /**
     * The offset just past the ID3 tag that the buffer starts with (its 10 byte header plus the
     * size in it), or -1 when the buffer holds no ID3 header or not yet the whole tag. The
     * callers' log tag is not read.
     */
    public static int parse(ByteArrayOutputStream buffer, String logTag) {
        byte[] data = buffer.toByteArray();
        if (data.length < ID3_HEADER_SIZE || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            return -1;
        }
        int end = ID3_HEADER_SIZE + ((data[6] & 0x7F) << 21 | (data[7] & 0x7F) << 14 | (data[8] & 0x7F) << 7 | (data[9] & 0x7F));
        return end <= data.length ? end : -1;
    }
}
