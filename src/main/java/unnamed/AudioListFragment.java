/*
 * Lists the audio items of one folder and casts the one that is clicked. The caller hands over the
 * items with setList, and an optional title with setTitle, before the view is created. onAttach
 * builds a CastLauncher and registers the fragment as a cast listener with MainActivity, and
 * onDetach unregisters it. A click replaces the shared play queue with the whole list and plays
 * the clicked item. If a device connects later, the launcher's pending media is played then.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.torsavia.cast.core.device.ConnectableDevice;
import com.torsavia.cast.xcast.CastLauncher;
import com.torsavia.cast.xcast.MainActivity;
import com.torsavia.cast.xcast.PlayServiceProvider;
import com.torsavia.cast.xcast.R;

import java.util.ArrayList;

public class AudioListFragment extends BaseListFragment implements CastListener {

    private ArrayList<MediaItem> list;
    private BaseItemAdapter<MediaItem> adapter;
    private CastLauncher castLauncher;
    private String title;

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Items go into the lazily created adapter before super.onViewCreated runs. Its
        // setupRecyclerView attaches that same adapter, so the list shows without a further
        // refresh.
        createAdapter().setItems(list);
        super.onViewCreated(view, savedInstanceState);
        if (isContextAlive()) {
            ((MainActivity) getActivity()).setDrawerEnabled(false);
            ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
            if (title != null) {
                actionBar.setTitle(title);
            }
        }

        // Needed so that onOptionsItemSelected is called for the home button.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDeviceDisconnected(ConnectableDevice device) {
    }

    @Override
    public void onDeviceConnected(ConnectableDevice device) {
        // Media picked before a device was ready is played now, then cleared so a later connect
        // does not act on it again.
        if (castLauncher != null) {
            Playable media = castLauncher.getCurrentMedia();
            if (media != null) {
                castLauncher.play(media, false);
                castLauncher.setCurrentMedia(null);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        if (activity != null) {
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
        CastAnalytics.sendScreen("AudioList");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isContextAlive()) {
                getActivity().onBackPressed();
            }
        }
        // Every selection is reported as handled, not only the home button.
        return true;
    }

    @Override
    protected BaseItemAdapter createAdapter() {
        // Lazy creation keeps one MediaAdapter for the fragment's life, so each createAdapter call
        // returns the instance that already holds the list.
        if (adapter == null) {
            adapter = new MediaAdapter(getActivity());
        }
        return adapter;
    }

    /**
     * Replaces the base click, which sends the item through MainActivity.sendMedia, with playback
     * through the play queue and CastLauncher.
     */
    @Override
    public void onItemClick(View view, int position) {
        if (getActivity() != null) {
            if (list != null) {
                // The playlist and queue are cleared before the whole list is added, so the queue
                // matches what is shown. With a null list they keep their earlier contents.
                PlaylistManager.getInstance().clear();
                PlayQueue.getInstance().clear();
                PlayQueue.getInstance().addItems(list);
            }
            if (castLauncher != null) {
                castLauncher.play(adapter.getItem(position), false);
            }
            CastAnalytics.start("Audio");
        }
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
    }

    public void setList(ArrayList<MediaItem> list) {
        this.list = list;
    }
}
