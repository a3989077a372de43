/*
 * Fixed strings for USB descriptors: manufacturer, hardware version, model, URL, description and
 * serial.
 */
package com.lorrara.common;

/** USB字符串描述符交互数据 */
interface UsbConstants {
    /** 制造描述 */
    String MANUFACTURER = "lorrara";

    /** 硬件版本描述 */
    String VERSION = "0.1";

    /** 产品描述 */
    String MODEL = "smartDesktop";

    /** URL入口 */
    String URI = "";

    String DESCRIPTION = "";

    /** 序列号 */
    String SERIAL = "422";
}
