/*
 * Shows the current playlist's images in a swipeable pager above a horizontal thumbnail strip,
 * with stop, previous, play and next buttons, and casts the chosen image through the play service
 * taken from ControlActivity. The PlaylistManager singleton holds the items and the current index,
 * which the adapters, the pager and the service all read. Page changes feed selectImage, which
 * updates the index, scrolls the strip and restarts the image on the service. A change less than a
 * second after the last immediate one is delayed, so only the page the user settles on is cast.
 * Service callbacks keep the play icon in step with the slideshow.
 */
package com.torsavia.cast.xcast;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.torsavia.cast.xcast.service.PlayService;
import com.torsavia.cast.xcast.service.PlayerContract;
import com.torsavia.cast.xcast.view.MyLinearLayoutManager;

import unnamed.BaseFragment;
import unnamed.BaseItemAdapter;
import unnamed.DimenUtil;
import com.bumptech.glide.Glide;
import unnamed.ImagePageAdapter;
import unnamed.ImagePagerAdapter;
import unnamed.ListSpacingItemDecoration;
import unnamed.PlaylistManager;

public class ImagePlayerFragment extends BaseFragment implements View.OnClickListener {
    private RecyclerView thumbnailList;
    private AppCompatImageView playButton;
    private ViewPager imagePager;
    /**
     * Time of the last page change that was cast at once; quick follow-up changes are measured
     * against it.
     */
    private long lastPageChangeTime;
    private PlayService.PlayBinder playService;
    /**
     * Posted with a one-second delay only by onPageSelected; it casts whichever page is showing
     * when it runs, if the fragment is still alive. onDestroy sets it to null.
     */
    private Runnable selectRunnable =
            new Runnable() {
                @Override
                public void run() {
                    if (isContextAlive() && imagePager != null) {
                        selectImage(imagePager.getCurrentItem());
                    }
                }
            };
    private CastLauncher castLauncher;
    private ViewPager.OnPageChangeListener pageChangeListener =
            new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(
                        int position, float positionOffset, int positionOffsetPixels) {}

                @Override
                public void onPageSelected(int position) {
                    // Example: with changes at 0 ms, 400 ms and 700 ms, the first casts at once
                    // and records 0; the next two each cancel and repost selectRunnable, so the
                    // page showing at 1700 ms is cast. The recorded time is updated only on an
                    // immediate cast.
                    if (System.currentTimeMillis() - lastPageChangeTime > 1000) {
                        lastPageChangeTime = System.currentTimeMillis();
                        selectImage(position);
                    } else {
                        // Skipped after onDestroy, when selectRunnable is null.
                        if (thumbnailList != null && selectRunnable != null) {
                            thumbnailList.removeCallbacks(selectRunnable);
                            thumbnailList.postDelayed(selectRunnable, 1000);
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {}
            };
    /**
     * Service callbacks: next, pause and stop refresh the play icon; play finishes the hosting
     * activity while the fragment is alive; the other callbacks are ignored.
     */
    private PlayerContract.PlayerControls playListener =
            new PlayerContract.PlayerControls() {
                @Override
                public void seekTo(int position) {}

                @Override
                public void previous() {}

                @Override
                public void next() {
                    updatePlayButton();
                }

                @Override
                public void onCompleted() {}

                @Override
                public void pause() {
                    updatePlayButton();
                }

                @Override
                public void play() {
                    if (isContextAlive()) {
                        getActivity().finish();
                    }
                }

                @Override
                public void stop() {
                    updatePlayButton();
                }
            };
    private BaseItemAdapter.ItemClickListener thumbnailClickListener =
            new BaseItemAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    // Marks the tapped thumbnail as current and redraws the strip.
                    PlaylistManager.getInstance()
                            .setCurrentItem(PlaylistManager.getInstance().getItem(position));
                    thumbnailList.getAdapter().notifyDataSetChanged();
                    // The current page fires no page change, so it is cast here.
                    if (imagePager.getCurrentItem() == position) {
                        selectImage(position);
                    } else {
                        // A different page fires onPageSelected, which casts it, subject to the
                        // one-second delay.
                        imagePager.setCurrentItem(position);
                    }
                }
            };

    /**
     * Makes the position current and refreshes the thumbnails. The scroll is posted so it runs
     * after that refresh. A manual choice stops any running slideshow before casting the
     * chosen image.
     */
    private void selectImage(final int position) {
        PlaylistManager.getInstance().setCurrentItem(PlaylistManager.getInstance().getItem(position));
        thumbnailList.getAdapter().notifyDataSetChanged();

        thumbnailList.post(new Runnable() {
            @Override
            public void run() {
                thumbnailList.smoothScrollToPosition(position);
            }
        });
        if (playService != null) {
            if (playService.isSlideshowRunning()) {
                playService.stopSlideshow();
                updatePlayButton();
            }
            // Shown with displayImage, as the slideshow does.
            playService.setCurrentMedia(PlaylistManager.getInstance().getItem(position));
            playService.restartImage();
        }
    }

    /**
     * Assumes the host is an AppCompatActivity with a support action bar; the bar's title becomes
     * the playlist name.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity())
                .getSupportActionBar()
                .setTitle(PlaylistManager.getInstance().getName());
        return inflater.inflate(R.layout.imageplayer_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters: syncWithPlayer needs the views to scroll and to set the play icon,
        // and it needs the bound service to stop the slideshow.
        initViews();
        bindPlayService();
        syncWithPlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the service listener so callbacks no longer reach this fragment, cancels any
        // delayed cast, and clears Glide's memory cache.
        if (playService != null) {
            playService.removeListener(playListener);
        }
        if (thumbnailList != null && selectRunnable != null) {
            thumbnailList.removeCallbacks(selectRunnable);
            selectRunnable = null;
        }
        if (getActivity() != null) {
            Glide.get(getActivity()).clearMemory();
        }
    }

    /**
     * 与播放器同步状态
     */
    private void syncWithPlayer() {
        // Syncing happens only inside ControlActivity. With refresh enabled it shows the current
        // image; otherwise it stops the slideshow and restarts the image on the service.
        FragmentActivity activity = getActivity();
        if (activity == null || !(activity instanceof ControlActivity)) {
            return;
        }
        ControlActivity controlActivity = (ControlActivity) activity;
        if (controlActivity.isRefreshEnabled()) {
            scrollToCurrentImage();
        } else {
            stopSlideshowAndRestartImage();
        }
    }

