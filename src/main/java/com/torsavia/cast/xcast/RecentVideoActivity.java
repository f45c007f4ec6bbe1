/*
 * Shows the recent videos RecentDao returns for listRecent(100), grouped by day, and binds
 * PlayService in onCreate, unbinding in onDestroy. When the binder arrives it is stored and a
 * CastLauncher is built with this activity as its PlayServiceProvider; until then both
 * getPlayService and getCastLauncher return null. The adapter gets two views of the same data: a
 * flat list mixing day headers and items for display, and a map from each day to its items.
 */
package com.torsavia.cast.xcast;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.torsavia.cast.xcast.service.PlayService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.DeviceCheck;
import unnamed.LogHelper;
import unnamed.RecentAdapter;
import unnamed.RecentDao;

/**
 * Recently played videos, newest first, under one date header per day (RecentAdapter). Binds
 * PlayService so the adapter's "add to queue" can play through CastLauncher.
 */
public class RecentVideoActivity extends BaseActivity implements PlayServiceProvider {
    private RecentAdapter recentAdapter;
    private View emptyView;
    /**
     * Set only in onServiceConnected; null before the binding completes.
     */
    private PlayService.PlayBinder playService;
    private CastLauncher castLauncher;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof PlayService.PlayBinder) {
                playService = (PlayService.PlayBinder) service;
                // CastLauncher reads the binder once, in its constructor.
                castLauncher = new CastLauncher(RecentVideoActivity.this, RecentVideoActivity.this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_bookmarks);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView recentList = findViewById(R.id.recyclerView);
        recentAdapter = new RecentAdapter(this);
        // Items are loaded before the adapter is attached to the list.
        loadRecent();
        recentList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recentList.setAdapter(recentAdapter);

        findViewById(R.id.get_more).setVisibility(View.GONE);
        emptyView = findViewById(R.id.empty_view);
        updateEmptyView();
        // Bound after the list is built, so the list shows at once; getPlayService stays null
        // until the connection callback runs.
        bindService(new Intent(this, PlayService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The list holds each day's start (a Long header) followed by that day's items; groups maps the
     * same day start to the items.
     */
    private void loadRecent() {
        ArrayList<Object> items = new ArrayList<>();
        // LinkedHashMap keeps days in the order they are first met, matching the order of the
        // headers in items.
        Map<Long, ArrayList<RecentDao.RecentItem>> groups = new LinkedHashMap<>();
        List<RecentDao.RecentItem> recent = new RecentDao().listRecent(100);
        // A null result leaves both the list and the map empty, which shows the empty view.
        if (recent != null) {
            for (RecentDao.RecentItem item : recent) {
                // Example: items a, b on day D1 and c on day D2 give the list [D1, a, b, D2, c]
                // and the map {D1: [a, b], D2: [c]}.
                Long day = DeviceCheck.getDayStart(item.time);
                ArrayList<RecentDao.RecentItem> group = groups.get(day);
                // A header goes into the list only the first time its day is met.
                if (group == null) {
                    group = new ArrayList<>();
                    groups.put(day, group);
                    items.add(day);
                }
                group.add(item);
                items.add(item);
            }
        }
        recentAdapter.setItems(items);
        recentAdapter.setGroups(groups);
    }

    public void updateEmptyView() {
        // The empty view shows when the adapter has no list (null) or an empty one.
        emptyView.setVisibility(recentAdapter.getItems() == null || recentAdapter.getItems().isEmpty() ? View.VISIBLE : View.GONE);
    }

    public CastLauncher getCastLauncher() {
        return castLauncher;
    }

    @Override
    public PlayService.PlayBinder getPlayService() {
        return playService;
    }

    @Override
    public void onCastUnavailable() {
        // Only shows a toast; nothing is played.
        LogHelper.showToast(R.string.connect_device_first);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes the screen, but the item still goes on to the superclass, whose result
            // is returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(serviceConnection);
    }
}
