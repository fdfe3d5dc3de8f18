package com.dorletix.android.mapcentral.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File copies out of the app's assets.
 */
public class PathUtil {
    /**
     * Copies asset assetName to destPath through a temporary file, so a half-written copy never
     * sits under the final name. False, with nothing left behind, when the copy fails.
     */
    public static boolean copyAssetsFile(String destPath, String assetName, Context context) {
        File dest = new File(destPath);
        File tmp = new File(destPath + ".part");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(assetName);
            out = new FileOutputStream(tmp);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.close();
            out = null;
            return tmp.renameTo(dest);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
            tmp.delete();
        }
    }
}
