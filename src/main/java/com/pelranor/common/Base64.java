/*
 * Decodes Base64 text with Android's decoder and its DEFAULT flags.
 */
package com.pelranor.common;

public class Base64 {
    // 非 Base64 数据抛出 IllegalArgumentException
    public static byte[] decode(String strData) {
        return android.util.Base64.decode(strData, android.util.Base64.DEFAULT);
    }
}
