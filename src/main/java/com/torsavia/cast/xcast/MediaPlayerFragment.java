/*
 * Drives the remote-control page for media being cast: it takes the play service binder from the
 * hosting ControlActivity, mirrors its state on screen (play/pause icon, progress, volume, repeat
 * mode, subtitle, queue) and forwards wheel, button and seek-bar input back to that service.
 * Playback callbacks from the service open and close a shared loading dialog and restart a
 * 15-second timer; when the timer fires, a dialog asks the user whether the media is playing, and
 * the answer feeds analytics and a rating counter kept in Prefs. onViewCreated has to bind the
 * views before the service, because binding enables or disables those views, and both must exist
 * before the queue dialog and video sheet are built around the service reference. A "success"
 * preference flag links the playback callbacks to onDestroy: next() sets it, and onDestroy reports
 * it and resets it after removing every callback, listener and bus registration.
 */
package com.torsavia.cast.xcast;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavia.cast.core.device.ConnectableDevice;
import com.torsavia.cast.core.service.capability.MediaControl;
import com.torsavia.cast.core.service.command.ServiceCommandError;
import com.torsavia.cast.xcast.ad.BannerAdFactory;
import com.torsavia.cast.xcast.service.PlayService;
import com.torsavia.cast.xcast.service.PlayerContract;
import com.torsavia.cast.xcast.service.ProxyServer;
import com.torsavia.cast.xcast.view.DarkStyleFactory;
import com.torsavia.cast.xcast.view.WheelController;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import unnamed.BaseFragment;
import unnamed.ControlHost;
import unnamed.ControlListener;
import unnamed.CastAnalytics;
import unnamed.CircleTransformation;
import unnamed.DialogHelper;
import unnamed.DimenUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import unnamed.LanguageHelper;
import unnamed.LogHelper;
import unnamed.MediaFormats;
import unnamed.WebVideoInfo;
import unnamed.MediaItem;
import unnamed.MediaUtils;
import unnamed.PlayQueue;
import unnamed.PlayQueueDialog;
import unnamed.PlaylistHolder;
import unnamed.Prefs;
import unnamed.ProgressStore;
import unnamed.QueueBusHolder;
import unnamed.RecentDao;
import unnamed.SubtitleDao;
import com.squareup.otto.Subscribe;
import unnamed.AppUtils;
import unnamed.VideoItem;
import unnamed.VideoSelectSheet;

/**
 * 媒体播放页面，负责处理媒体播放、暂停、进度控制、音量控制等功能。
 */
public class MediaPlayerFragment extends BaseFragment implements ControlListener, ControlHost, View.OnClickListener, SeekBar.OnSeekBarChangeListener, Observer {

    // 相关控件变量
    private AppCompatImageView repeatModeButton, rewindButton, forwardButton;
    /**
     * Five-button wheel: top and bottom change the volume, left and right step through the queue,
     * and the center toggles play and pause. The playback listener also uses its center drawable
     * as the play/pause indicator.
     */
    private WheelController wheelController;
    /**
     * Anchor for the volume popup, and the view whose queue times the popup's 3-second auto-hide.
     */
    private View anchorView;
    private TextView volumeText, queueText, progressLabel;
    private ImageView queueButton;
    private AppCompatSeekBar volumeSeekBar, progressBar;
    private TextView timePlayedView, timeTotalView;
    private ImageView coverView;
    private AppCompatImageView subtitleButton;
    private PopupWindow volumePopup;
    /**
     * loadingDialog is built once in bindViews and shows either the loading or the buffering text
     * through setLoadingText. The two buffering dialogs are rebuilt each time they are shown and
     * cleared in onDestroy.
     */
    private AlertDialog loadingDialog, bufferingDialog, bufferingTipsDialog;
    /**
     * Created lazily in onStart and cleared in onDestroy, so each fragment instance holds at most
     * one banner.
     */
    private com.cc.promote.a bannerAd;

    // 播放服务相关
    private PlayService.PlayBinder playService;

    // 播放模式
    private PlayerContract.RepeatMode[] loopModes = {
            PlayerContract.RepeatMode.LOOP_ALL,
            PlayerContract.RepeatMode.LOOP_ONE,
            PlayerContract.RepeatMode.SHUFFLE
    };
    /**
     * Index into loopModes, the array that fixes the cycle order LOOP_ALL, LOOP_ONE, SHUFFLE. It
     * is persisted under "loop_mode" and resynced from the service whenever the service is bound
     * or a queue event arrives.
     */
    private int loopModeIndex;
    /**
     * Field initializers run in declaration order, so loopModeIndex is still 0 here and the page
     * starts in LOOP_ALL until syncLoopModeFromService reads the service's real mode.
     */
    private PlayerContract.RepeatMode loopMode = loopModes[loopModeIndex];

    // 状态标志及计算相关
    private boolean playbackResumed;
    /**
     * Makes sure the buffering callback schedules the 15-second timeout only once per item. A
     * previous or next tap on the wheel clears it so the next item can schedule its own timeout.
     */
    private boolean bufferingShown;
    /**
     * Set by setSubtitleFile when a replay starts and cleared by the completion, next and
     * buffering callbacks. bufferingCheckTask only asks its question while this is still true.
     */
    private boolean bufferingTimeoutPending;
    /**
     * True while the loading dialog has been hidden to make room for the timeout question, so
     * cancelling that question can bring the loading dialog back. Every path that settles playback
     * clears it.
     */
    private boolean pendingBufferingResume;
    /**
     * Volume as a whole percent from 0 to 100. It is seeded from the service, overwritten by
     * volume-button results and stepped by one on each long-press repeat.
     */
    private int volumeLevel;
    /**
     * Single timestamp shared by the 500 ms wheel debounce and the 1000 ms rewind/forward
     * debounce. A wheel tap therefore also blocks a seek button for up to a second, and a seek
     * blocks wheel taps for half a second.
     */
    private long lastActionTime;
    /**
     * Bound to the looper of the thread that creates the fragment. The volume hint, buffering
     * timeout, OK-button reveal and loading-dialog tasks are posted here, and onDestroy clears
     * them with one call.
     */
    private Handler handler = new Handler();

    // 控制监听
    private CastLauncher castLauncher;
    /**
     * Resolution/source picker for web or HLS media, shown in place of the queue by showQueue and
     * refreshed whenever PlaylistHolder notifies this observer.
     */
    private VideoSelectSheet videoSheet;
    /**
     * Created on the first download request and kept so each callback can dismiss it.
     */
    private SubtitleDownloader subtitleDownloader;
    private PlayQueueDialog queueDialog;
    /**
     * Listener on the volume popup's seek bar. Its progress changes both redraw the label and push
     * the volume to the service.
     */
    private SeekBar.OnSeekBarChangeListener volumeChangeListener;

