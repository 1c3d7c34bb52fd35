// Stand-in for the Android Support Library's MenuItemCompat: only the members this app calls
// (a = hide, b = show the progress of an options-menu item).
package android.support.v4.view;

import android.content.Context;
import android.view.MenuItem;
import android.widget.ProgressBar;

public final class MenuItemCompat {

    private MenuItemCompat() {
    }

    /** Hides the item's progress: drops the ProgressBar action view so the icon shows again. */
    public static void a(MenuItem item) {
        if (item.getActionView() instanceof ProgressBar) {
            item.setActionView(null);
        }
    }

    /** Shows the item's progress as an indeterminate ProgressBar action view. */
    public static void b(MenuItem item) {
        if (item.getActionView() instanceof ProgressBar) {
            return;
        }
        // MenuItem has no getContext(); setActionView(int) inflates with the menu's own (themed)
        // context, so a throwaway framework layout yields that context for the ProgressBar.
        item.setActionView(android.R.layout.simple_list_item_1);
        Context context = item.getActionView().getContext();
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        item.setActionView(progressBar);
    }
}
