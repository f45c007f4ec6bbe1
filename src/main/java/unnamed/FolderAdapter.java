/*
 * Shows storage roots as folder rows. Internal storage gets the plain folder icon and the
 * localized internal label, and any other root gets the SD icon and its directory name.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.torsavia.cast.xcast.MyApplication;
import com.torsavia.cast.xcast.R;

import java.io.File;

public class FolderAdapter extends BaseItemAdapter {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    protected void bindContent(ItemViewHolder holder, int position) {
        File item = (File) getItem(position);
        holder.findImageView(com.rateus.lib.R.id.icon).setImageResource(MediaUtils.isInternalStorage(item) ? R.drawable.ic_folder : R.drawable.ic_folder_sd);
        holder.findTextView(com.rateus.lib.R.id.title).setText(MediaUtils.isInternalStorage(item) ? MyApplication.getAppContext().getString(R.string.internal_sd) : item.getName());
        // The count field is blanked so that a reused row shows no number.
        holder.findTextView(R.id.num).setText("");
    }

    public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_item, parent, false));
    }
}
