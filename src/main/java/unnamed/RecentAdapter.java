/*
 * Shows recent videos as one flat list that mixes Long date headers with RecentItem rows. It is
 * backed by a map, supplied through setGroups, from day start to that day's items. Header rows get
 * a today or yesterday prefix and a locale-formatted date. Video rows get a rounded cover, title,
 * duration, format, resolution, a local or web icon and a more button. The more menu either queues
 * the video, playing it at once when the queue was empty, or deletes it from the list, its day
 * group and the RecentDao store, dropping the header too when the group empties.
 */
package unnamed;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.torsavia.cast.xcast.AdManager;
import com.torsavia.cast.xcast.PremiumActivity;
import com.torsavia.cast.xcast.R;
import com.torsavia.cast.xcast.RecentVideoActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class RecentAdapter extends BaseItemAdapter {
    private RecentVideoActivity activity;
    private Locale locale;
    private Map<Long, ArrayList<RecentDao.RecentItem>> groups;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public RecentAdapter(RecentVideoActivity context) {
        this.activity = context;
        // The locale comes from the app's chosen language index and sets the date format of the
        // headers.
        this.locale = AppUtils.getLocale(context, LanguageHelper.getLanguageIndex(context));
    }

    public void setGroups(Map<Long, ArrayList<RecentDao.RecentItem>> groups) {
        this.groups = groups;
    }

    @Override
    protected void bindContent(final ItemViewHolder holder, int position) {
        Object o = getItem(position);
        if (o instanceof Long) {
            String dateText;

            boolean isToday = DeviceCheck.isSameDay(System.currentTimeMillis(), (long)o);
            if (isToday){
                dateText = this.activity.getString(R.string.today) + " - ";
            }else {
                // Subtracting 86,400,000 ms (24 × 3600 × 1000) moves now back by one day, so a
                // header from yesterday gets the yesterday prefix.
                boolean isYesterday = DeviceCheck.isSameDay(System.currentTimeMillis() - 24 * 3600 * 1000, (long)o);
                if (isYesterday){
                    dateText = this.activity.getString(R.string.yesterday) + " - ";
                }else {
                    dateText = "";
                }
            }
            String date = DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(new Date((long)o));
            holder.findTextView(R.id.time).setText(dateText + date);
        } else {
            final RecentDao.RecentItem item = (RecentDao.RecentItem) o;
            RoundCornerTransform roundCorners = new RoundCornerTransform(this.activity, DimenUtil.dpToPx(this.activity, 2.0f), 0);
            Glide.with(this.activity).load(item.path).transform(new BitmapTransformation[]{roundCorners}).placeholder(R.drawable.web_video_place_holder_recent).crossFade().into(holder.findImageView(R.id.cover));

            holder.findTextView(R.id.title).setText(item.title);
            String type = "";
            // The HLS playlist MIME is shown as m3u8. Any other MIME shows its subtype, so
            // video/mp4 gives mp4. A null MIME, or one without a slash, shows nothing.
            if ("application/vnd.apple.mpegurl".equals(item.mime)) {
                type = "m3u8";
            } else if (item.mime != null && item.mime.contains("/")) {
                type = item.mime.split("/")[1];
            }

            holder.findTextView(R.id.extra_info).setText(AppUtils.formatDuration(item.duration) + "   " + type + "  " + (item.resolution == null ? "" : item.resolution));
            // A path starting with a slash is treated as a local file; anything else, null
            // included, gets the web icon.
            holder.findImageView(R.id.hint_icon).setImageResource(item.path != null && item.path.startsWith("/") ? R.drawable.ic_icon_local : R.drawable.ic_icon_web_white);
            holder.findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    RecentAdapter.this.showMoreMenu(v, item);
                }
            });
        }
    }

    private void showMoreMenu(View v, final RecentDao.RecentItem recent) {
        // Entries older than today are only available to premium users.
        if (!AdManager.isPremium() && !DeviceCheck.isSameDay(System.currentTimeMillis(), recent.time)) {
            PremiumActivity.start(this.activity);
            return;
        }
        PopupMenu menu = new PopupMenu(this.activity, v);
        menu.getMenuInflater().inflate(R.menu.recent_video_more, menu.getMenu());
        menu.show();
        // Queueing is offered only for local paths, using the same test as the hint icon.
        MenuItem menuItem = menu.getMenu().findItem(R.id.add_to_queue);
        if (menuItem != null) {
            menuItem.setVisible(recent.path != null && recent.path.startsWith("/"));
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.add_to_queue) {
                    RecentAdapter.this.addToQueue(recent);
                } else if (item.getItemId() == R.id.delete) {
                    RecentAdapter.this.removeRecent(recent);
                }
                return true;
            }
        });
    }

    /**
     * The VideoItem copies the title, path, MIME, resolution and duration. With an empty queue it
     * is added and played at once through the activity's cast launcher; otherwise it is appended
     * and a toast confirms it.
     */
    private void addToQueue(RecentDao.RecentItem recent) {
        VideoItem item = new VideoItem();
        item.setTitle(recent.title);
        item.setPath(recent.path);
        item.setMime(recent.mime);
        item.setResolution(recent.resolution);
        item.setDuration(recent.duration);

        if (PlayQueue.getInstance().isEmpty()) {
            PlayQueue.getInstance().addItem(item);
            if (this.activity != null) {
                this.activity.getCastLauncher().play(item, false);
            }
        } else {
            PlayQueue.getInstance().addItem(item);
            LogHelper.showToast(R.string.added_to_queue);
        }
    }

    private void removeRecent(RecentDao.RecentItem recent) {
        ArrayList<Object> list = getItems();
        // The item leaves the flat list first, then its group, which is looked up under
        // DeviceCheck.getDayStart of the item's time.
        list.remove(recent);
        if (this.groups != null) {
            Long dayStart = DeviceCheck.getDayStart(recent.time);
            ArrayList<RecentDao.RecentItem> sameGroup = this.groups.get(dayStart);
            sameGroup.remove(recent);
            if (sameGroup.isEmpty()) {
                // Drop the now empty day group together with its date header.
                this.groups.remove(dayStart);
                // Only the first header equal to that day start is removed, so at most one date
                // row goes. The loop stops right after the removal because the list has changed.
                for (int index = 0; index < list.size(); index++) {
                    Object obj = list.get(index);
                    if ((obj instanceof Long) && ((Long) obj).longValue() == dayStart.longValue()) {
                        list.remove(obj);
                        break;
                    }
                }
            }
        }
        // The list is refreshed before the stored entry is deleted, and then the activity updates
        // its empty view.
        notifyDataSetChanged();
        new RecentDao().deleteRecent(recent);
        if (this.activity != null) {
            this.activity.updateEmptyView();
        }
    }

    public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
        // Type 1 uses the header layout and everything else the video row layout, matching
        // getItemViewType below.
        if (viewType == 1) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_time_item, parent, false));
        }
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_item, parent, false));
    }

    // Long entries are date headers (type 1), everything else a recent video (type 0).
    @Override
    public int getItemViewType(int position) {
        return getItem(position) instanceof Long ? 1 : 0;
    }
}
