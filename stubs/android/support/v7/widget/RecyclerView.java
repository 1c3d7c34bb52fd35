// Stand-in for the Android Support Library's RecyclerView: only the members this app calls.
// A scrolling list that shows every row: a ScrollView holding one vertical LinearLayout.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {

    private final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter<?> adapter;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // Only a layout optimisation hint; every row is laid out here anyway.
    }

    /**
     * Keeps no reference to the manager and checks nothing, so null throws here, while the support
     * library accepts null and rejects a manager already attached to another RecyclerView.
     */
    public void setLayoutManager(LayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    public void setAdapter(Adapter<?> newAdapter) {
        if (adapter != null) {
            adapter.recyclerView = null;
        }
        adapter = newAdapter;
        rows.removeAllViews();
        holders.clear();
        if (adapter != null) {
            adapter.recyclerView = this;
            rebuild();
        }
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    /** Binds every row again, keeping each position's holder while its view type is unchanged. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void rebuild() {
        Adapter raw = adapter;
        int count = raw.getItemCount();
        for (int i = 0; i < count; i++) {
            int viewType = raw.getItemViewType(i);
            ViewHolder holder = i < holders.size() ? holders.get(i) : null;
            if (holder == null || holder.viewType != viewType) {
                ViewHolder created = raw.onCreateViewHolder(rows, viewType);
                created.viewType = viewType;
                if (holder != null) {
                    rows.removeViewAt(i);
                    holders.set(i, created);
                } else {
                    holders.add(created);
                }
                rows.addView(created.itemView, i);
                holder = created;
            }
            raw.onBindViewHolder(holder, i);
        }
        while (holders.size() > count) {
            holders.remove(holders.size() - 1);
            rows.removeViewAt(rows.getChildCount() - 1);
        }
    }

    void scrollToRow(final int position) {
        // Posted so it also works before the rows are laid out.
        post(() -> {
            if (position >= 0 && position < rows.getChildCount()) {
                // ScrollView.scrollTo clamps to the scroll range.
                scrollTo(0, rows.getTop() + rows.getChildAt(position).getTop() - getPaddingTop());
            }
        });
    }

    int firstCompletelyVisibleRow() {
        if (!isLaidOut()) {
            return -1;
        }
        int top = getScrollY() + getPaddingTop() - rows.getTop();
        int bottom = getScrollY() + getHeight() - getPaddingBottom() - rows.getTop();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.getTop() >= top && row.getBottom() <= bottom) {
                return i;
            }
        }
        return -1;
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                // Creates and binds every row at once, while the support library only marks the
                // data changed and binds rows on the next layout pass.
                recyclerView.rebuild();
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;
        int viewType;

        /**
         * No null check, unlike the support library, which throws IllegalArgumentException for a
         * null itemView.
         */
        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {

        RecyclerView recyclerView;
    }
}
