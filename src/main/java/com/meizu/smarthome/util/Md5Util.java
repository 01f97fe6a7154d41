/*
 * Produces lower-case hex MD5 digests. getSign concatenates two strings, md5Hex digests their
 * bytes in the default charset, and encodeHex turns each digest byte into two characters from
 * hexDigits. Failures in md5Hex are logged and give null.
 */
package com.meizu.smarthome.util;

import android.annotation.SuppressLint;
import android.util.Log;

import java.security.MessageDigest;

@SuppressLint("LogNotTimber")
public class Md5Util {//MD5工具
    private static final String TAG = "SM_EncryptUtil";//tag

    /**
     * 16进制字符数组，用于转换成 16进制结果为参考
     */
    private static final char[] hexDigits = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * 将二进制转换成16进制
     */
    public static String encodeHex(byte[] source) {
        // Null or empty input returns null, not an empty string. Otherwise the output has twice as
        // many characters as the input, so a 16-byte MD5 digest gives 32 characters.
        if (source != null && source.length > 0) {//有数据
            int nSourceLen = source.length;//待转换数据总长度
            int nResultLen = (nSourceLen << 1);//设置存放转换结果的字符数组的长度
            char[] resultCharArray = new char[nResultLen];
            int index = 0;
            for (int i = 0; i < nSourceLen; i++) {
                // Masking before the shift stops sign extension from producing a negative index.
                // For byte 0xA7 (-89), the high nibble 0xA maps to 'a' and the low nibble 7 maps
                // to '7', giving "a7".
                resultCharArray[index++] = hexDigits[(source[i] & 0xf0) >>> 4];//同样获得高位和地位，高位跟0xf0进行了与运算，再位移4位获得高位
                resultCharArray[index++] = hexDigits[source[i] & 0xf];//获得低位
            }
            return new String(resultCharArray);//返回转换的结果
        }
        return null;//根据源数据返回null
    }

    /**
     * 获得拼接数据的MD5签名
     */
    public static String getSign(String deviceId, String channelId) {
        String sign = deviceId + channelId;//拼接二者的数据
        return md5Hex(sign.getBytes());//进行md5计算
    }

    /**
     * 计算md5摘要并转为16进制字符串
     */
    public static String md5Hex(byte[] input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");//找到系统中加密算法的实现类，通过工厂方法寻找MD5算法的实现类
            return encodeHex(digest.digest(input));//解析摘要结果，并以16进制的字符串存放
        } catch (Exception e) {
            Log.e(TAG,"",e);//打印异常
        }
        return null;//出错返回null
    }
}
