/*
 * Simulates playback progress by moving a position forward one second per tick on a Handler and
 * reporting each step to the registered listeners. play() starts the ticker, which reposts itself
 * every 1000 ms until pause() or reset() removes it, and all of these share the paused flag and
 * the position and duration fields.
 */
package com.torsavia.cast.xcast.service;

import android.os.Handler;

import java.util.ArrayList;

import unnamed.ControlListener;

class PlaybackTimer {
    /**
     * The default Handler is bound to the thread that builds this timer, so ticks and listener
     * callbacks run on that thread.
     */
    private Handler handler = new Handler();
    private ArrayList<ControlListener> listeners = null;

    private boolean paused = true;
    private long position;
    private long duration;


    public PlaybackTimer() {
        listeners = new ArrayList<ControlListener>();
    }

    public void addListener(ControlListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(ControlListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    private void notifyProgress(long position) {
        for (ControlListener listener : listeners) {
            listener.onProgress(position);
        }
    }

    private void notifyCompleted() {
        for (ControlListener listener : listeners) {
            listener.onCompleted();
        }
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getPosition() {
        return this.position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public void play() {
        // Checking paused first keeps a second play() from posting a second ticker that would
        // double the speed.
        if (this.paused) {
            this.paused = false;
            // The first tick runs at once, so position gains 1000 ms as soon as play starts.
            handler.post(ticker);
        }
    }

    public void pause() {
        this.paused = true;

        if (handler != null && ticker != null) {
            handler.removeCallbacks(ticker);
        }
    }

    public void reset() {
        pause();

        duration = 0;
        position = 0;
    }

    private Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (paused) {
                handler.removeCallbacks(this);
                return;
            }

            // Clearing before reposting leaves only one pending tick.
            handler.removeCallbacks(this);

            position += 1000;

            // Wrap around to the start once the duration is reached
            if (duration > 0 && position >= duration) {
                position = 0;
                notifyCompleted();
            } else {
                notifyProgress(position);
            }

            handler.postDelayed(this, 1000);
        }
    };
}
