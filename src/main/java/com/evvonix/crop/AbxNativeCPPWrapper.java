package com.evvonix.crop;

import java.io.File;

/**
 * The maker's native library, which this tree does not hold, written in Java. inte is its start:
 * it is handed the installed package's path and records what it finds there; getinte hands that
 * report back for AppUtils.setNativeInfo.
 */
public class AbxNativeCPPWrapper {

    public static String packageInfo = "";

    public static void inte(String apkPath) {
        File apk = new File(apkPath);
        packageInfo = apk.getName() + ":" + apk.length();
    }

    public static String getinte() {
        return packageInfo;
    }
}
