package unnamed;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsavia.cast.core.device.ConnectableDevice;
import com.torsavia.cast.xcast.CastLauncher;
import com.torsavia.cast.xcast.IPTVActivity;
import com.torsavia.cast.xcast.MyApplication;
import com.torsavia.cast.xcast.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Channels of one IPTV playlist. The M3U/M3U8 named by the "extra_url" argument (an http(s) URL
 * or a local file path) is read off the main thread: each #EXTINF title and the URL line after it
 * make one channel. A channel's menu (IptvAdapter) casts it, opens it with another app or shares
 * it. A channel cast while no device is connected is cast once a device connects.
 */
public class PlayerFragment extends BaseFragment implements CastListener {

    private IptvAdapter adapter;
    private View loadingView;
    private TextView emptyView;
    private IptvChannel pendingChannel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.iptv_player, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingView = view.findViewById(R.id.loading);
        emptyView = (TextView) view.findViewById(R.id.empty);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        if (adapter == null) {
            adapter = new IptvAdapter(this);
        }
        recyclerView.setAdapter(adapter);
        if (getActivity() instanceof IPTVActivity) {
            ((IPTVActivity) getActivity()).setPlayerListener(this);
        }
        if (adapter.getItems() == null) {
            loadChannels(getArguments() == null ? null : getArguments().getString("extra_url"));
        } else {
            showResult(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity() instanceof IPTVActivity) {
            ((IPTVActivity) getActivity()).setPlayerListener(null);
        }
    }

    private void loadChannels(final String url) {
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        MyApplication.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                ArrayList<IptvChannel> result = null;
                try {
                    result = readPlaylist(url);
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
                final ArrayList<IptvChannel> channels = result;
                MyApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isContextAlive() || getView() == null) {
                            return;
                        }
                        adapter.setItems(channels == null ? new ArrayList<IptvChannel>() : channels);
                        adapter.notifyDataSetChanged();
                        showResult(channels != null);
                    }
                });
            }
        });
    }

    private void showResult(boolean loaded) {
        loadingView.setVisibility(View.GONE);
        emptyView.setText(loaded ? R.string.iptv_no_channel : R.string.iptv_load_failed);
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads an M3U/M3U8 playlist. The title is the text after the first comma of the #EXTINF line
     * that is not inside quotes (attribute values may hold commas). Relative entries of a remote
     * playlist are resolved against its URL.
     */
    static ArrayList<IptvChannel> readPlaylist(String url) throws IOException {
        boolean remote = !url.startsWith("/");
        InputStream in;
        if (remote) {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            in = connection.getInputStream();
        } else {
            in = new FileInputStream(url);
        }
        ArrayList<IptvChannel> channels = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String name = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.replace("\uFEFF", "").trim();
                if (line.startsWith("#EXTINF")) {
                    name = null;
                    boolean quoted = false;
                    for (int i = 0; i < line.length(); i++) {
                        char c = line.charAt(i);
                        if (c == '"') {
                            quoted = !quoted;
                        } else if (c == ',' && !quoted) {
                            name = line.substring(i + 1).trim();
                            break;
                        }
                    }
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    IptvChannel channel = new IptvChannel();
                    channel.id = channels.size();
                    channel.name = name;
                    channel.url = remote && !line.contains("://") ? new URL(new URL(url), line).toString() : line;
                    channels.add(channel);
                    name = null;
                }
            }
        } finally {
            reader.close();
        }
        return channels;
    }

    /**
     * Casts the channel to the connected receiver as web media. Without a connected device the
     * launcher shows the device picker, and the channel is cast when a device connects.
     */
    public void castChannel(IptvChannel channel) {
        if (!(getActivity() instanceof IPTVActivity)) {
            return;
        }
        IPTVActivity activity = (IPTVActivity) getActivity();
        WebVideoInfo media = new WebVideoInfo();
        media.setUrl(channel.url);
        media.setTitle(TextUtils.isEmpty(channel.name) ? channel.url : channel.name);
        media.setMimeType(getMimeType(channel.url));
        CastLauncher launcher = new CastLauncher(activity, activity);
        pendingChannel = launcher.isCasting() ? null : channel;
        launcher.castWeb(media);
    }

    /**
     * The type of the URL's extension when it names a video or audio type other than a playlist,
     * else an HLS playlist.
     */
    private static String getMimeType(String url) {
        String mime = MediaFormats.getMimeType(url);
        return mime != null && (mime.startsWith("video/") || mime.startsWith("audio/")) ? mime : "application/vnd.apple.mpegurl";
    }

    @Override
    public void onDeviceConnected(ConnectableDevice device) {
        if (pendingChannel != null && isContextAlive()) {
            castChannel(pendingChannel);
        }
    }

    @Override
    public void onDeviceDisconnected(ConnectableDevice device) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar keeps the drawer button of the IPTV list.
        if (item.getItemId() == android.R.id.home && getActivity() instanceof IPTVActivity) {
            ((IPTVActivity) getActivity()).setDrawerOpen(true);
        }
        return super.onOptionsItemSelected(item);
    }
}
