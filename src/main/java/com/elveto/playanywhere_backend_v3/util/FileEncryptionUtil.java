package com.elveto.playanywhere_backend_v3.util;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.logic.cache.CMEncryptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Works on files written with CMEncryptor.
 */
public class FileEncryptionUtil {

    private static final String TAG = "FileEncryptionUtil";

    /**
     * Writes a decrypted copy of the file next to it, at its path plus tmpExt.
     *
     * @return the path of the copy, or null when it could not be written
     */
    public static String decryptFile(String encryptedPath, String tmpExt) {
        String decryptedPath = encryptedPath + tmpExt;
        try (FileInputStream in = new FileInputStream(encryptedPath);
             FileOutputStream out = new FileOutputStream(decryptedPath)) {
            CMEncryptor decryptor = new CMEncryptor();
            byte[] buffer = new byte[Configuration.DOWNLOAD_BUF_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                decryptor.decrypt(buffer, 0, count);
                out.write(buffer, 0, count);
            }
            return decryptedPath;
        } catch (IOException e) {
            Logger.log(TAG, "decryptFile", e);
            new File(decryptedPath).delete();
            return null;
        }
    }
}
