package com.elveto.playanywhere_backend_v3.logic.cache;

/**
 * Scrambles a cached media file as a stream: each byte is XORed with the key byte at its file
 * offset, so encrypt and decrypt are the same operation. One instance follows one file from offset
 * 0; chunks must be passed in file order, and skipped bytes must be reported with incPosition.
 */
public class CMEncryptor {

    /**
     * Seed of the key; it must never change, or files cached before could no longer be read.
     */
    private static final int KEY_SEED = 0x5EED;
    private static final byte[] KEY = ScrambleKeyGenerator.generateKey(KEY_SEED);

    /**
     * File offset of the next byte passed in.
     */
    private long position = 0;

    public void encrypt(byte[] data, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            data[i] ^= KEY[(int) (position++ % KEY.length)];
        }
    }

    public void decrypt(byte[] data, int offset, int length) {
        encrypt(data, offset, length);
    }

    public void incPosition(long skipped) {
        position += skipped;
    }
}
