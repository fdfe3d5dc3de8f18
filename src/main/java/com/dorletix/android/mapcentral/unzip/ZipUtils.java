package com.dorletix.android.mapcentral.unzip;

import android.text.TextUtils;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * Unpacks map packages with zip4j.
 */
public class ZipUtils {

    /**
     * Extracts zipPath into folder. An empty password means the entries are not encrypted; a file
     * that is not a valid zip throws.
     */
    public static void unzip(String zipPath, String folder, String password) throws ZipException {
        ZipFile zipFile = new ZipFile(zipPath);
        if (!zipFile.isValidZipFile()) {
            throw new ZipException("not a valid zip: " + zipPath);
        }
        if (!TextUtils.isEmpty(password) && zipFile.isEncrypted()) {
            zipFile.setPassword(password);
        }
        zipFile.extractAll(folder);
    }
}
