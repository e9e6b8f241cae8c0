// Stand-in for the old support library's ContextCompat (android.support.v4.content), which no
// registry here serves: hands on to the framework's permission check.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        // Needs API 23 here, unlike the library's, which also works on older Android.
        return context.checkSelfPermission(permission);
    }
}
