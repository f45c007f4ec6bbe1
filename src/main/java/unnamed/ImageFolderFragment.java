/*
 * Shows a three-column grid of image folders. Once the view exists, it removes itself if the
 * external-storage write permission is missing. Otherwise it loads all images in the background,
 * groups them by folder, sorts them by path and hands them to the one cached adapter on the UI
 * thread. Position 0 opens the whole loaded list as the recent set, and any other position opens
 * that folder's items. Both open an ImageListFragment that the host MainActivity swaps in.
 */
package unnamed;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.torsavia.cast.xcast.MainActivity;
import com.torsavia.cast.xcast.MyApplication;
import com.torsavia.cast.xcast.R;
import com.torsavia.cast.xcast.view.MyGridLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ImageFolderFragment extends BaseRefreshListFragment<MediaFolder> {

    private BaseItemAdapter<MediaFolder> folderAdapter;
    /**
     * Full result of the last load, used for the recent entry at position 0; null until the load
     * finishes.
     */
    private ArrayList<MediaItem> recentImages;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) getActivity()).setDrawerEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.photo);
        if (!PermissionUtil.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
            // commitAllowingStateLoss lets the removal go through even after state was saved,
            // where a plain commit would throw.
            ft.remove(this).commitAllowingStateLoss();

        } else {
            MediaUtils.loadImages(new MediaListCallback() {
                @Override
                public void onLoaded(ArrayList<MediaItem> items) {
                    // The callback can arrive after the fragment has left its activity, so folders
                    // are shown only while the context is alive.
                    if (isContextAlive()) {
                        showFolders(items);
                    }
                }
            });

        }
    }

    private void showFolders(final ArrayList<MediaItem> items) {
        // folders is null when there are no images; setData then stops the spinner and shows the
        // empty view.
        final ArrayList<MediaFolder> folders = MediaFolderGrouper.groupByFolder(items);
        if (folders != null) {
            Collections.sort(folders, new Comparator<MediaFolder>() {
                @Override
                public int compare(MediaFolder lhs, MediaFolder rhs) {
                    return MediaUtils.comparePaths(lhs.getPath(), rhs.getPath());
                }
            });
        }
        // Checked before runOnUiThread because getActivity can be null once detached, and checked
        // again inside because the fragment may detach before the runnable runs.
        if (!isContextAlive()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isContextAlive()) {
                    recentImages = items;
                    // createAdapter returns the cached folderAdapter, so both casts below reach
                    // the same ImageFolderAdapter. Its count is the total number of images, and
                    // its cover is the first image's path, or null when none were loaded.
                    setData(folders);
                    ((ImageFolderAdapter) ImageFolderFragment.this.createAdapter()).setCount(
                            items.size());
                    ((ImageFolderAdapter) ImageFolderFragment.this.createAdapter()).coverPath =
                            recentImages == null || recentImages.isEmpty() ? null : recentImages.get(0).getPath();
                    setupRecyclerView();
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // When the stored language index differs from the one MainActivity reports, the folder
        // list is redrawn so its labels pick up the new language.
        int languageIndex = LanguageHelper.getLanguageIndex(getActivity());
        if (getActivity() != null && getActivity() instanceof MainActivity && languageIndex != ((MainActivity) getActivity()).getLanguage()) {
            folderAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void initEmptyViews(TextView text, View button, View line) {
        text.setText(getString(R.string.empty_image));
        button.setVisibility(View.GONE);
        line.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        CastAnalytics.sendScreen("ImageFolder");
    }

    @Override
    protected BaseItemAdapter createAdapter() {
        if (folderAdapter == null) {
            folderAdapter = new ImageFolderAdapter(getActivity());
        }
        return folderAdapter;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new MyGridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false);
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        int spacing = DimenUtil.dpToPx(getActivity(), 4.0F);
        // Inner spacing is DimenUtil.dpToPx(4), and each edge gets twice that. For example, a spacing
        // of 8 gives edges of 16.
        return new GridSpacingItemDecoration(spacing, spacing * 2, spacing * 2, spacing * 2, spacing * 2);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Position 0 is the recent entry, backed by recentImages rather than a folder. For
        // example, a tap at position 2 opens folderAdapter.getItem(2).
        if (position == 0) {
            openRecent();
        } else {
            openFolder(position);
        }
    }

    private void openRecent() {
        openImageList(recentImages, MyApplication.getAppContext().getString(R.string.recent_added));
    }

    private void openFolder(int position) {
        MediaFolder folder = folderAdapter.getItem(position);
        // A position with no folder behind it does nothing.
        if (folder != null) {
            openImageList(folder.getItems(), folder.getName());
        }
    }

    private void openImageList(ArrayList<MediaItem> mediaItems, String name) {
        FragmentActivity activity = getActivity();
        // The image list is opened only when the host is MainActivity, which performs the
        // replacement.
        if (activity != null && activity instanceof MainActivity) {
            ImageListFragment fragment = new ImageListFragment();
            fragment.setImages(mediaItems);
            fragment.setTitle(name);
            ((MainActivity) activity).replaceFragment(fragment, true);
        }
    }
}
