/*
 * Holds one process-wide Otto Bus for device events; DeviceEvent carries no data.
 */
package unnamed;

import com.squareup.otto.Bus;

public class DeviceBusHolder {

    private static Bus bus = new Bus();

    public static Bus getBus(){
        return bus;
    }

    public static class DeviceEvent{

    }

}
