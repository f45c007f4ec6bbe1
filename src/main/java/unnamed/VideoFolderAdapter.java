/*
 * Shows a summary row followed by one row per MediaFolder. getItem and getFolder shift every
 * position down by one into the stored list, and getItemCount adds the extra row. The summary row
 * shows the count given through setCount, and folder rows show their name and item count.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.torsavia.cast.xcast.MyApplication;
import com.torsavia.cast.xcast.R;

// Position 0 is the "recently added" entry; the folders follow it.
public class VideoFolderAdapter extends BaseItemAdapter {
    protected int count;

    @Override
    public Object getItem(int position) {
        return getFolder(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public MediaFolder getFolder(int position) {
        if (position == 0) {
            return null;
        }
        // Position 3 reads stored index 2; past the end of the list the base getItem returns null.
        return (MediaFolder) super.getItem(position - 1);
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    protected void bindContent(ItemViewHolder holder, int position) {
        if (position == 0) {
            holder.findTextView(R.id.name).setText(MyApplication.getAppContext().getString(R.string.recent_added));
            holder.findTextView(R.id.num).setText("" + this.count);
            return;
        }
        holder.findTextView(R.id.name).setText(getFolder(position).getName());
        holder.findTextView(R.id.num).setText("" + getFolder(position).getItems().size());
    }

    public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.video_folder_item, parent, false));
    }

    @Override
    public int getItemCount() {
        // No folders means no rows at all, not even the summary; three folders give four rows.
        if (getSize() == 0) {
            return 0;
        }
        return getSize() + 1;
    }
}
