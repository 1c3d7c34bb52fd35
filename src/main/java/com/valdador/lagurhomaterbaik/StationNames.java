package com.valdador.lagurhomaterbaik;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names of the audio stations, the activities listed in R.array.activity_000_classes.
 */
public class StationNames {
    /**
     * Returns the label of the station activity at the given index, or the app's label when the
     * index is not a station.
     */
    public static String getName(Context context, int stationIndex) {
        PackageManager packageManager = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // An index outside the array skips the lookup and falls through to the app's label.
        if (stationIndex >= 0 && stationIndex < classes.length) {
            try {
                // Array entries are class names relative to the package, so an entry "Foo" becomes
                // the package name + ".Foo".
                ComponentName component = new ComponentName(context,
                        context.getPackageName() + "." + classes[stationIndex]);
                // A class that is not declared as an activity throws NameNotFoundException, which
                // falls through to the app's label.
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the app's label.
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
