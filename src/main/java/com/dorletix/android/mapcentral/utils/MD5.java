package com.dorletix.android.mapcentral.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Verifies downloaded map packages against the checksum the cloud gives for them.
 */
public class MD5 {
    /**
     * True when the file's MD5, in hex, equals checksum (case ignored). A missing checksum or an
     * unreadable file fails.
     */
    public static boolean checkMD5(String checksum, File file) {
        if (checksum == null || file == null || !file.isFile()) {
            return false;
        }
        String md5 = getFileMD5(file);
        return md5 != null && md5.equalsIgnoreCase(checksum.trim());
    }

    private static String getFileMD5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
