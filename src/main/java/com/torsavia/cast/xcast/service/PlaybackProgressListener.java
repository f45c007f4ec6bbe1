/*
 * Advances playback to the next item or resyncs the binder's timer when a playback callback fires,
 * only for sources that neither start with "http" nor end with ".m3u8" or ".m3u". When the state
 * is already FINISHED it advances at once; otherwise it asks the binder for the position
 * asynchronously and handlePosition decides.
 */
package com.torsavia.cast.xcast.service;

import com.torsavia.cast.xcast.service.PlayerController.PlayerState;
import com.torsavia.cast.xcast.service.PlayerController.ResultCallback;

import unnamed.PlaybackListener;

class PlaybackProgressListener implements PlaybackListener {

    final PlayService service;

    PlaybackProgressListener(PlayService service) {
        this.service = service;
    }

    @Override
    public void ag() {
        if (service.currentMedia != null && service.currentMedia.d() != null
                && !service.currentMedia.d().startsWith("http") && !service.currentMedia.d().endsWith(".m3u8") && !service.currentMedia.d().endsWith(".m3u")) {
            if (service.playState == PlayerState.FINISHED) {
                service.advanceToNext();
            } else {
                if (service.binder != null) {
                    service.binder.queryPosition(new ResultCallback<Long, Error>() {
                        @Override
                        public void a(Error error) {

                        }

                        @Override
                        public void b(Long value) {
                            // The query is asynchronous, so the state is checked again when the
                            // reply arrives.
                            if (service.playState == PlayerState.FINISHED) {
                                service.advanceToNext();
                            } else {
                                PlaybackProgressListener.this.handlePosition(value);
                            }
                        }
                    });
                }

            }
        }
    }

    @Override
    public void a(long progress) {
    }

    final void handlePosition(long progress) {
        // A reported position of 0 also advances.
        if (progress == 0) {
            service.advanceToNext();
        } else if (Math.abs(service.getPlaybackPosition() - progress) <= 1000) {
            service.advanceToNext();
        } else {
            service.binder.setTimerPosition(progress);
        }
    }
}
