/*
 * Shows the play queue as rows with a title, a cover chosen by item type, a drag handle and a
 * clear button. A touch on a handle starts an ItemTouchHelper drag of that row's holder; the
 * helper must be set through setTouchHelper first. A click on the clear button removes the item
 * from PlaylistManager, or from the adapter's list and PlayQueue. It then refreshes the list and
 * the dialog's count.
 */
package unnamed;

import com.bumptech.glide.Glide;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.torsavia.cast.xcast.R;

import java.io.File;
import java.util.ArrayList;

public class QueueAdapter extends BaseItemAdapter implements View.OnTouchListener {
    private Context context;
    private ItemTouchHelper touchHelper;
    private PlayQueueDialog queueDialog;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public QueueAdapter(Context context, PlayQueueDialog queueDialog) {
        this.context = context;
        this.queueDialog = queueDialog;
    }

    public void setTouchHelper(ItemTouchHelper helper) {
        this.touchHelper = helper;
    }

    @Override
    protected void bindContent(ItemViewHolder holder, int index) {
        MediaItem item = (MediaItem) getItem(index);
        CheckedTextView ctv = (CheckedTextView) holder.findTextView(R.id.title);
        ctv.setText(item.getTitle());
        // Only the row whose index equals PlayQueue's current index is checked.
        ctv.setChecked(index == PlayQueue.getInstance().getIndex());
        // Type 1 loads album art from the item's position value, type 0 a local file and type 2
        // the path string as given; other types load nothing here.
        if (item.getType() == 1) {
            Glide.with(this.context).load(MediaUtils.getAlbumArtUri(item.getPosition())).crossFade().placeholder(R.drawable.place_holder).centerCrop().into(holder.findImageView(R.id.cover));
        } else if (item.getType() == 0) {
            Glide.with(this.context).load(Uri.fromFile(new File(item.getPath()))).placeholder(R.drawable.place_holder).crossFade().centerCrop().into(holder.findImageView(R.id.cover));
        } else if (item.getType() == 2) {
            Glide.with(this.context).load(item.getPath()).crossFade().placeholder(R.drawable.place_holder).centerCrop().into(holder.findImageView(R.id.cover));
        }

        // The drag handle carries its holder so a touch can start the drag.
        holder.findViewById(R.id.drag).setTag(holder);
        holder.findViewById(R.id.drag).setOnTouchListener(this);
        // The clear button carries its index so onClick can find the item. Registering the adapter
        // here means its onClick override receives these clicks as well as the row clicks set up
        // by bindItem.
        holder.findViewById(R.id.clear).setTag(index);
        holder.findViewById(R.id.clear).setOnClickListener(this);
    }

    public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.queue_item, parent, false));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Object tag = v.getTag();
        if (tag == null) {
            return false;
        }
        // Without a helper the touch is still consumed, but no drag starts.
        if (touchHelper != null) {
            touchHelper.startDrag((ItemViewHolder) tag);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.clear) {
            Object tag = v.getTag();
            if (tag != null) {
                MediaItem item = (MediaItem) getItem((Integer) tag);
                if (item != null) {
                    // Type 2 items are removed only from PlaylistManager; all others leave both
                    // the shown list and PlayQueue.
                    if (item.getType() == 2) {
                        PlaylistManager.getInstance().removeItem(item);
                    } else {
                        ArrayList<MediaItem> list = getItems();
                        if (list != null) {
                            list.remove(item);
                        }
                        PlayQueue.getInstance().removeItem(item);
                    }
                    notifyDataSetChanged();
                    // The dialog's count is refreshed only when a dialog was given.
                    if (this.queueDialog!=null){
                        queueDialog.updateCount();
                    }
                }
            }
        } else {
            // Other views, such as the row views tagged by bindItem, go to the base handler and on
            // to the item click listener.
            super.onClick(v);
        }
    }
}
