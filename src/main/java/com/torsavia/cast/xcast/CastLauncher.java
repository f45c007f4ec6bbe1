/*
 * Routes a chosen media item either to an immediate cast on the connected device or to
 * ControlActivity for local controls, and parks it when casting is blocked. Web items enter
 * through play or castWeb, which choose a path by the remember_route preference and by whether the
 * service is DLNA. HLS playlists are then offered for conversion, converted, resolved through the
 * play service's server, or sent as their raw URL. Routes that reach the device end in castLocal
 * or openLocalControls, and both first pass canCast: no tun0 or ppp0 interface, an active Wi-Fi
 * network and a connected device, with the host told on failure. pendingMedia is the one slot that
 * every path shares for an item that could not be sent.
 */
package com.torsavia.cast.xcast;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.torsavia.cast.xcast.service.PlayService;
import com.torsavia.cast.xcast.service.ProxyServer;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;

import unnamed.Prefs;
import unnamed.CastAnalytics;
import unnamed.DialogHelper;
import unnamed.LanguageHelper;
import unnamed.WebVideoInfo;
import unnamed.MediaItem;
import unnamed.Playable;
import unnamed.MediaUtils;
import unnamed.ResultCallback;
import unnamed.VideoItem;

public class CastLauncher {
    /**
     * Read from the host once, in the constructor. When it is null, every routing and casting call
     * does nothing, while the pending-item accessors still work.
     */
    private PlayService.PlayBinder playService;
    private Activity activity;
    /**
     * Receives onCastUnavailable each time canCast fails.
     */
    private PlayServiceProvider host;
    private Playable pendingMedia; // 没有连接设备时暂存

    public CastLauncher(Activity activity, PlayServiceProvider host) {
        this.activity = activity;
        playService = host.getPlayService();
        this.host = host;
    }

