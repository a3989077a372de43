/*
 * Static helpers for shutting down, rebooting, killing a process by name and running external
 * commands, each logging failures rather than throwing.
 */
package com.lorrara.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class SystemUtils {
    private static final String TAG = "SystemUtils";

    public static void shutdown(Context context) {
        Log.i(TAG, "shutdown.");
        // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity; the confirm
        // extra set to false asks for shutdown without a confirmation dialog.
        Intent shutdown = new Intent("android.intent.action.ACTION_REQUEST_SHUTDOWN")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shutdown.putExtra("android.intent.extra.KEY_CONFIRM", false);
        context.startActivity(shutdown);
    }

    public static void reboot() {
        try {
            Log.i(TAG, "root Runtime->reboot");
            // Runs the "reboot" binary directly and blocks until it exits.
            Process proc = Runtime.getRuntime().exec(new String[]{
                    "reboot"
            });
            proc.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void killProcessByPackageName(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessList = am.getRunningAppProcesses();
        // Stops at the first process whose name matches exactly, so other processes of the package
        // with a ":" suffix are not killed.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcessList) {
            if (appProcess.processName.equals(packageName)) {
                android.os.Process.killProcess(appProcess.pid);
                break;
            }
        }
    }

    public static void reboot(Context context, String reason) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // PowerManager.reboot needs the REBOOT permission.
        pm.reboot(reason);
    }

    public static void runCmd(String cmd) {
        Log.i(TAG, "run: " + cmd);
        try {
            // Runtime.exec splits the string on whitespace and runs no shell, so pipes, redirects
            // and quotes are not interpreted.
            Runtime.getRuntime().exec(cmd).waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects only standard output until the stream ends; standard error is not read, and an
     * IOException yields "".
     */
    public static String runCmdWithResult(String cmd) {
        BufferedReader reader = null;
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder result = new StringBuilder();
            char[] chars = new char[1024];
            int len;
            while ((len = reader.read(chars)) != -1) {
                result.append(chars, 0, len);
            }
            return result.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }
    
}
