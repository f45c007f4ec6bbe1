/*
 * Shows a list of images in a four-column grid and casts the one that is tapped. The caller sets
 * the images and the title before the fragment is shown. On a tap, the whole list replaces the
 * shared play queue and playlist, the tapped item becomes current, and the launcher plays it. From
 * attach to detach the fragment is registered with MainActivity as a cast listener, so media still
 * held by the launcher is played once a device connects.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.torsavia.cast.core.device.ConnectableDevice;
import com.torsavia.cast.xcast.CastLauncher;
import com.torsavia.cast.xcast.MainActivity;
import com.torsavia.cast.xcast.PlayServiceProvider;
import com.torsavia.cast.xcast.R;
import com.torsavia.cast.xcast.view.MyGridLayoutManager;

import java.util.ArrayList;

public class ImageListFragment extends BaseListFragment<MediaItem> implements CastListener {

    private CastLauncher castLauncher;
    private ArrayList<MediaItem> images;
    private String title;
    private BaseItemAdapter<MediaItem> adapter;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The images go into the adapter before super.onViewCreated runs; if setImages was never
        // called, the adapter stays as it is.
        if (isAdded() && !isRemoving() && images != null) {
            createAdapter().setItems(images);
        }
        super.onViewCreated(view, savedInstanceState);

        // Switches the action bar to a back arrow and disables the drawer; the previous title
        // stays when none was set.
        if (isContextAlive()) {
            ((MainActivity) getActivity()).setDrawerEnabled(false);
            ActionBar supportActionBar = ((MainActivity) getActivity()).getSupportActionBar();
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_back);
            if (title != null) {
                supportActionBar.setTitle(title);
            }
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The host must be both a PlayServiceProvider and a MainActivity, or these casts
            // throw.
            castLauncher = new CastLauncher(activity, (PlayServiceProvider) activity);
            ((MainActivity) activity).addCastListener(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() != null) {
            ((MainActivity) getActivity()).removeCastListener(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        CastAnalytics.sendScreen("ImageList");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so the event is consumed even when it is not the home
        // button.
        if (item.getItemId() == android.R.id.home && isContextAlive()) {
            getActivity().onBackPressed();
        }
        return true;
    }

    @Override
    protected BaseItemAdapter<MediaItem> createAdapter() {
        if (adapter == null) {
            adapter = new ImageFragAdapter(getActivity());
        }
        return adapter;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new MyGridLayoutManager(getActivity(), 4, GridLayoutManager.VERTICAL, false);
    }

    @Override
    public void onItemClick(View view, int position) {
        if (getActivity() != null) {
            // With no images set, the queue and playlist are left untouched and only the current
            // item and name change.
            if (images != null) {
                PlayQueue.getInstance().clear();
                PlaylistManager.getInstance().clear();
                PlaylistManager.getInstance().addItems(images);
            }

            MediaItem item = createAdapter().getItem(position);
            PlaylistManager.getInstance().setCurrentItem(item);
            PlaylistManager.getInstance().setName(title);
            
            if (castLauncher != null) {
                castLauncher.play(item, false);
            }

            CastAnalytics.clearPending();
            CastAnalytics.sendClick("ImageList", "Cast");
        }
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        int spacing = DimenUtil.dpToPx(getActivity(), 2.0F);
        int half = spacing / 2;
        // Spacing is DimenUtil.dpToPx(2), and each edge gets half of it. For example, a spacing of 4
        // gives edges of 2.
        return new GridSpacingItemDecoration(spacing, half, half, half, half);
    }

    public void setImages(ArrayList<MediaItem> images) {
        this.images = images;
    }

    @Override
    public void onDeviceConnected(ConnectableDevice device) {
        // After a connection, media the launcher was still holding is played, then cleared so the
        // next connection does not replay it.
        if (castLauncher != null) {
            Playable media = castLauncher.getCurrentMedia();
            if (media != null) {
                castLauncher.play(media, false);
                castLauncher.setCurrentMedia(null);
            }
        }

    }

    @Override
    public void onDeviceDisconnected(ConnectableDevice device) {

    }
}
