package com.dorletix.android.mapcentral.unzip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Map packages are zips whose first bytes are inverted (each XOR 0xFF), so they don't open as
 * plain zips. Inverting the same bytes again gives the zip back: the operation is its own inverse.
 */
public class FileEncryptAndDecrypt {

    /**
     * Writes a copy of srcPath to dstPath with its first headLength bytes inverted, creating
     * dstPath's folder if needed, and returns dstPath.
     */
    public static String decrypt(String srcPath, String dstPath, int headLength) throws IOException {
        File dst = new File(dstPath);
        File parent = dst.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        InputStream in = new FileInputStream(srcPath);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[8192];
                int done = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    for (int i = 0; i < n && done + i < headLength; i++) {
                        buffer[i] = (byte) (buffer[i] ^ 0xFF);
                    }
                    done += n;
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return dst.getAbsolutePath();
    }
}
