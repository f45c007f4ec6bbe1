/*
 * Binds each MediaItem to a tile whose cover image Glide loads from the item's file path, with a
 * placeholder, cross-fade and center crop.
 */
package unnamed;

import com.bumptech.glide.Glide;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.torsavia.cast.xcast.R;

import java.io.File;

public class ImageFragAdapter extends BaseItemAdapter {
    private Context context;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ImageFragAdapter(Context context) {
        this.context = context;
    }

    @Override
    protected void bindContent(ItemViewHolder holder, int index) {
        // The raw adapter returns Object, so each stored item must be a MediaItem or this cast
        // fails.
        MediaItem item = (MediaItem) getItem(index);
        Glide.with(context).load(new File(item.getPath())).placeholder(R.drawable.place_holder).crossFade().centerCrop().into(holder.findImageView(R.id.cover));
    }

    public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(this.context, R.layout.image_frag_item, null);
        return new ItemViewHolder(view);
    }
}
