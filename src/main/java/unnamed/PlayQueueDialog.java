/*
 * Bottom-sheet dialog that lists the play queue and lets the user drag items to reorder them, pick
 * an item, and cycle the repeat mode. refresh fills the adapter with a copy of PlayQueue's items
 * and shows the dialog. A drag swaps entries both in the adapter's list and in the shared
 * PlayQueue, and when the drag ends the adapter redraws and PlayQueue refreshes its index. The
 * repeat mode is read from the PlayService binder and written back on each tap of the loop pane.
 */
package unnamed;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavia.cast.xcast.MyApplication;
import com.torsavia.cast.xcast.R;
import com.torsavia.cast.xcast.service.PlayService;
import com.torsavia.cast.xcast.service.PlayerContract;

import java.util.ArrayList;
import java.util.Collections;

public class PlayQueueDialog extends BottomSheetDialog implements BaseItemAdapter.ItemClickListener, View.OnClickListener {
    private RecyclerView recyclerView;
    private QueueAdapter queueAdapter;
    private final TextView countView;
    private OnQueueItemClickListener listener;
    private PlayService.PlayBinder playService;
    private final TextView loopModeView;
    private final AppCompatImageView loopIconView;
    /**
     * Current repeat mode, kept in step with loopIndex by loadLoopMode and onClick.
     */
    private PlayerContract.RepeatMode loopMode;
    private Context context;

    /**
     * The order of this array is the order in which taps cycle through the modes.
     */
    private PlayerContract.RepeatMode[] loopModes = {
            PlayerContract.RepeatMode.LOOP_ALL,
            PlayerContract.RepeatMode.LOOP_ONE,
            PlayerContract.RepeatMode.SHUFFLE};

    /**
     * Index into loopModes of the current mode; loadLoopMode leaves it unchanged when the service
     * reports a mode that is not in the array.
     */
    private int loopIndex;

    /**
     * The binder may be null. In that case the mode view is never set, updateCount shows nothing
     * and taps on the loop pane do nothing.
     */
    public PlayQueueDialog(Context context, PlayService.PlayBinder playService) {
        super(context);

        this.context = context;

        View view = LayoutInflater.from(context).inflate(R.layout.layout_queue, null, false);
        setContentView(view);
        countView = (TextView) view.findViewById(R.id.count);
        view.findViewById(R.id.loop_pane).setOnClickListener(this);
        loopModeView = (TextView) view.findViewById(R.id.loop_mode);
        loopIconView = (AppCompatImageView) view.findViewById(R.id.loop_icon);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        queueAdapter = new QueueAdapter(context, this);
        queueAdapter.setClickListener(this);
        recyclerView.setAdapter(queueAdapter);

        //拖拽改变顺序

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            // Moves an item by swapping it with its neighbour one step at a time, which keeps the
            // others in order. For example, moving from 1 to 3 swaps (1,2) and then (2,3), so A B
            // C D becomes A C D B. The same swaps are applied to PlayQueue's list, so positions
            // match only while both lists are in the same order.
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

                boolean res = false;
                if (queueAdapter != null && queueAdapter.getItems() != null) {
                    ArrayList<MediaItem> items = queueAdapter.getItems();
                    int from = viewHolder.getAdapterPosition();
                    int to = target.getAdapterPosition();
                    if (from < to) {
                        for (int i = from; i < to; i++) {
                            Collections.swap(items, i, i + 1);
                            Collections.swap(PlayQueue.getInstance().getItems(), i, i + 1);
                        }

                    } else {
                        for (int i = from; i > to; i--) {
                            Collections.swap(items, i, i - 1);
                            Collections.swap(PlayQueue.getInstance().getItems(), i, i - 1);
                        }

                    }
                    // Only tells the adapter to animate this move; the full redraw waits until the
                    // drag ends.
                    recyclerView.getAdapter().notifyItemMoved(from, to);
                    res = true;
                }
                return res;
            }

