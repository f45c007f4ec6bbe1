/*
 * Computes the spacing around each cell of a grid so the outer edges get their own margins and the
 * inner edges share one gap. From the adapter position and span count it gives the first row
 * topSpacing, the last row bottomSpacing and other rows gapSpacing below. The first column gets
 * startSpacing on the left, other columns get gapSpacing, and the last column also gets endSpacing
 * on the right. It acts only under a GridLayoutManager and treats every item as one span wide.
 */
package unnamed;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int startSpacing;
    private int endSpacing;
    private int topSpacing;
    private int bottomSpacing;
    private int gapSpacing;

    public GridSpacingItemDecoration(int gapSpacing, int startSpacing, int topSpacing, int endSpacing, int bottomSpacing) {
        this.startSpacing = startSpacing;
        this.endSpacing = endSpacing;
        this.topSpacing = topSpacing;
        this.bottomSpacing = bottomSpacing;
        this.gapSpacing = gapSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // With any other layout manager, or a child without an adapter position (negative),
        // outRect is left unchanged.
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            int spanCount = gridLayoutManager.getSpanCount();
            int itemTotalCount = gridLayoutManager.getItemCount();
            int position = parent.getChildAdapterPosition(view);
            if (position >= 0) {
                if (position < spanCount) { // 如果在第一行
                    // A first row that is also the last row gets the bottom margin.
                    int bottom = position >= (itemTotalCount - 1) / spanCount * spanCount ? bottomSpacing : gapSpacing;
                    // With spanCount 1, every item takes this first-column branch, so endSpacing
                    // is never applied.
                    if (position % spanCount == 0) { // 如果在第一列
                        outRect.set(startSpacing, topSpacing, 0, bottom);
                    } else if (position % spanCount == spanCount - 1) { // 如果在最后一列
                        outRect.set(gapSpacing, topSpacing, endSpacing, bottom);
                    } else { // 中间列
                        outRect.set(gapSpacing, topSpacing, 0, bottom);
                    }
                } else if (position >= (itemTotalCount - 1) / spanCount * spanCount) { // 如果在最后一行
                    if (position % spanCount == 0) { // 如果在第一列
                        outRect.set(startSpacing, 0, 0, bottomSpacing);
                    } else if (position % spanCount == spanCount - 1) { // 如果在最后一列
                        outRect.set(gapSpacing, 0, endSpacing, bottomSpacing);
                    } else { // 中间列
                        outRect.set(gapSpacing, 0, 0, bottomSpacing);
                    }
                } else { // 中间行
                    if (position % spanCount == 0) { // 如果在第一列
                        outRect.set(startSpacing, 0, 0, gapSpacing);
                    } else if (position % spanCount == spanCount - 1) { // 如果在最后一列
                        outRect.set(gapSpacing, 0, endSpacing, gapSpacing);
                    } else { // 中间列
                        outRect.set(gapSpacing, 0, 0, gapSpacing);
                    }
                }
            }
        }
    }
}
