/*
 * Lists browsing-history entries below a row with a clear button, and inserts an external header
 * view as the third row when one is set. Each KeyValue entry is titled by its key, or by its value
 * when the key is empty, and its value also serves as the URL and favicon source. Every clear or
 * close button gets a HistoryClickListener carrying its row position. That listener deletes
 * through HistoryManager and changes the list only when the deletion reports success, then
 * refreshes the rows and updates the activity's empty view.
 */
package unnamed;

import com.bumptech.glide.Glide;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsavia.cast.xcast.HistoryActivity;
import com.rateus.lib.R;

import java.util.ArrayList;

public class HistoryAdapter extends BaseItemAdapter<KeyValue> {

    private HistoryActivity activity;
    private View headerView;

    public HistoryAdapter(HistoryActivity activity) {
        this.activity = activity;
    }

    public void setHeaderView(View view) {
        this.headerView = view;
    }

    /**
     * Type 0 is the clear row at position 0 and type 1 is an entry; type 2 is the external header,
     * which sits at position 2 when set.
     */
    @Override
    public int getItemViewType(int position) {
        if (headerView == null) return position == 0 ? 0 : 1;
        return position == 0 ? 0 : (position == 1 || position > 2 ? 1 : 2);
    }

    @Override
    public int getItemCount() {
        // Adds the clear row, plus the header when one is set, and an empty list shows nothing; 3
        // entries with a header give 5 rows: clear, entry 0, header, entry 1, entry 2.
        return super.getItemCount() == 0 ? 0 : (super.getItemCount() + (headerView == null ? 1 : 2));
    }

    @Override
    protected void bindContent(ItemViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == 1) {
            int index;
            if (headerView == null) {
                index = position - 1;
            } else {
                // Position 1 is entry 0, and from position 3 onward two extra rows come before
                // each entry; HistoryClickListener repeats this mapping, so the two must stay the
                // same.
                index = position == 1 ? position - 1 : position - 2;
            }
            KeyValue keyValue = getItem(index);
            Glide.with(activity).load(MediaUtils.faviconUrl(keyValue.getValue())).placeholder(com.torsavia.cast.xcast.R.drawable.icon_web).into(holder.findImageView(R.id.icon));
            holder.findTextView(R.id.title).setText(TextUtils.isEmpty(keyValue.getKey()) ? keyValue.getValue() : keyValue.getKey());
            holder.findTextView(com.facebook.ads.R.id.url).setText(keyValue.getValue());
            // The listener keeps the position from this bind; every change calls
            // notifyDataSetChanged, so the rows rebind and get fresh positions.
            holder.findViewById(com.torsavia.cast.xcast.R.id.close).setOnClickListener(new HistoryClickListener(position, this, headerView, activity));
        } else if (viewType == 0){
            holder.findViewById(com.torsavia.cast.xcast.R.id.clear).setOnClickListener(new HistoryClickListener(position, this, headerView, activity));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
        return viewType == 0 ? new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(com.torsavia.cast.xcast.R.layout.history_header, parent, false)) :
                (viewType == 1 ? new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(com.torsavia.cast.xcast.R.layout.history_item, parent, false))
                        : new ItemViewHolder(headerView));
    }

    /**
     * Position 0 means clear everything, and any other position deletes the single entry shown at
     * that row.
     */
    private static class HistoryClickListener implements View.OnClickListener {

        private int position;
        private HistoryAdapter adapter;
        private HistoryActivity activity;
        private View headerView;

        public HistoryClickListener(int position, HistoryAdapter adapter, View headerView, HistoryActivity activity) {
            this.position = position;
            this.adapter = adapter;
            this.activity = activity;
            this.headerView = headerView;
        }

        @Override
        public void onClick(View v) {
            if (position == 0) {
               boolean clearSuccessful = new HistoryManager().clearHistory();
               if (clearSuccessful) {
                   // The in-memory list is dropped only after the stored history has been cleared.
                   adapter.setItems(null);
                   adapter.notifyDataSetChanged();
                   if (activity != null) {
                       activity.updateEmptyView();
                   }
               }
            } else {
                ArrayList<KeyValue> history = adapter.getItems();
                if (history == null) return;
                int index;
                if (headerView == null) {
                    index = position - 1;
                } else {
                    index = position == 1 ? position - 1 : position - 2;
                }
                KeyValue keyValue = history.get(index);
                // Deletes by the entry's value, the URL shown in the row, so stored history is
                // matched by URL rather than by title.
                boolean delSuccessful = new HistoryManager().deleteHistory(keyValue.getValue());
                if (delSuccessful) {
                    history.remove(index);
                    adapter.notifyDataSetChanged();
                    if (activity != null) {
                        activity.updateEmptyView();
                    }
                }
            }
        }
    }

}
