package unnamed;

import android.Manifest;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.torsavia.cast.xcast.CastLauncher;
import com.torsavia.cast.xcast.LayoutSwitcher;
import com.torsavia.cast.xcast.MainActivity;
import com.torsavia.cast.xcast.R;
import com.torsavia.cast.xcast.RecyclerLayoutSwitcher;

import java.util.ArrayList;

/**
 * The phone's videos, newest first, shown as a grid, a list with thumbnails or a text list. The
 * view-mode menu switches between them and the choice is kept in Prefs "video_layout_type". A tap
 * sends the video to MainActivity; a row's more button queues it.
 */
public class VideoFragment extends BaseRefreshListFragment<MediaItem> implements CastController {

    private static final int[] MODE_IDS = {R.id.view_grid, R.id.view_photo_list, R.id.view_text_list};

    // One list for every layout: the switcher's adapters all hold this reference.
    private final ArrayList<MediaItem> videos = new ArrayList<>();
    private BaseItemAdapter<MediaItem> adapter;
    private RecyclerLayoutSwitcher switcher;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MainActivity activity = (MainActivity) getActivity();
        activity.setDrawerEnabled(true);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
        activity.getSupportActionBar().setTitle(R.string.video);
        setHasOptionsMenu(true);
        switcher = new RecyclerLayoutSwitcher(this, videos);
        applyLayout(getLayoutType());
        // Without storage permission the fragment removes itself, as the other sections do.
        if (!PermissionUtil.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            activity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            return;
        }
        MediaUtils.loadVideos(new MediaListCallback() {
            @Override
            public void onLoaded(final ArrayList<MediaItem> items) {
                if (!isContextAlive()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isContextAlive() || getView() == null) {
                            return;
                        }
                        videos.clear();
                        videos.addAll(items);
                        setData(videos);
                        applyLayout(getLayoutType());
                    }
                });
            }
        });
    }

    private LayoutSwitcher.LayoutType getLayoutType() {
        int index = Prefs.getInt("video_layout_type", 0);
        LayoutSwitcher.LayoutType[] types = LayoutSwitcher.LayoutType.values();
        return types[index >= 0 && index < types.length ? index : 0];
    }

    /**
     * The switcher puts a fresh adapter over the list; taps on its rows come back here.
     */
    private void applyLayout(LayoutSwitcher.LayoutType type) {
        switcher.setLayoutType(type);
        adapter = (BaseItemAdapter<MediaItem>) recyclerView.getAdapter();
        adapter.setClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.view_mode, menu);
        menu.findItem(MODE_IDS[getLayoutType().ordinal()]).setChecked(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        for (int i = 0; i < MODE_IDS.length; i++) {
            if (item.getItemId() == MODE_IDS[i]) {
                Prefs.putInt("video_layout_type", i);
                item.setChecked(true);
                applyLayout(LayoutSwitcher.LayoutType.values()[i]);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected BaseItemAdapter<MediaItem> createAdapter() {
        // Before the first layout is applied the base class attaches a plain list adapter.
        if (adapter == null) {
            adapter = new VideoTextListAdapter(this);
        }
        return adapter;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
    }

    @Override
    protected void initEmptyViews(TextView text, View button, View line) {
        text.setText(getString(R.string.empty_video));
        button.setVisibility(View.GONE);
        line.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(View view, int position) {
        MediaItem item = adapter.getItem(position);
        if (item != null && isContextAlive()) {
            ((MainActivity) getActivity()).sendMedia(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        CastAnalytics.sendScreen("VideoList");
    }

    @Override
    public CastLauncher getCastLauncher() {
        return isContextAlive() ? ((MainActivity) getActivity()).getCastLauncher() : null;
    }

    /**
     * Called before the first queued video plays while nothing is casting. The launcher's play
     * then opens the player screen itself, or the device picker when no device is ready (the item
     * is kept and played once one is), so nothing more is needed here.
     */
    @Override
    public void openPlayer(boolean castNow) {
    }
}
