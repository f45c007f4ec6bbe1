/*
 * Shows a popup listing the media found on the current page, read live from the shared
 * PlaylistHolder, and reports the item the user taps. Subclasses supply the popup and the color
 * scheme through createDialog and getColorScheme. show builds the views once, and later calls
 * while it is up only refresh the page and the selected URL. While shown, the sheet observes the
 * playlist and redraws on each change; an empty playlist shows a loading page that becomes a
 * refresh page after ten seconds unless media arrives first. A stable mode switch is saved in
 * shared preferences, and media types listed for the connected device type are highlighted.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsavia.cast.xcast.MyApplication;
import com.torsavia.cast.xcast.R;
import com.torsavia.cast.xcast.service.PlayService;
import com.torsavia.cast.xcast.view.MyLinearLayoutManager;
import com.torsavia.cast.xcast.view.Popup;
import com.torsavia.cast.xcast.view.ThemeColors;

import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class VideoSelectSheet
		implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, Popup.OnDismissListener,
		Observer {
	protected Context context;

	private Popup bottomSheet;
	private PlayService.PlayBinder playService;
	private VideoListAdapter adapter;
	private RecyclerView recyclerView;
	private View stableModeDescription;

	private SwitchCompat stableModeSwitch;

	/**
	 * Captures the first width-by-height size or number-plus-p label that has three or four
	 * digits. For example, "HD 1280x720" gives 1280x720 and "video 720p" gives 720p.
	 */
	private Pattern resolutionPattern = Pattern.compile(".*?(\\d{3,4}x\\d{3,4}|\\d{3,4}p).*");
	
	/**
	 * Mime fragments matched by substring. While a DLNA device is connected, items whose type
	 * contains any of them get the highlight color.
	 */
	private static Vector<String> dlnaMimeTypes = new Vector<String>();

	/**
	 * Fragments checked the same way while the play service reports a Chromecast connection.
	 */
	private static Vector<String> chromecastMimeTypes = new Vector<String>();

	/**
	 * Only these p-style labels are shown, so a label like 1000p is hidden, while width-by-height
	 * sizes are always shown.
	 */
	private static HashSet<String> knownResolutions = new HashSet<>();


	static {
		dlnaMimeTypes.add("3gp");
		dlnaMimeTypes.add("webm");
		dlnaMimeTypes.add("application/vnd.apple.mpegurl");

		chromecastMimeTypes.add("3gp");
		chromecastMimeTypes.add("webm");

		knownResolutions.add("2160p");
		knownResolutions.add("1080p");
		knownResolutions.add("720p");
		knownResolutions.add("540p");
		knownResolutions.add("480p");
		knownResolutions.add("360p");
		knownResolutions.add("240p");
		knownResolutions.add("144p");
	}

	public interface ShowListener {
		public void onShow(VideoSelectSheet sheet);
	}

	public interface DismissListener {
		public void onDismiss(VideoSelectSheet sheet);

	}

	@Override
	public void onDismiss(Popup dialog) {
		if (dismissListener != null) {
			dismissListener.onDismiss(this);
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		PlaylistHolder.getInstance().deleteObserver(this);
	}

	private DismissListener dismissListener;

	public interface ItemSelectListener {
		public void onItemSelected(VideoSelectSheet sheet, WebVideoInfo item, int index);
	}

	public void setDismissListener(DismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	@Override
	public void onClick(View v) {
		// The FAQ icon toggles the stable mode description between shown and gone. Nothing happens
		// before show has built it.
		if (stableModeDescription != null) {
			stableModeDescription.setVisibility(stableModeDescription.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean on) {
		CastAnalytics.sendClick("web_select_resolution", "stable_mode/" + (on ? "on" : "off"));
		SharedPreferences pref = LanguageHelper.getPreferences(MyApplication.getAppContext());
		pref.edit().putBoolean("remember_route", on).apply();
	}

	@Override
	public void update(Observable o, Object arg) {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void setShowListener(ShowListener showListener) {
		this.showListener = showListener;
	}

	private ShowListener showListener;
	private ItemSelectListener itemSelectListener;

	public void setItemSelectListener(ItemSelectListener listener) {
		this.itemSelectListener = listener;
	}

	public VideoSelectSheet(Context context, PlayService.PlayBinder service) {
		this.context = context;
		this.playService = service;
	}

	public void show(String selectedUrl) {
		// Added on every call; java.util.Observable keeps one entry per observer, and dismiss or
		// onDismiss removes it. Views are built only when no popup is showing and the context is
		// an Activity that is neither finishing nor destroyed. With a popup already up, only the
		// content page and the selected row are refreshed.
		PlaylistHolder.getInstance().addObserver(this);
		if (bottomSheet == null || !bottomSheet.isShowing()) {
			if (context != null && context instanceof Activity
					&& !((Activity) context).isFinishing()
					&& !((Activity) context).isDestroyed()) {

				// The loading, list and refresh pages are inflated here, and updateContentView
				// swaps them into contentContainer.
				View content = View.inflate(context, R.layout.web_video_bottom_sheet, null);
				content.setBackgroundColor(getColorScheme().getBackgroundColor());
				bottomSheet = createDialog();
				bottomSheet.setContentView(content);

				contentContainer = (FrameLayout) content.findViewById(R.id.content_page);
				listPage = View.inflate(context, R.layout.web_video_select_recycler_page, null);
				recyclerView = (RecyclerView) listPage.findViewById(R.id.recyclerView);
				recyclerView.setLayoutManager(new MyLinearLayoutManager(
						context, LinearLayoutManager.VERTICAL, false));

				adapter = new VideoListAdapter(selectedUrl);
				recyclerView.setAdapter(adapter);

				listPage.findViewById(R.id.divider).setBackgroundColor(getColorScheme().getDividerColor());
				((TextView) content.findViewById(R.id.dialog_title)).setTextColor(getColorScheme().getTitleTextColor());
				((TextView) content.findViewById(R.id.stable_text)).setTextColor(getColorScheme().getSecondaryTextColor());
				((ImageView) content.findViewById(R.id.faq)).setImageResource(getColorScheme().getFaqIcon());

				loadingPage = View.inflate(context, R.layout.web_video_select_loading_page, null);
				refreshPage = View.inflate(context, R.layout.web_video_select_refresh_page, null);

				View faqButton = content.findViewById(R.id.faq);
				faqButton.setOnClickListener(this);

				stableModeDescription = content.findViewById(R.id.exp);
				((TextView) stableModeDescription).setTextColor(getColorScheme().getPrimaryTextColor());

				stableModeSwitch = (SwitchCompat) content.findViewById(R.id.switch_button);
				stableModeSwitch.setChecked(
						LanguageHelper.getPreferences(MyApplication.getAppContext())
								.getBoolean("remember_route", true));
				stableModeSwitch.setOnCheckedChangeListener(this);

				// The dismiss listener is attached after showing. Then the content page matching
				// the playlist is chosen and showListener is told.
				bottomSheet.show();
				bottomSheet.setOnDismissListener(this);
				updateContentView();
				if (showListener != null) {
					showListener.onShow(VideoSelectSheet.this);
				}
			}
		} else {
			updateContentView();
			if (adapter != null) {
				adapter.selectedUrl = selectedUrl;
				// Cached row views are dropped and all rows rebound, so the new selectedUrl
				// decides which row gets the selected background.
				recyclerView.getRecycledViewPool().clear();
				adapter.notifyDataSetChanged();
			}
		}
	}

	public boolean isShowing() {
		return bottomSheet != null && bottomSheet.isShowing();
	}
	
	public void refresh() {
		updateContentView();
		if (adapter != null) {
			if (recyclerView != null) {
				recyclerView.getRecycledViewPool().clear();
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The observer is removed directly here as well, so this also works when no popup was ever
	 * built.
	 */
	public void dismiss() {
		if(bottomSheet != null) {
			bottomSheet.dismiss();
		}
		PlaylistHolder.getInstance().deleteObserver(this);
	}
	
	/**
	 * True when the item's mime type contains any DLNA fragment; for example, video/webm matches
	 * webm. A null mime type gives false.
	 */
	private boolean isDlnaMime(WebVideoInfo mediaInfo) {
		boolean ret = false;
		String mimeType = mediaInfo.getMimeType();
		if (mimeType != null) {
			for (String type : dlnaMimeTypes) {
				if(mimeType.contains(type)){
					ret = true;
					break;
				}	
			}
		}
		return ret;
	}
	
	private boolean isChromecastMime(WebVideoInfo mediaInfo) {
		boolean ret = false;
		String mimeType = mediaInfo.getMimeType();
		if (mimeType != null) {
			for (String type : chromecastMimeTypes) {
				if(mimeType.contains(type)){
					ret = true;
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * False when no play service binder was given.
	 */
	private boolean isDlnaConnected() {
		boolean ret = false;
		if (playService != null && playService.isDlna()) {
			ret = true;
		}
		return ret;
	}
	
	private boolean isChromecastConnected() {
		boolean ret = false;
		if (playService != null && playService.isChromecast()) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Returns the group captured by resolutionPattern, or null for null input or no match. For
	 * example, "Movie 1080p" gives 1080p.
	 */
	private String extractResolution(String inputString) {
		if (inputString != null) {
			Matcher matcher = resolutionPattern.matcher(inputString);
			if (matcher.find() && matcher.groupCount() > 0) {
				return matcher.group(1);
			}
		}
		return null;
	}

	private boolean isKnownResolution(String input) {
		return input != null && knownResolutions.contains(input);
	}

	/**
	 * Rows are read by position straight from PlaylistHolder, so the adapter keeps no copy of the
	 * list. selectedUrl marks the current row and can be replaced by show.
	 */
	private class VideoListAdapter extends RecyclerView.Adapter implements View.OnClickListener {
		private String selectedUrl;

		public VideoListAdapter(String selectedUrl) {
			this.selectedUrl = selectedUrl;
		}
		
		public ItemViewHolder createItemView(ViewGroup parent, int viewType) {
			return new ItemViewHolder(
					LayoutInflater.from(parent.getContext()).inflate(R.layout.web_video_item, parent, false));
		}

		public void bindItem(ItemViewHolder viewHolder, int position) {
			final WebVideoInfo mediaInfo = PlaylistHolder.getInstance().get(position);
			if (mediaInfo != null) {
				// A row counts as selected when selectedUrl equals its URL or contains the media
				// id MediaUtils gives for it.
				if (selectedUrl != null
						&& (selectedUrl.equals(mediaInfo.getUrl())
						|| selectedUrl.contains(MediaUtils.getMediaId(mediaInfo)))) {

					viewHolder.getItemView().setBackgroundColor(getColorScheme().getSelectedItemColor());
				} else {
					viewHolder.getItemView().setBackgroundColor(Color.TRANSPARENT);
				}

                // Title
				viewHolder.findTextView(com.rateus.lib.R.id.title).setTextColor(getColorScheme().getPrimaryTextColor());
				// Adding an empty string turns a null title into the text null instead of failing.
				viewHolder.findTextView(com.rateus.lib.R.id.title).setText(mediaInfo.getTitle() + "");
				String mimeType = mediaInfo.getMimeType();
				
				// Audio types get the audio icon. The label is the part after the last slash, so
				// video/mp4 shows mp4, while application/vnd.apple.mpegurl shows m3u8; video rows
				// with no mime type show an empty label.
				if (mimeType != null && mimeType.contains("audio")) {
					viewHolder.findImageView(R.id.cover)
							.setImageResource(getColorScheme().getAudioIcon());
					viewHolder.findTextView(R.id.mime_type).setText(
							mimeType.equals("application/vnd.apple.mpegurl") ? "m3u8" :
									mimeType.substring(mimeType.lastIndexOf('/') + 1));

				} else {
					viewHolder.findImageView(R.id.cover)
							.setImageResource(getColorScheme().getVideoIcon());
					viewHolder.findTextView(R.id.mime_type).setText(
							mimeType == null ? ""
									: mimeType.equals("application/vnd.apple.mpegurl") ? "m3u8" :
									mimeType.substring(mimeType.lastIndexOf('/') + 1));
				}

				// The label takes a fixed accent color when the connected device type lists this
				// mime type; otherwise it uses the scheme's color.
				if ((isDlnaConnected() && isDlnaMime(mediaInfo))
						|| (isChromecastConnected() && isChromecastMime(mediaInfo))) {
					viewHolder.findTextView(R.id.mime_type).setTextColor(Color.parseColor("#e8430a"));
				} else {
					viewHolder.findTextView(R.id.mime_type).setTextColor(getColorScheme().getMimeTypeTextColor());
				}

				viewHolder.findTextView(R.id.resolution).setTextColor(getColorScheme().getResolutionTextColor());
				viewHolder.findTextView(R.id.resolution)
						.setBackgroundResource(getColorScheme().getResolutionBackground());
				// A p-style label shows only if it is in knownResolutions, so 720p shows but 1000p
				// is hidden. A size such as 1920x1080 always shows, and no match hides the badge.
				if (mediaInfo.getResolution() != null
						&& extractResolution(mediaInfo.getResolution()) != null) {
					String res = extractResolution(mediaInfo.getResolution());
					if (res.endsWith("p")) {
						if (isKnownResolution(res)) {
							viewHolder.findTextView(R.id.resolution).setVisibility(View.VISIBLE);
							viewHolder.findTextView(R.id.resolution).setText(res);
						} else {
							viewHolder.findTextView(R.id.resolution).setVisibility(View.GONE);
						}
					} else {
						viewHolder.findTextView(R.id.resolution).setVisibility(View.VISIBLE);
						viewHolder.findTextView(R.id.resolution).setText(res);
					}
				} else {
					viewHolder.findTextView(R.id.resolution).setVisibility(View.GONE);
				}

				// The row's item is kept as its tag, so onClick can report it without tracking
				// positions.
				viewHolder.getItemView().setTag(mediaInfo);
				viewHolder.getItemView().setOnClickListener(this);
			}
		}

		@Override
		public void onClick(View v) {
			// The index is looked up again in the playlist at click time, not taken from the bound
			// position.
			Object tag = v.getTag();
			if (tag != null && tag instanceof WebVideoInfo) {
				if (itemSelectListener != null) {
					itemSelectListener.onItemSelected(VideoSelectSheet.this, (WebVideoInfo) tag,
							PlaylistHolder.getInstance().indexOf((WebVideoInfo) tag));
				}
			}
		}

		@Override
		public int getItemCount() {
			return PlaylistHolder.getInstance().size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			return createItemView(viewGroup, i);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
			bindItem((ItemViewHolder) viewHolder, i);
		}
	}

	private FrameLayout contentContainer;
	private View loadingPage;
	private View listPage;
	private View refreshPage;
	/**
	 * Main-thread handler for the refresh-page timer. It is replaced on each empty-playlist
	 * update, and its callbacks are cleared on dismiss.
	 */
	Handler handler;

	/**
	 * Called on each fresh show to build a new popup.
	 */
	protected abstract Popup createDialog();

	protected abstract ThemeColors getColorScheme();

	/**
	 * Chooses which page fills the container. With an empty playlist it shows the loading page,
	 * cancels any old timer and starts a new 10000 ms (10 s) timer that swaps in the refresh page.
	 * With items it cancels the timer and puts in the list page, skipping the swap when the list
	 * page is already the first child.
	 */
	private void updateContentView() {
		if (contentContainer != null) {
			if (PlaylistHolder.getInstance().isEmpty()) {
				contentContainer.removeAllViews();
				contentContainer.addView(loadingPage);
				if (handler != null) {
					handler.removeCallbacksAndMessages(null);
				}
				handler = new Handler(Looper.getMainLooper());
				// Switch to the refresh page if nothing was found in time
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						handler.removeCallbacksAndMessages(null);
						contentContainer.removeAllViews();
						contentContainer.addView(refreshPage);
					}
				}, 10000);
			} else {
				if (handler != null) {
					handler.removeCallbacksAndMessages(null);
				}
				if (contentContainer.getChildCount() <= 0
						|| contentContainer.getChildAt(0) != listPage) {
					contentContainer.removeAllViews();
					contentContainer.addView(listPage);
				}
			}
		}
	}

}
