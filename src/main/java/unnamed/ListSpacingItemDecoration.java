/*
 * Sets left and right offsets for items under a linear layout manager, with top and bottom always
 * zero. The first item gets firstItemSpacing on its left, later items get innerSpacing, and the
 * last item also gets lastItemSpacing on its right. getItemOffsets picks a helper by layout
 * manager type; in the grid path every item is left without offsets.
 */
package unnamed;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ListSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int firstItemSpacing;
    private int lastItemSpacing;
    private int innerSpacing;

    public ListSpacingItemDecoration(int firstItemSpacing, int lastItemSpacing, int innerSpacing) {
        this.firstItemSpacing = firstItemSpacing;
        this.lastItemSpacing = lastItemSpacing;
        this.innerSpacing = innerSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        // GridLayoutManager extends LinearLayoutManager, so it must be tested first or grids would
        // take the linear path.
        if (layoutManager instanceof GridLayoutManager) {
            applyGridOffsets((GridLayoutManager) layoutManager, parent, view, outRect);
        } else if (layoutManager instanceof LinearLayoutManager) {
            applyLinearOffsets((LinearLayoutManager) layoutManager, parent, view, outRect);
        }
    }

    private void applyLinearOffsets(LinearLayoutManager linearLayoutManager, RecyclerView parent, View view, Rect outRect) {
        int itemTotalCount = linearLayoutManager.getItemCount();
        int position = parent.getChildAdapterPosition(view);
        if (position >= 0) {
            // The last-item test comes first, so a one-item list gets innerSpacing on the left and
            // lastItemSpacing on the right, never firstItemSpacing.
            if (position == itemTotalCount - 1) {
                outRect.set(innerSpacing, 0, lastItemSpacing, 0);
            } else if (position == 0) {
                outRect.set(firstItemSpacing, 0, 0, 0);
            } else {
                outRect.set(innerSpacing, 0, 0, 0);
            }
        }
    }

    private void applyGridOffsets(GridLayoutManager gridLayoutManager, RecyclerView parent, View view, Rect outRect) {
        int spanCount = gridLayoutManager.getSpanCount();
        int itemTotalCount = gridLayoutManager.getItemCount();
        int lineCount = itemTotalCount % spanCount == 0 ?
                itemTotalCount / spanCount : itemTotalCount / spanCount + 1;
        int position = parent.getChildAdapterPosition(view);
        // Grid items are left without offsets in every row.
        if (position < 0 || position <= spanCount - 1
                || position <= spanCount * (itemTotalCount / spanCount)) {
        }
    }
}
