// Stand-in for the Android Support Library's MenuItemCompat: only the members this app calls.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public final class MenuItemCompat {

    private MenuItemCompat() {
    }

    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }

    public static MenuItem setActionView(MenuItem item, int resId) {
        return item.setActionView(resId);
    }
}
