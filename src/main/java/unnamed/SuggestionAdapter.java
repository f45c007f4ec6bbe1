/*
 * Dropdown adapter whose contents are refiltered either directly through filter or through the
 * input's Filter. Both paths replace typed and shown and then notify observers. Matching is a
 * case-insensitive substring test on the trimmed text, and empty text matches every hint. The
 * click listener is set on the input at construction and reports the current shown list with the
 * raw dropdown position.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Suggestions of a url input: row 0 is the typed text, row n is hint n - 1 among the hints that
 * contain the typed text. A picked row goes to the listener with the shown hints.
 */
public class SuggestionAdapter extends BaseAdapter implements Filterable {

    public interface SuggestionListener {
        void onSuggestionSelected(ArrayList<String> hints, int position);
    }

    private final ArrayList<String> hints;
    private ArrayList<String> shown;
    private String typed = "";
    private final SuggestionListener listener;

    public SuggestionAdapter(AutoCompleteTextView input, ArrayList<String> hints, SuggestionListener listener) {
        // A null hint list becomes empty so match can iterate it. A non-null list is kept by
        // reference, so the caller's later changes appear on the next filter.
        this.hints = hints == null ? new ArrayList<String>() : hints;
        // Until the first filter, every hint is shown and typed is empty, so row 0 is blank.
        this.shown = new ArrayList<>(this.hints);
        this.listener = listener;
        input.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (SuggestionAdapter.this.listener != null) {
                    // position counts row 0, so shown.get(k) arrives as position k + 1. The list
                    // passed here is never modified afterwards, because each filter assigns a new
                    // list.
                    SuggestionAdapter.this.listener.onSuggestionSelected(shown, position);
                }
            }
        });
    }

    public void filter(String text) {
        typed = text == null ? "" : text;
        shown = match(typed);
        notifyDataSetChanged();
    }

    private ArrayList<String> match(String text) {
        ArrayList<String> list = new ArrayList<>();
        // Example: typed " YouTube " gives the key "youtube", which matches the hint
        // "m.youtube.com".
        String key = text.trim().toLowerCase();
        for (String hint : hints) {
            if (key.isEmpty() || hint.toLowerCase().contains(key)) {
                list.add(hint);
            }
        }
        return list;
    }

    @Override
    public int getCount() {
        // The extra row is the typed text, so the count is at least 1 even when no hint matches.
        return shown.size() + 1;
    }

    @Override
    public String getItem(int position) {
        // Example: position 0 gives typed, and position 3 gives shown.get(2).
        return position == 0 ? typed : shown.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because every row this adapter creates is inflated from
        // simple_dropdown_item_1line, which is a TextView.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }
        view.setText(getItem(position));
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Runs on the Filter's worker thread. It only reads hints, and typed and shown are
                // set later on the main thread in publishResults.
                ArrayList<String> list = match(constraint == null ? "" : constraint.toString());
                results.values = list;
                // The count includes the typed-text row, to agree with getCount.
                results.count = list.size() + 1;
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                typed = constraint == null ? "" : constraint.toString();
                shown = (ArrayList<String>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
