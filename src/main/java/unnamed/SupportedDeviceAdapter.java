package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.torsavia.cast.xcast.R;

/**
 * Rows of label, description and icon built from SupportedDevice items.
 */
public class SupportedDeviceAdapter extends BaseItemAdapter {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    protected void bindContent(ItemViewHolder holder, int position) {
        SupportedDevice entry = (SupportedDevice) getItem(position);
        holder.findTextView(R.id.title).setText(entry.getLabel());
        holder.findTextView(R.id.description).setText(entry.getDescription());
        // getIcon must hold a drawable resource id, because it is passed to setImageResource.
        holder.findImageView(R.id.cover).setImageResource(entry.getIcon());
    }

    public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.supported_item, parent, false));
    }
}
