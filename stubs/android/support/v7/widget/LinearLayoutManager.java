// Stand-in for the Android Support Library's LinearLayoutManager: only the members this app calls.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** Scrolls so that the row is at the top, or as far as the list allows. */
    public void scrollToPosition(int position) {
        // The library scrolls only until the row is visible.
        if (recyclerView != null) {
            recyclerView.scrollToRow(position);
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView != null ? recyclerView.firstCompletelyVisibleRow() : -1;
    }
}
