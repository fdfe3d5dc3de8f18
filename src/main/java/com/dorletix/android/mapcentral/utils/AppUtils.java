package com.dorletix.android.mapcentral.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Device, service and storage helpers.
 */
public class AppUtils {
    private static final String PREF_DEVICE_ID = "device_id";

    /**
     * ANDROID_ID, or a random id kept in preferences on devices that have none.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            PreferenceUtils prefs = PreferenceUtils.with(context);
            id = prefs.getString(PREF_DEVICE_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.save(PREF_DEVICE_ID, id);
            }
        }
        return id;
    }

    public static boolean isServiceRunning(Context context, String serviceClassName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(serviceClassName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Installed maps live here. It is on the same storage as getDiskCacheDir, so an unzipped map
     * can be moved in with File.renameTo.
     */
    public static File getMapDir(Context context) throws IOException {
        File base = isExternalStorageUsable(context) ? context.getExternalFilesDir(null) : context.getFilesDir();
        return makeDir(new File(base, "maps"));
    }

    /**
     * A named directory under the cache (downloads "map-dl", unzip work "tmp").
     */
    public static File getDiskCacheDir(Context context, String uniqueName) throws IOException {
        File base = isExternalStorageUsable(context) ? context.getExternalCacheDir() : context.getCacheDir();
        return makeDir(new File(base, uniqueName));
    }

    private static boolean isExternalStorageUsable(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && context.getExternalFilesDir(null) != null && context.getExternalCacheDir() != null;
    }

    private static File makeDir(File dir) throws IOException {
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("cannot create " + dir);
        }
        return dir;
    }

    /**
     * Deletes a file, or a directory with everything in it. False for null, or when something is
     * left.
     */
    public static boolean deleteDirectory(File file) {
        if (file == null) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        file.delete();
        return !file.exists();
    }

    /**
     * A download of mapSizeMb needs room for the package, its decrypted copy and the unpacked
     * files: three times its size on the map storage.
     */
    public static boolean checkDiskSpace(long mapSizeMb) {
        try {
            long freeMb = getMapDir(SJBGlobalContext.getContext()).getUsableSpace() / 1024 / 1024;
            return freeMb >= mapSizeMb * 3;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static float dp2px(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static String getAppName(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
