/*
 * Static shortcut that sends a message to the shared ToastManager.
 */
package com.baidu.ops.appunion.sdk.util;

import android.content.Context;

public class ToastUtil
{
    public static void showToast(Context context, String msg) {
        ToastManager.getInstance(context).show(context, msg);
    }
}
