// Stand-in for Fabric's CommonUtils (io.fabric.sdk.android.services.common), which no registry
// here serves: only the string check the licence task calls.
package io.fabric.sdk.android.services.common;

public class CommonUtils {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
