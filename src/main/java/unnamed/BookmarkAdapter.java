/*
 * Shows saved bookmarks in a RecyclerView list with an optional extra header view placed as the
 * second row, and lets the user delete or edit each bookmark from a popup menu. Each row's more
 * button carries its Bookmark as a tag, and the shared listener reads that tag back to route the
 * menu choice to removeBookmark or showEditDialog. Both paths change the in-memory list or object
 * first. They then store the change through BookmarkDao, keyed by the bookmark's getTime value as
 * a string, and refresh the list. Deletion also asks a hosting BookmarkActivity to update its
 * empty view.
 */
package unnamed;

import com.bumptech.glide.Glide;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.torsavia.cast.xcast.BookmarkActivity;
import com.torsavia.cast.xcast.R;

import unnamed.BookmarkDao.Bookmark;

public class BookmarkAdapter extends BaseItemAdapter<Bookmark> {

    /**
     * Used for Glide loads, the edit dialog and the activity-state checks; it is treated as an
     * Activity or BookmarkActivity only after an instanceof test.
     */
    private Context context;
    /**
     * Optional row supplied by the caller; when it is null there is no extra row and each position
     * maps straight to a bookmark.
     */
    private View headerView;

    /**
     * Shared by every row; it relies on bindContent tagging the more button with its Bookmark, and
     * it ignores clicks on views that carry no Bookmark tag.
     */
    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag == null || !(tag instanceof Bookmark)) return;
            PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
            popupMenu.inflate(R.menu.bookmark_pop);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.delete) {
                        removeBookmark(((Bookmark)tag));
                    } else if (item.getItemId() == R.id.edit) {
                        showEditDialog((Bookmark)tag);
                    }
                    // Every menu click is reported as handled, including items that are neither
                    // delete nor edit.
                    return true;
                }
            });
            popupMenu.show();
        }
    };

    /**
     * Takes effect on the next count or type query; setting it does not refresh the list by
     * itself.
     */
    public void setHeaderView(View view) {
        this.headerView = view;
    }

    public BookmarkAdapter(Context context) {
        this.context = context;
    }

    /**
     * When a header is set, position 1 is reserved for it as view type 1, which createHolder maps
     * to headerView; every other position keeps the base type.
     */
    @Override
    public int getItemViewType(int position) {
        if (headerView == null) return super.getItemViewType(position);
        if (position == 1) return 1;
        return super.getItemViewType(position);
    }

    /**
     * An empty list yields zero rows even with a header, so the header never shows alone;
     * otherwise one row is added, so 3 bookmarks give 4 rows.
     */
    @Override
    public int getItemCount() {
        if (headerView == null) return super.getItemCount();
        return super.getItemCount() == 0 ? 0 : super.getItemCount() + 1;
    }

    /**
     * Only rows of type 0 get content; the header row is left exactly as the caller supplied it.
     */
    @Override
    protected void bindContent(ItemViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        int index = position;
        if (viewType == 0) {
            // the header sits at position 1, so later items are shifted by one
            if (headerView != null) {
                // With 3 bookmarks, position 0 shows bookmark 0, position 1 is the header, and
                // positions 2 and 3 show bookmarks 1 and 2.
                index = position == 0 ? 0 : position - 1;
            }
            Bookmark bookmark = getItem(index);
            holder.findTextView(com.rateus.lib.R.id.title).setText(bookmark.getTitle());
            holder.findTextView(com.facebook.ads.R.id.url).setText(bookmark.getUrl());

            // The favicon address is built from the bookmark's URL, and the web icon is shown
            // while that image loads.
            Glide.with(context).load(MediaUtils.faviconUrl(bookmark.getUrl())).placeholder(R.drawable.icon_web).into(holder.findImageView(com.rateus.lib.R.id.icon));
            // The tag is how moreClickListener finds the button's bookmark; it is set on every
            // bind because holders are reused for other rows.
            holder.findViewById(R.id.more).setTag(bookmark);
            holder.findViewById(R.id.more).setOnClickListener(moreClickListener);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Type 1 reuses the single headerView instance rather than inflating a new layout.
     */
    public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
        return viewType == 1 ? new ItemViewHolder(headerView) : new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_item, parent, false));
    }

    /**
     * Removes the bookmark from the adapter list by object and refreshes the rows. It then deletes
     * the stored copy, keyed by the bookmark's getTime value as a string, and lets the activity
     * update its empty state.
     */
    private void removeBookmark(Bookmark bookmark) {
       getItems().remove(bookmark);
        notifyDataSetChanged();
        new BookmarkDao().delete(bookmark.getTime() + "");
        notifyActivity();
    }

    /**
     * Only a BookmarkActivity host gets the callback; other contexts get nothing.
     */
    private void notifyActivity() {
        if (context != null && context instanceof BookmarkActivity) {
            ((BookmarkActivity)context).updateEmptyView();
        }
    }

    /**
     * The fields are pre-filled with the current title and URL, with null shown as empty text and
     * the cursor placed at the end.
     */
    private void showEditDialog(final Bookmark bookmark) {
        View editorView = View.inflate(context, R.layout.edit_bookmark, null);
        final EditText nameEdit = (EditText) editorView.findViewById(R.id.edit_name);
         nameEdit.setText(bookmark.getTitle()==null ? "" : bookmark.getTitle());
         nameEdit.setSelection(bookmark.getTitle() == null ? 0 : bookmark.getTitle().length());
        final EditText urlEdit = (EditText) editorView.findViewById(R.id.edit_url);
         urlEdit.setText(bookmark.getUrl()==null ? "" : bookmark.getUrl());
         urlEdit.setSelection(bookmark.getUrl() == null ? 0 : bookmark.getUrl().length());
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.edit_bookmark)
                .setView(editorView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Changes are applied only while the hosting activity is neither finishing
                        // nor destroyed; otherwise the edit is dropped.
                        if (context != null && context instanceof Activity && !((Activity) context).isFinishing()
                                && !((Activity) context).isDestroyed()) {
                            dialog.dismiss();
                            // The Bookmark object held in the list is changed in place and stored
                            // under the same getTime key, so its row shows the new values after
                            // the refresh.
                            bookmark.setTitle(nameEdit.getText()==null ? "" : nameEdit.getText().toString());
                            bookmark.setUrl(urlEdit.getText().toString());
                            new BookmarkDao().update(bookmark.getTime() + "", bookmark);
                            notifyDataSetChanged();
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs however the dialog closes; it refreshes the rows and hides the
                        // keyboard that was opened for the name field.
                        if (context != null && context instanceof Activity && !((Activity) context).isFinishing()
                                && !((Activity) context).isDestroyed()) {
                            notifyDataSetChanged();
                            AppUtils.toggleKeyboard((Activity) context, nameEdit, false);
                        }
                    }
                }).show();
                // The positive button exists only after show has run, so it is fetched afterwards.
                final Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
       // OK is disabled whenever the URL field is empty; because the watcher reacts only to edits,
       // the button starts enabled even if the URL was blank.
       urlEdit.addTextChangedListener(new TextWatcher() {
           @Override
           public void beforeTextChanged(CharSequence s, int start, int count, int after) {

           }

           @Override
           public void onTextChanged(CharSequence s, int start, int before, int count) {

           }

           @Override
           public void afterTextChanged(Editable s) {
               button.setEnabled(!TextUtils.isEmpty(s));
           }
       });
        // Posting delays the keyboard request until after the dialog's name field is attached, so
        // that it can take focus.
        nameEdit.post(new Runnable() {
            @Override
            public void run() {
                if (context != null && context instanceof Activity && !((Activity) context).isFinishing()
                        && !((Activity) context).isDestroyed()) {
                    AppUtils.toggleKeyboard((Activity) context, nameEdit, true);
                }
            }
        });
    }

}