    /**
     * The strip scroll is posted so it runs after layout, and a negative index is not scrolled to.
     * The pager moves to the same index, and the play icon is matched to the service.
     */
    private void scrollToCurrentImage() {
        if (thumbnailList != null) {
            thumbnailList.post(new Runnable() {
                @Override
                public void run() {
                    int index = PlaylistManager.getInstance().getIndex();
                    if (index >= 0) {
                        thumbnailList.smoothScrollToPosition(index);
                    }
                }
            });
        }
        if (imagePager != null) {
            imagePager.setCurrentItem(PlaylistManager.getInstance().getIndex());
        }
        updatePlayButton();
    }

    private void stopSlideshowAndRestartImage() {
        if (playService != null) {
            if (playService.isSlideshowRunning()) {
                playService.stopSlideshow();
            }
            playService.restartImage();
        }
    }

    /**
     * The service comes only from ControlActivity; anywhere else playService stays null, and the
     * stop and play buttons do nothing. The listener added here is removed in onDestroy.
     */
    private void bindPlayService() {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof ControlActivity) {
            playService = ((ControlActivity) activity).getPlayService();
            if (playService != null) {
                playService.addListener(playListener);
                castLauncher = new CastLauncher(activity, (ControlActivity) activity);
            }
        }
    }

    /**
     * Builds the horizontal thumbnail strip with 4 dp spacing and the image pager, both fed from
     * PlaylistManager, and sends the four control buttons to onClick.
     */
    private void initViews() {
        thumbnailList = getView().findViewById(R.id.recyclerView);
        thumbnailList.setLayoutManager(new MyLinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        thumbnailList.addItemDecoration(
                new ListSpacingItemDecoration(
                        0, 0, DimenUtil.dpToPx(getActivity(), 4.0F)));
        ImagePageAdapter imagePageAdapter = new ImagePageAdapter(getActivity());
        imagePageAdapter.setItems(PlaylistManager.getInstance().getItems());
        thumbnailList.setAdapter(imagePageAdapter);
        imagePageAdapter.setClickListener(thumbnailClickListener);
        thumbnailList.post(new Runnable() {
            @Override
            public void run() {
                if (!isContextAlive()) {
                    return;
                }
                // count is the last valid position: with 5 thumbnails it is 4, so an index of 5 or
                // -1 leaves the strip where it is.
                int count = thumbnailList.getAdapter().getItemCount() - 1;
                int index = PlaylistManager.getInstance().getIndex();
                if (index >= 0 && index <= count) {
                    thumbnailList.smoothScrollToPosition(index);
                }
            }
        });

        imagePager = getView().findViewById(R.id.viewpager);
        imagePager.setAdapter(new ImagePagerAdapter(getActivity()));
        imagePager.addOnPageChangeListener(pageChangeListener);
        imagePager.setCurrentItem(PlaylistManager.getInstance().getIndex());

        playButton = getView().findViewById(R.id.play);

        getView().findViewById(R.id.stop).setOnClickListener(this);
        getView().findViewById(R.id.previous).setOnClickListener(this);
        playButton.setOnClickListener(this);
        getView().findViewById(R.id.next).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.stop:
                if (playService != null) {
                    // Stops the slideshow first, then playback, then leaves the screen; an
                    // exception from onBackPressed is printed and ignored.
                    if (playService.isSlideshowRunning()) {
                        playService.stopSlideshow();
                    }
                    playService.stopPlayback();
                    thumbnailList.stopScroll();
                    thumbnailList.getAdapter().notifyDataSetChanged();
                    try {
                        getActivity().onBackPressed();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.previous:
                // Previous and next only move the pager; the cast itself happens in
                // onPageSelected. Example: on page 0, previous is -1, and a toast is shown
                // instead.
                int previous = imagePager.getCurrentItem() - 1;
                if (previous < 0) {
                    Toast.makeText(getActivity(), R.string.no_last_image, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    imagePager.setCurrentItem(previous);
                }
                break;
            // Toggles automatic advancing. The icon shows pause while the slideshow runs.
            case R.id.play:
                if (playService != null) {
                    if (playService.isSlideshowRunning()) {
                        playService.stopSlideshow();
                    } else {
                        playService.startSlideshow();
                    }
                    updatePlayButton();
                }
                break;
            case R.id.next:
                int next = imagePager.getCurrentItem() + 1;
                // Example: with 5 pages, next from page 4 is 5, which is past the last index 4, so
                // a toast is shown.
                if (next > imagePager.getAdapter().getCount() - 1) {
                    Toast.makeText(getActivity(), R.string.no_next_image, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    imagePager.setCurrentItem(next);
                }
                break;
        }
    }

    /**
     * Shows the pause icon while the slideshow runs; without a service, or with the slideshow
     * stopped, it shows the play icon.
     */
    private void updatePlayButton() {
        if (playService != null && playService.isSlideshowRunning()) {
            playButton.setImageResource(R.drawable.ic_pause);
        } else {
            playButton.setImageResource(R.drawable.ic_play);
        }
    }
}
