package com.dorletix.android.mapcentral;

import android.content.Context;

/**
 * Error codes shared by the download service, the sync service and the map lists.
 */
public class Constants {
    /**
     * The message shown for an error code; an unknown code, like a missing one (0), gives the
     * generic message.
     */
    public static String getDefaultErrorMessage(Context context, int code) {
        int resId;
        switch (code) {
            case 1: // 无网络
                resId = R.string.default_error_no_network;
                break;
            case 16: // 非Wi-Fi
                resId = R.string.default_error_no_wifi;
                break;
            case 17: // 存储空间不足
                resId = R.string.default_error_no_disk_space;
                break;
            case 256: // 地图正在同步或未解压
                resId = R.string.default_error_map_busy;
                break;
            case 257: // 下载失败
                resId = R.string.default_error_download_failed;
                break;
            case 273: // 删除失败
                resId = R.string.default_error_delete_failed;
                break;
            default:
                resId = R.string.default_error_unknown;
                break;
        }
        return context.getString(resId);
    }
}