            // The swipe flags passed above are 0, so swiping is disabled and nothing needs to
            // happen here.
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // IDLE means the drag has ended. The redraw and index refresh are posted, so they
                // run later from the message queue rather than inside this callback.
                if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            queueAdapter.notifyDataSetChanged();
                            PlayQueue.getInstance().refreshIndex();
                        }
                    });
                }
            }
        });

        itemTouchHelper.attachToRecyclerView(recyclerView);
        queueAdapter.setTouchHelper(itemTouchHelper);

        this.playService = playService;

        if (this.playService != null) {
            loadLoopMode();
            updateLoopView();
        }

    }

    /**
     * Passes the tapped position to the listener, if one is set, and closes the dialog either way.
     */
    @Override
    public void onItemClick(View view, int position) {
        if (listener != null) {
            listener.onQueueItemClick(position, view, this);
        }
        dismiss();
    }

    /**
     * Finds the reported mode in loopModes by identity and stops at the first match.
     */
    private void loadLoopMode() {
        loopMode = playService.getRepeatMode();

        for (int i = 0; i < loopModes.length; i++) {
            if (loopModes[i] == loopMode) {
                loopIndex = i;
                break;
            }
        }
    }

    /**
     * When the current media has type 2 the count comes from PlaylistManager, otherwise from
     * PlayQueue; nothing changes when there is no current media.
     */
    public void updateCount() {
        if (playService == null || playService.getCurrentMedia() == null) {
            return;
        }
        if (playService.getCurrentMedia().getType() == 2) {
            countView.setText("" + PlaylistManager.getInstance().size());
        } else {
            countView.setText("" + PlayQueue.getInstance().getItems().size());
        }


    }

    private void updateLoopView() {

        // For the device type checked here, the pane shows a disabled icon and its parent's click
        // listener is removed, so the mode cannot be changed; the mode text is left as it was.
        if (playService.isRoku()) {
            loopIconView.setImageResource(R.drawable.ic_icon_repeat_all_disable);
            ViewParent parent = loopIconView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).setOnClickListener(null);
                ((ViewGroup) parent).setEnabled(false);
            }
            return;
        }


        if (loopMode == PlayerContract.RepeatMode.LOOP_ALL) {
            loopModeView.setText(MyApplication.getAppContext().getString(R.string.repeat_all));
            loopIconView.setImageResource(R.drawable.ic_icon_repeat_all);

        } else if (loopMode == PlayerContract.RepeatMode.LOOP_ONE) {
            loopModeView.setText(MyApplication.getAppContext().getString(R.string.repeat_one));
            loopIconView.setImageResource(R.drawable.ic_icon_repeat_once);


        } else if (loopMode == PlayerContract.RepeatMode.SHUFFLE) {
            loopModeView.setText(MyApplication.getAppContext().getString(R.string.shuffle));
            loopIconView.setImageResource(R.drawable.ic_icon_repeat_shuffle);

        }
    }

    public void setListener(OnQueueItemClickListener listener) {
        this.listener = listener;
    }


    /**
     * Reads from the shared PlayQueue rather than the adapter's copy, so positions agree only
     * while both orders match.
     */
    public MediaItem getQueueItem(int itemIndex) {

        return PlayQueue.getInstance().getItem(itemIndex);
    }

    /**
     * Loads a fresh copy of the queue into the adapter and rereads the repeat mode, then shows the
     * dialog and updates the count.
     */
    public void refresh() {
        queueAdapter.setItems(PlayQueue.getInstance().copyItems());
        queueAdapter.notifyDataSetChanged();
        if (playService != null) {
            loadLoopMode();
            updateLoopView();
        }
        show();
        updateCount();
    }

    /**
     * Stops any fling or scroll that is in progress in the list.
     */
    public void stopScroll() {
        recyclerView.stopScroll();
    }

    @Override
    public void onClick(View view) {
        // Cycles through loopModes: LOOP_ALL, LOOP_ONE, SHUFFLE, then back to LOOP_ALL. The new
        // mode goes to the service before the view, toast and queue bus event. Without a binder
        // the pane does nothing.
        if (playService == null) {
            return;
        }
        // For example, from SHUFFLE at index 2 the increment gives 3, which wraps to 0, which is
        // LOOP_ALL.
        loopIndex++;
        if (loopIndex > loopModes.length - 1) {
            loopIndex = 0;
        }
        loopMode = loopModes[loopIndex];
        playService.setRepeatMode(loopMode);
        updateLoopView();
        showLoopToast();
        // Posts an empty QueueEvent on the shared queue bus once the mode has been set.
        QueueBusHolder.getBus().post(new QueueBusHolder.QueueEvent());
    }

    /**
     * Shows the same text as updateLoopView as a short toast; nothing appears when there is no
     * context.
     */
    private void showLoopToast() {
        if (context != null) {
            if (loopMode == PlayerContract.RepeatMode.LOOP_ALL) {
                Toast.makeText(context, R.string.repeat_all, Toast.LENGTH_SHORT).show();

            } else if (loopMode == PlayerContract.RepeatMode.LOOP_ONE) {
                Toast.makeText(context, R.string.repeat_one, Toast.LENGTH_SHORT).show();

            } else if (loopMode == PlayerContract.RepeatMode.SHUFFLE) {
                Toast.makeText(context, R.string.shuffle, Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Receives the tapped adapter position, its view and the dialog; the dialog dismisses itself
     * right after this call.
     */
    public interface OnQueueItemClickListener {
        void onQueueItemClick(int position, View view, PlayQueueDialog dialog);
    }
}
