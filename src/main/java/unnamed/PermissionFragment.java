/*
 * Asks for the storage permission and moves on once it is granted. On each resume without a grant,
 * it checks the permission. If granted, it shows the host's default fragment, or finishes any
 * other host. Otherwise showPermissionRequest either fires the system request or, once the request
 * can no longer show a dialog, offers the app settings. The layout stays hidden on the first pass,
 * and the firstRun and requestPending flags limit the automatic request to one per instance.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsavia.cast.xcast.IPTVActivity;
import com.torsavia.cast.xcast.MainActivity;
import com.torsavia.cast.xcast.MyApplication;
import com.torsavia.cast.xcast.R;

public class PermissionFragment extends BaseFragment implements View.OnClickListener{

    private TextView descView, button;
    private ImageView icon;
    private boolean firstRun;
    /**
     * Set once the permission is found granted; from then on, resume and request results are
     * ignored, so the switch to the default fragment happens once.
     */
    private boolean permissionGranted;
    private View rootView;
    private boolean permanentlyDenied;
    private boolean requestPending;

    public static PermissionFragment newInstance() {
        return new PermissionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("permission_crash", "permission_oncreate");
        requestPending = true;
        firstRun = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("permission_crash", "permission_oncreate_view");
        View v = inflater.inflate(R.layout.fragment_permission, container, false);
        TextView title = (TextView) v.findViewById(R.id.permission_title);
        title.setText(getString(R.string.permission_explanation, getString(com.cc.promote.adlib.R.string.app_name)));

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setSubtitle(null);
        actionBar.setTitle(com.cc.promote.adlib.R.string.app_name);
        setHasOptionsMenu(true);

        descView = (TextView) v.findViewById(R.id.permission_desc);
        button = (TextView) v.findViewById(R.id.permission_button);
        icon = (ImageView) v.findViewById(R.id.permission_icon);

        button.setOnClickListener(this);

        // On the first pass the layout stays hidden; showPermissionRequest makes it visible only
        // from its second call on.
        if (firstRun) {
            v.setVisibility(View.GONE);

        }
        rootView = v;
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("permission_crash", "permission_resume");
        if (!permissionGranted) {
            // Checked on every resume, so a grant made in the settings screen is noticed when the
            // user returns.
            boolean granted = PermissionUtil.hasPermission(MyApplication.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (granted) {
                openVideoFolder();
            } else {
                showPermissionRequest();
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (!permissionGranted) {
            requestPending = false;
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // 2 is the request code used by both requestPermissions calls in this class.
            if (requestCode == 2) {
                if (PermissionUtil.isGranted(grantResults)) {
                    openVideoFolder();
                } else {
                    showPermissionRequest();
                }
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    private void showPermissionRequest() {
        // The rationale flag is ignored on the first pass, because Android also returns false
        // before the permission has ever been asked. Later, false means a request would be refused
        // without showing a dialog.
        permanentlyDenied = !firstRun && !shouldShowRequestPermissionRationale(PermissionUtil.permissions[0]);
        if (permanentlyDenied) {
            descView.setVisibility(View.VISIBLE);
            icon.setImageResource(R.drawable.permission_header);
            button.setText(R.string.open_setting);
        } else {
            descView.setVisibility(View.GONE);
            icon.setImageResource(R.drawable.permission_icon);
            button.setText(R.string.allow);
            if (requestPending) {
                requestPermissions(
                        PermissionUtil.permissions,
                        2);
            }
        }
        if (!firstRun) {
            if (rootView.getVisibility() != View.VISIBLE) {
                rootView.setVisibility(View.VISIBLE);
            }
        }
        // Cleared after any call, so the automatic request is not repeated; later requests come
        // only from the button.
        requestPending = false;
        firstRun = false;
    }

    private void openVideoFolder() {
        Log.i("permission_crash", "permission_to_video_folder");
        permissionGranted = true;
        Activity activity = getActivity();
        // Hosts other than MainActivity and IPTVActivity are finished.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).showDefaultFragment();
        } else if (activity instanceof IPTVActivity) {
            ((IPTVActivity) activity).showDefaultFragment();
        } else if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (isContextAlive()) {
            switch (v.getId()) {
                case R.id.permission_button:
                    // The button follows the last showPermissionRequest: it opens settings when
                    // the permission can no longer be requested, and otherwise asks again.
                    if (permanentlyDenied) {
                        openAppSettings();
                    } else {
                        requestPermissions(
                                PermissionUtil.permissions,
                                2);
                    }
                    break;

            }
        }

    }

    private void openAppSettings() {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI opens this app's own detail page in the system settings.
        i.setData(Uri.fromParts("package", getContext().getPackageName(), null));
        startActivity(i);
    }
}
