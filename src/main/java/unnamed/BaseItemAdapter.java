/*
 * Holds a list of items and an optional click listener for a RecyclerView. onBindViewHolder hands
 * each row to bindItem, which tags the row view with its position, registers the adapter as that
 * view's click handler and then lets the subclass fill the row through bindContent. A later click
 * reads the tag back and forwards the view and position to the listener. Subclasses still supply
 * onCreateViewHolder.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

public abstract class BaseItemAdapter<T> extends RecyclerView.Adapter implements View.OnClickListener {
    private ItemClickListener clickListener;
    private ArrayList<T> items;

    protected abstract void bindContent(ItemViewHolder holder, int index);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    // Item views carry their position as tag.
    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // Views without an Integer tag are ignored, and so are all clicks while no listener is
        // set.
        if (tag != null && (tag instanceof Integer) && this.clickListener != null) {
            this.clickListener.onItemClick(v, (Integer) tag);
        }
    }

    protected int getSize() {
        return this.items == null ? 0 : this.items.size();
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * The list itself is kept, not copied, so removals made through getItems change what the
     * adapter shows after a notify.
     */
    public void setItems(ArrayList<T> items) {
        this.items = items;
    }

    public T getItem(int index) {
        if (index < 0 || index >= getSize()) {
            return null;
        }
        return this.items.get(index);
    }

    public ArrayList<T> getItems() {
        return this.items;
    }

    public void bindItem(ItemViewHolder holder, int position) {
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
        bindContent(holder, position);
    }

    @Override
    public int getItemCount() {
        return this.items == null ? 0 : this.items.size();
    }

    public interface ItemClickListener {
        void onItemClick(View v, int position);
    }
}
