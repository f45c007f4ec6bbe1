/*
 * Adds a pull-to-refresh frame and a lazily built empty layout to the list base. The swipe gesture
 * is turned off, but the refresh spinner shows from view creation until the first setData. setData
 * fills the adapter and stops the spinner. It then shows the empty layout for a null or empty list
 * and hides it otherwise. Subclasses fill the empty layout's text, button and line through
 * initEmptyViews.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsavia.cast.xcast.R;

import java.util.ArrayList;

public abstract class BaseRefreshListFragment<T> extends BaseListFragment<T> implements BaseItemAdapter.ItemClickListener {
    private SwipeRefreshLayout swipeRefreshLayout;
    private View emptyView;

    @Override
    protected int getLayoutResId() {
        return R.layout.frag_list_refresh;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.SwipeRefreshLayout);
        // With the gesture disabled, the spinner can only be started and stopped from code.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_color_1, R.color.refresh_color_2, R.color.refresh_color_3);
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped along with the view, so the next view inflates and attaches its own empty
        // layout.
        emptyView = null;
    }

    protected void setData(ArrayList<T> items) {
        createAdapter().setItems(items);

        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (items != null && !items.isEmpty()) {
            hideEmptyView();
        } else {
            addEmptyView();
        }
    }

    /**
     * Separate from the base class's private addEmptyView: this one inflates empty_layout once per
     * view and adds it on top of the root.
     */
    private void addEmptyView() {
        if (emptyView == null) {
            View root = getView();
            // When the root is not a ViewGroup, nothing is inflated and no empty view is shown.
            if (root instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) root;
                emptyView = LayoutInflater.from(getContext()).inflate(R.layout.empty_layout, parent, false);

                initEmptyViews((TextView) emptyView.findViewById(R.id.empty_tips),
                        emptyView.findViewById(R.id.empty_btn),
                        emptyView.findViewById(R.id.empty_line));

                parent.addView(emptyView);
            }
        }
        if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    protected abstract void initEmptyViews(TextView tipText, View button, View line);

    private void hideEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }
}
