// Stand-in for the Android Support Library's ActivityCompat: only the members this app calls.
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

public final class ActivityCompat {

    private ActivityCompat() {
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity,
            String permission) {
        return Build.VERSION.SDK_INT >= 23
                && activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(final Activity activity, final String[] permissions,
            final int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
            return;
        }
        // Before runtime permissions the install-time grants are the answer.
        new Handler(Looper.getMainLooper()).post(() -> {
            int[] grantResults = new int[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                grantResults[i] = ContextCompat.checkSelfPermission(activity, permissions[i]);
            }
            // Calls the Activity's own onRequestPermissionsResult, while the support library calls
            // it only on activities implementing OnRequestPermissionsResultCallback.
            activity.onRequestPermissionsResult(requestCode, permissions, grantResults);
        });
    }
}
