/*
 * Lists the entries of one directory and picks an icon for each entry: folders first, then video,
 * audio and image files judged by path, and no icon for anything else. Folders also show how many
 * entries they contain, and the sdCard flag picks which folder icon is used.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsavia.cast.xcast.R;

import java.io.File;

public class FolderExplorerAdapter extends BaseItemAdapter{
    /**
     * Set through setSdCard; it affects only folder icons, and changing it does not refresh rows
     * already shown.
     */
    private boolean sdCard;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void setSdCard(boolean sdCard) {
        this.sdCard = sdCard;
    }

    @Override
    protected void bindContent(ItemViewHolder holder, int position) {
        File file = (File) getItem(position);
        if (file.isDirectory()) {
            holder.findImageView(com.rateus.lib.R.id.icon).setImageResource(sdCard ? R.drawable.ic_folder_sd : R.drawable.ic_folder);
            holder.findTextView(R.id.count).setVisibility(View.VISIBLE);
            File[] files = file.listFiles();
            // listFiles gives null when the folder cannot be listed, and that case is labelled
            // Empty folder; a readable but empty folder shows 0 item instead.
            if (files == null) {
                holder.findTextView(R.id.count).setText("Empty folder");
            } else {
                int num = files.length;
                // Counts of 0 or 1 take the singular, so 1 gives 1 item and 4 gives 4 items.
                holder.findTextView(R.id.count).setText(num + (num <= 1 ? " item" : " items"));
            }
        } else if (MediaUtils.isVideo(file.getAbsolutePath())) {
            holder.findImageView(com.rateus.lib.R.id.icon).setImageResource(R.drawable.ic_video);
            // Every branch for a non-folder hides the count, since a reused row may still hold a
            // folder's count.
            holder.findTextView(R.id.count).setVisibility(View.GONE);
        } else if (MediaUtils.isAudio(file.getAbsolutePath())) {
            holder.findImageView(com.rateus.lib.R.id.icon).setImageResource(R.drawable.ic_audio);
            holder.findTextView(R.id.count).setVisibility(View.GONE);
        } else if (MediaUtils.isImage(file.getAbsolutePath())) {
            holder.findImageView(com.rateus.lib.R.id.icon).setImageResource(R.drawable.ic_image);
            holder.findTextView(R.id.count).setVisibility(View.GONE);
        } else {
            holder.findImageView(com.rateus.lib.R.id.icon).setImageDrawable(null);
            holder.findTextView(R.id.count).setVisibility(View.GONE);
        }
        holder.findTextView(R.id.name).setText(file.getName());
    }

    public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_explorer_item, parent, false);
        return new ItemViewHolder(view);
    }
}
