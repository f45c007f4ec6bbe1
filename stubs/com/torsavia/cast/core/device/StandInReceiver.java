// Stand-in for the casting SDK (a TV-casting library that cannot be had here).
// StandInReceiver: the MediaPlayer, MediaControl and VolumeControl of one stand-in device. Like a
// real receiver it fetches the URL it is handed (HTTP GET, off the main thread; also the subtitle
// URL if one is given) and launches only on a 2xx answer with a body. It keeps the MediaInfo, the
// first bytes read, a play state, a position that runs with the clock while Playing, and a volume
// 0..1. The duration is unknown (0). Every answer and notification comes on the main thread.
// Tests read it through getCapability(MediaPlayer.class) and the getters at the end.
package com.torsavia.cast.core.device;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.torsavia.cast.core.core.MediaInfo;
import com.torsavia.cast.core.service.capability.MediaControl;
import com.torsavia.cast.core.service.capability.MediaPlayer;
import com.torsavia.cast.core.service.capability.VolumeControl;
import com.torsavia.cast.core.service.capability.listeners.ResponseListener;
import com.torsavia.cast.core.service.command.ServiceCommandError;
import com.torsavia.cast.core.service.command.ServiceSubscription;
import com.torsavia.cast.core.service.sessions.LaunchSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class StandInReceiver implements MediaPlayer, MediaControl, VolumeControl {
    private static final int MAX_BYTES = 64 * 1024;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<PlayStateListener> stateListeners = new ArrayList<>();
    private final List<MediaInfoListener> infoListeners = new ArrayList<>();
    private final List<VolumeListener> volumeListeners = new ArrayList<>();
    private MediaInfo mediaInfo;
    private byte[] receivedBytes;
    private byte[] receivedSubtitle;
    private LaunchSession session;
    private PlayStateStatus state = PlayStateStatus.Idle;
    private long position;
    private long since;
    private float volume = 0.5f;

    @Override
    public void playMedia(MediaInfo info, boolean shouldLoop, LaunchListener listener) {
        launch(info, listener);
    }

    @Override
    public void displayImage(MediaInfo info, LaunchListener listener) {
        launch(info, listener);
    }

    private void launch(final MediaInfo info, final LaunchListener listener) {
        Thread loader = new Thread(() -> {
            byte[] body = null;
            byte[] subtitle = null;
            String error = null;
            try {
                body = fetch(info.getUrl());
                if (info.getSubtitleInfo() != null && info.getSubtitleInfo().getUrl() != null) {
                    try {
                        subtitle = fetch(info.getSubtitleInfo().getUrl());
                    } catch (IOException e) {
                        // A subtitle that cannot be read leaves the media playing without it.
                    }
                }
            } catch (Exception e) {
                error = "cannot load the media: " + e;
            }
            final byte[] media = body;
            final byte[] sub = subtitle;
            final String message = error;
            main.post(() -> {
                if (message != null) {
                    if (listener != null) {
                        listener.onError(new ServiceCommandError(message));
                    }
                    return;
                }
                mediaInfo = info;
                receivedBytes = media;
                receivedSubtitle = sub;
                moveTo(0);
                session = new Session();
                setState(PlayStateStatus.Playing);
                if (listener != null) {
                    listener.onSuccess(new MediaLaunchObject(session, this));
                }
                for (MediaInfoListener l : new ArrayList<>(infoListeners)) {
                    l.onSuccess(info);
                }
            });
        });
        loader.setDaemon(true);
        loader.start();
    }

    /** GET the URL; the first MAX_BYTES of a 2xx answer with a body, else an IOException. */
    private static byte[] fetch(String url) throws IOException {
        URLConnection c = new URL(url).openConnection();
        if (!(c instanceof HttpURLConnection)) {
            throw new IOException("not an http URL");
        }
        HttpURLConnection http = (HttpURLConnection) c;
        http.setConnectTimeout(10000);
        http.setReadTimeout(10000);
        try {
            int code = http.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = http.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while (out.size() < MAX_BYTES && (n = in.read(buf, 0, Math.min(buf.length, MAX_BYTES - out.size()))) != -1) {
                    out.write(buf, 0, n);
                }
            }
            if (out.size() == 0) {
                throw new IOException("empty body");
            }
            return out.toByteArray();
        } finally {
            http.disconnect();
        }
    }

    private class Session extends LaunchSession {
        @Override
        public void close(ResponseListener<Object> listener) {
            if (session == this) {
                session = null;
                if (state != PlayStateStatus.Finished) {
                    setState(PlayStateStatus.Finished);
                }
            }
            answer(listener, null);
        }
    }

    private long now() {
        return SystemClock.elapsedRealtime();
    }

    private void moveTo(long ms) {
        position = ms;
        since = now();
    }

    private void setState(PlayStateStatus newState) {
        position = getPositionMs();
        since = now();
        state = newState;
        for (final PlayStateListener l : new ArrayList<>(stateListeners)) {
            main.post(() -> l.onSuccess(newState));
        }
    }

    private void answer(final ResponseListener<Object> listener, final Object value) {
        if (listener != null) {
            main.post(() -> listener.onSuccess(value));
        }
    }

    /** Answers an error when nothing is loaded; true when there is media to act on. */
    private boolean loaded(final ResponseListener<Object> listener) {
        if (mediaInfo == null && listener != null) {
            main.post(() -> listener.onError(new ServiceCommandError("no media loaded")));
        }
        return mediaInfo != null;
    }

    @Override
    public void play(ResponseListener<Object> listener) {
        if (loaded(listener)) {
            if (state == PlayStateStatus.Finished) {
                moveTo(0);
            }
            if (state != PlayStateStatus.Playing) {
                setState(PlayStateStatus.Playing);
            }
            answer(listener, null);
        }
    }

    @Override
    public void pause(ResponseListener<Object> listener) {
        if (loaded(listener)) {
            if (state == PlayStateStatus.Playing) {
                setState(PlayStateStatus.Paused);
            }
            answer(listener, null);
        }
    }

    @Override
    public void stop(ResponseListener<Object> listener) {
        if (loaded(listener)) {
            if (state != PlayStateStatus.Finished) {
                setState(PlayStateStatus.Finished);
            }
            answer(listener, null);
        }
    }

    @Override
    public void seek(long ms, ResponseListener<Object> listener) {
        if (loaded(listener)) {
            moveTo(Math.max(0, ms));
            answer(listener, null);
        }
    }

    @Override
    public void fastForward(ResponseListener<Object> listener) {
        seek(getPositionMs() + 10000, listener);
    }

    @Override
    public void rewind(ResponseListener<Object> listener) {
        seek(getPositionMs() - 10000, listener);
    }

    @Override
    public void getPosition(PositionListener listener) {
        if (loaded(listener)) {
            answer(listener, getPositionMs());
        }
    }

    @Override
    public void getDuration(DurationListener listener) {
        if (loaded(listener)) {
            answer(listener, 0L);
        }
    }

    @Override
    public ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
        return new ServiceSubscription<>();
    }

    @Override
    public void getMediaInfo(MediaInfoListener listener) {
        if (loaded(listener)) {
            answer(listener, mediaInfo);
        }
    }

    @Override
    public ServiceSubscription<MediaInfoListener> subscribeMediaInfo(MediaInfoListener listener) {
        if (!infoListeners.contains(listener)) {
            infoListeners.add(listener);
        }
        return new ServiceSubscription<>();
    }

    @Override
    public void setVolume(float value, ResponseListener<Object> listener) {
        float v = Math.max(0f, Math.min(1f, value));
        if (v != volume) {
            volume = v;
            for (final VolumeListener l : new ArrayList<>(volumeListeners)) {
                main.post(() -> l.onSuccess(v));
            }
        }
        answer(listener, null);
    }

    /** Reports the current volume once (the app learns it this way), then every change. */
    @Override
    public ServiceSubscription<VolumeListener> subscribeVolume(final VolumeListener listener) {
        if (!volumeListeners.contains(listener)) {
            volumeListeners.add(listener);
            final float v = volume;
            main.post(() -> listener.onSuccess(v));
        }
        return new ServiceSubscription<>();
    }

    // What the receiver got, for tests.

    /** The MediaInfo of the last successful launch, or null. */
    public MediaInfo getLastMediaInfo() {
        return mediaInfo;
    }

    /** The first bytes (up to 64 KB) the last successful launch read from its URL. */
    public byte[] getReceivedBytes() {
        return receivedBytes;
    }

    /** The first bytes of the last launch's subtitle URL, or null if none was given or readable. */
    public byte[] getReceivedSubtitle() {
        return receivedSubtitle;
    }

    public PlayStateStatus getPlayState() {
        return state;
    }

    public long getPositionMs() {
        return state == PlayStateStatus.Playing ? position + now() - since : position;
    }

    public float getVolume() {
        return volume;
    }
}