    /**
     * For HLS media, chooses between converting the playlist (resolveM3uAndCast) and resolving it
     * through the server (castWebMediaWithPlaylist); every other type goes straight to
     * castWebMediaWithPlaylist, which sends it as it is. While ask_always is on (default true) a
     * dialog asks the user; otherwise convert_m3u (default false) decides. castNow is only passed
     * on to the chosen path.
     */
    private void promptAndPlayWebMedia(final WebVideoInfo media, final boolean castNow) {
        boolean askAlways = Prefs.getBoolean("ask_always", true);
        boolean convertM3u = Prefs.getBoolean("convert_m3u", false);
        if (media.getMimeType().equals("application/vnd.apple.mpegurl")) {
            if (askAlways) {
                DialogHelper.showConvertDialog(activity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CastAnalytics.sendClick("WebPage", "convertM3U/convert");
                        // With the always_do preference set, the choice is saved and ask_always is
                        // turned off, so later calls skip the dialog. Example: tapping convert
                        // while always_do is true stores convert_m3u=true, and the next HLS item
                        // is converted without asking.
                        if (Prefs.getBoolean("always_do", false)) {
                            Prefs.putBoolean("convert_m3u", true);
                            Prefs.putBoolean("ask_always", false);
                        }
                        dialog.dismiss();
                        resolveM3uAndCast(media, castNow);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CastAnalytics.sendClick("WebPage", "convertM3U/not_convert");
                        if (Prefs.getBoolean("always_do", false)) {
                            Prefs.putBoolean("convert_m3u", false);
                            Prefs.putBoolean("ask_always", false);
                        }
                        dialog.dismiss();
                        castWebMediaWithPlaylist(media, castNow);
                    }
                });
            } else {
                if (convertM3u) {
                    resolveM3uAndCast(media, castNow);
                } else {
                    castWebMediaWithPlaylist(media, castNow);
                }
            }
        } else {
            castWebMediaWithPlaylist(media, castNow);
        }
    }

    /**
     * Converts the playlist with MediaUtils.convertM3u8 behind an indeterminate progress dialog,
     * then builds a transport-stream VideoItem from the returned string. That string is a path,
     * optionally followed by a last segment that, when it reads true, makes the original page URL
     * be used instead.
     */
    private void resolveM3uAndCast(final WebVideoInfo media, final boolean castNow) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setIndeterminate(true);
        // The dialog is shown only while the activity can still host it.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            dialog.show();
        }
        MediaUtils.convertM3u8(
                MediaUtils.toMediaItem(media),
                new ResultCallback<String>() {
                    @Override
                    public void onResult(String name) {
                        // A result that arrives after the activity has started finishing, or has
                        // been destroyed, is dropped without casting; an empty result is dropped
                        // as well.
                        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            dialog.dismiss();
                            if (TextUtils.isEmpty(name)) {
                                return;
                            }
                            // Example: "/cache/v1/true" gives opIndex 9 and the suffix "true", so
                            // the page URL is cast; "/cache/v1/false" gives the path STREAM_MARKER
                            // + "/cache/v1"; "v1" has no slash and gives STREAM_MARKER + "v1".
                            boolean isSingle = false;
                            int opIndex = name.lastIndexOf("/");
                            // Boolean.parseBoolean is true only for "true", ignoring case. A
                            // result with no slash, or with only a leading slash, is treated as
                            // not single; with no slash the whole result is the path.
                            if (opIndex > 0) {
                                isSingle = Boolean.parseBoolean(name.substring(opIndex + 1, name.length()));
                            }
                            VideoItem video = new VideoItem();
                            if (isSingle) {
                                video.setPath(media.getUrl());
                            } else {
                                // Unlike in castWebMediaWithPlaylist, the resulting path carries
                                // the ProxyServer.STREAM_MARKER prefix, and the item is typed
                                // video/MP2T instead of HLS.
                                video.setPath(ProxyServer.STREAM_MARKER + (opIndex < 0 ? name : name.substring(0, opIndex)));
                            }
                            video.setTitle(media.getTitle());
                            video.setMime("video/MP2T");
                            // With video/MP2T, openLocalControls sends playing_type 0.
                            if (castNow) {
                                castLocal(video);
                            } else {
                                openLocalControls(video);
                            }
                        }
                    }
                });
    }

    /**
     * Uses the same prompt and the same saved choice as promptAndPlayWebMedia. Declining
     * conversion, or convert_m3u being false, leads here to castWebMediaDirect, which sends the
     * HLS URL untouched instead of resolving it through the server.
     */
    private void promptAndCastWebMedia(final WebVideoInfo media, final boolean castNow) {
        if (media.getMimeType().equals("application/vnd.apple.mpegurl")) {
            boolean askAlways = Prefs.getBoolean("ask_always", true);
            boolean convertM3u = Prefs.getBoolean("convert_m3u", false);
            if (askAlways) {
                DialogHelper.showConvertDialog(activity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CastAnalytics.sendClick("WebPage", "convertM3U/convert");
                        if (Prefs.getBoolean("always_do", false)) {
                            Prefs.putBoolean("convert_m3u", true);
                            Prefs.putBoolean("ask_always", false);
                        }
                        dialog.dismiss();
                        resolveM3uAndCast(media, castNow);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CastAnalytics.sendClick("WebPage", "convertM3U/not_convert");
                        if (Prefs.getBoolean("always_do", false)) {
                            Prefs.putBoolean("convert_m3u", false);
                            Prefs.putBoolean("ask_always", false);
                        }
                        dialog.dismiss();
                        castWebMediaDirect(media, castNow);
                    }
                });
            } else {
                if (convertM3u) {
                    resolveM3uAndCast(media, castNow);
                } else {
                    castWebMediaDirect(media, castNow);
                }
            }
        } else {
            castWebMediaDirect(media, castNow);
        }
    }

    /**
     * Non-HLS media are turned into a MediaItem and sent directly. HLS media are resolved by
     * MediaUtils.resolveM3u8 using the play service's server, and the result is parsed as in
     * resolveM3uAndCast, but the path gets no stream marker and the item stays typed as HLS. Every
     * caller has already checked that playService is not null, which the getServer call relies on.
     */
    private void castWebMediaWithPlaylist(final WebVideoInfo media, final boolean castNow) {
        if (!media.getMimeType().equals("application/vnd.apple.mpegurl")) {
            if (castNow) {
                castLocal(MediaUtils.toMediaItem(media));
            } else {
                openLocalControls(MediaUtils.toMediaItem(media));
            }
        } else {
            ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setIndeterminate(true);
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                dialog.show();
            }
            MediaUtils.resolveM3u8(
                    MediaUtils.toMediaItem(media),
                    playService.getServer(),
                    new ResultCallback<String>() {
                        @Override
                        public void onResult(String name) {
                            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                                dialog.dismiss();
                                if (TextUtils.isEmpty(name)) {
                                    return;
                                }
                                boolean isSingle = false;
                                int opIndex = name.lastIndexOf("/");
                                // Example: "/srv/list/false" casts "/srv/list", "/srv/list/true"
                                // casts the page's original URL, and a result without a slash is
                                // used whole.
                                if (opIndex > 0) {
                                    isSingle = Boolean.parseBoolean(name.substring(opIndex + 1, name.length()));
                                }
                                VideoItem video = new VideoItem();
                                if (isSingle) {
                                    video.setPath(media.getUrl());
                                } else {
                                    video.setPath(opIndex < 0 ? name : name.substring(0, opIndex));
                                }
                                video.setTitle(media.getTitle());
                                video.setMime("application/vnd.apple.mpegurl");
                                if (castNow) {
                                    castLocal(video);
                                } else {
                                    openLocalControls(video);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Sends media without any playlist processing. Non-HLS media go as a MediaItem; HLS media go
     * as a VideoItem whose path is the page URL unchanged and whose mime stays HLS. An HLS item is
     * dropped when the activity is finishing or destroyed, or when its URL is empty.
     */
    private void castWebMediaDirect(final WebVideoInfo media, final boolean castNow) {
        if (!media.getMimeType().equals("application/vnd.apple.mpegurl")) {
            if (castNow) {
                castLocal(MediaUtils.toMediaItem(media));
            } else {
                openLocalControls(MediaUtils.toMediaItem(media));
            }
        } else {
            ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setIndeterminate(true);
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                dialog.show();
            }
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                dialog.dismiss();
                if (TextUtils.isEmpty(media.getUrl())) {
                    return;
                }
                VideoItem video = new VideoItem();
                video.setPath(media.getUrl());
                video.setTitle(media.getTitle());
                video.setMime("application/vnd.apple.mpegurl");
                if (castNow) {
                    castLocal(video);
                } else {
                    openLocalControls(video);
                }
            }
        }
    }

    /**
     * WebVideoInfo is treated as web media and routed. Any other Playable must be a MediaItem,
     * otherwise the cast below throws. A null item is ignored.
     */
    public void play(final Playable item, final boolean castNow) {
        // castNow matters only for web items; any other item opens ControlActivity rather than
        // being cast at once.
        if (item != null) {
            if (item instanceof WebVideoInfo) {
                CastAnalytics.sendClick("playing_page", "web/" + ((WebVideoInfo) item).getUrl());
                routeWebMedia((WebVideoInfo) item, castNow);
            } else {
                CastAnalytics.sendClick("playing_page", "local");
                openLocalControls((MediaItem) item);
            }
        }
    }

    /**
     * Same device test as hasConnectedCastDevice, but without the network checks and without
     * notifying the host.
     */
    public boolean isCasting() {
        return playService != null && playService.getDevice() != null && playService.getDevice().isConnected();
    }

    /**
     * 按照当前设备处理视频连接
     */
    private void routeWebMedia(final WebVideoInfo media, final boolean castNow) {
        // A blocked cast parks the item in pendingMedia. The server-resolving paths are taken only
        // when remember_route (default true) is on and castNow is false; otherwise the direct
        // paths are taken, and in either pair a DLNA device gets the conversion prompt. Every
        // branch passes castNow=false onward, so these routes end in ControlActivity.
        if (playService != null) {
            if (!canCast()) { // VPN开启、wifi没连接或者设备没连接
                pendingMedia = media;
            } else {
                if (LanguageHelper.getPreferences(MyApplication.getAppContext()).getBoolean("remember_route", true) && !castNow) {
                    if (playService.isDlna()) {
                        promptAndPlayWebMedia(media, false);
                    } else {
                        castWebMediaWithPlaylist(media, false);
                    }
                } else {
                    if (playService.isDlna()) {
                        promptAndCastWebMedia(media, false);
                    } else {
                        castWebMediaDirect(media, false);
                    }
                }
            }
        }
    }

    /**
     * Sets the item as the service's current media, then starts ControlActivity. playing_type is 0
     * for a mime that contains "video" or equals HLS, 1 for "audio", 2 for "image", and is left
     * out for anything else; the checks run in that order.
     */
    private void openLocalControls(MediaItem item) {
        if (playService != null) {
            if (!canCast()) {
                pendingMedia = item;
            } else {
                playService.setCurrentMedia(item);
                Intent intent = new Intent(activity, ControlActivity.class);
                if (item.getMime().contains("video") || item.getMime().equals("application/vnd.apple.mpegurl")) {
                    intent.putExtra("playing_type", 0);
                } else if (item.getMime().contains("audio")) {
                    intent.putExtra("playing_type", 1);
                } else if (item.getMime().contains("image")) {
                    intent.putExtra("playing_type", 2);
                }
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Returns the item last parked while casting was unavailable, or the one last stored through
     * setCurrentMedia. Nothing in this class clears it.
     */
    public Playable getCurrentMedia() {
        return pendingMedia;
    }

    public void setCurrentMedia(Playable item) {
        pendingMedia = item;
    }

    /**
     * Sets the item on the service and starts it with loadSubtitleAndPlay. When canCast fails the
     * host is notified, but unlike openLocalControls the item is not parked.
     */
    public void castLocal(final MediaItem item) {
        if (playService != null && canCast()) {
            playService.setCurrentMedia(item);
            playService.loadSubtitleAndPlay();
        }
    }

    /**
     * castNow is true on every path. Non-HLS media skip the prompts. A null item is ignored; when
     * casting is not possible the item is parked in pendingMedia.
     */
    public void castWeb(final WebVideoInfo item) {
        if (playService != null && item != null && !canCast()) {
            pendingMedia = item;
        } else if (playService != null && item != null) {
            if (!"application/vnd.apple.mpegurl".equals(item.getMimeType())) {
                // 其他类型网页视频
                castLocal(MediaUtils.toMediaItem(item));
            } else {
                // m3u8类型视频
                if (LanguageHelper.getPreferences(MyApplication.getAppContext()).getBoolean("remember_route", true)) {
                    if (playService.isDlna()) {
                        promptAndPlayWebMedia(item, true);
                    } else {
                        castWebMediaWithPlaylist(item, true);
                    }
                } else {
                    if (playService.isDlna()) {
                        promptAndCastWebMedia(item, true);
                    } else {
                        castWebMediaDirect(item, true);
                    }
                }
            }
        }
    }

    /**
     * Checks the VPN first, then Wi-Fi, then the device, and stops at the first failure. Any
     * failure calls host.onCastUnavailable, so a caller that gets false has already triggered that
     * notice.
     */
    private boolean canCast() {
        if (isOnVpn() || !isOnWifi() || !hasConnectedCastDevice()) {
            if (host != null) {
                host.onCastUnavailable();
            }
            return false;
        }
        return true;
    }

    private boolean hasConnectedCastDevice() {
        return playService != null && playService.getDevice() != null && playService.getDevice().isConnected();
    }

    /**
     * True only when the active network is Wi-Fi and connected. No active network counts as not on
     * Wi-Fi, and so does a mobile-data network.
     */
    private boolean isOnWifi() {
        ConnectivityManager manager = (ConnectivityManager) MyApplication.getAppContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null
                && info.getType() == ConnectivityManager.TYPE_WIFI
                && info.isConnected();
    }

    /**
     * Scans only interfaces that are up and have at least one address, and reports a VPN on the
     * first one named tun0 or ppp0. Any error during the scan counts as no VPN.
     */
    private boolean isOnVpn() {
        try {
            boolean result = false;
            Enumeration<NetworkInterface> niList = NetworkInterface.getNetworkInterfaces();
            if (niList != null) {
                for (NetworkInterface intf : Collections.list(niList)) {
                    if (!intf.isUp() || intf.getInterfaceAddresses().size() == 0) {
                        continue;
                    }
                    if ("tun0".equals(intf.getName()) || "ppp0".equals(intf.getName())) {
                        result = true;
                        break;
                    }
                }
            }
            return result;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }
}
