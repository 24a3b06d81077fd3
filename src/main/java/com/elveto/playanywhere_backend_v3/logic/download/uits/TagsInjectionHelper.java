package com.elveto.playanywhere_backend_v3.logic.download.uits;

import com.elveto.playanywhere_backend_v3.dao.Track;
import com.elveto.playanywhere_backend_v3.logic.cache.CacheUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Tracks one download's tag injection state; create one instance per download and feed it every
 * chunk in order, because the flags below only ever move forward.
 */
public class TagsInjectionHelper {

    private boolean firstTime = true;
    private boolean inserted = false;
    private boolean id3Found = false;
    private boolean headerWritten = false;
    private byte[] blob; // the content which should be injected
    /**
     * Holds copies of the leading downloaded bytes until the end of the ID3 tag is found and the
     * blob is injected.
     */
    private ByteArrayOutputStream os = new ByteArrayOutputStream();
    private Track track;
    boolean process = false;

    /**
     * constructs Helper class which handles id3 tags
     * 
     * @param track The track which may have blob
     * @param contentType the content type of the download; only "audio/mpeg" is processed
     */
    public TagsInjectionHelper(final Track track, final String contentType) {
        super();
        this.track = track;
        this.blob = track.getOwnerBlob();
        // Only MPEG audio gets tag handling; contentType and track must be non-null, since both
        // are dereferenced here.
        this.process = contentType.equals("audio/mpeg");
    }

    /**
     * for now only called once for each download to check
     * if pre injection (id3 tag injection into media files) could be done
     * 
     * @return true until the first pre injection was done
     */
    public boolean shouldDoPreInjection() {
        // in time of preparation(lazy-download) we need to create an ID3-TAG only (no media content exists yet).
        if (firstTime) {
            return true;
        }
        return false;
    }

    /**
     * checks if we have to insert Id3 only or the blob
     * 
     * @param os
     * @param osId3
     * @param bufferData
     * @throws java.io.IOException
     */
    public void preInject(final OutputStream os, final OutputStream osId3, final byte[] bufferData) throws IOException {

        // Only the first call inspects data, and bufferData must hold at least 3 bytes.
        if (firstTime && process) {
            // some files start always with id3-tag (data=eoid3+media)
            // others in case they have preview only start with a 10byte header (data=10byte_header+preview+eoid3+media)
            if (bufferData[0] == 73 && bufferData[1] == 68 && bufferData[2] == 51) { // "ID3" // ascii 73=I, 68=D, 51=3
                // Enables blob injection in doInjectOrWriteIteration; a created tag is not written
                // in this case.
                id3Found = true;
            } else {
                // no id3-tag found, so we insert a created Id3 instead of the blob
                byte[] tags = CacheUtils.createId3(this.track);
                if (osId3 != null) {
                    osId3.write(tags);
                    // Stays false when osId3 is null, but id3Found is also false then, so later
                    // chunks just pass through.
                    inserted = true;
                }
            }
        }
        // Cleared even when process is false, so shouldDoPreInjection returns false from now on.
        firstTime = false;
    }

    /**
     * do the injection of the blob(if there is one), may write the downloaded bytes,
     * parts of it into an local buffer
     * 
     * @param os
     * @throws java.io.IOException
     */
    public long doInjectOrWriteIteration(final OutputStream os, long totalLoad, final String contentType, final byte[] bufferData,
            final int length) throws IOException {

        if (id3Found && process) {
            if (!inserted) {
                // Every chunk is copied here until insertion, so a tag end that spans chunks can
                // still be found; output is held back until 10 bytes are buffered.
                this.os.write(bufferData, 0, length);

                // if we have already received the header-part and we find ID3 (header), then we parse the id3-container
                if (this.os.size() >= 10 && !headerWritten) {
                    final ByteArrayInputStream is = new ByteArrayInputStream(this.os.toByteArray());
                    final byte[] osArray = this.os.toByteArray();

                    // FLAGS-size
                    final byte[] data = new byte[10];
                    is.read(data);
                    // size is stored synchsafe in bytes 6..9 of the header (excluding the 10 byte header)
                    int size = 0xFF & data[9] | (0xFF & data[8]) << 7 | (0xFF & data[7]) << 14 | (0xFF & data[6]) << 21;
                    final int newId3Length = blob.length;
                    // The rewritten header must count the injected blob too, or players would cut
                    // the tag short.
                    size += newId3Length;

                    // ByteBuffer writes big-endian, the byte order of the ID3 size field.
                    final byte[] sizeArray = ByteBuffer.allocate(4).putInt(CacheUtils.synchsafe(size)).array();

                    // write id3 header and new size to os
                    os.write(data, 0, 6);
                    // The new header is the same 10 bytes long as the old one, so totalLoad still
                    // matches the input offset here.
                    os.write(sizeArray);
                    // update value for position in outputstream (6 byte header + 4 byte size)
                    totalLoad += 6 + sizeArray.length;

                    // Search for the end of the ID3 header.
                    // return -1 if id3 header does not end within current buffer.
                    final int endOfId3 = CacheUtils.parse(this.os, contentType);
                    // skip header and write id3 to os
                    if (endOfId3 != -1) {
                        // skip the old 10 byte header
                        os.write(osArray, 10, endOfId3 - 10);

                        // inject the Blob into id3-tag
                        os.write(blob);

                        // update the totalLoad (position of where we are now)
                        // (we increase it always by the length of the written data, but an exception are the headers=skipped)
                        totalLoad += endOfId3 - 10; // we skip first 10bytes header
                        totalLoad += newId3Length; // plus the blob

                        // write the rest (+we skip the full id3 tag
                        os.write(osArray, endOfId3, osArray.length - endOfId3);
                        // sync position
                        totalLoad += osArray.length - endOfId3;

                        inserted = true;
                        this.os.close();
                    } else {
                        // The tag ends in a later chunk; the blob is injected in the headerWritten
                        // branch then.
                        os.write(osArray, 10, osArray.length - 10);
                        totalLoad += osArray.length - 10;
                    }
                    is.close();
                    // Ensures the header is rewritten only once per download.
                    headerWritten = true;
                } else if (headerWritten) {
                    final int endOfId3 = CacheUtils.parse(this.os, contentType);
                    if (endOfId3 != -1) {
                        // number of bytes of the buffer behind the end of the id3 container
                        int pos = (int) (length + totalLoad - (totalLoad > endOfId3 ? (int) totalLoad : endOfId3));

                        // write until end of id3-tag
                        final int p1 = length - pos;
                        // With totalLoad 1024, length 1024 and endOfId3 1500, pos is 548 and p1
                        // 476, so the blob lands right after input byte 1500.
                        os.write(bufferData, 0, p1);
                        totalLoad += p1;

                        // inject the Blob into id3-tag
                        os.write(blob);
                        totalLoad += blob.length; // + injected blob

                        // write postId3-data
                        final int newLength = length - p1;
                        os.write(bufferData, p1, newLength);
                        totalLoad += newLength;

                        inserted = true;
                        this.os.close();
                    } else {
                        os.write(bufferData, 0, length);
                        totalLoad += length;
                    }
                }
            } else {
                // After insertion every chunk passes through unchanged.
                os.write(bufferData, 0, length);
                totalLoad += length;
            }
        } else {
            os.write(bufferData, 0, length);
            totalLoad += length;
        }
        // The caller must pass this value back on the next call, because offsets are derived from
        // it.
        return totalLoad;
    }

}