    // 播放状态监听器
    private PlayerContract.PlayerControls playbackListener = new PlayerContract.PlayerControls() {
        // Playback-state callbacks from the service. seekTo shows the pause icon (the item is
        // playing), closes the loading dialog and drops any pending resume of that dialog.
        @Override
        public void seekTo(int seekPosition) {
            wheelController.setDrawableCenter(R.drawable.ic_pause_white);
            loadingDialog.dismiss();
            pendingBufferingResume = false;
        }

        @Override
        public void play() {
            // Shows the play icon, closes the loading dialog, stops the queue list scrolling and
            // dismisses the queue dialog, then finishes the hosting activity, which ends this page
            // as well.
            wheelController.setDrawableCenter(R.drawable.ic_play_white);
            loadingDialog.dismiss();
            queueDialog.stopScroll();
            queueDialog.dismiss();
            pendingBufferingResume = false;
            getActivity().finish();
        }

        @Override
        public void pause() {
            // Only swaps the icon: the dialogs and buffering timers are left as they are.
            wheelController.setDrawableCenter(R.drawable.ic_play_white);
        }

        @Override
        public void onCompleted() {
            // Treated as a settled item. Clearing the pending flag keeps bufferingCheckTask quiet,
            // the media view is redrawn with the current title, cover and progress, and removing
            // bufferingTimeoutTask stops the "is it playing?" question from appearing 15 s later.
            bufferingTimeoutPending = false;
            wheelController.setDrawableCenter(R.drawable.ic_pause_white);
            loadingDialog.dismiss();
            pendingBufferingResume = false;
            showCurrentMedia();
            handler.removeCallbacks(bufferingTimeoutTask);
        }

        @Override
        public void next() {
            // 成功播放统计
            if (CastAnalytics.finish("Success") && !Prefs.getBoolean("hasRated", false)) {
                Prefs.putInt("RateCastCount", Prefs.getInt("RateCastCount", 0) + 1);
            }
            SharedPreferences cachePrefs = LanguageHelper.getPreferences(MyApplication.getAppContext());
            // The "success" flag defaults to -1. The first next() of a session stores 1, and
            // onDestroy turns that into a "yes" event before resetting it to -1, so later calls in
            // the same session leave it alone.
            if (cachePrefs.getInt("success", -1) == -1) {
                LanguageHelper.getPreferences(MyApplication.getAppContext()).edit().putInt("success", 1).apply();
            }
            bufferingTimeoutPending = false;
            wheelController.setDrawableCenter(R.drawable.ic_pause_white);
            loadingDialog.dismiss();
            pendingBufferingResume = false;
            // The media view is redrawn only while playbackResumed is false. fetchPlaybackPosition
            // sets it back to false after each position read.
            if (!playbackResumed) {
                showCurrentMedia();
            }
            // Playback has settled, so the pending 15-second timeout is cancelled and the
            // buffering question will not pop up.
            handler.removeCallbacks(bufferingTimeoutTask);
        }

        @Override
        public void previous() {
            bufferingTimeoutPending = false;
            // Buffering state: the shared dialog switches to the buffering text and is shown only
            // if it is hidden and isContextAlive holds, and the icon returns to play.
            setLoadingText(R.string.buffering);
            if (!loadingDialog.isShowing() && isContextAlive()) {
                loadingDialog.show();
            }
            wheelController.setDrawableCenter(R.drawable.ic_play_white);
            // Only the first buffering callback per item starts the 15-second timer. Later ones
            // leave it running instead of pushing it back on every stall.
            if (!bufferingShown) {
                bufferingShown = true;
                scheduleBufferingCheck();
            }
        }

        @Override
        public void stop() {
            loadingDialog.dismiss();
            pendingBufferingResume = false;
            // Closes the loading dialog and shows the play icon, but leaves the timeout timer
            // alone.
            wheelController.setDrawableCenter(R.drawable.ic_play_white);
        }
    };

