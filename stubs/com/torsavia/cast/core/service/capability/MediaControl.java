// Stand-in for the casting SDK (a TV-casting library that cannot be had here).
// MediaControl: play/pause/stop/seek of the launched media, its position, duration and play state.
// Listener values: PlayStateListener a PlayStateStatus, PositionListener and DurationListener a Long
// in ms (duration 0 = unknown).
package com.torsavia.cast.core.service.capability;

import com.torsavia.cast.core.service.capability.listeners.ResponseListener;
import com.torsavia.cast.core.service.command.ServiceSubscription;

public interface MediaControl {
    enum PlayStateStatus {
        Unknown, Idle, Playing, Paused, Buffering, Finished
    }

    interface PlayStateListener extends ResponseListener<Object> {
    }

    interface PositionListener extends ResponseListener<Object> {
    }

    interface DurationListener extends ResponseListener<Object> {
    }

    void play(ResponseListener<Object> listener);

    void pause(ResponseListener<Object> listener);

    void stop(ResponseListener<Object> listener);

    void seek(long position, ResponseListener<Object> listener);

    void fastForward(ResponseListener<Object> listener);

    void rewind(ResponseListener<Object> listener);

    void getPosition(PositionListener listener);

    void getDuration(DurationListener listener);

    ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener);
}
