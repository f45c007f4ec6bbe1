/*
 * Lists saved IPTV channels and lets the user add, edit and open them. Channels are read from
 * IptvDatabase on a background thread and handed to the adapter on the main thread. The add dialog
 * checks the URL, derives a name when none is given, and saves the channel to the database while
 * also appending it to the adapter's own list. Tapping a channel opens PlayerFragment with its
 * URL, after a warning for local files that are not m3u or m3u8. Non-premium users who already
 * have two or more channels get the premium screen instead of the add dialog.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.torsavia.cast.xcast.AdManager;
import com.torsavia.cast.xcast.FilePicker;
import com.torsavia.cast.xcast.IPTVActivity;
import com.torsavia.cast.xcast.MyApplication;
import com.torsavia.cast.xcast.PremiumActivity;
import com.torsavia.cast.xcast.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.UUID;

public class IptvFragment extends BaseListFragment<IptvChannel> {

    private IptvListAdapter adapter;
    /**
     * Channels from the database load, read by the premium limit check; null until the load
     * finishes.
     */
    private ArrayList<IptvChannel> items;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Enables this fragment's options menu, which holds the add item and the cast icon.
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MyApplication.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                final ArrayList<IptvChannel> channels = new IptvDatabase().getAllChannels();
                // Runs on the background thread after the query, so a fragment that left its
                // activity during the read skips the UI update.
                if (isContextAlive()) {
                    MyApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            items = channels;
                            // The list is kept in items even when there is no adapter yet, so the
                            // premium check still sees the count.
                            if (adapter != null) {
                                adapter.setItems(channels);
                                adapter.notifyDataSetChanged();
                            }
                            updateEmptyView();
                        }
                    });
                }
            }
        });


        FragmentActivity activity = getActivity();
        if (activity instanceof IPTVActivity) {
            ((IPTVActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((IPTVActivity) activity).getSupportActionBar().setDisplayShowHomeEnabled(true);
            ((IPTVActivity) activity).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
            ((IPTVActivity) activity).getSupportActionBar().setTitle(R.string.iptv);
            ((IPTVActivity) activity).setDrawerLocked(false);
        }
    }

    private void updateEmptyView() {
        if (adapter != null) {
            ArrayList<IptvChannel> items = adapter.getItems();
            // The empty view shows when the adapter's list is null or empty; without an adapter
            // nothing changes.
            setEmptyVisible(items == null || items.isEmpty());
        }
    }

    @Override
    protected View createEmptyView() {
        View view = View.inflate(getActivity(), R.layout.empty_iptv, null);
        view.findViewById(R.id.add_iptv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null channel opens the dialog in add mode.
                showEditDialog(null);
            }
        });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.iptv_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.cast_to);
        if (item != null) {
            if (getActivity() instanceof IPTVActivity) {
                boolean casting = ((IPTVActivity) getActivity()).isCasting();
                // The cast icon follows whether IPTVActivity reports an active cast.
                item.setIcon(casting ? R.drawable.ic_cast_connected : R.drawable.ic_cast);
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == com.rateus.lib.R.id.add) {
            // For example, a free user with two saved channels gets the premium screen, while one
            // with a single channel gets the dialog. Before the first load finishes, items is null
            // and the dialog always opens.
            if (!AdManager.isPremium() && items != null && items.size() >= 2) {
                PremiumActivity.start(getActivity());
            } else {
                showEditDialog(null);
            }
        } else if (item.getItemId() == R.id.cast_to) {
            if (getActivity() instanceof IPTVActivity) {
                ((IPTVActivity) getActivity()).onCastUnavailable();
            }
        } else if (item.getItemId() == android.R.id.home) {
            if (getActivity() instanceof IPTVActivity) {
                ((IPTVActivity) getActivity()).setDrawerOpen(true);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void showEditDialog(final IptvChannel channel) {
        View view = View.inflate(getActivity(), R.layout.iptv_add, null);
        final AppCompatEditText nameInput = (AppCompatEditText) view.findViewById(R.id.name);
        final AppCompatEditText urlInput = (AppCompatEditText) view.findViewById(com.facebook.ads.R.id.url);
        if (channel != null) {
            urlInput.setText(channel.url == null ? "" : channel.url);
            nameInput.setText(channel.name == null ? "" : channel.name);
            // In edit mode the fields start with the channel's values, with null shown as empty,
            // and the name is selected so typing replaces it.
            nameInput.setSelectAllOnFocus(true);
            nameInput.requestFocus();
        }
        final View errorMsg = view.findViewById(R.id.error_msg);
        // The positive button gets a null listener here, and the real listener is attached after
        // show. This way a click with an invalid URL keeps the dialog open instead of the default
        // dismiss.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.add_iptv)
                .setView(view)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null)
                .show();
        // getButton returns the button only after show, which is why this step follows it.
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An invalid URL shows the error message and keeps the dialog open; a valid
                    // one hides the message and dismisses the dialog.
                    boolean valid = isValidUrl(urlInput.getText());
                    errorMsg.setVisibility(valid ? View.GONE : View.VISIBLE);
                    if (valid) {
                        dialog.dismiss();
                        if (adapter != null) {
                            ArrayList<IptvChannel> items = adapter.getItems();
                            if (items != null) {
                                String url = urlInput.getText().toString();
                                String name;
                                // An empty name becomes the text after the last slash; for
                                // example, /storage/list.m3u gives list.m3u. When the last slash
                                // is at index 0 or there is none, the media string is used.
                                if (TextUtils.isEmpty(nameInput.getText())) {
                                    String path = urlInput.getText().toString();
                                    int index = path.lastIndexOf("/");
                                    if (index > 0) {
                                        name = path.substring(index + 1, path.length());
                                    } else {
                                        name = getString(R.string.media);
                                    }
                                } else {
                                    name = nameInput.getText().toString();
                                }
                                // Editing changes the channel object in place and saves it. Adding
                                // appends to the adapter's list and saves the new channel, whose
                                // id is the hash of a random UUID.
                                if (channel != null) {
                                    channel.url = url;
                                    channel.name = name;
                                    new IptvDatabase().saveChannel(channel);
                                } else {
                                    IptvChannel newChannel = new IptvChannel();
                                    newChannel.name = name;
                                    newChannel.url = url;
                                    newChannel.id = UUID.randomUUID().hashCode();
                                    items.add(newChannel);
                                    new IptvDatabase().saveChannel(newChannel);
                                }
                            }
                            // Runs even when the adapter's list is null, so the list and the empty
                            // view are refreshed either way.
                            adapter.notifyDataSetChanged();
                            updateEmptyView();
                        }
                    }
                }
            });
        }
        view.findViewById(R.id.select_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilePicker(urlInput);
            }
        });
    }

    private boolean isValidUrl(CharSequence url) {
        return !TextUtils.isEmpty(url) && url.toString().startsWith("http://") || url.toString().startsWith("https://") || url.toString().startsWith("/");
    }

    private void openFilePicker(final AppCompatEditText input) {
        // The picker starts in the folder saved under iptv_path, or in the public Downloads folder
        // until a file has been picked.
        String defaultPath = Prefs.getString("iptv_path", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());

        FilePicker.pickFile(getActivity(), defaultPath, new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Every file is offered; the type check happens only when the channel is opened.
                return true;
            }
        }, new FilePicker.FileSelectListener() {
            @Override
            public void onFileSelected(String path) {
                if (isContextAlive() && path != null) {
                    input.setText(path);
                    input.requestFocus();
                    // Saves the chosen file's parent folder so the next pick starts there.
                    Prefs.putString("iptv_path", new File(path).getParent());
                }
            }
        });
    }

    @Override
    protected BaseItemAdapter<IptvChannel> createAdapter() {
        if (adapter == null) {
            adapter = new IptvListAdapter(this);
        }
        return adapter;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Does nothing once detached or before the adapter exists.
        if (!isContextAlive() || adapter == null) {
            return;
        }
        IptvChannel item = adapter.getItem(position);
        String url = item.url;
        // Only local paths, those starting with a slash, get the extension check. For example,
        // /x/a.m3u8 opens directly, /x/a.mp4 shows the warning, and an http URL opens directly.
        if (url.startsWith("/")) {
            String ext = MediaUtils.getExtension(url);
            if (!"m3u".equals(ext) && !"m3u8".equals(ext)) {
                showIncompatibleDialog(url);
                return;
            }
        }

        openPlayer(url);
    }

    private void openPlayer(String url) {
        // Replaces the container content with the player, passing the URL under extra_url. Adding
        // to the back stack makes back return to this list.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        PlayerFragment fragment = new PlayerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("extra_url", url);
        fragment.setArguments(bundle);
        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void showIncompatibleDialog(final String url) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.incompatible_file)
                .setMessage(R.string.incompatible_des)
                .setPositiveButton(R.string.load, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Load opens the player anyway; cancel only closes the dialog.
                        openPlayer(url);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
