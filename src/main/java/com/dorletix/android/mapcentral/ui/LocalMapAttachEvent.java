package com.dorletix.android.mapcentral.ui;

/**
 * 本地数据吸附在网络数据上
 */
public class LocalMapAttachEvent {
}
