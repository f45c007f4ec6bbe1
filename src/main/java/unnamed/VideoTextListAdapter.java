/*
 * Shows video rows as text only (title, duration and resolution), and lets each row's overflow
 * button cast or queue its video. bindContent tags the button with the row position. The shared
 * listener uses that tag to fetch the item and opens a popup whose entries all call castOrQueue,
 * which works through the shared PlayQueue and the controller's CastLauncher.
 */
package unnamed;

import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.torsavia.cast.xcast.CastLauncher;
import com.torsavia.cast.xcast.R;

public class VideoTextListAdapter extends BaseItemAdapter
{
    private CastController controller;

    /**
     * A single listener for all rows; the position tag picks the item, and a view without a tag is
     * ignored.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Object o = v.getTag();
            if (o != null)
            {
                final MediaItem item = (MediaItem) getItem((Integer) o);
                PopupMenu popup = new PopupMenu(v.getContext(), v);
                popup.inflate(R.menu.pop_up);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem)
                    {
                        // Any menu entry leads here, whatever was chosen.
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

    public VideoTextListAdapter(CastController controller)
    {
        this.controller = controller;
    }

    @Override
    protected void bindContent(ItemViewHolder holder, int position)
    {
        MediaItem item = (MediaItem) getItem(position);
        holder.findTextView(com.rateus.lib.R.id.title).setText(item.getTitle());
        // Items must be VideoItem or these casts fail; the resolution is shown as width "x"
        // height.
        holder.findTextView(R.id.duration).setText(AppUtils.formatDuration(((VideoItem)item).getDuration()));
        holder.findTextView(R.id.resolution).setText(((VideoItem) item).getWidth() + "x" + ((VideoItem) item).getHeight());
        holder.findImageView(R.id.more).setTag(position);
        holder.findImageView(R.id.more).setOnClickListener(menuClickListener);
    }

    private void castOrQueue(MediaItem item)
    {
        // The first item into an empty queue starts playback, opening the player first if nothing
        // is casting; with no launcher it stays queued only. Later items are appended with a
        // toast.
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
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.video_text_list_item, parent, false));
    }
}
