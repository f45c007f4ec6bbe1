/*
 * Runs a bound Android service that discovers cast devices, launches local or remote media and
 * images on a chosen device, and mirrors the device's playback state in a local position timer and
 * a foreground notification. Clients bind to get the one PlayBinder, set a device and a current
 * MediaItem, then call loadSubtitleAndPlay. That call resolves a stored subtitle, releases the old
 * session and hands a MediaInfo to the device's MediaPlayer. Device callbacks and user actions
 * post numbered messages to PlayHandler, which moves the shared timer and passes the change on to
 * registered PlayerControls. When a local item ends, playNext picks the next one by repeat mode,
 * and LocalReceiver handles the notification's action strings when they arrive as local
 * broadcasts.
 */
package com.torsavia.cast.xcast.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.RemoteViews;

import com.torsavia.cast.core.core.MediaInfo;
import com.torsavia.cast.core.core.SubtitleInfo;
import com.torsavia.cast.core.device.ConnectableDevice;
import com.torsavia.cast.core.discovery.DiscoveryManager;
import com.torsavia.cast.core.discovery.DiscoveryManagerListener;
import com.torsavia.cast.core.service.capability.MediaControl;
import com.torsavia.cast.core.service.capability.MediaPlayer;
import com.torsavia.cast.core.service.capability.VolumeControl;
import com.torsavia.cast.core.service.capability.listeners.ResponseListener;
import com.torsavia.cast.core.service.command.ServiceCommandError;
import com.torsavia.cast.core.service.command.ServiceSubscription;
import com.torsavia.cast.core.service.sessions.LaunchSession;
import com.torsavia.cast.xcast.ControlActivity;
import com.torsavia.cast.xcast.LocalControlReceiver;
import com.torsavia.cast.xcast.MyApplication;
import com.torsavia.cast.xcast.R;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import unnamed.AudioItem;
import unnamed.CastAnalytics;
import unnamed.ControlListener;
import unnamed.DeviceCheck;
import unnamed.ItemBusHolder;
import unnamed.LanguageHelper;
import unnamed.MediaItem;
import unnamed.MediaUtils;
import unnamed.PlayQueue;
import unnamed.PlaylistManager;
import unnamed.Prefs;
import unnamed.ProgressStore;
import unnamed.RecentDao;
import unnamed.SubtitleDao;
import unnamed.ThemeUtils;
import unnamed.VideoItem;

/**
 * All playback state lives in fields of the service, and PlayBinder, PlayHandler and the listener
 * objects read and write those fields directly. PlayHandler is created in onCreate, so the state
 * changes it applies run on the main thread.
 */
public class PlayService extends Service {


    /**
     * Local HTTP proxy started in onCreate and stopped in onDestroy. It is passed to MediaUtils
     * whenever a MediaInfo or subtitle info is built, and it is returned to clients through
     * getServer.
     */
    private ProxyServer server;

    /**
     * Set through PlayBinder.setDevice. Its capabilities fill mediaPlayer and volumeControl, while
     * mediaControl and launchSession come from each launch result instead.
     */
    private ConnectableDevice device;
    private MediaPlayer mediaPlayer;
    private MediaControl mediaControl;
    private LaunchSession launchSession;
    private VolumeControl volumeControl;
    /**
     * Called by playNext before the next item is chosen. It is set through
     * PlayBinder.setFinishCallback and may be null.
     */
    private PlaybackEndCallback finishCallback;
    /**
     * Both layouts are built once and then updated in place on every refresh, so each setter call
     * in the notification builders overwrites the previous item's values.
     */
    private RemoteViews controlViews;
    private RemoteViews imageViews;

    /**
     * Last built notification. It is rebuilt on every refresh and posted through startForeground.
     */
    private Notification notification;
    private LocalReceiver localReceiver;

    /**
     * Subscriptions returned by the device. Each new launch or new device overwrites the stored
     * reference.
     */
    private ServiceSubscription<MediaControl.PlayStateListener> playStateSubscription;
    private ServiceSubscription<VolumeControl.VolumeListener> volumeSubscription;
    private ServiceSubscription<MediaPlayer.MediaInfoListener> mediaInfoSubscription;

    /**
     * Last known device volume in the 0 to 1 range, which volumeUp and volumeDown step from. It is
     * updated by the volume subscription and after a confirmed setVolume.
     */
    private float volume;
    /**
     * Subtitle path of the current item. setCurrentMedia clears it when the path changes, and
     * loadSubtitleAndPlay clears it when nothing is stored.
     */
    private String currentSubtitle;
    /**
     * Set by stopPlayback unless the state is already FINISHED, and cleared by the next launch
     * success. While it is true, Paused reports and the deferred notification refresh are skipped.
     */
    private boolean launching;
    /**
     * Local view of whether the device is playing. It drives the play/pause icon, the notification
     * toggle, and whether the seek paths restart or reset the timer.
     */
    private boolean playing;
    /**
     * Gates slideshowRunnable. stopSlideshow and stopPlayback clear it, and the next 5000 ms tick
     * then ends the chain.
     */
    private boolean slideshowRunning;

    /**
     * PlayHandler instance. State changes are posted to it as numbered messages so that timer
     * moves and listener calls happen on the thread it was created on.
     */
    private Handler handler;


    /**
     * Package-private so PlayHandler and the listeners can read it. PlayBinder.setCurrentMedia is
     * the only shown writer.
     */
    MediaItem currentMedia;
    /**
     * The item replaced by the last setCurrentMedia call. playWithSubtitle saves progress under
     * its path and then clears it.
     */
    private MediaItem previousMedia;
    /**
     * Null until the first state is set. FINISHED is what playbackListener and stopPlayback test
     * for.
     */
    PlayerContract.PlaybackState playbackState;
    /**
     * This default is replaced in onCreate from the loop_mode preference.
     */
    private PlayerContract.RepeatMode repeatMode = PlayerContract.RepeatMode.LOOP_ALL;

    /**
     * PlayerControls registered through the binder. Duplicates are not checked, so a listener
     * added twice is called twice.
     */
    private ArrayList<PlayerContract.PlayerControls> listeners = new ArrayList<>();
    /**
     * Devices reported by discovery, kept free of duplicates by addDevice.
     */
    private ArrayList<ConnectableDevice> devices = new ArrayList<>();
    private ArrayList<DeviceListListener> deviceListeners = new ArrayList<>();

    /**
     * Estimates the playback position locally between device reports. PlayHandler and the binder
     * start, pause, reset and reposition it, and getPosition reads it to save progress.
     */
    private PlaybackTimer positionTimer = new PlaybackTimer();