    /**
     * Posted by setSubtitleFile after a replay with a new subtitle. It shows the loading dialog,
     * hides its OK button for 10 s and starts the 15-second timeout. If the dialog is already up,
     * the timers are not restarted.
     */
    private Runnable showDialogTask = new Runnable() {
        @Override
        public void run() {
            if (!isContextAlive()) return;
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
                hideDialogOkButton();
                scheduleBufferingCheck();
            }
        }
    };

    // 播放服务回调
    private PlayService.PlaybackEndCallback playServiceCallback = new PlayService.PlaybackEndCallback() {
        // Called by the service when playback is ending. It switches the dialog text to loading,
        // shows the dialog, and restarts the 15-second timer even when the dialog was already
        // visible.
        @Override
        public void onPlaybackEnding() {
            if (!isContextAlive()) return;
            setLoadingText(R.string.loading);
            if (!loadingDialog.isShowing()) {
                if (!isContextAlive()) return;
                // Dialog.show can throw when the activity window is no longer valid. The exception
                // is logged, and the timer is still scheduled afterwards.
                try {
                    loadingDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            scheduleBufferingCheck();
        }
    };

    // 按键监听回调
    private WheelController.ClickListener wheelListener = new WheelController.ClickListener() {
        @Override
        public void onWheelButtonClick(WheelController.Button button, WheelController controller) {
            // Taps within 500 ms of the last action are dropped and do not move the timestamp.
            // Example: an accepted tap at 1000 ms, a tap at 1400 ms (400 ≤ 500, ignored), then a
            // tap at 1600 ms (600 > 500, accepted and recorded).
            if (System.currentTimeMillis() - lastActionTime <= 500) return;
            lastActionTime = System.currentTimeMillis();
            if (button == WheelController.Button.TOP_BUTTON) {
                // 音量上调
                onTopButtonClick();
            } else if (button == WheelController.Button.LEFT_BUTTON) {
                // 上一曲
                onLeftButtonClick();
            } else if (button == WheelController.Button.RIGHT_BUTTON) {
                // 下一曲
                onRightButtonClick();
            } else if (button == WheelController.Button.BOTTOM_BUTTON) {
                // 音量下调
                onBottomButtonClick();
            } else if (button == WheelController.Button.CENTER_BUTTON) {
                // 播放/暂停切换
                onCenterButtonClick();
            }
        }
    };

    /**
     * Posted 3 s after each volume button tap. showVolumePopup removes it, so the "not supported"
     * hint only appears when no volume result arrives within those 3 s.
     */
    private Runnable volumeToastTask = new Runnable() {
        @Override
        public void run() {
            // A bare TextView is used as the toast view and the toast is pinned to the top of the
            // screen, so the hint does not sit over the wheel.
            Toast toast = new Toast(getActivity());
            TextView hintView = new TextView(getActivity());
            hintView.setText(R.string.volume_not_supported_hint);
            toast.setView(hintView);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        }
    };

    /**
     * Auto-hide for the volume popup. It runs 3 s after the last volume change or the end of a
     * drag, and only dismisses while isContextAlive holds.
     */
    private Runnable hideVolumeTask = new Runnable() {
        @Override
        public void run() {
            if (isContextAlive()) {
                coverView.removeCallbacks(this);
                volumePopup.dismiss();
            }
        }
    };

    private Runnable bufferingCheckTask = new Runnable() {
        @Override
        public void run() {
            if (!isContextAlive()) return;
            // Non-timeout version of the buffering question. It asks only while a replay is
            // pending and the loading dialog is not visible, and it passes false so the answers
            // leave the rating counter alone.
            if (bufferingTimeoutPending && loadingDialog != null && !loadingDialog.isShowing()) {
                showBufferingDialog(false);
                loadingDialog.dismiss();
            }
        }
    };

    private Runnable bufferingTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!isContextAlive()) return;
            // Runs 15 s after the last scheduleBufferingCheck. The timeout is reported first, and
            // a visible loading dialog is hidden while the resume flag records that, so cancelling
            // the question can bring it back. The question is then asked with isTimeout set to
            // true.
            CastAnalytics.timeout();
            if (loadingDialog != null && loadingDialog.isShowing()) {
                pendingBufferingResume = true;
                loadingDialog.dismiss();
            }
            showBufferingDialog(true);
        }
    };

    private Runnable hideDialogButtonTask = new Runnable() {
        @Override
        public void run() {
            // Makes the loading dialog's OK button visible again 10 s after hideDialogOkButton hid
            // it. The dialog's dismiss listener removes this task, so the reveal only affects a
            // dialog that is still open.
            if (!isContextAlive() || loadingDialog == null) return;
            if (loadingDialog.isShowing()) {
                loadingDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            }
        }
    };

    // 生命周期  --------------------------------------------
    @Override
    public void onAttach(Context context) {
        // The host is cast to ControlActivity, so any other host activity would throw
        // ClassCastException. This registration and the PlaylistHolder observer are both undone in
        // onDetach.
        super.onAttach(context);
        if (getActivity() != null) {
            ((ControlActivity) getActivity()).addPlayListener(this);
        }
        PlaylistHolder.getInstance().addObserver(this);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Observer callback from PlaylistHolder. Only the video sheet depends on the playlist, and
        // it stays null until onViewCreated runs.
        if (!isContextAlive()) return;
        if (videoSheet != null) {
            videoSheet.refresh();
        }
    }

    @Override
    public void onRefresh() {
        // Swaps this page for a fresh play fragment. commitAllowingStateLoss lets the removal go
        // through even after the activity has saved its state, and nothing happens while the
        // activity is finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .remove(this)
                    .commitAllowingStateLoss();
            ((ControlActivity) getActivity()).setRefreshKey(1);
            ((ControlActivity) getActivity()).showPlayFragment();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Mirrors onAttach so that neither the activity nor the playlist singleton keeps a
        // reference to a detached fragment.
        if (getActivity() != null) {
            ((ControlActivity) getActivity()).removePlayListener(this);
        }
        PlaylistHolder.getInstance().deleteObserver(this);
    }

    @Override
    public void onClick(View v) {
        // Every button except feedback logs a "playing_page" click before acting. A view id not
        // listed here is ignored.
        switch (v.getId()) {
            case R.id.feedback:
                showFeedback();
                break;
            case R.id.stop:
                CastAnalytics.sendClick("playing_page", "stop");
                stopPlayback();
                break;
            case R.id.subtitle:
                CastAnalytics.sendClick("playing_page", "subtitle");
                showSubtitleOptions();
                break;
            case R.id.queue:
                CastAnalytics.sendClick("playing_page", "queue");
                showQueue();
                break;
            case R.id.repeat_mode:
                CastAnalytics.sendClick("playing_page", "repeat_mode");
                // The mode changes before the toast so the toast shows the new mode. For example,
                // LOOP_ALL becomes LOOP_ONE and "repeat one" is shown.
                cycleLoopMode();
                showRepeatModeToast();
                break;
            case R.id.rewind:
                CastAnalytics.sendClick("playing_page", "rewind");
                rewind();
                break;
            case R.id.forward:
                CastAnalytics.sendClick("playing_page", "forward");
                fastForward();
                break;
        }
    }

    private void showFeedback() {
        // The media URL is null when there is no service or no current media. The format and
        // device fall back to "unknown".
        String mediaUrl = currentMediaUrl();
        String playerName = getMediaFormat();
        String deviceName = getDeviceName();
        DialogHelper.showPlayingPageFeedback(getActivity(), mediaUrl, playerName, deviceName);
    }

    private String currentMediaUrl() {
        String url = null;
        if (playService != null && playService.getCurrentMedia() != null) {
            url = playService.getCurrentMedia().getPath();
        }
        return url;
    }

    /**
     * No toast once the fragment is detached, because getActivity is then null.
     */
    private void showRepeatModeToast() {
        if (getActivity() == null) return;
        if (loopMode == PlayerContract.RepeatMode.LOOP_ALL) {
            Toast.makeText(getActivity(), R.string.repeat_all, Toast.LENGTH_SHORT).show();
        } else if (loopMode == PlayerContract.RepeatMode.LOOP_ONE) {
            Toast.makeText(getActivity(), R.string.repeat_one, Toast.LENGTH_SHORT).show();
        } else if (loopMode == PlayerContract.RepeatMode.SHUFFLE) {
            Toast.makeText(getActivity(), R.string.shuffle, Toast.LENGTH_SHORT).show();
        }
    }

    private void onTopButtonClick () {
        CastAnalytics.sendClick("playing_page", "volume_up");
        // Restarts the 3-second hint timer before the request, so if the service never answers,
        // the "not supported" hint still appears.
        handler.removeCallbacks(volumeToastTask);
        handler.postDelayed(volumeToastTask, 3000);
        requestVolumeUp(new PlayerContract.ValueListener<Float, Error>() {
            @Override
            public void onError(Error error) {
                handleError(error);
            }

            @Override
            public void onResult(Float volume) {
                applyVolume(volume);
            }

            void applyVolume(Float volume) {
                // The service reports volume as a fraction that is truncated to a percent, for
                // example 0.375f gives 37. showVolumePopup then moves the popup bar and removes
                // the pending hint toast.
                volumeLevel = (int) (volume * 100);
                showVolumePopup(volume, true);
            }

            void handleError(Error error) {
                if (isContextAlive()) {
                    Toast.makeText(getActivity(), getString(R.string.volume_not_supported_hint), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void onLeftButtonClick () {
        CastAnalytics.sendClick("playing_page", "previous");
        // Stepping needs at least two queue entries. With zero or one entry, a "no more" toast is
        // shown and nothing changes.
        if (PlayQueue.getInstance().isEmpty() || PlayQueue.getInstance().size() == 1) {
            Toast.makeText(getActivity(), getString(R.string.no_more), Toast.LENGTH_SHORT).show();
            return;
        }
        // Both flags are cleared before switching items so that the next buffering callback can
        // start a fresh 15-second timer.
        bufferingShown = false;
        pendingBufferingResume = false;
        playPrevious();
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void onRightButtonClick () {
        CastAnalytics.sendClick("playing_page", "next");
        // Same two-entry guard as the left button.
        if (PlayQueue.getInstance().isEmpty() || PlayQueue.getInstance().size() == 1) {
            Toast.makeText(getActivity(), getString(R.string.no_more), Toast.LENGTH_SHORT).show();
            return;
        }
        if (playService != null) {
            // The next queue item (the binder's playNextInQueue plays PlayQueue.next), as the left
            // button does for the previous one.
            if (playService.getRepeatMode() == PlayerContract.RepeatMode.SHUFFLE) {
                // In shuffle mode a random queue entry replaces the ordered next one. The entry
                // recorded afterwards is whatever the service now reports as current.
                restartShuffle();
            } else {
                playService.playNextInQueue();
            }
            saveRecentMedia(playService.getCurrentMedia());
        }
        if (loadingDialog != null && !loadingDialog.isShowing() && isContextAlive()) {
            loadingDialog.show();
        }
        // The flags are cleared after the switch here, where the left button clears them before.
        // In both cases they are reset before any later buffering callback.
        bufferingShown = false;
        pendingBufferingResume = false;
    }

    private void onBottomButtonClick () {
        CastAnalytics.sendClick("playing_page", "volume_down");
        handler.removeCallbacks(volumeToastTask);
        // Same 3-second hint timer as volume up. This error toast uses the generic "operation not
        // supported" text.
        handler.postDelayed(volumeToastTask, 3000);

        requestVolumeDown(new PlayerContract.ValueListener<Float, Error>() {
            @Override
            public void onError(Error error) {
                handleError(error);
            }

            @Override
            public void onResult(Float volume) {
                applyVolume(volume);
            }

            void applyVolume(Float volume) {
                // Same fraction-to-percent conversion as volume up, for example 0.5f gives 50.
                volumeLevel = (int) (volume * 100);
                showVolumePopup(volume, true);
            }

            void handleError(Error error) {
                if (isContextAlive()) {
                    Toast.makeText(getActivity(), R.string.operation_not_supported, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void onCenterButtonClick () {
        CastAnalytics.sendClick("playing_page", "play/pause");
        togglePlayPause();
    }

    private void playPrevious() {
        if (playService != null) {
            // 随机播放模式
            if (playService.getRepeatMode() == PlayerContract.RepeatMode.SHUFFLE) {
                // Shuffle ignores direction, so "previous" also picks a random entry.
                restartShuffle();
            } else {
                // 上一个
                playService.playPreviousInQueue();
            }
            // The recent list is keyed by path and only updated for video items.
            saveRecentMedia(playService.getCurrentMedia());
        }
    }

    private void restartShuffle() {
        if (playService != null) {
            // The current media is replaced by a random PlayQueue entry, then its subtitle is
            // loaded and it plays.
            playService.setCurrentMedia(PlayQueue.getInstance().nextRandom());
            playService.loadSubtitleAndPlay();
        }
    }

    private void requestVolumeDown(PlayerContract.ValueListener<Float, Error> listener) {
        // Each of these three wrappers does nothing when no service is bound, so the volume
        // listener never gets a callback in that case.
        if (playService != null) playService.volumeDown(listener);
    }

    private void requestVolumeUp(PlayerContract.ValueListener<Float, Error> listener) {
        if (playService != null) playService.volumeUp(listener);
    }

    private void stopPlayback() {
        if (playService != null) playService.stopPlayback();
    }

    private void showSubtitleOptions() {
        if (playService == null) return;
        // Audio items get a toast instead of the subtitle chooser.
        if (MediaUtils.isAudio(playService.getCurrentMedia())) {
            Toast.makeText(getActivity(), getString(R.string.audio_no_subtitles), Toast.LENGTH_SHORT).show();
        } else {
            ConnectableDevice device = playService.getDevice();
            // Nothing happens when the device or its service names are missing.
            if (device == null || device.getConnectedServiceNames() == null) return;
            // The comparison is against the whole service-names string, ignoring case. Only a
            // device whose sole service is DLNA gets the "may not support" warning, with a Try
            // button that opens the chooser.
            if (device.getConnectedServiceNames().equalsIgnoreCase("DLNA")) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.subtitle_may_not_support)
                        .setPositiveButton(R.string.try_hint, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                showSubtitleChooser();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            } else {
                showSubtitleChooser();
            }
        }
    }

    private void showSubtitleChooser() {
        showSubtitleDialog();
    }

    private void cycleLoopMode() {
        loopModeIndex++;
        // The index wraps around: from SHUFFLE (2) it goes to 3, which is past the last index 2,
        // so it resets to 0 (LOOP_ALL).
        if (loopModeIndex > loopModes.length - 1) loopModeIndex = 0;
        loopMode = loopModes[loopModeIndex];
        if (playService != null) {
            // The new mode goes to the service, is saved as an index under "loop_mode", and the
            // icon is refreshed. The icon only changes when a service is bound.
            playService.setRepeatMode(loopMode);
        }
        Prefs.putInt("loop_mode", loopModeIndex);
        updateRepeatIcon();
    }

    private void updateRepeatIcon() {
        if (playService == null) return;

        // For Roku the button is disabled and its image is left unchanged. Without a service,
        // neither the icon nor the enabled state is touched.
        if (playService.isRoku()) {
            repeatModeButton.setEnabled(false);
        } else if (loopMode == PlayerContract.RepeatMode.LOOP_ALL) {
            repeatModeButton.setImageResource(R.drawable.ic_icon_repeat_all);
        } else if (loopMode == PlayerContract.RepeatMode.LOOP_ONE) {
            repeatModeButton.setImageResource(R.drawable.ic_icon_repeat_once);
        } else if (loopMode == PlayerContract.RepeatMode.SHUFFLE) {
            repeatModeButton.setImageResource(R.drawable.ic_icon_repeat_shuffle);
        }
    }

    private void showQueue() {
        if (!isContextAlive() || playService == null || playService.getCurrentMedia() == null) return;
        String currentPath = playService.getCurrentMedia().getPath();
        // Media that is not a playable path, or that is HLS, opens the resolution/source sheet for
        // the current path. Everything else refreshes the queue dialog.
        if (!MediaUtils.isPlayableMedia(currentPath)
                || playService.getCurrentMedia().getMime().equals("application/vnd.apple.mpegurl")) {
            videoSheet.show(currentPath);
        } else {
            queueDialog.refresh();
        }
    }

    private void togglePlayPause() {
        if (playService != null) {
            // Plays or pauses depending on the service's current state. The icon changes later,
            // through the playback listener callbacks.
            if (playService.isPlaying()) {
                playService.pausePlayback();
            } else {
                playService.resumePlayback();
            }
        }
    }

    private void rewind() {
        // 1 秒内防止重复操作
        if (System.currentTimeMillis() - lastActionTime > 1000) {
            lastActionTime = System.currentTimeMillis();
            if (playService != null) {
                playService.rewind(SettingActivity.getForwardInterval() * 1000);
            }
        }
    }

    private void fastForward() {
        // Same debounce and interval as rewind: with an interval of 15, a tap moves playback 15000
        // ms ahead.
        if (System.currentTimeMillis() - lastActionTime > 1000) {
            lastActionTime = System.currentTimeMillis();
            if (playService != null) {
                playService.fastForward(SettingActivity.getForwardInterval() * 1000);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers on the Otto bus so notifyLoopChange receives queue events. onDestroy
        // unregisters it.
        QueueBusHolder.getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The progress listener is attached only while the fragment is resumed, so onProgress does
        // not update the views while the page is paused.
        if (playService != null) playService.removePlaybackListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (playService != null) playService.addPlaybackListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getView is used, so this relies on onViewCreated having run. The banner is built once
        // per instance and skipped for ad-free users.
        if (bannerAd == null && !AdManager.isAdFree()) {
            bannerAd = BannerAdFactory.createBanner((ViewGroup) getView().findViewById(R.id.banner_ad_layout));
        }
    }

    @Subscribe
    public void notifyLoopChange(QueueBusHolder.QueueEvent event) {
        // A queue event may change the service's repeat mode, so the local index and the icon are
        // resynced from it.
        if (event != null) {
            syncLoopModeFromService();
            updateRepeatIcon();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout. Views and the service are wired in onViewCreated.
        return inflater.inflate(R.layout.mediaplayer_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views first, because bindPlayService changes their enabled states and images. The
        // service comes before the queue dialog and video sheet because both are built with the
        // service reference.
        bindViews(view);
        bindPlayService();

        setupQueueDialog();
        setupVideoSheet();

        String deviceName = getDeviceName();
        String mediaSource = getMediaSource();
        String mediaFormat = getMediaFormat();
        // The analytics action is the route name plus "/total". The "/yes" and "/no" answers to
        // the buffering question reuse the same shape.
        trackPlayback(deviceName + "/total", mediaSource, mediaFormat);

        restoreResumeState();
    }

    private void trackPlayback(String deviceAction, String mediaSource, String mediaFormat) {
        SharedPreferences prefs = LanguageHelper.getPreferences(MyApplication.getAppContext());
        // The remember_route preference defaults to true when it has never been set.
        boolean rememberRoute = prefs.getBoolean("remember_route", true);
        CastAnalytics.sendToggleEvent(deviceAction, mediaSource, mediaFormat, rememberRoute);
    }

    private String getDeviceName() {
        // "unknown" without a service. Otherwise this is whatever name the service gives its
        // current route.
        return playService == null ? "unknown" : playService.getRouteName();
    }

    private String getMediaSource() {
        if (playService == null || playService.getCurrentMedia() == null || playService.getCurrentMedia().getPath() == null) {
            return "unknown";
        }
        String mediaPath = playService.getCurrentMedia().getPath();
        File file = new File(mediaPath);
        // An existing local file gives "local", or "convert_m3u8" when its detected format is
        // m3u8. Anything else is parsed as a URL and reported by host. A path that is neither an
        // existing file nor a valid URL gives "unknown".
        if (file.exists()) {
            String mediaFormat = MediaFormats.getFormat(mediaPath);
            if (mediaFormat.equals("m3u8")) {
                return "convert_m3u8";
            } else {
                return "local";
            }
        } else {
            try {
                URL url = new URL(mediaPath);
                return url.getHost();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "unknown";
            }
        }
    }

    private String getMediaFormat() {
        if (playService == null || playService.getCurrentMedia() == null || playService.getCurrentMedia().getPath() == null) {
            return "unknown";
        }
        String mediaPath = playService.getCurrentMedia().getPath();
        File file = new File(mediaPath);
        // For local files the detected format is used, with an empty result mapped to "unknown".
        // Remote paths are matched by substring in this order, so a path such as
        // "/live/clip.mp4/index.m3u8" reports "mp4" before "m3u8" is tried. Only the mp4 check
        // needs a leading dot, and an unmatched path returns "unknown/" followed by the full path.
        if (file.exists()) return TextUtils.isEmpty(MediaFormats.getFormat(mediaPath)) ? "unknown" : MediaFormats.getFormat(mediaPath);
        else if (mediaPath.contains(".mp4")) return "mp4";
        else if (mediaPath.contains("3gp")) return "3gp";
        else if (mediaPath.contains("ogg")) return "ogg";
        else if (mediaPath.contains("webm")) return "webm";
        else if (mediaPath.contains("flv")) return "flv";
        else if (mediaPath.contains("m3u8")) return "m3u8";
        else if (mediaPath.contains("mp3")) return "mp3";
        else return "unknown/" + mediaPath;
    }

    private void showSubtitleDialog() {
        if (playService == null || playService.getCurrentMedia() == null) return;
        SubtitleDao dao = new SubtitleDao();
        // The stored pair holds the subtitle file path and a flag, where 1 means enabled. With no
        // stored subtitle, the list offers only "None".
        Pair<String, Integer> subPair = dao.getSubtitle(playService.getCurrentMedia().getPath());
        String[] subtitleOptions;

        if (subPair == null) {
            subtitleOptions = new String[]{getString(R.string.none)};
        } else {
            subtitleOptions = new String[]{getString(R.string.none), new File(subPair.first).getName()};
        }

        // The stored subtitle is preselected only when the service has a current subtitle and the
        // stored flag is 1. For example, a stored pair with flag 0 preselects "None".
        int selectedIndex = playService.getCurrentSubtitle() != null && subPair != null && subPair.second == 1 ? 1 : 0;
        new AlertDialog.Builder(getActivity(), R.style.subtitle_dialog)
                .setTitle(R.string.subtitle)
                .setSingleChoiceItems(subtitleOptions, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // With no stored subtitle, tapping "None" just closes the dialog.
                        // Otherwise the choice is saved as flag 1 or 0 against the media path, and
                        // the subtitle is either loaded or cleared.
                        if (subPair != null) {
                            if (which > 0) {
                                dao.saveSubtitle(Pair.create(playService.getCurrentMedia().getPath(), subPair.first), 1);
                                loadSubtitle(new File(subPair.first));
                            } else {
                                dao.saveSubtitle(Pair.create(playService.getCurrentMedia().getPath(), subPair.first), 0);
                                playService.setCurrentSubtitle(null);
                                setSubtitleFile(null);
                            }
                        }
                    }
                })
                .setPositiveButton(R.string.subtitle_open_from, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opening a file and downloading are offered as dialog buttons, so both
                        // stay available when nothing is stored.
                        openSubtitleFile();
                    }
                })
                .setNegativeButton(R.string.subtitle_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadSubtitle();
                    }
                })
                .setCancelable(true)
                .show();
    }

    private void loadSubtitle(File file) {
        // Only runs while isContextAlive holds, with a service, a current media item and a file. A
        // file with no or unsupported extension gets a toast and is not stored.
        if (isContextAlive() && playService != null && playService.getCurrentMedia() != null && file != null) {
            String ext = MediaUtils.getExtension(file.getAbsolutePath());
            if (ext != null && MediaUtils.isSubtitleFile(ext)) {
                // The selection is persisted as enabled before playback restarts with it, so
                // restoreSubtitleSelection finds it next time.
                new SubtitleDao().saveSubtitle(Pair.create(playService.getCurrentMedia().getPath(), file.getPath()), 1);
                setSubtitle(file.getAbsolutePath());
                playService.playWithSubtitle(file);
            } else {
                Toast.makeText(getActivity(), getString(R.string.subtitle_format_not_supported), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setSubtitle(String subtitleFile) {
        if (playService != null) {
            playService.setCurrentSubtitle(subtitleFile);
        }
    }

    private void openSubtitleFile() {
        if (playService == null || playService.getCurrentMedia() == null) return;
        // The picker starts from the media's path and shows directories plus .srt and .vtt files.
        // Locale.ENGLISH keeps the lowercasing independent of the device language.
        FilePicker.pickFile(getActivity(), playService.getCurrentMedia().getPath(), new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file == null) return false;
                if (file.isDirectory()) return true;
                String name = file.getName().toLowerCase(Locale.ENGLISH);
                return name.endsWith(".srt") || name.endsWith(".vtt");
            }
        }, new FilePicker.FileSelectListener() {
            @Override
            public void onFileSelected(String filePath) {
                // The pick may arrive after the page has gone away, so it is only loaded while
                // isContextAlive holds.
                if (isContextAlive()) {
                    loadSubtitle(new File(filePath));
                }
            }
        });
    }

    private void downloadSubtitle() {
        if (playService == null || playService.getCurrentMedia() == null) return;
        // The downloader is created on first use and reused, so the download callbacks can dismiss
        // the same instance.
        if (subtitleDownloader == null) subtitleDownloader = new SubtitleDownloader(getActivity());
        // The current media's title, path and title again are passed to the downloader. A
        // successful download goes through loadSubtitle like a picked file, and a failure only
        // shows a toast and dismisses.
        subtitleDownloader.download(playService.getCurrentMedia().getTitle(), playService.getCurrentMedia().getPath(), playService.getCurrentMedia().getTitle(), new SubtitleDownloader.DownloadListener() {
            @Override
            public void onStarted() {
                LogHelper.showToast(R.string.subtitle_downloading);
            }

            @Override
            public void onDownloaded(String file, String text) {
                LogHelper.showToast(R.string.subtitle_downloaded);
                loadSubtitle(new File(file));
                if (subtitleDownloader != null) subtitleDownloader.dismiss();
            }

            @Override
            public void onFailed() {
                LogHelper.showToast(R.string.subtitle_download_failed);
                if (subtitleDownloader != null) subtitleDownloader.dismiss();
            }
        });
    }

    private void showCurrentMedia() {
        // Does nothing without a service or current media, so updateMediaView never gets a null
        // item.
        if (playService != null && playService.getCurrentMedia() != null) {
            updateMediaView(playService.getCurrentMedia());
        }
    }

    private void updateMediaView(MediaItem media) {
        if (!isContextAlive()) return;
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof ControlActivity) {
            ((ControlActivity) activity).getSupportActionBar().setTitle(TextUtils.isEmpty(media.getTitle()) ? getString(R.string.media) : media.getTitle());
        }
        // Playable media gets a circular cover: audio uses album art looked up by the item's
        // position, video loads from the file path, and the default cover covers both loading and
        // failure. Other media shows the default cover directly.
        if (MediaUtils.isPlayableMedia(media.getPath())) {
            Glide.with(this)
                    .load(MediaUtils.isAudio(media) ? MediaUtils.getAlbumArtUri(media.getPosition()) : Uri.fromFile(new File(media.getPath())))
                    .placeholder(R.drawable.cover)
                    .error(R.drawable.cover)
                    .centerCrop()
                    .fitCenter()
                    .transform(new BitmapTransformation[]{new CircleTransformation(getActivity(), 2)})
                    .into(coverView);
        } else {
            coverView.setImageResource(R.drawable.cover);
        }
        // Progress is refreshed with every media view update, so a new item resets the total time
        // and position.
        updateProgress(media);
    }

    private void updateProgress(MediaItem media) {
        if (playService != null) {
            // Roku shows a zero position because onProgress skips Roku devices.
            if (playService.isRoku()) {
                if (progressBar != null) progressBar.setProgress(0);
                updateTimeViews(0);
            } else {
                long duration = playService.getDuration();
                // A duration of 0 means the service has none cached, so the device is asked
                // through MediaControl first.
                if (duration == 0) {
                    fetchDurationThenUpdate();
                } else {
                    timeTotalView.setText(AppUtils.formatDuration(duration));
                    // The progress bar uses milliseconds as an int, which covers durations up to
                    // about 24.8 days (2^31 − 1 ms).
                    progressBar.setMax((int) duration);
                    fetchPlaybackPosition();
                }
            }
        }
    }

    private void fetchDurationThenUpdate() {
        if (playService != null) {
            MediaControl mediaControl = playService.getMediaControl();
            // Without a MediaControl capability the total time and bar maximum stay as they were.
            if (mediaControl != null) {
                mediaControl.getDuration(new MediaControl.DurationListener() {
                    @Override
                    public void onSuccess(Object duration) {
                        onDurationReceived((Long) duration);
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                    }

                    private void onDurationReceived(Long duration) {
                        // The reported duration is cached in the service, so the next
                        // updateProgress skips this request.
                        playService.setDuration(duration);
                        timeTotalView.setText(AppUtils.formatDuration(duration));
                        progressBar.setMax((int) (long) duration);
                        fetchPlaybackPosition();
                    }
                });
            }
        }
    }

    private void fetchPlaybackPosition() {
        if (playService != null) {
            playService.requestPosition(new PlayerContract.ValueListener<Long, Error>() {
                @Override
                public void onError(Error error) {
                    handleError(error);
                }

                @Override
                public void onResult(Long position) {
                    onPositionReceived(position);
                }

                void onPositionReceived(Long position) {
                    // The answer may arrive after the page is gone, so nothing is touched unless
                    // isContextAlive holds.
                    if (!isContextAlive()) return;
                    long seekPosition = position;
                    // The read position is written back to the service's own position before the
                    // bar and label are set. Errors are ignored and leave the previous values on
                    // screen.
                    playService.seekPositionTo(seekPosition);
                    progressBar.setProgress((int) seekPosition);
                    timePlayedView.setText(AppUtils.formatDuration(seekPosition));
                    playbackResumed = false;
                }

                void handleError(Error error) {

                }
            });
        }
    }

    private void setupQueueDialog() {
        // The dialog keeps whatever service reference exists at this point, which is null if
        // binding failed.
        queueDialog = new PlayQueueDialog(getActivity(), playService);
        queueDialog.setListener(new PlayQueueDialog.OnQueueItemClickListener() {
            @Override
            public void onQueueItemClick(int position, View anchor, PlayQueueDialog dialogRef) {
                // Taps arriving after the page is gone are ignored.
                if (!isContextAlive()) return;
                playQueueItem(position, dialogRef);
            }
        });
    }

    private void playQueueItem(int position, PlayQueueDialog dialog) {
        // A null entry at that position does nothing.
        MediaItem media = dialog.getQueueItem(position);
        if (media != null) {
            playService.setCurrentMedia(media);
            playService.loadSubtitleAndPlay();
            saveRecentMedia(media);
            // A saved position above zero offers a resume popup anchored on the wheel. Its click
            // dismisses the popup (passed as the view's tag) and seeks to the saved milliseconds.
            // The duration is read from the service at that moment and is 0 until the service
            // caches one.
            long savedProgress = new ProgressStore().getProgress(media.getPath());
            if (savedProgress > 0) {
                DialogHelper.showResumePopup(getActivity(), wheelController, (int) savedProgress, (int) playService.getDuration(),new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object tag = v.getTag();
                        if (tag != null && tag instanceof PopupWindow) {
                            ((PopupWindow) tag).dismiss();
                        }
                        playService.seekToMs((int) savedProgress);
                    }
                });
            }
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }
    }

    /**
     * Choosing an entry casts it and records the current media. The loading dialog is shown unless
     * the entry's MIME type is HLS.
     */
    private void setupVideoSheet() {
        // The sheet keeps the service reference from setup time, which is null when no service was
        // bound.
        videoSheet = new DarkStyleFactory(getActivity(), playService);
        videoSheet.setItemSelectListener(new VideoSelectSheet.ItemSelectListener() {
            @Override
            public void onItemSelected(VideoSelectSheet sheet, WebVideoInfo media, int position) {
                sheet.dismiss();
                if (castLauncher != null) castLauncher.castWeb(media);
                saveRecentMedia(playService == null ? null : playService.getCurrentMedia());
                // When the MIME type is null, no loading dialog is shown.
                if (media.getMimeType() != null && !media.getMimeType().equals("application/vnd.apple.mpegurl")) {
                    if (loadingDialog != null && !loadingDialog.isShowing()) {
                        loadingDialog.show();
                    }
                }
            }
        });
    }

    private void restoreResumeState() {
        if (getActivity() == null) return;
        // When the activity is refreshing, only the play/pause icon and media view are synced,
        // with no resume popup and no subtitle restore.
        if (((ControlActivity) getActivity()).isRefreshEnabled()) {
            updatePlayPauseIcon();
        } else if (playService != null && playService.getCurrentMedia() != null) {
            // Same resume offer as picking a queue entry, keyed by the current media path.
            // Subtitle restoring follows whether or not a position was saved.
            long savedPosition = new ProgressStore().getProgress(playService.getCurrentMedia().getPath());
            if (savedPosition > 0) {
                DialogHelper.showResumePopup(getActivity(), wheelController, (int) savedPosition, (int) playService.getDuration(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object tag = v.getTag();
                        if (tag != null && tag instanceof PopupWindow) {
                            ((PopupWindow) tag).dismiss();
                        }
                        playService.seekToMs((int) savedPosition);
                    }
                });
            }
            restoreSubtitleSelection();
        }
    }

    private void restoreSubtitleSelection() {
        // Called only after the service and current media are checked. Either branch goes through
        // setSubtitleFile, so playback restarts and the loading dialog and timers start even when
        // no subtitle is restored.
        Pair<String, Integer> subtitlePair = new SubtitleDao().getSubtitle(playService.getCurrentMedia().getPath());
        if (subtitlePair != null && subtitlePair.first != null && subtitlePair.second == 1) {
            setSubtitleFile(new File(subtitlePair.first));
        } else {
            setSubtitleFile(null);
        }
    }

    private void updatePlayPauseIcon() {
        if (playService != null) {
            // Shows the pause icon while playing and the play icon otherwise, then redraws title,
            // cover and progress.
            if (playService.isPlaying()) {
                wheelController.setDrawableCenter(R.drawable.ic_pause_white);
            } else {
                wheelController.setDrawableCenter(R.drawable.ic_play_white);
            }
            showCurrentMedia();
        }
    }

    private void setSubtitleFile(File subtitleFile) {
        // Marks a replay as pending so bufferingCheckTask may ask its question. Then the subtitle
        // is set or cleared, playback restarts with it, and showDialogTask is posted rather than
        // run so the dialog opens after the current call returns.
        bufferingTimeoutPending = true;
        if (playService != null) {
            playService.setCurrentSubtitle(subtitleFile == null ? null : subtitleFile.getAbsolutePath());
            playService.playWithSubtitle(subtitleFile);
            handler.post(showDialogTask);
        }
    }

    // 绑定播放服务  --------------------------------------------
    private void bindPlayService() {
        // Without a ControlActivity host or a bound service, none of this runs, playService stays
        // null, and the buttons keep the states bindViews gave them.
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof ControlActivity) {
            playService = ((ControlActivity) activity).getPlayService();
            if (playService != null) {
                volumeLevel = playService.getVolumePercent();
                // The listener and finish callback registered here are removed in onDestroy.
                playService.addListener(playbackListener);
                playService.setFinishCallback(playServiceCallback);
                syncLoopModeFromService();
                updateRepeatIcon();
                updateSubtitleButtonState();
                MediaItem media = playService.getCurrentMedia();
                // With no current media, subtitle, repeat and queue are all disabled.
                if (media == null) {
                    subtitleButton.setEnabled(false);
                    subtitleButton.setImageResource(R.drawable.ic_subtitle_disabled);
                    repeatModeButton.setEnabled(false);
                    repeatModeButton.setImageResource(R.drawable.ic_icon_repeat_all_disable);
                    queueButton.setEnabled(false);
                } else {
                    saveRecentMedia(media);
                    // Playable, non-HLS paths that do not start with the proxy stream marker keep
                    // the queue button as a playlist. Everything else relabels it as a resolution
                    // picker, enabled only when PlaylistHolder has entries, and disables subtitles
                    // and repeat.
                    if (MediaUtils.isPlayableMedia(media.getPath()) && !(media.getMime().equals("application/vnd.apple.mpegurl"))
                            && !media.getPath().startsWith(ProxyServer.STREAM_MARKER)) {
                        queueButton.setEnabled(true);
                        queueButton.setImageResource(R.drawable.ic_icon_playlist);
                        queueText.setText(R.string.queue);
                    } else {
                        subtitleButton.setEnabled(false);
                        subtitleButton.setImageResource(R.drawable.ic_subtitle_disabled);
                        repeatModeButton.setEnabled(false);
                        repeatModeButton.setImageResource(R.drawable.ic_icon_repeat_all_disable);
                        if (PlaylistHolder.getInstance().isEmpty()) {
                            queueButton.setEnabled(false);
                            queueButton.setImageResource(R.drawable.ic_icon_selectvideo_white_disabled);
                        } else {
                            queueButton.setEnabled(true);
                            queueButton.setImageResource(R.drawable.ic_icon_selectvideo_white);
                        }
                        queueText.setText(R.string.resolution);
                    }
                }
                castLauncher = new CastLauncher(activity, (ControlActivity) activity);
                // Roku disables subtitles and repeat whatever the media type, overriding the
                // choices above.
                if (playService.isRoku()) {
                    subtitleButton.setEnabled(false);
                    subtitleButton.setImageResource(R.drawable.ic_subtitle_disabled);
                    repeatModeButton.setEnabled(false);
                    repeatModeButton.setImageResource(R.drawable.ic_icon_repeat_all_disable);
                }
            }
        }
    }

    private void saveRecentMedia(MediaItem media) {
        // Only video items are recorded, and a null item fails the instanceof test and is skipped.
        // Records are matched by path, so an existing entry is overwritten with the new time,
        // title and metadata instead of being duplicated.
        if (media instanceof VideoItem) {
            RecentDao dao = new RecentDao();
            RecentDao.RecentItem recent = new RecentDao.RecentItem();
            recent.time = System.currentTimeMillis();
            recent.resolution = ((VideoItem) media).getResolution();
            recent.path = media.getPath();
            recent.duration = ((VideoItem) media).getDuration();
            recent.mime = media.getMime();
            recent.title = media.getTitle();
            RecentDao.RecentItem existing = dao.getRecent(media.getPath());
            if (existing != null) dao.updateRecent(existing, recent);
            else dao.insertRecent(recent);
        }
    }

    private void updateSubtitleButtonState() {
        if (playService != null && playService.getDevice() != null) {
            ConnectableDevice device = playService.getDevice();
            ViewParent parent = subtitleButton.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                // The button's parent group is enabled only when the device supports SRT or WebVTT
                // subtitles. The button's own enabled state and image are set elsewhere.
                if (!device.hasCapability("MediaPlayer.Subtitle.SRT")
                        && !device.hasCapability("MediaPlayer.Subtitle.WebVTT")) {
                    ((ViewGroup) parent).setEnabled(false);
                } else {
                    ((ViewGroup) parent).setEnabled(true);
                }
            }
        }
    }

    private void syncLoopModeFromService() {
        if (playService != null) {
            loopMode = playService.getRepeatMode();
            // Searches the fixed mode order for the service's mode. If the mode is not in the
            // array, loopMode still takes it but the index keeps its old value.
            for (int i = 0; i < loopModes.length; i++) {
                if (loopMode == loopModes[i]) {
                    loopModeIndex = i;
                    return;
                }
            }
        }
    }

    // UI 初始化 --------------------------------------------
    private void bindViews(View root) {
        // Ad-free users never see the banner container, and onStart then skips creating the
        // banner.
        if (AdManager.isAdFree()) {
            root.findViewById(R.id.banner_ad_container).setVisibility(View.GONE);
        }
        coverView = root.findViewById(R.id.cover);
        progressBar = root.findViewById(R.id.progress);
        timePlayedView = root.findViewById(R.id.time_played);
        subtitleButton = root.findViewById(R.id.subtitle);
        timeTotalView = root.findViewById(R.id.time_total);
        repeatModeButton = root.findViewById(R.id.repeat_mode);
        rewindButton = root.findViewById(R.id.rewind);
        forwardButton = root.findViewById(R.id.forward);
        wheelController = root.findViewById(R.id.wheel_controller);
        anchorView = root.findViewById(R.id.anchor);

        root.findViewById(R.id.feedback).setOnClickListener(this);
        subtitleButton.setOnClickListener(this);
        repeatModeButton.setOnClickListener(this);
        queueButton = root.findViewById(R.id.queue);
        queueButton.setOnClickListener(this);
        // The queue button starts enabled if either the play queue or the playlist has entries.
        // bindPlayService may still change it once the current media is known.
        if (PlayQueue.getInstance().isEmpty() && PlaylistHolder.getInstance().isEmpty()) {
            queueButton.setEnabled(false);
            queueButton.setImageResource(R.drawable.ic_icon_playlist_disabled);
        } else {
            queueButton.setEnabled(true);
            queueButton.setImageResource(R.drawable.ic_icon_playlist);
        }
        queueText = root.findViewById(R.id.queue_text);
        root.findViewById(R.id.stop).setOnClickListener(this);
        rewindButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        progressBar.setOnSeekBarChangeListener(this);

        wheelController.setOnWheelButtonClickListener(wheelListener);
        wheelController.setLongPressDetector(new WheelController.LongPressListener() {
            @Override
            public void onLongPressRepeat(WheelController.Button button) {
                // Only the top and bottom buttons adjust volume on long press. Each repeat moves
                // one percent, clamped to 0 to 100: at 100 another step up stays at 100.
                if (button != WheelController.Button.LEFT_BUTTON && button != WheelController.Button.RIGHT_BUTTON && button != WheelController.Button.CENTER_BUTTON) {
                    if (button != WheelController.Button.IDLE) {
                        volumeSeekBar.setMax(100);
                        if (button == WheelController.Button.TOP_BUTTON) {
                            volumeLevel++;
                            if (volumeLevel > 100) volumeLevel = 100;
                        } else if (button == WheelController.Button.BOTTOM_BUTTON) {
                            volumeLevel--;
                            if (volumeLevel < 0) volumeLevel = 0;
                        }
                        // Moving the popup bar here also triggers its change listener, which
                        // updates the label and sends the volume to the service as well.
                        volumeSeekBar.setProgress(volumeLevel);
                        if (playService != null) playService.setVolume(volumeLevel * 1.0f / 100);
                        showVolumePopup(new Float(volumeLevel / 100.0f), true);
                    }
                }
            }

            @Override
            public void onLongPressRelease(WheelController.Button button) {
                if (button != WheelController.Button.LEFT_BUTTON && button != WheelController.Button.RIGHT_BUTTON && button != WheelController.Button.CENTER_BUTTON) {
                    if (button != WheelController.Button.IDLE) {
                        // On release the bar's final value becomes both the stored level and the
                        // service volume.
                        volumeLevel = volumeSeekBar.getProgress();
                        if (playService != null) {
                            playService.setVolume(volumeSeekBar.getProgress() * 1.0f / 100);
                        }
                    }
                }
            }
        });
        // Content view of the loading dialog. The frame animation is started once here and keeps
        // running across shows.
        View progressView = View.inflate(getActivity(), R.layout.progress_view, null);
        progressLabel = progressView.findViewById(R.id.progress_label);

        ImageView imageView = progressView.findViewById(R.id.anime_view);
        Drawable drawable = imageView.getDrawable();
        if (drawable != null && drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
        progressView.findViewById(R.id.help_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help button closes the dialog and opens the help page at the "play" section.
                loadingDialog.dismiss();
                startActivity(new Intent(getActivity(), WebActivity.class).putExtra("anchor", "play"));
            }
        });

        // The OK button has no listener, so pressing it just closes the dialog through
        // AlertDialog's default behavior.
        loadingDialog = new AlertDialog.Builder(getActivity())
                .setView(progressView)
                .setPositiveButton(R.string.ok, null)
                .create();

        loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cancels the pending OK-button reveal so it cannot act on a later showing of the
                // dialog.
                handler.removeCallbacks(hideDialogButtonTask);
            }
        });

        setLoadingText(R.string.loading);

        View volumePopupView = LayoutInflater.from(getActivity()).inflate(R.layout.volume_notify_layout, null);
        volumeText = volumePopupView.findViewById(R.id.volume);
        volumeSeekBar = volumePopupView.findViewById(R.id.volume_progress);
        // A focusable popup holding the volume label and a 0–100 bar.
        volumePopup = new PopupWindow(getActivity(), null, 0, R.style.popup_window_style);
        volumePopup.setBackgroundDrawable(new ColorDrawable());
        volumePopup.setFocusable(true);
        volumePopup.setContentView(volumePopupView);

        volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                volumeText.setText("" + progress);
                // Passes false so showVolumePopup does not set the bar from inside the bar's own
                // change callback.
                showVolumePopup(Float.valueOf(progress * 1.0f / 100), false);
                if (playService != null) {
                    playService.setVolume(progress * 1.0f / 100);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While the user drags, the auto-hide is cancelled so the popup stays open.
                // Release sends the final value and re-arms the 3-second hide.
                anchorView.removeCallbacks(hideVolumeTask);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (playService != null) {
                    playService.setVolume(seekBar.getProgress() * 1.0f / 100);
                }
                anchorView.postDelayed(hideVolumeTask, 3000);
            }
        };

        volumeSeekBar.setOnSeekBarChangeListener(volumeChangeListener);
    }

    private void setLoadingText(int loadingText) {
        // progressLabel exists only after bindViews, so earlier calls are ignored.
        if (progressLabel != null) {
            progressLabel.setText(loadingText);
        }
    }

    private void showVolumePopup(Float volume, boolean updateSeekBar) {
        if (isContextAlive()) {
            // Any volume result removes the pending "not supported" hint.
            handler.removeCallbacks(volumeToastTask);
            // Fraction to percent with truncation, for example 0.68f gives 68. The bar is moved
            // only when updateSeekBar is true.
            int percentage = (int) (100 * volume);
            if (updateSeekBar) volumeSeekBar.setProgress(percentage);
            volumeText.setText("" + percentage);
            if (volumePopup != null && !volumePopup.isShowing()) {
                View popupContent = volumePopup.getContentView();
                // Measuring with a 0 spec (unspecified) gives the content's natural size. The
                // popup is centered horizontally: a 1080 px screen and a 600 px popup give an x
                // offset of 240, placed 8 dp below the anchor.
                popupContent.measure(0, 0);
                volumePopup.setWidth(popupContent.getMeasuredWidth());
                volumePopup.setHeight(popupContent.getMeasuredHeight());
                int xOffset = (DimenUtil.getScreenWidth(getActivity()) - popupContent.getMeasuredWidth()) / 2;
                try {
                    volumePopup.showAsDropDown(anchorView, xOffset, DimenUtil.dpToPx(getActivity(), 8.0f));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Every show or update restarts the 3-second auto-hide, so the popup closes 3 s
                // after the last change.
                anchorView.postDelayed(hideVolumeTask, 3000);
            } else {
                anchorView.removeCallbacks(hideVolumeTask);
                anchorView.postDelayed(hideVolumeTask, 3000);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    /**
     * Dragging the progress bar is handed to pausePositionTimer(false) before the seek on release.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (playService != null) {
            playService.pausePositionTimer(false);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (playService != null) {
            int max = seekBar.getMax();
            int currentProgress = seekBar.getProgress();
            // Releasing within 1000 ms of the end jumps to 3000 ms before the end instead. For
            // example, with a max of 600000 and a release at 599500 (500 ≤ 1000), the seek goes to
            // 597000.
            if (max - currentProgress <= 1000) {
                currentProgress = max - 3000;
            }
            // The service's tracked position is updated before the seek, so progress reports do
            // not snap the bar back to the old spot.
            playService.seekPositionTo(currentProgress);
            playService.seekToMs(currentProgress);
            seekBar.setProgress(currentProgress);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bannerAd != null) {
            bannerAd.a();
            bannerAd = null;
        }
        // Reports "yes" when the success flag was set during this page and "no" otherwise. The
        // label is device model, service names and media extension joined by colons. The flag is
        // reset afterwards, but only when a service was bound.
        String successValue = "no";
        SharedPreferences cachePrefs = LanguageHelper.getPreferences(MyApplication.getAppContext());
        int isSuccess = cachePrefs.getInt("success", -1);

        String mediaFormat = "unknown";
        if (playService != null) {
            MediaItem media = playService.getCurrentMedia();
            if (media != null) mediaFormat = MediaUtils.getExtension(media.getPath());
            ConnectableDevice device = playService.getDevice();
            String deviceName = "unknown";
            if (device != null) deviceName = device.getConnectedServiceNames();
            if (isSuccess != -1) successValue = "yes";

            String deviceInfo = deviceName + ":" + mediaFormat;
            String productInfo = Build.MODEL + ":" + deviceInfo;
            CastAnalytics.sendEvent("Cast_success", successValue, productInfo);
            LanguageHelper.getPreferences(MyApplication.getAppContext()).edit().putInt("success", -1).apply();
        }
        if (handler != null) {
            // A null token removes every callback and message posted to this handler before the
            // runnable fields are cleared.
            handler.removeCallbacksAndMessages(null);
            bufferingCheckTask = null;
            hideDialogButtonTask = null;
            bufferingTimeoutTask = null;
            volumeToastTask = null;
            hideVolumeTask = null;
            showDialogTask = null;
        }
        if (playService != null && playbackListener != null) {
            // Unregisters from the service so later callbacks do not reach this destroyed page.
            playService.removeListener(playbackListener);
            playService.setFinishCallback(null);
            playbackListener = null;
            playServiceCallback = null;
        }
        if (progressBar != null) {
            progressBar.setOnSeekBarChangeListener(null);
        }
        if (wheelController != null) {
            wheelController.setOnWheelButtonClickListener(null);
            wheelListener = null;
        }
        if (queueDialog != null) {
            queueDialog.setListener(null);
            queueDialog = null;
        }
        bufferingTipsDialog = null;
        bufferingDialog = null;
        // Matches the registration in onCreate.
        QueueBusHolder.getBus().unregister(this);
    }

    @Override
    public void onProgress(long currentPosition) {
        // Position updates from the service. Roku is skipped because its bar stays at zero, but
        // updates are applied when no service is bound.
        if (playService == null || !playService.isRoku()) {
            updateTimeViews(currentPosition);
        }
    }

    private void updateTimeViews(long position) {
        // The position in milliseconds is narrowed to int to fit the bar's scale.
        progressBar.setProgress((int) position);
        timePlayedView.setText(AppUtils.formatDuration(position));
    }

    @Override
    public void onCompleted() {
    }


    private void scheduleBufferingCheck() {
        // Restarts the 15-second countdown rather than adding another one. For example, calls at 0
        // s and at 10 s make it fire at 25 s.
        handler.removeCallbacks(bufferingTimeoutTask);
        handler.postDelayed(bufferingTimeoutTask, 15000);
    }

    private void showBufferingDialog(final boolean isTimeout) {
        // Only one buffering question at a time, and none once the page is gone.
        if (bufferingDialog != null && bufferingDialog.isShowing() || !isContextAlive()) {
            return;
        }

        bufferingDialog = new AlertDialog.Builder(getActivity(), R.style.subtitle_chooser)
                .setMessage(R.string.buffering_tips)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (playService != null) {
                            // "Yes" tells the service the media is playing. In the timeout version
                            // it also bumps the rating counter when finish reports true and the
                            // user has not rated.
                            playService.markPlaying();
                        }
                        pendingBufferingResume = false;
                        dialog.dismiss();

                        if (isTimeout && CastAnalytics.finish("Timeout/Yes")) {
                            if (!Prefs.getBoolean("hasRated", false)) {
                                Prefs.putInt("RateCastCount", Prefs.getInt("RateCastCount", 0) + 1);
                            }
                        }
                        trackPlayback( getDeviceName() + "/yes",  getMediaSource(),  getMediaFormat());
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "No" closes the loading dialog and shows troubleshooting tips. In the
                        // timeout version it resets the rating counter to 0 for users who have not
                        // rated.
                        pendingBufferingResume = false;
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        showBufferingTipsDialog();

                        if (isTimeout && CastAnalytics.finish("Timeout/No")) {
                            if (!Prefs.getBoolean("hasRated", false)) {
                                // 重置评分计数
                                Prefs.putInt("RateCastCount", 0);
                            }
                        }
                        trackPlayback(getDeviceName() + "/no", getMediaSource(), getMediaFormat());
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (isTimeout) {
                            CastAnalytics.finish("Timeout/Cancel");
                        }
                        // Cancelling brings back the loading dialog only if the timeout had hidden
                        // it, then clears the flag so it is restored only once.
                        if (pendingBufferingResume) {
                            if (loadingDialog != null && !loadingDialog.isShowing()) {
                                loadingDialog.show();
                            }
                            pendingBufferingResume = false;
                        }
                    }
                })
                .show();
    }

    private void showBufferingTipsDialog() {
        // One tips dialog at a time, and none once the page is gone.
        if (bufferingTipsDialog != null && bufferingTipsDialog.isShowing() || !isContextAlive()) return;
        bufferingTipsDialog = new AlertDialog.Builder(getActivity(), R.style.subtitle_chooser)
                .setView(View.inflate(getActivity(), R.layout.buffering_long_tips, null))
                .setNegativeButton(R.string.help, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(getActivity(), WebActivity.class).putExtra("anchor", "play"));
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.feedback, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The feedback button passes the connected service names and media
                        // extension, each falling back to "unknown", into the restart-cast dialog.
                        String mediaFormat = playService.getCurrentMedia() != null ? MediaUtils.getExtension(playService.getCurrentMedia().getPath()) : "unknown";
                        DialogHelper.showRestartCastDialog(getActivity(), playService.getDevice() == null ? "unknown" : playService.getDevice().getConnectedServiceNames(), "playing_page", mediaFormat);

                    }
                }).show();
    }

    private void hideDialogOkButton() {
        // AlertDialog buttons exist only after show, so this is called right after the dialog is
        // shown. The OK button stays hidden for 10 s before hideDialogButtonTask shows it again.
        loadingDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
        handler.removeCallbacks(hideDialogButtonTask);
        handler.postDelayed(hideDialogButtonTask, 10000);
    }
}
