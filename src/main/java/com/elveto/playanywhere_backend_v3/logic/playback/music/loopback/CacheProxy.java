package com.elveto.playanywhere_backend_v3.logic.playback.music.loopback;

import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.elveto.playanywhere_backend_v3.R;
import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.dao.Track;
import com.elveto.playanywhere_backend_v3.logic.cache.CMEncryptor;
import com.elveto.playanywhere_backend_v3.managers.DiskManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.apache.http.Header;
import org.apache.http.HttpRequest;

/**
 * Serves a track file cached on disk as an HTTP response over the given socket. A metadata header
 * is sent before the audio unless the file starts with an ID3 tag.
 */
public class CacheProxy extends StreamProxy {
    private static final String LOG_TAG = CacheProxy.class.getName();
    private static final String HTTPHEADER200 = "HTTP/1.1 200 OK\nKeep-Alive: timeout=15, max=100\nConnection: Keep-Alive\nContent-Type: audio/mpeg\nContent-Length: "; //respect 200 for whole data file
    private static final String HTTPHEADER206 = "HTTP/1.1 206 OK\nKeep-Alive: timeout=15, max=100\nConnection: Keep-Alive\nContent-Type: audio/mpeg\nContent-Length: "; //respect 206 for trimmed data file
    private DiskManager mDiskManager;



    public CacheProxy() {
    }

    @Override
    public void init() {
        setPort(0);
        mDiskManager = DiskManager.getInstance();
        super.init();
    }

    /**
     * Serves the cached track file over the socket.
     *
     * @param request Http Request.
     * @param socket  TcpSocket.
     * @param track   The track to play.
     * @param host    Host.
     * @param isTile  Is tile.
     * @throws IllegalStateException IllegalStateException.
     * @throws IOException           IOException.
     */
    @Override
    protected void processRequest(HttpRequest request, Socket socket, Track track, String host, boolean isTile) throws IllegalStateException, IOException {
        // Without a context or the storage permission, nothing is written to the socket before it
        // is closed.
        if(Configuration.GLOBALCONTEXT == null || ContextCompat.checkSelfPermission(Configuration.GLOBALCONTEXT, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            socket.close();
            return;
        }
        Log.d(LOG_TAG,"processing");
        CMEncryptor encryptor = new CMEncryptor();
        boolean isEncrypted = track.isEncrypted();
        long skipped = 0;
        int count = 0;
        Log.d(LOG_TAG, "Reading...");
        try {

            File trackFile = new File(mDiskManager.getTrackPath(track.getPrimaryId()));
            InputStream data = new FileInputStream(trackFile);
            InputStream meta = Configuration.GLOBALCONTEXT.getResources().openRawResource(R.raw.meta_header);
            // All 3200 bytes of this array are sent before the first chunk, whatever count the
            // read returned.
            byte[] header = new byte[3200];
            try {
                meta.read(header,0,header.length);
            } finally {
                meta.close();
            }
            // The file's own first bytes, decrypted, tell whether it starts with an ID3 tag.
            byte[] start = new byte[3];
            try (InputStream head = new FileInputStream(trackFile)) {
                head.read(start);
            }
            if (isEncrypted) {
                new CMEncryptor().decrypt(start, 0, start.length);
            }
            boolean needMeta = !(start[0] == 73 && start[1] == 68 && start[2] == 51);
            try {
                //We need to branch if range is requested:
                // 1. read current part in bytes
                // 2. rewrite the header
                // 3. skip in the inputstream
                String httpHeader = HTTPHEADER200;
                // Offsets count the metadata header that is sent before a file without an ID3 tag.
                long total = trackFile.length() + (needMeta ? header.length : 0);
                if (request.containsHeader("Range")) {
                    String range = null;
                    for (Header head : request.getAllHeaders()
                            ) {
                        if (head.getName().equals("Range")) {
                            range = head.getValue().subSequence(head.getValue().indexOf("=") + 1, head.getValue().indexOf("-")).toString();
                            skipped = Long.parseLong(range.replaceAll("[^0-9.]", ""));
                        }
                    }
                    httpHeader = HTTPHEADER206;
                    httpHeader = httpHeader + (total - skipped) + "\nContent-Range: bytes " + range + "-" + (total - 1) + "/" + total + "\r\n";
                } else {
                    skipped = 0;
                    httpHeader = httpHeader + total + "\n";
                }
                System.out.println(httpHeader);
                // The extra newline ends the header block before any body bytes.
                byte[] headerbytes = (httpHeader + "\n").getBytes();
                socket.getOutputStream().write(headerbytes, 0, headerbytes.length);
                Log.d(LOG_TAG, "Written headers: " + httpHeader);
                byte[] buffer = new byte[1024 * 500];
                int n = 0;

                // A range that starts inside the metadata header sends the rest of it first.
                int metaFrom = needMeta ? (int) Math.min(skipped, header.length) : 0;
                skipped -= metaFrom;
                if(skipped > 0)
                {
                    // skip may skip fewer bytes than asked. The decryptor advances by the count
                    // actually skipped, so its position stays matched to the file offset.
                    long skippedresult = data.skip(skipped);
                    if(isEncrypted && skippedresult > 0) {
                        encryptor.incPosition(skippedresult);
                    }
                }


                // Stops at end of file, or when isRunning is cleared while streaming.
                while (isRunning) {

                    n = data.read(buffer, 0, buffer.length);
                    if (n == -1) {
                        break;
                    }                    
                    
                    // Prepend the metadata header unless the data already starts with an ID3 tag
                    if(needMeta) {
                        socket.getOutputStream().write(header, metaFrom, header.length - metaFrom);
                    }
                    needMeta = false;
                    
                    if (isEncrypted) {
                        // Decrypts in place, and only the n bytes just read.
                        encryptor.decrypt(buffer,0,n);
                    }
                    socket.getOutputStream().write(buffer, 0, n);
                    count += n;
                    Log.d(LOG_TAG, "Written..." + count);
                }
            } finally {
                try {
                    data.close();
                } catch (Throwable t) {
                }
            }

        } catch (Exception exc) {
            // Any failure, including a missing track file, is only logged. The finally below still
            // closes the socket.
            Log.e("", exc.getMessage(), exc);
        } finally {
            socket.close();
        }

    }
}
