package unnamed;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.torsavia.cast.xcast.MainActivity;
import com.torsavia.cast.xcast.R;

import java.util.ArrayList;

/**
 * Folder list of a media section: a "recently added" header with every item, one row per folder
 * and a footer. Tapping the header or a folder opens its items in an AudioListFragment on the back
 * stack. Subclasses load the items, keep them in mediaList and pass the folders to setData.
 */
public abstract class MediaListFragment extends BaseRefreshListFragment<MediaFolder> {

    protected ArrayList<MediaItem> mediaList;
    private FolderListAdapter folderAdapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A section's top screen: the drawer is usable and home shows the menu icon again, also
        // when coming back from a list that locked it.
        MainActivity activity = (MainActivity) getActivity();
        activity.setDrawerEnabled(true);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
    }

    @Override
    protected void initEmptyViews(TextView text, View button, View line) {
        button.setVisibility(View.GONE);
        line.setVisibility(View.GONE);
    }

    /**
     * Called once when the section is left for good.
     */
    protected void onExit() {
    }

    @Override
    public void onDestroy() {
        onExit();
        super.onDestroy();
    }

    @Override
    protected BaseItemAdapter createAdapter() {
        if (folderAdapter == null) {
            folderAdapter = new FolderListAdapter();
        }
        return folderAdapter;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
    }

    @Override
    public void onItemClick(View view, int position) {
        switch (folderAdapter.getItemViewType(position)) {
            case 0:
                openList(mediaList, getString(R.string.recent_added));
                break;
            case 1:
                MediaFolder folder = (MediaFolder) folderAdapter.getItem(position - 1);
                if (folder != null)
                    openList(folder.getItems(), folder.getName());
                break;
            default:
                // The footer opens nothing.
                break;
        }
    }

    private void openList(ArrayList<MediaItem> items, String title) {
        FragmentActivity activity = getActivity();
        if (items != null && activity instanceof MainActivity) {
            AudioListFragment fragment = new AudioListFragment();
            fragment.setList(items);
            fragment.setTitle(title);
            ((MainActivity) activity).replaceFragment(fragment, true);
        }
    }
}
