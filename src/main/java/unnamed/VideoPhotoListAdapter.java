/*
 * Shows video rows with a thumbnail, title, duration and resolution, and lets each row's overflow
 * button cast or queue its video. bindContent fills the row and tags the button with its position.
 * The shared menuClickListener reads that tag to fetch the item and opens a popup whose entries
 * all call castOrQueue. castOrQueue works through the shared PlayQueue and the controller's
 * CastLauncher.
 */
package unnamed;

import com.bumptech.glide.Glide;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.torsavia.cast.xcast.CastLauncher;
import com.torsavia.cast.xcast.R;

import java.io.File;

public class VideoPhotoListAdapter extends BaseItemAdapter
{
    private CastController controller;
    /**
     * One listener serves every row; the item comes from the position tag set in bindContent, and
     * an untagged view is ignored.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Object o = v.getTag();
            if (o != null)
            {
                final MediaItem item = (MediaItem) getItem((Integer)o);
                PopupMenu popup = new PopupMenu(v.getContext(), v);
                popup.inflate(R.menu.pop_up);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem)
                    {
                        // Every menu entry runs the same action; the chosen MenuItem is not
                        // examined.
                        castOrQueue(item);
                        return true;
                    }
                });
                popup.show();
            }
        }
    };

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return inflateViewHolder(parent, viewType);
    }

    public VideoPhotoListAdapter(CastController controller)
    {
        this.controller = controller;
    }

    @Override
    protected void bindContent(ItemViewHolder holder, int position)
    {
        MediaItem item = (MediaItem) getItem(position);
        // controller is cast to a support Fragment for Glide, so it must be one; the thumbnail
        // loads from the item's local file path, with a placeholder shown meanwhile.
        Glide.with((Fragment) controller).load(Uri.fromFile(new File(item.getPath())))
                .placeholder(R.drawable.place_holder).centerCrop().crossFade()
                .into(holder.findImageView(R.id.cover));
        holder.findTextView(com.rateus.lib.R.id.title).setText(item.getTitle());
        // Items must be VideoItem for the duration and size casts; the resolution reads like
        // 1280x720.
        holder.findTextView(R.id.duration).setText(AppUtils.formatDuration(((VideoItem)item).getDuration()));
        holder.findTextView(R.id.resolution).setText(((VideoItem)item).getWidth()+"x"+((VideoItem)item).getHeight());
        holder.findImageView(R.id.more).setTag(position);
        holder.findImageView(R.id.more).setOnClickListener(menuClickListener);
    }

    private void castOrQueue(MediaItem item)
    {
        // With an empty queue, the item is queued and played at once, opening the player first
        // unless already casting; with no launcher it is only queued. Otherwise it is appended and
        // a toast confirms it.
        if (PlayQueue.getInstance().isEmpty())
        {
            PlayQueue.getInstance().addItem(item);
            CastLauncher launcher = controller.getCastLauncher();
            if (launcher != null)
            {
                if (!launcher.isCasting())
                {
                    controller.openPlayer(false);
                }

                launcher.play(item, false);
            }
        }
        else
        {
            PlayQueue.getInstance().addItem(item);
            LogHelper.showToast(R.string.added_to_queue);
        }
    }

    public ItemViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.video_photo_list_item, parent, false));
    }
}
