package com.elveto.playanywhere_backend_v3.logic.cache;

public class ScrambleKeyGenerator {

    public static byte[] generateKey(int driveSize) {
        //
        // Generate the cipher key from the drive size.
        // This results in a unique pattern for each different size drive.
        //

        int i;
        byte byteArray[] = new byte[getKeySize()];

        int tempKey = driveSize;

        // fold all four bytes of the size into a single seed byte
        tempKey = (tempKey ^ (tempKey >>> 24 ^ tempKey >>> 16 ^ tempKey >>> 8)) & 0xFF;

        for (i = 0; i < byteArray.length; i++) {
            byteArray[i] = (byte) tempKey;
            // shift right, feeding bits 7, 2, 1 and 0 back into bit 7
            tempKey = (tempKey >>> 1 | tempKey & 0x80 ^ (tempKey & 4) << 5 ^ (tempKey & 2) << 6
                    ^ (tempKey & 1) << 7) & 0xFF;
        }

        return byteArray;
    }

    public static int getKeySize() {
        return 255;
    }
}
