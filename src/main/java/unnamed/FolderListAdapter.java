/*
 * Shows media folders between a recently-added header and a footer, for audio or video as chosen
 * by mediaType. setTotalCount reads the last stored count from preferences, and the header shows
 * how many items are new since then. The header is at position 0, the folders start at position 1,
 * and the footer is last.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsavia.cast.xcast.MyApplication;
import com.torsavia.cast.xcast.R;

public class FolderListAdapter extends BaseItemAdapter {

    /**
     * 1 selects the audio preference key and any other value selects the video key; it must be set
     * before setTotalCount, which reads that key.
     */
    private int mediaType;

    protected int totalCount;

    private int newCount;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
        // The stored value defaults to totalCount, so when nothing is stored no new items are
        // reported.
        this.newCount = Prefs.getInt(mediaType == 1 ? "key_audio_new" : "key_video_new", totalCount);
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getMediaType() {
        return mediaType;
    }


    @Override
    protected void bindContent(ItemViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 0: // header
                holder.findTextView(com.rateus.lib.R.id.title).setText(MyApplication.getAppContext().getString(R.string.recent_added));
                holder.findTextView(R.id.num).setText(totalCount + "");
                // A total of 12 with a stored 9 shows the added text with 3; when the total is at
                // most the stored count, the label is empty.
                holder.findTextView(R.id.new_add).setText(totalCount <= newCount ? ""  : MyApplication.getAppContext().getString(R.string.added, (totalCount - newCount)));
                break;
            case 1:
                // The index is shifted by one to skip the header row.
                MediaFolder item = (MediaFolder) getItem(position - 1);
                holder.findTextView(com.rateus.lib.R.id.title).setText(item.getName());
                holder.findTextView(R.id.num).setText(item.getItems().size() + "");
                break;
        }
    }

    /**
     * Type 2, the footer, is inflated here, but bindContent has no case for it, so it is shown as
     * laid out.
     */
    public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_header, parent, false);
                break;
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_item, parent, false);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_footer, parent, false);
                break;
        }
        return new ItemViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 folders the count is 5: position 0 is the header, positions 1 to 3 are folders,
        // and position 4 is the footer.
        return position == 0 ? 0 : (position == getItemCount() - 1 ? 2 : 1);
    }

    @Override
    public int getItemCount() {
        // No folders means no header and no footer either.
        return getSize() == 0 ? 0 : getSize() + 2;
    }
}
