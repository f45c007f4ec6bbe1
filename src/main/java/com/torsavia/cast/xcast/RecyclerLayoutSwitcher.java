/*
 * Implements LayoutSwitcher by switching a fragment's recyclerView between a three-column vertical
 * grid and two vertical lists. Each switch builds a fresh adapter over the same items list. The
 * view is looked up once, at construction, so setLayoutType depends on the fragment's view already
 * existing by then. The fragment must also implement CastController, because every adapter
 * receives it cast to that type.
 */
package com.torsavia.cast.xcast;

import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

import unnamed.CastController;
import unnamed.MediaItem;
import unnamed.VideoAdapter;
import unnamed.VideoPhotoListAdapter;
import unnamed.VideoTextListAdapter;

public class RecyclerLayoutSwitcher implements LayoutSwitcher {
    private Fragment fragment;
    private RecyclerView recyclerView;
    private ArrayList<MediaItem> items;

    public RecyclerLayoutSwitcher(Fragment fragment, ArrayList<MediaItem> items) {
        this.fragment = fragment;
        this.items = items;
        findRecyclerView();
    }

    /**
     * Leaves recyclerView null when the fragment has no view yet.
     */
    private void findRecyclerView() {
        View view = fragment.getView();
        if (view != null) {
            recyclerView = view.findViewById(R.id.recyclerView);
        }
    }

    @Override
    public void setLayoutType(LayoutType type) {
        // Each case replaces both the layout manager and the adapter; the three cases differ only
        // in those two types.
        switch (type) {
            case TYPE_GRID:
                recyclerView.setLayoutManager(
                        new GridLayoutManager(
                                fragment.getActivity(), 3, GridLayoutManager.VERTICAL, false));
                // The cast throws ClassCastException if the fragment is not a CastController.
                VideoAdapter videoAdapter = new VideoAdapter((CastController) fragment);
                videoAdapter.setItems(items);
                recyclerView.setAdapter(videoAdapter);
                break;
            case TYPE_PHOTO_LIST:
                recyclerView.setLayoutManager(
                        new LinearLayoutManager(
                                fragment.getActivity(),
                                LinearLayoutManager.VERTICAL,
                                false));
                VideoPhotoListAdapter videoPhotoListAdapter =
                        new VideoPhotoListAdapter((CastController) fragment);
                videoPhotoListAdapter.setItems(items);
                recyclerView.setAdapter(videoPhotoListAdapter);
                break;
            case TYPE_TEXT_LIST:
                recyclerView.setLayoutManager(
                        new LinearLayoutManager(
                                fragment.getActivity(),
                                LinearLayoutManager.VERTICAL,
                                false));
                VideoTextListAdapter videoTextListAdapter =
                        new VideoTextListAdapter((CastController) fragment);
                videoTextListAdapter.setItems(items);
                recyclerView.setAdapter(videoTextListAdapter);
                break;
        }
    }
}
