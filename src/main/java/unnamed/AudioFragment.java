/*
 * Shows the device's audio files grouped into folders. Without write-storage permission the
 * fragment removes itself. Otherwise MediaUtils.loadAudios hands the items to a callback, which
 * groups them with MediaFolderGrouper, caches them as type 1 and sorts the folders with
 * MediaUtils.comparePaths. Only the view updates go through runOnUiThread. isContextAlive is
 * checked before grouping, before posting and again inside the posted Runnable, because the
 * fragment can be gone at each of these steps. onExit stores the item count under "key_audio_new".
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.torsavia.cast.xcast.MainActivity;
import com.torsavia.cast.xcast.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AudioFragment extends MediaListFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.audio);
        boolean hasPermission = PermissionUtil.hasPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE");
        if (!hasPermission) {
            FragmentManager fm = ((MainActivity) getActivity()).getSupportFragmentManager();
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state, where a plain commit would throw.
            fm.beginTransaction().remove(this).commitAllowingStateLoss();
        } else {
            MediaUtils.loadAudios(new MediaListCallback() {
                @Override
                public void onLoaded(final ArrayList<MediaItem> items) {
                    if (!isContextAlive()) {
                        return;
                    }
                    final ArrayList<MediaFolder> folders = MediaFolderGrouper.groupByFolder(items);
                    MediaUtils.cacheItems(items, 1);
                    // groupByFolder returns null for a null or empty item list, so sorting is
                    // skipped and setData receives null.
                    if (folders != null) {
                        Collections.sort(folders, new Comparator() {

                            @Override
                            public int compare(Object arg0, Object arg1) {
                                return compareFolders((MediaFolder) arg0, (MediaFolder) arg1);
                            }

                            public int compareFolders(MediaFolder o1, MediaFolder o2) {
                                return MediaUtils.comparePaths(o1.getPath(), o2.getPath());
                            }
                        });
                    }
                    if (isContextAlive()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isContextAlive()) {
                                    return;
                                }
                                // mediaList is set here so that onExit can store the count later.
                                AudioFragment.this.mediaList = items;
                                setData(folders);
                                ((FolderListAdapter) createAdapter()).setMediaType(1);
                                ((FolderListAdapter) createAdapter()).setTotalCount(items == null ? 0 : items.size());
                                setupRecyclerView();
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    protected void initEmptyViews(TextView text, View button, View line) {
        super.initEmptyViews(text, button, line);
        text.setText(getString(R.string.empty_audio));
    }

    @Override
    public void onStart() {
        super.onStart();
        CastAnalytics.sendScreen("AudioFolder");
    }

    @Override
    protected void onExit() {
        Prefs.putInt("key_audio_new", mediaList != null ? mediaList.size() : 0);
        super.onExit();
    }

}
