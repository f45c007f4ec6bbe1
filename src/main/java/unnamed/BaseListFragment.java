/*
 * Base for fragments that show a RecyclerView list. onViewCreated inflates the layout from
 * getLayoutResId and fills the empty and loading containers from the optional createEmptyView and
 * createLoadingView hooks. It then calls setupRecyclerView, which wires the layout manager, the
 * adapter from createAdapter, this fragment as click listener and an optional item decoration.
 * Subclasses must supply createAdapter and createLayoutManager. setupRecyclerView can be called
 * again later to rebuild the list with a new adapter.
 */
package unnamed;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torsavia.cast.xcast.MainActivity;
import com.torsavia.cast.xcast.R;

public abstract class BaseListFragment<T> extends BaseFragment implements BaseItemAdapter.ItemClickListener {
    private BaseItemAdapter<T> adapter;
    protected RecyclerView recyclerView;
    private RecyclerView.ItemDecoration itemDecoration;
    private FrameLayout emptyContainer;
    private FrameLayout loadingContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    protected int getLayoutResId() {
        return R.layout.frag_list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyContainer = (FrameLayout) view.findViewById(R.id.empty_container);
        addEmptyView();

        loadingContainer = (FrameLayout) view.findViewById(R.id.loading_container);
        addLoadingView();

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        setupRecyclerView();
    }

    /**
     * Does nothing when createEmptyView returns null, which it does unless a subclass overrides
     * it, so the container keeps its layout content.
     */
    private void addEmptyView() {
        View emptyView = createEmptyView();
        if (emptyView != null) {
            // Clearing first means a repeat call replaces the old view instead of stacking a
            // second one.
            emptyContainer.removeAllViews();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                    , ViewGroup.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;
            emptyContainer.addView(emptyView, lp);
        }
    }

    private void addLoadingView() {
        View loadingView = createLoadingView();
        if (loadingView != null) {
            loadingContainer.removeAllViews();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                    , ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            loadingContainer.addView(loadingView, params);
        }
    }

    /**
     * Only valid after onViewCreated; before that emptyContainer is null and this throws
     * NullPointerException.
     */
    public void setEmptyVisible(boolean visible) {
        emptyContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setLoadingVisible(boolean visible) {
        loadingContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected View createLoadingView() {
        return null;
    }

    protected View createEmptyView() {
        return null;
    }

    protected void setupRecyclerView() {
        recyclerView.setLayoutManager(createLayoutManager());
        // Kept in a field because onItemClick and onDestroy use the adapter.
        adapter = createAdapter();
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);
        // The previous decoration is removed on a repeat call; otherwise each call would add
        // another decoration and their offsets would stack.
        if (itemDecoration != null) {
            recyclerView.removeItemDecoration(itemDecoration);
        }
        itemDecoration = createItemDecoration();
        if (itemDecoration != null) {
            recyclerView.addItemDecoration(itemDecoration);
        }
    }

    protected abstract BaseItemAdapter<T> createAdapter();

    @Override
    public void onItemClick(View view, int position) {
        // The default click assumes the adapter holds MediaItem objects; any other type throws
        // ClassCastException here.
        MediaItem item = (MediaItem) adapter.getItem(position);
        ((MainActivity) getActivity()).sendMedia(item);
    }

    protected RecyclerView.ItemDecoration createItemDecoration() {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // Dropping the listener stops the adapter from keeping a reference to the destroyed
            // fragment.
            adapter.setClickListener(null);
            adapter = null;
        }
    }

    protected abstract RecyclerView.LayoutManager createLayoutManager();
}
