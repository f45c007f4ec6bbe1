/*
 * Shows a "now casting" bar with the media title, the connected device's name and a play/pause
 * icon. Tapping the icon toggles playback on the play service, and tapping elsewhere opens the
 * control screen. The service comes from the host activity when it implements PlayServiceProvider.
 * Every lookup goes through getPlayService, so a missing service leaves the default title, an
 * empty device name and the play icon. The listener is registered in onResume and removed in
 * onPause, so icon updates and self-removal only happen while the fragment is resumed.
 * setMediaItem must be called before the view is created, because onCreateView reads the item only
 * once.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsavia.cast.xcast.ControlActivity;
import com.torsavia.cast.xcast.PlayServiceProvider;
import com.torsavia.cast.xcast.R;
import com.torsavia.cast.xcast.service.PlayService;
import com.torsavia.cast.xcast.service.PlayerContract;

/**
 * The "now casting" bar of the list screens: the casting item's title and the device, a
 * play/pause button, and a tap opens the remote control screen. The host activity supplies the
 * play service. It removes itself when playback stops.
 */
public class MiniControllerFragment extends Fragment implements View.OnClickListener {
    private MediaItem mediaItem;
    private ImageView playPauseView;

    /**
     * The callbacks arrive only between onResume and onPause; previous and seekTo leave the icon
     * unchanged.
     */
    private PlayerContract.PlayerControls playerListener = new PlayerContract.PlayerControls() {
        @Override
        public void play() {
            // Playback stopped.
            if (isAdded() && getFragmentManager() != null) {
                // commitAllowingStateLoss is used because the callback can arrive after the
                // activity has saved its state, when a plain commit would throw; the isAdded check
                // skips a fragment that is already detached.
                getFragmentManager().beginTransaction().remove(MiniControllerFragment.this).commitAllowingStateLoss();
            }
        }

        @Override
        public void pause() {
            updatePlayPause();
        }

        @Override
        public void stop() {
            updatePlayPause();
        }

        @Override
        public void previous() {
        }

        @Override
        public void next() {
            updatePlayPause();
        }

        @Override
        public void seekTo(int position) {
        }

        @Override
        public void onCompleted() {
            updatePlayPause();
        }
    };

    public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    private PlayService.PlayBinder getPlayService() {
        // Returns null when the fragment is detached or the host does not implement
        // PlayServiceProvider; callers treat null as nothing playing.
        return getActivity() instanceof PlayServiceProvider ? ((PlayServiceProvider) getActivity()).getPlayService() : null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mini_controller, container, false);
        TextView title = (TextView) view.findViewById(R.id.title);
        // Falls back to the generic media string when no item was set or the item has no title.
        title.setText(mediaItem == null || mediaItem.getTitle() == null ? getString(R.string.media) : mediaItem.getTitle());
        PlayService.PlayBinder playService = getPlayService();
        // With no service or no device, casting_to is still formatted, with an empty name.
        String device = playService == null || playService.getDevice() == null ? "" : playService.getDevice().getFriendlyName();
        ((TextView) view.findViewById(R.id.subtitle)).setText(getString(R.string.casting_to, device));
        playPauseView = (ImageView) view.findViewById(R.id.play_pause);
        playPauseView.setOnClickListener(this);
        // The whole bar is clickable; onClick tells the button apart by its id and treats any
        // other view as a request for the control screen.
        view.setOnClickListener(this);
        // Sets the initial icon, since the listener only reports changes after onResume.
        updatePlayPause();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getPlayService() != null) {
            getPlayService().addListener(playerListener);
        }
        updatePlayPause();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getPlayService() != null) {
            getPlayService().removeListener(playerListener);
        }
    }

    /**
     * playPauseView is null until onCreateView runs; the icon shows pause only while the service
     * reports playing, and play otherwise, including when there is no service.
     */
    private void updatePlayPause() {
        PlayService.PlayBinder playService = getPlayService();
        if (playPauseView != null) {
            playPauseView.setImageResource(playService != null && playService.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
        }
    }

    @Override
    public void onClick(View v) {
        PlayService.PlayBinder playService = getPlayService();
        if (v.getId() == R.id.play_pause) {
            // Without a service, tapping the button does nothing.
            if (playService != null) {
                if (playService.isPlaying()) {
                    playService.pausePlayback();
                } else {
                    playService.resumePlayback();
                }
            }
        } else if (getActivity() != null) {
            // As the notification opens it: 0 video, 1 audio, 2 image.
            MediaItem item = playService != null && playService.getCurrentMedia() != null ? playService.getCurrentMedia() : mediaItem;
            // The service's current media takes precedence over the item from setMediaItem, so the
            // control screen opens for what is actually playing.
            Intent intent = new Intent(getActivity(), ControlActivity.class);
            intent.putExtra("key_refresh", 1);
            intent.putExtra("playing_type", MediaUtils.isImage(item) ? 2 : MediaUtils.isAudio(item) ? 1 : 0);
            startActivity(intent);
        }
    }
}
