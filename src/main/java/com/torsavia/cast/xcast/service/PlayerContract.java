/*
 * Collects the playback states, repeat modes and callback interfaces shared by player
 * implementations and their callers; PlayerControls extends CompletionListener, so every
 * controller must also handle onCompleted.
 */
package com.torsavia.cast.xcast.service;

public interface PlayerContract {

    enum PlaybackState {
        PLAYING,
        PAUSED,
        BUFFERING,
        FINISHED,
        UNKNOWN
    }

    enum RepeatMode {
        LOOP_ONE,
        LOOP_ALL,
        SHUFFLE
    }

    interface ValueListener<T,V> {
        void onResult(T result);
        void onError(V error);
    }

    interface PlayerControls extends CompletionListener {
        void play();
        void pause();
        void stop();

        void previous();
        void next();

        void seekTo(int position);
    }

    interface CompletionListener {
        void onCompleted();
    }

}