    /**
     * Passes the service's own list object to each listener, not a copy.
     */
    private void notifyDeviceListeners() {
        for (DeviceListListener d : deviceListeners) {
            d.onDevicesChanged(devices);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is set up here if the service starts before it, because
        // notification text reads strings through MyApplication.getAppContext().
        if (MyApplication.getAppContext()==null){
            MyApplication.initInstance(getApplicationContext());
        }
        // The handler is created before discovery and the server start, so any callback that posts
        // a message finds it in place.
        handler=new PlayHandler();
        startServer();
        startDiscovery();
        registerLocalReceiver();
        // Registers the service's own auto-advance listener on the position timer. onDestroy
        // removes it again.
        addPlaybackListener(playbackListener);
        // Maps the stored loop_mode: 1 gives LOOP_ONE and 2 gives SHUFFLE. Zero, a missing key or
        // any other value such as 3 gives LOOP_ALL.
        int loopMode=Prefs.getInt("loop_mode",0);
        if (loopMode==1){
            repeatMode = PlayerContract.RepeatMode.LOOP_ONE;
        }else if (loopMode==2){
            repeatMode = PlayerContract.RepeatMode.SHUFFLE;
        }else{
            repeatMode = PlayerContract.RepeatMode.LOOP_ALL;
        }
    }

    /**
     * Returns a duration only for audio or video items that are also AudioItem or VideoItem
     * instances. No current item, or any other kind of item, gives 0, which seekTo treats as
     * unknown and so skips its upper-bound check.
     */
    public long getMediaDuration(){
        long duration = 0;
        if (currentMedia!=null){
            if (MediaUtils.isAudio(currentMedia) && currentMedia instanceof AudioItem) {
                duration = ((AudioItem)currentMedia).getDuration();
            } else if (MediaUtils.isVideo(currentMedia) && currentMedia instanceof VideoItem) {
                duration = ((VideoItem)currentMedia).getDuration();
            }
        }
        return duration;
    }

    private void registerLocalReceiver(){
        // Listens for the three action strings used by the notification buttons, and LocalReceiver
        // maps each one to a binder call. onDestroy unregisters the receiver.
        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction("remote_play_pause");
        localFilter.addAction("remote_stop");
        localFilter.addAction("IMAGE_REMOTE_STOP");
        localReceiver = new LocalReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver,
                localFilter);
    }

    private void unregisterLocalReceiver(){
        // Does nothing if registration never ran.
        if(localReceiver!=null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
        }
    }

    private void startServer(){
        //start proxy server
        try {
            // Fixed port 8896. MediaUtils builds proxied URLs from this server.
            server = new ProxyServer(8896);
            server.start(10000);
        } catch (IOException e) {
            e.printStackTrace();
            server.stop();
        }
    }


    /**
     * Creates the shared DiscoveryManager only when none exists. It then registers the default
     * device types, turns pairing on, adds discoveryListener and starts scanning.
     */
    private void startDiscovery(){
        if (DiscoveryManager.getInstance()==null) {
            DiscoveryManager.init(getApplicationContext());
        }
        if (DiscoveryManager.getInstance()!=null) {
            DiscoveryManager.getInstance().registerDefaultDeviceTypes();
            DiscoveryManager.getInstance().setPairingLevel(DiscoveryManager.PairingLevel.ON);
            DiscoveryManager.getInstance().addListener(discoveryListener);
            DiscoveryManager.getInstance().start();
        }
    }


    /**
     * The updated device is not used. The whole list is sent to the device listeners again so they
     * can redraw it.
     */
    private void refreshDevice(ConnectableDevice device) {
        notifyDeviceListeners();
    }

    private void handleDiscoveryFailure() {
    }

    private void addDevice(ConnectableDevice device) {
        // contains relies on ConnectableDevice equality, so a device reported twice leaves the
        // list and the listeners untouched.
        if (!devices.contains(device)) {
            devices.add(device);
            notifyDeviceListeners();
        }
    }

    private void removeDevice(ConnectableDevice device) {
        if (devices.contains(device)) {
            devices.remove(device);
            notifyDeviceListeners();
        }
    }


    PlayBinder binder;
    @Override
    public IBinder onBind(Intent intent) {
        // All clients share the one PlayBinder made on first bind. Until then binder is null, and
        // loopAll, loopOne and shuffle do nothing.
        if (binder==null){
            binder=new PlayBinder();
        }
        return binder;
    }

    /**
     * Only items whose path does not start with http take part. For an http path nothing runs at
     * all, including finishCallback and history. Otherwise the callback runs first, then the
     * repeat mode picks and launches the next item.
     */
    final void playNext() {
        if (currentMedia != null && currentMedia.getPath() != null && !currentMedia.getPath().startsWith("http")) {
            if (finishCallback != null) {
                finishCallback.onPlaybackEnding();
            }
            if (repeatMode == PlayerContract.RepeatMode.LOOP_ALL) {
                loopAll();
            } else if (repeatMode == PlayerContract.RepeatMode.LOOP_ONE) {
                loopOne();
            } else if (repeatMode == PlayerContract.RepeatMode.SHUFFLE) {
                shuffle();
            }
            saveHistory(currentMedia);
        }
    }

    /**
     * Records only VideoItem entries in the recents store, keyed by path. A known path has its
     * entry updated with the new time and metadata, and an unknown path is inserted as a new
     * entry.
     */
    private void saveHistory(MediaItem item) {
        if (item instanceof VideoItem) {
            RecentDao dao = new RecentDao();
            RecentDao.RecentItem recentItem = new RecentDao.RecentItem();
            recentItem.time = System.currentTimeMillis();
            recentItem.resolution = ((VideoItem) item).getResolution();
            recentItem.path = item.getPath();
            recentItem.duration = ((VideoItem) item).getDuration();
            recentItem.mime = item.getMime();
            recentItem.title = item.getTitle();
            RecentDao.RecentItem existing = dao.getRecent(item.getPath());
            if (existing != null) {
                dao.updateRecent(existing, recentItem);
            } else {
                dao.insertRecent(recentItem);
            }
        }
    }


    /**
     * Advances PlayQueue. If next() returns null, playNextInQueue leaves the current item and
     * playback as they are.
     */
    private void loopAll() {
        if (binder!=null){
            binder.playNextInQueue();
        }
    }

    /**
     * Replays the same current item and reloads whatever subtitle is stored for its path.
     */
    private void loopOne() {
        if (binder!=null){
            binder.loadSubtitleAndPlay();
        }
    }

    /**
     * Picks a random queued item. A null result leaves the current item and playback unchanged.
     */
    private void shuffle() {
        if (binder!=null){
            MediaItem item = PlayQueue.getInstance().nextRandom();
            if (item != null) {
                binder.setCurrentMedia(item);
                binder.loadSubtitleAndPlay();
            }
        }
    }


    private void notifyProgress(int progress){
        // Passes the new position to each listener's seekTo.
        for(PlayerContract.PlayerControls c:listeners){
            c.seekTo(progress);
        }
    }

    private void notifyPaused(){
        for(PlayerContract.PlayerControls c:listeners){
            c.pause();
        }
    }

    private void notifyStopped(){
        for(PlayerContract.PlayerControls c:listeners){
            c.play();
        }
    }

    private void notifyPlaying(){
        for(PlayerContract.PlayerControls c:listeners){
            c.next();
        }
    }

    private void notifyBuffering(){
        for(PlayerContract.PlayerControls c:listeners){
           c.previous();
        }
    }

    private void notifyFinished(){
        for(PlayerContract.PlayerControls c:listeners){
            c.stop();
        }
    }

    private void notifyLoaded(){
        for(PlayerContract.PlayerControls c:listeners){
            c.onCompleted();
        }
    }



    /**
     * With reset true the timer is also zeroed. With false it keeps its position so it can
     * continue from there.
     */
    private void pausePositionTimer(boolean reset) {
        positionTimer.pause();
        if (reset)
            positionTimer.reset();
    }

