/*
 * Installs an APK from the external storage root by running the pm install command with -r as a
 * child process. It returns the process's error output, then a newline, then its standard output
 * as one string, or an empty string if starting or reading fails.
 */
package com.lorrara.common;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class InstallUtil {

    /**
     * 主动触发用命令行安装apk文件，暂时无法得知是否安装成功
     *
     * @param fileName SD卡中的文件名
     * @return command输出
     */
    public static String installFile(String fileName) {
        return install(new String[]{"pm", "install", "-r", Environment.getExternalStorageDirectory().getPath()
                + File.separator + fileName});
    }

    /**
     * 可以指定安装程序的包名
     */
    public static String installFile(String fileName, String installerName) {
        // -i sets the given package name as the recorded installer of the app.
        return install(new String[]{"pm", "install", "-i", installerName, "-r", Environment.getExternalStorageDirectory().getPath()
                + File.separator + fileName});
    }

    /**
     * 本地命令行安装apk文件
     *
     * @param args 命令参数
     * @return command输出
     */
    private static String install(String[] args) {
        // Stays empty if any exception occurs before the output is decoded.
        String result = "";
        ProcessBuilder processBuilder = new ProcessBuilder(args);

        Process process = null;
        InputStream errIs = null;
        InputStream inIs = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            process = processBuilder.start();
            errIs = process.getErrorStream();
            int read;
            // The error stream is read to its end, one byte at a time, before standard output is
            // read.
            while ((read = errIs.read()) != -1) {
                baos.write(read);
            }
            baos.write('\n');
            inIs = process.getInputStream();
            while ((read = inIs.read()) != -1) {
                baos.write(read);
            }
            byte[] data = baos.toByteArray();
            // Bytes are decoded with the platform default charset.
            result = new String(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (errIs != null) {
                    errIs.close();
                }
                if (inIs != null) {
                    inIs.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The process is destroyed once reading ends or fails; its exit code is not read.
            if (process != null) {
                process.destroy();
            }
        }
        return result;
    }
}
