/*
 * Tracks two lifecycle flags for subclasses: detached, set in onAttach and onDetach, and stopped,
 * cleared on start and resume and set on stop and when state is saved.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
    private boolean detached;
    private boolean stopped = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        detached = false;
    }

    @Override
    public void onDetach() {
        detached = true;
        super.onDetach();
    }

    /**
     * True only while attached, added and hosted by an activity that is neither finishing nor
     * destroyed; async callbacks check it before touching the UI.
     */
    public boolean isContextAlive() {
        return !detached && isAdded() && getActivity() != null && !getActivity().isFinishing()
                && !getActivity().isDestroyed();
    }

    @Override
    public void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    public void onStop() {
        stopped = true;
        super.onStop();
    }

    @Override
    public void onResume() {
        stopped = false;
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        stopped = true;
        super.onSaveInstanceState(outState);
    }

    protected boolean wasStopped() {
        return stopped;
    }
}