    /**
     * Mirrors discovery events into devices and the device listeners. Failures go to
     * handleDiscoveryFailure.
     */
    private DiscoveryManagerListener discoveryListener=new DiscoveryManagerListener() {
        @Override
        public void onDeviceAdded(DiscoveryManager discoveryManager, ConnectableDevice device) {
            addDevice(device);
        }


        @Override
        public void onDeviceUpdated(DiscoveryManager discoveryManager, ConnectableDevice device) {
            refreshDevice(device);
        }


        @Override
        public void onDeviceRemoved(DiscoveryManager discoveryManager, ConnectableDevice device) {
            removeDevice(device);
        }

        @Override
        public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
            handleDiscoveryFailure();
        }
    };

    public void addPlaybackListener(ControlListener listener) {
        // Null is ignored. The listener is held by the position timer, not by the service.
        if(listener!=null) {
            positionTimer.addListener(listener);
        }
    }

    /**
     * Registered in onCreate and removed in onDestroy. onCompleted decides whether the timer
     * reaching its end means the item has really ended on the device.
     */
    private ControlListener playbackListener=new ControlListener(){

        @Override
        public void onProgress(long position) {

        }

        @Override
        public void onCompleted() {
            // Auto-advance applies only to items whose path is not http and does not end in .m3u8
            // or .m3u.
            if (currentMedia != null && currentMedia.getPath() != null && !currentMedia.getPath().startsWith("http") && !currentMedia.getPath().endsWith(".m3u8") && !currentMedia.getPath().endsWith(".m3u")) {
                // If the device has already reported FINISHED, the next item starts at once.
                // Otherwise the device is asked for its real position before deciding.
                if (playbackState == PlayerContract.PlaybackState.FINISHED) {
                    playNext();
                } else if (binder != null) {
                    binder.requestPosition(new PlayerContract.ValueListener<Long, Error>() {
                        @Override
                        public void onError(Error error) {
                            onFailure(error);
                        }

                        @Override
                        public void onResult(Long value) {
                            onPosition(value);
                        }

                        public void onPosition(Long position) {
                            // The state is checked again because a Finished report may have been
                            // applied while the position request was pending.
                            if (playbackState == PlayerContract.PlaybackState.FINISHED) {
                                playNext();
                            } else {
                                handlePosition(position);
                            }
                        }

                        public void onFailure(Error error) {

                        }
                    });
                }
            }
        }

        // For example, with a duration of 180000 ms, position 179500 is within 1000 ms of the end
        // and advances, and position 0 also advances. Position 90000 only moves the timer to
        // 90000. With a duration of 0, any position up to 1000 advances.
        void handlePosition(long position) {
            if (position == 0) {
                playNext();
            } else if (Math.abs(getMediaDuration() - position) <= 1000) {
                playNext();
            } else {//normal progress
                binder.seekPositionTo(position);
            }
        }
    };



    public void removePlaybackListener(ControlListener listener) {
        // Null is ignored, and removing a listener that was never added has no effect.
        if(listener!=null) {
            positionTimer.removeListener(listener);
        }
    }

    /**
     * Returned by onBind and implements PlayerContract. Its methods read and write the enclosing
     * service's fields directly, so changes made here are seen by PlayHandler and the listeners.
     */
    public  class PlayBinder extends Binder implements PlayerContract{

        public void setPreviousMedia(MediaItem previousMedia) {
            PlayService.this.previousMedia = previousMedia;
        }

        /**
         * Accepts null. Items of type 2 are never written into PlayQueue. The outgoing item
         * becomes previousMedia so its progress can be saved later, and its enabled flag is set
         * back to true. currentSubtitle is kept only when the new path equals the old one ignoring
         * case.
         */
        public void setCurrentMedia(MediaItem currentMedia) {
            if (currentMedia!=null&&currentMedia.getType()!=2){
                PlayQueue.getInstance().setCurrent(currentMedia);
            }
            if (PlayService.this.currentMedia!=null){
                setPreviousMedia(PlayService.this.currentMedia);
            }
            if (currentMedia==null||PlayService.this.currentMedia==null||currentMedia.getPath()==null||!currentMedia.getPath().equalsIgnoreCase(PlayService.this.currentMedia.getPath())){
                setCurrentSubtitle(null);
            }
            if (PlayService.this.currentMedia!=null) {
                PlayService.this.currentMedia.setEnabled(true);
            }
            PlayService.this.currentMedia=currentMedia;
        }

        /**
         * Replaces the device and rebinds its capabilities. Passing null keeps the old mediaPlayer
         * and volumeControl, because bindCapabilities does nothing for null.
         */
        public void setDevice(ConnectableDevice device) {
            PlayService.this.device = device;
            bindCapabilities();
        }

        public ConnectableDevice getDevice() {
            return device;
        }

        public void addListener(PlayerControls listener) {
            if (listener != null) {
                listeners.add(listener);
            }
        }

        public void removeListener(PlayerControls listener) {
            if (listener != null) {
                listeners.remove(listener);
            }
        }

        /**
         * Stops whatever the device's MediaControl is playing, subscribes to media info and asks
         * for it once, then takes the VolumeControl. mediaControl is not set here; it comes from
         * the next launch result.
         */
        private void bindCapabilities() {
            if (device != null) {
                MediaControl control = device.getCapability(MediaControl.class);
                if (control != null) {
                    control.stop(null);
                }
                mediaPlayer = device.getCapability(MediaPlayer.class);
                if (mediaPlayer != null) {
                    mediaInfoSubscription = mediaPlayer.subscribeMediaInfo(mediaInfoListener);
                    mediaPlayer.getMediaInfo(mediaInfoListener);
                }
                setVolumeControl(device.getCapability(VolumeControl.class));

            }
        }

        public void setCurrentSubtitle(String currentSubtitle) {
            PlayService.this.currentSubtitle = currentSubtitle;
        }

        public String getCurrentSubtitle() {
            return currentSubtitle;
        }

        private void setLaunchSession(LaunchSession session) {
            PlayService.this.launchSession = session;
        }

        /**
         * Subscribes to play-state updates on the new control, which playStateListener then routes
         * to onPlayStateChanged. A null control leaves playStateSubscription as it was.
         */
        private void setMediaControl(MediaControl control) {
            PlayService.this.mediaControl = control;
            if (mediaControl != null) {
                playStateSubscription = mediaControl.subscribePlayState(playStateListener);
            }
        }

        public MediaControl getMediaControl() {
            return mediaControl;
        }

        /**
         * The cached volume changes only after the device confirms. An error leaves it at its old
         * value.
         */
        public void setVolume(final float vol) {
            if (volumeControl != null) {
                volumeControl.setVolume(vol, new ResponseListener<Object>() {

                    @Override
                    public void onSuccess(Object object) {
                        volume = vol;
                    }

                    @Override
                    public void onError(ServiceCommandError error) {

                    }
                });
            }
        }

        private void setVolumeControl(VolumeControl control) {
            PlayService.this.volumeControl = control;
            if (volumeControl != null) {
                volumeSubscription = volumeControl.subscribeVolume(volumeListener);
            }
        }

        public ProxyServer getServer() {
            return server;
        }


        /**
         * Only logs the URL and mime type the device reports; errors are ignored.
         */
        private MediaPlayer.MediaInfoListener mediaInfoListener = new MediaPlayer.MediaInfoListener() {
            @Override
            public void onSuccess(Object object) {
                logMediaInfo((MediaInfo) object);
            }

            public void logMediaInfo(MediaInfo info) {
                Log.i("mediainfos---", info.getUrl() + "\nmime=" + info.getMimeType());
            }

            @Override
            public void onError(ServiceCommandError error) {
            }
        };

        /**
         * Keeps the cached volume in step with changes made on the device itself, so the next
         * volumeUp or volumeDown steps from the device's value.
         */
        private VolumeControl.VolumeListener volumeListener = new VolumeControl.VolumeListener() {
            @Override
            public void onSuccess(Object object) {
                handleVolume((Float) object);
            }

            public void handleVolume(Float newVolume) {
                if (volume != newVolume) {
                    volume = newVolume;
                }
            }

            @Override
            public void onError(ServiceCommandError error) {
            }
        };

        /**
         * Reports that arrive while the current item is an image are dropped, so image launches do
         * not move the timer or the play state.
         */
        private MediaControl.PlayStateListener playStateListener = new MediaControl.PlayStateListener() {
            @Override
            public void onSuccess(Object object) {
                handleStatus((MediaControl.PlayStateStatus) object);
            }

            public void handleStatus(MediaControl.PlayStateStatus status) {
                if (!MediaUtils.isImage(currentMedia)) {
                    onPlayStateChanged(status);
                }
            }

            @Override
            public void onError(ServiceCommandError error) {
            }
        };


        /**
         * Used by playMediaWithSubtitle. On success the item becomes PLAYING and launching ends,
         * and message 10 tells listeners it loaded and starts the timer. The notification is
         * refreshed, and the launch's MediaControl and LaunchSession are stored for later pause,
         * seek and stop. Errors are only logged.
         */
        private MediaPlayer.LaunchListener launchListener = new MediaPlayer.LaunchListener() {

            @Override
            public void onSuccess(Object object) {
                handleLaunch((MediaPlayer.MediaLaunchObject) object);
            }

            public void handleLaunch(MediaPlayer.MediaLaunchObject launch) {
                // Announces the now-current item on the shared event bus before the play state
                // changes.
                ItemBusHolder.getBus().post(new ItemBusHolder.ItemEvent(currentMedia));
                setPlaybackState(PlaybackState.PLAYING);
                playing = true;
                launching = false;
                handler.sendEmptyMessage(10);
                notifyPlaybackChanged();
                setMediaControl(launch.mediaControl);
                setLaunchSession(launch.launchSession);
            }

            @Override
            public void onError(ServiceCommandError error) {
                Log.i("errormsg",error.getMessage()==null?error.toString():error.getMessage());
            }
        };

        /**
         * Playing marks playing and refreshes the notification. Buffering pauses the timer. Paused
         * does the same and refreshes, but only outside a launch. Finished is handed to
         * PlayHandler, and Unknown counts as playing only when isFireTv() is true.
         */
        private void onPlayStateChanged(MediaControl.PlayStateStatus status) {
            Log.i("playstatelistener---", status.toString());
            if (status == MediaControl.PlayStateStatus.Playing) {
                markPlaying();
                notifyPlaybackChanged();
            } else if (status == MediaControl.PlayStateStatus.Buffering) {
                playing = false;
                handler.sendEmptyMessage(6);
                setPlaybackState(PlaybackState.BUFFERING);
            } else if (status == MediaControl.PlayStateStatus.Paused) {
                // A Paused report that arrives between stopPlayback and the next launch success
                // leaves playing, the timer and the notification as they are.
                if (!launching) {
                    playing = false;
                    handler.sendEmptyMessage(2);
                    setPlaybackState(PlaybackState.PAUSED);
                    notifyPlaybackChanged();
                }
            } else if (status == MediaControl.PlayStateStatus.Finished) {
                // Finished is not applied here. PlayHandler case 9 checks the item's enabled flag
                // before accepting it.
                handler.sendEmptyMessage(9);
            } else if (status == MediaControl.PlayStateStatus.Unknown && isFireTv()) {
                markPlaying();
            }
        }

        public void playNextInQueue() {
            // A null result from PlayQueue.next() leaves everything unchanged.
            MediaItem item = PlayQueue.getInstance().next();
            if (item != null) {
                setCurrentMedia(item);
                loadSubtitleAndPlay();

            }

        }

        public void playNext() {
            PlayService.this.playNext();
        }

        public MediaItem getCurrentMedia() {
            return currentMedia;
        }

        public void playPreviousInQueue() {
            // Unlike playNextInQueue, a null previous() is passed straight to setCurrentMedia,
            // which clears currentMedia. loadSubtitleAndPlay then finds no item and plays nothing.
            setCurrentMedia(PlayQueue.getInstance().previous());
            loadSubtitleAndPlay();
        }

        /**
         * The checks run in this fixed order and the first match wins, so a names string that
         * contains several tested words is named by the earliest test. With no device every test
         * fails and unknown is returned.
         */
        public String getRouteName(){
            if (isDlna()){
                return "DLNA";
            }else if (isFireTv()){
                return "FireTv";
            }else if (isChromecast()){
                return "Chromecast";
            }else if (isRoku()){
                return "Roku";
            } else if(isWebOs()){
                return "WebOs";
            }else if (isAirPlay()){
                return "Airplay";
            }else if (isNetcast()){
                return "Netcast";
            }else{
                return "unknown";
            }
        }
        /**
         * Null when no device is set. Each is* check below lower-cases both sides, so the match is
         * a case-insensitive substring test.
         */
        public String getConnectedServiceNames(){
            return getDevice()==null?null:getDevice().getConnectedServiceNames();
        }

        public boolean isDlna(){
            return getConnectedServiceNames()!=null&&getConnectedServiceNames().toLowerCase().contains("DLNA".toLowerCase());
        }

        public boolean isFireTv(){
            return getConnectedServiceNames()!=null&&getConnectedServiceNames().toLowerCase().contains("FireTV".toLowerCase());
        }

        public boolean isChromecast(){
            return getConnectedServiceNames()!=null&&getConnectedServiceNames().toLowerCase().contains("Chromecast".toLowerCase());
        }
        public boolean isAirPlay(){
            return getConnectedServiceNames()!=null&&getConnectedServiceNames().toLowerCase().contains("AirPlay".toLowerCase());
        }
        public boolean isRoku(){
            return getConnectedServiceNames()!=null&&getConnectedServiceNames().toLowerCase().contains("Roku".toLowerCase());
        }

        /**
         * isWebOs and isNetcast match two-word phrases including the space, so a names string that
         * holds only the first word does not match.
         */
        public boolean isWebOs(){
            return getConnectedServiceNames()!=null&&getConnectedServiceNames().toLowerCase().contains("webOS TV".toLowerCase());
        }

        public boolean isNetcast(){
            return getConnectedServiceNames()!=null&&getConnectedServiceNames().toLowerCase().contains("Netcast TV".toLowerCase());
        }

        public boolean isConnected(){
            return getDevice()!=null&&getDevice().isConnected();
        }



        /**
         * Each run removes any queued copy of itself before reposting, so repeated startSlideshow
         * calls do not multiply the 5000 ms chain. Once slideshowRunning is false, the next run
         * does nothing and the chain ends.
         */
        private Runnable slideshowRunnable=new Runnable() {
            @Override
            public void run() {
                if (slideshowRunning) {
                    handler.removeCallbacks(this);
                    showNextImage();
                    handler.postDelayed(this,5000);
                }
            }
        };


        /**
         * Takes the next item from PlaylistManager, not PlayQueue, and launches it as an image
         * with play set to true.
         */
        public void showNextImage(){
            setCurrentMedia(PlaylistManager.getInstance().nextItem());
            restartImage();
        }

        public void restartImage() {
            showImage(true);
        }

        /**
         * The previous session is released first. An image launch never sets PLAYING; it clears
         * launching. Media control is taken from the result only if none is held yet.
         */
        public void showImage(final boolean play) {
            releaseSession();
            if (mediaPlayer != null) {
                try {
                    // With no current item nothing is launched, but the previous session has
                    // already been released.
                    if (currentMedia!=null)
                    mediaPlayer.displayImage(MediaUtils.createMediaInfo(currentMedia, server
                            , null), new MediaPlayer.LaunchListener() {
                        @Override
                        public void onSuccess(Object object) {
                            handleLaunch((MediaPlayer.MediaLaunchObject) object);
                        }

                        public void handleLaunch(MediaPlayer.MediaLaunchObject launch) {
                            ItemBusHolder.getBus().post(new ItemBusHolder.ItemEvent(currentMedia));
                            setLaunchSession(launch.launchSession);
                            launching = false;
                            if (mediaControl==null)
                                setMediaControl(launch.mediaControl);
                            // play decides whether this launch refreshes the notification, posts
                            // message 10 and sets playing.
                            if (play) {
                                notifyPlaybackChanged();
                                handler.sendEmptyMessage(10);
                                playing = true;
                            }
                        }

                        @Override
                        public void onError(ServiceCommandError error) {

                        }
                    });
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }

        public void startSlideshow(){
            // The post runs after this method returns when called on the handler's thread, so the
            // first run already sees slideshowRunning true.
            handler.post(slideshowRunnable);
            slideshowRunning=true;
        }

        /**
         * Clears the flag before removing the queued tick, so a tick that is already running does
         * not repost itself.
         */
        public void stopSlideshow(){
            slideshowRunning=false;
            if (slideshowRunnable!=null)
                handler.removeCallbacks(slideshowRunnable);
        }

        public boolean isSlideshowRunning(){
            return slideshowRunning;
        }

        /**
         * Belongs to the binder and carries only the deferred notification refresh, so clearing
         * all of its callbacks affects nothing else.
         */
        Handler delayHandler=new Handler();
        long lastNotificationTime;
        /**
         * Refreshes are limited to one per 1500 ms window. For example, calls at 0 and 1000 ms
         * show at 0 and schedule the second for 2500 ms. A further call at 2000 ms replaces that
         * pending refresh with one at 3500 ms.
         */
        public void notifyPlaybackChanged() {
            if (System.currentTimeMillis()-lastNotificationTime<1500){
                delayHandler.removeCallbacksAndMessages(null);
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        delayHandler.removeCallbacksAndMessages(null);
                        // The deferred path skips the refresh while launching, but the immediate
                        // path below does not check launching.
                        if (!launching) {
                            if (MediaUtils.isImage(currentMedia)) {
                                showImageNotification(currentMedia);
                            } else {
                                showAudioNotification(currentMedia);
                            }
                        }
                    }
                },1500);
            }else {
                if (MediaUtils.isImage(currentMedia)) {
                    showImageNotification(currentMedia);
                } else {
                    showAudioNotification(currentMedia);
                }
            }
            // The time is recorded even when the refresh was deferred, so calls that keep arriving
            // under 1500 ms apart keep pushing the refresh back.
            lastNotificationTime=System.currentTimeMillis();
        }

        /**
         * Builds the audio or video notification, wires its three buttons, sets icons and colours
         * for the current notification theme, and moves the service to the foreground. A null item
         * does nothing.
         */
        private void showAudioNotification(MediaItem item) {
            if (item!=null) {
                if (controlViews == null) {
                    controlViews = new RemoteViews(getPackageName(), R.layout.media_notification_control);
                }
                // From Oreo a channel must exist before a notification is posted on it. Older
                // versions set the content view, the icon and the no-clear flag on the fields
                // instead.
                if (DeviceCheck.isAtLeastOreo()) {
                    createNotificationChannel("ljfldslfjd");
                    notification = new Notification.Builder(PlayService.this, "ljfldslfjd")
                            .setCustomContentView(controlViews).setAutoCancel(false).setSmallIcon(R.drawable.icon_notification).build();

                } else {
                    notification = new Notification();
                    notification.contentView = controlViews;
                    notification.icon = R.drawable.icon_notification;
                    notification.flags = Notification.FLAG_NO_CLEAR;
                }
                Intent controlIntent = new Intent(PlayService.this, ControlActivity.class);
                controlIntent.putExtra("key_refresh", 1);
                if (MediaUtils.isAudio(item)) {
                    controlIntent.putExtra("playing_type",1);
                }else {
                    if (MediaUtils.isVideo(item)) {
                        controlIntent.putExtra("playing_type",0);
                    }else{
                        // An item that is neither audio nor video returns here, after the
                        // notification object was built but before startForeground, so the
                        // notification already on screen stays.
                        return;
                    }
                }
                // All three PendingIntents and the image notification's share request code 51.
                // Intents that differ only in extras match, so FLAG_UPDATE_CURRENT makes the last
                // built notification's playing_type win for the ControlActivity intent. They are
                // immutable, as required from API 31.
                controlViews.setOnClickPendingIntent(R.id.remote_controller, PendingIntent.getActivity(PlayService.this, 51, controlIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                controlViews.setOnClickPendingIntent(R.id.stop, PendingIntent.getBroadcast(PlayService.this, 51,
                        new Intent("remote_stop").setClass(PlayService.this, LocalControlReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                controlViews.setOnClickPendingIntent(R.id.play_pause, PendingIntent.getBroadcast(PlayService.this, 51,
                        new Intent("remote_play_pause").setClass(PlayService.this, LocalControlReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                controlViews.setImageViewResource(R.id.notification_icon, MediaUtils.isAudio(item) ? R.drawable.icon_audio : R.drawable.icon_video);
                // Shows the pause icon while playing and the play icon otherwise, using white
                // icons for a dark notification theme.
                if (isPlaying()) {
                    controlViews.setInt(R.id.play_pause, "setImageResource", ThemeUtils.isDarkNotification(PlayService.this) ? R.drawable.icon_pause_white_png : R.drawable.ic_pause_png);
                } else {
                    controlViews.setInt(R.id.play_pause, "setImageResource", ThemeUtils.isDarkNotification(PlayService.this) ? R.drawable.icon_play_white_png : R.drawable.play_png);
                }
                controlViews.setInt(R.id.title, "setTextColor", ThemeUtils.isDarkNotification(PlayService.this) ? Color.WHITE : Color.parseColor("#dd000000"));
                controlViews.setInt(R.id.subtitle, "setTextColor", ThemeUtils.isDarkNotification(PlayService.this) ? Color.WHITE : Color.parseColor("#89000000"));
                controlViews.setInt(R.id.stop, "setImageResource", ThemeUtils.isDarkNotification(PlayService.this) ? R.drawable.icon_stop_white_png : R.drawable.stop_png);
                String title = item.getTitle();
                // An empty or null title falls back to the generic media string.
                if (TextUtils.isEmpty(title)) {
                    controlViews.setTextViewText(R.id.title, MyApplication.getAppContext().getString(R.string.media));
                } else {
                    controlViews.setTextViewText(R.id.title, title);
                }
                // With no device, the friendly name in the casting_to text is an empty string.
                controlViews.setTextViewText(R.id.subtitle, MyApplication.getAppContext().getString(R.string.casting_to, device == null ? "" : device.getFriendlyName()));
                try {
                    // Id 34 is shared with showImageNotification, so each call replaces the one
                    // foreground notification. A NullPointerException here is logged rather than
                    // thrown.
                    startForeground(34, notification);
                } catch (NullPointerException exception) {
                    exception.printStackTrace();
                }
            }
        }

        /**
         * Creates a low-importance channel with vibration and lights off. It is called on every
         * refresh; creating a channel whose id already exists does not add a second one.
         */
        @TargetApi(Build.VERSION_CODES.O)
        private void createNotificationChannel(String id) {
            NotificationChannel chan = new NotificationChannel(id,
                    "WebCast", NotificationManager.IMPORTANCE_LOW);

            chan.enableVibration(false);
            chan.enableLights(false);
            NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            service.createNotificationChannel(chan);
        }

        /**
         * Image variant with only open and stop buttons. It passes playing_type 2 where the
         * audio/video notification passes 1 or 0, and its stop button sends IMAGE_REMOTE_STOP.
         */
        private void showImageNotification(MediaItem item) {
            if (item!=null) {
                if (imageViews == null) {
                    imageViews = new RemoteViews(getPackageName(), R.layout.image_notification_control);
                }
                Intent controlIntent = new Intent(PlayService.this, ControlActivity.class);
                controlIntent.putExtra("key_refresh", 1);
                controlIntent.putExtra("playing_type",2);
                imageViews.setOnClickPendingIntent(R.id.remote_controller, PendingIntent.getActivity(PlayService.this, 51, controlIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                imageViews.setOnClickPendingIntent(R.id.stop, PendingIntent.getBroadcast(PlayService.this, 51,
                        new Intent("IMAGE_REMOTE_STOP").setClass(PlayService.this, LocalControlReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                // There is no fallback here: an empty title is shown as it is.
                imageViews.setTextViewText(R.id.title, item.getTitle());
                imageViews.setTextViewText(R.id.subtitle, MyApplication.getAppContext().getString(R.string.casting_to, device == null ? "" : device.getFriendlyName()));
                imageViews.setInt(R.id.title, "setTextColor", ThemeUtils.isDarkNotification(PlayService.this) ? Color.WHITE : Color.parseColor("#dd000000"));
                imageViews.setInt(R.id.subtitle, "setTextColor", ThemeUtils.isDarkNotification(PlayService.this) ? Color.WHITE : Color.parseColor("#89000000"));
                imageViews.setInt(R.id.stop, "setImageResource", ThemeUtils.isDarkNotification(PlayService.this) ? R.drawable.icon_stop_white_png : R.drawable.stop_png);
                // Uses a channel id different from the audio/video one, built the same way for old
                // and new Android versions.
                if (DeviceCheck.isAtLeastOreo()){
                    createNotificationChannel("heheh");
                    notification = new Notification.Builder(PlayService.this, "heheh")
                            .setSmallIcon(R.drawable.icon_notification).setAutoCancel(false).setCustomContentView(imageViews).build();
                }else {
                    notification = new Notification();
                    notification.contentView = imageViews;
                    notification.icon = R.drawable.icon_notification;
                    notification.flags = Notification.FLAG_NO_CLEAR;
                }
                try {
                    startForeground(34, notification);
                } catch (NullPointerException exception) {
                    exception.printStackTrace();
                }
            }
        }

        public PlaybackState getPlaybackState() {
            return playbackState;
        }

        public void setPlaybackState(PlaybackState playbackState) {
            PlayService.this.playbackState = playbackState;
        }


        public void pausePositionTimer(boolean reset) {
            PlayService.this.pausePositionTimer(reset);
        }

        public void addPlaybackListener(ControlListener listener) {
            PlayService.this.addPlaybackListener(listener);
        }

        public void removePlaybackListener(ControlListener listener) {
            PlayService.this.removePlaybackListener(listener);
        }

        public void setFinishCallback(PlaybackEndCallback callback) {
            PlayService.this.finishCallback = callback;
        }

        /**
         * Returns the locally estimated position from the timer without querying the device;
         * requestPosition asks the device instead.
         */
        public long getPosition() {
            return positionTimer.getPosition();
        }

        public void setLaunching(boolean launching) {
            PlayService.this.launching = launching;
        }

        public void setRepeatMode(RepeatMode repeatMode) {
            PlayService.this.repeatMode = repeatMode;
        }

        public RepeatMode getRepeatMode() {
            return repeatMode;
        }

        public boolean isPlaying() {
            return playing;
        }

        /**
         * State changes only after the device confirms. On success, message 2 tells listeners and
         * pauses the timer without resetting it. Without a mediaControl nothing happens.
         */
        public void pausePlayback(){
            if (mediaControl!=null) {
                mediaControl.pause(new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(Object object) {
                        PlayService.this.playing = false;
                        setPlaybackState(PlaybackState.PAUSED);
                        handler.sendEmptyMessage(2);
                        notifyPlaybackChanged();
                    }

                    @Override
                    public void onError(ServiceCommandError error) {

                    }
                });
            }
        }

        /**
         * On device success, message 5 clears the current item's enabled flag, tells listeners and
         * restarts the timer. Without a mediaControl nothing happens.
         */
        public void resumePlayback(){
            if (mediaControl!=null) {
                mediaControl.play(new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(Object object) {
                        PlayService.this.playing = true;
                        setPlaybackState(PlaybackState.PLAYING);
                        handler.sendEmptyMessage(5);
                        notifyPlaybackChanged();
                    }

                    @Override
                    public void onError(ServiceCommandError error) {

                    }
                });
            }
        }

        /**
         * Stops the device and then clears local state whether or not the device answers. Playing
         * ends, the state becomes FINISHED, the timer is reset through message 4, the notification
         * is removed, the queues and slideshow end, and the position is saved.
         */
        public void stopPlayback(){
            // Sets launching unless the state is already FINISHED, so Paused reports sent while
            // the device stops are ignored until the next launch succeeds.
            if (playbackState != PlaybackState.FINISHED) {
                setLaunching(true);
            }
            if (mediaControl!=null) {
                mediaControl.stop(new ResponseListener<Object>() {

                    @Override
                    public void onSuccess(Object object) {
                        // The session is closed only after the device confirms the stop; on error
                        // the reference is kept.
                        if (launchSession != null) {
                            launchSession.close(null);
                            launchSession = null;
                        }
                    }

                    @Override
                    public void onError(ServiceCommandError error) {

                    }
                });
            }else{
                // Without a media control there is nothing to stop on the device, so the state is
                // finished and the session released at once.
                setPlaybackState(PlaybackState.FINISHED);
                handler.sendEmptyMessage(4);
                releaseSession();
            }
            playing = false;
            handler.sendEmptyMessage(4);
            setPlaybackState(PlaybackState.FINISHED);
            hideNotification();
            // Stopping empties PlaylistManager and PlayQueue and ends the slideshow flag, so a new
            // item must be set before anything plays again.
            PlaylistManager.getInstance().clear();
            PlayQueue.getInstance().clear();
            slideshowRunning = false;
            // Read after message 4 has only been posted. When this runs on the main thread, as it
            // does from the notification receiver, the timer is reset later, so this still reads
            // the pre-stop position. For example, stopping at 42000 ms saves 42000 under the
            // item's path, and a position of 0 saves nothing.
            long position = getPosition();
            if (position > 0 && currentMedia != null) {
                new ProgressStore().saveProgress(currentMedia.getPath(), position);
            }
        }

        /**
         * Only sessions on devices that pass isFireTv, isDlna or isWebOs are closed on the device.
         * For other devices the reference is just dropped.
         */
        public void releaseSession() {
            if (launchSession != null) {
                if (isFireTv()||isDlna()||isWebOs()){
                    launchSession.close(null);
                }
                launchSession = null;
            }
        }

        /**
         * Message 5 clears the current item's enabled flag, which later lets a Finished report end
         * that item.
         */
        public void markPlaying(){
            playing = true;
            handler.sendEmptyMessage(5);
            setPlaybackState(PlaybackState.PLAYING);
        }

        /**
         * Needs a non-null currentMedia with a path and a non-null mediaPlayer, which
         * playWithSubtitle checks first. It sets the timer's duration from the item, then chooses
         * one of three MediaInfo builders from the path.
         */
        public void playMediaWithSubtitle(SubtitleInfo subtitleInfo){
            setDuration(getDuration());
            try {
                MediaInfo mediaInfo;
                // Remote HLS, identified by its mime type, goes through createHlsMediaInfo. Local
                // HLS falls through to the last branch.
                if ("application/vnd.apple.mpegurl".equals(currentMedia.getMime())&&!MediaUtils.isLocalPath(currentMedia.getPath())){
                    mediaInfo = MediaUtils.createHlsMediaInfo(currentMedia.getPath(), currentMedia.getMime());
                }else if(!MediaUtils.isLocalPath(currentMedia.getPath())&&!currentMedia.getPath().startsWith("file:///")&&!currentMedia.getPath().startsWith("content://")&&!currentMedia.getPath().startsWith(ProxyServer.STREAM_MARKER)) {
                    if (LanguageHelper.getPreferences(MyApplication.getAppContext()).getBoolean("remember_route",
                            true)) {
                        mediaInfo = MediaUtils.createMediaInfo(currentMedia, server, subtitleInfo);
                    } else {
                        mediaInfo = MediaUtils.createDirectMediaInfo(currentMedia, subtitleInfo);
                    }
                }else {
                    mediaInfo = MediaUtils.createMediaInfo(currentMedia, server, subtitleInfo);
                }
                // A builder that returns null, or a MediaInfo with a null URL, skips the launch
                // silently and leaves launching as it was.
                if (mediaInfo != null && mediaInfo.getUrl() != null) {
                    mediaPlayer.playMedia(mediaInfo, false, launchListener);
                }
            } catch (MalformedURLException e) {
                    e.printStackTrace();
            }
        }

        public void playWithSubtitle(File file){
            // All four values must be present; otherwise the call returns without changing any
            // state.
            if (currentMedia!=null&&currentMedia.getPath()!=null&&server!=null&&mediaPlayer!=null){
                // Order matters: the outgoing item's progress (the item played before, or this one
                // when it is sent again) must be saved before pausePositionTimer(true) zeroes the
                // shared timer, or 0 would be stored. After a stop the timer is already 0, and the
                // position stopPlayback stored is kept.
                stopSlideshow();
                MediaItem outgoing = previousMedia != null ? previousMedia : currentMedia;
                if (getPosition() > 0) {
                    new ProgressStore().saveProgress(outgoing.getPath(), getPosition());
                }
                // Cleared so that the next call treats currentMedia as the outgoing item.
                previousMedia = null;
                releaseSession();
                pausePositionTimer(true);
                if (device!=null&&device.isConnected()){
                    try {
                        // Subtitle format follows device capability: SRT first, then WebVTT
                        // through a converted path. Otherwise the file is passed with no mime
                        // type. When the device is not connected nothing is played, but slideshowRunning,
                        // the session and the timer have already been reset.
                        if (device.hasCapability("MediaPlayer.Subtitle.SRT")){
                            playMediaWithSubtitle(MediaUtils.createSubtitleInfo(file,server,"text/srt"));
                        }else if(device.hasCapability("MediaPlayer.Subtitle.WebVTT")){
                            // toVttPath may return null, and a null file is then passed to
                            // createSubtitleInfo.
                            String vtt = MediaUtils.toVttPath(file != null ? file.getPath() : null);
                            playMediaWithSubtitle(MediaUtils.createSubtitleInfo(vtt == null ? null : new File(vtt), server, "text/vtt"));
                        } else {
                            playMediaWithSubtitle(MediaUtils.createSubtitleInfo(file, server, null));
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Looks up the subtitle stored for the current item's path and plays with it when it is
         * enabled; otherwise plays without one. With no current item, playWithSubtitle(null) is
         * still called and returns at once because of its own checks.
         */
        public void loadSubtitleAndPlay(){
            if (currentMedia!=null) {
                Pair<String, Integer> data = new SubtitleDao().getSubtitle(currentMedia.getPath());
                String subtitlePath = null;
                if (data != null) {
                    subtitlePath = data.first;
                    // A stored subtitle is used only when its flag is 1, and its path then becomes
                    // currentSubtitle. With a stored path but another flag, it is left as it
                    // was.
                    if (subtitlePath != null && data.second == 1) {
                        setCurrentSubtitle(subtitlePath);
                        playWithSubtitle(new File(subtitlePath));
                        return;
                    }
                }
                // No stored entry, or an entry with a null path, clears currentSubtitle.
                if (subtitlePath == null) {
                    setCurrentSubtitle(null);
                }
            }
            playWithSubtitle(null);
        }

        /**
         * stopDiscovery and startDiscovery pause and resume scanning without registering the
         * listener or device types again.
         */
        public void stopDiscovery(){
            pauseDiscovery();
        }

        public void startDiscovery(){
            resumeDiscovery();
        }

        /**
         * Ignored when there is no current item.
         */
        public void setDuration(long duration) {
            if (currentMedia != null) {
                positionTimer.setDuration(duration);
            }
        }

        public long getDuration() {
            return getMediaDuration();
        }

        /**
         * Raises the cached volume by 0.01 before the request and caps it at 1. For example, 0.995
         * becomes 1.0 rather than 1.005. The cached value stays raised even if the device reports
         * an error, and on success the callback gets the cached value.
         */
        public void volumeUp(final ValueListener<Float, Error> callback) {
            if (volumeControl != null) {
                volume = volume + .01f;

                if (volume >= 1)
                    volume = 1;
                volumeControl.setVolume(volume, new ResponseListener<Object>() {

                    @Override
                    public void onSuccess(Object object) {
                        if (callback != null) {
                            callback.onResult(volume);
                        }
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                        if (callback != null) {
                            callback.onError(error);
                        }
                    }
                });
            }
        }

        /**
         * Lowers the cached volume by 0.01 and floors it at 0. For example, 0.005 becomes 0 rather
         * than -0.005. The rest works as in volumeUp.
         */
        public void volumeDown(final ValueListener<Float, Error> callback) {
            if (volumeControl != null) {
                volume = volume - .01f;

                if (volume <= 0)
                    volume = 0;
                volumeControl.setVolume(volume, new ResponseListener<Object>() {

                    @Override
                    public void onSuccess(Object object) {
                        if (callback != null) {
                            callback.onResult(volume);
                        }
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                        if (callback != null) {
                            callback.onError(error);
                        }
                    }
                });
            }
        }

        /**
         * Devices that pass isRoku() get the device's own fast-forward command; on success the
         * timer is set to 0 with message 1 and paused with message 2. Other devices read the
         * device position and seek forwardStep milliseconds ahead.
         */
        public void fastForward(int forwardStep){
            if (isRoku()) {
                if (mediaControl != null) {
                    mediaControl.fastForward(new ResponseListener<Object>() {
                        @Override
                        public void onSuccess(Object object) {
                            Message message = Message.obtain();
                            message.what = 1;
                            message.arg1 = 0;
                            handler.sendMessage(message);
                            Message message1 = Message.obtain();
                            message1.what = 2;
                            handler.sendMessage(message1);
                        }

                        @Override
                        public void onError(ServiceCommandError error) {
                            error.printStackTrace();
                        }
                    });
                }
            } else {
                if (mediaControl != null)
                    mediaControl.getPosition(new MediaControl.PositionListener() {
                        @Override
                        public void onSuccess(Object object) {
                            handlePosition((Long) object);
                        }

                        public void handlePosition(Long position) {
                            // Position 0 sends no seek; the timer is restarted or reset to match
                            // playing. For example, at 30000 ms with a step of 10000 the target is
                            // 40000, which seekTo does not send if the duration is 35000.
                            if (position == 0) {
                                if (playing) {
                                    startPositionTimer();
                                } else {
                                    pausePositionTimer(true);
                                }
                            } else
                                seekToMs(forwardStep + position.intValue());
                        }

                        @Override
                        public void onError(ServiceCommandError error) {
                        }
                    });
            }
        }

        public float getVolume() {
            return volume;
        }

        /**
         * Truncates: 0.5 gives 50 and 0.999 gives 99.
         */
        public int getVolumePercent() {
            return (int) (getVolume() * 100);
        }

        /**
         * No current item, or an item of type 2, leaves the timer stopped.
         */
        public void startPositionTimer() {
            if (currentMedia != null && currentMedia.getType() != 2) {
                positionTimer.play();
            }
        }

        /**
         * Moves only the local timer; nothing is sent to the device.
         */
        public void seekPositionTo(long position) {
            PlayService.this.positionTimer.setPosition(position);
        }

        /**
         * A negative target, a target at or past a known non-zero duration, or a missing control
         * or item sends nothing to the device, and the listener is not called. Instead the timer
         * is brought back in line with playing. For example, with a duration of 60000, a target of
         * 60000 is not sent. A duration of 0 counts as unknown, so any non-negative target is
         * sent.
         */
        public void seekTo(int progress, ResponseListener<Object> playbackListener) {
            if (progress < 0 || mediaControl==null||currentMedia==null||(getDuration() != 0 && progress >= getDuration())) {
                if (playing) {
                    startPositionTimer();
                } else {
                    pausePositionTimer(true);
                }
            } else {
                mediaControl.seek(progress, playbackListener);
            }
        }

        /**
         * On device success, message 1 moves the timer to the target, restarts it if playing, and
         * passes the target to listeners. Nothing happens on error.
         */
        public void seekToMs(final int progress) {
            seekTo(progress, new ResponseListener<Object>() {

                @Override
                public void onSuccess(Object object) {
                    Message message = Message.obtain();
                    message.what = 1;
                    message.arg1 = progress;
                    handler.sendMessage(message);
                }

                @Override
                public void onError(ServiceCommandError error) {
                }
            });
        }

        /**
         * Mirrors fastForward, but position 0 is not treated specially. For example, at 5000 ms
         * with a step of 10000 the target is -5000, which seekTo rejects, so the timer is only
         * restarted or reset and no seek to 0 is sent.
         */
        public void rewind(int rewindStep){
            if (isRoku()) {
                if (mediaControl != null) {
                    mediaControl.rewind(new ResponseListener<Object>() {
                        @Override
                        public void onSuccess(Object object) {
                            Message message = Message.obtain();
                            message.what = 1;
                            message.arg1 = 0;
                            handler.sendMessage(message);
                            Message message1 = Message.obtain();
                            message1.what = 2;
                            handler.sendMessage(message1);
                        }

                        @Override
                        public void onError(ServiceCommandError error) {
                            error.printStackTrace();
                        }
                    });
                }
            } else {
                if (mediaControl != null)
                    mediaControl.getPosition(new MediaControl.PositionListener() {
                        @Override
                        public void onSuccess(Object object) {
                            handlePosition((Long) object);
                        }

                        public void handlePosition(Long position) {
                            seekToMs(position.intValue() - rewindStep);
                        }

                        @Override
                        public void onError(ServiceCommandError error) {
                        }
                    });
            }
        }

        /**
         * Asks the device, not the timer. Without a mediaControl the callback is not called at
         * all.
         */
        public void requestPosition(final ValueListener<Long, Error> callback) {
            if (mediaControl != null)
                mediaControl.getPosition(new MediaControl.PositionListener() {
                    @Override
                    public void onSuccess(Object object) {
                        handlePosition((Long) object);
                    }

                    public void handlePosition(Long position) {
                        if (callback != null) {
                            callback.onResult(position);
                        }
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                        if (callback != null) {
                            callback.onError(error);
                        }
                    }
                });
        }
    }


    /**
     * stopForeground(true) also removes the notification; the service itself keeps running.
     */
    public void hideNotification(){
        stopForeground(true);
    }

    /**
     * Message codes handled: 1 sets the position to arg1 and restarts if playing, 2 pauses, 4
     * stops and resets, 5 marks playing, 6 buffers, 9 finishes and 10 marks loaded. Any other code
     * is ignored.
     */
    public class PlayHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    if (binder!=null) {
                        binder.seekPositionTo(msg.arg1);
                        if (playing) {
                            binder.startPositionTimer();
                        }
                    }
                    notifyProgress(msg.arg1);
                    break;
                case 2:
                    notifyPaused();
                    pausePositionTimer(false);
                    break;
                case 4:
                    notifyStopped();
                    positionTimer.reset();
                    break;
                case 5:
                    // Clearing enabled marks that this item has started playing, which case 9
                    // requires before it accepts a Finished report.
                    if (currentMedia!=null) {
                        currentMedia.setEnabled(false);
                    }
                    notifyPlaying();
                    if (binder!=null) {
                        binder.startPositionTimer();
                    }
                    break;
                case 6:
                    notifyBuffering();
                    pausePositionTimer(false);
                    break;
                case 9:
                    // A Finished report is applied only when there is no item or the item's
                    // enabled flag is false. Applying it sets FINISHED, which
                    // playbackListener.onCompleted treats as the signal to advance.
                    if (currentMedia==null||!currentMedia.getEnabled()) {
                        playing = false;
                        playbackState = PlayerContract.PlaybackState.FINISHED;
                        notifyFinished();
                    }
                    break;
                case 10:
                    notifyLoaded();
                    if (binder!=null) {
                        binder.startPositionTimer();
                    }
                    break;
            }
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver, stops the proxy server, removes the timer listener and the
        // notification, and then kills the whole app process, so nothing outlives the service.
        unregisterLocalReceiver();
        if (server!=null) {
            server.stop();
        }
        if (playbackListener!=null) {
            removePlaybackListener(playbackListener);
        }
        hideNotification();
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    public void resumeDiscovery(){
        // Does nothing if DiscoveryManager was never initialised.
        if (DiscoveryManager.getInstance() != null) {
            DiscoveryManager.getInstance().start();
        }
    }

    public void pauseDiscovery(){
        if (DiscoveryManager.getInstance() != null) {
            DiscoveryManager.getInstance().stop();
        }
    }


    /**
     * Invoked by playNext just before the next item is chosen, only for items whose path is not
     * http.
     */
    public interface PlaybackEndCallback {
        void onPlaybackEnding();
    }

    /**
     * Receives the service's own device list object each time it changes.
     */
    public interface DeviceListListener {

        void onDevicesChanged(ArrayList<ConnectableDevice> list);
    }


    /**
     * Each action first logs a click through CastAnalytics and then calls the binder.
     */
    private class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                switch (intent.getAction()) {
                    case "remote_stop":
                        CastAnalytics.sendClick("notification", "video/stop");
                        stopPlaybackFromNotification();
                        break;
                    case "remote_play_pause":
                        CastAnalytics.sendClick("notification", "play/pause");
                        togglePlayPause();
                        break;
                    case "IMAGE_REMOTE_STOP":
                        CastAnalytics.sendClick("notification", "image/stop");
                        stopImagePlayback();
                        break;
                }
            }
        }

        /**
         * Without a bound binder, the notification's stop ends the service itself.
         */
        private void stopPlaybackFromNotification() {
            if (binder!=null) {
                binder.stopPlayback();
            }else{
                stopSelf();
            }
        }

        /**
         * Decides from the cached playing flag. With no binder the tap is ignored.
         */
        private void togglePlayPause() {
            if (binder!=null) {
                if (playing) {
                    binder.pausePlayback();
                } else {
                    binder.resumePlayback();
                }
            }
        }

        /**
         * Image slideshows stop slideshowRunning first so the next 5000 ms tick does not relaunch an image
         * after the stop.
         */
        private void stopImagePlayback() {
            if (binder!=null) {
                if (binder.isSlideshowRunning()){
                    binder.stopSlideshow();
                }
                binder.stopPlayback();
            }
        }
    }

}
