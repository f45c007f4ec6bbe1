// Stand-in for the casting SDK (a TV-casting library that cannot be had here).
// MediaPlayer: launches media or an image on a receiver and reports what it holds. LaunchListener's
// value is a MediaLaunchObject, MediaInfoListener's a MediaInfo.
package com.torsavia.cast.core.service.capability;

import com.torsavia.cast.core.core.MediaInfo;
import com.torsavia.cast.core.service.capability.listeners.ResponseListener;
import com.torsavia.cast.core.service.command.ServiceSubscription;
import com.torsavia.cast.core.service.sessions.LaunchSession;

public interface MediaPlayer {
    interface LaunchListener extends ResponseListener<Object> {
    }

    interface MediaInfoListener extends ResponseListener<Object> {
    }

    class MediaLaunchObject {
        public LaunchSession launchSession;
        public MediaControl mediaControl;

        public MediaLaunchObject(LaunchSession launchSession, MediaControl mediaControl) {
            this.launchSession = launchSession;
            this.mediaControl = mediaControl;
        }
    }

    void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener);

    void displayImage(MediaInfo mediaInfo, LaunchListener listener);

    void getMediaInfo(MediaInfoListener listener);

    ServiceSubscription<MediaInfoListener> subscribeMediaInfo(MediaInfoListener listener);
}
