/*
 * Computes integrity values: a 32-bit CRC over a byte range packed low byte first, a running XOR
 * over a range, and MD5 digests of a file or a byte array rendered as lowercase hex.
 */
package com.lorrara.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CheckSumCalculator {

    public static byte[] checksum(byte[] data, int startIndex, int length) {
        return getIntBytes(crc(data, startIndex, length));
    }

    private static byte[] getIntBytes(int num) {
        byte[] byteNum = new byte[4];
        byteNum[0] = (byte) (num & 0xFF);
        byteNum[1] = (byte) ((num >> 8) & 0xFF);
        byteNum[2] = (byte) ((num >> 16) & 0xFF);
        byteNum[3] = (byte) ((num >> 24) & 0xFF);
        return byteNum;
    }

    /**
     * endIndex acts as a count: the bytes from startIndex through startIndex + endIndex - 1 are
     * XORed. So {1, 2, 3} with 0 and 3 gives 0, and a count of 0 or 1 returns data[startIndex]
     * alone.
     */
    public static byte checksumCRC8(byte[] data, int startIndex, int endIndex) {
        int sum = data[startIndex];
        for (int i = startIndex + 1; i < startIndex + endIndex; i++) {
            sum ^= data[i];
        }
        return (byte) sum;
    }

    /**
     * Starts from all ones and runs a shift register with polynomial 0x4C11DB7. The mask walks all
     * 32 bits, but ch is at most 255, so data bits enter only in the last 8 steps, most
     * significant first. There is no final inversion.
     */
    private static int crc(byte[] message, int startIndex, int length) {
        int crc = 0xFFFFFFFF;
        int ch;
        while (length-- > 0) {
            ch = uByte2int(message[startIndex++]);
            for (int i = 0x80000000; i != 0; i >>>= 1) {
                if ((crc & 0x80000000) != 0) {
                    crc = crc << 1;
                    crc = crc ^ 0x4C11DB7;
                } else
                    crc = crc << 1;
                if ((ch & i) != 0)
                    crc = crc ^ 0x4C11DB7;
            }
        }
        return crc;
    }
    /*计算MD5*/
    /**
     * 对单个文件进行校准
     */
    public static String checkMd5(File file) {
        if (!file.isFile()) {
            throw new NumberFormatException("参数错误！请输入校准文件。");
        }
        FileInputStream in = null;
        String md5Code;
        try {
            in = new FileInputStream(file);
            MessageDigest digest = MessageDigest.getInstance("md5");
            DigestInputStream digestInputStream = new DigestInputStream(in, digest);
            byte[] buffer = new byte[4096];
            while (digestInputStream.read(buffer) > 0) ;
            byte[] md5 = digestInputStream.getMessageDigest().digest();
            // 使用自己的方法转为字符串！
            md5Code = getHexString(md5);

        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return md5Code;
    }
    /**
     * Pads each byte to two lowercase hex digits, so 0x0A becomes "0a".
     */
    private static String getHexString(byte[] b) {
        StringBuilder result = new StringBuilder();
        for (byte aB : b) {
            String hex = Integer.toHexString(aB & 0xFF);
            if (hex.length() < 2) {
                hex = '0' + hex;
            }
            result.append(hex);
        }
        return result.toString();
    }
    /**
     * Returns the bytes of the 32-character hex text rather than the 16 raw digest bytes. Null
     * input or any exception gives null.
     */
    public static byte[] encodeByMD5(byte[] originData) {
        if (originData == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] md5 = md.digest(originData);
            return getHexString(md5).getBytes();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    public static int uByte2int(byte b) {
        return b & 0xFF;
    }
}
