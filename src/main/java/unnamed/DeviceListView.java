/*
 * Shows cast devices in a vertical RecyclerView, fed by the DiscoveryManager singleton it
 * subscribes to when constructed. Discovery callbacks add a device whose id is not yet listed and
 * whose connected service names are non-empty, drop removed devices, and after each change refresh
 * the adapter and report the list to one DataSetChangeListener. stopDiscovery ends the
 * subscription.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.torsavia.cast.core.device.ConnectableDevice;
import com.torsavia.cast.core.discovery.DiscoveryManager;
import com.torsavia.cast.core.discovery.DiscoveryManagerListener;
import com.torsavia.cast.core.service.command.ServiceCommandError;

import java.util.ArrayList;

public class DeviceListView extends RecyclerView implements DiscoveryManagerListener {

    /**
     * The list handed to the adapter in the constructor; the discovery callbacks change it and
     * then call notifyDataSetChanged.
     */
    private ArrayList<ConnectableDevice> devices;
    private final BaseItemAdapter<ConnectableDevice> adapter;
    private DataSetChangeListener dataSetChangeListener;
    private ArrayList<CastDeviceDialog.DeviceRemovedListener> deviceRemovedListeners;

    public DeviceListView(Context context) {
        super(context);
        devices = new ArrayList<>();
        adapter = new DeviceAdapter();
        adapter.setItems(devices);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        setAdapter(adapter);
        if (DiscoveryManager.getInstance() != null) {
            DiscoveryManager.getInstance().addListener(this);
        }
        deviceRemovedListeners = new ArrayList<>();
    }

    /**
     * Reports the current list to the new listener right away, so it can set its initial state
     * without waiting for discovery.
     */
    public void setOnDataSetChangeListener(DataSetChangeListener listener) {
        this.dataSetChangeListener = listener;
        if (dataSetChangeListener != null) {
            dataSetChangeListener.onDataSetChanged(devices, this);
        }
    }

    @Override
    public BaseItemAdapter<ConnectableDevice> getAdapter() {
        return adapter;
    }

    @Override
    public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {

        // A device is added only if it is non-null, its id is not already listed and its connected
        // service names are non-empty. For example, a device announced again with the same id is
        // ignored.
        if (device != null && !containsDevice(device) && !TextUtils.isEmpty(device.getConnectedServiceNames())) {
            devices.add(device);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (dataSetChangeListener != null) {
                dataSetChangeListener.onDataSetChanged(devices, this);
            }
        }
    }

    private boolean containsDevice(ConnectableDevice device) {
        if (device == null || devices.size() == 0) {
            return false;
        }

        for (ConnectableDevice other : devices) {
            // Duplicates are found by getId, not by object identity.
            if (other.getId().equals(device.getId())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
        // Refreshes and reports even for devices that are not in the list.
        adapter.notifyDataSetChanged();
        if (dataSetChangeListener != null) {
            dataSetChangeListener.onDataSetChanged(devices, this);
        }
    }

    @Override
    public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
        if (device != null) {
            // Removal listeners see the device before it leaves the list.
            notifyDeviceRemoved(device);
            // ArrayList.remove matches with equals, while adds are filtered by id.
            devices.remove(device);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (dataSetChangeListener != null) {
                dataSetChangeListener.onDataSetChanged(devices, this);
            }
        }
    }

    private void notifyDeviceRemoved(ConnectableDevice device) {
        if (deviceRemovedListeners != null) {
            for (CastDeviceDialog.DeviceRemovedListener l : deviceRemovedListeners) {
                l.onDeviceRemoved(device);
            }
        }
    }

    /**
     * Discovery failures leave the list and listeners untouched.
     */
    @Override
    public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {

    }

    public interface DataSetChangeListener {
        void onDataSetChanged(ArrayList<ConnectableDevice> data, DeviceListView view);
    }

    /**
     * Also skips the call when the singleton is null.
     */
    public void stopDiscovery() {
        if (DiscoveryManager.getInstance() != null) {
            DiscoveryManager.getInstance().removeListener(this);
        }
    }
}
