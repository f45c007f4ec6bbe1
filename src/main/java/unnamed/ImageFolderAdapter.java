/*
 * Shows image folders. Row 0 is a summary entry labelled with the recent-added string, showing the
 * count set through setCount and a cover loaded from coverPath. Every later row shows one folder
 * through the inherited position mapping. Folder rows take their label from the folder name, their
 * count from the size of its item list and their thumbnail from the path of its first item.
 */
package unnamed;

import com.bumptech.glide.Glide;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.torsavia.cast.xcast.R;

import java.io.File;

public class ImageFolderAdapter extends VideoFolderAdapter {
    public String coverPath;
    private Context context;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ImageFolderAdapter(Context context) {
        this.context = context;
    }

    @Override
    protected void bindContent(ItemViewHolder holder, int position) {
        if (position == 0) {
            holder.findTextView(R.id.name).setText(this.context.getResources().getString(R.string.recent_added));
            holder.findTextView(R.id.num).setText(this.context.getResources().getString(R.string._photos, this.count));
            // Without a cover path the icon is cleared, so a recycled holder does not keep showing
            // an older image.
            if (this.coverPath == null) {
                holder.findImageView(R.id.icon).setImageBitmap(null);
            } else {
                Glide.with(this.context).load(this.coverPath).placeholder(R.drawable.place_holder).into(holder.findImageView(R.id.icon));
            }
        } else {
            // getFolder subtracts one, so position 3 shows the folder stored at index 2.
            holder.findTextView(R.id.name).setText(getFolder(position).getName());
            holder.findTextView(R.id.num).setText(this.context.getResources().getString(R.string._photos, getFolder(position).getItems().size()));
            Glide.with(this.context).load(Uri.fromFile(new File(((MediaItem) getFolder(position).getItems().get(0)).getPath()))).into(holder.findImageView(R.id.icon));
        }
    }

    @Override
    public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.image_folder_item, parent, false));
    }
}
