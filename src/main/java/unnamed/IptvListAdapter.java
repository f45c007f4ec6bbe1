/*
 * Lists IptvChannel rows showing a name, a URL and a coloured circle holding the name's first
 * letter. Each row's overflow button gets its own MoreClickListener bound to that channel. In its
 * popup, edit hands the channel to the IptvFragment's dialog. Delete removes it from the adapter's
 * list and from IptvDatabase, refreshes the list and tells the fragment whether to show its empty
 * state.
 */
package unnamed;

import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.torsavia.cast.xcast.R;
import com.torsavia.cast.xcast.view.ColorCircleDrawable;

import java.util.ArrayList;

public class IptvListAdapter extends BaseItemAdapter<IptvChannel> {

    private IptvFragment callback;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public IptvListAdapter(IptvFragment callback) {
        this.callback = callback;
    }

    @Override
    protected void bindContent(ItemViewHolder holder, int position) {
        // The adapter is typed to IptvChannel, so getItem needs no cast here.
        IptvChannel item = getItem(position);
        holder.findTextView(R.id.name).setText(item.name);
        holder.findTextView(com.torsavia.cast.xcast.R.id.url).setText(item.url);
        // An empty name gives an empty badge; otherwise a name such as "news" becomes "N".
        String firstText = item.name.length() > 0 ? item.name.substring(0, 1).toUpperCase() : "";
        holder.findTextView(com.torsavia.cast.xcast.R.id.cover).setText(firstText);
        holder.findTextView(com.torsavia.cast.xcast.R.id.cover).setBackground(new ColorCircleDrawable(AvatarColors.getColor(item.name)));
        // A fresh listener on each bind keeps the menu tied to the channel now in this row, not to
        // one from before the holder was recycled.
        holder.findViewById(com.torsavia.cast.xcast.R.id.more).setOnClickListener(new MoreClickListener(callback, item, this));
    }

    public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.iptv_item, parent, false));
    }

    static class MoreClickListener implements View.OnClickListener {

        private IptvFragment callback;
        private IptvChannel item;
        private IptvListAdapter adapter;

        public MoreClickListener(IptvFragment callback, IptvChannel item, IptvListAdapter adapter) {
            this.callback = callback;
            this.item = item;
            this.adapter = adapter;
        }

        @Override
        public void onClick(View v) {
            PopupMenu menu = new PopupMenu(v.getContext(), v);
            menu.getMenuInflater().inflate(R.menu.iptv_list_edit, menu.getMenu());
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (menuItem.getItemId() == R.id.edit) {
                        callback.showEditDialog(item);
                    } else if (menuItem.getItemId() == R.id.delete) {
                        ArrayList<IptvChannel> channelList = adapter.getItems();
                        if (channelList != null) {
                            // remove(Object) drops the first entry equal to this channel, and the
                            // database row is deleted only when a list exists.
                            channelList.remove(item);
                            new IptvDatabase().deleteChannel(item);
                            adapter.notifyDataSetChanged();
                        }
                        // A missing list counts as empty, so the empty state is shown.
                        callback.setEmptyVisible(channelList == null || channelList.isEmpty());
                    }
                    return false;
                }
            });
            menu.show();
        }
    }
}
