package com.dorletix.android.mapcentral.utils;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * A small string cache: one file per key in the app's cache directory. The system may clear it,
 * so a miss must always be allowed for.
 */
public class AndroidCache {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private final File dir;

    private AndroidCache(File dir) {
        this.dir = dir;
    }

    public static AndroidCache get(Context context) {
        File dir = new File(context.getCacheDir(), "AndroidCache");
        dir.mkdirs();
        return new AndroidCache(dir);
    }

    /**
     * Failures are only printed; the old value, if any, is then dropped.
     */
    public void put(String key, String value) {
        File file = new File(dir, key);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(value.getBytes(UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        } finally {
            close(out);
        }
    }

    /**
     * Null when nothing is cached under key or it cannot be read.
     */
    public String getAsString(String key) {
        File file = new File(dir, key);
        if (!file.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(bytes, 0, read, UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
