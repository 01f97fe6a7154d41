/*
 * Joins character sequences with a delimiter, tests strings for null or empty, and renders a byte
 * array as text. The byte array is first passed through ByteTransform, and each resulting byte is
 * then formatted with a pattern obtained from StringDecoder. All methods are static and share no
 * mutable state.
 */
package com.dx.mobile.risk.codec;

import com.dx.mobile.risk.codec.protect.com.security.shell._sre_.StringDecoder;

import java.nio.ByteBuffer;
import java.util.Iterator;

public class StringUtil2 {
    private static final String ENCODED_STRINGS = "JTAyeA==~~";

    /**
     * 将可以迭代的对象的每个元素用给定的符号连接起来
     */
    public static String join(CharSequence delimiter, Iterable<? extends CharSequence> tokens) {
        StringBuilder sb = new StringBuilder();
        // A null tokens argument throws here, before the try block can catch it.
        Iterator<? extends CharSequence> iterator = tokens.iterator();

        try {
            while(iterator.hasNext()) {
                CharSequence token = iterator.next();
                sb.append(token);
                // The delimiter is added only when another token follows, so ["a","b","c"] with
                // "," gives "a,b,c", and an empty iterable gives "".
                if (iterator.hasNext()) {
                    sb.append(delimiter);
                }
            }
        } catch (Throwable e) {
            // A failure during iteration is printed, and the text built so far is still returned.
            e.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * 将数组的每个元素用给定的符号连接起来
     */
    public static String join(CharSequence cs, CharSequence... charSequences) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            for (int i = 0; i < charSequences.length; i++) {
                // The last element gets no trailing delimiter; an empty array yields "".
                if (i == charSequences.length - 1) {
                    stringBuilder.append(charSequences[i]);
                } else {
                    stringBuilder.append(charSequences[i]).append(cs);
                }
            }
        } catch (Throwable tx) {
            tx.printStackTrace();
        }
        return stringBuilder.toString();
    }

    /**
     * 先经 ByteTransform 处理，再将每个字节按解码出的格式拼接
     */
    public static String formatBytes(byte[] b) {
        try {
            ByteBuffer buf = ByteBuffer.wrap(b);
            ByteTransform byteTransform = new ByteTransform();
            byteTransform.write(buf);
            b = byteTransform.toByteArray();
            // A null or empty transformed result returns the string decoded with argument 9, the
            // same value returned on any exception.
            if (b != null && b.length >= 1) {
                StringBuilder sb = new StringBuilder();
                byte[] bytes = b;
                int len = b.length;

                for(int i = 0; i < len; ++i) {
                    byte element = bytes[i];
                    // element & 255 widens the signed byte to the range 0–255, so (byte)-1 is
                    // formatted as 255 rather than -1.
                    sb.append(String.format(StringDecoder.decode(ENCODED_STRINGS, 0).toString(), element & 255));
                }

                return sb.toString();
            } else {
                return StringDecoder.decode(ENCODED_STRINGS, 9).toString();
            }
        } catch (Throwable e) {
            return StringDecoder.decode(ENCODED_STRINGS, 9).toString();
        }
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
