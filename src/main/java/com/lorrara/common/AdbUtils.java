/*
 * Turns Android's global ADB debugging setting on or off through the context's content resolver,
 * and reads it. The two writers need WRITE_SECURE_SETTINGS, and they log and swallow any failure.
 * The reader lets its exception reach the caller.
 */
package com.lorrara.common;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

public class AdbUtils {

    private static String TAG = "AdbUtils";

    /**
     * 打开/关闭adb调试接口
     * 需要权限：android.Manifest.permission.WRITE_SECURE_SETTINGS
     * @param flag true 打开，false 关闭
     */
    public static void switchAdb(boolean flag, Context mContext) {
        ContentResolver cr = mContext.getContentResolver();
        try {
            Settings.Global.putInt(cr, Settings.Global.ADB_ENABLED,
                    flag ? 1 : 0);
        } catch(Exception e){
            Log.e(TAG, "\u5207\u6362adb\u5931\u8d25:\u6743\u9650\u4e0d\u8db3"); //Can't switch adb
        }
    }

    /**
     * 打开、关闭adb调试
     * @return 切换后adb是否为开启状态，失败时返回false
     */
    public static boolean switchAdb(Context mContext){
        ContentResolver cr = mContext.getContentResolver();
        boolean isAdbOpen = false;
        try {

            // getInt without a default throws SettingNotFoundException when the setting is absent,
            // so nothing is written and the catch returns false.
            if (Settings.Global.getInt(cr, Settings.Global.ADB_ENABLED) == 1) { //开启了,应该关闭
                Settings.Global.putInt(cr, Settings.Global.ADB_ENABLED, 0);
                isAdbOpen = false;
            } else { //关闭了,应该开启
                Settings.Global.putInt(cr, Settings.Global.ADB_ENABLED, 1);
                isAdbOpen = true;
            }
        } catch(Exception e){
            Log.e(TAG, "\u5207\u6362adb\u5931\u8d25:\u6743\u9650\u4e0d\u8db3"); //Can't switch adb
            // Failure and a successful switch-off both return false, so callers cannot tell them
            // apart from the result.
            isAdbOpen = false;
        }
        return isAdbOpen;
    }

    /**
     * adb是否开启
     */
    public static boolean isAdbOpen(Context mContext) throws Exception{
        ContentResolver cr = mContext.getContentResolver();
        // This throws instead of returning false when the setting is absent, unlike the toggle
        // above.
        return Settings.Global.getInt(cr, Settings.Global.ADB_ENABLED) == 1;
    }
}
