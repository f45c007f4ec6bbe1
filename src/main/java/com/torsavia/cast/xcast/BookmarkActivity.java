/*
 * Lists the bookmarks from BookmarkDao in a vertical RecyclerView and opens a tapped one in
 * WebBrowser. onCreate loads every bookmark into the adapter once and registers this activity as
 * its click listener, so taps come back to onItemClick. The empty view is kept in step by
 * updateEmptyView, which is public so it can be called again after the list changes. Both a tap
 * and the Up button end this screen.
 */
package com.torsavia.cast.xcast;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import unnamed.BaseItemAdapter;
import unnamed.BookmarkAdapter;
import unnamed.BookmarkDao;

/**
 * The saved bookmarks, newest first. A tap opens the page in WebBrowser; each row's menu edits or
 * deletes it (BookmarkAdapter).
 */
public class BookmarkActivity extends BaseActivity implements BaseItemAdapter.ItemClickListener {
    private BookmarkAdapter bookmarkAdapter;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_bookmarks);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView bookmarkList = findViewById(R.id.recyclerView);
        bookmarkAdapter = new BookmarkAdapter(this);
        bookmarkAdapter.setItems(new BookmarkDao().getAll());
        bookmarkAdapter.setClickListener(this);
        bookmarkList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        bookmarkList.setAdapter(bookmarkAdapter);

        // The shared layout's "get more" view has no use on this screen and is hidden.
        findViewById(R.id.get_more).setVisibility(View.GONE);
        emptyView = findViewById(R.id.empty_view);
        updateEmptyView();
    }

    public void updateEmptyView() {
        // The empty view shows when the adapter holds no list at all (null) or an empty one, and
        // hides otherwise.
        emptyView.setVisibility(bookmarkAdapter.getItems() == null || bookmarkAdapter.getItems().isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Up finishes the screen, but the item still goes on to the superclass, whose result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(View v, int position) {
        BookmarkDao.Bookmark bookmark = bookmarkAdapter.getItem(position);
        // A null item is ignored: nothing opens and the screen stays.
        if (bookmark != null) {
            Intent webIntent = new Intent(this, WebBrowser.class);
            webIntent.putExtra("extra_url", bookmark.getUrl());
            startActivity(webIntent);
            // Finishing after the start takes this list off the back stack, so leaving the browser
            // does not return here.
            finish();
        }
    }
}
