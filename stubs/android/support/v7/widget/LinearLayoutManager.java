// Stand-in for the Android Support Library's LinearLayoutManager: scrolling and visible-item
// queries done on the ListView-based RecyclerView stand-in.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        // Dropped when no list is attached; the library keeps it for the next layout.
        if (recyclerView != null) {
            recyclerView.setSelection(position);
        }
    }

    /** The adapter position of the first child fully inside the list's bounds, or NO_POSITION. */
    public int findFirstCompletelyVisibleItemPosition() {
        RecyclerView list = recyclerView;
        if (list == null) {
            return RecyclerView.NO_POSITION;
        }
        int top = list.getPaddingTop();
        int bottom = list.getHeight() - list.getPaddingBottom();
        int count = list.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
