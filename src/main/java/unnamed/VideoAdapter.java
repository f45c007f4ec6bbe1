/*
 * Lists local videos with a cover, title, duration and a more button. One shared listener serves
 * every more button. It reads the row position from the button's tag, opens a popup and, whichever
 * entry is picked, hands the item to addToQueue. addToQueue queues the item and may start casting
 * through the host.
 */
package unnamed;

import com.bumptech.glide.Glide;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.torsavia.cast.xcast.CastLauncher;
import com.torsavia.cast.xcast.R;

import java.io.File;

public class VideoAdapter extends BaseItemAdapter {
    /**
     * The host must also be a Fragment, since binding casts it for Glide's lifecycle.
     */
    private CastController host;
    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null) {
                // The position was stored on the button during bind, so the popup acts on the item
                // shown there at that time.
                final MediaItem item = (MediaItem) VideoAdapter.this.getItem((Integer) tag);
                PopupMenu menu = new PopupMenu(v.getContext(), v);
                menu.inflate(R.menu.pop_up);
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    // Every menu entry leads to addToQueue; the chosen id is not checked.
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        VideoAdapter.this.addToQueue(item);
                        return true;
                    }
                });
                menu.show();
            }
        }
    };

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public VideoAdapter(CastController host) {
        this.host = host;
    }

    @Override
    protected void bindContent(ItemViewHolder holder, int position) {
        MediaItem item = (MediaItem) getItem(position);
        // The cover is loaded from the item's path as a file URI, with a placeholder, cross-fade
        // and center crop.
        Glide.with((Fragment) host).load(Uri.fromFile(new File(item.getPath()))).placeholder(R.drawable.place_holder).crossFade().centerCrop().into(holder.findImageView(R.id.cover));

        holder.findTextView(R.id.title).setText(item.getTitle());
        // Items must be VideoItems for this duration cast to succeed.
        holder.findTextView(R.id.duration).setText(AppUtils.formatDuration(((VideoItem) item).getDuration()));
        holder.findImageView(R.id.more).setTag(position);
        holder.findImageView(R.id.more).setOnClickListener(moreClickListener);
    }

    private void addToQueue(MediaItem item) {
        // With an empty queue the item is also played. When nothing is casting the host first
        // opens the player side. Without a launcher the item stays queued but does not play.
        if (PlayQueue.getInstance().isEmpty()) {
            PlayQueue.getInstance().addItem(item);
            CastLauncher launcher = host.getCastLauncher();
            if (launcher != null) {
                if (!launcher.isCasting()) {
                    this.host.openPlayer(false);
                }
                launcher.play(item, false);
            }
        } else {
            // When items are already queued, the new one is only appended and a toast reports it.
            PlayQueue.getInstance().addItem(item);
            LogHelper.showToast(R.string.added_to_queue);
        }

    }

    public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.video_frag_item, null);
        return new ItemViewHolder(view);
    }
}
