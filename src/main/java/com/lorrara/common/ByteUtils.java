/*
 * Converts between numbers, byte arrays and hex text. The plain getters put the lowest byte at
 * index 0, and the Inverse variants put the highest byte first. Hex encoding uses an uppercase
 * digit table, and decoding maps each character pair back to a byte after uppercasing the input.
 * containBytes tests list membership by array content rather than by identity.
 */
package com.lorrara.common;

import java.util.List;

public class ByteUtils {

    /**
     * Example: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}. The arithmetic shift does no harm
     * because each byte is masked to 8 bits.
     */
    public static byte[] getIntBytes(int num) {
        byte[] byteNum = new byte[4];
        byteNum[0] = (byte) (num & 0xFF);
        byteNum[1] = (byte) ((num >> 8) & 0xFF);
        byteNum[2] = (byte) ((num >> 16) & 0xFF);
        byteNum[3] = (byte) ((num >> 24) & 0xFF);
        return byteNum;
    }

    /**
     * Gives the same bytes as getIntBytes in reverse order, so 0x12345678 gives {0x12, 0x34, 0x56,
     * 0x78}.
     */
    public static byte[] getIntBytesInverse(int num) {
        byte[] byteNum = new byte[4];
        byteNum[3] = (byte) (num & 0xFF);
        byteNum[2] = (byte) ((num >> 8) & 0xFF);
        byteNum[1] = (byte) ((num >> 16) & 0xFF);
        byteNum[0] = (byte) ((num >> 24) & 0xFF);
        return byteNum;
    }

    public static byte[] getShortBytes(short num) {
        byte[] byteNum = new byte[2];
        byteNum[0] = (byte) (num & 0xFF);
        byteNum[1] = (byte) ((num >> 8) & 0xFF);
        return byteNum;
    }

    public static byte[] getBytes(long n) {
        byte[] byteNum = new byte[8];
        byteNum[0] = (byte) (n & 0xFF);
        byteNum[1] = (byte) ((n >> 8) & 0xFF);
        byteNum[2] = (byte) ((n >> 16) & 0xFF);
        byteNum[3] = (byte) ((n >> 24) & 0xFF);
        byteNum[4] = (byte) ((n >> 32) & 0xFF);
        byteNum[5] = (byte) ((n >> 40) & 0xFF);
        byteNum[6] = (byte) ((n >> 48) & 0xFF);
        byteNum[7] = (byte) ((n >> 56) & 0xFF);
        return byteNum;
    }

    public static byte[] getBytesInverse(long n) {
        byte[] byteNum = new byte[8];
        byteNum[7] = (byte) (n & 0xFF);
        byteNum[6] = (byte) ((n >> 8) & 0xFF);
        byteNum[5] = (byte) ((n >> 16) & 0xFF);
        byteNum[4] = (byte) ((n >> 24) & 0xFF);
        byteNum[3] = (byte) ((n >> 32) & 0xFF);
        byteNum[2] = (byte) ((n >> 40) & 0xFF);
        byteNum[1] = (byte) ((n >> 48) & 0xFF);
        byteNum[0] = (byte) ((n >> 56) & 0xFF);
        return byteNum;
    }

    /**
     * Returns null for a null array or for a size that is non-positive or larger than the array,
     * so an empty array encodes as null rather than as an empty string. Each byte yields two
     * chars, high nibble first: (byte) 0xA5 gives "A5".
     */
    private static String bytesToHexString(byte[] src, int bytesSize) {
        if (src == null || bytesSize > src.length || bytesSize <= 0) {
            return null;
        }
        char[] buffer = new char[bytesSize * 2];

        for (int i = 0; i < bytesSize; i++) {
            buffer[i * 2] = DIGITS[(src[i] >> 4) & 0x0F];
            buffer[i * 2 + 1] = DIGITS[src[i] & 0x0F];
        }
        return new String(buffer);
    }

    /**
     * 字节流转换成16进制字符串
     */
    public static String bytesToHexString(byte[] src) {
        if (src == null) {
            return null;
        }
        return bytesToHexString(src, src.length);
    }

    /**
     * Uppercase digits indexed by nibble value 0 to 15.
     */
    private final static char[] DIGITS = "0123456789ABCDEF".toCharArray();


    /**
     * 判断字节序所在的字节数组是否在字节数组的列表中
     */
    public static boolean containBytes(List<byte[]> list, byte[] key) {
        for (byte[] bytes : list) {
            if (bytesEqual(bytes, key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Arrays of different lengths are never equal; otherwise the first differing byte ends the
     * scan.
     */
    private static boolean bytesEqual(byte[] src, byte[] key) {
        if (src.length != key.length) {
            return false;
        }
        for (int i = 0; i < src.length; ++i) {
            if (src[i] != key[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps only the low 32 bits of num, highest of those first.
     */
    public static byte[] getLongFourBytesInverse(long num) {
        byte[] byteNum = new byte[4];
        byteNum[3] = (byte) (num & 0xFF);
        byteNum[2] = (byte) ((num >> 8) & 0xFF);
        byteNum[1] = (byte) ((num >> 16) & 0xFF);
        byteNum[0] = (byte) ((num >> 24) & 0xFF);
        return byteNum;
    }

    /**
     * Reads the byte as unsigned, so (byte) 0xFF gives 255 instead of -1.
     */
    public static int uByte2int(byte b) {
        return b & 0xFF;
    }


    /**
     * Input of odd length or longer than 8 characters returns -1, which "FFFFFFFF" also produces.
     * Each pair is shifted by 8 bits per pair after it: "01FF" gives (1 << 8) + 0xFF = 511. Eight
     * characters with a high first digit wrap to a negative int.
     */
    public static int getIntFromString(String hexString) {
        if (hexString.length() % 2 != 0 || hexString.length() > 8)
            return -1;
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        int result = 0;
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            result += ((toByte(hexChars[pos]) << 4) << ((length - 1 - i) * 8)) + (toByte(hexChars[pos + 1]) << ((length - 1 - i) * 8));
        }
        return result;
    }

    // src length must be even number
    public static byte[] getBytesFromString(String src) {
        src = src.toUpperCase();
        // An odd trailing character is dropped by the integer division.
        int length = src.length() / 2;
        byte[] d = new byte[length];
        char[] hexChars = src.toCharArray();
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (toByte(hexChars[pos]) << 4 | toByte(hexChars[pos + 1]));
        }
        return d;
    }


    /**
     * Returns the character's position in the uppercase digit string, which is -1 for any
     * character not found there.
     */
    private static int toByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }


}
