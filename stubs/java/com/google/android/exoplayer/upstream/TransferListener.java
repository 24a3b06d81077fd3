// Stand-in for ExoPlayer r1 (not served by any registry): told when a data transfer starts,
// progresses and ends.
package com.google.android.exoplayer.upstream;

public interface TransferListener {

    void onTransferStart();

    void onBytesTransferred(int bytesTransferred);

    void onTransferEnd();
}
