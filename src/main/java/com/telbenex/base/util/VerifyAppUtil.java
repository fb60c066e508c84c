/*
 * Checks whether a package is installed by asking the PackageManager for its info. A null manager,
 * a null name or an unknown package gives false.
 */
package com.telbenex.base.util;

import android.content.pm.PackageManager;

public class VerifyAppUtil {

    /**
     * True when the package is installed.
     */
    public static boolean verifyCMLInstall(PackageManager pm, String pkg) {
        if (pm == null || pkg == null) {
            return false;
        }
        try {
            return pm.getPackageInfo(pkg, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
