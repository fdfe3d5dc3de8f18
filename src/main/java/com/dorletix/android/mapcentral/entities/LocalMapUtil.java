/*
 * Prepares one bundled city map from the app's assets. initAccessFile copies an encrypted asset
 * into the download directory on a background thread. completeLocalData later checks that copy
 * against the map's checksum, decrypts it, unzips it and moves the extracted folder into the map's
 * directory. Only a CityMap whose pinyin equals the fixed local pinyin is handled, and the
 * resulting directory is saved in preferences so the copy is skipped once that directory exists.
 * Because the copy runs asynchronously, completeLocalData leaves the map untouched if the copied
 * file is not there yet.
 */
package com.dorletix.android.mapcentral.entities;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.dorletix.android.mapcentral.unzip.FileEncryptAndDecrypt;
import com.dorletix.android.mapcentral.unzip.ZipUtils;
import com.dorletix.android.mapcentral.utils.MD5;
import com.dorletix.android.mapcentral.utils.PathUtil;
import com.dorletix.android.mapcentral.utils.PreferenceUtils;
import com.dorletix.android.mapcentral.utils.SJBGlobalContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;

import net.lingala.zip4j.exception.ZipException;

public class LocalMapUtil {
    private static String localPinYin = "xiang-gang";
    public static final String TAG = "LocalMapUtil hwr";
    public static final String ASSETS_FILE_NAME = "i";
    public static final String TAG_LOCAL_MAP_DIR = "local_mapDir";


    /**
     * Does nothing unless the map matches the bundled pinyin and is not already STATE_NORMAL. On
     * success it marks the map normal, points it at the extracted directory and records that path.
     * A null result (no copied file) or an IOException (checksum or unzip failure) leaves the
     * map's state and directory unchanged. Returns the same instance it was given.
     */
    public static CityMap completeLocalData(final Context context , final CityMap cityMap){
        if (cityMap.getPinyin().equals(getLocalPinYin()) && cityMap.getState() != CityMap.STATE_NORMAL) {
            try {
                Log.d(TAG, "on " + "completeLocalData" + "_" + localPinYin);
                File mapDir = decryptAndUnzip(context, cityMap, getlocalTempFile(context));
                if (mapDir != null && mapDir.exists()) {
                    cityMap.setState(CityMap.STATE_NORMAL);
                    cityMap.setMapDir(mapDir.getAbsolutePath());
                    PreferenceUtils.with(context).save(TAG_LOCAL_MAP_DIR, mapDir.getAbsolutePath());
                }
            } catch (IOException e) {
                Log.e(TAG, "completeLocalData" + "_:" + e.getMessage());
                e.printStackTrace();
            }
        }
        return cityMap;
    }


    //将文件拷贝出来到可用的存储区域
    public static void initAccessFile(final Context context){
        // The saved path is written by completeLocalData; while that directory exists on disk, the
        // asset is not copied again.
        String localMapDir = PreferenceUtils.with(context).getString(TAG_LOCAL_MAP_DIR, "");
        File  localMap= new File(localMapDir);
        if(!localMap.exists()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PathUtil.copyAssetsFile(getlocalTempFile(context).toString() , LocalMapUtil.ASSETS_FILE_NAME, SJBGlobalContext.getContext());
                }
            }).start();
        }
    }

    /**
     * Creates the download directory if needed so the asset copy has somewhere to land, then
     * returns the fixed asset name inside it.
     */
    public static File getlocalTempFile(Context context){
        File downloadDir = CityMap.getDownloadDir(context);
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }
        return  new File(CityMap.getDownloadDir(context), ASSETS_FILE_NAME);
    }

    private static File decryptAndUnzip(Context context, CityMap cityMap, File localFile) throws IOException {
        Log.e(TAG, localFile.toString());
        // A missing file means the asset copy has not happened or has not finished; returning null
        // lets the caller skip without an error.
        if (!localFile.exists()) return null;

        // A copy whose MD5 does not match the map's checksum is deleted, so it is not reused on a
        // later attempt.
        if (!MD5.checkMD5(cityMap.getChecksum(), localFile)) {
            Log.d("MD5", "文件校验失败" + "path: " + localFile.getAbsolutePath());
            localFile.delete();
            throw new IOException("文件校验失败");
        }

        String decryptFilePath = FileEncryptAndDecrypt
                .decrypt(localFile.getAbsolutePath(),
                        cityMap.getZipFile(context).getAbsolutePath(), 16);
        try {
            File outputDir = new File(cityMap.getTmpDir(context), cityMap.getObjectId());
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }
            ZipUtils.unzip(decryptFilePath, outputDir.getAbsolutePath(), "");
            // Only directories are kept, and the first one listFiles returns is taken as the map
            // folder. listFiles gives no ordering guarantee, so the archive must hold a single
            // top-level folder.
            File[] mapFiles = outputDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });
            if (mapFiles.length < 1) {
                throw new IOException("解压缩失败!");
            } else {
                File mapFileDir = mapFiles[0];
                mapFileDir.renameTo(cityMap.getMapFileDir(context));
            }
        } catch (ZipException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
            throw new IOException("解压缩失败!");
        } finally {
            cityMap.trimOldFile(context);
            cityMap.trimTmpFiles(context);
        }

        return cityMap.getMapFileDir(context);
    }

    public static String getLocalPinYin() {
        return localPinYin;
    }

    /**
     * Concatenates the asset's lines without line separators, which suits JSON text. On an
     * IOException it returns whatever was read before the failure, possibly nothing.
     */
    public static String getAssetsJson( String fileName ){
        StringBuilder stringBuilder = new StringBuilder();
        try {
            AssetManager assetManager = SJBGlobalContext.getContext().getAssets();
            BufferedReader bf = new BufferedReader(new InputStreamReader(
                    assetManager.open(fileName)));
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
            bf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

}
