/*
 * Stand-in for the maker's outside library (Base64Encoder), which a host app brings with it.
 * Hands on to android.util.Base64.
 */
package com.baidu.util;

import android.util.Base64;

public class Base64Encoder {

    public static byte[] B64Encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }
}
