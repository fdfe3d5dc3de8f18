/*
 * Contract for each schema action type: turn a parsed schema into an Intent that opens its target.
 */
package com.dorletix.android.mapcentral.push;

import android.content.Intent;

/**
 * 接口规范schema的实现的方式
 */
public interface ISchemaState {
    Intent getSchemaIntent();
}
