package com.dorletix.android.mapcentral.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.dorletix.android.mapcentral.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The bundled map package: a zip of one folder with its first 16 bytes inverted.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalMapUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void packageIsCheckedDecryptedAndUnpacked() throws Exception {
        byte[] pack = makePackage();
        String md5 = md5(pack);
        File local = LocalMapUtil.getlocalTempFile(context);
        Files.write(local.toPath(), pack);

        CityMap map = LocalMapUtil.completeLocalData(context,
                CityMaps.city("city_xianggang", "香港", "xiang-gang", md5, "china", "中国", "asia", "Asia"));

        assertEquals(CityMap.STATE_NORMAL, map.getState());
        File mapDir = new File(AppUtils.getMapDir(context), "city_xianggang-" + md5);
        assertEquals(mapDir.getAbsolutePath(), map.getMapDir().getAbsolutePath());
        assertEquals("tiles", new String(Files.readAllBytes(new File(mapDir, "1_central.mbtiles").toPath()), "UTF-8"));
    }

    @Test
    public void changedByteFailsTheCheck() throws Exception {
        byte[] pack = makePackage();
        String md5 = md5(pack);
        pack[pack.length / 2] ^= 1;
        File local = LocalMapUtil.getlocalTempFile(context);
        Files.write(local.toPath(), pack);

        CityMap map = LocalMapUtil.completeLocalData(context,
                CityMaps.city("city_xianggang", "香港", "xiang-gang", md5, "china", "中国", "asia", "Asia"));

        assertEquals(CityMap.STATE_NULL, map.getState());
        assertNull(map.getMapDir());
        // The bad copy is dropped so the next launch copies the asset again.
        assertFalse(local.exists());
    }

    /** The inverse of FileEncryptAndDecrypt.decrypt: zip one folder, invert the first 16 bytes. */
    private static byte[] makePackage() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("hongkong/"));
        zip.closeEntry();
        zip.putNextEntry(new ZipEntry("hongkong/1_central.mbtiles"));
        zip.write("tiles".getBytes("UTF-8"));
        zip.closeEntry();
        zip.close();
        byte[] pack = bytes.toByteArray();
        for (int i = 0; i < 16; i++) {
            pack[i] ^= (byte) 0xFF;
        }
        return pack;
    }

    private static String md5(byte[] data) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }
}
