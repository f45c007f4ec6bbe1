/*
 * Binds MediaItems into page tiles with a Glide-loaded cover and a state marker that appears only
 * on the entry matching the item PlaylistManager currently holds.
 */
package unnamed;

import com.bumptech.glide.Glide;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsavia.cast.xcast.R;

public class ImagePageAdapter extends BaseItemAdapter {
    private Context context;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ImagePageAdapter(Context context) {
        this.context = context;
    }

    @Override
    protected void bindContent(ItemViewHolder holder, int position) {
        MediaItem item = (MediaItem) getItem(position);
        // thumbnail(0.1f) first shows a version at a tenth of the requested size while the full
        // image loads.
        Glide.with(this.context).load(item.getPath()).thumbnail(0.1f).centerCrop().crossFade().into(holder.findImageView(R.id.cover));
        // Items are matched by path, not by identity, and with no current item every marker stays
        // invisible.
        holder.findImageView(R.id.state).setVisibility((PlaylistManager.getInstance().getCurrentItem() == null || !PlaylistManager.getInstance().getCurrentItem().getPath().equals(item.getPath())) ? View.INVISIBLE : View.VISIBLE);
    }

    public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.image_page_item, parent, false));
    }
}
