/*
 * Wraps a list row and caches its child views by id, so repeated lookups in bind code avoid
 * searching the view tree each time.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ItemViewHolder extends RecyclerView.ViewHolder {

    private SparseArray<View> views;

    public ItemViewHolder(View itemView) {
        super(itemView);
        if (views == null) {
            views = new SparseArray<>();
        }
    }

    public View getItemView() {
        return itemView;
    }

    public <T extends View> T findViewById(int id) {
        // Non-positive ids return null without a search; ids that are not found are not cached, so
        // they are searched again on the next call.
        if (id <= 0) return null;
        View cache = views.get(id);
        if (cache != null) return (T) cache;
        View view = itemView.findViewById(id);
        if (view != null) {
            views.put(id, view);
        }
        return (T) view;
    }

    public TextView findTextView(int id) {
        // findViewById does not check the view's type, so a view that is not a TextView fails here
        // with a ClassCastException.
        return (TextView) findViewById(id);
    }

    public ImageView findImageView(int id) {
        return (ImageView) findViewById(id);
    }
}
