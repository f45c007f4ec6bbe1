/*
 * A RecyclerView adapter for audio rows. Each row is inflated from one layout, and bindContent
 * fills in the title, the artist and a Glide-loaded cover.
 */
package unnamed;

import com.bumptech.glide.Glide;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.torsavia.cast.xcast.R;

/**
 * Rows of audio items: album art, title and artist.
 */
public class MediaAdapter extends BaseItemAdapter<MediaItem> {
    /**
     * The context Glide loads the covers through.
     */
    private Context context;

    public MediaAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false leaves attaching the row to the RecyclerView.
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.media_item, parent, false));
    }

    @Override
    protected void bindContent(ItemViewHolder holder, int index) {
        MediaItem item = getItem(index);
        holder.findTextView(R.id.title).setText(item.getTitle());
        // Non-audio items get a null text, which clears any artist left from a recycled row.
        holder.findTextView(R.id.description).setText(item instanceof AudioItem ? ((AudioItem) item).getArtist() : null);
        // An audio item's position holds its album id, which names the album art.
        Glide.with(context).load(MediaUtils.getAlbumArtUri(item.getPosition())).placeholder(R.drawable.place_holder).centerCrop().into(holder.findImageView(R.id.cover));
    }
}
